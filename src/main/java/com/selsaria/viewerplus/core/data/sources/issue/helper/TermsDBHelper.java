/*
 * Opens a per-issue terms SQLite database at the path the file manager gives for the issue id. It
 * names a term table holding a type and a name, and three link tables. These tie a term to a page
 * region given by x, y, width and height, to an article with a score, and to an extra content
 * item. Instances come from getHelper, which builds a new helper on each call; its synchronized
 * modifier only serializes those calls and shares no instance. onCreate and onUpgrade are empty,
 * so the schema must already be in the file.
 */
package com.selsaria.viewerplus.core.data.sources.issue.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;

public class TermsDBHelper extends SQLiteOpenHelper {

    public static class TableTerm {
        public static final String TABLE_NAME = "term";
        // Columns
        public static final String CN_ID = "id";
        public static final String CN_TYPE = "type";
        public static final String CN_NAME = "name";
    }

    public static class TablePageTerm {
        public static final String TABLE_NAME = "page_term";
        // Columns
        public static final String CN_TERM_ID = "term_id";
        public static final String CN_PAGE_ID = "page_id";
        public static final String CN_X = "x";
        public static final String CN_Y = "y";
        public static final String CN_WIDTH = "width";
        public static final String CN_HEIGHT = "height";
    }

    public static class TableArticleTerm {
        public static final String TABLE_NAME = "article_term";
        // Columns
        public static final String CN_TERM_ID = "term_id";
        public static final String CN_ARTICLE_ID = "article_id";
        public static final String CN_SCORE = "score";
    }

    public static class TableContentTerm {
        public static final String TABLE_NAME = "content_term";
        // Columns
        public static final String CN_TERM_ID = "term_id";
        public static final String CN_EXTRA_CONTENT_ID = "extra_content_id";
    }

    private long issueId;
    private static Logger log = LoggerFactory.getLogger(TermsDBHelper.class);

    /**
     * Private, so getHelper is the only way to obtain an instance.
     */
    private TermsDBHelper(Context context, Long issueId) {
        super(context, VPApplication.getInstance().getFileManager().getIssueTermsDatabase(issueId).getAbsolutePath(), null, 1);
        log.info("Opening Database: " + VPApplication.getInstance().getFileManager().getIssueTermsDatabase(issueId).getAbsolutePath());
    }

    public static synchronized TermsDBHelper getHelper(Context context, Long issueId) {
        return new TermsDBHelper(context, issueId);
    }

    @Override
    public void close() {
        // super.close runs first, so the debug line is written only after the database has been
        // closed.
        super.close();
        log.debug("Called close method");
    }

    public Long getIssueId() {
        return issueId;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
