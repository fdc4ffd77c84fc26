/*
 * Checks the note enums' lookups from stored names, then the note store behind an issue. Saving
 * inserts a row and returns its id, and saving a note read back updates the same row. The per-mode
 * queries return only the notes of their display mode, while the page query returns all of them.
 */
package com.selsaria.viewerplus.application.viewer;

import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.viewer.DownloadedIssue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

import static com.selsaria.viewerplus.application.viewer.ReaderToolsTest.PAGE_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How notes are stored in application.sqlite and sorted by display mode and content type. */
@RunWith(RobolectricTestRunner.class)
public class NoteRulesTest {

    @Test
    public void contentTypesAndDisplayModesReadBackFromTheirStoredNames() {
        assertEquals(NoteContentType.HYPERLINK, NoteContentType.noteValue("hyperlink"));
        assertEquals(NoteContentType.TEXTOVERLAY, NoteContentType.noteValue("textoverlay"));
        // Lookups are by exact stored name: "Text" with a capital letter, like the unknown mode
        // "pinned" below, falls back to UNKNOWN instead of throwing.
        assertEquals(NoteContentType.UNKNOWN, NoteContentType.noteValue("Text"));
        assertEquals(NoteDisplayMode.PUNCTUAL, NoteDisplayMode.noteValue("punctual"));
        assertEquals(NoteDisplayMode.UNKNOWN, NoteDisplayMode.noteValue("pinned"));
    }

    @Test
    public void savingInsertsOnceThenUpdatesAndEachModeIsListedApart() throws Exception {
        ReaderToolsTest.openReader(new AppHost());
        IIssue issue = ReaderToolsTest.issue();
        long issueId = DownloadedIssue.ISSUE_ID;
        INote floating = new NoteWrapper(issueId, PAGE_1, DownloadedIssue.APP_ID, NoteType.PAGE, NoteContentType.TEXT, NoteDisplayMode.FLOAT, "one");
        int id = issue.saveNote(floating);
        assertTrue(id > 0);
        INote stored = issue.getNoteForId(id);
        stored.setData("two");
        // A note read back from the store carries its id, so saving it again updates that row and
        // returns the same id.
        assertEquals(id, issue.saveNote(stored));
        // The two trailing floats are the position; the second one comes back from getY as 0.3
        // below.
        INote pinned = new NoteWrapper(issueId, PAGE_1, DownloadedIssue.APP_ID, NoteType.PAGE, NoteContentType.AUDIO, NoteDisplayMode.PUNCTUAL, "/a.mp4", 0.2f, 0.3f);
        issue.saveNote(pinned);
        issue.saveNote(new NoteWrapper(issueId, PAGE_1, DownloadedIssue.APP_ID, NoteType.PAGE, NoteContentType.TEXTOVERLAY, NoteDisplayMode.TEXTOVERLAY, "{}"));

        // Three rows on the page whatever their mode, and the text edit above took effect without
        // adding a row.
        assertEquals(3, issue.getNotesForPageId(issueId, PAGE_1).size());
        assertEquals("two", issue.getNoteForId(id).getData());
        assertEquals(1, issue.getPunctualNotes(issueId, PAGE_1).size());
        assertEquals(NoteContentType.AUDIO, issue.getPunctualNotes(issueId, PAGE_1).get(0).getNoteContentType());
        assertEquals(0.3f, issue.getPunctualNotes(issueId, PAGE_1).get(0).getY(), 0f);
        assertEquals(1, issue.getTextOverlayNotes(issueId, PAGE_1).size());

        // Deleting removes the row: lookup by id then gives null, and the page is down to the
        // other two notes.
        issue.deleteNote(issue.getNoteForId(id));
        assertNull(issue.getNoteForId(id));
        assertEquals(2, issue.getNotesForPageId(issueId, PAGE_1).size());
    }
}
