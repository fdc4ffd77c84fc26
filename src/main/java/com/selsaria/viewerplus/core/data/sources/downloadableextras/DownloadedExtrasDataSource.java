/*
 * Records extra file names per page of an issue in a per-issue SQLite file table. Each row holds a
 * composite id (page position, underscore, name), the page_position and the name. Reads return
 * names grouped by page position. addFiles inserts only ids that getFileWhereId reports as absent.
 * deleteFiles first removes from disk the names used only by the given pages, then deletes the
 * listed rows. Each method opens and closes its own helper and database; SQLiteExceptions on reads
 * are swallowed, so callers may receive partial or empty maps.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.helper.DownloadedExtrasDBHelper;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces.IDownloadedExtrasDataSource;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class DownloadedExtrasDataSource implements IDownloadedExtrasDataSource {

    private static final Logger log = LoggerFactory.getLogger(DownloadedExtrasDataSource.class);
    private static final boolean DEBUG = true;
    private static final String GET_ALL_FILES_SQL = "SELECT * FROM file ORDER BY page_position;";
    /**
     * The id is bound as a query argument rather than concatenated into the SQL text.
     */
    private static final String GET_FILE_WHERE_ID_SQL = "SELECT * FROM file WHERE id=?;";
    /**
     * Both %s receive the same parenthesised page list. The query keeps names on those pages that
     * no row on any other page also uses. Example: rows (1, a), (1, b), (2, b) with pages ( 1 )
     * yield only a, since b is still needed by page 2.
     */
    private static final String GET_FILES_TO_DELETE = "SELECT name FROM file WHERE page_position IN %s AND name NOT IN (SELECT name FROM file WHERE page_position NOT IN %s );";
    /**
     * Matches the composite id string built by addFiles and deleteFiles.
     */
    private static final String WHERE_FILE_ID_CLAUSE = "id=?;";

    private Context context;

    public DownloadedExtrasDataSource(Context context){
        this.context = context;
    }

    @Override
    public Map<Integer, List<String>> getAllFiles(Object issueId) {
        int startTime = (int) System.currentTimeMillis();
        // issueId must be a Long, or the cast throws before any query runs.
        DownloadedExtrasDBHelper helper = new DownloadedExtrasDBHelper(context, (Long) issueId);
        SQLiteDatabase db = helper.getReadableDatabase();
        Map<Integer, List<String>> queryResult = new HashMap<>();
        try {
            log.info("query: " + GET_ALL_FILES_SQL);
            Cursor cursor = db.rawQuery(GET_ALL_FILES_SQL, null);
            log.info(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            if (cursor.moveToFirst()) {
                do {
                    try {
                        log.info("ID: " + cursor.getString(cursor.getColumnIndex("id")));
                        int position = cursor.getInt(cursor.getColumnIndex("page_position"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        // Builds the page-to-names map in cursor order; a row whose columns cannot
                        // be read is skipped by the inner catch.
                        if (!queryResult.containsKey(position)) {
                            queryResult.put(position, new ArrayList<String>());
                        }
                        queryResult.get(position).add(name);
                    } catch (Exception e) {
                        if (DEBUG) e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            // Closed after the if, so an empty result's cursor is closed as well.
            cursor.close();
        } catch (SQLiteException e) {
            if (DEBUG) e.printStackTrace();
        }
        db.close();
        helper.close();
        int endTime = (int) System.currentTimeMillis();
        int executionTime = endTime - startTime;
        log.info("Query executed in " + executionTime + "ms");
        return queryResult;
    }

    @Override
    public Map<Integer, List<String>> getFileWhereId(Object issueId, Object fileId) {
        int startTime = (int) System.currentTimeMillis();
        DownloadedExtrasDBHelper helper = new DownloadedExtrasDBHelper(context, (Long) issueId);
        SQLiteDatabase db = helper.getReadableDatabase();
        Map<Integer, List<String>> queryResult = new HashMap<>();
        try {
            log.info("query: " + GET_FILE_WHERE_ID_SQL);
            // fileId is turned into text with String.valueOf, so any object works as long as its
            // string form matches the stored id.
            Cursor cursor = db.rawQuery(GET_FILE_WHERE_ID_SQL, new String[]{ String.valueOf(fileId) });
            log.info(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            if (cursor.moveToFirst()) {
                do {
                    try {
                        int position = cursor.getInt(cursor.getColumnIndex("page_position"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        if (!queryResult.containsKey(position)) {
                            queryResult.put(position, new ArrayList<String>());
                        }
                        queryResult.get(position).add(name);
                    } catch (Exception e) {
                        if (DEBUG) e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e) {
            if (DEBUG) e.printStackTrace();
        }
        db.close();
        helper.close();
        int endTime = (int) System.currentTimeMillis();
        int executionTime = endTime - startTime;
        log.info("Query executed in " + executionTime + "ms");
        return queryResult;
    }

    @Override
    public boolean addFiles(Object issueId, Map<Integer, List<String>> files) {
        int startTime = (int) System.currentTimeMillis();
        DownloadedExtrasDBHelper helper = new DownloadedExtrasDBHelper(context, (Long) issueId);
        // While this writable database is open, each existence check below opens and closes its
        // own readable helper on the same issue database.
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean queryResult = true;
        for (Map.Entry<Integer, List<String>> entry : files.entrySet()) {
            for (String file : entry.getValue()) {
                // Key 4 and file video.mp4 give the id 4_video.mp4.
                String fileId = String.valueOf(entry.getKey())+"_"+file;
                // Ids already present are skipped and do not affect the returned flag; an empty
                // map returns true.
                if (this.getFileWhereId(issueId, fileId).size() <= 0) {
                    ContentValues values = new ContentValues();
                    values.put("id", fileId);
                    values.put("page_position", entry.getKey());
                    values.put("name", file);
                    log.info("insert into downloaded files values "+values.toString());
                    // insert returns -1 on failure. Because && short-circuits, the first failure
                    // stops all later inserts from running, so true means every attempted insert
                    // succeeded.
                    queryResult = queryResult && db.insert("file", null, values) > 0;
                }
            }
        }
        db.close();
        helper.close();
        int endTime = (int) System.currentTimeMillis();
        int executionTime = endTime - startTime;
        log.info("Query executed in " + executionTime + "ms");
        return queryResult;
    }

    @Override
    public boolean deleteFiles(Object issueId, Map<Integer, List<String>> files) {
        int startTime = (int) System.currentTimeMillis();
        DownloadedExtrasDBHelper helper = new DownloadedExtrasDBHelper(context, (Long) issueId);
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean queryResult = true;
        // Disk cleanup runs before the rows are removed because its query needs those rows to find
        // names used only by these pages. It works on whole pages, so every such file on a listed
        // page is deleted from disk, not only the listed names.
        deleteFiles(issueId, files.keySet());
        for (Map.Entry<Integer, List<String>> entry : files.entrySet()) {
            for (String file : entry.getValue()) {
                String fileId = String.valueOf(entry.getKey())+"_"+file;
                // delete returns the number of rows removed. An id with no row counts as a
                // failure, and through && it skips every delete after it.
                queryResult = queryResult && db.delete("file", WHERE_FILE_ID_CLAUSE, new String[]{ fileId }) > 0;
            }
        }
        db.close();
        helper.close();
        int endTime = (int) System.currentTimeMillis();
        int executionTime = endTime - startTime;
        log.info("Query executed in " + executionTime + "ms");
        return queryResult;
    }

    /**
     * Resolves which file names belong only to the given pages, then deletes those files or
     * folders from the issue's extras directory; it does not touch the table rows.
     */
    private void deleteFiles(Object issueId, Set<Integer> pageNums) {
        int startTime = (int) System.currentTimeMillis();
        DownloadedExtrasDBHelper helper = new DownloadedExtrasDBHelper(context, (Long) issueId);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> queryResult = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // The loop closes the list after the last element, so pages {2, 7} become "( 2, 7 )".
        sb.append("( ");
        List<Integer> pageArray = new ArrayList<>(pageNums);
        for (int i = 0; i < pageArray.size(); i++) {
            Integer currentPageNum = pageArray.get(i);
            log.info("currentPageNum %d", currentPageNum);
            sb.append(currentPageNum);
            if (i < pageArray.size()-1) {
                sb.append(", ");
            } else {
                sb.append(" )");
            }
            String currentBuilder = sb.toString();
            log.info("currentBuilder %s", currentBuilder);
        }

        try {
            // Page numbers are Integer values, so formatting inserts only digits, commas and
            // spaces into the SQL.
            String GET_FILES_TO_DELETE_SQL = String.format(GET_FILES_TO_DELETE, sb.toString(), sb.toString());
            log.info("query: " + GET_FILES_TO_DELETE);
            Cursor cursor = db.rawQuery(GET_FILES_TO_DELETE_SQL, null);
            log.info(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            if (cursor.moveToFirst()) {
                do {
                    try {
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        queryResult.add(name);
                    } catch (Exception e) {
                        if (DEBUG) e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e) {
            if (DEBUG) e.printStackTrace();
        }
        db.close();
        helper.close();
        int endTime = (int) System.currentTimeMillis();
        int executionTime = endTime - startTime;
        log.info("Query executed in " + executionTime + "ms");
        // Each collected name is resolved relative to the issue's extras directory from the
        // application's file manager.
        File issueExtrasDir = VPApplication.getInstance().getFileManager().getIssueExtrasDir(issueId);
        for (String file : queryResult) {
            File f = new File(issueExtrasDir, file);
            log.info("deleteFile %s", f);
            // Missing paths are skipped. Plain files go through File.delete, whose boolean result
            // is ignored, and directories go through VPUtilities.deleteFolder.
            if (f.exists()) {
                if (f.isFile()) {
                    f.delete();
                } else {
                    VPUtilities.deleteFolder(f);
                }
            }
        }
    }
}
