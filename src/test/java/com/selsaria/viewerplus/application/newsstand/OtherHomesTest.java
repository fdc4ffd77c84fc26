/*
 * Checks, under Robolectric, that each alternative newsstand home fragment named through
 * application meta-data comes up and shows catalog covers served by StandInServer. openHome starts
 * the server, writes the fragment class name into the app's mutable package meta-data, launches
 * the splash activity, waits for the newsstand and then returns the added fragment of the
 * requested type. covers polls the top window's view tree, gathered by the recursive views
 * collector, for issue views whose cover bitmap is RGB_565, then takes a screenshot. The kiosk
 * tests also open a magazine from a cover, check the grid's header row and detach and re-attach
 * the grid.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.AbstractIssueView;
import com.selsaria.viewerplus.application.newsstand.kiosk.KioskIssueView;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.graphic.VPHeaderAbsView;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import host.AppHost;
import host.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screens that the manifest meta-data NEWSSTAND_FRAGMENT_CLASS can name, on the stand-in's catalog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class OtherHomesTest {

    /**
     * JUnit makes a new test instance for each test method, so each test drives its own host.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by openHome and read later by the kiosk tests; it stays null until openHome has run.
     */
    private Activity newsstand;

    private <T extends Fragment> T openHome(Class<T> home) {
        // Started first, before the splash activity begins loading anything.
        StandInServer.start();
        // The home is named by the manifest meta-data, as a host app would set it.
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
        // Written before the splash activity starts, so the value is already in place when the app
        // reads its meta-data.
        metaData.putString("it.viewerplus.metadata.NEWSSTAND_FRAGMENT_CLASS", home.getName());
        host.start(VPSplashScreenActivity.class, null);
        // Waits up to 30 seconds; the next line checks the type, so a wrong or missing activity
        // fails with a message naming what was reached.
        newsstand = host.run(30000, VPElnefenNewsstandActivity.class);
        assertTrue("reached " + newsstand, newsstand instanceof VPElnefenNewsstandActivity);
        // A fragment counts only if it is both of the requested type and currently added; a
        // detached instance of the same class is skipped.
        for (Fragment f : newsstand.getFragmentManager().getFragments()) {
            if (home.isInstance(f) && f.isAdded()) {
                return home.cast(f);
            }
        }
        // Reached when no added fragment matches, so the test fails with the class name instead of
        // going on with null.
        throw new AssertionError(home.getSimpleName() + " not shown");
    }

    /**
     * The issue codes of the issue views whose cover shows the image loaded from the stand-in (the
     * image loader decodes covers as RGB_565), once at least n are in.
     */
    private Set<String> covers(int n, String screenshot) {
        // A TreeSet keeps the codes unique and sorted, so a cover seen again on a later poll is
        // counted once.
        Set<String> codes = new TreeSet<>();
        // Ten-second deadline: if fewer than n covers appear by then, the partial set is returned
        // and the caller's assertion shows what was found.
        long end = System.currentTimeMillis() + 10000;
        while (codes.size() < n && System.currentTimeMillis() < end) {
            // Runs the app for 100 ms between scans so image loads can complete.
            host.run(100, null);
            // The whole tree of the current top activity is rescanned on each pass, since cells
            // can appear or change as the screen lays out.
            for (AbstractIssueView v : views(host.top().getWindow().getDecorView(), AbstractIssueView.class, new ArrayList<>())) {
                Drawable cover = ((ImageView) v.findViewById(R.id.cover)).getDrawable();
                // A view counts only once it has an item and its cover is a bitmap in RGB_565;
                // other drawables, and bitmaps in another config, are left out.
                if (v.getItem() != null && cover instanceof BitmapDrawable && ((BitmapDrawable) cover).getBitmap() != null
                        && ((BitmapDrawable) cover).getBitmap().getConfig() == Bitmap.Config.RGB_565) {
                    codes.add(v.getItem().getIssueCode());
                }
            }
        }
        // One last 300 ms run lets the layout settle before the screenshot is taken.
        host.run(300, null);
        AppHost.screenshot(host.top(), screenshot);
        return codes;
    }

    /**
     * Depth-first, pre-order collection into out, which is also returned; a matching ViewGroup is
     * added and its children are still searched.
     */
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
        return out;
    }

    @Test
    public void kioskShowsOneCoverPerMagazineAndACoverOpensAllItsIssues() {
        openHome(FragmentKiosk.class);
        // The latest issue of each magazine, in the grid under the carousel.
        assertEquals(Set.of("HOME-2024-02", "GARDEN-2024-01"), covers(2, "home_kiosk"));
        // Gathered after covers has returned, so the cells are laid out; the first cell in tree
        // order is the one clicked.
        List<KioskIssueView> cells = views(newsstand.getWindow().getDecorView(), KioskIssueView.class, new ArrayList<>());
        assertFalse(cells.isEmpty());
        KioskIssueView cell = cells.get(0);
        cell.findViewById(R.id.cover).performClick();
        Activity magazine = host.run(10000, KioskMonoheadActivity.class);
        assertTrue("reached " + magazine, magazine instanceof KioskMonoheadActivity);
        // The magazine screen's label extra must equal the clicked cell's magazine name, tying the
        // opened list to that cover.
        assertEquals(cell.getItem().getMagazineName(), magazine.getIntent().getStringExtra("label"));
        AppHost.screenshot(magazine, "home_kiosk_magazine");
    }

    @Test
    public void kiosk2ShowsOneCoverPerMagazine() {
        openHome(FragmentKiosk_2.class);
        assertEquals(Set.of("HOME-2024-02", "GARDEN-2024-01"), covers(2, "home_kiosk_2"));
        // Under the carousel a row of placeholder cells, then the grid adapter's first issue.
        VPHeaderAbsView grid = newsstand.findViewById(R.id.kiosk_grid);
        // The first GridView found under the header view is the inner grid, whose adapter includes
        // the header row.
        GridView cells = views(grid, GridView.class, new ArrayList<>()).get(0);
        // The inner grid's first row holds numColumns placeholder cells, so its position
        // numColumns carries the outer adapter's item 0; with 3 columns, inner position 3 must
        // have the same id as outer position 0.
        assertEquals(grid.getAdapter().getItemId(0), cells.getAdapter().getItemId(cells.getNumColumns()));
        // Taken off the screen, put back and taken off again, as a host may do with a view.
        ViewGroup parent = (ViewGroup) grid.getParent();
        // The index is kept so the view goes back to the same place among its siblings.
        int index = parent.indexOfChild(grid);
        parent.removeView(grid);
        parent.addView(grid, index);
        // The test passes as long as this second removal, after a re-attach, throws nothing; no
        // assertion follows.
        parent.removeView(grid);
    }

    @Test
    public void educationalShowsTheCatalogCovers() {
        openHome(FragmentEducational.class);
        // Needs at least one cover; covers stops polling as soon as one is found.
        assertFalse(covers(1, "home_educational").isEmpty());
    }

    @Test
    public void monoIssueShowsTheCatalogCovers() {
        openHome(FragmentMonoIssue.class);
        assertFalse(covers(1, "home_monoissue").isEmpty());
    }
}
