/*
 * Exercises the reader's toolbar tools on a downloaded issue: bookmark and binder toggles, marker
 * and pen strokes with their deletion, the link-areas layer and the HTML issue tool. openReader
 * resets the application database helper, lays out the downloaded issue, boots the app to the
 * newsstand and asks IssueActionsController to read the issue, then returns the reader without
 * waiting for the render. The tests act through views and popups, then read the stored result back
 * through the issue held by the IssueManager; tapTool and deleteSingleAt first run or idle the
 * main thread so that the stored state is in place before it is checked.
 */
package com.selsaria.viewerplus.application.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.IssueActionsController;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.ui.toolbar.ToolbarImageButton;
import com.selsaria.viewerplus.viewer.DownloadedIssue;
import com.selsaria.viewerplus.viewer.PageView;
import com.selsaria.viewerplus.viewer.Reader;
import com.selsaria.viewerplus.viewer.marker.VPMarkerToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import host.AppHost;
import host.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader's toolbar tools on the stand-in's free issue (page 1 is page id 100101). */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

    /**
     * Key for every bookmark, binder and marker-path lookup in the tests.
     */
    public static final long PAGE_1 = 100101L;

    /**
     * A fresh host for each test, since JUnit makes a new instance per test method.
     */
    final AppHost host = new AppHost();

    /** Opens the downloaded issue from the newsstand's Read action, as ReaderTestSupport does, without waiting for the render. */
    public static VPElnefenReaderActivity openReader(AppHost host) throws Exception {
        StandInServer.start();
        // application.sqlite's helper is a process singleton that would keep an earlier test's file (a device
        // has one application per process, Robolectric one per test): each test starts on its own file.
        Field helper = ApplicationUtilsDBHelper.class.getDeclaredField("mInstance");
        helper.setAccessible(true);
        // The field is static, so Field.set ignores its first argument and null goes into the
        // static field.
        helper.set(null, null);
        // The issue files are laid out before the app starts.
        DownloadedIssue.layOut();
        host.start(VPSplashScreenActivity.class, null);
        Activity stand = host.run(30000, VPElnefenNewsstandActivity.class);
        // Looked up in the catalog the newsstand has loaded, by app id and issue id.
        ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(DownloadedIssue.APP_ID, DownloadedIssue.ISSUE_ID);
        // The first issue view found in the newsstand window is passed as the view argument; the
        // app id and catalog item are passed separately.
        new IssueActionsController().readIssue(stand, find(stand.getWindow().getDecorView(), AbstractIssueView.class), DownloadedIssue.APP_ID, item);
        // Up to 20 seconds for the reader; the type is checked on the next line.
        Activity reader = host.run(20000, VPElnefenReaderActivity.class);
        assertTrue("reached " + reader, reader instanceof VPElnefenReaderActivity);
        // A short run lets the reader settle; the page render is not awaited.
        host.run(300, null);
        return (VPElnefenReaderActivity) reader;
    }

    /**
     * Depth-first, the first match wins; a Class of any type, including an interface, can be
     * searched, since isInstance is used.
     */
    public static View find(View v, Class<?> cls) {
        if (cls.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The reader's toolbar button with the given description. */
    public static View toolbarButton(Activity reader, String description) {
        return toolbarButton(reader.getWindow().getDecorView(), description);
    }

    /**
     * Matches on the button's description label, not its content description or id.
     */
    private static View toolbarButton(View v, String description) {
        if (v instanceof ToolbarImageButton && description.equals(((ToolbarImageButton) v).getDescriptionLabel())) {
            return v;
        }
        // The loop condition tests for ViewGroup on each round, so a leaf view ends the search
        // without a separate branch.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = toolbarButton(((ViewGroup) v).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the phone tools popup from the top toolbar and taps one of its buttons. */
    public static void tapTool(Activity reader, int id) {
        reader.findViewById(R.id.toolsButton).performClick();
        // The latest PopupWindow recorded by Robolectric's application shadow is taken to be the
        // one the tools button just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The clicked button is looked up inside the popup's own content view, and the main looper
        // is idled so posted work runs before the caller asserts.
        popup.getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static PageView firstPageView(VPElnefenReaderActivity reader) {
        // The left page view of the current reader view, which the tests treat as page 1's view.
        return reader.getReader().getCurrentReaderView().getPageViewLeft();
    }

    public static IIssue issue() {
        // Read afresh on each call from the IssueManager.
        return VPApplication.getInstance().getIssueManager().getIssue();
    }

    @Test
    public void bookmarkAndBinderToggleThePageAndItsIndicators() throws Exception {
        VPElnefenReaderActivity reader = openReader(host);
        // The indicators are fetched once; the later visibility checks rely on the page view
        // keeping these same views.
        View bookmarkIndicator = firstPageView(reader).findViewById(R.id.bookmark_indicator);
        View binderIndicator = firstPageView(reader).findViewById(R.id.binder_indicator);

        tapTool(reader, R.id.bookmarkButtonSmartphone);
        assertNotNull(issue().getBookmarkForPageId(DownloadedIssue.ISSUE_ID, PAGE_1));
        assertEquals(View.VISIBLE, bookmarkIndicator.getVisibility());
        tapTool(reader, R.id.binderButtonSmartphone);
        assertTrue(issue().isPageBinded(DownloadedIssue.ISSUE_ID, PAGE_1));
        assertEquals(View.VISIBLE, binderIndicator.getVisibility());

        // A second tap on each tool undoes the first: the entry is removed and its indicator
        // becomes GONE, not INVISIBLE.
        tapTool(reader, R.id.bookmarkButtonSmartphone);
        assertNull(issue().getBookmarkForPageId(DownloadedIssue.ISSUE_ID, PAGE_1));
        assertEquals(View.GONE, bookmarkIndicator.getVisibility());
        tapTool(reader, R.id.binderButtonSmartphone);
        assertFalse(issue().isPageBinded(DownloadedIssue.ISSUE_ID, PAGE_1));
        assertEquals(View.GONE, binderIndicator.getVisibility());
    }

    /**
     * Sends DOWN, five MOVEs and UP 10 ms apart; move i lies i/5 of the way, so from x0 = 0 to x1
     * = 100 the moves fall at 20, 40, 60, 80 and 100, and UP comes at t + 60.
     */
    static void stroke(Reader view, float x0, float y0, float x1, float y1) {
        // One down time shared by every event of the gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static void pick(VPMarkerToolbar toolbar, String tool, int row) {
        // The tool button is found by its tag, then the row-th child of the popup it opened is
        // clicked; any tool other than selectColor picks the thickness popup.
        toolbar.findViewWithTag(tool).performClick();
        PopupWindow popup = "selectColor".equals(tool) ? toolbar.selectColorPopup : toolbar.selectThicknessPopup;
        ((ViewGroup) popup.getContentView()).getChildAt(row).performClick();
    }

    /** Picks the marker's delete-single tool, taps the reader at (x, y) and saves. */
    private void deleteSingleAt(VPElnefenReaderActivity reader, float x, float y) {
        // Opens the marker toolbar, picks the delete tool, taps with DOWN and UP at the same point
        // 10 ms apart, saves, then runs 300 ms so the change is stored before the caller reads
        // paths.
        tapTool(reader, R.id.markerButtonSmartphone);
        reader.findViewById(R.id.marker_toolbar).findViewWithTag("deleteSingle").performClick();
        long t = SystemClock.uptimeMillis();
        reader.getReader().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.getReader().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        reader.findViewById(R.id.save_marker_btn).performClick();
        host.run(300, null);
    }

    @Test
    public void markerAndPenStrokesAreSavedWithTheirColourAndThicknessAndCanBeDeleted() throws Exception {
        VPElnefenReaderActivity reader = openReader(host);
        Reader view = reader.getReader();
        VPMarkerToolbar toolbar = (VPMarkerToolbar) reader.findViewById(R.id.marker_toolbar);
        PageView page = firstPageView(reader);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        // The stroke starts 20% across and 30% down the page, measured from the page's getLeft and
        // getTop.
        float left = page.getLeft() + page.getWidth() * 0.2f;
        float top = page.getTop() + page.getHeight() * 0.3f;

        // Marker: pink (second row), thick (third row).
        tapTool(reader, R.id.markerButtonSmartphone);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // Rows are counted from zero: row 1 is the second colour and row 2 the third thickness.
        pick(toolbar, "selectColor", 1);
        pick(toolbar, "selectThickness", 2);
        // A horizontal stroke at height top, half a page wide.
        stroke(view, left, top, left + page.getWidth() * 0.5f, top);
        // Each stroke is saved before the next tool is chosen.
        reader.findViewById(R.id.save_marker_btn).performClick();
        host.run(300, null);

        // Pen: default colour and thickness.
        tapTool(reader, R.id.penButtonSmartphone);
        // The pen line lies 30% of the page height below the marker line, so the two do not touch.
        stroke(view, left, top + page.getHeight() * 0.3f, left + page.getWidth() * 0.5f, top + page.getHeight() * 0.3f);
        reader.findViewById(R.id.save_marker_btn).performClick();
        host.run(300, null);

        List<IPath> paths = issue().getMarkerEditor().getPathsForPageId(DownloadedIssue.ISSUE_ID, PAGE_1);
        assertEquals(2, paths.size());
        // The order of the two paths is not relied on: the one with the marker alpha is the
        // marker, the other the pen.
        IPath marker = paths.get(0).getAlpha() == VPMarkerToolbar.MARKER_ALPHA ? paths.get(0) : paths.get(1);
        IPath pen = marker == paths.get(0) ? paths.get(1) : paths.get(0);
        assertEquals(VPMarkerToolbar.MarkerColor.PINK.getColor(), marker.getColor());
        assertEquals(VPMarkerToolbar.Thickness.THICK.getThickness(), marker.getThickness(), 0f);
        assertEquals(VPMarkerToolbar.PEN_ALPHA, pen.getAlpha());
        File raster = VPApplication.getInstance().getFileManager().getIssuePageRaster(DownloadedIssue.ISSUE_ID, "marker", 1);
        // The saved marker raster for page 1 must be a non-empty file.
        assertTrue(raster.length() > 0);

        // Delete-single, then a tap on the marker stroke removes that path only.
        deleteSingleAt(reader, left + page.getWidth() * 0.25f, top);
        paths = issue().getMarkerEditor().getPathsForPageId(DownloadedIssue.ISSUE_ID, PAGE_1);
        assertEquals(1, paths.size());
        assertEquals(VPMarkerToolbar.PEN_ALPHA, paths.get(0).getAlpha());

        // A second pen stroke just under the first: a tap between them touches and deletes both.
        float penY = top + page.getHeight() * 0.3f;
        tapTool(reader, R.id.penButtonSmartphone);
        stroke(view, left, penY + 3, left + page.getWidth() * 0.5f, penY + 3);
        reader.findViewById(R.id.save_marker_btn).performClick();
        host.run(300, null);
        assertEquals(2, issue().getMarkerEditor().getPathsForPageId(DownloadedIssue.ISSUE_ID, PAGE_1).size());
        deleteSingleAt(reader, left + page.getWidth() * 0.25f, penY + 1.5f);
        // Both pen paths were close enough to that one tap, so none remain.
        assertEquals(0, issue().getMarkerEditor().getPathsForPageId(DownloadedIssue.ISSUE_ID, PAGE_1).size());
    }

    @Test
    public void markAreasTogglesTheLinkAreasLayer() throws Exception {
        VPElnefenReaderActivity reader = openReader(host);
        PageView page = firstPageView(reader);
        // Child count before the toggle; the areas layer shows up as one extra child of the page
        // view.
        int children = page.getChildCount();
        reader.findViewById(R.id.markAreasButton).performClick();
        assertTrue(reader.findViewById(R.id.markAreasButton).isSelected());
        // While on, the button is selected and the page has one more child; the second click
        // brings the count back.
        assertEquals(children + 1, page.getChildCount());
        reader.findViewById(R.id.markAreasButton).performClick();
        assertEquals(children, page.getChildCount());
    }

    @Test
    public void issueToolsPopupOpensTheHtmlToolInTheWebView() throws Exception {
        VPElnefenReaderActivity reader = openReader(host);
        // The tool file's location comes from the issue id and the relative path
        // glossary/index.html.
        File glossary = VPApplication.getInstance().getFileManager().getIssueToolsFile(DownloadedIssue.ISSUE_ID, "glossary/index.html");
        glossary.getParentFile().mkdirs();
        // Copies the glossary page from the project's stubs directory, replacing any earlier copy,
        // before the tools button is clicked.
        Files.copy(new File("stubs/content/issues/HOME-2024-01/tools/glossary/index.html").toPath(), glossary.toPath(), StandardCopyOption.REPLACE_EXISTING);

        reader.findViewById(R.id.issueToolsButton).performClick();
        // Idles so the popup menu is built before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Glossary", menu.getMenu().getItem(0).getTitle().toString());
        // Calls the menu's click listener through the shadow, as a tap on the first item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));

        // peekNextStartedActivity reads the recorded intent without removing it, and host.run then
        // still waits for the web view screen.
        Intent started = shadowOf(reader).peekNextStartedActivity();
        assertEquals(VPWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("file:///" + glossary, started.getStringExtra("url"));
        assertEquals("Glossary", started.getStringExtra("label"));
        assertNotNull(host.run(5000, VPWebViewActivity.class));
    }
}
