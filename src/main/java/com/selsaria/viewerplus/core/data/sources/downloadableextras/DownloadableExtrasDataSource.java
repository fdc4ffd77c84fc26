/*
 * Reads a per-issue SQLite database, opened through a helper built from the issue id, and returns
 * its rows as HashMaps keyed by page position. Each public method builds its own helper and
 * readable database, runs one fixed query, and folds the cursor rows into a map. It then closes
 * the database and the helper, so no connection outlives a call. An SQLiteException from the query
 * is logged and the method returns whatever it collected, which may be an empty map.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.helper.DownloadableExtrasDBHelper;
import com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces.IDownloadableExtrasDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lint suppression permits HashMap with Integer keys, which the Map return types of the
 * interface require.
 */
@SuppressLint("UseSparseArrays")
public class DownloadableExtrasDataSource implements IDownloadableExtrasDataSource {

    private static final Logger log = LoggerFactory.getLogger(DownloadableExtrasDataSource.class);
    /**
     * Constant true, so every caught exception also prints its stack trace.
     */
    private static final boolean DEBUG = true;
    private static final String GET_ALL_FILES_SQL = "SELECT * FROM file ORDER BY page_position;";
    private static final String GET_ALL_PAGES_SQL = "SELECT * FROM page ORDER BY position;";

    private Context context;

    public DownloadableExtrasDataSource(Context context){
        this.context = context;
    }

    @Override
    public Map<Integer, List<String>> getAllFiles(Object issueId) {
        // The clock is truncated to int, but the difference of two truncated values still equals
        // the elapsed milliseconds because int subtraction wraps the same way, as long as the call
        // takes under about 24 days.
        int startTime = (int) System.currentTimeMillis();
        // issueId must be a Long; any other type throws ClassCastException here, outside the try
        // block.
        DownloadableExtrasDBHelper helper = new DownloadableExtrasDBHelper(context, (Long) issueId);
        SQLiteDatabase db = helper.getReadableDatabase();
        Map<Integer, List<String>> queryResult = new HashMap<>();
        try {
            log.info("query: " + GET_ALL_FILES_SQL);
            Cursor cursor = db.rawQuery(GET_ALL_FILES_SQL, null);
            log.info(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            // moveToFirst returns false on an empty result, so the loop is skipped and an empty
            // map is returned.
            if (cursor.moveToFirst()) {
                do {
                    try {
                        int position = cursor.getInt(cursor.getColumnIndex("page_position"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        // Names are appended in cursor order, so rows (3, a.mp4), (3, b.jpg), (5,
                        // c.pdf) yield {3=[a.mp4, b.jpg], 5=[c.pdf]}.
                        if (!queryResult.containsKey(position)) {
                            queryResult.put(position, new ArrayList<String>());
                        }
                        queryResult.get(position).add(name);
                    } catch (Exception e) {
                        if (DEBUG) e.printStackTrace();
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (SQLiteException e) {
            if (DEBUG) e.printStackTrace();
            log.error("Issue error");
        }
        // The database and helper are closed after the try, so they are released whether or not
        // the query threw an SQLiteException.
        db.close();
        helper.close();
        int endTime = (int) System.currentTimeMillis();
        int executionTime = endTime - startTime;
        log.info("Query executed in " + executionTime + "ms");
        return queryResult;
    }

    @Override
    public Map<Integer, Long> getAllPages(Object issueId) {
        int startTime = (int) System.currentTimeMillis();
        DownloadableExtrasDBHelper helper = new DownloadableExtrasDBHelper(context, (Long) issueId);
        SQLiteDatabase db = helper.getReadableDatabase();
        Map<Integer, Long> queryResult = new HashMap<>();
        try {
            log.info("query: " + GET_ALL_PAGES_SQL);
            Cursor cursor = db.rawQuery(GET_ALL_PAGES_SQL, null);
            log.info(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
            if (cursor.moveToFirst()) {
                do {
                    try {
                        int position = cursor.getInt(cursor.getColumnIndex("position"));
                        Long dimension = cursor.getLong(cursor.getColumnIndex("dimension"));
                        // put overwrites, so if two page rows share a position the later row's
                        // dimension is the one kept.
                        queryResult.put(position, dimension);
                    } catch (Exception e) {
                        if (DEBUG) e.printStackTrace();
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (SQLiteException e) {
            if (DEBUG) e.printStackTrace();
            log.error("Issue error");
        }
        db.close();
        helper.close();
        int endTime = (int) System.currentTimeMillis();
        int executionTime = endTime - startTime;
        log.info("Query executed in " + executionTime + "ms");
        return queryResult;
    }
}
