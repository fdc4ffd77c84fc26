/*
 * Checks the issue search screen against StandInServer. The test launches the app from its splash
 * screen to the newsstand, starts the search activity directly by intent, and reads the result
 * grid's adapter. The grid holds all three catalog issues, narrows to a single match once the
 * query reaches three characters, and returns to all three below that.
 */
package com.selsaria.viewerplus.application.newsstand.search;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.AppHost;
import host.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The fixed screen qualifiers give every run the same width and height for layout and for the
 * screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class IssueSearchActivityTest {

    @Test
    public void listsTheCatalogsIssuesAndNarrowsThemFromThreeCharacters() {
        StandInServer.start();
        AppHost host = new AppHost();
        host.start(VPSplashScreenActivity.class, null);
        // Waits up to 30 seconds for the catalog to load and the newsstand to come up.
        assertTrue(host.run(30000, VPElnefenNewsstandActivity.class) instanceof VPElnefenNewsstandActivity);
        // Nothing in the app starts the search; the manifest declares it, so an intent can.
        Activity search = host.start(IssueSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IssueSearchActivity.class));
        // Lets the search screen load its catalog list before the grid is read.
        host.run(300, null);
        GridView results = (GridView) search.findViewById(R.id.results_grid);
        assertEquals(3, results.getAdapter().getCount());
        // The search field is the action view of the action bar's search item.
        EditText field = (EditText) search.getWindow().getDecorView().findViewById(R.id.search_edittext);
        field.setText("Spr");
        // The count is checked right after setText, with no looper run between, so the filter is
        // applied as the text changes.
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("GARDEN-2024-01", ((IssueSearchResultAdapter) results.getAdapter()).getItem(0).getIssueCode());
        host.run(300, null);
        AppHost.screenshot(search, "issue_search");
        // Under three characters the whole list is back.
        field.setText("Sp");
        assertEquals(3, results.getAdapter().getCount());
    }
}
