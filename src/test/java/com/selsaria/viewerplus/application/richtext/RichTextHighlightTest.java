package com.selsaria.viewerplus.application.richtext;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.newsstand.saveditem.SavedItemView;
import com.selsaria.viewerplus.application.viewer.ReaderToolsTest;
import com.selsaria.viewerplus.core.data.sources.applicationutils.ApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.hearstcommons.VPElnefenRichTextActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichTextHighlightTest {

    /** The article page the pager shows. */
    static RichTextWebView currentPage(RichTextActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.richtext_view_pager);
        Long articleId = ((RichTextAdapter) pager.getAdapter()).getArticle(pager.getCurrentItem()).getId();
        // The pager keeps neighbouring pages as children too, in no set order, so the page is
        // matched by its highlight's article id.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RichTextWebView page = (RichTextWebView) pager.getChildAt(i);
            if (page.getHighlight().getArticleId().equals(articleId)) {
                return page;
            }
        }
        // Also reached when the current item's page has not been created yet.
        throw new AssertionError("no page for article " + articleId);
    }

    /** The web view's callbacks at the end of the page's load, as the loaded page makes them. */
    static void pageLoaded(RichTextWebView page) {
        // The web view here loads nothing and calls no client callbacks by itself. This replays
        // start, then finish, for the last loaded url.
        String url = shadowOf(page).getLastLoadedUrl();
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
    }

    /** The page's bridge, as the page's JavaScript calls it. */
    static RichTextWebView.WebAppInterface bridge(RichTextWebView page) {
        // "Android" is the name the template's JavaScript calls the bridge by, as in
        // Android.serializedMarkers(.
        return (RichTextWebView.WebAppInterface) shadowOf(page).getJavascriptInterface("Android");
    }

    /**
     * Depth-first search of the view tree. True if any TextView's text contains the given text. A
     * view that is neither a TextView nor a group gives false.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void highlightIsSavedShownAgainAndListedOnTheNewsstand() throws Exception {
        IssueOnDisk disk = new IssueOnDisk();
        RichTextActivity reading = disk.host.start(VPElnefenRichTextActivity.class, IssueOnDisk.articleIntent(1L, 100102L));
        RichTextWebView page = currentPage(reading);
        // Brings the page to the state a finished load leaves it in before the marker steps below.
        pageLoaded(page);

        // The user selects text and picks the highlighter in the selection menu; the page wraps
        // the selection and sends its markers back.
        TextSelection selection = new TextSelection();
        reading.onActionModeStarted(selection);
        selection.tap(reading.getString(R.string.marker));
        // The highlighter only asks the page for its markers. Nothing is saved until the page
        // answers through the bridge.
        assertEquals("javascript:(function(){ serializeMarkers(); })()", shadowOf(page).getLastLoadedUrl());
        // Markers as the page's JavaScript sends them. Several are joined by ';', as in the next
        // test.
        bridge(page).serializedMarkers("2,29,#FFFF00");
        // Lets the save started by the bridge call finish before the store is read.
        disk.host.run(100, null);

        IHighlight saved = ApplicationUtilsDataSource.getInstance().getHighlight(IssueOnDisk.ISSUE_ID, 1L);
        assertNotNull(saved);
        assertEquals("2,29,#FFFF00", saved.getData());
        assertEquals(IssueOnDisk.APP_ID, saved.getAppId());
        // The page redraws the markers it sent.
        assertEquals("javascript:(function(){ deserializeMarkers('2,29,#FFFF00'); })()", shadowOf(page).getLastLoadedUrl());

        reading.onBackPressed();
        disk.host.run(200, null);

        // Opened again, the article's page gets the saved markers to draw.
        RichTextActivity again = disk.host.start(VPElnefenRichTextActivity.class, IssueOnDisk.articleIntent(1L, 100102L));
        // The markers now come from the store, since the first activity is gone.
        assertEquals("2,29,#FFFF00", currentPage(again).getHighlight().getData());
        again.onBackPressed();
        disk.host.run(200, null);

        // The newsstand's highlights screen (the tray's highlights entry) lists the article.
        ((VPBaseNewsstandActivity) disk.newsstand).actionHighlights();
        // Gives the highlights screen time to load its list before it is read.
        disk.host.run(1000, null);
        ListView list = (ListView) disk.newsstand.findViewById(R.id.saved_items);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(hasText(row, "A brighter kitchen"));
        // The excerpt is the article's text, not its markup.
        assertTrue(hasText(row, "A kitchen gets brighter with three small changes"));
        // A markup fragment in the excerpt would mean the body was shown unstripped.
        assertFalse(hasText(row, "<p"));
        AppHost.screenshot(disk.newsstand, "richtext_highlights");

        // A tap on the tile opens the article's rich text.
        ReaderToolsTest.find(row, SavedItemView.class).performClick();
        Activity opened = disk.host.run(5000, VPElnefenRichTextActivity.class);
        assertTrue("reached " + opened, opened instanceof VPElnefenRichTextActivity);
        // getArticleId returns a Long, so the expected value is boxed as well.
        assertEquals(Long.valueOf(1L), currentPage((RichTextActivity) opened).getHighlight().getArticleId());
    }

    @Test
    public void theLastSerialisedMarkersReplaceTheSavedOnes() throws Exception {
        IssueOnDisk disk = new IssueOnDisk();
        RichTextActivity reading = disk.host.start(VPElnefenRichTextActivity.class, IssueOnDisk.articleIntent(2L, null));
        RichTextWebView page = currentPage(reading);
        // No highlight yet: a new one of this app with no markers, which the page draws as none.
        assertEquals("", page.getHighlight().getData());
        assertEquals(IssueOnDisk.APP_ID, page.getHighlight().getAppId());
        pageLoaded(page);

        bridge(page).serializedMarkers("0,5,#FFFF00");
        // The second answer must replace the first, not be appended to it or stored as a second
        // row.
        bridge(page).serializedMarkers("0,5,#FFFF00;10,20,#FFFF00");
        disk.host.run(100, null);

        // One row for the article, holding the last markers.
        int rows = 0;
        for (IHighlight highlight : ApplicationUtilsDataSource.getInstance().getHighlights(IssueOnDisk.ISSUE_ID)) {
            // Unboxes the Long; a highlight with a null article id would throw here.
            if (highlight.getArticleId() == 2L) {
                rows++;
                assertEquals("0,5,#FFFF00;10,20,#FFFF00", highlight.getData());
            }
        }
        assertEquals(1, rows);
    }
}
