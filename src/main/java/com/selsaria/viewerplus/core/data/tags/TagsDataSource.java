/*
 * Keeps tags and their links to items in two SQLite tables, tags and tag_bindings, reached through
 * the TagsDBHelper singleton. The class is a lazily created singleton with no instance fields, so
 * each call asks the helper for a readable or writable database and works only with local state.
 * Reads pass through two private helpers that copy each cursor row into a map wrapped as a
 * TagWrapper or TagBindingWrapper; writes use ContentValues or where clauses with bound arguments.
 * getTagsBindings combines both tables in memory, looking up each distinct tag id found in the
 * bindings through getTagById.
 */
package com.selsaria.viewerplus.core.data.tags;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.tags.helper.TagsDBHelper;
import com.selsaria.viewerplus.core.data.tags.interfaces.ITag;
import com.selsaria.viewerplus.core.data.tags.interfaces.ITagBinding;
import com.selsaria.viewerplus.core.data.tags.interfaces.ITagsDataSource;
import com.selsaria.viewerplus.core.data.tags.wrapper.TagBindingWrapper;
import com.selsaria.viewerplus.core.data.tags.wrapper.TagWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagsDataSource implements ITagsDataSource {
    private static final Logger log = LoggerFactory.getLogger(TagsDataSource.class);
    /**
     * Gates every log call and stack trace print in this class; with false, the methods run
     * silently.
     */
    private static final boolean DEBUG = true;

    private static TagsDataSource mInstance;

    /**
     * Creates the instance on the first call; synchronized so two threads calling first still
     * share one instance.
     */
    public static synchronized TagsDataSource getInstance() {
        if (null == mInstance) {
            mInstance = new TagsDataSource();
        }

        return mInstance;
    }

    private TagsDataSource() {
    }

    private final static String GET_ALL_TAGS_SQL = "SELECT * FROM tags";
    private final static String GET_ALL_TAG_BINDINGS_SQL = "SELECT * FROM tag_bindings";
    // "1" as where clause removes every row and still reports the count
    private final static String DELETE_ALL_TAGS_SQL = "1";
    private final static String DELETE_ALL_TAG_BINDINGS_SQL = "1";
    /**
     * Clauses without SELECT are passed to SQLiteDatabase.delete, which adds the DELETE FROM part;
     * each ? is filled from the whereArgs array in order.
     */
    private final static String TAG_WHERE_ID_SQL = "id=?;";
    private final static String TAG_BINDINGS_WHERE_ID_SQL = "id=?;";
    /**
     * In tag_bindings the id column holds the tag id, since bindTag writes tagId into it, so this
     * selects every binding of one tag.
     */
    private final static String GET_TAG_BINDINGS_WHERE_TAG_ID_SQL = "SELECT * FROM tag_bindings WHERE id=?";
    private final static String GET_TAG_BY_ID_SQL = "SELECT * FROM tags WHERE id=?;";
    private final static String GET_ALL_TAG_BINDINGS_WHERE_ID_AND_ITEM_SYNC_ID_SQL = "SELECT * FROM tag_bindings WHERE id=? AND item_sync_id=?;";
    private final static String TAG_BINDINGS_WHERE_ID_AND_ITEM_SYNC_ID_SQL = "id=? AND item_sync_id=?;";
    /**
     * unbindTag fills both %s slots with parenthesised lists of ? placeholders, such as ( ?, ? ),
     * while the values travel as bound arguments.
     */
    private final static String DELETE_TAG_BINDINGS_WHERE_ID_AND_ITEM_SYNC_ID_SQL = "id IN %s AND item_sync_id IN %s;";

    /**
     * Runs a SELECT on tags and turns each row into a TagWrapper over a map keyed by column name.
     * Returns null only if rawQuery throws SQLException, an empty list when nothing matches, and
     * otherwise one entry per row that could be read.
     */
    private List<ITag> queryForTags(String sql, String[] params) {
        // The cast keeps only the low 32 bits, yet subtracting two truncated readings still gives
        // the true elapsed milliseconds through int wraparound, as long as the call lasts under
        // 2^31 ms, about 24.8 days.
        int time = (int) System.currentTimeMillis();

        TagsDBHelper helper = TagsDBHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = null;
        List<ITag> tags = null;

        if (DEBUG) {
            log.info("query: " + sql);
        }

        // Execute the query
        try {
            c = db.rawQuery(sql, params);
        } catch (SQLException e) {
            return tags;
        }

        if (DEBUG) {
            if (c.getCount() > 0) {
                log.info("RESULT OK - cursor.getCount()=" + c.getCount());
            } else {
                log.info("CURSOR IS EMPTY");
            }
        }

        // Fill the result array
        tags = new ArrayList<ITag>();
        // moveToFirst is false for an empty cursor, so no row is read and the empty list is
        // returned.
        if (c != null && c.moveToFirst()) {
            do {
                // Errors are caught per row, so a row whose columns can't be read is left out
                // while the loop goes on to the next one.
                try {
                    Map<String, Object> sqlResult = new HashMap<String, Object>();
                    sqlResult.put("id", c.getString(c.getColumnIndex("id")));
                    sqlResult.put("title", c.getString(c.getColumnIndex("title")));
                    sqlResult.put("color", c.getString(c.getColumnIndex("color")));
                    // Only a stored 1 maps to true; 0 or any other integer gives false.
                    sqlResult.put("static_tag", (c.getInt(c.getColumnIndex("static_tag")) == 1));
                    tags.add(new TagWrapper(sqlResult));
                } catch (Exception e) {
                    if (DEBUG) {
                        e.printStackTrace();
                    }
                }
            } while (c.moveToNext());
        }

        // Cleanup
        c.close();
        db.close();

        if (DEBUG) {
            int total = (int) System.currentTimeMillis() - time;
            log.info("Query executed in " + total + "ms");
        }

        return tags;
    }

    @Override
    public List<ITag> getTags() {
        List<ITag> tags = queryForTags(GET_ALL_TAGS_SQL, new String[0]);

        // Collections.sort needs ITag to be Comparable, so the order here is whatever ITag's
        // compareTo defines.
        Collections.sort(tags);

        if (DEBUG) {
            log.debug("Tags: " + tags);
        }
        return tags;
    }

    @Override
    public ITag getTagById(String value) {
        List<ITag> tags = queryForTags(GET_TAG_BY_ID_SQL, new String[]{value});

        if (DEBUG) {
            log.debug("Tags: " + tags);
        }

        // Returns the first matching row; null stands both for no match and for a query that
        // threw.
        return (tags != null && tags.size() > 0) ? tags.get(0) : null;
    }

    @Override
    public boolean insertTag(ITag tag) {
        int time = (int) System.currentTimeMillis();

        TagsDBHelper helper = TagsDBHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = TagsDBHelper.TableTags.getContentValues(tag);
        if (DEBUG) {
            log.info("insert into tags values " + values.toString());
        }

        boolean result = false;
        // SQLiteDatabase.insert returns the new row id, or -1 on error, so any positive value
        // counts as success.
        if (db.insert("tags", null, values) > 0) {
            result = true;
        }

        db.close();

        if (DEBUG) {
            int total = (int) System.currentTimeMillis() - time;
            log.info("Query executed in " + total + "ms");
        }

        return result;
    }

    @Override
    public boolean deleteTag(ITag tag) {
        int time = (int) System.currentTimeMillis();

        TagsDBHelper helper = TagsDBHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();

        boolean result = false;
        // The tag row is removed first; because && short-circuits, the bindings delete runs only
        // when at least one tag row was removed.
        if (db.delete("tags", TAG_WHERE_ID_SQL, new String[]{tag.getId()}) > 0) {
            result = true;
        }
        if (result
                && db.delete("tag_bindings", TAG_BINDINGS_WHERE_ID_SQL,
                new String[]{tag.getId()}) > 0) {
            result = true;
        } else {
            result = false;
        }

        if (DEBUG) {
            int total = (int) System.currentTimeMillis() - time;
            log.info("Query executed in " + total + "ms");
        }

        return result;
    }

    @Override
    public boolean deleteAllTags() {
        int time = (int) System.currentTimeMillis();

        TagsDBHelper helper = TagsDBHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();

        boolean result = false;
        // As in deleteTag, tag_bindings is cleared only when the tags table had at least one row
        // to delete.
        if (db.delete("tags", DELETE_ALL_TAGS_SQL, new String[0]) > 0) {
            result = true;
        }
        if (result
                && db.delete("tag_bindings", DELETE_ALL_TAG_BINDINGS_SQL,
                new String[0]) > 0) {
            result = true;
        } else {
            result = false;
        }

        db.close();

        if (DEBUG) {
            int total = (int) System.currentTimeMillis() - time;
            log.info("Query executed in " + total + "ms");
        }

        return result;
    }

    // Each binding links a tag id to an item sync id
    private List<ITagBinding> queryForTagsBindings(String sql, String[] params) {
        // Works like queryForTags: null when rawQuery throws SQLException, an empty list for no
        // rows, and rows that fail to read are skipped.
        int time = (int) System.currentTimeMillis();
        TagsDBHelper helper = TagsDBHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = null;
        List<ITagBinding> tags = null;

        if (DEBUG) {
            log.info("query: " + sql);
        }

        // Execute the query
        try {
            c = db.rawQuery(sql, params);
        } catch (SQLException e) {
            return tags;
        }

        if (DEBUG) {
            if (c.getCount() > 0) {
                log.info("RESULT OK - cursor.getCount()=" + c.getCount());
            } else {
                log.info("CURSOR IS EMPTY");
            }
        }

        // Fill the result array
        tags = new ArrayList<ITagBinding>();
        if (c != null && c.moveToFirst()) {
            do {
                try {
                    Map<String, Object> sqlResult = new HashMap<String, Object>();
                    sqlResult.put("id", c.getString(c.getColumnIndex("id")));
                    sqlResult.put("item_sync_id", c.getString(c.getColumnIndex("item_sync_id")));
                    tags.add(new TagBindingWrapper(sqlResult));
                } catch (Exception e) {
                    if (DEBUG) {
                        e.printStackTrace();
                    }
                }
            } while (c.moveToNext());
        }

        // Cleanup
        c.close();
        db.close();

        if (DEBUG) {
            int total = (int) System.currentTimeMillis() - time;
            log.info("Query executed in " + total + "ms");
        }
        return tags;
    }

    @Override
    public Map<String, Map<String, ITag>> getTagsBindings() {
        List<ITagBinding> queryTagBindingsResult = queryForTagsBindings(GET_ALL_TAG_BINDINGS_SQL,
                new String[0]);
        if (DEBUG) {
            log.debug("TagBinding: " + queryTagBindingsResult);
        }

        // Caches tags by id so each distinct tag id costs one getTagById query, however many items
        // it is bound to.
        Map<String, ITag> tagsMap = new HashMap<String, ITag>();
        Map<String, Map<String, ITag>> result = new HashMap<String, Map<String, ITag>>();
        if (queryTagBindingsResult != null && queryTagBindingsResult.size() > 0) {
            for (ITagBinding tagBinding : queryTagBindingsResult) {
                ITag tag = null;
                // Example: bindings (t1, s1), (t1, s2), (t2, s1) query t1 and t2 once each and
                // produce {s1: {t1, t2}, s2: {t1}}.
                if (!tagsMap.containsKey(tagBinding.getTagId())) {
                    tag = getTagById(tagBinding.getTagId());
                    // A binding whose tag id finds no tag row is dropped and creates nothing under
                    // its item sync id.
                    if (tag == null) {
                        continue;
                    }
                    tagsMap.put(tagBinding.getTagId(), tag);
                } else {
                    tag = tagsMap.get(tagBinding.getTagId());
                }
                if (!result.containsKey(tagBinding.getItemSyncId())) {
                    result.put(tagBinding.getItemSyncId(), new HashMap<String, ITag>());
                }

                // The inner map is keyed by tag id, so a tag bound twice to the same item appears
                // once.
                result.get(tagBinding.getItemSyncId()).put(tag.getId(), tag);
            }
        }

        return result;
    }

    @Override
    public List<String> getTagsBindingSyncIds(String value) {
        List<ITagBinding> tagsBindings = queryForTagsBindings(GET_TAG_BINDINGS_WHERE_TAG_ID_SQL,
                new String[]{value});
        if (DEBUG) {
            log.debug("TagBinding: " + tagsBindings);
        }

        // Collects the item sync ids bound to the given tag id, in cursor order, keeping any
        // repeats as stored.
        List<String> tagsBindingSyncIds = new ArrayList<String>();
        for (ITagBinding tagBinding : tagsBindings) {
            tagsBindingSyncIds.add(tagBinding.getItemSyncId());
        }
        return tagsBindingSyncIds;
    }

    @Override
    public boolean bindTag(String tagId, String[] itemsSyncIds) {
        int time = (int) System.currentTimeMillis();

        TagsDBHelper helper = TagsDBHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();

        // Counts pairs newly written by this call; pairs that already exist are skipped and never
        // counted.
        int bindingsInserted = 0;
        for (String itemSyncId : itemsSyncIds) {
            String[] params = new String[]{tagId, itemSyncId};
            boolean exists = false;
            // Looks for an existing (tag, item) pair first so repeated binds add no duplicate
            // rows; if the lookup throws, exists stays false and the insert is still tried.
            try {
                Cursor c = db.rawQuery(GET_ALL_TAG_BINDINGS_WHERE_ID_AND_ITEM_SYNC_ID_SQL, params);
                if (c != null) {
                    exists = c.getCount() > 0;
                    c.close();
                }
            } catch (SQLException e) {

            }
            if (exists) {
                continue;
            }

            ContentValues values = new ContentValues();
            values.put("id", tagId);
            values.put("item_sync_id", itemSyncId);
            if (DEBUG) {
                log.info("insert into tagsBindings values " + values.toString());
            }

            long result = db.insert("tag_bindings", null, values);
            // The count becomes positive at the first successful insert and only grows after that,
            // so the returned value is true exactly when at least one new binding was written.
            if (result > 0 || bindingsInserted > 0) {
                bindingsInserted++;
            }
        }

        // One writable database serves the whole loop and is closed once after it.
        db.close();

        if (DEBUG) {
            int total = (int) System.currentTimeMillis() - time;
            log.info("Query executed in " + total + "ms");
        }

        return bindingsInserted > 0;
    }

    @Override
    public boolean unbindTag(String tagId, String[] itemsSyncIds) {
        int time = (int) System.currentTimeMillis();

        TagsDBHelper helper = TagsDBHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();

        // Values are passed as bound arguments, the clause only holds placeholders
        List<String> whereArgs = new ArrayList<String>();

        // Builds the tagId param
        StringBuilder tagIdsBuilder = new StringBuilder();
        // The tag list always holds one placeholder, and tagId goes first into whereArgs to match
        // its position in the clause.
        tagIdsBuilder.append("( ? )");
        whereArgs.add(tagId);

        // Builds the itemsSyncIds param
        StringBuilder itemsSyncIdsBuilder = new StringBuilder();
        // Example: items {a, b} build ( ?, ? ) and whereArgs [tagId, a, b], giving id IN ( ? ) AND
        // item_sync_id IN ( ?, ? ).
        itemsSyncIdsBuilder.append("( ");
        for (int i = 0; i < itemsSyncIds.length; i++) {
            itemsSyncIdsBuilder.append("?");
            whereArgs.add(itemsSyncIds[i]);
            if (i < itemsSyncIds.length - 1) {
                itemsSyncIdsBuilder.append(", ");
            } else {
                itemsSyncIdsBuilder.append(" )");
            }
            if (DEBUG) {
                log.info("currentBuilder %s", itemsSyncIdsBuilder.toString());
            }
        }
        // With an empty array the loop never runs, so this closes the list opened above.
        if (itemsSyncIds.length == 0) {
            itemsSyncIdsBuilder.append(" )");
        }

        // Starting true makes the result depend only on whether the delete removed at least one
        // row.
        boolean result = true;

        if (result
                && db.delete("tag_bindings",
                String.format(DELETE_TAG_BINDINGS_WHERE_ID_AND_ITEM_SYNC_ID_SQL,
                        tagIdsBuilder.toString(), itemsSyncIdsBuilder.toString()),
                whereArgs.toArray(new String[0])) > 0) {
            result = true;
        } else {
            result = false;
        }

        db.close();

        if (DEBUG) {
            int total = (int) System.currentTimeMillis() - time;
            log.info("Query executed in " + total + "ms");
        }

        return result;
    }
}
