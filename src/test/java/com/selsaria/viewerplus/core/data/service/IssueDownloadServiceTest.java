/*
 * Drives IssueDownloadService downloads against StandInServer and checks their outcomes. The cases
 * are a progressive download that becomes readable before its last page, an issue with no optional
 * parts, required and accepted-missing parts in a bare DownloadRunnableExecutor, and a server that
 * is not running. The progressive case reaches into VPConfiguration's private map by reflection to
 * switch the option on. It saves the previous value so that restore can put it back after the
 * test.
 */
package com.selsaria.viewerplus.core.data.service;

import android.app.Activity;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnableExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AppHost;
import host.server.StandInServer;

import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.APP_ID;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.FREE;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.PAID_PLAIN;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.item;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.runUntil;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The outcomes of IssueDownloadService's downloads against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueDownloadServiceTest {

    private final AppHost host = new AppHost();
    /**
     * Holds the configuration value that was replaced, or null if the progressive test did not
     * run, so restore knows whether to write anything back.
     */
    private String progressiveWas;

    /**
     * Runs after every test: it resets the throttle and, only when a value was saved, writes the
     * old enableProgressiveDownload value back into the live map.
     */
    @After
    public void restore() throws Exception {
        StandInServer.throttle(0);
        if (progressiveWas != null) {
            downloadManagerConfig().put("enableProgressiveDownload", progressiveWas);
        }
    }

    /**
     * Reads the private mMainMap of the running configuration by reflection and returns its
     * "downloadManager" entry. The returned map is the live one, so a put on it changes the
     * configuration the app reads.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> downloadManagerConfig() throws ReflectiveOperationException {
        Field main = VPConfiguration.class.getDeclaredField("mMainMap");
        main.setAccessible(true);
        return (Map<String, Object>) ((Map<String, Object>) main.get(VPApplication.getInstance().getVPConfiguration())).get("downloadManager");
    }

    @Test
    public void progressiveDownloadMakesTheIssueReadableBeforeItsPagesArrive() throws Exception {
        // Map.put returns the value it replaces, so the old setting is saved in the same step that
        // switches progressive download on.
        progressiveWas = (String) downloadManagerConfig().put("enableProgressiveDownload", "@bool/true");
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        DownloadTestSupport.Events events = new DownloadTestSupport.Events();
        IFileManager files = VPApplication.getInstance().getFileManager();
        List<String> atReadable = new CopyOnWriteArrayList<>();
        // Records, at the moment the issue becomes readable, the issue's state and whether FREE's
        // page 4 file exists yet.
        new IssueReadableReceiver() {
            @Override
            public void onIssueReadable(String appId, Long issueId, boolean preview) {
                atReadable.add(state(issueId) + " page4=" + files.getIssuePdfPage(FREE, 4).exists());
            }
        }.registerReceiver(newsstand);
        // Slows the server so that the readable broadcast can be observed before the last page is
        // written.
        StandInServer.throttle(4000);

        IssueDownloadService.downloadIssue(newsstand, APP_ID, item(FREE));
        assertTrue(runUntil(host, () -> events.result(FREE) != null, 30000));
        // Exactly one readable event arrives, with the issue READABLE and page 4 still missing.
        // All four pages and the terms database are present once the result is in.
        assertEquals("[READABLE page4=false]", atReadable.toString());
        assertEquals("result 1001 SUCCESS DOWNLOADED", events.result(FREE));
        for (int page = 1; page <= 4; page++) {
            assertTrue(files.getIssuePdfPage(FREE, page).isFile());
        }
        assertTrue(files.getIssueTermsDatabase(FREE).isFile());
    }

    @Test
    public void missingOptionalPartsAreFine() {
        try {
            // The grant makes PAID_PLAIN purchased at start-up, which the state assertion below
            // checks before downloading.
            StandInServer.grantAuthorization("garden_2024_01");
            Activity newsstand = DownloadTestSupport.startNewsstand(host);
            DownloadTestSupport.Events events = new DownloadTestSupport.Events();
            assertEquals(IssueState.PURCHASED, state(PAID_PLAIN));

            IssueDownloadService.downloadIssue(newsstand, APP_ID, item(PAID_PLAIN));
            assertTrue(runUntil(host, () -> events.result(PAID_PLAIN) != null, 20000));
            assertEquals("result 2001 SUCCESS DOWNLOADED", events.result(PAID_PLAIN));
            IFileManager files = VPApplication.getInstance().getFileManager();
            // The download reports SUCCESS even though tools.json is absent and the articles
            // directory is empty; only page 3 is required to be present here.
            assertTrue(files.getIssuePdfPage(PAID_PLAIN, 3).isFile());
            assertFalse(files.getIssueToolsFile(PAID_PLAIN, "tools.json").exists());
            assertEquals(0, files.getIssueArticlesDir(PAID_PLAIN).list().length);
        } finally {
            // the grant goes with the server
            StandInServer.start().stop();
        }
    }

    @Test
    public void missingRequiredPartFailsAndAcceptedMissingPartDoesNot() {
        DownloadTestSupport.startNewsstand(host);
        // Uses the executor directly with hand-built runnables, so that no service or catalog is
        // involved.
        String base = "http://127.0.0.1:8765/contents/issue/HOME-2024-01";
        File dir = VPApplication.getInstance().getFileManager().getBaseFileDir();
        DownloadRunnableExecutor executor = new DownloadRunnableExecutor(1);
        executor.putDownloadRunnable(new DownloadRunnable("DESCRIPTOR", base + "/", new File(dir, "d.zip")), true);
        // MISSING and OPTIONAL request the same absent path. OPTIONAL also passes an accepted list
        // of 200 and 404, so its missing file does not count as a failure.
        executor.putDownloadRunnable(new DownloadRunnable("MISSING", base + "/nothing", new File(dir, "m.zip")), true);
        executor.putDownloadRunnable(new DownloadRunnable("OPTIONAL", base + "/nothing", new File(dir, "o.zip"), null, null, new int[]{200, 404}), true);
        List<String> failed = new CopyOnWriteArrayList<>();
        // Collects the name of each runnable the executor reports as a failed required download.
        executor.setOnRequiredDownloadWasFailListener(runnable -> failed.add(runnable.getName()));

        // head is called before run, and the assertions only look at what run leaves behind.
        executor.head();
        executor.run();

        // The listener may report more than once, so the test requires at least one report and
        // that every report names MISSING. DESCRIPTOR's file exists and MISSING wrote none.
        assertTrue(failed.size() > 0);
        for (String name : failed) {
            assertEquals("MISSING", name);
        }
        assertTrue(new File(dir, "d.zip").isFile());
        assertFalse(new File(dir, "m.zip").exists());
    }

    @Test
    public void unreachableServerFailsTheDownload() {
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        DownloadTestSupport.Events events = new DownloadTestSupport.Events();
        // Starting and then stopping the server leaves nothing listening, so every request of the
        // download fails.
        StandInServer.start().stop();

        IssueDownloadService.downloadIssue(newsstand, APP_ID, item(FREE));
        assertTrue(runUntil(host, () -> events.result(FREE) != null, 20000));
        // The failure is reported as FAILED, the user sees the download-failed toast, and no
        // readable issue is left on disk.
        assertEquals("result 1001 FAILED FREE", events.result(FREE));
        assertEquals(newsstand.getString(R.string.download_issue_failed_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(VPApplication.getInstance().getFileManager().isIssueReadable(FREE));
    }
}
