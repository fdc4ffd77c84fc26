/*
 * Checks that pages and articles saved with the reader's tools show up as tiles on the newsstand's
 * saved-items screens and open the right screen when tapped. The test opens the reader and saves a
 * page bookmark, a binder entry and a note, then adds an article bookmark straight into the
 * current issue and returns to the newsstand. show runs a newsstand action, lays the window out
 * and collects the visible tiles. open taps a tile, reads the started screen's intent and comes
 * back. Because both share one AppHost and one newsstand, every open must finish its return before
 * the next show runs.
 */
package com.selsaria.viewerplus.application.newsstand;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.saveditem.SavedItemView;
import com.selsaria.viewerplus.application.viewer.ReaderToolsTest;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.hearstcommons.VPElnefenNewsstandActivity;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.hearstcommons.VPElnefenRichTextActivity;
import com.selsaria.viewerplus.viewer.DownloadedIssue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.AppHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saves a page with each reader tool, then finds it on the newsstand's saved-items screens. */
@RunWith(RobolectricTestRunner.class)
public class SavedItemsScreensTest {

    /**
     * One host drives every activity started in the test, so the screens reached by a tap are
     * found through the same host that started the reader and the newsstand.
     */
    final AppHost host = new AppHost();

    /**
     * Depth-first walk that appends each shown SavedItemView, in child order, to found and returns
     * that same list. It does not look inside a SavedItemView. Hidden tiles are left out, so tiles
     * of a screen that is not on display are not counted.
     */
    static List<SavedItemView> tiles(View v, List<SavedItemView> found) {
        if (v instanceof SavedItemView && v.isShown()) {
            found.add((SavedItemView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                tiles(((ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Tiles only exist as child views after a layout pass, so the decor view is measured and laid
     * out at a fixed 480x800 before the walk. Without this, an adapter-backed list can hold no
     * children and the count would read zero.
     */
    List<SavedItemView> show(VPElnefenNewsstandActivity stand, Runnable action) {
        action.run();
        host.run(300, null);
        View root = stand.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Runs work posted during layout before the tiles are collected.
        shadowOf(Looper.getMainLooper()).idle();
        return tiles(root, new ArrayList<SavedItemView>());
    }

    /** Taps the tile and returns the screen it starts, then goes back to the newsstand. */
    Intent open(SavedItemView tile, Class<? extends Activity> expected) {
        tile.performClick();
        // Waits up to 10 seconds for the expected screen, and fails with the activity actually
        // reached. The intent is read before finish, so its extras are still the ones the tap
        // sent.
        Activity top = host.run(10000, expected);
        assertTrue("reached " + top, expected.isInstance(top));
        Intent intent = top.getIntent();
        top.finish();
        // Returns to the newsstand so the next show runs its action on a live newsstand.
        host.run(300, VPElnefenNewsstandActivity.class);
        return intent;
    }

    @Test
    public void eachSavedItemsScreenListsTheIssuesSavedPagesAndOpensThem() throws Exception {
        VPElnefenReaderActivity reader = ReaderToolsTest.openReader(host);
        ReaderToolsTest.tapTool(reader, R.id.bookmarkButtonSmartphone);
        ReaderToolsTest.tapTool(reader, R.id.binderButtonSmartphone);
        ReaderToolsTest.tapTool(reader, R.id.noteButtonSmartphone);
        Activity flow = host.run(5000, NoteFlowActivity.class);
        // Advances the main looper by two seconds so work the note flow posts with a delay has run
        // before the text is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((EditText) flow.findViewById(R.id.note_flow_edit_text)).setText("Buy basil");
        flow.findViewById(R.id.note_save_button).performClick();
        host.run(300, null);
        // An article bookmark, as the rich text's bookmark saves it.
        VPApplication.getInstance().getIssueManager().getIssue().saveBookmark(
                new BookmarkWrapper(DownloadedIssue.APP_ID, DownloadedIssue.ISSUE_ID, 1L, BookmarkType.ARTICLE, null));
        reader.finish();
        final VPElnefenNewsstandActivity stand = (VPElnefenNewsstandActivity) host.run(5000, VPElnefenNewsstandActivity.class);

        List<SavedItemView> bookmarks = show(stand, stand::actionBookmark);
        // Two tiles: the page bookmark from the reader tool and the article bookmark saved just
        // above.
        assertEquals(2, bookmarks.size());
        Intent page = open(bookmarks.get(0), VPElnefenReaderActivity.class);
        assertEquals(DownloadedIssue.ISSUE_ID, page.getLongExtra("issueId", 0));
        assertEquals(0, page.getIntExtra("pagePosition", -1));
        // Tiles are collected again because the newsstand was left and resumed, so the earlier
        // tile views cannot be relied on. The second tile is the article bookmark, and it opens
        // the rich-text screen.
        Intent article = open(show(stand, stand::actionBookmark).get(1), VPElnefenRichTextActivity.class);
        assertEquals(1L, article.getLongExtra("RICHTEXT_ARTICLE_ID", 0));

        List<SavedItemView> binder = show(stand, stand::actionBinder);
        assertEquals(1, binder.size());
        Intent binded = open(binder.get(0), VPElnefenReaderActivity.class);
        // The binder tile opens the reader with the saved page's id, sent as a one-element Long
        // array.
        assertArrayEquals(new Long[] {ReaderToolsTest.PAGE_1}, (Long[]) binded.getSerializableExtra("pageIds"));

        List<SavedItemView> notes = show(stand, stand::actionNotes);
        assertEquals(1, notes.size());
        Intent noted = open(notes.get(0), VPElnefenReaderActivity.class);
        assertArrayEquals(new Long[] {ReaderToolsTest.PAGE_1}, (Long[]) noted.getSerializableExtra("pageIds"));

        // Nothing marked yet: the highlights screen is empty.
        assertEquals(0, show(stand, stand::actionHighlights).size());
    }
}

