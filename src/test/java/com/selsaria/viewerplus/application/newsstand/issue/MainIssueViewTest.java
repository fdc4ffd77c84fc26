/*
 * Exercises the issue actions of MainIssueView against StandInServer: a free download, an
 * interrupted and resumed download, a delete, a refused paid download, a preview, and descriptor
 * prefetching. Each test starts the newsstand through DownloadTestSupport, gets the cover view of
 * an issue id with cover, and triggers an action. It answers any dialog with press, then polls
 * with runUntil until the Events recorder holds a result string made of the issue id, the outcome
 * and the new state. After each result the cover is fetched again, so the state and buttons
 * checked come from what the newsstand shows after the change. The server's throttle is static and
 * is reset after every test.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.service.DownloadTestSupport;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import host.server.StandInServer;

import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.APP_ID;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.FREE;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.PAID;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.cover;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.press;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.runUntil;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The issue actions of the newsstand's main issue view, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainIssueViewTest {

    /**
     * A single host per test runs the main looper and reports which activity is on top. The
     * helpers use it to wait for dialogs and results.
     */
    private final AppHost host = new AppHost();

    /**
     * Runs after every test, including failed ones, so a slowed server from one test does not slow
     * the next.
     */
    @After
    public void fullSpeed() {
        StandInServer.throttle(0);
    }

    /** Download button, then "yes" to downloading over the mobile network, as the phone has no Wi-Fi. */
    private void download(MainIssueView view) {
        // Checks that the button is visible first, so a state that offers no download fails here
        // rather than at a later wait.
        assertEquals(View.VISIBLE, view.downloadButton.getVisibility());
        view.downloadButton.performClick();
        // Lets the confirmation dialog appear before press looks for its button.
        host.run(0, null);
        press(host, DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void freeIssueDownloadsToReadableThenDownloadedWithProgressInTheNotification() {
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        // Created before any action, so it records every download broadcast from the start.
        DownloadTestSupport.Events events = new DownloadTestSupport.Events();
        MainIssueView view = cover(host, newsstand, FREE);
        assertEquals(IssueState.FREE, view.getCurrentState());
        NotificationManager notifications = (NotificationManager) newsstand.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the anonymous receiver update the value. It starts at -1 so "no
        // progress seen" differs from a notified 0.
        int[] notifiedProgress = {-1};
        new IssueDownloadProgressReceiver() {
            @Override
            public void onIssueDownloadProgress(int percentage, String appId, Long issueId, boolean preview) {
                // The service's notification is looked up by the issue id cast to an int. Math.max
                // keeps the highest progress seen across broadcasts.
                Notification n = shadowOf(notifications).getNotification((int) FREE);
                if (n != null) {
                    notifiedProgress[0] = Math.max(notifiedProgress[0], n.extras.getInt(Notification.EXTRA_PROGRESS));
                }
            }
        }.registerReceiver(newsstand);

        download(view);

        // Waits up to 20 seconds for the final result. The expected list shows that a readable
        // event arrives before the success result, so the issue becomes readable before the whole
        // download ends.
        assertTrue(runUntil(host, () -> events.result(FREE) != null, 20000));
        assertEquals("[readable 1001, result 1001 SUCCESS DOWNLOADED]", events.list.toString());
        view = cover(host, newsstand, FREE);
        assertEquals(IssueState.DOWNLOADED, view.getCurrentState());
        assertEquals(View.VISIBLE, view.readButton.getVisibility());
        assertEquals(View.VISIBLE, view.deleteButton.getVisibility());
        assertEquals(View.GONE, view.downloadButton.getVisibility());
        IFileManager files = VPApplication.getInstance().getFileManager();
        // Every one of pages 1 to 4 must have both its PDF and its raster under "30". The other
        // asserts cover the descriptor and terms databases, an article, the tools file and an
        // extras file.
        for (int page = 1; page <= 4; page++) {
            assertTrue(files.getIssuePdfPage(FREE, page).isFile());
            assertTrue(files.getIssuePageRaster(FREE, "30", page).isFile());
        }
        assertTrue(files.getIssueDescriptorDatabase(FREE).isFile());
        assertTrue(files.getIssueTermsDatabase(FREE).isFile());
        assertTrue(files.getIssueArticleFile(FREE, 1L).isFile());
        assertTrue(files.getIssueToolsFile(FREE, "tools.json").isFile());
        assertTrue(files.getIssueExtrasFile(FREE, "guide.pdf").isFile());
        assertTrue(files.isIssueReadable(FREE) && files.isIssueDownloaded(FREE));
        // the service's notification followed the download and ends with the result
        assertTrue("notified " + notifiedProgress[0], notifiedProgress[0] > 0);
        // At the end the notification text is the downloaded message rather than progress.
        assertEquals(newsstand.getString(R.string.download_issue_downloaded_msg), shadowOf(notifications)
                .getNotification((int) FREE).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        AppHost.screenshot(newsstand, "issue_downloaded");
    }

    @Test
    public void runningDownloadIsInterruptedAndResumed() {
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        DownloadTestSupport.Events events = new DownloadTestSupport.Events();
        MainIssueView view = cover(host, newsstand, FREE);
        // Slows the server so the download is still running when the interrupt button is pressed.
        StandInServer.throttle(8000);
        download(view);
        // Progress above 0 together with the DOWNLOADING state proves the download is under way
        // before the interrupt button is checked.
        assertTrue(runUntil(host, () -> events.lastProgress > 0 && view.getCurrentState() == IssueState.DOWNLOADING, 20000));
        assertEquals(View.VISIBLE, view.interruptButton.getVisibility());
        AppHost.screenshot(newsstand, "issue_downloading");

        view.interruptButton.performClick();
        host.run(0, null);
        // The positive button confirms the interrupt. The issue returns to FREE with nothing
        // counted as downloaded.
        press(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(runUntil(host, () -> events.result(FREE) != null, 20000));
        assertEquals("result 1001 INTERRUPTED FREE", events.result(FREE));
        assertEquals(newsstand.getString(R.string.download_issue_interrupted_msg), ShadowToast.getTextOfLatestToast());
        MainIssueView again = cover(host, newsstand, FREE);
        assertEquals(IssueState.FREE, again.getCurrentState());
        assertFalse(VPApplication.getInstance().getFileManager().isIssueDownloaded(FREE));

        // Full speed again, and the recorded events are cleared so that runUntil waits for the new
        // result. Without the clear, result(FREE) would already hold the interrupted result and
        // the wait would end at once.
        StandInServer.throttle(0);
        events.list.clear();
        download(again);
        assertTrue(runUntil(host, () -> events.result(FREE) != null, 20000));
        assertEquals("result 1001 SUCCESS DOWNLOADED", events.result(FREE));
        assertEquals(IssueState.DOWNLOADED, cover(host, newsstand, FREE).getCurrentState());
    }

    @Test
    public void downloadedIssueIsDeleted() {
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        DownloadTestSupport.Events events = new DownloadTestSupport.Events();
        MainIssueView view = cover(host, newsstand, FREE);
        download(view);
        assertTrue(runUntil(host, () -> events.result(FREE) != null, 20000));
        view = cover(host, newsstand, FREE);
        assertEquals(IssueState.DOWNLOADED, view.getCurrentState());
        // Cleared so the wait after deleting ends on the delete result, not on the earlier
        // download result.
        events.list.clear();

        view.deleteButton.performClick();
        host.run(0, null);
        // The positive button confirms the delete.
        press(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(runUntil(host, () -> events.result(FREE) != null, 20000));
        assertEquals("result 1001 DELETED FREE", events.result(FREE));
        IFileManager files = VPApplication.getInstance().getFileManager();
        // After deleting, no page, raster, terms database, article or extras file may remain, and
        // the issue must be neither readable nor downloaded.
        for (int page = 1; page <= 4; page++) {
            assertFalse(files.getIssuePdfPage(FREE, page).exists());
            assertFalse(files.getIssuePageRaster(FREE, "30", page).exists());
        }
        assertFalse(files.getIssueTermsDatabase(FREE).exists());
        assertFalse(files.getIssueArticleFile(FREE, 1L).exists());
        assertFalse(files.getIssueExtrasFile(FREE, "guide.pdf").exists());
        assertFalse(files.isIssueReadable(FREE) || files.isIssueDownloaded(FREE));
        view = cover(host, newsstand, FREE);
        assertEquals(IssueState.FREE, view.getCurrentState());
        assertEquals(View.VISIBLE, view.downloadButton.getVisibility());
        assertEquals(View.GONE, view.deleteButton.getVisibility());
    }

    @Test
    public void paidIssueNotBoughtIsRefusedWithTheAuthenticationError() {
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        DownloadTestSupport.Events events = new DownloadTestSupport.Events();
        MainIssueView view = cover(host, newsstand, PAID);
        // A NOT_PURCHASED issue shows no download button, so the request is made through the
        // view's actions object with its item.
        assertEquals(IssueState.NOT_PURCHASED, view.getCurrentState());
        assertEquals(View.GONE, view.downloadButton.getVisibility());
        // The view offers no download here; the request is the one its download action makes.
        view.getActions().downloadIssue(view, APP_ID, view.getItem());
        // The same mobile-network question is answered as for a normal download.
        press(host, DialogInterface.BUTTON_NEUTRAL);

        assertTrue(runUntil(host, () -> events.result(PAID) != null, 20000));
        // The server refuses the unpaid issue. The state stays NOT_PURCHASED, an authentication
        // toast is shown, the purchase button is offered and no page is written.
        assertEquals("result 1002 AUTHENTICATION_ERROR NOT_PURCHASED", events.result(PAID));
        assertEquals(newsstand.getString(R.string.download_issue_authentication_error_msg), ShadowToast.getTextOfLatestToast());
        view = cover(host, newsstand, PAID);
        assertEquals(IssueState.NOT_PURCHASED, view.getCurrentState());
        assertEquals(View.VISIBLE, view.purchaseButton.getVisibility());
        IFileManager files = VPApplication.getInstance().getFileManager();
        assertFalse(files.getIssuePdfPage(PAID, 1).exists());
        assertFalse(files.isIssueReadable(PAID));
        AppHost.screenshot(newsstand, "issue_refused");
    }

    @Test
    public void previewOpensTheReaderInPreviewModeAndDownloadsThePreviewPages() {
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        MainIssueView view = cover(host, newsstand, PAID);
        assertEquals(View.VISIBLE, view.previewButton.getVisibility());
        view.previewButton.performClick();

        Intent reader;
        // Polls for up to 10 seconds of wall time. Each round idles the main looper and yields, so
        // background threads can post the start of the reader.
        long end = System.currentTimeMillis() + 10000;
        while ((reader = shadowOf(newsstand).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertNotNull(reader);
        // The reader class is the one the app's class loader names, started in preview mode for
        // the paid issue.
        assertEquals(VPApplication.getInstance().getVPClassLoader().getReaderActivityClass().getName(), reader.getComponent().getClassName());
        assertTrue(reader.getBooleanExtra(ReaderActivity.ReaderConfiguration.PREVIEW_MODE_ENABLED, false));
        assertEquals(PAID, reader.getLongExtra(ReaderActivity.ReaderConfiguration.READER_ISSUE_ID, -1));
        // what the reader does on start in preview mode (ReaderActivity.onCreate)
        IssueDownloadService.downloadIssuePreview(VPApplication.getInstance(), APP_ID, view.getItem());

        IFileManager files = VPApplication.getInstance().getFileManager();
        // A preview fetches pages 1 and 2 only. Page 3 stays absent and the issue stays
        // NOT_PURCHASED.
        assertTrue(runUntil(host, () -> files.getIssuePdfPage(PAID, 1).isFile() && files.getIssuePdfPage(PAID, 2).isFile(), 20000));
        assertFalse(files.getIssuePdfPage(PAID, 3).exists());
        assertEquals(IssueState.NOT_PURCHASED, state(PAID));
    }

    @Test
    public void shownCoversPrefetchTheirDescriptors() {
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        IFileManager files = VPApplication.getInstance().getFileManager();
        // The paid issue's descriptor database appears without any cover call, while the free
        // issue's appears after its cover is fetched. Its descriptor then lists 3 articles.
        assertTrue(runUntil(host, () -> files.getIssueDescriptorDatabase(PAID).isFile(), 10000));
        cover(host, newsstand, FREE);
        assertTrue(runUntil(host, () -> files.getIssueDescriptorDatabase(FREE).isFile(), 10000));
        assertEquals(3, VPApplication.getInstance().getIssueManager().getIssue().getArticles(FREE).size());
    }
}
