/*
 * Reports each completed page download of an issue through LocalBroadcastManager.
 * sendPageDownloadedNotification reads the issue id, page id and position from an IPage, adds the
 * caller's counts and percentage, and posts one intent. A registered subclass unpacks those six
 * values in onReceive and hands them to onIssuePageDownloaded.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

public abstract class IssuePageDownloadedReceiver extends VPBroadcastReceiver {
    public static final String PAGE_DOWNLOADED_NOTIFICATIONS = "com.selsaria.viewerplus.DownloadManager.pageDownloaded";

    public static final String EXTRA_PAGE_ID = "page_id";
    public static final String EXTRA_PAGE_POSITION = "page_position";

    public static final String EXTRA_ISSUE_ID = "issue_id";
    /**
     * The counts and the percentage are passed through as the caller gives them; for example, 12
     * of 48 pages is sent with whatever percentage the caller computed, such as 25.
     */
    public static final String EXTRA_DOWNLOADED_PAGES = "downloaded_pages";
    public static final String EXTRA_NUM_PAGES = "num_pages";
    public static final String EXTRA_PROGRESS_PERCENTAGE = "progress_percentage";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter cb = new IntentFilter(PAGE_DOWNLOADED_NOTIFICATIONS);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, cb);
    }

    /**
     * Broadcasts an intent to notify of the completion of downloading of a page.
     *
     * @param page                page whose download has been just completed
     * @param downloadedPages     number of pages already downloaded
     * @param numPages            number of pages that have to be downloaded
     * @param progressPercentage  current download progress of the issue
     */
    public static void sendPageDownloadedNotification(IPage page, int downloadedPages, int numPages, int progressPercentage) {

        // This method takes no Context and posts via VPApplication.staticContext, so that static
        // must be set first; page must be non-null because its getters are called directly.
        Intent i = new Intent(PAGE_DOWNLOADED_NOTIFICATIONS);
        i.putExtra(EXTRA_ISSUE_ID, page.getIssueId());
        i.putExtra(EXTRA_PAGE_ID, page.getId());
        i.putExtra(EXTRA_PAGE_POSITION, page.getPosition());
        i.putExtra(EXTRA_DOWNLOADED_PAGES, downloadedPages);
        i.putExtra(EXTRA_NUM_PAGES, numPages);
        i.putExtra(EXTRA_PROGRESS_PERCENTAGE, progressPercentage);

        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();

        // getLong and getInt return 0 for absent keys, so a 0 in the callback can mean either a
        // real zero or a missing extra.
        long issueId = b.getLong(EXTRA_ISSUE_ID);
        long pageId = b.getLong(EXTRA_PAGE_ID);
        int pagePosition = b.getInt(EXTRA_PAGE_POSITION);
        int downloadedPages = b.getInt(EXTRA_DOWNLOADED_PAGES);
        int numPages = b.getInt(EXTRA_NUM_PAGES);
        int progressPercentage = b.getInt(EXTRA_PROGRESS_PERCENTAGE);

        onIssuePageDownloaded(issueId, pageId, pagePosition, downloadedPages, numPages, progressPercentage);
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so long work in this callback blocks the
     * UI.
     */
    public abstract void onIssuePageDownloaded(long issueId, long pageId, int pagePosition, int downloadedPages, int numPages, int progressPercentage);
}
