/*
 * Owns the app-wide SQLite database that stores bookmarks, notes, highlights, screen captures,
 * drawn paths, digitest results, bound pages and articles, and purchase authorization ids, and
 * keeps its schema current. The nested table classes hold the column names and turn a Wrapper's
 * map into ContentValues for writing. Several of them also turn the current Cursor row back into a
 * map whose value types match the casts used when writing. One helper is shared through
 * getInstance, which builds a new one when the database path reported by the file manager changes,
 * and close clears it. SQLiteOpenHelper calls onCreate for a new file and onUpgrade for an older
 * one, which runs each step from the stored version upward in order and ends by calling onCreate
 * so missing tables are created with the current schema.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ApplicationUtilsDBHelper extends SQLiteOpenHelper {

    private static Logger log = LoggerFactory.getLogger(ApplicationUtilsDBHelper.class);

    /**
     * Schema version handed to SQLiteOpenHelper; a file stored at a lower version is passed to
     * onUpgrade, e.g. a file at 11 leads to onUpgrade(db, 11, 14).
     */
    private static final int DB_VERSION = 14;

    /**
     * Column names of the legacy bookmark table, which keyed bookmarks by page; in this file they
     * feed the v4 and v6 ALTER statements and the copy into bookmark_obj.
     */
    public static class TableBookmark_V7 {

        public static final String TABLE_NAME = "bookmark";

        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_PAGE_ID = "page_id";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_DATA = "data";
    }

    /**
     * Bound pages are keyed by the page id itself, a plain INTEGER PRIMARY KEY without
     * AUTOINCREMENT, so the id has to come from the wrapper.
     */
    public static class TableBindedPage {

        public static final String TABLE_NAME = "binded_page";

        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_APP_ID = "app_id";

        /**
         * Reads id and issue_id from the unwrapped map through Long casts, so the map must hold
         * Long values there (an Integer throws ClassCastException). app_id comes from the argument
         * rather than the map, and a missing issue_id puts null, which the NOT NULL column rejects
         * on insert.
         */
        public static ContentValues getContentValues(Wrapper wrapper, String appId) {
            ContentValues ret = new ContentValues();
            Map<String, Object> data = wrapper.unwrap();
            ret.put(CN_ID, (Long)data.get(CN_ID));
            ret.put(CN_ISSUE_ID, (Long)data.get(CN_ISSUE_ID));
            ret.put(CN_APP_ID, appId);
            return ret;
        }
    }

    /**
     * Same shape and conversion as TableBindedPage, kept in its own table for bound articles.
     */
    public static class TableBindedArticle {

        public static final String TABLE_NAME = "binded_article";

        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_APP_ID = "app_id";

        public static ContentValues getContentValues (Wrapper wrapper, String appId) {
            ContentValues ret = new ContentValues();
            Map<String, Object> data = wrapper.unwrap();
            ret.put(CN_ID, (Long)data.get(CN_ID));
            ret.put(CN_ISSUE_ID, (Long)data.get(CN_ISSUE_ID));
            ret.put(CN_APP_ID, appId);
            return ret;
        }
    }

    /**
     * Holds purchase authorization ids, one row per distinct auth_id because that column is the
     * primary key.
     */
    public static class TablePurchaseAuthId {
        public static final String TABLE_NAME = "purchase_auth_id";

        public static final String CN_AUTH_ID = "auth_id";

        public static ContentValues getContentValues(String authId) {

            ContentValues cv = new ContentValues();

            cv.put(CN_AUTH_ID, authId);

            return cv;
        }
    }

    /**
     * Maps each sku to an auth_id; sku is the primary key, so a sku has at most one authorization
     * row.
     */
    public static class TablePurchaseAuthorization {
        public static final String TABLE_NAME = "purchase_authorization";

        public static final String CN_AUTH_ID = "auth_id";
        public static final String CN_SKU = "sku";

        public static ContentValues getContentValues(String authId, String sku) {

            ContentValues cv = new ContentValues();

            cv.put(CN_AUTH_ID, authId);
            cv.put(CN_SKU, sku);

            return cv;
        }
    }

    /**
     * Column names of the current note table, plus the name note_v9 used while notes are rebuilt
     * during upgrade.
     */
    public static class TableNote {

        public static final String TABLE_NAME = "note";
        /**
         * Name the pre-version-10 note table is renamed to before its rows are copied into the
         * rebuilt note table.
         */
        public static final String TABLE_NAME_V9 = "note_v9";

        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_OBJECT_ID = "obj_id";
        public static final String CN_NOTE_TYPE = "type";
        public static final String CN_DISPLAY_MODE = "display_mode";
        public static final String CN_NOTE_CONTENT_TYPE = "content_type";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_DATA = "data";
        public static final String CN_X = "x";
        public static final String CN_Y = "y";
        public static final String CN_NORM_X = "norm_x";
        public static final String CN_NORM_Y = "norm_y";
        public static final String CN_TIMESTAMP = "timestamp";
        public static final String CN_SYNCH_ID = "synchId";
        public static final String CN_USER_ID = "userId";

        /**
         * Boolean column added to the old note table by the v8 upgrade step and read by the note
         * migration to choose AUDIO or TEXT content; the current note schema has no such column.
         */
        public static final String CN_ISVOCALNOTE = "isVocalnote";

        /**
         * Builds a note row from the wrapper's map. An id of -1 leaves id out so an insert takes
         * one from the AUTOINCREMENT key; any other value is written as the row id. Map values
         * must have the exact types cast here (String, Long, Float). A missing timestamp becomes
         * the current time in epoch milliseconds, and a null synchId is replaced by
         * VPUtilities.genSynchId().
         */
        public static ContentValues getContentValues(Wrapper wrapper, int id, String synchId) {
            ContentValues values = new ContentValues();
            Map<String, Object> data = wrapper.unwrap();
            if (id != -1) {
                values.put(CN_ID, id);
            }
            values.put(CN_APP_ID, (String)data.get(CN_APP_ID));
            values.put(CN_DATA, (String)data.get(CN_DATA));
            values.put(CN_DISPLAY_MODE, (String)data.get(CN_DISPLAY_MODE));
            values.put(CN_ISSUE_ID, (Long)data.get(CN_ISSUE_ID));
            values.put(CN_NORM_X, (Float)data.get(CN_NORM_X));
            values.put(CN_NORM_Y, (Float)data.get(CN_NORM_Y));
            values.put(CN_NOTE_CONTENT_TYPE, (String)data.get(CN_NOTE_CONTENT_TYPE));
            values.put(CN_NOTE_TYPE, (String)data.get(CN_NOTE_TYPE));
            values.put(CN_OBJECT_ID, (Long)data.get(CN_OBJECT_ID));
            values.put(CN_USER_ID, (String)data.get(CN_USER_ID));
            values.put(CN_X, (Float)data.get(CN_X));
            values.put(CN_Y, (Float)data.get(CN_Y));
            Long timestamp = (Long)data.get(CN_TIMESTAMP);
            values.put(CN_TIMESTAMP, timestamp!=null?timestamp:new Date().getTime());
            values.put(CN_SYNCH_ID, synchId==null?VPUtilities.genSynchId():synchId);
            return values;
        }

        /**
         * Reads the note columns of the current cursor row into a map. The cursor must already sit
         * on a row and include every column named here, since getColumnIndex returns -1 for a
         * missing one and the getter then throws. Issue and object ids come back as Long and
         * coordinates as Float, matching the casts in getContentValues, while id comes back as
         * Integer.
         */
        public static Map<String, Object> wrap(Cursor c) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(CN_APP_ID, c.getString(c.getColumnIndex(CN_APP_ID)));
            data.put(CN_DATA, c.getString(c.getColumnIndex(CN_DATA)));
            data.put(CN_DISPLAY_MODE, c.getString(c.getColumnIndex(CN_DISPLAY_MODE)));
            data.put(CN_ID, c.getInt(c.getColumnIndex(CN_ID)));
            data.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
            data.put(CN_NORM_X, c.getFloat(c.getColumnIndex(CN_NORM_X)));
            data.put(CN_NORM_Y, c.getFloat(c.getColumnIndex(CN_NORM_Y)));
            data.put(CN_NOTE_CONTENT_TYPE, c.getString(c.getColumnIndex(CN_NOTE_CONTENT_TYPE)));
            data.put(CN_NOTE_TYPE, c.getString(c.getColumnIndex(CN_NOTE_TYPE)));
            data.put(CN_OBJECT_ID, c.getLong(c.getColumnIndex(CN_OBJECT_ID)));
            data.put(CN_SYNCH_ID, c.getString(c.getColumnIndex(CN_SYNCH_ID)));
            data.put(CN_TIMESTAMP, c.getLong(c.getColumnIndex(CN_TIMESTAMP)));
            data.put(CN_USER_ID, c.getString(c.getColumnIndex(CN_USER_ID)));
            data.put(CN_X, c.getFloat(c.getColumnIndex(CN_X)));
            data.put(CN_Y, c.getFloat(c.getColumnIndex(CN_Y)));
            return data;
        }
    }

    /**
     * Column names of bookmark_obj, the bookmark table introduced at version 8, which bookmarks an
     * object of an issue under a type instead of a bare page.
     */
    public static class TableBookmark {

        public static final String TABLE_NAME = "bookmark_obj";

        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_OBJECT_ID = "obj_id";
        public static final String CN_BOOKMARK_TYPE = "type";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_DATA = "data";
        public static final String CN_TIMESTAMP = "timestamp";
        public static final String CN_SYNCH_ID = "synchId";
        public static final String CN_USER_ID = "userId";

        /**
         * Same id, timestamp and synchId handling as TableNote.getContentValues: -1 omits id, a
         * null timestamp becomes now in epoch milliseconds, a null synchId is generated.
         */
        public static ContentValues getContentValues(Wrapper wrapper, int id, String synchId) {
            ContentValues cv = new ContentValues();
            Map<String, Object> data = wrapper.unwrap();
            if (id != -1) {
                cv.put(CN_ID, id);
            }
            cv.put(CN_APP_ID, (String)data.get(CN_APP_ID));
            cv.put(CN_BOOKMARK_TYPE, (String)data.get(CN_BOOKMARK_TYPE));
            cv.put(CN_DATA, (String)data.get(CN_DATA));
            cv.put(CN_ISSUE_ID, (Long)data.get(CN_ISSUE_ID));
            cv.put(CN_OBJECT_ID, (Long)data.get(CN_OBJECT_ID));
            Long timestamp = (Long)data.get(CN_TIMESTAMP);
            cv.put(CN_TIMESTAMP, timestamp !=null?timestamp:new Date().getTime());
            cv.put(CN_SYNCH_ID, synchId==null?VPUtilities.genSynchId():synchId);
            return cv;
        }

        //TODO ADD USER_ID?
        public static Map<String, Object> wrap(Cursor c) {
            // Reads id as Integer and issue and object ids as Long, the same types
            // getContentValues casts to, so a map read here can be written back through the same
            // conversion.
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(CN_ID, c.getInt(c.getColumnIndex(CN_ID)));
            data.put(CN_BOOKMARK_TYPE, c.getString(c.getColumnIndex(CN_BOOKMARK_TYPE)));
            data.put(CN_DATA, c.getString(c.getColumnIndex(CN_DATA)));
            data.put(CN_APP_ID, c.getString(c.getColumnIndex(CN_APP_ID)));
            data.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
            data.put(CN_OBJECT_ID, c.getLong(c.getColumnIndex(CN_OBJECT_ID)));
            data.put(CN_TIMESTAMP, c.getLong(c.getColumnIndex(CN_TIMESTAMP)));
            data.put(CN_SYNCH_ID, c.getString(c.getColumnIndex(CN_SYNCH_ID)));
            return data;
        }
    }

    /**
     * Highlights are stored one row per article, because article_id is the table's primary key; a
     * second row for the same article conflicts with the existing one.
     */
    public static final class TableHighlight {

        public static final String TABLE_NAME = "highlight";

        public static final String CN_ARTICLE_ID = "article_id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_DATA = "data";
        public static final String CN_SYNCH_ID = "synchId";
        public static final String CN_USER_ID = "userId";

        /**
         * Has no id or timestamp handling: the key is the article id taken from the map, and only
         * synchId is defaulted through VPUtilities.genSynchId() when null.
         */
        public static ContentValues getContentValues (Wrapper wrapper, String synchId) {
            ContentValues values = new ContentValues();
            Map<String, Object> data = wrapper.unwrap();
            values.put(CN_ARTICLE_ID, (Long)data.get(CN_ARTICLE_ID));
            values.put(CN_ISSUE_ID, (Long)data.get(CN_ISSUE_ID));
            values.put(CN_APP_ID, (String)data.get(CN_APP_ID));
            values.put(CN_DATA, (String)data.get(CN_DATA));
            values.put(CN_SYNCH_ID, synchId==null?VPUtilities.genSynchId():synchId);
            return values;
        }

        //TODO ADD USER_ID?
        public static Map<String, Object> wrap(Cursor c) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(CN_ARTICLE_ID, c.getLong(c.getColumnIndex(CN_ARTICLE_ID)));
            data.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
            data.put(CN_APP_ID, c.getString(c.getColumnIndex(CN_APP_ID)));
            data.put(CN_DATA, c.getString(c.getColumnIndex(CN_DATA)));
            data.put(CN_SYNCH_ID, c.getString(c.getColumnIndex(CN_SYNCH_ID)));
            return data;
        }
    }

    /**
     * Column names for screen captures; unlike the note and bookmark converters, this one also
     * writes userId.
     */
    public static class TableScreenCapture {

        public static final String TABLE_NAME = "screencapture";

        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_OBJECT_ID = "obj_id";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_DATA = "data";
        public static final String CN_TITLE = "title";
        public static final String CN_TIMESTAMP = "timestamp";
        public static final String CN_SYNCH_ID = "synchId";
        public static final String CN_USER_ID = "userId";

        /**
         * Follows the same rules as the other converters: id -1 is left out for AUTOINCREMENT, a
         * null timestamp becomes the current epoch milliseconds and a null synchId is generated.
         * title and data are NOT NULL in the schema, so a map without them fails on insert.
         */
        public static ContentValues getContentValues(Wrapper wrapper, int id, String synchId) {

            ContentValues cv = new ContentValues();
            Map<String, Object> data = wrapper.unwrap();
            if (id != -1) {
                cv.put(CN_ID, id);
            }
            cv.put(CN_APP_ID, (String)data.get(CN_APP_ID));
            cv.put(CN_DATA, (String)data.get(CN_DATA));
            cv.put(CN_ISSUE_ID, (Long)data.get(CN_ISSUE_ID));
            cv.put(CN_OBJECT_ID, (Long)data.get(CN_OBJECT_ID));
            cv.put(CN_TITLE, (String)data.get(CN_TITLE));
            cv.put(CN_USER_ID, (String)data.get(CN_USER_ID));
            Long timestamp = (Long)data.get(CN_TIMESTAMP);
            cv.put(CN_TIMESTAMP, timestamp!=null?timestamp:new Date().getTime());
            cv.put(CN_SYNCH_ID, synchId==null?VPUtilities.genSynchId():synchId);
            return cv;
        }

        /**
         * Reads all nine columns of the current row, including userId, with id as Integer and
         * issue and object ids as Long.
         */
        public static Map<String, Object> wrap(Cursor c) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(CN_APP_ID, c.getString(c.getColumnIndex(CN_APP_ID)));
            data.put(CN_DATA, c.getString(c.getColumnIndex(CN_DATA)));
            data.put(CN_ID, c.getInt(c.getColumnIndex(CN_ID)));
            data.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
            data.put(CN_OBJECT_ID, c.getLong(c.getColumnIndex(CN_OBJECT_ID)));
            data.put(CN_SYNCH_ID, c.getString(c.getColumnIndex(CN_SYNCH_ID)));
            data.put(CN_TIMESTAMP, c.getLong(c.getColumnIndex(CN_TIMESTAMP)));
            data.put(CN_TITLE, c.getString(c.getColumnIndex(CN_TITLE)));
            data.put(CN_USER_ID, c.getString(c.getColumnIndex(CN_USER_ID)));
            return data;
        }
    }

    /**
     * Columns of stored drawn paths: each row is one stroke on a page, ordered by sequence_number,
     * with color, alpha, thickness and its points kept as text.
     */
    public static class TablePath {

        public static final String TABLE_NAME = "path";

        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_PAGE_ID = "page_id";
        public static final String CN_SEQUENCE_NUMBER = "sequence_number";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_COLOR = "color";
        public static final String CN_ALPHA = "alpha";
        public static final String CN_THICKNESS = "thickness";
        public static final String CN_POINTS = "points";
        public static final String CN_SYNCH_ID = "synchId";
        public static final String CN_USER_ID = "userId";

        /**
         * Casts sequence number, color and alpha to Integer and thickness to Float. A null alpha
         * is written as an explicit NULL, which the NOT NULL column rejects; its DEFAULT 255
         * applies only when the column is left out. No timestamp is kept for paths.
         */
        public static ContentValues getContentValues(Wrapper wrapper, int id, String synchId) {
            ContentValues cv = new ContentValues();
            Map<String, Object> data = wrapper.unwrap();
            if (id != -1) {
                cv.put(CN_ID, id);
            }
            cv.put(CN_ISSUE_ID, (Long)data.get(CN_ISSUE_ID));
            cv.put(CN_PAGE_ID, (Long)data.get(CN_PAGE_ID));
            cv.put(CN_APP_ID, (String)data.get(CN_APP_ID));
            cv.put(CN_SEQUENCE_NUMBER, (Integer)data.get(CN_SEQUENCE_NUMBER));
            cv.put(CN_COLOR, (Integer)data.get(CN_COLOR));
            cv.put(CN_ALPHA, (Integer)data.get(CN_ALPHA));
            cv.put(CN_THICKNESS, (Float)data.get(CN_THICKNESS));
            cv.put(CN_POINTS, (String)data.get(CN_POINTS));
            cv.put(CN_SYNCH_ID, synchId==null?VPUtilities.genSynchId():synchId);
            return cv;
        }

        /**
         * Reads the current row back with the same value types getContentValues casts to, so
         * sequence number, color and alpha come back as Integer.
         */
        public static Map<String, Object> wrap(Cursor c) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(CN_ID, c.getInt(c.getColumnIndex(CN_ID)));
            data.put(CN_APP_ID, c.getString(c.getColumnIndex(CN_APP_ID)));
            data.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
            data.put(CN_PAGE_ID, c.getLong(c.getColumnIndex(CN_PAGE_ID)));
            data.put(CN_SEQUENCE_NUMBER, c.getInt(c.getColumnIndex(CN_SEQUENCE_NUMBER)));
            data.put(CN_THICKNESS, c.getFloat(c.getColumnIndex(CN_THICKNESS)));
            data.put(CN_COLOR, c.getInt(c.getColumnIndex(CN_COLOR)));
            data.put(CN_ALPHA, c.getInt(c.getColumnIndex(CN_ALPHA)));
            data.put(CN_POINTS, c.getString(c.getColumnIndex(CN_POINTS)));
            data.put(CN_SYNCH_ID, c.getString(c.getColumnIndex(CN_SYNCH_ID)));
            return data;
        }
    }

    /**
     * Columns for digitest records, each tied to an issue, page, area and object, with report and
     * result stored as text.
     */
    public static class TableDigitest {

        public static final String TABLE_NAME = "digitest";

        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_PAGE_ID = "page_id";
        public static final String CN_AREA_ID = "area_id";
        public static final String CN_OBJECT_ID = "obj_id";
        public static final String CN_APP_ID = "app_id";
        public static final String CN_REPORT = "report";
        public static final String CN_RESULT = "result";
        public static final String CN_TIMESTAMP = "timestamp";
        public static final String CN_SYNCH_ID = "synchId";
        public static final String CN_USER_ID = "userId";

        /**
         * Same id, timestamp and synchId defaults as TableNote.getContentValues, with area_id also
         * cast to Long.
         */
        public static ContentValues getContentValues(Wrapper wrapper, int id, String synchId) {
            ContentValues cv = new ContentValues();
            Map<String, Object> data = wrapper.unwrap();
            if (id != -1) {
                cv.put(CN_ID, id);
            }
            cv.put(CN_ISSUE_ID, (Long)data.get(CN_ISSUE_ID));
            cv.put(CN_PAGE_ID, (Long)data.get(CN_PAGE_ID));
            cv.put(CN_AREA_ID, (Long)data.get(CN_AREA_ID));
            cv.put(CN_OBJECT_ID, (Long)data.get(CN_OBJECT_ID));
            cv.put(CN_APP_ID, (String)data.get(CN_APP_ID));
            cv.put(CN_REPORT, (String)data.get(CN_REPORT));
            cv.put(CN_RESULT, (String)data.get(CN_RESULT));
            Long timestamp = (Long)data.get(CN_TIMESTAMP);
            cv.put(CN_TIMESTAMP, timestamp!=null?timestamp:new Date().getTime());
            cv.put(CN_SYNCH_ID, synchId==null?VPUtilities.genSynchId():synchId);
            return cv;
        }

        /**
         * Reads every column except userId from the current row, with id as Integer and the other
         * ids as Long.
         */
        public static Map<String, Object> wrap(Cursor c) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(CN_ID, c.getInt(c.getColumnIndex(CN_ID)));
            data.put(CN_ISSUE_ID, c.getLong(c.getColumnIndex(CN_ISSUE_ID)));
            data.put(CN_PAGE_ID, c.getLong(c.getColumnIndex(CN_PAGE_ID)));
            data.put(CN_AREA_ID, c.getLong(c.getColumnIndex(CN_AREA_ID)));
            data.put(CN_OBJECT_ID, c.getLong(c.getColumnIndex(CN_OBJECT_ID)));
            data.put(CN_APP_ID, c.getString(c.getColumnIndex(CN_APP_ID)));
            data.put(CN_REPORT, c.getString(c.getColumnIndex(CN_REPORT)));
            data.put(CN_RESULT, c.getString(c.getColumnIndex(CN_RESULT)));
            data.put(CN_TIMESTAMP, c.getLong(c.getColumnIndex(CN_TIMESTAMP)));
            data.put(CN_SYNCH_ID, c.getString(c.getColumnIndex(CN_SYNCH_ID)));
            return data;

        }
    }

    /**
     * Current bookmark_obj schema used by onCreate. The UNIQUE clause allows one bookmark per app,
     * issue, object and type; e.g. a second 'page' bookmark for the same object, issue and app
     * conflicts with the first.
     */
    private static final String CREATE_TABLE_BOOKMARK =
            "CREATE TABLE IF NOT EXISTS " + TableBookmark.TABLE_NAME + "(" +
                    TableBookmark.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    TableBookmark.CN_SYNCH_ID + " VARCHAR(255)," +
                    TableBookmark.CN_USER_ID +" VARCHAR(255)," +
                    TableBookmark.CN_ISSUE_ID +" INTEGER NOT NULL," +
                    TableBookmark.CN_OBJECT_ID +" INTEGER NOT NULL," +
                    TableBookmark.CN_BOOKMARK_TYPE + " VARCHAR(255) NOT NULL," +
                    TableBookmark.CN_APP_ID + " VARCHAR(255) NOT NULL," +
                    TableBookmark.CN_DATA + " TEXT," +
                    TableBookmark.CN_TIMESTAMP + " DATETIME, UNIQUE(" +
                    TableBookmark.CN_APP_ID + "," +
                    TableBookmark.CN_ISSUE_ID + "," +
                    TableBookmark.CN_OBJECT_ID + "," +
                    TableBookmark.CN_BOOKMARK_TYPE + ")" +
            ")";

    /**
     * Current note schema: type, display mode, content type and data are required, while positions
     * and timestamp may be null.
     */
    private static final String CREATE_TABLE_NOTE =
            "CREATE TABLE IF NOT EXISTS " + TableNote.TABLE_NAME + "(" +
                    TableNote.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    TableNote.CN_SYNCH_ID + " VARCHAR(255)," +
                    TableNote.CN_USER_ID + " VARCHAR(255)," +
                    TableNote.CN_ISSUE_ID + " INTEGER NOT NULL," +
                    TableNote.CN_OBJECT_ID + " INTEGER NOT NULL," +
                    TableNote.CN_NOTE_TYPE + " VARCHAR(255) NOT NULL," +
                    TableNote.CN_DISPLAY_MODE + " VARCHAR(255) NOT NULL," +
                    TableNote.CN_NOTE_CONTENT_TYPE + " VARCHAR(255) NOT NULL," +
                    TableNote.CN_APP_ID + " VARCHAR(255) NOT NULL," +
                    TableNote.CN_DATA + " TEXT NOT NULL," +
                    TableNote.CN_X + " FLOAT," +
                    TableNote.CN_Y + " FLOAT," +
                    TableNote.CN_NORM_X + " FLOAT," +
                    TableNote.CN_NORM_Y + " FLOAT," +
                    TableNote.CN_TIMESTAMP + " DATETIME" +
                    ")";

    /**
     * Current screen capture schema, which already includes synchId and userId that the version 10
     * form lacks.
     */
    private static final String CREATE_TABLE_SCREENCAPTURE =
            "CREATE TABLE IF NOT EXISTS " + TableScreenCapture.TABLE_NAME + "(" +
                    TableScreenCapture.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    TableScreenCapture.CN_SYNCH_ID + " VARCHAR(255)," +
                    TableScreenCapture.CN_USER_ID + " VARCHAR(255)," +
                    TableScreenCapture.CN_ISSUE_ID + " INTEGER NOT NULL," +
                    TableScreenCapture.CN_OBJECT_ID + " INTEGER NOT NULL," +
                    TableScreenCapture.CN_APP_ID + " VARCHAR(255) NOT NULL," +
                    TableScreenCapture.CN_DATA + " TEXT NOT NULL," +
                    TableScreenCapture.CN_TITLE + " TEXT NOT NULL," +
                    TableScreenCapture.CN_TIMESTAMP + " DATETIME" +
                    ")";

    /**
     * Current path schema. alpha must lie in 0..255, so 256 fails the CHECK, and UNIQUE(issue_id,
     * page_id, sequence_number) keeps one stroke per sequence position on an issue page.
     */
    private static final String CREATE_TABLE_PATH =
            "CREATE TABLE IF NOT EXISTS " + TablePath.TABLE_NAME + "(" +
                    TablePath.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    TablePath.CN_SYNCH_ID + " VARCHAR(255)," +
                    TablePath.CN_USER_ID  + " VARCHAR(255)," +
                    TablePath.CN_ISSUE_ID + " INTEGER NOT NULL," +
                    TablePath.CN_PAGE_ID + " INTEGER NOT NULL," +
                    TablePath.CN_SEQUENCE_NUMBER + " INTEGER NOT NULL," +
                    TablePath.CN_APP_ID + " VARCHAR(255) NOT NULL," +
                    TablePath.CN_THICKNESS + " FLOAT NOT NULL," +
                    TablePath.CN_COLOR + " INTEGER NOT NULL," +
                    TablePath.CN_ALPHA + " INTEGER CHECK(" +
                    TablePath.CN_ALPHA + ">=0 AND " + TablePath.CN_ALPHA + "<=255) NOT NULL DEFAULT 255," +
                    TablePath.CN_POINTS + " TEXT NOT NULL," +
                    "UNIQUE(" +
                    TablePath.CN_ISSUE_ID + "," +
                    TablePath.CN_PAGE_ID + "," +
                    TablePath.CN_SEQUENCE_NUMBER + ")" +
            ")";

    /**
     * Current digitest schema created by onCreate, including userId.
     */
    private static final String CREATE_TABLE_DIGITEST =
            "CREATE TABLE IF NOT EXISTS " + TableDigitest.TABLE_NAME + "(" +
                    TableDigitest.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    TableDigitest.CN_SYNCH_ID + " VARCHAR(255)," +
                    TableDigitest.CN_USER_ID + " VARCHAR(255)," +
                    TableDigitest.CN_ISSUE_ID + " INTEGER NOT NULL," +
                    TableDigitest.CN_PAGE_ID + " INTEGER NOT NULL," +
                    TableDigitest.CN_AREA_ID + " INTEGER NOT NULL," +
                    TableDigitest.CN_OBJECT_ID + " INTEGER NOT NULL," +
                    TableDigitest.CN_APP_ID + " VARCHAR(255) NOT NULL," +
                    TableDigitest.CN_REPORT + " TEXT NOT NULL," +
                    TableDigitest.CN_RESULT + " TEXT NOT NULL," +
                    TableDigitest.CN_TIMESTAMP + " DATETIME" +
            ")";

    /**
     * Highlight schema keyed by article_id without AUTOINCREMENT, so the article id supplied in
     * the map is the row key.
     */
    private static final String CREATE_TABLE_HIGHLIGHT =
            "CREATE TABLE IF NOT EXISTS " + TableHighlight.TABLE_NAME + "(" +
                    TableHighlight.CN_ARTICLE_ID + " INTEGER NOT NULL PRIMARY KEY," +
                    TableHighlight.CN_ISSUE_ID + " INTEGER NOT NULL," +
                    TableHighlight.CN_APP_ID + " VARCHAR(255) NOT NULL," +
                    TableHighlight.CN_SYNCH_ID + " VARCHAR(255)," +
                    TableHighlight.CN_USER_ID + " VARCHAR(255)," +
                    TableHighlight.CN_DATA + " TEXT NOT NULL" +
            ")";

    /**
     * Digitest schema without userId, created by the version 13 upgrade step just before
     * ALTER_TABLE_v13_DIGITEST adds that column; because of IF NOT EXISTS it does nothing when a
     * digitest table already exists.
     */
    private static final String CREATE_TABLE_DIGITEST_v13 =
            "CREATE TABLE IF NOT EXISTS " + TableDigitest.TABLE_NAME + "(" +
                    TableDigitest.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    TableDigitest.CN_SYNCH_ID + " VARCHAR(255)," +
                    TableDigitest.CN_ISSUE_ID + " INTEGER NOT NULL," +
                    TableDigitest.CN_PAGE_ID + " INTEGER NOT NULL," +
                    TableDigitest.CN_AREA_ID + " INTEGER NOT NULL," +
                    TableDigitest.CN_OBJECT_ID + " INTEGER NOT NULL," +
                    TableDigitest.CN_APP_ID + " VARCHAR(255) NOT NULL," +
                    TableDigitest.CN_REPORT + " TEXT NOT NULL," +
                    TableDigitest.CN_RESULT + " TEXT NOT NULL," +
                    TableDigitest.CN_TIMESTAMP + " DATETIME" +
                    ")";

    /**
     * Purchase tables are made only through onCreate, which onUpgrade also calls at its end, so
     * older files get them there.
     */
    private static final String CREATE_TABLE_PURCHASE_AUTH_ID =
            "CREATE TABLE IF NOT EXISTS " + TablePurchaseAuthId.TABLE_NAME + "(" +
                    TablePurchaseAuthId.CN_AUTH_ID + " VARCHAR(255) PRIMARY KEY NOT NULL" +
                    ");";

    private static final String CREATE_TABLE_PURCHASE_AUTHORIZATION =
            "CREATE TABLE IF NOT EXISTS " + TablePurchaseAuthorization.TABLE_NAME + "(" +
                    TablePurchaseAuthorization.CN_SKU + " VARCHAR(255) PRIMARY KEY NOT NULL, " +
                    TablePurchaseAuthorization.CN_AUTH_ID + " VARCHAR(255) NOT NULL" +
                    ");";

    /**
     * Bound page and bound article tables share one shape: an explicit integer id key, the issue
     * and the app id.
     */
    private static final String CREATE_TABLE_BINDED_PAGE =
            "CREATE TABLE  IF NOT EXISTS " + TableBindedPage.TABLE_NAME + "(" +
                    TableBindedPage.CN_ID + " INTEGER PRIMARY KEY NOT NULL, " +
                    TableBindedPage.CN_ISSUE_ID + " INTEGER NOT NULL ," +
                    TableBindedPage.CN_APP_ID + " VARCHAR(255) NOT NULL" +
                    ");";

    private static final String CREATE_TABLE_BINDED_ARTICLE =
            "CREATE TABLE  IF NOT EXISTS " + TableBindedArticle.TABLE_NAME + "(" +
                    TableBindedArticle.CN_ID + " INTEGER PRIMARY KEY NOT NULL, " +
                    TableBindedArticle.CN_ISSUE_ID + " INTEGER NOT NULL ," +
                    TableBindedArticle.CN_APP_ID + " VARCHAR(255) NOT NULL" +
                    ");";

    /**
     * Adds app_id to a table that predates it; '%1$s' is filled by String.format with the current
     * app id in onUpgrade, giving each existing row that app id. SQLite requires a non-null
     * default when a NOT NULL column is added this way.
     */
    private static final String ALTER_TABLE_BINDED_PAGE =
            "ALTER TABLE " + TableBindedPage.TABLE_NAME + " ADD COLUMN " + TableBindedPage.CN_APP_ID
                    + " VARCHAR(255) NOT NULL DEFAULT '%1$s';";

    private static final String ALTER_TABLE_BINDED_ARTICLE =
            "ALTER TABLE " + TableBindedArticle.TABLE_NAME + " ADD COLUMN " + TableBindedArticle.CN_APP_ID
                    + " VARCHAR(255) NOT NULL DEFAULT '%1$s';";

    /**
     * Same app_id addition for the legacy bookmark table, which must happen before the v6 block
     * copies app_id into bookmark_obj.
     */
    private static final String ALTER_TABLE_BOOKMARK_4 =
            "ALTER TABLE " + TableBookmark_V7.TABLE_NAME + " ADD COLUMN " + TableBookmark_V7.CN_APP_ID
            + " VARCHAR(255) NOT NULL DEFAULT '%1$s';";

    /**
     * Adds the nullable data column to the legacy bookmark table so MIGRATE_BOOKMARK_V8 has a data
     * column to select.
     */
    private static final String ALTER_TABLE_BOOKMARK_6 =
        "ALTER TABLE " + TableBookmark_V7.TABLE_NAME + " ADD COLUMN " + TableBookmark_V7.CN_DATA + " TEXT;";

    /**
     * This is the bookmark_obj schema as of version 8, without synchId and userId. The v12 and v13
     * ALTERs add those columns afterwards.
     */
    private static final String CREATE_TABLE_BOOKMARK_8 =
            "CREATE TABLE IF NOT EXISTS " + TableBookmark.TABLE_NAME + "(" +
                    TableBookmark.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    TableBookmark.CN_ISSUE_ID +" INTEGER NOT NULL," +
                    TableBookmark.CN_OBJECT_ID +" INTEGER NOT NULL," +
                    TableBookmark.CN_BOOKMARK_TYPE + " VARCHAR(255) NOT NULL," +
                    TableBookmark.CN_APP_ID + " VARCHAR(255) NOT NULL," +
                    TableBookmark.CN_DATA + " TEXT," +
                    TableBookmark.CN_TIMESTAMP + " DATETIME, UNIQUE(" +
                    TableBookmark.CN_APP_ID + "," +
                    TableBookmark.CN_ISSUE_ID + "," +
                    TableBookmark.CN_OBJECT_ID + "," +
                    TableBookmark.CN_BOOKMARK_TYPE + ")" +
            ")";

    /**
     * Adds isVocalnote to the pre-version-10 note table, where MIGRATE_NOTES_V10 reads it to set
     * content_type.
     */
    private static final String ALTER_TABLE_NOTES =
        "ALTER TABLE " + TableNote.TABLE_NAME + " ADD COLUMN " + TableNote.CN_ISVOCALNOTE + " BOOLEAN;";

    /**
     * Screen capture schema as of version 10, without synchId and userId; the v12 and v13 ALTERs
     * add those afterwards, and they would fail on a duplicate column name if this statement
     * already had them.
     */
    private static final String CREATE_TABLE_SCREENCAPTURE_10 =
            "CREATE TABLE IF NOT EXISTS " + TableScreenCapture.TABLE_NAME + "(" +
                    TableScreenCapture.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    TableScreenCapture.CN_ISSUE_ID + " INTEGER NOT NULL," +
                    TableScreenCapture.CN_OBJECT_ID + " INTEGER NOT NULL," +
                    TableScreenCapture.CN_APP_ID + " VARCHAR(255) NOT NULL," +
                    TableScreenCapture.CN_DATA + " TEXT NOT NULL," +
                    TableScreenCapture.CN_TITLE + " TEXT NOT NULL," +
                    TableScreenCapture.CN_TIMESTAMP + " DATETIME" +
                    ")";

    /**
     * Note schema as of version 10, the target of MIGRATE_NOTES_V10. Its column order matters
     * because that INSERT lists no columns and fills them by position; synchId and userId are
     * added later by the v12 and v13 ALTERs.
     */
    private static final String CREATE_TABLE_NOTE_10 =
        "CREATE TABLE IF NOT EXISTS " + TableNote.TABLE_NAME + "(" +
            TableNote.CN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
            TableNote.CN_ISSUE_ID + " INTEGER NOT NULL," +
            TableNote.CN_OBJECT_ID + " INTEGER NOT NULL," +
            TableNote.CN_NOTE_TYPE + " VARCHAR(255) NOT NULL," +
            TableNote.CN_DISPLAY_MODE + " VARCHAR(255) NOT NULL," +
            TableNote.CN_NOTE_CONTENT_TYPE + " VARCHAR(255) NOT NULL," +
            TableNote.CN_APP_ID + " VARCHAR(255) NOT NULL," +
            TableNote.CN_DATA + " TEXT NOT NULL," +
            TableNote.CN_X + " FLOAT," +
            TableNote.CN_Y + " FLOAT," +
            TableNote.CN_NORM_X + " FLOAT," +
            TableNote.CN_NORM_Y + " FLOAT," +
            TableNote.CN_TIMESTAMP + " DATETIME" +
            ")";

    /**
     * Moves the old note table aside so CREATE_TABLE_NOTE_10 can build a fresh table under the
     * name note; without the rename its IF NOT EXISTS would keep the old table.
     */
    private static final String RENAME_NOTES_TO_OLD =
            "ALTER TABLE " + TableNote.TABLE_NAME + " RENAME TO " + TableNote.TABLE_NAME_V9 + ";";

    /**
     * Copies each note_v9 row into the version 10 note table by position: null for id lets
     * AUTOINCREMENT assign new ids, and the 13 selected values line up with the 13 columns of
     * CREATE_TABLE_NOTE_10. An old type equal to the PUNCTUAL display-mode value becomes a PAGE
     * note shown PUNCTUAL; any other type is kept and shown FLOAT. isVocalnote equal to '1' gives
     * AUDIO content, anything else, NULL included, gives TEXT.
     */
    private static final String MIGRATE_NOTES_V10 =
        "INSERT INTO " + TableNote.TABLE_NAME + " SELECT null," +
            TableNote.CN_ISSUE_ID + "," +
            TableNote.CN_OBJECT_ID + "," +
            "CASE WHEN " + TableNote.CN_NOTE_TYPE + "='" + NoteDisplayMode.PUNCTUAL.getValue() + "'" +
                " THEN '" + NoteType.PAGE.getValue() + "'" +
                " ELSE " + TableNote.CN_NOTE_TYPE + " " +
                "END AS " + TableNote.CN_NOTE_TYPE + "," +
            "CASE WHEN " + TableNote.CN_NOTE_TYPE + "='" + NoteDisplayMode.PUNCTUAL.getValue() + "'" +
                " THEN '" + NoteDisplayMode.PUNCTUAL.getValue() + "'" +
                " ELSE '" + NoteDisplayMode.FLOAT.getValue() + "'"
                + " END AS " + TableNote.CN_DISPLAY_MODE + "," +
            "CASE WHEN " + TableNote.CN_ISVOCALNOTE + "='1'" +
                " THEN '" + NoteContentType.AUDIO.getValue() + "'" +
                " ELSE '" + NoteContentType.TEXT.getValue() +"'"+
                " END AS " + TableNote.CN_NOTE_CONTENT_TYPE + "," +
            TableNote.CN_APP_ID + ","+
            TableNote.CN_DATA + "," +
            TableNote.CN_X + "," +
            TableNote.CN_Y + "," +
            TableNote.CN_NORM_X + "," +
            TableNote.CN_NORM_Y + "," +
            TableNote.CN_TIMESTAMP +
        " FROM " + TableNote.TABLE_NAME_V9;

    /**
     * Copies each legacy bookmark row into bookmark_obj as a 'page' bookmark whose obj_id is the
     * old page_id, matching the seven columns of CREATE_TABLE_BOOKMARK_8 by position. The
     * timestamp literal comes from new Date().getTime() when this class is initialized, so all
     * copied rows share that value. Two legacy rows with the same app, issue and page would both
     * map onto one UNIQUE key of bookmark_obj, and the insert is then aborted.
     */
    private static final String MIGRATE_BOOKMARK_V8 =
            "INSERT INTO " + TableBookmark.TABLE_NAME + " SELECT null as " + TableBookmark.CN_ID + "," +
                    TableBookmark_V7.CN_ISSUE_ID + " as " + TableBookmark.CN_ISSUE_ID + "," +
                    TableBookmark_V7.CN_PAGE_ID + " as " + TableBookmark.CN_OBJECT_ID +
                    ", 'page' as " + TableBookmark.CN_BOOKMARK_TYPE + "," +
                    TableBookmark_V7.CN_APP_ID + " as " + TableBookmark.CN_APP_ID + "," +
                    TableBookmark_V7.CN_DATA + " as " + TableBookmark.CN_DATA + ", '" +
                    new Date().getTime() + "' as " + TableBookmark.CN_TIMESTAMP +
                    " FROM " + TableBookmark_V7.TABLE_NAME + ";";

    /**
     * Version 12 step: adds a nullable synchId to the five tables altered below, bookmark_obj,
     * highlight, path, note and screencapture.
     */
    private static final String ALTER_TABLE_v12_BOOKMARK =
            "ALTER TABLE " + TableBookmark.TABLE_NAME + " ADD COLUMN " + TableBookmark.CN_SYNCH_ID +
            " VARCHAR(255);";

    private static final String ALTER_TABLE_v12_HIGHLIGHT =
            "ALTER TABLE " + TableHighlight.TABLE_NAME + " ADD COLUMN " + TableHighlight.CN_SYNCH_ID +
                    " VARCHAR(255);";

    private static final String ALTER_TABLE_v12_PATH =
            "ALTER TABLE " + TablePath.TABLE_NAME + " ADD COLUMN " + TablePath.CN_SYNCH_ID +
                    " VARCHAR(255);";

    private static final String ALTER_TABLE_v12_NOTE =
            "ALTER TABLE " + TableNote.TABLE_NAME + " ADD COLUMN " + TableNote.CN_SYNCH_ID +
                    " VARCHAR(255);";

    private static final String ALTER_TABLE_v12_SCREEN_CAPTURE =
            "ALTER TABLE " + TableScreenCapture.TABLE_NAME + " ADD COLUMN " + TableScreenCapture.CN_SYNCH_ID +
                    " VARCHAR(255);";

    /**
     * Version 13 step: adds a nullable userId to the same five tables and to digitest.
     */
    private static final String ALTER_TABLE_v13_BOOKMARK =
            "ALTER TABLE " + TableBookmark.TABLE_NAME + " ADD COLUMN " + TableBookmark.CN_USER_ID +
            " VARCHAR(255);";

    private static final String ALTER_TABLE_v13_HIGHLIGHT =
            "ALTER TABLE " + TableHighlight.TABLE_NAME + " ADD COLUMN " + TableHighlight.CN_USER_ID +
                    " VARCHAR(255);";

    private static final String ALTER_TABLE_v13_PATH =
            "ALTER TABLE " + TablePath.TABLE_NAME + " ADD COLUMN " + TablePath.CN_USER_ID +
                    " VARCHAR(255);";

    private static final String ALTER_TABLE_v13_NOTE =
            "ALTER TABLE " + TableNote.TABLE_NAME + " ADD COLUMN " + TableNote.CN_USER_ID +
                    " VARCHAR(255);";

    private static final String ALTER_TABLE_v13_SCREEN_CAPTURE =
            "ALTER TABLE " + TableScreenCapture.TABLE_NAME + " ADD COLUMN " + TableScreenCapture.CN_USER_ID +
                    " VARCHAR(255);";

    private static final String ALTER_TABLE_v13_DIGITEST =
            "ALTER TABLE " + TableDigitest.TABLE_NAME + " ADD COLUMN " + TableDigitest.CN_USER_ID +
                    " VARCHAR(255);";

    /**
     * Shared helper returned by getInstance; close resets it to null so the next call builds a new
     * one.
     */
    private static ApplicationUtilsDBHelper mInstance;

    /**
     * Cached file manager and the path the current instance was built for; getInstance compares
     * that path with what the file manager reports now.
     */
    private static IFileManager mFileManager;
    private static String dbPath;

    static {
        // Runs when the class is loaded, so VPApplication and its file manager must already exist
        // at that point.
        mFileManager = VPApplication.getInstance().getFileManager();
        dbPath = mFileManager.getApplicationDescriptorDatabase().getAbsolutePath();
    }

    /**
     * Returns the shared helper, building a new one on first use or when the file manager now
     * reports a different database path than dbPath. dbPath is refreshed first because the private
     * constructor passes that static field to SQLiteOpenHelper. synchronized keeps two threads
     * from building two helpers at the same time.
     */
    public static synchronized ApplicationUtilsDBHelper getInstance() {
        if (mInstance == null || !dbPath.equals(mFileManager.getApplicationDescriptorDatabase().getAbsolutePath())) {
            dbPath = VPApplication.getInstance().getFileManager().getApplicationDescriptorDatabase().getAbsolutePath();
            mInstance = new ApplicationUtilsDBHelper();
        }
        return mInstance;
    }

    private ApplicationUtilsDBHelper() {
        // The absolute path serves as the database name, so SQLiteOpenHelper opens that file; no
        // database is opened until one is first requested from the helper, and that is when
        // onCreate or onUpgrade runs.
        super(VPApplication.getInstance(), dbPath, null, DB_VERSION);
        log.debug("created new instance of ApplicationUtilsDBHelper: " + dbPath);
    }

    /**
     * Closes the open database and clears mInstance, so a later getInstance returns a fresh helper
     * rather than this closed one.
     */
    @Override
    public synchronized void close() {
        super.close();
        mInstance = null;
    }

    /**
     * Creates every table with its current schema. Each statement uses IF NOT EXISTS, so onUpgrade
     * can call this method afterwards to add only the tables an older file lacks without touching
     * the existing ones.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        log.info("creating new db");
        db.execSQL(CREATE_TABLE_BOOKMARK);

        db.execSQL(CREATE_TABLE_PURCHASE_AUTH_ID);
        db.execSQL(CREATE_TABLE_PURCHASE_AUTHORIZATION);
        db.execSQL(CREATE_TABLE_BINDED_PAGE);
        db.execSQL(CREATE_TABLE_BINDED_ARTICLE);
        db.execSQL(CREATE_TABLE_PATH);

        db.execSQL(CREATE_TABLE_NOTE);
        db.execSQL(CREATE_TABLE_SCREENCAPTURE);
        db.execSQL(CREATE_TABLE_DIGITEST);
        db.execSQL(CREATE_TABLE_HIGHLIGHT);

       
        
    }

    /**
     * Applies every upgrade step whose threshold is at or above oldVersion, in ascending order,
     * since the blocks are separate ifs rather than else-ifs. For example oldVersion 9 runs the
     * note rebuild, the screen capture table, the v12 and v13 column additions and then onCreate,
     * while oldVersion 12 runs only the v13 block and onCreate. newVersion is only logged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        log.error("upgrade db from " + oldVersion + " version to " + newVersion + " version");



        if (oldVersion <= 4) {

            // The current app id becomes the app_id of each row that existed before that column
            // was added.
            String defaultAppId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();

            db.execSQL(String.format(ALTER_TABLE_BINDED_ARTICLE, defaultAppId));
            db.execSQL(String.format(ALTER_TABLE_BINDED_PAGE, defaultAppId));

            db.execSQL(String.format(ALTER_TABLE_BOOKMARK_4, defaultAppId));

        }

        // Comes after the version 4 block, whose app_id column the bookmark copy selects; the data
        // column is added here before migrateBookmarks selects it too.
        if (oldVersion <= 6) {

            db.execSQL(ALTER_TABLE_BOOKMARK_6);
            migrateBookmarks(db);

        }

        // Runs before the version 9 block, whose note migration reads isVocalnote.
        if (oldVersion <= 8) {

            db.execSQL(ALTER_TABLE_NOTES);

        }

        // For files at version 9 or lower, notes are rebuilt into the version 10 schema, and the
        // later blocks then add synchId and userId to the rebuilt table.
        if (oldVersion <= 9) {

            // note table upgrade after old table renaming
            db.execSQL(RENAME_NOTES_TO_OLD);
            migrateNotes(db);

        }

        // Creates the screen capture table in its version 10 form for files below version 11, so
        // the following v12 and v13 ALTERs can add their columns; an existing table is left as is.
        if (oldVersion <= 10) {

            db.execSQL(CREATE_TABLE_SCREENCAPTURE_10);

        }

        if (oldVersion <= 11) {

            db.execSQL(ALTER_TABLE_v12_BOOKMARK);
            db.execSQL(ALTER_TABLE_v12_PATH);
            db.execSQL(ALTER_TABLE_v12_HIGHLIGHT);
            db.execSQL(ALTER_TABLE_v12_NOTE);
            db.execSQL(ALTER_TABLE_v12_SCREEN_CAPTURE);

        }

        // With DB_VERSION at 14, this covers stored versions 12 and 13 as well as all older ones.
        // digitest is created in its pre-userId form first so the userId ALTER has a table to act
        // on.
        if (oldVersion <= 13) {
            db.execSQL(ALTER_TABLE_v13_BOOKMARK);
            db.execSQL(ALTER_TABLE_v13_PATH);
            db.execSQL(ALTER_TABLE_v13_HIGHLIGHT);
            db.execSQL(ALTER_TABLE_v13_NOTE);
            db.execSQL(ALTER_TABLE_v13_SCREEN_CAPTURE);

            db.execSQL(CREATE_TABLE_DIGITEST_v13);
            db.execSQL(ALTER_TABLE_v13_DIGITEST);
        }

        // Creates any current-schema table the file still lacks, such as a purchase, bound-item,
        // path or highlight table not made by the steps above; tables that exist keep the columns
        // those steps gave them.
        onCreate(db);

    }

    /**
     * Builds bookmark_obj in its version 8 form and copies the legacy bookmark rows into it; the
     * legacy table stays in place. onUpgrade calls it once the data column exists.
     */
    private void migrateBookmarks(SQLiteDatabase db) {

        log.info("migration from bookmark to bookmark_obj");
        db.execSQL(CREATE_TABLE_BOOKMARK_8);
        db.execSQL(MIGRATE_BOOKMARK_V8);
        log.info("migration done");

    }

    /**
     * Copies notes from note_v9 into the new note table: punctual notes become page notes with punctual display
     * mode, the others get float display mode, and isVocalnote is translated into the note content type.
     */
    private void migrateNotes(SQLiteDatabase db) {

        log.error("migration from note_v9 to note");
        // Must run after the rename in onUpgrade, when the name note is free; otherwise IF NOT
        // EXISTS would leave the old table in place.
        db.execSQL(CREATE_TABLE_NOTE_10);
        // Positional copy, so it depends on the column order of CREATE_TABLE_NOTE_10 staying as
        // written.
        db.execSQL(MIGRATE_NOTES_V10);
        log.info("migration done");

    }

}
