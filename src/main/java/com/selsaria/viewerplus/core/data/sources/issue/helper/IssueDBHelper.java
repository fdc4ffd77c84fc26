/*
 * Opens a per-issue descriptor SQLite database at the path the file manager gives for the issue
 * id. It publishes the table and column names used to query pages, sections, articles, extra
 * content, areas and an article-to-page link. Page, section and article rows carry an issue_id.
 * Extra content and area rows carry a page_id, extra content also has an area_id, and article_page
 * pairs article ids with page ids. onCreate and onUpgrade are empty, so the tables must already
 * exist in the file and the helper only opens it.
 */
package com.selsaria.viewerplus.core.data.sources.issue.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;

public class IssueDBHelper extends SQLiteOpenHelper {

    /**
     * These classes hold only names, with no DDL, so each constant must match a column already
     * stored in the file; a mismatch surfaces only as a query error at run time.
     */
    public static class TablePage {
        public static final String TABLE_NAME = "page";
        // Columns
        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_POSITION = "position";
        public static final String CN_LABEL = "label";
        public static final String CN_PREVIEW = "preview";
        public static final String CN_WIDTH = "width";
        public static final String CN_HEIGHT = "height";
        public static final String CN_RASTER = "raster";
    }

    // Create Table Section
    public static class TableSection {
        public static final String TABLE_NAME = "section";
        // Columns
        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_POSITION = "position";
        public static final String CN_NAME = "name";
    }

    // Create Table Extra Content
    public static class TableExtraContent {
        public static final String TABLE_NAME = "extra_content";
        // Columns
        public static final String CN_PAGE_ID = "page_id";
        public static final String CN_TYPE = "type";
        public static final String CN_TITLE = "title";
        public static final String CN_CAPTION = "caption";
        public static final String CN_ICON = "icon";
        public static final String CN_VIEW_MODE = "view_mode";
        public static final String CN_EMBEDDED = "embedded";
        public static final String CN_RESTRICTED = "restricted";
        public static final String CN_GROUP_ID = "group_id";
        public static final String CN_DEFINITION = "definition";
        public static final String CN_AREA_ID = "area_id";
    }

    // Create Table Article
    public static class TableArticle {
        public static final String TABLE_NAME = "article";
        // Columns
        public static final String CN_ID = "id";
        public static final String CN_ISSUE_ID = "issue_id";
        public static final String CN_SECTION_ID = "section_id";
        public static final String CN_TYPE = "type";
        public static final String CN_TITLE = "title";
        public static final String CN_AUTHOR = "author";
        public static final String CN_TEASER = "teaser";
        public static final String CN_SUMMARY = "summary";
    }

    // Create Table Area
    public static class TableArea {
        public static final String TABLE_NAME = "area";
        // Columns
        public static final String CN_AREA_ID = "area_id";
        public static final String CN_PAGE_ID = "page_id";
        public static final String CN_X = "x";
        public static final String CN_Y = "y";
        public static final String CN_X_NORM = "x_norm";
        public static final String CN_Y_NORM = "y_norm";
        public static final String CN_WIDTH = "width";
        public static final String CN_HEIGHT = "height";
        public static final String CN_TYPE = "type";
    }

    // Create Table ArticlePage
    public static class TableArticlePage {
        /**
         * Holds article_id and page_id pairs, the shape of a many-to-many link between articles
         * and pages.
         */
        public static final String TABLE_NAME = "article_page";
        // Columns
        public static final String CN_ARTICLE_ID = "article_id";
        public static final String CN_PAGE_ID = "page_id";
    }

    private static Logger log = LoggerFactory.getLogger(IssueDBHelper.class);

    public IssueDBHelper(Context context, Long issueId) {
        // Version 1 with empty hooks means a file stamped 0 only gets its version set to 1. A file
        // stamped above 1 reaches onDowngrade, whose SQLiteOpenHelper default throws.
        super(context, VPApplication.getInstance().getFileManager().getIssueDescriptorDatabase(issueId).getAbsolutePath(), null, 1);
        log.debug("create new instance of IssueDBHelper for issueId: " + issueId);
    }

    @Override
    public void close() {
        // Closes any database this helper opened. SQLiteDatabase objects obtained from it must not
        // be used afterwards.
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
