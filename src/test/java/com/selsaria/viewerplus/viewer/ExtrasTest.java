/*
 * Robolectric tests of the reader's extras, run against the issue that StandInServer serves.
 * Before each test the server is started, the extras zip is fetched and unpacked into the issue's
 * files, and the reader is opened through ReaderTestSupport. Each test calls page to show and
 * settle a page, then finds an ExtraButton or an in-place view by its area id. It taps with
 * synthetic touch events and checks the intents, popups, dialogs or views that result. The helpers
 * share the host and reader fields and idle the main looper after each input, so posted click work
 * has run before any assertion.
 */
package com.selsaria.viewerplus.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.service.IssueExtrasDownloadService;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ExtraWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras.ExtraData;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.ws.WebServiceManager;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayer;
import com.selsaria.viewerplus.ui.extras.audio.VPAudioPlayerWidget;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryActivity;
import com.selsaria.viewerplus.ui.extras.gallery.VPPhotoGalleryView;
import com.selsaria.viewerplus.ui.extras.link.VPExtraLinkActivity;
import com.selsaria.viewerplus.ui.extras.photo360.VPPhoto360View;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;
import com.selsaria.viewerplus.ui.extras.video.VPVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.time.Duration;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import host.AppHost;
import host.server.StandInServer;

