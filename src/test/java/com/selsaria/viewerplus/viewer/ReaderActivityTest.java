/*
 * Drives the reader on the four-page issue under Robolectric with native graphics, so PDF pages,
 * screenshots and bitmap sizes are real. The tests cover the first page rendering, a page that
 * shows its thumbnail until its PDF arrives, swipe paging in portrait, landscape spreads, and zoom
 * by double tap or pinch, which adds a sharper patch over the page. Each test opens the reader
 * through ReaderTestSupport, sends synthetic touch events built by pointers and swipe, and polls
 * with waitFor while the host and main looper run.
 */
package com.selsaria.viewerplus.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import host.AppHost;

import static com.selsaria.viewerplus.viewer.ReaderTestSupport.displayedPosition;
import static com.selsaria.viewerplus.viewer.ReaderTestSupport.isRendered;
import static com.selsaria.viewerplus.viewer.ReaderTestSupport.pageBitmap;
import static com.selsaria.viewerplus.viewer.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderActivityTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @Test
    public void readOpensFirstPageShowingThumbnailThenRenderedPdf() throws Exception {
        VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        // The view index is 0-based, while the displayed position is the 1-based page number.
        assertEquals(0, reader.getReader().getDisplayedViewIndex());
        assertEquals(1, displayedPosition(reader));
        PageView first = reader.getReader().getCurrentReaderView().getPageViewLeft();
        assertTrue(isRendered(first));
        // The cover's red band, drawn from the PDF, is on screen.
        Bitmap screen = BitmapFactory.decodeFile(AppHost.screenshot(reader, "reader_first_page").getPath());
        // Samples the pixel at the horizontal centre, three quarters of the way down.
        int band = screen.getPixel(screen.getWidth() / 2, (int) (screen.getHeight() * 0.75f));
        assertTrue(Integer.toHexString(band), Color.red(band) > 150 && Color.blue(band) < 100);

        // A page whose PDF is still downloading shows its thumbnail raster, and is rendered once the
        // download service reports the page.
        File pdf = VPApplication.getInstance().getFileManager().getIssuePdfPage(DownloadedIssue.ISSUE_ID, 3);
        File kept = new File(pdf.getPath() + ".kept");
        // Moving the PDF aside makes page 3 look not yet downloaded; the assert confirms the
        // rename took place.
        assertTrue(pdf.renameTo(kept));
        // gotoPage takes a 0-based index, so 2 opens page 3.
        reader.gotoPage(2);
        host.run(100, null);
        final PageView third = reader.getReader().getCurrentReaderView().getPageViewLeft();
        assertEquals(3, third.mPdfPage.getNumPage());
        // 42 px is the thumbnail raster's width, so the page still shows its thumbnail.
        assertEquals(42, pageBitmap(third).getWidth());
        // The PDF must be back before the notification so the page can be rendered from it.
        assertTrue(kept.renameTo(pdf));
        // List index 2 is page 3.
        IPage page = VPApplication.getInstance().getIssueManager().getIssue().getPages(DownloadedIssue.ISSUE_ID).get(2);
        IssuePageDownloadedReceiver.sendPageDownloadedNotification(page, 3, DownloadedIssue.PAGES, 75);
        waitFor(host, () -> isRendered(third));
    }

    @Test
    public void swipeGoesToNextAndPreviousPage() throws Exception {
        final VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        Reader view = reader.getReader();
        // Dragging from 80% to 20% of the width moves left, to the next page; the reverse drag
        // below goes back.
        swipe(view, 0.8f, 0.2f);
        waitFor(host, () -> displayedPosition(reader) == 2);
        swipe(view, 0.8f, 0.2f);
        waitFor(host, () -> displayedPosition(reader) == 3);
        swipe(view, 0.2f, 0.8f);
        waitFor(host, () -> displayedPosition(reader) == 2);
        // In portrait, position 2 is spread index 1, and a spread holds only a left page.
        assertEquals(1, view.getDisplayedViewIndex());
        assertNull(view.getCurrentReaderView().getPageViewRight());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsCoverAloneThenPairs() throws Exception {
        final VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        ReaderView cover = reader.getReader().getCurrentReaderView();
        // In landscape the cover spread has a left page view without a PDF page and page 1 on the
        // right; four pages make three spreads: (-, 1), (2, 3), (4, -).
        assertNull(cover.getPageViewLeft().mPdfPage);
        assertEquals(1, cover.getPageViewRight().mPdfPage.getNumPage());
        assertEquals(3, reader.getReader().getAdapter().getCount());

        swipe(reader.getReader(), 0.8f, 0.2f);
        waitFor(host, () -> reader.getReader().getDisplayedViewIndex() == 1);
        ReaderView pair = reader.getReader().getCurrentReaderView();
        assertEquals(2, pair.getPageViewLeft().mPdfPage.getNumPage());
        assertEquals(3, pair.getPageViewRight().mPdfPage.getNumPage());
        // The left page's right edge is at or before the right page's left edge, so the pair sits
        // side by side without overlap.
        assertTrue(pair.getPageViewLeft().getRight() <= pair.getPageViewRight().getLeft());
    }

    @Test
    public void doubleTapZoomsAndDrawsSharperTile() throws Exception {
        final VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        final Reader view = reader.getReader();
        final PageView page = view.getCurrentReaderView().getPageViewLeft();
        // Width of the rendered page before zooming, the base for the patch size below.
        int baseWidth = pageBitmap(page).getWidth();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each a down and an up 30 ms later; idleFor advances the main
        // looper's clock between them so delayed tap handling runs on time.
        for (int tap = 0; tap < 2; tap++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
            t += 100;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A double tap is expected to zoom to exactly three times.
        assertEquals(3f, view.getScaleFactor(), 0.001f);
        waitFor(host, () -> page.mPatchView != null && page.mPatchArea != null);
        // The tile covers the visible part of the page at three times the page's rendered size.
        assertEquals(3 * baseWidth, page.mPatchViewSize.x, 3);
        assertNotNull(pageBitmap(page));
        assertFalse(page.mPatchArea.isEmpty());
    }

    @Test
    public void pinchZoomsAndDrawsSharperTile() throws Exception {
        final VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        final Reader view = reader.getReader();
        final PageView page = view.getCurrentReaderView().getPageViewLeft();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both fingers start 40 px either side of the centre, and ten moves widen that to 140 px,
        // so their distance grows from 80 to 280 px, 3.5 times; the test only requires a scale
        // above 1.5.
        view.dispatchTouchEvent(pointers(t, t, MotionEvent.ACTION_DOWN, cx, cy, 1, 40));
        // POINTER_DOWN with pointer index 1 in the action's index bits marks the second finger
        // going down.
        view.dispatchTouchEvent(pointers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 2, 40));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(pointers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, cx, cy, 2, 40 + 10 * i));
        }
        view.dispatchTouchEvent(pointers(t, t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 2, 140));
        view.dispatchTouchEvent(pointers(t, t + 250, MotionEvent.ACTION_UP, cx, cy, 1, 140));
        float scale = view.getScaleFactor();
        assertTrue("scale " + scale, scale > 1.5f);
        waitFor(host, () -> page.mPatchArea != null);
        // The patch is as wide as the rendered page times the final scale factor, within 3 px.
        assertEquals(scale * pageBitmap(page).getWidth(), page.mPatchViewSize.x, 3);
    }

    /** A touch event with the given number of pointers, spread horizontally by the given distance from the centre. */
    static MotionEvent pointers(long down, long time, int action, float cx, float cy, int count, float spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        // Pointer 0 sits left of the centre and every other pointer right of it, so with two
        // pointers the fingers are 2 × spread apart.
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - spread : cx + spread;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The arguments after the coords are metaState 0, buttonState 0, x and y precision 1, then
        // device id, edge flags, source and flags, all 0.
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A quick horizontal swipe across the reader, from and to the given fractions of its width. */
    static void swipe(View view, float from, float to) {
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
        // Five moves 10 ms apart step evenly from start to end; for 0.8 to 0.2 they fall at 0.68,
        // 0.56, 0.44, 0.32 and 0.2 of the width, and the up follows at 60 ms.
        for (int i = 1; i <= 5; i++) {
            float x = view.getWidth() * (from + (to - from) * i / 5f);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
    }
}
