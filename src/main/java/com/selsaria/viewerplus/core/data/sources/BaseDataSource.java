/*
 * Base class for SQLite access through the shared ApplicationUtilsDBHelper. Each synchronized
 * method gets a database from the helper, runs one read, insert, update, delete or batch of
 * statements, closes the database, and logs the elapsed time when DEBUG is set. For reads, the
 * caller passes an OnCursorEvent that turns the ready, empty or error case into the result. Calls
 * on one instance never overlap, but separate instances are not locked against each other.
 */
package com.selsaria.viewerplus.core.data.sources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSource {

    /**
     * Exactly one callback runs per readFromDB call, and its return value becomes that call's
     * result. onCursorReady gets a cursor already on its first row, and the cursor is closed as
     * soon as the callback returns, so the callback must not keep it.
     */
    public interface OnCursorEvent<T> {
        /**
         * on cursor ready callback
         */
        T onCursorReady(Cursor cursor);

        /**
         * on cursor empty callback
         */
        T onCursorEmpty();

        /**
         * on cursor error callback
         */
        T onCursorError();
    }

    protected static final boolean DEBUG = true;
    protected static final Logger log = LoggerFactory.getLogger(BaseDataSource.class);
    protected static final int INSERT_ROW_LIMIN_COUNT = 450;

    /**
     * sync method called to request db data
     */
    protected synchronized <T> T readFromDB(String sql, String[] selectionArgs, OnCursorEvent<T> cursorEvent) {
        if (DEBUG) log.debug("Query: " + sql);
        if (DEBUG) log.debug("Args: " + selectionArgs);

        // Both timestamps are cut to int. The difference is still right for short calls because
        // int subtraction wraps the same way on both sides.
        int start_time = (int) System.currentTimeMillis();

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();

        T result;
        try {
            // A SQLException thrown here or inside onCursorReady or onCursorEmpty goes to
            // onCursorError instead, and the timing log is skipped.
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            if (DEBUG) {
                if (cursor.getCount() > 0)
                    log.debug("RESULT OK - cursor.getCount()=" + cursor.getCount());
                else
                    log.debug("CURSOR IS EMPTY");
            }
            // Cursor Ready Callback
            if (cursor.moveToFirst()) {
                // moveToFirst returns false for an empty result, so a query with no rows reaches
                // onCursorEmpty.
                result = cursorEvent.onCursorReady(cursor);
            } else {
                // Cursor Is empty Callback
                result = cursorEvent.onCursorEmpty();
            }
            cursor.close();

            int q_time = (int) System.currentTimeMillis() - start_time;
            if (DEBUG) log.debug("Query executed in " + q_time + " ms");
        } catch (SQLException e) {
            // Cursor Error Callback
            result = cursorEvent.onCursorError();
        }

        // Runs after both the success path and the SQLException path.
        db.close();
        return result;
    }

    /**
     * Insert utility method
     */
    protected synchronized long insert(String tableName, ContentValues values) {
        int start_time = (int) System.currentTimeMillis();
        if (DEBUG) log.debug("Insert into " + tableName);
        if (DEBUG) log.debug("Values: " + values);

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        // The value is the new row id, or -1 if SQLite rejected the insert.
        long rows_inserted = db.insert(tableName, null, values);
        db.close();

        int q_time = (int) System.currentTimeMillis() - start_time;
        if (DEBUG) log.debug("Query executed in " + q_time + "ms");
        if (DEBUG) log.debug("Result: " + rows_inserted);

        return rows_inserted;
    }

    /**
     * Update utility method
     */
    protected synchronized int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        int start_time = (int) System.currentTimeMillis();
        if (DEBUG) log.debug("Update into " + tableName);
        if (DEBUG) log.debug("Values: " + values);

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Gives the count of rows changed. A null whereClause updates every row.
        int result = db.update(tableName, values, whereClause, whereArgs);
        db.close();

        int q_time = (int) System.currentTimeMillis() - start_time;
        if (DEBUG) log.debug("Query executed in " + q_time + "ms");
        if (DEBUG) log.debug("Result: " + result);
        return result;
    }

    /**
     * delete utility method
     */
    protected synchronized int delete(String table, String whereClause, String[] whereArgs) {
        int start_time = (int) System.currentTimeMillis();
        if (DEBUG) log.debug("Delete from " + table + " where: " + whereClause);
        if (DEBUG) log.debug("Args: " + whereArgs);

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Gives the number of rows removed when a whereClause is given. With a null whereClause
        // every row is deleted and 0 is returned.
        int result = db.delete(table, whereClause, whereArgs);
        db.close();

        int q_time = (int) System.currentTimeMillis() - start_time;
        if (DEBUG) log.debug("Query executed in " + q_time + "ms");
        if (DEBUG) log.debug("Result: " + result);

        return result;
    }

    /**
     * Writes each inner list as one row in a single transaction, so either every row lands or none
     * do. Values bind by position to the table's columns, so each list needs one string per
     * column, and a row that clashes on a unique key is replaced. An empty valuesList commits
     * nothing and returns true; any failure propagates after rollback.
     */
    protected synchronized boolean insertOrReplaceMultiple(String tableName, ArrayList<ArrayList<String>> valuesList) {
        int start_time = (int) System.currentTimeMillis();
        if (DEBUG) log.debug("insertOrReplaceMultiple into " + tableName);
        if (DEBUG) log.debug("ValueList: " + valuesList);

        ApplicationUtilsDBHelper helper = ApplicationUtilsDBHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();
        try {
            for (List<String> values : valuesList) {
                // one bound placeholder per column value
                String valuesString = "(";
                for (int i = 0; i < values.size(); i++) {
                    valuesString = valuesString + "?,";
                }
                // With three values the loop builds "(?,?,?," and this drops the trailing comma,
                // giving "(?,?,?)". An empty inner list leaves only ")", so that statement fails.
                valuesString = valuesString.substring(0, valuesString.length() - 1);
                valuesString = valuesString + ")";

                String parsedQuery = "INSERT OR REPLACE INTO " + tableName + " VALUES " + valuesString + ";";
                log.info("MultipleInsert: %s", parsedQuery);
                db.execSQL(parsedQuery, values.toArray());
            }
            // Reached only when every row succeeded; an exception skips it and the transaction
            // is rolled back.
            db.setTransactionSuccessful();
        } finally {
            // Commits only if setTransactionSuccessful ran; otherwise it rolls back.
            db.endTransaction();
            db.close();
        }

        int q_time = (int) System.currentTimeMillis() - start_time;
        if (DEBUG) log.debug("Query executed in " + q_time + "ms");

        return true;
    }
}
