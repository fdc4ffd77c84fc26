package com.selsaria.viewerplus.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.IssueActionsController;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.AppHost;
import host.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens the reader as a user does: the launcher reaches the newsstand, and Read on the downloaded issue
 * (laid out by DownloadedIssue) opens VPElnefenReaderActivity.
 */
public final class ReaderTestSupport {

    private ReaderTestSupport() {
    }

    /** The launcher reaches the newsstand, with the issue laid out as downloaded; returns it once it shows its issues. */
    public static Activity openNewsstand(AppHost host) throws Exception {
        StandInServer.start();
        DownloadedIssue.layOut();
        host.start(VPSplashScreenActivity.class, null);
        // Waits up to 30 s for the newsstand to be on top. run returns whatever is on top
        // otherwise, so the message names the activity actually reached.
        final Activity stand = host.run(30000, VPElnefenNewsstandActivity.class);
        assertTrue("reached " + stand, stand instanceof VPElnefenNewsstandActivity);
        // The catalog is in once the newsstand shows its issues.
        waitFor(host, () -> issueView(stand) != null);
        return stand;
    }

    /** The downloaded issue in the catalog. */
    public static ICatalogItem issue() {
        return VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(DownloadedIssue.APP_ID, DownloadedIssue.ISSUE_ID);
    }

    public static VPElnefenReaderActivity openReader(AppHost host) throws Exception {
        Activity stand = openNewsstand(host);
        // Read, as the issue view's Read button calls it.
        new IssueActionsController().readIssue(stand, issueView(stand), DownloadedIssue.APP_ID, issue());
        Activity top = host.run(20000, VPElnefenReaderActivity.class);
        assertTrue("reached " + top, top instanceof VPElnefenReaderActivity);
        final VPElnefenReaderActivity reader = (VPElnefenReaderActivity) top;
        // Returns only once the first shown page holds a real render, not the thumbnail. Tests
        // that read the page bitmap rely on this.
        waitFor(host, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                ReaderView view = reader.getReader().getCurrentReaderView();
                return view != null && isRendered(displayedPage(reader));
            }
        });
        return reader;
    }

    /** An issue view of the newsstand, which the issue actions take as their source view. */
    public static View issueView(Activity stand) {
        return issueView(stand.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order, so the first AbstractIssueView found wins. Gives null if the
     * tree has none.
     */
    private static View issueView(View v) {
        if (v instanceof AbstractIssueView) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = issueView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the host until the condition holds; fails after 20 s. */
    public static void waitFor(AppHost host, BooleanSupplier condition) {
        // The 20 s limit is wall-clock time. The looper clock advanced below does not count
        // towards it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(30, null);
            // Animations and delayed posts run on the looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs only the main looper (not the host, which would take the started activities) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // idle() never advances the looper clock, so delayed posts do not run here. The sleep lets
        // background threads make progress between passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The bitmap the page view shows: the thumbnail raster, then the rendered page. */
    public static Bitmap pageBitmap(PageView pageView) {
        for (int i = 0; i < pageView.getChildCount(); i++) {
            View child = pageView.getChildAt(i);
            // Only the first OpaqueImageView counts. A drawable that is not a BitmapDrawable gives
            // null.
            if (child instanceof OpaqueImageView) {
                Drawable d = ((ImageView) child).getDrawable();
                return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            }
        }
        return null;
    }

    /** Rendered: the bitmap is wider than the 42 px thumbnail raster. */
    public static boolean isRendered(PageView pageView) {
        Bitmap b = pageView == null ? null : pageBitmap(pageView);
        // 100 lies between the 42 px raster and a rendered width, so neither one can pass for the
        // other.
        return b != null && b.getWidth() > 100;
    }

    /** The first page view of the current spread that shows a page (landscape's cover has an empty left page). */
    public static PageView displayedPage(ReaderActivity reader) {
        ReaderView view = reader.getReader().getCurrentReaderView();
        // The current reader view must not be null. If the left view has no page, the right view
        // is returned even if it is null, and displayedPosition then fails.
        return view.getPageViewLeft() != null && view.getPageViewLeft().mPdfPage != null ? view.getPageViewLeft() : view.getPageViewRight();
    }

    /** The 1-based position of the first page shown. */
    public static int displayedPosition(ReaderActivity reader) {
        return displayedPage(reader).mPdfPage.getNumPage();
    }
}
