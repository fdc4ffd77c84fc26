/*
 * Opens the reader's index, flattens its list into a readable string of section headers and
 * article titles, and checks that string against the test issue's contents. Clicking the "Balcony
 * herbs" row must bring back the same reader instance, which then moves to display position 3.
 */
package com.selsaria.viewerplus.application.viewer.index;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.viewer.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;

import static com.selsaria.viewerplus.viewer.ReaderTestSupport.displayedPosition;
import static com.selsaria.viewerplus.viewer.ReaderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

    @Test
    public void indexListsSectionsAndArticlesAndOpensArticlePage() throws Exception {
        AppHost host = new AppHost();
        final VPElnefenReaderActivity reader = ReaderTestSupport.openReader(host);
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        reader.findViewById(R.id.indexButton).performClick();
        Activity top = host.run(5000, IndexActivity.class);
        assertTrue("reached " + top, top instanceof IndexActivity);

        // No id is used to look the list up; findList takes the first ListView in the window's
        // view tree.
        ListView list = findList(top.getWindow().getDecorView());
        List<String> entries = new ArrayList<>();
        // Stays -1 if no row has the title; in that case the list string assertion below fails
        // first.
        int balcony = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object entry = list.getAdapter().getItem(i);
            // Every row holds either a section or an article; sections get a "section" prefix so
            // the flattened string shows where each section starts.
            if (entry instanceof ISection) {
                entries.add("section " + ((ISection) entry).getTitle());
            } else {
                entries.add(((IArticle) entry).getTitle());
                if ("Balcony herbs".equals(((IArticle) entry).getTitle())) {
                    balcony = i;
                }
            }
        }
        assertEquals("[section Living, Editorial, A brighter kitchen, section Garden, Balcony herbs]", entries.toString());

        // The row is clicked without a view; the reader on top afterwards must be the very
        // instance opened at the start, not a new one.
        list.performItemClick(null, balcony, 0);
        assertTrue(host.run(5000, VPElnefenReaderActivity.class) == reader);
        waitFor(host, () -> displayedPosition(reader) == 3);
    }

    /**
     * Depth-first search in child order: returns the view itself if it is a ListView, otherwise
     * the first ListView found among its descendants, or null when the tree has none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
