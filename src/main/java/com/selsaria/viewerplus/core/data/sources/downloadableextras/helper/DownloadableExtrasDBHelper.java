/*
 * Opens a per-issue SQLite database at the path the file manager gives for the issue id, and names
 * a page table and a file table for queries against it. onCreate and onUpgrade are empty, so this
 * helper never builds tables; the schema must already be in the file.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;

public class DownloadableExtrasDBHelper extends SQLiteOpenHelper {

    private static Logger log = LoggerFactory.getLogger(DownloadableExtrasDBHelper.class);

    // Create Table Page
    public static class TablePage {
        public static final String TABLE_NAME = "page";
        // Columns
        public static final String CN_PAGE_POSITION = "position";
        public static final String CN_DIMENSION = "dimension";
    }

    // Create Table File
    public static class TableFile {
        public static final String TABLE_NAME = "file";
        // Columns
        public static final String CN_PAGE_POSITION = "page_position";
        public static final String CN_NAME = "name";
    }

    public DownloadableExtrasDBHelper(Context context, Long issueId) {
        // The path is resolved inside the super call because a constructor must call super first.
        // With version 1, a file whose user version is 0 gets the empty onCreate and is then
        // stamped 1, with its contents left as they were.
        super(context, VPApplication.getInstance().getFileManager().getDownloadableExtrasDatabase(issueId).getAbsolutePath(), null, 1);
        log.debug("create new instance of IssueDBHelper for issueId: " + issueId);
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