import static com.selsaria.viewerplus.viewer.ReaderTestSupport.displayedPosition;
import static com.selsaria.viewerplus.viewer.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The extras of the stand-in's issue HOME-2024-01, tapped in the reader as a user does: the extras zip is
 * fetched from the stand-in server and unpacked as the issue download does, then each page's buttons and
 * in-place views are used.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    /**
     * One AppHost per test instance; it starts activities and runs the app for given spans,
     * returning the activity it waited for.
     */
    private final AppHost host = new AppHost();
    /**
     * Set in openReaderWithExtras; every helper and test drives this same activity.
     */
    private VPElnefenReaderActivity reader;

    @Before
    public void openReaderWithExtras() throws Exception {
        StandInServer.start();
        // The server must already be up for the fetch, and the extras are laid out before the
        // reader opens, so they are on disk from its first page on.
        layOutExtras();
        reader = ReaderTestSupport.openReader(host);
    }

    /** The issue's extras zip, from the route the issue download asks, unpacked where its unzip callback puts it. */
    static void layOutExtras() throws Exception {
        IFileManager fm = VPApplication.getInstance().getFileManager();
        // createTempFile already creates an empty file at this path, so the copy needs
        // REPLACE_EXISTING or Files.copy throws FileAlreadyExistsException.
        File zip = File.createTempFile("extras", ".zip");
        try (InputStream in = new URL("http://127.0.0.1:8765/contents/issue/HOME-2024-01/extras").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The zip is unpacked into the parent of the issue's extras dir, so its entries are laid
        // out relative to that parent; the tests then read files such as basil.mp4 from
        // getIssueExtrasDir.
        fm.unzip(zip, fm.getIssueExtrasDir(DownloadedIssue.ISSUE_ID).getParentFile(), true);
    }

    @Test
    public void linkOpensLinkScreenAndMailtoOpensMailChooser() throws Exception {
        tap(button(page(1), 11));
        // peek, not get, leaves the intent queued, and host.run then waits until that activity is
        // on top.
        Intent link = shadowOf(reader).peekNextStartedActivity();
        assertEquals(VPExtraLinkActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/web/index.html", link.getStringExtra("url"));
        assertTrue(host.run(5000, VPExtraLinkActivity.class) instanceof VPExtraLinkActivity);
        // The link screen is closed and the reader brought back, so the next tap reaches the
        // reader's page.
        host.top().finish();
        host.run(500, VPElnefenReaderActivity.class);

        // The group on page 4 holds a mailto: link, which goes to a mail app chooser.
        tap(button(page(4), 43));
        tapRow(latestPopup(), "Write to the seed shop");
        // get takes the chooser off the queue; the mail intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:shop@example.com", mail.getDataString());
    }

    @Test
    public void inDepthPopupShowsItsText() throws Exception {
        tap(button(page(1), 12));
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        assertEquals("This issue was printed on recycled paper.", ((TextView) popup.getContentView()).getText().toString());
    }

    @Test
    public void pageLinkJumpsToItsPage() throws Exception {
        PageView first = page(1);
        Reader view = reader.getReader();
        int[] at = new int[2];
        first.getLocationInWindow(at);
        int[] readerAt = new int[2];
        view.getLocationInWindow(readerAt);
        // A single tap in the clear area near the bottom of page 1.
        float x = at[0] - readerAt[0] + first.getWidth() * 0.5f;
        // 87% of the page height sits near the bottom, in the area the page link covers.
        float y = at[1] - readerAt[1] + first.getHeight() * 0.87f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // An UP at the same point 30 ms after the DOWN makes a single tap rather than a drag or a
        // long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        // The link targets page 3, so the wait ends once the reader shows that position.
        waitFor(host, () -> displayedPosition(reader) == 3);
    }

    @Test
    public void galleryShowsInPlaceAndOpensFullScreenFromGroup() throws Exception {
        VPPhotoGalleryView inPlace = only(page(2), VPPhotoGalleryView.class);
        assertEquals(22L, (long) inPlace.mArea.getAreaId());
        assertTrue(inPlace.getWidth() > 0 && inPlace.getHeight() > 0);
        // The gallery's counter shows "1/2" while its first image is shown.
        assertTrue(texts(inPlace).contains("1/2"));

        // A finger's swipe across it, through the reader's window, shows the next image and leaves the page.
        int pageLeft = reader.getReader().getCurrentReaderView().getLeft();
        int[] at = new int[2];
        inPlace.getLocationInWindow(at);
        float y = at[1] + inPlace.getHeight() / 2f;
        // The swipe runs from 85% to 15% of the gallery width in 10 moves of 20 ms each; with a
        // width of 400 each move shifts 28 px, from x+340 to x+60.
        float from = at[0] + inPlace.getWidth() * 0.85f;
        float to = at[0] + inPlace.getWidth() * 0.15f;
        long t = SystemClock.uptimeMillis();
        // Dispatched to the activity, so the events pass through the whole view tree as a finger's
        // would, and the reader gets a chance to take them.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, to, y, 0));
        // A second of looper time lets the gallery's scroll settle before the counter is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.run(100, null);
        assertTrue(texts(inPlace).toString(), texts(inPlace).contains("2/2"));
        // Still page 2 with an unchanged left edge: the gallery took the swipe and the reader did
        // not flip.
        assertEquals(2, displayedPosition(reader));
        assertEquals(pageLeft, reader.getReader().getCurrentReaderView().getLeft());

        tap(button(page(4), 43));
        // A row in area 43's group popup opens the same kind of gallery full screen.
        tapRow(latestPopup(), "Herb photos");
        Activity gallery = host.run(5000, VPPhotoGalleryActivity.class);
        assertTrue(gallery instanceof VPPhotoGalleryActivity);
        assertEquals("Basil", ((TextView) gallery.findViewById(R.id.gallery_activity_title)).getText().toString());
    }

    @Test
    public void videoPlaysInPlaceAndFullScreen() throws Exception {
        // only fails unless page 3 holds exactly one VPVideoView.
        VPVideoView video = only(page(3), VPVideoView.class);
        assertEquals(31L, (long) video.mArea.getAreaId());
        assertTrue(video.getWidth() > 0);
        video.findViewById(R.id.full_screen_button).performClick();
        Intent player = shadowOf(reader).peekNextStartedActivity();
        assertEquals(VPVideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        String path = VPApplication.getInstance().getFileManager().getIssueExtrasFile(DownloadedIssue.ISSUE_ID, "basil.mp4").getAbsolutePath();
        // The player is given the absolute path of the unpacked file, and the next line checks
        // that the file exists.
        assertEquals(path, player.getStringExtra("VIDEO_URI"));
        assertTrue(new File(path).isFile());
        assertTrue(host.run(5000, VPVideoPlayerActivity.class) instanceof VPVideoPlayerActivity);
    }

    @Test
    public void photo360ShowsPanoramaInPlace() throws Exception {
        VPPhoto360View photo = only(page(3), VPPhoto360View.class);
        assertEquals(33L, (long) photo.mArea.getAreaId());
        assertTrue(photo.getWidth() > 0);
        WebView web = (WebView) photo.findViewById(R.id.webview_photo360_inplace);
        // The in-place view loads its HTML through loadDataWithBaseURL; the shadow keeps the last
        // such load so its markup can be checked for the image name.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("panorama.png"));
        assertTrue(new File(VPApplication.getInstance().getFileManager().getIssueExtrasDir(DownloadedIssue.ISSUE_ID), "panorama.png").isFile());
    }

    @Test
    public void htmlAndInteractiveTestOpenTheirBundledPages() throws Exception {
        File extras = VPApplication.getInstance().getFileManager().getIssueExtrasDir(DownloadedIssue.ISSUE_ID);
        tap(button(page(3), 32));
        // get removes the calendar intent, so the peek after the next tap sees the quiz intent and
        // not this one.
        Intent html = shadowOf(reader).getNextStartedActivity();
        assertEquals(VPWebViewActivity.class.getName(), html.getComponent().getClassName());
        // An asset extra opens as a file URL of its folder plus its index file: extras dir, then
        // "/calendar/index.html".
        assertEquals("file://" + extras.getAbsolutePath() + "/calendar/index.html", html.getStringExtra("url"));
        assertTrue(new File(extras, "calendar/index.html").isFile());

        tap(button(page(4), 42));
        Intent test = shadowOf(reader).peekNextStartedActivity();
        assertEquals("file://" + extras.getAbsolutePath() + "/quiz/index.html", test.getStringExtra("url"));
        assertTrue(host.run(5000, VPWebViewActivity.class) instanceof VPWebViewActivity);
    }

    @Test
    public void audioPlaysInTheReadersPlayer() throws Exception {
        String path = VPApplication.getInstance().getFileManager().getIssueExtrasFile(DownloadedIssue.ISSUE_ID, "tone.wav").getAbsolutePath();
        // The device's decoder: the tone lasts one second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(button(page(2), 23));
        VPAudioPlayerWidget player = (VPAudioPlayerWidget) reader.findViewById(R.id.audio_player_view);
        assertEquals(View.VISIBLE, player.getVisibility());
        // Playback starts asynchronously, so the test waits for PLAYING rather than checking the
        // state once.
        waitFor(host, () -> player.getCurrentState() == VPAudioPlayer.AudioPlayerState.PLAYING);
    }

    @Test
    public void attachmentIsOfferedToViewers() throws Exception {
        tap(button(page(4), 41));
        Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getDataString(), view.getDataString().endsWith("/extras/guide.pdf"));
        // A content URI with a read grant, which the viewer app can open; a file URI would throw.
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading one byte through the content resolver shows the URI resolves to a readable file
        // that is not empty.
        try (InputStream in = reader.getContentResolver().openInputStream(view.getData())) {
            assertTrue(in.read() >= 0);
        }
    }

    @Test
    public void groupPopupListsItsItemsAndOpensThem() throws Exception {
        tap(button(page(4), 43));
        PopupWindow group = latestPopup();
        List<String> rows = texts((ViewGroup) group.getContentView());
        // Three text rows with "Tip" second; texts also counts labels nested inside row groups.
        assertEquals(3, rows.size());
        assertEquals("Tip", rows.get(1));
        tapRow(group, "Tip");
        // Tapping a row closes the group popup before the item's own popup opens, so latestPopup
        // then returns the new one.
        assertFalse(group.isShowing());
        assertEquals("Water herbs in the morning.", ((TextView) latestPopup().getContentView()).getText().toString());
    }

    @Test
    public void restrictedExtraShowsOnlyForRestrictedUsers() throws Exception {
        // Area 45 gets no button for an ordinary user.
        assertNull(buttonOrNull(page(4), 45));
        VPApplication.getInstance().getUserManager().setRestrictedUser(true);
        // Moves away from page 4, so the next page(4) shows that page anew under the restricted
        // user.
        page(1);
        assertNotNull(buttonOrNull(page(4), 45));
    }

    @Test
    public void restrictedExtraShowsInTestCatalog() throws Exception {
        VPApplication.getInstance().getSharedPreferences(WebServiceManager.TEST_CATALOG_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(WebServiceManager.TEST_CATALOG_APP_ID, DownloadedIssue.APP_ID).commit();
        assertNotNull(buttonOrNull(page(4), 45));
    }

    @Test
    public void extraDefinitionsParseAndBrokenOnesGiveNull() throws Exception {
        IIssueManager issueManager = VPApplication.getInstance().getIssueManager();
        IIssue issue = issueManager.getIssue();
        long id = DownloadedIssue.ISSUE_ID;
        // Extras are looked up by issue id, page id and area id; area 32 is an asset extra with
        // folder "calendar" and index file "index.html".
        ExtraData html = issueManager.parseExtra(issue.getExtraForPageIdAndAreaId(id, 100103L, 32L)).getFirstItem();
        assertTrue(html.isAsset());
        assertEquals("calendar", html.getFileName());
        assertEquals("index.html", html.getIndexFile());
        ArrayList<ExtraData> gallery = issueManager.parseExtra(issue.getExtraForPageIdAndAreaId(id, 100102L, 22L)).getItems();
        assertEquals(2, gallery.size());
        assertEquals("After", gallery.get(1).getCaption());
        assertEquals("intro", issueManager.parseExtra(issue.getExtraForPageIdAndAreaId(id, 100102L, 21L)).getFirstItem().getFragment());
        // The third item of area 43's group, at index 2, carries id 433.
        assertEquals(433L, issueManager.parseExtra(issue.getExtraForPageIdAndAreaId(id, 100104L, 43L)).getItems().get(2).getId());

        // Unknown fields are ignored; an empty item list has no first item; a broken definition gives null.
        assertEquals(5L, issueManager.parseExtra(extra("{\"items\":[{\"id\":5,\"unknown\":1}],\"other\":true}")).getFirstItem().getId());
        assertNull(issueManager.parseExtra(extra("{\"items\":[]}")).getFirstItem());
        // A definition cut off mid-array makes parseExtra itself return null, not an empty extra.
        assertNull(issueManager.parseExtra(extra("{\"items\":[")));
    }

    @Test
    public void extraOfPageNotYetDownloadedAsksAndStartsItsDownload() throws Exception {
        // contents.enableExtraPageDownload on, and the issue's list of per-page extras names page 1.
        Field main = VPConfiguration.class.getDeclaredField("mMainMap");
        main.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> contents = (Map<String, Object>) ((Map<String, Object>) main.get(VPApplication.getInstance().getVPConfiguration())).get("contents");
        // Booleans are written as the configuration asset writes them, as "@bool/true".
        contents.put("enableExtraPageDownload", "@bool/true");
        // The issue's per-page extras list is an SQLite file; it is created at the path the file
        // manager names.
        File list = VPApplication.getInstance().getFileManager().getDownloadableExtrasDatabase(DownloadedIssue.ISSUE_ID);
        // try-with-resources closes the connection, so the rows are written out before the tap
        // reads the list.
        try (Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + list.getAbsolutePath(), new Properties());
             Statement st = db.createStatement()) {
            st.executeUpdate("CREATE TABLE page (position INTEGER, dimension INTEGER)");
            st.executeUpdate("CREATE TABLE file (page_position INTEGER, name TEXT)");
            // One page row, position 1 with dimension 1000, and one file row for it, so page 1's
            // extras count as not downloaded yet.
            st.executeUpdate("INSERT INTO page VALUES (1, 1000)");
            st.executeUpdate("INSERT INTO file VALUES (1, 'page1.png')");
        }

        tap(button(page(1), 11));
        // No activity starts; the tap asks first.
        assertNull(shadowOf(reader).peekNextStartedActivity());
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the main looper is idled before the service
        // intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(IssueExtrasDownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(IssueExtrasDownloadService.ACTION_DOWNLOAD, download.getStringExtra(IssueExtrasDownloadService.EXTRA_DOWNLOAD_ACTION));
        // The default of 0 makes a missing extra fail here; start and end are both 1, a range of
        // one page.
        assertEquals(1, download.getIntExtra("extraStartPagePosition", 0));
        assertEquals(1, download.getIntExtra("extraEndPagePosition", 0));
        assertEquals(DownloadedIssue.ISSUE_ID, download.getLongExtra("extraIssueId", 0));
    }

    private static IExtra extra(String definition) {
        // A row holding only a definition, so parseExtra can be fed raw JSON without the issue's
        // database.
        Map<String, Object> row = new HashMap<>();
        row.put("definition", definition);
        return new ExtraWrapper(row);
    }

    // --- helpers -------------------------------------------------------------------------------------

    /** Shows the page at the given position and returns its view. */
    private PageView page(int position) {
        // position is 1-based, while gotoPage takes a 0-based index, so position 4 means
        // gotoPage(3).
        if (displayedPosition(reader) != position) {
            reader.gotoPage(position - 1);
            waitFor(host, () -> reader.getReader().getCurrentReaderView() != null && displayedPosition(reader) == position);
            // The reader's page-change work (it stops the audio of the page left) runs once the flip settles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.run(100, null);
        }
        ReaderView view = reader.getReader().getCurrentReaderView();
        // On a two-page spread the left page is used when its PDF page number equals position;
        // otherwise the right page is taken.
        PageView page = view.getPageViewLeft() != null && view.getPageViewLeft().mPdfPage != null
                && view.getPageViewLeft().mPdfPage.getNumPage() == position ? view.getPageViewLeft() : view.getPageViewRight();
        // Waits for layout, so the buttons found on the page have their size.
        waitFor(host, () -> page.getWidth() > 0);
        return page;
    }

    private static ExtraButton buttonOrNull(PageView page, long areaId) {
        // Only direct children of the page are searched; a button nested deeper is not found.
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof ExtraButton && ((ExtraButton) child).mArea.getAreaId() == areaId) {
                return (ExtraButton) child;
            }
        }
        return null;
    }

    private static ExtraButton button(PageView page, long areaId) {
        ExtraButton button = buttonOrNull(page, areaId);
        // Fails with the area id when the page has no button for it.
        assertNotNull("no button for area " + areaId, button);
        // A zero width would put the tap's centre outside the button.
        assertTrue(button.getWidth() > 0);
        return button;
    }

    private static <T extends View> T only(PageView page, Class<T> cls) {
        T found = null;
        for (int i = 0; i < page.getChildCount(); i++) {
            if (cls.isInstance(page.getChildAt(i))) {
                // A second match fails here, so at most one child of cls can pass.
                assertNull("two " + cls.getSimpleName(), found);
                found = cls.cast(page.getChildAt(i));
            }
        }
        assertNotNull("no " + cls.getSimpleName(), found);
        return found;
    }

    /** A finger's tap on the view. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // The centre in the view's own coordinates, since the events go straight to this view.
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        // Click handlers run through posted work, so the looper is idled before the test looks at
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PopupWindow latestPopup() {
        // The application's shadow returns the popup most recently shown, so after a popup opens
        // another one this returns the newer.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return popup;
    }

    private static void tapRow(PopupWindow popup, String label) {
        ViewGroup rows = (ViewGroup) popup.getContentView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every row must be a TextView; the cast throws on any other child.
            TextView row = (TextView) rows.getChildAt(i);
            if (label.equals(row.getText().toString())) {
                row.performClick();
                // Idled so the row's posted click work has run when tapRow returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure lists the labels found, as texts collects them.
        throw new AssertionError("no row " + label + " in " + texts(rows));
    }

    /**
     * Collects TextView labels depth-first in child order, walking into nested groups; other leaf
     * views are skipped.
     */
    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                texts.addAll(texts((ViewGroup) child));
            }
        }
        return texts;
    }
}
