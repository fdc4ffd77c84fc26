package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;
import java.util.Map;

/**
 * Note storage, grouped by issue, display mode and note type.
 */
public interface INoteDataSource {
    /**
     * Insert note into notes table
     *
     * @return inserted note id
     */
    int addNote(INote note);

    /**
     * Update note in notes table
     *
     * @return true if updated
     */
    boolean updateNote(INote note);

    /**
     * Get all notes
     *
     * @return List of all notes
     */
    List<INote> getAllNotes();

    /**
     * Get id's objects with note
     *
     * @return list objects with notes
     */
    List<INote> getObjectsWithNotes(Object issueId);

    /**
     * Get id's objects with note
     *
     * @return list objects with notes
     */
    List<INote> getObjectsWithNotes(Object issueId, String noteType);

    /**
     * Get note tab issues
     *
     * @return list objects with notes
     */
    List<ICatalogItem> getIssuesWithNotes();

    /**
     * Get note by the noteId
     *
     * @return note
     */
    INote getNote(Object noteId);

    /**
     * Delete note from notes table
     */
    boolean deleteNote(Object noteId);

    /**
     * Delete notes defined by {@param issueId}, {@param displayMode} and {@param noteType}
     */
    boolean deleteNotes(Object issueId, Object displayMode, String noteType);

    /**
     * Delete all notes from notes table
     */
    boolean deleteAllNotes(Object issueId);

    /**
     * Get Notes for specific note type and id
     *
     * @return map of notes
     */
    Map<Long, List<INote>> getNotesWhereDisplayMode(Object issueId, String noteType);

    /**
     * Get Notes for specific note type and id
     *
     * @return map of notes
     */
    Map<Long, List<INote>> getNotesWhereNoteType(Object issueId, String noteType);
}
