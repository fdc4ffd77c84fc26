/*
 * Opens the reader on the downloaded issue and presses search from the shown toolbars. In
 * SearchActivity it checks that a two-letter query lists nothing, and that a full word lists one
 * match whose row brings the same reader activity back on the second page. The search field is
 * found by walking the window's view tree for the shown copy of search_edittext.
 */
package com.selsaria.viewerplus.ui.search;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.viewer.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

import static com.selsaria.viewerplus.viewer.ReaderTestSupport.displayedPosition;
import static com.selsaria.viewerplus.viewer.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void searchFindsTermFromThreeCharactersAndJumpsToItsPage() throws Exception {
        AppHost host = new AppHost();
        final VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        // The toolbars are toggled on before search is pressed, as a user would reach the button.
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        reader.findViewById(R.id.searchButton).performClick();
        Activity search = host.run(5000, SearchActivity.class);
        assertTrue("reached " + search, search instanceof SearchActivity);

        // On a phone the search field is the action view of the action bar's search item (the one in the
        // layout is hidden).
        EditText field = shownField(search.getWindow().getDecorView());
        ListView results = (ListView) search.findViewById(R.id.results_content);
        field.setText("ki");
        // Two characters stay below the search threshold, and the adapter may still be null if no
        // search has run yet.
        assertTrue(results.getAdapter() == null || results.getAdapter().getCount() == 0);
        field.setText("kitchen");
        assertEquals(1, results.getAdapter().getCount());

        host.run(100, null);
        results.getChildAt(0).performClick();
        assertTrue(host.run(5000, VPElnefenReaderActivity.class) == reader);
        // Positions are 1-based, so 2 is the issue's second page.
        waitFor(host, () -> displayedPosition(reader) == 2);
    }

    /**
     * Depth-first walk that returns the first view with the search_edittext id for which isShown
     * holds, so a field hidden by itself or by an ancestor is skipped; returns null when none is
     * shown.
     */
    private static EditText shownField(View v) {
        if (v.getId() == R.id.search_edittext && v.isShown()) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = shownField(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
