/*
 * Exercises RenderCore's shared instance on the PDF pages under stubs/content. One test holds the
 * core's render lock by reflection so that a batch of requests queues up, then pumps the main
 * looper until callbacks arrive and checks their order and sizes; the other renders one tile
 * directly and checks a pixel.
 */
package com.selsaria.viewerplus.viewer;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenderCoreTest {

    private static final File PAGES = new File("stubs/content/issues/HOME-2024-01/pages");

    @Test
    public void queueRendersWaitingRequestsOnceInOrderAndDropsRemovedOnes() throws Exception {
        RenderCore core = RenderCore.getInstance();
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        RenderingRequest first = request(9001, "001.pdf");
        RenderingRequest second = request(9002, "002.pdf");
        RenderingRequest removed = request(9003, "003.pdf");
        RenderingRequest unheard = request(9004, "004.pdf");
        RenderingRequest missing = request(9005, "999.pdf");
        // Every id gets a listener that records its id and bitmap size; the listener for 9004 is
        // removed again below.
        for (int id = 9001; id <= 9005; id++) {
            final int key = id;
            core.addOnPageRenderedListener(id, (request, bitmap) -> results.add(key + ":" + size(bitmap)));
        }

        // While a render runs (here: while the render lock is held) the requests wait in the queue.
        synchronized ((Object) ReflectionHelpers.getField(core, "mRenderLock")) {
            core.requestRendering(first);
            core.requestRendering(second);
            // The same request is queued twice but expected only once.
            core.requestRendering(second);
            core.requestRendering(removed);
            core.removeRenderingRequest(removed);
            core.requestRendering(unheard);
            // 9004 may still be rendered, but with its listener gone nothing is recorded.
            core.removeOnPageRenderedListener(9004);
            // 999.pdf does not exist, so a null bitmap is expected for it.
            core.requestRendering(missing);
        }

        long end = System.currentTimeMillis() + 20000;
        while (results.size() < 3 && System.currentTimeMillis() < end) {
            // Idling the main looper lets posted callbacks run; one 20-second deadline bounds both
            // waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The page (595 x 842) fitted into 300 x 400; a file that cannot be opened gives no bitmap.
        assertEquals("[9001:282x400, 9002:282x400, 9005:none]", results.toString());
        // Nothing more arrives: the duplicate was not queued, the removed request and listener get nothing.
        RenderingRequest last = request(9006, "001.pdf");
        // A fresh request serves as a marker: once it reports, any earlier work should have
        // reported too.
        core.addOnPageRenderedListener(9006, (request, bitmap) -> results.add("9006"));
        core.requestRendering(last);
        while (!results.contains("9006") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Three results plus the marker; a fifth entry would mean a dropped request reported late.
        assertEquals(4, results.size());
    }

    @Test
    public void tileIsDrawnFromThePageScaledToTheGivenSize() {
        Bitmap tile = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        tile.eraseColor(0);
        // The bottom-left corner of page 1, drawn at three times 300 x 424: the red band of the cover.
        RenderCore.getInstance().renderPageTile(new File(PAGES, "001.pdf").getAbsolutePath(), tile, 900, 1272, 100, 1100, 100, 100);
        // Tile pixel (50, 50) is page pixel (150, 1150) of the 900 x 1272 rendering.
        int pixel = tile.getPixel(50, 50);
        assertTrue(Integer.toHexString(pixel), (pixel >>> 24) == 0xFF && ((pixel >> 16) & 0xFF) > 150 && (pixel & 0xFF) < 100);
    }

    private static RenderingRequest request(int id, String pdf) {
        // A 595 x 842 page in this 300 x 400 box scales by min(300/595, 400/842) ≈ 0.475, giving
        // 282 x 400.
        return new RenderingRequest(id, new File(PAGES, pdf), new Point(300, 400));
    }

    private static String size(Bitmap bitmap) {
        return bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
