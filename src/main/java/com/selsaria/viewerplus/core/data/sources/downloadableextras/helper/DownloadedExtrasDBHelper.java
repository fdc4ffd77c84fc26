/*
 * Owns a per-issue SQLite database of downloaded extra files, one row per file with an id, a name
 * and a page position, stored at the path the file manager gives for the issue id. The first open
 * runs onCreate, which creates the file table. onUpgrade only reruns that statement, so raising
 * the version adds the table if it is missing but never alters or drops an existing one.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;

public class DownloadedExtrasDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on files stamped with a lower version.
     */
    private static final int DB_VERSION = 1;

    /**
     * The text id is the primary key, so inserting a second row with the same id fails. Name and
     * page_position must both be present.
     */
    private static final String CREATE_TABLE_FILE = "CREATE TABLE IF NOT EXISTS file("
            + "id VARCHAR(255) PRIMARY KEY NOT NULL,"
            + "name VARCHAR(255) NOT NULL,"
            + "page_position INTEGER NOT NULL);";

    public static class TableFile {
        public static final String TABLE_NAME = "file";
        // Columns
        public static final String CN_ID = "id";
        public static final String CN_NAME = "name";
        public static final String CN_PAGE_POSITION = "page_position";
    }

    private static Logger log = LoggerFactory.getLogger(DownloadedExtrasDBHelper.class);

    public DownloadedExtrasDBHelper(Context context, Long issueId) {
        super(context, VPApplication.getInstance().getFileManager().getDownloadedExtrasDatabase(issueId).getAbsolutePath(), null, DB_VERSION);
        log.debug("create new instance of DownloadedExtrasDBHelper for issueId: " + issueId + ", dbPath: " + VPApplication.getInstance().getFileManager().getDownloadedExtrasDatabase(issueId).getAbsolutePath());
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        log.info("creating new db");
        db.execSQL(CREATE_TABLE_FILE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because CREATE uses IF NOT EXISTS, this does nothing on a database that already has the
        // file table. Column changes need their own statements here.
        onCreate(db);
    }
}
