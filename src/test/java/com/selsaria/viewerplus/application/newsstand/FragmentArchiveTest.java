/*
 * Downloads one free issue through IssueDownloadService, opens the archive, and checks the single
 * card it shows, then works that card through its popup menu. The helpers walk the decor view tree
 * to find archive views, list which menu actions are visible, and pick an action by calling the
 * popup's click listener directly. All steps share one activity and one Events collector, and
 * their order matters. The issue must be downloaded before the archive can list it, and delete
 * comes last because it removes the card the earlier steps use.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveIssueView;
import com.selsaria.viewerplus.application.newsstand.archive.ArchiveViewGroup;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.service.DownloadTestSupport;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;

import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.APP_ID;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.FREE;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.item;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.press;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.runUntil;
import static com.selsaria.viewerplus.core.data.service.DownloadTestSupport.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The archive of owned issues and the actions of its popup menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentArchiveTest {

    private final AppHost host = new AppHost();

    /**
     * Depth-first walk that adds v and each descendant that is an instance of type to out, parents
     * before children. It returns out so a fresh list can be passed inline; callers pass a new
     * list on every poll so matches don't pile up across attempts.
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

    /**
     * Keeps only items whose isVisible is true, in menu order. Hidden items are skipped, which is
     * how the test tells that download is not offered once the issue is downloaded.
     */
    private static List<Integer> visibleActions(PopupMenu popup) {
        List<Integer> ids = new ArrayList<>();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                ids.add(menu.getItem(i).getItemId());
            }
        }
        return ids;
    }

    /** Opens the card's popup menu and picks the action. */
    private void pick(ArchiveIssueView card, int actionId) {
        // The click creates the popup, so it must come before getLatestPopupMenu. The item is then
        // passed straight to the menu's click listener instead of tapping a shown menu.
        card.findViewById(R.id.view_purchased_issue_button_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(actionId));
    }

    /**
     * Expects a single year group labelled 2024 holding one card with the downloaded tag. It
     * checks the intents from summary and read, and that delete removes the page file and empties
     * the archive.
     */
    @Test
    public void archiveListsOwnedIssuesByYearWithReadSummaryAndDelete() {
        Activity newsstand = DownloadTestSupport.startNewsstand(host);
        DownloadTestSupport.Events events = new DownloadTestSupport.Events();
        IssueDownloadService.downloadIssue(newsstand, APP_ID, item(FREE));
        // Events records service results; the download counts as done once a result for FREE
        // appears, and the state check confirms it is DOWNLOADED.
        assertTrue(runUntil(host, () -> events.result(FREE) != null, 20000));
        assertEquals(IssueState.DOWNLOADED, state(FREE));

        ((VPBaseNewsstandActivity) newsstand).actionArchive();
        View window = newsstand.getWindow().getDecorView();
        // The archive fills in after the call returns, so the tree is polled, each time with a
        // fresh list, until at least one card is present.
        assertTrue(runUntil(host, () -> !views(window, ArchiveIssueView.class, new ArrayList<>()).isEmpty(), 5000));
        List<ArchiveViewGroup> years = views(window, ArchiveViewGroup.class, new ArrayList<>());
        assertEquals(1, years.size());
        assertEquals("2024", ((TextView) years.get(0).findViewById(R.id.archive_view_group_label)).getText().toString());
        List<ArchiveIssueView> cards = views(years.get(0), ArchiveIssueView.class, new ArrayList<>());
        assertEquals(1, cards.size());
        ArchiveIssueView card = cards.get(0);
        assertEquals(FREE, (long) card.getItem().getId());
        assertEquals(newsstand.getString(R.string.tag_issue_downloaded),
                ((TextView) card.findViewById(R.id.view_purchased_issue_tag)).getText().toString());
        card.findViewById(R.id.view_purchased_issue_button_menu).performClick();
        List<Integer> actions = visibleActions(ShadowPopupMenu.getLatestPopupMenu());
        assertTrue(actions.contains(R.id.read_action) && actions.contains(R.id.summary_action) && actions.contains(R.id.delete_action));
        assertFalse(actions.contains(R.id.download_action));
        AppHost.screenshot(newsstand, "archive");

        pick(card, R.id.summary_action);
        // getNextStartedActivity pops the intent it returns, so each later check sees only the
        // intent of its own action.
        Intent summary = shadowOf(newsstand).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(FREE, summary.getLongExtra("item", -1));

        pick(card, R.id.read_action);
        Intent reader;
        // The read intent is not started synchronously, so the main looper is idled and the thread
        // yields until an intent appears or 10000 ms pass; assertNotNull then reports a timeout.
        long end = System.currentTimeMillis() + 10000;
        while ((reader = shadowOf(newsstand).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertNotNull(reader);
        assertEquals(FREE, reader.getLongExtra(ReaderActivity.ReaderConfiguration.READER_ISSUE_ID, -1));
        assertFalse(reader.getBooleanExtra(ReaderActivity.ReaderConfiguration.PREVIEW_MODE_ENABLED, false));

        // Clears earlier results, including the download's, so that the wait below can only be
        // satisfied by the delete's result.
        events.list.clear();
        pick(card, R.id.delete_action);
        // Delete goes through a dialog; the positive button confirms it.
        press(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(runUntil(host, () -> events.result(FREE) != null, 20000));
        assertEquals("result 1001 DELETED FREE", events.result(FREE));
        // Checks the file itself: page 1's PDF must be gone from where the file manager places it,
        // not only the reported result.
        assertFalse(VPApplication.getInstance().getFileManager().getIssuePdfPage(FREE, 1).exists());
        // With the last card gone, the archive shows its no-content text instead.
        assertTrue(runUntil(host, () -> views(window, ArchiveIssueView.class, new ArrayList<>()).isEmpty(), 5000));
        assertEquals(View.VISIBLE, newsstand.findViewById(R.id.saved_pages_no_content_text).getVisibility());
    }
}
