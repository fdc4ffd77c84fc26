/*
 * Tests the RSS news feature on the newsstand against feeds from the server that openNewsstand
 * starts. The first test taps the tray's news item, waits for rss_grid to become visible, and
 * checks the three feed cells. It then checks the details dialog of the first item and the web
 * view that the dialog's button opens. The second test parses the feed directly with RssReader.
 * The third passes an address that has no feed and checks that both the grid and the progress bar
 * end up gone. find and hasText search the view tree by type and exact text, and waitForGrid polls
 * until the grid is visible.
 */
package com.selsaria.viewerplus.ui.rss;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;
import com.selsaria.viewerplus.ui.tray.item.TrayItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import host.AppHost;
import host.server.StandInServer;
import nl.matshofman.saxrssreader.RssItem;
import nl.matshofman.saxrssreader.RssReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VPRssFragmentTest {

    /**
     * This feed is read straight from the server by the parsing test, not through the app.
     */
    private static final String FEED = "http://127.0.0.1:8765/rss/feed.xml";

    /**
     * Starts the server and the app at the splash screen, then runs it for up to 30 s until the
     * newsstand is on top.
     */
    private Activity openNewsstand(AppHost host) {
        StandInServer.start();
        host.start(VPSplashScreenActivity.class, null);
        Activity top = host.run(30000, VPElnefenNewsstandActivity.class);
        assertTrue("reached " + top, top instanceof VPElnefenNewsstandActivity);
        return top;
    }

    /** The first view of the type that shows the text (in itself or a child). */
    private static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && hasText(v, text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A TextView must equal the text exactly, a ViewGroup matches if any descendant does, and any
     * other view never matches.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView) {
            return text.contentEquals(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The grid is looked up again on each 100 ms step because it may not exist until the fragment
     * is attached. After 10 s it is returned as found, possibly null or hidden, and the caller's
     * assertions catch that.
     */
    private static GridView waitForGrid(AppHost host, Activity activity) {
        long end = System.currentTimeMillis() + 10000;
        GridView grid = (GridView) activity.findViewById(R.id.rss_grid);
        while (System.currentTimeMillis() < end && (grid == null || grid.getVisibility() != View.VISIBLE)) {
            host.run(100, null);
            grid = (GridView) activity.findViewById(R.id.rss_grid);
        }
        return grid;
    }

    @Test
    public void trayNewsShowsTheFeedAndOpensAnItemsLinkInTheWebView() {
        AppHost host = new AppHost();
        Activity newsstand = openNewsstand(host);
        View news = find(newsstand.getWindow().getDecorView(), TrayItemView.class, newsstand.getString(R.string.tray_rss));
        assertNotNull(news);
        news.performClick();
        GridView grid = waitForGrid(host, newsstand);
        boolean shown = false;
        // At least one VPRssFragment must be both present and added to the newsstand.
        for (Fragment f : newsstand.getFragmentManager().getFragments()) {
            shown |= f instanceof VPRssFragment && f.isAdded();
        }
        assertTrue(shown);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The adapter holds one entry for each of the feed's three items.
        assertEquals(3, grid.getAdapter().getCount());
        View cell = grid.getChildAt(0);
        assertTrue(cell instanceof VPRssSingleView);
        assertEquals("The April issue of El Nefen Home is out",
                ((TextView) cell.findViewById(R.id.rss_single_item_link)).getText().toString());
        AppHost.screenshot(newsstand, "rss_grid");

        // A tap shows the item's details; its button opens the link in the web view.
        grid.performItemClick(cell, 0, 0);
        // Idling the main looper lets the click's dialog show before it is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VPRssItemDetailsDialog && dialog.isShowing());
        assertEquals("Spring colours for small spaces.",
                ((TextView) dialog.findViewById(R.id.rss_detail_item_description)).getText().toString());
        dialog.findViewById(R.id.rss_detail_item_button).performClick();
        Intent started = shadowOf(newsstand).getNextStartedActivity();
        assertEquals(VPWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/web/index.html", started.getStringExtra("url"));
        // The web view's label is the item's title.
        assertEquals("The April issue of El Nefen Home is out", started.getStringExtra("label"));
    }

    @Test
    public void feedItemsAreReadInOrderWithTheirFields() throws Exception {
        StandInServer.start();
        // The feed is parsed as UTF-8, and null is passed as the third argument.
        List<RssItem> items = RssReader.read(new URL(FEED), "UTF-8", null).getRssItems();
        assertEquals(3, items.size());
        RssItem first = items.get(0);
        assertEquals("The April issue of El Nefen Home is out", first.getTitle());
        assertEquals("http://127.0.0.1:8765/web/index.html", first.getLink());
        // The format uses Locale.US, so the day and month names parse whatever the default locale
        // is.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        assertEquals(rfc822.parse("Mon, 01 Apr 2024 08:00:00 +0000"), first.getPubDate());
        // The first item has no enclosure.
        assertNull(first.getEnclosure());
        assertEquals("Free issue: a brighter kitchen", items.get(2).getTitle());
    }

    @Test
    public void anUnreadableFeedLeavesTheGridHiddenAndStopsTheProgressBar() {
        AppHost host = new AppHost();
        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) openNewsstand(host);
        // The address has no feed behind it. The second argument is empty and the third is "News".
        newsstand.actionNews("http://127.0.0.1:8765/rss/missing.xml", "", "News");
        host.run(1500, null);
        // After 1.5 s the failed read has left the grid hidden and the progress bar gone.
        assertEquals(View.GONE, newsstand.findViewById(R.id.rss_grid).getVisibility());
        assertEquals(View.GONE, newsstand.findViewById(R.id.rss_progress_bar).getVisibility());
    }
}
