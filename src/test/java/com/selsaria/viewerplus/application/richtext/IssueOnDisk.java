package com.selsaria.viewerplus.application.richtext;

import android.app.Activity;
import android.content.Intent;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;
import com.selsaria.viewerplus.viewer.DownloadedIssue;

import java.util.concurrent.atomic.AtomicBoolean;

import host.AppHost;
import host.server.StandInServer;

import static org.junit.Assert.assertTrue;

/**
 * Test support: lays the stand-in's free issue HOME-2024-01 (id 1001) on disk where the download
 * leaves it (the reader tests' DownloadedIssue), starts the app from its launcher to the newsstand
 * (catalog from the stand-in server), and fetches the issue as the current one, as opening it in
 * the reader does.
 */
class IssueOnDisk {

    static final long ISSUE_ID = DownloadedIssue.ISSUE_ID;
    static final String APP_ID = DownloadedIssue.APP_ID;

    final AppHost host = new AppHost();
    Activity newsstand;
    ICatalogItem item;

    /**
     * Order: the server runs first, and the issue files are laid out before the app starts.
     */
    IssueOnDisk() throws Exception {
        StandInServer.start();
        DownloadedIssue.layOut();
        host.start(VPSplashScreenActivity.class, null);
        newsstand = host.run(30000, VPElnefenNewsstandActivity.class);
        assertTrue("newsstand reached", newsstand instanceof VPElnefenNewsstandActivity);
        item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(APP_ID, ISSUE_ID, true);
        // Set in the fetch callback and read by the polling loop below.
        final AtomicBoolean fetched = new AtomicBoolean();
        VPApplication.getInstance().getIssueManager().fetchIssue(APP_ID, item, new IssueFetchCompleteListener() {
            @Override
            public void onFetchComplete(IIssue issue) {
                fetched.set(true);
            }
        });
        // Pumps the host 50 ms per turn, for up to 10 s of wall time. If the callback never comes,
        // the assertion fails with "issue fetched".
        long end = System.currentTimeMillis() + 10000;
        while (!fetched.get() && System.currentTimeMillis() < end) {
            host.run(50, null);
        }
        assertTrue("issue fetched", fetched.get());
    }

    /** The intent the reader's rich-text button sends for one article. */
    static Intent articleIntent(long articleId, Long pageId) {
        // The activity class comes from the app's class loader, so the same class the app starts
        // is the one started here.
        Intent intent = new Intent(VPApplication.getInstance(),
                VPApplication.getInstance().getVPClassLoader().getRichTextActivityClass());
        intent.putExtra(RichTextActivity.RICHTEXT_ISSUE_ID, ISSUE_ID);
        intent.putExtra(RichTextActivity.RICHTEXT_ARTICLE_ID, articleId);
        intent.putExtra(RichTextActivity.RICHTEXT_PAGE_ID, pageId);
        return intent;
    }
}
