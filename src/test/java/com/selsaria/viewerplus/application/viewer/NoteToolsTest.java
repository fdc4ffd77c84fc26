/*
 * Exercises the reader's note flows end to end on page 1: plain and hyperlink text notes through
 * NoteFlowActivity, recordings through VocalNoteFlowActivity and text overlays through
 * TextOverlayNoteFlowActivity. Each test opens the reader, starts a flow from a toolbar button or
 * an explicit intent, and drives its buttons. opened waits for the flow to be on top and lets its
 * animations run. returnResult checks that the flow finished and that the reader is on top again,
 * after which the stored notes are read back from the issue.
 */
package com.selsaria.viewerplus.application.viewer;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.viewer.notes.NoteFlowActivity;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.TextOverlayNoteFlowActivity;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.TextOverlayNoteView;
import com.selsaria.viewerplus.application.viewer.textoverlaynotes.pojo.TextOverlayData;
import com.selsaria.viewerplus.application.viewer.vocalnotes.VocalNoteFlowActivity;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.hearstcommons.VPElnefenReaderActivity;
import com.selsaria.viewerplus.viewer.DownloadedIssue;
import com.selsaria.viewerplus.viewer.PageView;
import com.selsaria.viewerplus.viewer.PunctualNoteView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import host.AppHost;

import static com.selsaria.viewerplus.application.viewer.ReaderToolsTest.PAGE_1;
import static com.selsaria.viewerplus.application.viewer.ReaderToolsTest.find;
import static com.selsaria.viewerplus.application.viewer.ReaderToolsTest.firstPageView;
import static com.selsaria.viewerplus.application.viewer.ReaderToolsTest.issue;
import static com.selsaria.viewerplus.application.viewer.ReaderToolsTest.openReader;
import static com.selsaria.viewerplus.application.viewer.ReaderToolsTest.tapTool;
import static com.selsaria.viewerplus.application.viewer.ReaderToolsTest.toolbarButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text, hyperlink, vocal and text-overlay notes, written from the reader on page 1 of the free issue. */
@RunWith(RobolectricTestRunner.class)
public class NoteToolsTest {

    /**
     * One host per test instance; JUnit makes a new instance for each test method, so no host is
     * shared between tests.
     */
    final AppHost host = new AppHost();

    /** Runs the looper past the flows' slide animations. */
    static void settle() {
        // idleFor moves the main looper's clock on by two seconds and runs the tasks due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T opened(Class<T> cls) {
        Activity top = host.run(5000, cls);
        assertTrue("reached " + top, cls.isInstance(top));
        settle();
        return (T) top;
    }

    /** The flow has closed; the host hands its result back to the reader. */
    void returnResult(Activity flow, Activity reader) {
        assertTrue(flow.isFinishing());
        // The flow has only been asked to finish; running the host lets its result be delivered
        // before the reader is expected on top.
        host.run(300, null);
        settle();
        assertTrue(host.top() == reader);
    }

    static List<INote> pageNotes(NoteContentType type) {
        // Returns the page's notes of one content type, across all display modes, by removing the
        // others from the list the issue hands back.
        List<INote> notes = issue().getNotesForPageId(DownloadedIssue.ISSUE_ID, PAGE_1);
        notes.removeIf(n -> n.getNoteContentType() != type);
        return notes;
    }

