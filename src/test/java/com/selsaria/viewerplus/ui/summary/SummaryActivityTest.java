/*
 * Reaches the newsstand with the issue laid out as downloaded and fires the issue's summary action
 * directly. It then checks SummaryActivity's header texts and its list. Each list entry is either
 * an ISection or an IArticle, so the rows are flattened into strings in adapter order to check the
 * grouping. One article row view is also built to check what it shows.
 */
package com.selsaria.viewerplus.ui.summary;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueActionsController;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;
import com.selsaria.viewerplus.viewer.DownloadedIssue;
import com.selsaria.viewerplus.viewer.ReaderTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {

    @Test
    public void summaryListsSectionsAndArticlesOfDownloadedIssue() throws Exception {
        AppHost host = new AppHost();
        Activity stand = ReaderTestSupport.openNewsstand(host);
        // The issue's summary action, as the issue view's summary button calls it.
        new IssueActionsController().showSummary(stand, ReaderTestSupport.issueView(stand), DownloadedIssue.APP_ID, ReaderTestSupport.issue());
        Activity summary = host.run(5000, SummaryActivity.class);
        assertTrue("reached " + summary, summary instanceof SummaryActivity);

        assertEquals("El Nefen Home", ((TextView) summary.findViewById(R.id.summary_magazine_name)).getText().toString());
        assertEquals("March 2024", ((TextView) summary.findViewById(R.id.summary_magazine_label)).getText().toString());
        ListView list = (ListView) summary.findViewById(R.id.summary_content);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object entry = list.getAdapter().getItem(i);
            // The prefix keeps a section apart from an article with the same title in the joined
            // string.
            rows.add(entry instanceof ISection ? "section " + ((ISection) entry).getTitle() : ((IArticle) entry).getTitle());
        }
        assertEquals("[section Living, Editorial, A brighter kitchen, section Garden, Balcony herbs]", rows.toString());
        // Index 4 is the fifth row, the Garden article; passing a null convertView makes the
        // adapter build a fresh row.
        TextView title = (TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.summary_article_title);
        assertEquals("Balcony herbs", title.getText().toString());
    }
}