    @Test
    public void textNoteIsWrittenListedEditedPinnedAndDeleted() throws Exception {
        VPElnefenReaderActivity reader = openReader(host);
        PageView page = firstPageView(reader);

        // Write: a page without notes opens straight on the editor.
        tapTool(reader, R.id.noteButtonSmartphone);
        // The plain save button stores a TEXT note in FLOAT mode and makes the page's text-note
        // indicator visible, as checked below.
        NoteFlowActivity flow = opened(NoteFlowActivity.class);
        ((EditText) flow.findViewById(R.id.note_flow_edit_text)).setText("Buy basil");
        flow.findViewById(R.id.note_save_button).performClick();
        returnResult(flow, reader);
        List<INote> notes = pageNotes(NoteContentType.TEXT);
        assertEquals(1, notes.size());
        assertEquals("Buy basil", notes.get(0).getData());
        assertEquals(NoteDisplayMode.FLOAT, notes.get(0).getDisplayMode());
        assertEquals(android.view.View.VISIBLE, page.findViewById(R.id.text_note_indicator).getVisibility());

        // List, read, edit.
        tapTool(reader, R.id.noteButtonSmartphone);
        flow = opened(NoteFlowActivity.class);
        ListView list = (ListView) flow.findViewById(R.id.note_flow_list);
        assertEquals(1, list.getAdapter().getCount());
        // A row is clicked with a real row view from the adapter. This opens the note for reading,
        // shown by the counter becoming visible, and the edit button then switches to the editor.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        assertEquals(android.view.View.VISIBLE, flow.findViewById(R.id.note_flow_counter).getVisibility());
        flow.findViewById(R.id.note_edit_button).performClick();
        settle();
        ((EditText) flow.findViewById(R.id.note_flow_edit_text)).setText("Buy basil and mint");
        flow.findViewById(R.id.note_save_button).performClick();
        returnResult(flow, reader);
        notes = pageNotes(NoteContentType.TEXT);
        assertEquals(1, notes.size());
        assertEquals("Buy basil and mint", notes.get(0).getData());

        // A second note pinned to the page: saved at the centre and shown on the page, ready to drag.
        tapTool(reader, R.id.noteButtonSmartphone);
        flow = opened(NoteFlowActivity.class);
        // Now that the page has a note, the flow opens on its list, so the add button is needed to
        // reach an empty editor.
        flow.findViewById(R.id.note_flow_add_note_button).performClick();
        settle();
        ((EditText) flow.findViewById(R.id.note_flow_edit_text)).setText("Look here");
        // The punctual save button stores the note in PUNCTUAL mode at the page centre, x 0.5, and
        // adds a pin view that is already prepared for dragging.
        flow.findViewById(R.id.note_savepunctual_button).performClick();
        returnResult(flow, reader);
        List<INote> pinned = issue().getPunctualNotes(DownloadedIssue.ISSUE_ID, PAGE_1);
        assertEquals(1, pinned.size());
        assertEquals(0.5f, pinned.get(0).getX(), 0f);
        PunctualNoteView pin = (PunctualNoteView) find(page, PunctualNoteView.class);
        assertNotNull(pin);
        assertTrue(pin.isPreparedForDrag());

        // Delete the floating note: two taps on delete.
        tapTool(reader, R.id.noteButtonSmartphone);
        flow = opened(NoteFlowActivity.class);
        list = (ListView) flow.findViewById(R.id.note_flow_list);
        // The order of the two notes is not assumed: the row of the FLOAT note is 0 if the first
        // item is floating and 1 otherwise.
        int floating = ((INote) list.getAdapter().getItem(0)).getDisplayMode() == NoteDisplayMode.FLOAT ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(floating, null, list), floating, 0);
        settle();
        flow.findViewById(R.id.note_delete_button).performClick();
        flow.findViewById(R.id.note_delete_button).performClick();
        returnResult(flow, reader);
        // Once the floating note is deleted, only the pinned note is left among the text notes.
        notes = pageNotes(NoteContentType.TEXT);
        assertEquals(1, notes.size());
        assertEquals("Look here", notes.get(0).getData());
    }

    @Test
    public void hyperlinkNoteIsWrittenAndReadAsALink() throws Exception {
        VPElnefenReaderActivity reader = openReader(host);
        // The reader opens hyperlink notes with these extras (its punctual-note edit request).
        Intent i = new Intent(reader, NoteFlowActivity.class);
        i.putExtra("issue_id", DownloadedIssue.ISSUE_ID);
        i.putExtra("page_id", PAGE_1);
        // The content type travels as a serializable enum extra, and startActivityForResult with
        // request code 100 sends the flow's result back to the reader.
        i.putExtra("note_content_type", NoteContentType.HYPERLINK);
        reader.startActivityForResult(i, 100);
        NoteFlowActivity flow = opened(NoteFlowActivity.class);
        ((EditText) flow.findViewById(R.id.note_flow_edit_text)).setText("<a href=\"http://127.0.0.1:8765/web/index.html\">Site</a>");
        flow.findViewById(R.id.note_save_button).performClick();
        returnResult(flow, reader);
        List<INote> notes = pageNotes(NoteContentType.HYPERLINK);
        assertEquals(1, notes.size());
        assertEquals(android.view.View.VISIBLE, firstPageView(reader).findViewById(R.id.hyperlink_note_indicator).getVisibility());

        // The same intent plus the stored note's id reopens the flow on that note in read mode,
        // where the text view shows the link text.
        i.putExtra("extraNoteId", notes.get(0).getId());
        reader.startActivityForResult(i, 100);
        flow = opened(NoteFlowActivity.class);
        TextView link = (TextView) flow.findViewById(R.id.note_flow_text_view);
        assertEquals(android.view.View.VISIBLE, link.getVisibility());
        assertEquals("Site", link.getText().toString());
    }

    /** The device's media store: answers the vocal-note screen's query with an empty cursor. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets an empty cursor with a single _id column, and the write methods change
         * nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return new MatrixCursor(new String[] {"_id"}); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Records three seconds, stops and saves with the given button. */
    static void record(VocalNoteFlowActivity flow, int saveButton) {
        // The recording runs while the looper's clock moves on three seconds. After stopping and
        // settling, the given button saves the note as plain or pinned.
        flow.findViewById(R.id.vocalnote_record_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        flow.findViewById(R.id.vocalnote_stop_button).performClick();
        settle();
        flow.findViewById(saveButton).performClick();
    }

    @Test
    public void vocalNoteIsRecordedListedPlayedAndDeleted() throws Exception {
        VPElnefenReaderActivity reader = openReader(host);
        // The provider is registered before the vocal-note screen opens, since that screen queries
        // the media store.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        // Called directly with a null view; later openings go through the toolbar button labelled
        // "Vocal note".
        reader.actionVocalNote(null);
        VocalNoteFlowActivity flow = opened(VocalNoteFlowActivity.class);
        record(flow, R.id.vocalnote_save_button);
        returnResult(flow, reader);
        List<INote> notes = pageNotes(NoteContentType.AUDIO);
        assertEquals(1, notes.size());
        String recording = notes.get(0).getData();
        // The note's data is the path of the recording file, which ends in .mp4.
        assertTrue(recording, recording.endsWith(".mp4"));
        assertEquals(android.view.View.VISIBLE, firstPageView(reader).findViewById(R.id.vocal_note_indicator).getVisibility());
        // Robolectric's recorder writes nothing: the recording's bytes stand in for the microphone's.
        Files.write(new File(recording).toPath(), new byte[] {0, 0, 0, 24});
        // Registering the path with a 2000 ms duration and no preparation delay lets the shadow
        // player prepare it; the seek bar's maximum of 2000 below comes from this duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // A second one pinned to the page: each note is one row.
        toolbarButton(reader, "Vocal note").performClick();
        flow = opened(VocalNoteFlowActivity.class);
        // With one recording on the page, the flow opens on its list, so the add button leads to a
        // new recording.
        flow.findViewById(R.id.vocalnote_flow_add_vocalnote_button).performClick();
        settle();
        record(flow, R.id.vocalnote_savepunctual_button);
        returnResult(flow, reader);
        assertEquals(1, issue().getPunctualNotes(DownloadedIssue.ISSUE_ID, PAGE_1).size());

        toolbarButton(reader, "Vocal note").performClick();
        flow = opened(VocalNoteFlowActivity.class);
        ListView list = (ListView) flow.findViewById(R.id.vocalnote_flow_list);
        assertEquals(2, list.getAdapter().getCount());
        // The row holding the first recording is found by its path, since the test does not fix
        // the order of the two rows.
        int first = recording.equals(((INote) list.getAdapter().getItem(0)).getData()) ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(first, null, list), first, 0);
        settle();
        flow.findViewById(R.id.vocalnote_play).performClick();
        // Playing puts the selected file's path in the label, which must end with the recording's
        // path.
        assertTrue(((TextView) flow.findViewById(R.id.selectedfile)).getText().toString().endsWith(recording));
        assertEquals(2000, ((android.widget.SeekBar) flow.findViewById(R.id.seekbar)).getMax());

        flow.findViewById(R.id.vocalnote_delete_button).performClick();
        flow.findViewById(R.id.vocalnote_delete_button).performClick();
        returnResult(flow, reader);
        // Deleting keeps the pinned recording and also removes the first recording's file from
        // disk.
        assertEquals(1, pageNotes(NoteContentType.AUDIO).size());
        assertTrue(!new File(recording).exists());
    }

    @Test
    public void textOverlayIsPlacedResizedAndEdited() throws Exception {
        VPElnefenReaderActivity reader = openReader(host);
        PageView page = firstPageView(reader);

        // A note is written, then its screen is closed with Back: the reader is on top again and gets the
        // text overlay's result.
        tapTool(reader, R.id.noteButtonSmartphone);
        NoteFlowActivity noteScreen = opened(NoteFlowActivity.class);
        ((EditText) noteScreen.findViewById(R.id.note_flow_edit_text)).setText("Buy basil");
        noteScreen.onBackPressed();
        assertTrue(noteScreen.isFinishing());
        host.run(300, null);

        // The toolbar button labelled "Text note" opens the text-overlay flow, not the note flow
        // used above.
        toolbarButton(reader, "Text note").performClick();
        TextOverlayNoteFlowActivity flow = opened(TextOverlayNoteFlowActivity.class);
        ((EditText) flow.findViewById(R.id.textoverlay_note_edit_text)).setText("Sunny corner");
        flow.findViewById(R.id.note_save_button).performClick();
        returnResult(flow, reader);
        List<INote> notes = issue().getTextOverlayNotes(DownloadedIssue.ISSUE_ID, PAGE_1);
        assertEquals(1, notes.size());
        // parseData turns the overlay's stored data back into its text, width and height, while
        // the position is kept as the note's x and y.
        assertEquals("Sunny corner", TextOverlayData.parseData(notes.get(0).getData()).text);
        TextOverlayNoteView box = (TextOverlayNoteView) find(page, TextOverlayNoteView.class);
        assertNotNull(box);

        // Resizing reports the new bounds to the page, which stores them as page fractions.
        page.onTextOverlayNoteViewSizeChanged(box, page.getWidth() / 10, page.getHeight() / 5, page.getWidth() / 2, page.getHeight() / 2);
        // Reading the note again from the issue shows that the resize was written to storage, not
        // only kept in the view.
        INote saved = issue().getNoteForId(notes.get(0).getId());
        TextOverlayData data = TextOverlayData.parseData(saved.getData());
        assertEquals(0.4f, data.width, 0.01f);
        assertEquals(0.3f, data.height, 0.01f);
        assertEquals(0.1f, saved.getX(), 0.01f);
        assertEquals(0.2f, saved.getY(), 0.01f);

        // A tap on the box opens it for editing; the new text keeps the box's size.
        box.enableResizeMode(false);
        box.performClick();
        flow = opened(TextOverlayNoteFlowActivity.class);
        // The flow opens on the stored overlay, and the edit button switches it to the editor.
        flow.findViewById(R.id.note_edit_button).performClick();
        settle();
        ((EditText) flow.findViewById(R.id.textoverlay_note_edit_text)).setText("Shady corner");
        flow.findViewById(R.id.note_save_button).performClick();
        returnResult(flow, reader);
        data = TextOverlayData.parseData(issue().getNoteForId(notes.get(0).getId()).getData());
        assertEquals("Shady corner", data.text);
        assertEquals(0.4f, data.width, 0.01f);
        // Still one overlay note: the edit updated the existing row instead of adding one.
        assertEquals(1, issue().getTextOverlayNotes(DownloadedIssue.ISSUE_ID, PAGE_1).size());
    }
}
