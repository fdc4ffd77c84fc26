/*
 * Stores a reader's per-issue data in SQLite tables reached through ApplicationUtilsDBHelper:
 * bound pages and articles, bookmarks, drawn paths, notes, highlights, screen captures, digitest
 * records and purchase authorizations. Most methods follow one pattern. Each gets a database from
 * the helper, runs a single insert, update, delete or raw query, and closes the database again.
 * Write methods build ContentValues from the map a wrapper's unwrap() returns. Read methods copy
 * each cursor row into a String-keyed map and pass it to the matching wrapper constructor. Read
 * paths swallow SQLException, so a failed query returns the same empty list, map or null as a
 * query that matched nothing. The issue-level listings resolve stored ids through IssueDataSource
 * or CatalogDataSource.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.sources.applicationutils.helper.ApplicationUtilsDBHelper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces.IApplicationUtilsDataSource;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.BookmarkWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.DigitestWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.HighLightWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.NoteWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.PathWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.ScreenCaptureWrapper;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IDigitest;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlight;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IPath;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IScreenCapture;
import com.selsaria.viewerplus.core.data.sources.catalog.CatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Raccoglie tutti i dati relativi a utilizzi avanzati da parte dell'utente
 * (annotazioni, evidenziazioni, bookmark, ecc.). Se è cambiato l'id di una
 * issue, le informazioni di tutte le tabelle di applicationutils relative a
 * quella issue potrebbero essere perse
 * 
 * @see ApplicationUtilsDBHelper
 * 
 */
public class ApplicationUtilsDataSourceBkp implements
		IApplicationUtilsDataSource {

	/** Flag for debug */
	private static final boolean DEBUG = true;
	/** Log utility */
	private static final Logger log = LoggerFactory
			.getLogger(ApplicationUtilsDataSourceBkp.class);

	/**
	 * Lazily created singleton returned by getInstance. The object keeps no per-call state,
	 * because each method gets its database from the helper itself.
	 */
	private static ApplicationUtilsDataSourceBkp mInstance = null;

	/**
	 * Column names, used in two roles: as ContentValues keys when writing rows, and as keys of the
	 * maps that wrappers build and return from unwrap(). A rename here changes both the column
	 * written and the map key read, so it must agree with the helper's schema and with the wrapper
	 * classes.
	 */
	private static final String ISSUE_ID = "issue_id";
	private static final String APP_ID = "app_id";
	private static final String AREA_ID = "area_id";
	private static final String ID = "id";
	private static final String TYPE = "type";
	private static final String DATA = "data";
	private static final String OBJ_ID = "obj_id";
	private static final String TIMESTAMP = "timestamp";
	private static final String SYNCH_ID = "synchId";
	private static final String SKU = "sku";
	private static final String AUTH_ID = "auth_id";
	private static final String PAGE_ID = "page_id";
	private static final String SEQUENCE_NUMBER = "sequence_number";
	private static final String COLOR_PATH = "color";
	private static final String ALPHA = "alpha";
	private static final String THICKNESS = "thickness";
	private static final String POINTS = "points";
	private static final String ARTICLE_ID = "article_id";
	private static final String CONTENT_TYPE = "content_type";
	private static final String DISPLAY_MODE = "display_mode";
	private static final String NORM_X = "norm_x";
	private static final String NORM_Y = "norm_y";
	private static final String USER_ID = "userId";
	private static final String X = "x";
	private static final String Y = "y";
	private static final String RESULT = "result";
	private static final String TITLE = "title";
	private static final String REPORT = "report";

	/** Bookmark type used for pages */
	private static final String PAGE_TYPE = "page";

	// table names
	private static final String BINDED_PAGE_TABLE_NAME = "binded_page";
	/**
	 * Table names used by the insert, update and delete calls. The raw SELECT strings further down
	 * spell the table names out literally rather than building them from these constants, so
	 * renaming a table means editing both places.
	 */
	private static final String BINDED_ARTICLE_TABLE_NAME = "binded_article";
	private static final String BOOKMARK_TABLE_NAME = "bookmark_obj";
	private static final String PURCHASE_AUTHORIZATION_TABLE_NAME = "purchase_authorization";
	private static final String PURCHASE_AUTHORIZATION_ID_TABLE_NAME = "purchase_auth_id";
	private static final String PATH_TABLE_NAME = "path";
	private static final String NOTE_TABLE_NAME = "note";
	private static final String HIGHLIGHT_TABLE_NAME = "highlight";
	private static final String SCREENCAPTURE_TABLE_NAME = "screencapture";
	private static final String DIGESTIT_TABLE_NAME = "digitest";

	/**
	 * Shared by both deletes in deletePurchaseAuthorizations, which relies on both authorization
	 * tables having an auth_id column.
	 */
	private static final String AUTHORIZATIONS_WHERE_ID_SQL = AUTH_ID + "=?;";
	/**
	 * Matches by issue only and sorts by obj_id and then newest timestamp first, so the rows for
	 * one object arrive together.
	 */
	private static final String DIGITEST_WHERE_ISSUE_ID_SQL = ISSUE_ID
			+ "=? ORDER BY obj_id," + TIMESTAMP + " DESC;";
	/**
	 * Condition to search a {@link IBookmark} by the id
	 */
	private static final String BOOKMARK_WHERE_ID_SQL = ID + "=?;";

	/**
	 * Expects three selection arguments in the order issue id, object id, type.
	 * deleteBookmark(Object, Object, String) passes them in that order.
	 */
	private static final String BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL = ISSUE_ID
			+ "=? AND obj_id=? AND type=?;";
	/**
	 * Condition to search a {@link IBookmark} by issue id and type
	 */
	private static final String BOOKMARK_WHERE_TYPE_SQL = ISSUE_ID
			+ "=? AND type=?;";
	/**
	 * Condition to search a {@link IScreenCapture} by the id
	 */
	private static final String SCREEN_CAPTURE_WHERE_ID_SQL = ID + "=?;";
	/**
	 * Condition to search a {@link IScreenCapture} by the issue_id
	 */
	private static final String SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL = ISSUE_ID
			+ "=? ORDER BY obj_id," + TIMESTAMP + " DESC;";
	/**
	 * Condition to search a {@link INote} by the id
	 */
	private static final String NOTE_WHERE_ID_SQL = ID + "=?;";
	/**
	 * Condition to search a {@link INote} by the id of the issue and the type
	 */
	private static final String NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL = ISSUE_ID
			+ "=? AND " + TYPE + "=? ORDER BY obj_id," + TIMESTAMP + " DESC;";
	/**
	 * Condition to search a {@link INote} by the id of the issue and the
	 * display mode
	 */
	private static final String NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL = ISSUE_ID
			+ "=? AND " + DISPLAY_MODE + "=? ORDER BY obj_id," + TIMESTAMP
			+ " DESC;";
	/**
	 * Condition to search a {@link IHighlight} by the issue code
	 */
	private static final String HIGHLIGHT_WHERE_ISSUE_ID_SQL = ISSUE_ID
			+ "=?;";

	/**
	 * Condition to search a {@link IHighlight} by the article code
	 */
	private static final String HIGHLIGHT_WHERE_ARTICLE_ID_SQL = ARTICLE_ID
			+ "=?;";
	/**
	 * The argument order is article id first and issue id second, the reverse of most other
	 * two-argument conditions here.
	 */
	private static final String HIGHLIGHT_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL = ARTICLE_ID
			+ "=? AND " + ISSUE_ID + "=?;";
	/**
	 * Condition to search a {@link IPath} by the issue and the page id
	 */
	private static final String DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL = ISSUE_ID
			+ "=? AND " + PAGE_ID + "=? ;";
	/**
	 * Condition to search a {@link IPath} by the issue
	 */
	private static final String DELETE_PATH_WHERE_ISSUE_ID_SQL = ISSUE_ID
			+ "=? ;";
	/**
	 * Used by savePurchaseAuthorizations only when inserting a sku row returns -1. The existing
	 * rows for that sku are then overwritten instead.
	 */
	private static final String UPDATE_PURCHASE_AUTHORIZATION_WHERE_SQL = SKU
			+ "=?;";

	/** Condition to search a {@link IPath} by the issue and the page id */
	private static final String GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL = "SELECT * FROM path WHERE issue_id=? AND page_id=?;";
	/** Condition to search a {@link IPath} by the issue */
	private static final String GET_PATHS_WHERE_ISSUE_ID_SQL = "SELECT * FROM path WHERE issue_id=? ORDER BY page_id;";
	/**
	 * Condition to search one {@link IPath} for every page of the issue
	 */
	private static final String GET_ONE_PATH_FOR_EVERY_PAGE_SQL = "SELECT * FROM path WHERE issue_id=? GROUP BY page_id ORDER BY page_id;";
	/**
	 * Condition to search a {@link IPath} by the id
	 */
	private static final String GET_PATHS_WHERE_ID_SQL = "SELECT * FROM path WHERE id=?;";
	/**
	 * Single-row lookup used by getNote. The id is passed as the decimal text of an Integer.
	 */
	private static final String GET_NOTE_WHERE_ID_SQL = "SELECT * FROM note WHERE id=?;";
	/**
	 * Condition to search a {@link INote} by the id of the issue and the type
	 */
	private static final String GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM note WHERE issue_id=? AND type=? ORDER BY obj_id,timestamp DESC;";
	/**
	 * Condition to search a {@link INote} by the id of the issue and the
	 * display mode
	 */
	private static final String GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL = "SELECT * FROM note WHERE issue_id=? AND display_mode=? ORDER BY obj_id,timestamp DESC;";
	/**
	 * Has no ORDER BY, so getObjectsWithNotes returns notes in whatever order SQLite yields them.
	 */
	private static final String GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL = "SELECT * FROM note WHERE issue_id=?;";
	/**
	 * Same as the statement above, but also filtered by the note's type column.
	 */
	private static final String GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM note WHERE issue_id=? AND type=?;";
	/**
	 * Condition to search a {@link IBookmark} by obj and type
	 */
	private static final String GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL = "SELECT * FROM bookmark_obj WHERE issue_id=? AND obj_id=? AND type=?;";
	/**
	 * Condition to search a {@link IBookmark} by the issue id and type
	 */
	private static final String GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM bookmark_obj WHERE issue_id=? AND type=?;";
	/**
	 * Condition to search a {@link IBookmark} by the id
	 */
	private static final String GET_BOOKMARK_WHERE_ID_SQL = "SELECT * FROM bookmark_obj WHERE id=?;";
	/**
	 * Existence check. isPageBinded treats any returned row as bound and never reads the row's
	 * columns.
	 */
	private static final String IS_PAGE_BINDED_SQL = "SELECT * FROM binded_page WHERE id=?;";
	/**
	 * Article counterpart of the page existence check, used by isArticleBinded.
	 */
	private static final String IS_ARTICLE_BINDED_SQL = "SELECT * FROM binded_article WHERE id=?;";
	/**
	 * Query to get the issue ids present in either of the two binded tables
	 */
	private static final String GET_BINDED_ISSUES_SQL = "SELECT * FROM (SELECT issue_id, app_id from binded_article UNION SELECT issue_id, app_id from binded_page);";
	/**
	 * Condition to search binded pages
	 */
	private static final String GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL = "SELECT * FROM binded_page WHERE issue_id=?;";
	/**
	 * Condition to search binded articles
	 */
	private static final String GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL = "SELECT * FROM binded_article WHERE issue_id=?;";
	/**
	 * Condition to search purchase authorization token by sku
	 */
	private static final String GET_AUTHORIZATION_WHERE_SKU_SQL = "SELECT * FROM purchase_authorization WHERE sku=?;";
	/**
	 * Condition to get list of purchase authorization tokens
	 */
	private static final String GET_ALL_AUTHORIZATIONS_SQL = "SELECT * FROM purchase_authorization;";
	/**
	 * Condition to get list of purchase authorization ids
	 */
	private static final String GET_ALL_AUTHORIZATIONS_IDS_SQL = "SELECT * FROM purchase_auth_id;";
	/**
	 * Condition to get the list of all the bookmarked issue ids and
	 * corresponding app id
	 */
	private static final String GET_BOOKMARKED_ISSUES_SQL = "SELECT DISTINCT issue_id, app_id FROM bookmark_obj;";
	/**
	 * Condition to get the list of all the annotated issue ids and
	 * corresponding app id
	 */
	private static final String GET_ANNOTATED_ISSUES_SQL = "SELECT DISTINCT issue_id,app_id FROM note;";
	/**
	 * Condition to get the list of all the highlighted issue ids and
	 * corresponding app id
	 */
	private static final String GET_HIGHLIGHTED_ISSUES_SQL = "SELECT DISTINCT issue_id,app_id FROM path;";
	/**
	 * All highlights of one issue, in no particular order. Used by getHighlights.
	 */
	private static final String GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL = "SELECT * FROM highlight WHERE issue_id=?;";
	/**
	 * Used by getHighlight. The first placeholder is the article id and the second is the issue
	 * id.
	 */
	private static final String GET_HIGHLIGHTS_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL = "SELECT * FROM highlight WHERE article_id=? AND issue_id=?;";
	/**
	 * Single-row lookup for a screen capture. It is fed to queryForScreenCaptures by
	 * getScreenCapture.
	 */
	private static final String GET_SCREEN_CAPTURE_WHERE_ID_SQL = "SELECT * FROM screencapture WHERE id=?;";

	/**
	 * Condition to get the list of all the {@link IBookmark}s in the database
	 */
	private static final String GET_ALL_BOOKMARKS_SQL = "SELECT * FROM bookmark_obj;";
	/**
	 * Condition to get the list of all the {@link INote}s in the database
	 */
	private static final String GET_ALL_NOTES_SQL = "SELECT * FROM note";
	/**
	 * Condition to get the list of all the {@link IScreenCapture}s in the
	 * database
	 */
	private static final String GET_ALL_SCREEN_CAPTURES_SQL = "SELECT * FROM screencapture";
	/**
	 * Condition to get the list of all the {@link IDigitest}s in the database
	 */
	private static final String GET_ALL_DIGITESTS_SQL = "SELECT * FROM digitest";
	/**
	 * Condition to get the list of all the {@link IHighlight}s in the database
	 */
	private static final String GET_ALL_HIGHLIGHTS_SQL = "SELECT * FROM highlight;";
	/**
	 * Condition to get the list of all the {@link IPath}s in the database
	 */
	private static final String GET_ALL_PATHS_SQL = "SELECT * FROM path;";

	// deletes
	private static final String DELETE_BINDED_ARTICLE_WHERE_SQL = ID + "=?;";
	/**
	 * Bound pages and bound articles are deleted by their own id alone. The issue id plays no part
	 * in either delete condition.
	 */
	private static final String DELETE_BINDED_PAGE_WHERE_SQL = ID + "=?;";
	/**
	 * Issue-wide delete used by deleteAllNotes. Every note of the issue is removed, whatever its
	 * type or object.
	 */
	private static final String DELETE_NOTE_WHERE_ISSUE_ID_SQL = ISSUE_ID
			+ "=?;";
	/**
	 * Issue-wide delete of digitest rows, used by deleteAllDigitests.
	 */
	private static final String DELETE_DIGITEST_WHERE_ISSUE_ID_SQL = ISSUE_ID
			+ "=?;";
	/**
	 * Deletes one drawn path by its row id. It is used by deletePath.
	 */
	private static final String DELETE_PATH_WHERE_SQL = ID + "=?;";
	/**
	 * Issue-wide delete of screen captures, used by deleteAllScreenCaptures.
	 */
	private static final String DELETE_SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL = ISSUE_ID
			+ "=?;";
	/**
	 * Removes every bookmark of an issue, whatever its type, in deleteAllBookmarks.
	 */
	private static final String DELETE_ALL_BOOKMARKS_WHERE_SQL = ISSUE_ID
			+ "=?;";
	/**
	 * Removes every note attached to one object of one issue with the given type. The arguments
	 * are issue id, object id and type, in that order.
	 */
	private static final String DELETE_NOTES_WHERE_ISSUE_ID_AND_OBJ_ID_AND_TYPE_SQL = ISSUE_ID
			+ "=? AND " + OBJ_ID + "=? AND " + TYPE + "=?;";
	/**
	 * The second placeholder is compared with obj_id, so deleteScreenCaptures removes every
	 * capture attached to that object, not a capture with that row id.
	 */
	private static final String DELETE_SCREEN_CAPTURES_WHERE_ISSUE_ID_AND_OBJ_ID_SQL = ISSUE_ID
			+ "=? AND " + OBJ_ID + "=?;";
	/**
	 * Digitest delete narrowed to one issue, one page and one area. The arguments must come in
	 * that order.
	 */
	private static final String DELETE_DIGITESTS_WHERE_ISSUE_ID_AND_PAGE_ID_AND_AREA_ID_SQL = ISSUE_ID
			+ "=? AND " + PAGE_ID + "=? AND " + AREA_ID + "=?;";
	/** Condition to search an {@link IDigitest} by the page id and area id */
	private static final String DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL = PAGE_ID
			+ "=? AND " + AREA_ID + "=?;";
	/** Condition to search a {@link IDigitest} by the id */
	private static final String DIGITEST_WHERE_ID_SQL = ID + "=?;";

	/**
	 * Lookup by page and area only. Equal page and area ids from different issues would all match,
	 * and getDigitest keeps only the first.
	 */
	private static final String GET_DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL = "SELECT * FROM digitest WHERE page_id=? AND area_id=?;";

	/**
	 * Synchronized so that two threads calling at the same time cannot each create their own
	 * instance. The first call creates the object and later calls return the same one.
	 */
	public static synchronized ApplicationUtilsDataSourceBkp getInstance() {
		if (mInstance == null)
			mInstance = new ApplicationUtilsDataSourceBkp();
		return mInstance;
	}

	/**
	 * Private constructor
	 */
	private ApplicationUtilsDataSourceBkp() {
	}

	/** see {@link IApplicationUtilsDataSource#savePage(Object, IPage)} */
	@Override
	public boolean savePage(Object appId, IPage page) {
		// Millisecond times are cut to int, but the duration is still right because int
		// subtraction wraps. For example, if the low 32 bits are 2147483000 at the start and
		// -2147483000 at the end (after crossing the int limit), the difference wraps to 1296 ms.
		// This holds for any run shorter than about 24 days.
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		// A writable database is fetched on every call and closed again before the method returns.
		// No handle is kept between calls.
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();

		Map<String, Object> unwrap = page.unwrap();
		// The page's unwrap map must hold Long values under issue_id and id. A missing key unboxes
		// null and throws NullPointerException, and an Integer value throws ClassCastException.
		long issueId = (Long) unwrap.get(ISSUE_ID);
		long pageId = (Long) unwrap.get(ID);
		// appId must be a String, or null. Anything else makes this cast throw ClassCastException
		// before any database work is done.
		String purchaseId = (String) appId;

		ContentValues values = new ContentValues();
		values.put(ID, pageId);
		values.put(ISSUE_ID, issueId);
		values.put(APP_ID, purchaseId);
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, for example
		// when a constraint is violated.
		long result = database.insert(BINDED_PAGE_TABLE_NAME, null,
				values);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		// Success means the returned row id equals the page id. For page 42, an insert that yields
		// row id 42 returns true, and -1 returns false. Any other row id also returns false, so
		// the result depends on the table using the supplied id as its row id.
		return pageId == result;
	}

	@Override
	/** see {@link IApplicationUtilsDataSource#saveArticle(Object, IArticle)} */
	public boolean saveArticle(Object appId, IArticle article) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();

		Map<String, Object> unwrap = article.unwrap();
		long issueId = (Long) unwrap.get(ISSUE_ID);
		long articleId = (Long) unwrap.get(ID);
		String purchaseId = (String) appId;

		ContentValues values = new ContentValues();
		values.put(ID, articleId);
		values.put(ISSUE_ID, issueId);
		values.put(APP_ID, purchaseId);
		long result = database.insert(BINDED_ARTICLE_TABLE_NAME,
				null, values);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		// Same rule as savePage: true only when the row id returned by insert equals the article's
		// own id.
		return articleId == result;
	}

	/** see {@link IApplicationUtilsDataSource#deletePage(IPage)} */
	@Override
	public boolean deletePage(IPage page) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();

		Map<String, Object> unwrap = page.unwrap();
		log.info("delete bindedPage where:"
				+ DELETE_BINDED_PAGE_WHERE_SQL);

		// The page id from unwrap is turned into its decimal text for the single placeholder. The
		// page's issue id is not part of the match.
		int result = database.delete(BINDED_PAGE_TABLE_NAME,
				DELETE_BINDED_PAGE_WHERE_SQL,
				new String[] { String.valueOf((Long) unwrap.get(ID)) });
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		// Reports whether at least one row was removed. Deleting a page that was never bound
		// returns false.
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#deleteArticle(IArticle)} */
	@Override
	public boolean deleteArticle(IArticle article) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();

		Map<String, Object> unwrap = article.unwrap();
		log.info("delete bindedArticle where:"
				+ DELETE_BINDED_ARTICLE_WHERE_SQL);

		int result = database.delete(BINDED_ARTICLE_TABLE_NAME,
				DELETE_BINDED_ARTICLE_WHERE_SQL,
				new String[] { String.valueOf((Long) unwrap.get(ID)) });
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#isPageBinded(Object)} */
	@Override
	public boolean isPageBinded(Object pageId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getReadableDatabase();

		boolean result = false;
		log.info("query: " + IS_PAGE_BINDED_SQL);

		// pageId must be a Long. The cast throws ClassCastException for an Integer and, through
		// String.valueOf, yields "null" text for null.
		String page_id = String.valueOf((Long) pageId);
		try {
			Cursor c = database.rawQuery(IS_PAGE_BINDED_SQL,
					new String[] { page_id });
			// Only the row count is checked. A SQLException from the query skips this line and
			// leaves result false, so a query error looks like "not bound".
			result = c.getCount() > 0;
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
			c.close();
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return result;
	}

	/** see {@link IApplicationUtilsDataSource#isArticleBinded(Object)} */
	@Override
	public boolean isArticleBinded(Object articleId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getReadableDatabase();

		boolean result = false;
		log.info("query: " + IS_ARTICLE_BINDED_SQL);

		String article_id = String.valueOf((Long) articleId);
		try {
			Cursor c = database.rawQuery(IS_ARTICLE_BINDED_SQL,
					new String[] { article_id });
			// Same existence test as for pages. One or more matching rows in binded_article makes
			// the article count as bound.
			result = c.getCount() > 0;
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
			c.close();
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return result;
	}

	/** see {@link IApplicationUtilsDataSource#addBookmark(IBookmark)} */
	@Override
	public long addBookmark(IBookmark bookmark) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();

		Map<String, Object> unwrap = bookmark.unwrap();
		// A timestamp missing from the bookmark's map is replaced by the current time. A caller's
		// own value, including zero, is kept as given.
		Long timestamp = (Long) unwrap.get(TIMESTAMP);
		ContentValues values = new ContentValues();
		values.put(APP_ID, (String) unwrap.get(APP_ID));
		values.put(TYPE, (String) unwrap.get(TYPE));
		values.put(DATA, (String) unwrap.get(DATA));
		values.put(ISSUE_ID, (Long) unwrap.get(ISSUE_ID));
		values.put(OBJ_ID, (Long) unwrap.get(OBJ_ID));
		values.put(TIMESTAMP, (timestamp != null ? timestamp : new Date()
				.getTime()));
		// A wrapper with no synch id gets a freshly generated one, so every row written here has a
		// synch id in that column.
		values.put(SYNCH_ID,
				bookmark.getSynchId() != null ? bookmark.getSynchId()
						: VPUtilities.genSynchId());
		log.info("insert into bookmark values "
				+ values.toString());
		// The raw insert result is returned as-is: the new row id on success, or -1 on failure.
		long result = database.insert(BOOKMARK_TABLE_NAME, null, values);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result;
	}

	/**
	 * see
	 * {@link IApplicationUtilsDataSource#getBookmarkForObjectId(Object, Object, String)}
	 */
	@Override
	public IBookmark getBookmarkForObjectId(Object issueId, Object objectId,
			String type) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();

		IBookmark b = null;

		// Selection arguments go in the order issue id, object id, type, matching the three
		// placeholders of the query. Both ids must be Long values.
		log.info("query: " + GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL);
		try {
			Cursor c = database
					.rawQuery(
							GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL,
							new String[] { String.valueOf((Long) issueId),
									String.valueOf((Long) objectId), type });

			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			// The loop visits every row but assigns b again each time, so when several bookmarks
			// match, the last row read is returned. With rows 3 and 8 matching, the bookmark of
			// row 8 comes back.
			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> bookmark = new HashMap<String, Object>();
						// The row id is stored as an Integer. updateBookmark later casts this
						// entry back to Integer, so the two methods must keep using the same type.
						bookmark.put(ID, c.getInt(c.getColumnIndex(ID)));
						bookmark.put(TYPE, c.getString(c.getColumnIndex(TYPE)));
						bookmark.put(DATA, c.getString(c.getColumnIndex(DATA)));
						bookmark.put(APP_ID,
								c.getString(c.getColumnIndex(APP_ID)));
						bookmark.put(ISSUE_ID,
								c.getLong(c.getColumnIndex(ISSUE_ID)));
						bookmark.put(OBJ_ID,
								c.getLong(c.getColumnIndex(OBJ_ID)));
						bookmark.put(TIMESTAMP,
								c.getLong(c.getColumnIndex(TIMESTAMP)));
						bookmark.put(SYNCH_ID,
								c.getString(c.getColumnIndex(SYNCH_ID)));
						b = new BookmarkWrapper(bookmark);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return b;
	}

	/** see {@link IApplicationUtilsDataSource#getBookmark(int)} */
	@Override
	public IBookmark getBookmark(int bookmarkId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();

		IBookmark b = null;

		log.info("query: " + GET_BOOKMARK_WHERE_ID_SQL);
		try {
			Cursor c = database.rawQuery(GET_BOOKMARK_WHERE_ID_SQL,
					new String[] { String.valueOf(bookmarkId) });

			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> bookmark = new HashMap<String, Object>();
						// Same column-to-key copying as getBookmarkForObjectId. An id is a row
						// key, so at most one row should match, and b ends up as that row or stays
						// null.
						bookmark.put(ID, c.getInt(c.getColumnIndex(ID)));
						bookmark.put(TYPE, c.getString(c.getColumnIndex(TYPE)));
						bookmark.put(DATA, c.getString(c.getColumnIndex(DATA)));
						bookmark.put(APP_ID,
								c.getString(c.getColumnIndex(APP_ID)));
						bookmark.put(ISSUE_ID,
								c.getLong(c.getColumnIndex(ISSUE_ID)));
						bookmark.put(OBJ_ID,
								c.getLong(c.getColumnIndex(OBJ_ID)));
						bookmark.put(TIMESTAMP,
								c.getLong(c.getColumnIndex(TIMESTAMP)));
						bookmark.put(SYNCH_ID,
								c.getString(c.getColumnIndex(SYNCH_ID)));
						b = new BookmarkWrapper(bookmark);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
			c.close();
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return b;
	}

	/**
	 * see
	 * {@link IApplicationUtilsDataSource#deleteAllBookmarks(Object)}
	 */
	@Override
	public boolean deleteAllBookmarks(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();

		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		log.info("delete bookmarks where:" + DELETE_ALL_BOOKMARKS_WHERE_SQL);

		// Deletes every bookmark row of the issue, page-type and otherwise. It returns true when
		// at least one row was removed.
		int result = database.delete(BOOKMARK_TABLE_NAME,
				DELETE_ALL_BOOKMARKS_WHERE_SQL,
				new String[] { String.valueOf((Long) issueId) });
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#deleteBookmark(int)} */
	@Override
	public boolean deleteBookmark(int bookmarkId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();

		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		log.info("delete bookmarks where:" + BOOKMARK_WHERE_ID_SQL);

		// bookmarkId is the bookmark's row id, the same value getBookmark searches on.
		int result = database.delete(BOOKMARK_TABLE_NAME, BOOKMARK_WHERE_ID_SQL,
				new String[] { String.valueOf(bookmarkId) });
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/**
	 * see
	 * {@link IApplicationUtilsDataSource#deleteBookmark(Object, Object, String)}
	 */
	@Override
	public boolean deleteBookmark(Object issueId, Object objectId, String type) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		log.info("delete bookmarks where:" + BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL);
		// Removes the bookmark of one object of one type in one issue. Both ids must be Long, and
		// type is matched as text.
		int result = database
				.delete(BOOKMARK_TABLE_NAME, BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL,
						new String[] { String.valueOf((Long) issueId),
								String.valueOf((Long) objectId), type });
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#getBookmarks(Object, String)} */
	@Override
	public Map<Long, IBookmark> getBookmarks(Object issueId, String type) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();

		// Keyed by the bookmark's object id, so callers can look a bookmark up by the page or
		// object it marks.
		Map<Long, IBookmark> bookmarks = new HashMap<Long, IBookmark>();

		log.info("query: " + GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL);
		try {
			Cursor c = database.rawQuery(
					GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL,
					new String[] { String.valueOf((Long) issueId), type });

			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> bookmark = new HashMap<String, Object>();
						bookmark.put(ID, c.getInt(c.getColumnIndex(ID)));
						bookmark.put(TYPE, c.getString(c.getColumnIndex(TYPE)));
						bookmark.put(DATA, c.getString(c.getColumnIndex(DATA)));
						bookmark.put(APP_ID,
								c.getString(c.getColumnIndex(APP_ID)));
						bookmark.put(ISSUE_ID,
								c.getLong(c.getColumnIndex(ISSUE_ID)));
						bookmark.put(OBJ_ID,
								c.getLong(c.getColumnIndex(OBJ_ID)));
						bookmark.put(TIMESTAMP,
								c.getLong(c.getColumnIndex(TIMESTAMP)));
						bookmark.put(SYNCH_ID,
								c.getString(c.getColumnIndex(SYNCH_ID)));
						IBookmark b = new BookmarkWrapper(bookmark);
						// Two rows with the same object id share a map key, so the row read later
						// replaces the earlier one.
						bookmarks.put(b.getObjectId(), b);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();

		return bookmarks;
	}

	/** see {@link IApplicationUtilsDataSource#getAllBookmarks()} */
	@Override
	public List<IBookmark> getAllBookmarks() {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();

		List<IBookmark> bookmarks = new ArrayList<IBookmark>();

		log.info("query: " + GET_ALL_BOOKMARKS_SQL);
		try {
			// An empty argument array works for a query with no placeholders, just as null does in
			// getAllAuthorizations.
			Cursor c = database.rawQuery(GET_ALL_BOOKMARKS_SQL, new String[] {});

			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> bookmark = new HashMap<String, Object>();
						bookmark.put(ID, c.getInt(c.getColumnIndex(ID)));
						bookmark.put(TYPE, c.getString(c.getColumnIndex(TYPE)));
						bookmark.put(DATA, c.getString(c.getColumnIndex(DATA)));
						bookmark.put(APP_ID,
								c.getString(c.getColumnIndex(APP_ID)));
						bookmark.put(ISSUE_ID,
								c.getLong(c.getColumnIndex(ISSUE_ID)));
						bookmark.put(OBJ_ID,
								c.getLong(c.getColumnIndex(OBJ_ID)));
						bookmark.put(TIMESTAMP,
								c.getLong(c.getColumnIndex(TIMESTAMP)));
						bookmark.put(SYNCH_ID,
								c.getString(c.getColumnIndex(SYNCH_ID)));
						BookmarkWrapper b = new BookmarkWrapper(bookmark);
						bookmarks.add(b);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return bookmarks;
	}

	/** see {@link IApplicationUtilsDataSource#getBookmarkedPages(Object)} */
	@Override
	public List<IPage> getBookmarkedPages(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getReadableDatabase();

		List<IPage> bookmarks = new ArrayList<IPage>(); // Result

		log.info("query: " + GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL);
		try {
			// The type is fixed to PAGE_TYPE, so only bookmarks whose type column equals "page"
			// are returned.
			Cursor c = database.rawQuery(
					GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL,
					new String[] { String.valueOf((Long) issueId), PAGE_TYPE });
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			// Each bookmarked page is resolved through IssueDataSource, one getPage call per
			// matching row, while the cursor is still open.
			IssueDataSource ids = IssueDataSource.getInstance();
			if (c.moveToFirst()) {
				do {
					try {
						long pageId = c.getLong(c.getColumnIndex(OBJ_ID));
						// The obj_id of a page bookmark is read as the page id. Whatever getPage
						// returns is added to the list unchecked.
						IPage page = ids.getPage(issueId, pageId);
						bookmarks.add(page);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return bookmarks;
	}

	/** see {@link IApplicationUtilsDataSource#updateBookmark(IBookmark)} */
	@Override
	public int updateBookmark(IBookmark bookmark) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		Map<String, Object> unwrap = bookmark.unwrap();
		ContentValues values = new ContentValues();
		// Missing timestamps are replaced with the current time, as in addBookmark. The synch id
		// is not put into the values, so the stored synch id is left as it was.
		Long timestamp = ((Long) unwrap.get(TIMESTAMP));
		values.put(APP_ID, (String) unwrap.get(APP_ID));
		values.put(TYPE, (String) unwrap.get(TYPE));
		values.put(DATA, (String) unwrap.get(DATA));
		values.put(ISSUE_ID, (Long) unwrap.get(ISSUE_ID));
		values.put(OBJ_ID, (Long) unwrap.get(OBJ_ID));
		values.put(TIMESTAMP, (timestamp != null ? timestamp : new Date()
				.getTime()));
		// The row to update is chosen by the wrapper's id entry, which must be an Integer. That
		// matches how the read methods store it.
		String[] msg = { String.valueOf((Integer) unwrap.get(ID)) };
		int result = database.update(BOOKMARK_TABLE_NAME, values,
				BOOKMARK_WHERE_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		// Returns the count of rows changed: 1 when the id exists, 0 when it does not.
		return result;
	}

	/** see {@link IApplicationUtilsDataSource#arePagesBinded(Object)} */
	@Override
	public Map<Long, Boolean> arePagesBinded(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();

		// Only bound ids are added, each with the value true. A page missing from the map means
		// not bound, and Map.get gives null for it, not false.
		Map<Long, Boolean> sp = new HashMap<Long, Boolean>();

		log.info("query: " + GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL);
		try {
			Cursor c = database.rawQuery(GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL,
					new String[] { String.valueOf((Long) issueId) });
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						// The value is always true, so the map works as a set of the bound page
						// ids of the issue.
						sp.put((long) c.getLong(c.getColumnIndex(ID)), true);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Unlike the other readers, this one logs a query error when DEBUG is set, then
			// returns whatever the map held before the failure.
			if (DEBUG)
				log.warn("arePagesBinded query error!");
		}
		database.close();
		return sp;
	}

	/** see {@link IApplicationUtilsDataSource#areArticlesBinded(Object)} */
	@Override
	public Map<Long, Boolean> areArticlesBinded(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();

		Map<Long, Boolean> sp = new HashMap<Long, Boolean>();

		log.info("query: " + GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL);
		try {
			Cursor c = database.rawQuery(GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL,
					new String[] { String.valueOf((Long) issueId) });
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						sp.put((long) c.getLong(c.getColumnIndex(ID)), true);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return sp;
	}

	/**
	 * see
	 * {@link IApplicationUtilsDataSource#savePurchaseAuthorizations(Map)}
	 */
	@Override
	public void savePurchaseAuthorizations(Map<String, ReceiptResponse> purchaseResponse) {
		// A null map is only logged as an error. No database is opened in that case.
		if (null != purchaseResponse) {
			int timeStart = (int) System.currentTimeMillis();
			ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
					.getInstance();

			SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
			log.info("using database: " + database.getPath());
			// For each authorization id, its skus are written first and the id itself is recorded
			// after, all on one database handle that is closed after the loop.
			for (String authId : purchaseResponse.keySet()) {
				log.info("getAuthId %s", authId);
				ReceiptResponse r = purchaseResponse.get(authId);
				// getSkus() must not return null, because the for-each loop would throw
				// NullPointerException and leave the database open.
				List<String> skus = r.getSkus();
				for (String sku : skus) {
					ContentValues values = new ContentValues();
					values.put(AUTH_ID, authId);
					values.put(SKU, sku);

					log.info("insert into " + PURCHASE_AUTHORIZATION_TABLE_NAME
							+ " values " + values.toString());
					// Tries a fresh row pairing this sku with the authorization id.
					long result = database.insert(
							PURCHASE_AUTHORIZATION_TABLE_NAME, null, values);

					log.info("result " + result);
					// When the insert reports -1, every existing row for this sku is rewritten
					// with the new auth_id. For example, sku "s1" saved under "A" and then under
					// "B" ends up under "B". The update's row count replaces result only for the
					// debug log.
					if (-1 == result) {
						log.debug("trying to update sku: " + sku);
						result = database.update(PURCHASE_AUTHORIZATION_TABLE_NAME,
								values,UPDATE_PURCHASE_AUTHORIZATION_WHERE_SQL, new String[]{sku});
						log.debug("result: " + result);
					}
				}
				ContentValues authContentValues = new ContentValues();
				authContentValues.put(AUTH_ID, authId);
				log.info("insert purchase authorization id values "
						+ authContentValues.toString());
				// The id row is inserted whatever happened to its skus, and the result is only
				// logged. A failed insert here does not stop the loop.
				long result = database.insert(PURCHASE_AUTHORIZATION_ID_TABLE_NAME,
						null, authContentValues);
				log.info("insert purchase authorization result: " + result);
			}
			
			database.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} else {
			log.error("savePurchaseAuthorizations failed: purchaseResponse is null");
		}
	}

	/**
	 * see {@link IApplicationUtilsDataSource#deletePurchaseAuthorizations(String)}
	 */
	@Override
	public int deletePurchaseAuthorizations(String authId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();

		log.info("using database: " + database.getPath());

		// Both tables are cleared for the authorization id: first the sku rows, then the id row.
		int result1 = database.delete(PURCHASE_AUTHORIZATION_TABLE_NAME,
				AUTHORIZATIONS_WHERE_ID_SQL, new String[] { authId });

		int result2 = database.delete(PURCHASE_AUTHORIZATION_ID_TABLE_NAME,
				AUTHORIZATIONS_WHERE_ID_SQL, new String[] { authId });

		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		// The return value is the total removed from both tables. Two sku rows plus one id row
		// gives 3, and an unknown id gives 0.
		return result1 + result2;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#getAuthorizationId(String)}
	 */
	@Override
	public String getAuthorizationId(String sku) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		String auth_id = null;
		log.info("query: " + GET_AUTHORIZATION_WHERE_SKU_SQL);
		try {
			Cursor c = database.rawQuery(GET_AUTHORIZATION_WHERE_SKU_SQL,
					new String[] { sku });
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");
			// Only the first row is read, so if a sku has more than one row the first one the
			// query returns decides the answer. No match leaves null.
			if (c.moveToFirst()) {
				try {
					auth_id = c.getString(c.getColumnIndex(AUTH_ID));
				} catch (Exception e) {
					if (DEBUG)
						e.printStackTrace();
				}
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();

		return auth_id;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#getAllAuthorizations()}
	 */
	@Override
	public Map<String, String> getAllAuthorizations() {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();

		log.info("query: " + GET_ALL_AUTHORIZATIONS_SQL);
		Map<String, String> authorizations = new HashMap<String, String>();
		try {
			// Null selection arguments are accepted for a statement that has no placeholders.
			Cursor c = database.rawQuery(GET_ALL_AUTHORIZATIONS_SQL, null);
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						String auth_id = c.getString(c.getColumnIndex(AUTH_ID));
						String sku = c.getString(c.getColumnIndex(SKU));
						// Keyed by sku, so each sku maps to one authorization id. When a sku
						// repeats, the row read later wins.
						authorizations.put(sku, auth_id);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return authorizations;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#getAllAuthorizationsIds()}
	 */
	@Override
	public List<String> getAllAuthorizationsIds() {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();

		log.info("query: " + GET_ALL_AUTHORIZATIONS_IDS_SQL);
		List<String> authorizations = new ArrayList<String>();
		try {
			Cursor c = database.rawQuery(GET_ALL_AUTHORIZATIONS_IDS_SQL, null);
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						String auth_id = c.getString(c
								.getColumnIndex(AUTH_ID));
						// Ids are appended in the order the query returns them, with no
						// de-duplication.
						authorizations.add(auth_id);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return authorizations;
	}

	/** see {@link IApplicationUtilsDataSource#getBindedPages(Object)} */
	@Override
	public List<IPage> getBindedPages(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getReadableDatabase();

		log.info("query: " + GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL);
		// All pages of the issue are loaded before the query runs. If the query then throws
		// SQLException, the method still returns an empty list.
		List<IPage> pages = IssueDataSource.getInstance().getPages(issueId);
		List<IPage> bindedPages = new ArrayList<IPage>();
		try {
			Cursor c = database.rawQuery(GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL,
					new String[] { String.valueOf((Long) issueId) });

			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			// Bound ids are collected first and the cursor is closed before the page list is
			// filtered.
			List<Long> bindedPagesIds = new ArrayList<Long>();
			if (c.moveToFirst()) {
				do {
					try {
						bindedPagesIds.add(c.getLong(c.getColumnIndex(ID)));
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();

						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			// The result keeps the order of IssueDataSource's page list, not the order of the
			// rows. ArrayList.contains compares Long values with equals, so two equal ids match
			// even when they are different objects.
			for (IPage row : pages) {
				Long pageId = row.getId();
				if (bindedPagesIds.contains(pageId))
					bindedPages.add(row);
			}
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return bindedPages;
	}

	/** see {@link IApplicationUtilsDataSource#getBindedArticles(Object)} */
	@Override
	public List<IArticle> getBindedArticles(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getReadableDatabase();

		log.info("query: " + GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL);
		// Same approach as getBindedPages: load every article of the issue, then keep the ones
		// whose id appears in binded_article.
		List<IArticle> articles = IssueDataSource.getInstance().getArticles(
				issueId);
		List<IArticle> bindedArticles = new ArrayList<IArticle>();
		try {
			Cursor c = database.rawQuery(
					GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL,
					new String[] { String.valueOf((Long) issueId) });

			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			List<Long> bindedArticlesIds = new ArrayList<Long>();
			if (c.moveToFirst()) {
				do {
					try {
						bindedArticlesIds.add(c.getLong(c.getColumnIndex(ID)));
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			// Articles come back in the issue's own article order. Each one is checked with a
			// linear contains over the collected ids.
			for (IArticle row : articles) {
				Long articleId = row.getId();
				if (bindedArticlesIds.contains(articleId))
					bindedArticles.add(row);
			}
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return bindedArticles;
	}

	/** see {@link IApplicationUtilsDataSource#getBindedIssues()} */
	@Override
	public List<ICatalogItem> getBindedIssues() {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getReadableDatabase();

		log.info("query: " + GET_BINDED_ISSUES_SQL);
		List<ICatalogItem> issues = new ArrayList<ICatalogItem>();
		try {
			// UNION merges the (issue_id, app_id) pairs of both bound tables and removes
			// duplicates, so an issue with both bound pages and bound articles appears once.
			Cursor c = database
					.rawQuery(GET_BINDED_ISSUES_SQL, new String[] {});
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			List<Pair<Long, String>> bindedIssuesIds = new ArrayList<Pair<Long, String>>();
			if (c.moveToFirst()) {
				do {
					try {
						Pair<Long, String> pair = new Pair<>(c.getLong(c
								.getColumnIndex(ISSUE_ID)), c
								.getString(c.getColumnIndex(APP_ID)));
						bindedIssuesIds.add(pair);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			// Each pair is resolved through CatalogDataSource. Issues the catalog does not return
			// are dropped instead of added as null.
			for (Pair<Long, String> entry : bindedIssuesIds) {
				ICatalogDataSource newsstandDataSource = CatalogDataSource
						.getInstance();
				// The catalog lookup takes the app id first and the issue id second, the reverse
				// of the order in the pair.
				ICatalogItem row = newsstandDataSource.getIssue(entry.second,
						entry.first);
				if (null != row)
					issues.add(row);
			}
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return issues;
	}

	/** see {@link IApplicationUtilsDataSource#getBookmarkedIssues()} */
	@Override
	public List<ICatalogItem> getBookmarkedIssues() {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getReadableDatabase();

		log.info("query: " + GET_BOOKMARKED_ISSUES_SQL);
		List<ICatalogItem> issues = new ArrayList<ICatalogItem>();
		try {
			// DISTINCT gives one (issue_id, app_id) pair per bookmarked issue, however many
			// bookmarks it has.
			Cursor c = database.rawQuery(GET_BOOKMARKED_ISSUES_SQL,
					new String[] {});
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			List<Pair<Long, String>> bookmarkedIssuesIds = new ArrayList<Pair<Long, String>>();
			if (c.moveToFirst()) {
				do {
					try {
						int issueIdIndex = c.getColumnIndex(ISSUE_ID);
						Pair<Long, String> pair = new Pair<>(c
								.getLong(issueIdIndex), c.getString(c
								.getColumnIndex(APP_ID)));
						bookmarkedIssuesIds.add(pair);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			for (Pair<Long, String> entry : bookmarkedIssuesIds) {
				ICatalogDataSource newsstandDataSource = CatalogDataSource
						.getInstance();
				ICatalogItem row = newsstandDataSource.getIssue(entry.second,
						entry.first);
				if (null != row)
					issues.add(row);
			}
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return issues;
	}

	/** see {@link IApplicationUtilsDataSource#addPath(IPath)} */
	@Override
	public int addPath(IPath path) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		Map<String, Object> unwrap = path.unwrap();
		// Path rows carry no timestamp. The values are copied from unwrap with these exact types,
		// and a wrong type throws ClassCastException.
		values.put(ISSUE_ID, (Long) unwrap.get(ISSUE_ID));
		values.put(PAGE_ID, (Long) unwrap.get(PAGE_ID));
		values.put(APP_ID, (String) unwrap.get(APP_ID));
		values.put(SEQUENCE_NUMBER, (Integer) unwrap.get(SEQUENCE_NUMBER));
		values.put(COLOR_PATH, (Integer) unwrap.get(COLOR_PATH));
		values.put(ALPHA, (Integer) unwrap.get(ALPHA));
		values.put(THICKNESS, (Float) unwrap.get(THICKNESS));
		values.put(POINTS, (String) unwrap.get(POINTS));
		// Paths without a synch id get a generated one before being stored, as bookmarks do.
		values.put(
				SYNCH_ID,
				path.getSynchId() != null ? path.getSynchId() : VPUtilities
						.genSynchId());
		log.info("insert into " + PATH_TABLE_NAME + " values "
				+ values.toString());
		long result = database.insert(PATH_TABLE_NAME, null, values);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		// The row id or -1 is cut down to int. Row ids above the int range would wrap, which this
		// cast does not guard against.
		return (int) result;
	}

	/** see {@link IApplicationUtilsDataSource#deletePath(IPath)} */
	@Override
	public boolean deletePath(IPath path) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		log.info("delete " + PATH_TABLE_NAME + " where:" + DELETE_PATH_WHERE_SQL);

		// The path's id must be an Integer in its unwrap map, matching how the path readers store
		// it with getInt.
		String[] msg = { String.valueOf((Integer) path.unwrap().get(ID)) };
		int result = database.delete(PATH_TABLE_NAME, DELETE_PATH_WHERE_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#deletePaths(Object, Object)} */
	@Override
	public boolean deletePaths(Object issueId, Object pageId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		log.info("delete paths where:"
				+ DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL);

		// Both ids must be Long. Every path drawn on that page of that issue is deleted.
		String[] msg = { String.valueOf((Long) issueId),
				String.valueOf((Long) pageId) };

		int result = database.delete(PATH_TABLE_NAME,
				DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms deleted:" + result
				+ " rows");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#deleteAllPaths(Object)} */
	@Override
	public boolean deleteAllPaths(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		log.info("delete paths where:" + DELETE_PATH_WHERE_ISSUE_ID_SQL);

		// Removes every path of the issue across all pages. The log line below records only the
		// condition, not the row count.
		String[] msg = { String.valueOf((Long) issueId) };

		int result = database.delete(PATH_TABLE_NAME, DELETE_PATH_WHERE_ISSUE_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#getPaths(Object, Object)} */
	@Override
	public List<IPath> getPaths(Object issueId, Object pageId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		log.info("query: "
				+ GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL);
		List<IPath> paths = new ArrayList<IPath>();
		try {
			// Issue id first and page id second, matching the query's placeholders. The query has
			// no ORDER BY, so paths come in SQLite's order.
			Cursor c = database.rawQuery(GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL,
					new String[] { String.valueOf((Long) issueId),
							String.valueOf((Long) pageId) });
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						// The same eleven columns are copied in every path reader here. A column
						// added to the table must be added to each of them to reach PathWrapper.
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(PAGE_ID, c.getLong(c.getColumnIndex(PAGE_ID)));
						row.put(SEQUENCE_NUMBER,
								c.getInt(c.getColumnIndex(SEQUENCE_NUMBER)));
						row.put(THICKNESS,
								c.getFloat(c.getColumnIndex(THICKNESS)));
						row.put(COLOR_PATH, c.getInt(c.getColumnIndex(COLOR_PATH)));
						row.put(ALPHA, c.getInt(c.getColumnIndex(ALPHA)));
						row.put(POINTS, c.getString(c.getColumnIndex(POINTS)));
						row.put(SYNCH_ID, c.getString(c.getColumnIndex(SYNCH_ID)));
						PathWrapper path = new PathWrapper(row);
						paths.add(path);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return paths;
	}

	/** see {@link IApplicationUtilsDataSource#getPathForId(Object)} */
	@Override
	public IPath getPathForId(Object id) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		log.info("query: " + GET_PATHS_WHERE_ID_SQL);
		List<IPath> paths = new ArrayList<IPath>();
		try {
			// The id must be an Integer here, unlike the Long ids the other lookups take. Any
			// other type throws ClassCastException.
			Cursor c = database.rawQuery(GET_PATHS_WHERE_ID_SQL,
					new String[] { String.valueOf((Integer) id) });
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(PAGE_ID, c.getLong(c.getColumnIndex(PAGE_ID)));
						row.put(SEQUENCE_NUMBER,
								c.getInt(c.getColumnIndex(SEQUENCE_NUMBER)));
						row.put(THICKNESS,
								c.getFloat(c.getColumnIndex(THICKNESS)));
						row.put(COLOR_PATH, c.getInt(c.getColumnIndex(COLOR_PATH)));
						row.put(ALPHA, c.getInt(c.getColumnIndex(ALPHA)));
						row.put(POINTS, c.getString(c.getColumnIndex(POINTS)));
						row.put(SYNCH_ID, c.getString(c.getColumnIndex(SYNCH_ID)));
						PathWrapper path = new PathWrapper(row);
						paths.add(path);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		// A row id matches at most one path, so the first element is the result. No match gives
		// null.
		return (paths.size() > 0) ? paths.get(0) : null;
	}

	/** see {@link IApplicationUtilsDataSource#getAllPaths()} */
	@Override
	public List<IPath> getAllPaths() {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		log.info("query: " + GET_ALL_PATHS_SQL);
		List<IPath> paths = new ArrayList<IPath>();
		try {
			// Reads every stored path of every issue into one list, with no ordering.
			Cursor c = database.rawQuery(GET_ALL_PATHS_SQL, new String[] {});
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(PAGE_ID, c.getLong(c.getColumnIndex(PAGE_ID)));
						row.put(SEQUENCE_NUMBER,
								c.getInt(c.getColumnIndex(SEQUENCE_NUMBER)));
						row.put(THICKNESS,
								c.getFloat(c.getColumnIndex(THICKNESS)));
						row.put(COLOR_PATH, c.getInt(c.getColumnIndex(COLOR_PATH)));
						row.put(ALPHA, c.getInt(c.getColumnIndex(ALPHA)));
						row.put(POINTS, c.getString(c.getColumnIndex(POINTS)));
						row.put(SYNCH_ID, c.getString(c.getColumnIndex(SYNCH_ID)));
						PathWrapper path = new PathWrapper(row);
						paths.add(path);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return paths;
	}
	
	/**
	 * Groups the paths of the issue by page id; relies on the query ordering
	 * rows by page id
	 */
	@Override
	public Map<Long, List<IPath>> getPathsForIssue(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		log.debug("getPaths query: " + GET_PATHS_WHERE_ISSUE_ID_SQL);
		// Maps each page id to the list of that page's paths. Pages without paths have no key.
		Map<Long, List<IPath>> issuePaths = new HashMap<Long, List<IPath>>();
		try {
			Cursor c = database.rawQuery(GET_PATHS_WHERE_ISSUE_ID_SQL, new String[] { String.valueOf((Long) issueId) });
			log.debug(c.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + c.getCount() : "CURSOR IS EMPTY");
			// Grouping works on runs of equal page ids, which the query's ORDER BY page_id
			// guarantees. Without that ordering, a page seen again later would replace its earlier
			// list.
			if (c.moveToFirst()) {
				List<IPath> pagePaths = null;
				// Starts at -1 so that the first row, with any real page id, opens a new group.
				long previousPageId = -1;
				do {
					long pageId = c.getLong(c.getColumnIndex(PAGE_ID));
					// A change of page id closes the previous run. Rows with page ids 3, 3, 5 give
					// {3: [p1, p2], 5: [p3]}.
					if(pageId != previousPageId){
						// The finished list is stored only when a previous group exists, which
						// skips the null list before the first row.
						if(null != pagePaths) issuePaths.put(previousPageId, pagePaths);
						pagePaths = new ArrayList<IPath>();
						previousPageId = pageId;
					}
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(PAGE_ID, c.getLong(c.getColumnIndex(PAGE_ID)));
						row.put(SEQUENCE_NUMBER, c.getInt(c.getColumnIndex(SEQUENCE_NUMBER)));
						row.put(THICKNESS, c.getFloat(c.getColumnIndex(THICKNESS)));
						row.put(COLOR_PATH, c.getInt(c.getColumnIndex(COLOR_PATH)));
						row.put(ALPHA, c.getInt(c.getColumnIndex(ALPHA)));
						row.put(POINTS, c.getString(c.getColumnIndex(POINTS)));
						row.put(SYNCH_ID, c.getString(c.getColumnIndex(SYNCH_ID)));
						PathWrapper path = new PathWrapper(row);
						// The path joins the current page's list. A row that fails to convert is
						// left out without breaking up the group.
						pagePaths.add(path);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
				// The last group never meets a page change inside the loop, so it is stored here
				// after the cursor is exhausted.
				if(null != pagePaths) issuePaths.put(previousPageId, pagePaths);
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.debug("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return issuePaths;
	}

	@Override
	public List<IHighlightedItem> getHighlightedItems(Long issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		log.info("query: " + GET_ONE_PATH_FOR_EVERY_PAGE_SQL);
		List<IHighlightedItem> highlightedItems = new ArrayList<IHighlightedItem>();
		try {
			// GROUP BY page_id returns one row per page, and SQLite chooses which path row stands
			// for each page. A null issueId becomes the text "null" here, which matches no
			// issue_id.
			Cursor c = database.rawQuery(
					GET_ONE_PATH_FOR_EVERY_PAGE_SQL,
					new String[] { String.valueOf(issueId) });
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(PAGE_ID, c.getLong(c.getColumnIndex(PAGE_ID)));
						row.put(SEQUENCE_NUMBER,
								c.getInt(c.getColumnIndex(SEQUENCE_NUMBER)));
						row.put(THICKNESS,
								c.getFloat(c.getColumnIndex(THICKNESS)));
						row.put(COLOR_PATH, c.getInt(c.getColumnIndex(COLOR_PATH)));
						row.put(ALPHA, c.getInt(c.getColumnIndex(ALPHA)));
						row.put(POINTS, c.getString(c.getColumnIndex(POINTS)));
						row.put(SYNCH_ID, c.getString(c.getColumnIndex(SYNCH_ID)));
						// One PathWrapper per highlighted page is returned as an IHighlightedItem.
						// Callers get the page id and one sample path, not every stroke.
						PathWrapper pen = new PathWrapper(row);
						highlightedItems.add(pen);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return highlightedItems;
	}

	/** see {@link IApplicationUtilsDataSource#getNote(Object)} */
	@Override
	public INote getNote(Object noteId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		log.info("query: " + GET_NOTE_WHERE_ID_SQL);
		List<INote> note = new ArrayList<INote>();
		try {
			// The note id must be an Integer, as in getPathForId.
			Cursor c = database.rawQuery(GET_NOTE_WHERE_ID_SQL,
					new String[] { String.valueOf((Integer) noteId) });
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");
			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(DATA, c.getString(c.getColumnIndex(DATA)));
						row.put(DISPLAY_MODE,
								c.getString(c.getColumnIndex(DISPLAY_MODE)));
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(NORM_X, c.getFloat(c.getColumnIndex(NORM_X)));
						row.put(NORM_Y, c.getFloat(c.getColumnIndex(NORM_Y)));
						row.put(CONTENT_TYPE
								, c.getString(c.getColumnIndex(CONTENT_TYPE)));
						row.put(TYPE, c.getString(c.getColumnIndex(TYPE)));
						row.put(OBJ_ID, c.getLong(c.getColumnIndex(OBJ_ID)));
						row.put(SYNCH_ID, c.getString(c.getColumnIndex(SYNCH_ID)));
						row.put(TIMESTAMP,
								c.getLong(c.getColumnIndex(TIMESTAMP)));
						row.put(USER_ID, c.getString(c.getColumnIndex(USER_ID)));
						row.put(X, c.getFloat(c.getColumnIndex(X)));
						row.put(Y, c.getFloat(c.getColumnIndex(Y)));
						NoteWrapper n = new NoteWrapper(row);
						note.add(n);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		// The id lookup yields at most one note. An empty list gives null.
		return (note.size() > 0) ? note.get(0) : null;
	}

	/**
	 * see
	 * {@link IApplicationUtilsDataSource#getNotesWhereNoteType(Object, String)}
	 */
	@Override
	public Map<Long, List<INote>> getNotesWhereNoteType(Object issueId,
			String type) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		log.info("query: " + GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL);
		Map<Long, List<INote>> notes = new HashMap<Long, List<INote>>();
		try {
			Cursor c = database.rawQuery(
					GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL,
					new String[] { String.valueOf((Long) issueId), type });
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");
			// appo holds the notes of the object being read and objectId is its id. The -1 start
			// value makes the first row open a new group.
			List<INote> appo = new ArrayList<INote>();
			long objectId = -1;
			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(DATA, c.getString(c.getColumnIndex(DATA)));
						row.put(DISPLAY_MODE,
								c.getString(c.getColumnIndex(DISPLAY_MODE)));
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(NORM_X, c.getFloat(c.getColumnIndex(NORM_X)));
						row.put(NORM_Y, c.getFloat(c.getColumnIndex(NORM_Y)));
						row.put(CONTENT_TYPE
								, c.getString(c.getColumnIndex(CONTENT_TYPE)));
						row.put(TYPE, c.getString(c.getColumnIndex(TYPE)));
						row.put(OBJ_ID, c.getLong(c.getColumnIndex(OBJ_ID)));
						row.put(SYNCH_ID, c.getString(c.getColumnIndex(SYNCH_ID)));
						row.put(TIMESTAMP,
								c.getLong(c.getColumnIndex(TIMESTAMP)));
						row.put(USER_ID, c.getString(c.getColumnIndex(USER_ID)));
						row.put(X, c.getFloat(c.getColumnIndex(X)));
						row.put(Y, c.getFloat(c.getColumnIndex(Y)));
						NoteWrapper curr = new NoteWrapper(row);
						// Rows come sorted by obj_id and then newest first. A change of object id
						// starts a new list, so each list holds one object's notes, newest first.
						if (objectId != curr.getObjectId()) {
							if (!appo.isEmpty())
								notes.put(objectId, appo);
							appo = new ArrayList<INote>();
							objectId = curr.getObjectId();
						}
						appo.add(curr);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
					// The current list is stored again after each row, so the last group is
					// present without a step after the loop. Rows for objects 7, 7, 9 give {7: [a,
					// b], 9: [c]}.
					notes.put(objectId, appo);
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
			log.debug("Notes: " + notes);
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return notes;
	}

	/**
	 * see
	 * {@link IApplicationUtilsDataSource#getNotesWhereDisplayMode(Object, String)}
	 */
	@Override
	public Map<Long, List<INote>> getNotesWhereDisplayMode(Object issueId,
			String displayMode) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		log.info("query: " + GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL);
		Map<Long, List<INote>> notes = new HashMap<Long, List<INote>>();
		try {
			Cursor c = database.rawQuery(
					GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL,
					new String[] { String.valueOf((Long) issueId), displayMode });

			// Same grouping as getNotesWhereNoteType, but the filter is on display_mode instead of
			// type.
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");
			List<INote> appo = new ArrayList<INote>();
			long objectId = -1;
			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(DATA, c.getString(c.getColumnIndex(DATA)));
						row.put(DISPLAY_MODE,
								c.getString(c.getColumnIndex(DISPLAY_MODE)));
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(NORM_X, c.getFloat(c.getColumnIndex(NORM_X)));
						row.put(NORM_Y, c.getFloat(c.getColumnIndex(NORM_Y)));
						row.put(CONTENT_TYPE
								, c.getString(c.getColumnIndex(CONTENT_TYPE)));
						row.put(TYPE, c.getString(c.getColumnIndex(TYPE)));
						row.put(OBJ_ID, c.getLong(c.getColumnIndex(OBJ_ID)));
						row.put(SYNCH_ID, c.getString(c.getColumnIndex(SYNCH_ID)));
						row.put(TIMESTAMP,
								c.getLong(c.getColumnIndex(TIMESTAMP)));
						row.put(USER_ID, c.getString(c.getColumnIndex(USER_ID)));
						row.put(X, c.getFloat(c.getColumnIndex(X)));
						row.put(Y, c.getFloat(c.getColumnIndex(Y)));
						NoteWrapper curr = new NoteWrapper(row);
						// The list for an object is replaced by a new one each time the object id
						// changes, which relies on the ORDER BY obj_id in the query.
						if (objectId != curr.getObjectId()) {
							if (!appo.isEmpty())
								notes.put(objectId, appo);
							appo = new ArrayList<INote>();
							objectId = curr.getObjectId();
						}
						appo.add(curr);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
					// Putting the same list under its key after every row keeps the map current,
					// including for the final object.
					notes.put(objectId, appo);
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
			log.debug("Notes: " + notes);
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return notes;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#getAllNotes()}
	 */
	@Override
	public List<INote> getAllNotes() {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		log.info("query: " + GET_ALL_NOTES_SQL);
		List<INote> notes = new ArrayList<INote>();
		try {
			// Every note of every issue, in a flat list with no grouping or ordering.
			Cursor c = database.rawQuery(GET_ALL_NOTES_SQL, new String[] {});

			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(DATA, c.getString(c.getColumnIndex(DATA)));
						row.put(DISPLAY_MODE,
								c.getString(c.getColumnIndex(DISPLAY_MODE)));
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(NORM_X, c.getFloat(c.getColumnIndex(NORM_X)));
						row.put(NORM_Y, c.getFloat(c.getColumnIndex(NORM_Y)));
						row.put(CONTENT_TYPE
								, c.getString(c.getColumnIndex(CONTENT_TYPE)));
						row.put(TYPE, c.getString(c.getColumnIndex(TYPE)));
						row.put(OBJ_ID, c.getLong(c.getColumnIndex(OBJ_ID)));
						row.put(SYNCH_ID, c.getString(c.getColumnIndex(SYNCH_ID)));
						row.put(TIMESTAMP,
								c.getLong(c.getColumnIndex(TIMESTAMP)));
						row.put(USER_ID, c.getString(c.getColumnIndex(USER_ID)));
						row.put(X, c.getFloat(c.getColumnIndex(X)));
						row.put(Y, c.getFloat(c.getColumnIndex(Y)));
						NoteWrapper curr = new NoteWrapper(row);
						notes.add(curr);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
			log.debug("Notes: " + notes);
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return notes;
	}

	/** see {@link IApplicationUtilsDataSource#addNote(INote)} */
	@Override
	public int addNote(INote note) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		Map<String, Object> unwrap = note.unwrap();
		Long timestamp = (Long) unwrap.get(TIMESTAMP);
		values.put(APP_ID, (String) unwrap.get(APP_ID));
		values.put(DATA, (String) unwrap.get(DATA));
		values.put(DISPLAY_MODE, (String) unwrap.get(DISPLAY_MODE));
		values.put(ISSUE_ID, (Long) unwrap.get(ISSUE_ID));
		values.put(NORM_X, (Float) unwrap.get(NORM_X));
		values.put(NORM_Y, (Float) unwrap.get(NORM_Y));
		values.put(CONTENT_TYPE
				, (String) unwrap.get(CONTENT_TYPE));
		values.put(TYPE, (String) unwrap.get(TYPE));
		values.put(OBJ_ID, (Long) unwrap.get(OBJ_ID));
		// Notes without a synch id get a generated one. The timestamp below falls back to the
		// current time when missing.
		values.put(SYNCH_ID, note.getSynchId() != null ? note.getSynchId()
				: VPUtilities.genSynchId());
		values.put(TIMESTAMP,
				(timestamp != null ? timestamp : new Date().getTime()));
		values.put(USER_ID, (String) unwrap.get(USER_ID));
		values.put(X, (Float) unwrap.get(X));
		values.put(Y, (Float) unwrap.get(Y));
		log.info("insert into " + NOTE_TABLE_NAME + " values "
				+ values.toString());
		long result = database.insert(NOTE_TABLE_NAME, null, values);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		// The new row id, or -1 on failure, cut down to int.
		return (int) result;
	}

	/** see {@link IApplicationUtilsDataSource#updateNote(INote)} */
	@Override
	public boolean updateNote(INote note) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		Map<String, Object> unwrap = note.unwrap();
		Long timestamp = ((Long) unwrap.get(TIMESTAMP));
		values.put(APP_ID, (String) unwrap.get(APP_ID));
		values.put(DATA, (String) unwrap.get(DATA));
		values.put(DISPLAY_MODE, (String) unwrap.get(DISPLAY_MODE));
		values.put(ISSUE_ID, (Long) unwrap.get(ISSUE_ID));
		values.put(NORM_X, (Float) unwrap.get(NORM_X));
		values.put(NORM_Y, (Float) unwrap.get(NORM_Y));
		values.put(CONTENT_TYPE
				, (String) unwrap.get(CONTENT_TYPE));
		values.put(TYPE, (String) unwrap.get(TYPE));
		values.put(OBJ_ID, (Long) unwrap.get(OBJ_ID));
		values.put(USER_ID, (String) unwrap.get(USER_ID));
		values.put(X, (Float) unwrap.get(X));
		values.put(Y, (Float) unwrap.get(Y));
		values.put(TIMESTAMP,
				(timestamp != null ? timestamp : new Date().getTime()));
		// The row is chosen by the note's Integer id. The synch id is not in the values, so the
		// stored one is left unchanged.
		String[] msg = { String.valueOf((Integer) unwrap.get(ID)) };
		log.info("updateNoteWhereId " + msg[0]);
		int result = database.update(NOTE_TABLE_NAME, values,
				NOTE_WHERE_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#deleteNote(Object)} */
	@Override
	public boolean deleteNote(Object noteId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		// The note id must be an Integer. The method reports whether a row with that id was
		// deleted.
		String[] msg = { String.valueOf((Integer) noteId) };
		int result = database
				.delete(NOTE_TABLE_NAME, NOTE_WHERE_ID_SQL, msg);
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#deleteNotes(Object, Object, String)} */
	@Override
	public boolean deleteNotes(Object issueId, Object objectId, String type) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		// Issue and object ids must be Long and type is matched as text. Every note of that object
		// with that type is removed.
		String[] msg = { String.valueOf((Long) issueId),
				String.valueOf((Long) objectId), type };
		int result = database.delete(NOTE_TABLE_NAME,
				DELETE_NOTES_WHERE_ISSUE_ID_AND_OBJ_ID_AND_TYPE_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#deleteAllNotes(Object)} */
	@Override
	public boolean deleteAllNotes(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		String[] msg = { String.valueOf((Long) issueId) };
		// Removes all notes of the issue in one statement and reports whether any existed.
		int result = database.delete(NOTE_TABLE_NAME, DELETE_NOTE_WHERE_ISSUE_ID_SQL,
				msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#getObjectsWithNotes(Object)} */
	@Override
	public List<INote> getObjectsWithNotes(Object issueId) {
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getReadableDatabase();
		log.info("query: " + GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL
				+ " issueId:" + (Long) issueId);
		String[] msg = { String.valueOf((Long) issueId) };
		// performQuery returns null when the query throws SQLException, so the null check below is
		// what keeps this path from failing.
		Cursor c = performQuery(database,
				GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL, msg);
		List<INote> notes = new ArrayList<INote>();
		// On a null cursor the method skips straight to returning an empty list.
		if (null != c) {
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");
			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(DATA, c.getString(c.getColumnIndex(DATA)));
						row.put(DISPLAY_MODE,
								c.getString(c.getColumnIndex(DISPLAY_MODE)));
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(NORM_X, c.getFloat(c.getColumnIndex(NORM_X)));
						row.put(NORM_Y, c.getFloat(c.getColumnIndex(NORM_Y)));
						row.put(CONTENT_TYPE
								, c.getString(c.getColumnIndex(CONTENT_TYPE)));
						row.put(TYPE, c.getString(c.getColumnIndex(TYPE)));
						row.put(OBJ_ID, c.getLong(c.getColumnIndex(OBJ_ID)));
						row.put(SYNCH_ID, c.getString(c.getColumnIndex(SYNCH_ID)));
						row.put(TIMESTAMP,
								c.getLong(c.getColumnIndex(TIMESTAMP)));
						row.put(USER_ID, c.getString(c.getColumnIndex(USER_ID)));
						row.put(X, c.getFloat(c.getColumnIndex(X)));
						row.put(Y, c.getFloat(c.getColumnIndex(Y)));
						NoteWrapper n = new NoteWrapper(row);
						notes.add(n);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		database.close();
		return notes;
	}

	/**
	 * see
	 * {@link IApplicationUtilsDataSource#getObjectsWithNotes(Object, String)}
	 */
	@Override
	public List<INote> getObjectsWithNotes(Object issueId, String type) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getReadableDatabase();
		log.info("query: " + GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL
				+ " issueId:" + (Long) issueId + " type: " + type);
		List<INote> notes = new ArrayList<INote>();
		try {
			// Same row conversion as the untyped overload. This one runs rawQuery itself and
			// swallows SQLException.
			Cursor c = database.rawQuery(
					GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL,
					new String[] { String.valueOf((Long) issueId), type });
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");
			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(DATA, c.getString(c.getColumnIndex(DATA)));
						row.put(DISPLAY_MODE,
								c.getString(c.getColumnIndex(DISPLAY_MODE)));
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(NORM_X, c.getFloat(c.getColumnIndex(NORM_X)));
						row.put(NORM_Y, c.getFloat(c.getColumnIndex(NORM_Y)));
						row.put(CONTENT_TYPE
								, c.getString(c.getColumnIndex(CONTENT_TYPE)));
						row.put(TYPE, c.getString(c.getColumnIndex(TYPE)));
						row.put(OBJ_ID, c.getLong(c.getColumnIndex(OBJ_ID)));
						row.put(SYNCH_ID, c.getString(c.getColumnIndex(SYNCH_ID)));
						row.put(TIMESTAMP,
								c.getLong(c.getColumnIndex(TIMESTAMP)));
						row.put(USER_ID, c.getString(c.getColumnIndex(USER_ID)));
						row.put(X, c.getFloat(c.getColumnIndex(X)));
						row.put(Y, c.getFloat(c.getColumnIndex(Y)));
						NoteWrapper n = new NoteWrapper(row);
						notes.add(n);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return notes;
	}

	/** see {@link IApplicationUtilsDataSource#getIssuesWithNotes()} */
	@Override
	public List<ICatalogItem> getIssuesWithNotes() {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		// A writable handle is fetched, but it is used only for a read query.
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		log.info("query: " + GET_ANNOTATED_ISSUES_SQL);
		List<ICatalogItem> issues = new ArrayList<ICatalogItem>();
		try {
			Cursor c = database.rawQuery(GET_ANNOTATED_ISSUES_SQL,
					new String[] {});
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			List<Pair<Long, String>> annotatedIssuesIds = new ArrayList<Pair<Long, String>>();
			if (c.moveToFirst()) {
				do {
					try {
						int issueIdIndex = c.getColumnIndex(ISSUE_ID);
						Pair<Long, String> pair = new Pair<>(c
								.getLong(issueIdIndex), c.getString(c
								.getColumnIndex(APP_ID)));
						annotatedIssuesIds.add(pair);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			// Each distinct (issue_id, app_id) pair from the note table becomes a catalog item
			// when CatalogDataSource returns one.
			for (Pair<Long, String> entry : annotatedIssuesIds) {
				ICatalogDataSource newsstandDataSource = CatalogDataSource
						.getInstance();
				ICatalogItem row = newsstandDataSource.getIssue(entry.second,
						entry.first);
				if (null != row)
					issues.add(row);
			}
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return issues;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#getHighlights(Object)}
	 */
	@Override
	public List<IHighlight> getHighlights(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		log.info("query: " + GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL);
		List<IHighlight> highlights = new ArrayList<IHighlight>();
		try {
			Cursor c = database.rawQuery(
					GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL,
					new String[] { String.valueOf((Long) issueId) });
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						// Highlight rows have no id, timestamp or user columns of their own. The
						// article id is how a highlight is identified.
						row.put(ARTICLE_ID, c.getLong(c.getColumnIndex(ARTICLE_ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(DATA, c.getString(c.getColumnIndex(DATA)));
						row.put(SYNCH_ID,
								c.getString(c.getColumnIndex(SYNCH_ID)));
						HighLightWrapper highlight = new HighLightWrapper(row);
						highlights.add(highlight);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return highlights;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#getAllHighlights()}
	 */
	@Override
	public List<IHighlight> getAllHighlights() {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		log.info("query: " + GET_ALL_HIGHLIGHTS_SQL);
		List<IHighlight> highlights = new ArrayList<IHighlight>();
		try {
			// Every highlight of every issue, each wrapped in HighLightWrapper.
			Cursor c = database.rawQuery(GET_ALL_HIGHLIGHTS_SQL,
					new String[] {});
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(ARTICLE_ID, c.getLong(c.getColumnIndex(ARTICLE_ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(DATA, c.getString(c.getColumnIndex(DATA)));
						row.put(SYNCH_ID,
								c.getString(c.getColumnIndex(SYNCH_ID)));
						HighLightWrapper highlight = new HighLightWrapper(row);
						highlights.add(highlight);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return highlights;
	}

	/** see {@link IApplicationUtilsDataSource#addHighlight(IHighlight)} */
	@Override
	public boolean addHighlight(IHighlight highlight) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getWritableDatabase();
		Map<String, Object> unwrap = highlight.unwrap();
		ContentValues values = new ContentValues();
		values.put(ARTICLE_ID, (Long) unwrap.get(ARTICLE_ID));
		values.put(ISSUE_ID, (Long) unwrap.get(ISSUE_ID));
		values.put(APP_ID, (String) unwrap.get(APP_ID));
		values.put(DATA, (String) unwrap.get(DATA));
		// A generated synch id is used when the highlight has none.
		values.put(SYNCH_ID, highlight.getSynchId() != null ? highlight
				.getSynchId() : VPUtilities.genSynchId());
		log.info("insert into " + HIGHLIGHT_TABLE_NAME + " values "
				+ values.toString());
		long result = database.insert(HIGHLIGHT_TABLE_NAME, null, values);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		// true when insert returned a row id, false when it returned -1.
		return result != -1;
	}

	/** see {@link IApplicationUtilsDataSource#deleteHighlight(Object)} */
	@Override
	public boolean deleteHighlight(Object articleId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		// The match is on article id only, so that article's highlights are deleted in every
		// issue.
		String[] msg = { String.valueOf((Long) articleId) };
		int result = database.delete(HIGHLIGHT_TABLE_NAME,
				HIGHLIGHT_WHERE_ARTICLE_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#deleteAllHighlights(Object)} */
	@Override
	public boolean deleteAllHighlights(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		String[] msg = { String.valueOf((Long) issueId) };
		int result = database.delete(HIGHLIGHT_TABLE_NAME,
				HIGHLIGHT_WHERE_ISSUE_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#updateHighLight(IHighlight)} */
	@Override
	public boolean updateHighLight(IHighlight highlight) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		Map<String, Object> unwrap = highlight.unwrap();
		values.put(ARTICLE_ID, (Long) unwrap.get(ARTICLE_ID));
		values.put(ISSUE_ID, (Long) unwrap.get(ISSUE_ID));
		values.put(APP_ID, (String) unwrap.get(APP_ID));
		values.put(DATA, (String) unwrap.get(DATA));
		// The row is chosen by article id alone, so every row for that article is overwritten with
		// this highlight's issue, app and data. The synch id is not changed.
		String[] msg = { String.valueOf((Long) unwrap.get(ARTICLE_ID)) };
		int result = database.update(HIGHLIGHT_TABLE_NAME, values,
				HIGHLIGHT_WHERE_ARTICLE_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/** see {@link IApplicationUtilsDataSource#getHighlight(Object, Object)} */
	@Override
	public IHighlight getHighlight(Object issueId, Object articleId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getReadableDatabase();
		log.info("query: " + GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL);
		List<IHighlight> highlights = new ArrayList<IHighlight>();
		try {
			// Arguments are passed article first and issue second, matching the placeholders of
			// the article-and-issue query.
			Cursor c = database.rawQuery(
					GET_HIGHLIGHTS_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL,
					new String[] { String.valueOf((Long) articleId),
							String.valueOf((Long) issueId) });
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(ARTICLE_ID, c.getLong(c.getColumnIndex(ARTICLE_ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(DATA, c.getString(c.getColumnIndex(DATA)));
						row.put(SYNCH_ID,
								c.getString(c.getColumnIndex(SYNCH_ID)));
						HighLightWrapper highlight = new HighLightWrapper(row);
						highlights.add(highlight);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		// At most the first matching highlight is returned. With none, the result is null.
		return (highlights.size() > 0) ? highlights.get(0) : null;
	}

	/** see {@link IApplicationUtilsDataSource#getHighlightedIssues()} */
	@Override
	public List<ICatalogItem> getHighlightedIssues() {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		log.info("query: " + GET_HIGHLIGHTED_ISSUES_SQL);
		List<ICatalogItem> issues = new ArrayList<ICatalogItem>();
		try {
			// Issues are taken from the path table, so "highlighted" here means issues with drawn
			// paths, not rows of the highlight table.
			Cursor c = database.rawQuery(GET_HIGHLIGHTED_ISSUES_SQL,
					new String[] {});
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");

			List<Pair<Long, String>> highlightedIssuesIds = new ArrayList<Pair<Long, String>>();
			if (c.moveToFirst()) {
				do {
					try {
						int issueIdIndex = c.getColumnIndex(ISSUE_ID);
						Pair<Long, String> pair = new Pair<>(c
								.getLong(issueIdIndex), c.getString(c
								.getColumnIndex(APP_ID)));
						highlightedIssuesIds.add(pair);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			for (Pair<Long, String> entry : highlightedIssuesIds) {
				ICatalogDataSource newsstandDataSource = CatalogDataSource
						.getInstance();
				ICatalogItem row = newsstandDataSource.getIssue(entry.second,
						entry.first);
				if (null != row)
					issues.add(row);
			}
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return issues;
	}

	/**
	 * Method used to perform a query statement to the database
	 * 
	 * @param database
	 *            : {@link SQLiteDatabase} where the query is performed
	 * @param rawQuery
	 *            {@link String} containing the query statement
	 * @param selArgs
	 *            : {@link String}[] containing the selection arguments (if
	 *            present)
	 * @return the {@link Cursor} resulting from the query or {@code null} if
	 *         the query cannot be performed
	 */
	private Cursor performQuery(SQLiteDatabase database, String rawQuery,
			String[] selArgs) {
		// Returns an open cursor that the caller must close, or null when rawQuery throws
		// SQLException. The database is not closed here.
		Cursor c = null;
		int timeStart = (int) System.currentTimeMillis();
		try {
			c = database.rawQuery(rawQuery, selArgs);
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		return c;
	}

	/**
	 * Method used to retrieve the {@link IScreenCapture}s in the datasource
	 * that match a query
	 * 
	 * @param rawQuery
	 *            {@link String} containing the query statement
	 * @param selectionArgs
	 *            {@link String}[] containing the selection arguments, can be
	 *            {@code null}
	 * @return the list of {@link IScreenCapture}s present in datasource that
	 *         respect the conditions
	 */
	private List<IScreenCapture> queryForScreenCaptures(String rawQuery, String[] selectionArgs) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getReadableDatabase();
		log.info("query: " + rawQuery);
		List<IScreenCapture> screenCaptures = new ArrayList<IScreenCapture>();
		try {
			// Shared by the screen-capture readers. It opens its own readable database and closes
			// it, so callers pass only the statement and its arguments.
			Cursor c = database.rawQuery(rawQuery, selectionArgs);
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");
			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(DATA, c.getString(c.getColumnIndex(DATA)));
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(OBJ_ID, c.getLong(c.getColumnIndex(OBJ_ID)));
						row.put(SYNCH_ID,
								c.getString(c.getColumnIndex(SYNCH_ID)));
						row.put(TIMESTAMP,
								c.getLong(c.getColumnIndex(TIMESTAMP)));
						row.put(TITLE, c.getString(c.getColumnIndex(TITLE)));
						row.put(USER_ID, c.getString(c.getColumnIndex(USER_ID)));
						ScreenCaptureWrapper n = new ScreenCaptureWrapper(row);
						screenCaptures.add(n);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return screenCaptures;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#getScreenCapture(Object)}
	 */
	@Override
	public IScreenCapture getScreenCapture(Object screenCaptureId) {
		// Returns the single capture with that Integer row id, or null when there is none.
		List<IScreenCapture> screenCaptures = queryForScreenCaptures(GET_SCREEN_CAPTURE_WHERE_ID_SQL,
				new String[] { String.valueOf((Integer) screenCaptureId) });
		return (screenCaptures.size() > 0) ? screenCaptures.get(0) : null;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#getAllScreenCaptures()}
	 */
	@Override
	public List<IScreenCapture> getAllScreenCaptures() {
		// Loads every stored capture through queryForScreenCaptures, then logs the list at debug
		// level.
		List<IScreenCapture> screenCaptures = queryForScreenCaptures(GET_ALL_SCREEN_CAPTURES_SQL, new String[] {});
		log.debug("ScreenCaptures: " + screenCaptures);
		return screenCaptures;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#addScreenCapture(IScreenCapture)}
	 */
	@Override
	public int addScreenCapture(IScreenCapture screenCapture) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		Map<String, Object> unwrap = screenCapture.unwrap();
		// A missing timestamp becomes the current time and a missing synch id is generated, as in
		// the other add methods.
		Long timestamp = (Long) unwrap.get(TIMESTAMP);
		values.put(APP_ID, (String) unwrap.get(APP_ID));
		values.put(DATA, (String) unwrap.get(DATA));
		values.put(ISSUE_ID, (Long) unwrap.get(ISSUE_ID));
		values.put(OBJ_ID, (Long) unwrap.get(OBJ_ID));
		values.put(SYNCH_ID, screenCapture.getSynchId() != null ? screenCapture
				.getSynchId() : VPUtilities.genSynchId());
		values.put(TIMESTAMP,
				(timestamp != null ? timestamp : new Date().getTime()));
		values.put(TITLE, (String) unwrap.get(TITLE));
		values.put(USER_ID, (String) unwrap.get(USER_ID));
		log.info("insert into screenCapture values "
				+ values.toString());
		long result = database.insert(SCREENCAPTURE_TABLE_NAME, null, values);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		// The row id or -1, cut down to int.
		return (int) result;
	}

	/**
	 * see
	 * {@link IApplicationUtilsDataSource#updateScreenCapture(IScreenCapture)}
	 */
	@Override
	public boolean updateScreenCapture(IScreenCapture screenCapture) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		Map<String, Object> unwrap = screenCapture.unwrap();
		Long timestamp = ((Long) unwrap.get(TIMESTAMP));
		values.put(APP_ID, (String) unwrap.get(APP_ID));
		values.put(DATA, (String) unwrap.get(DATA));
		values.put(ISSUE_ID, (Long) unwrap.get(ISSUE_ID));
		values.put(OBJ_ID, (Long) unwrap.get(OBJ_ID));
		values.put(TIMESTAMP,
				(timestamp != null ? timestamp : new Date().getTime()));
		values.put(TITLE, (String) unwrap.get(TITLE));
		values.put(USER_ID, (String) unwrap.get(USER_ID));
		// The row is chosen by the capture's Integer id. The synch id is not part of the update,
		// so the stored value stays.
		String[] msg = { String.valueOf((Integer) unwrap.get(ID)) };
		int result = database.update(SCREENCAPTURE_TABLE_NAME, values,
				SCREEN_CAPTURE_WHERE_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/**
	 * see
	 * {@link IApplicationUtilsDataSource#deleteScreenCapture(Object)}
	 */
	@Override
	public boolean deleteScreenCapture(Object screenCaptureId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		// The capture id must be an Integer here, while deleteScreenCaptures takes Long values.
		String[] msg = { String.valueOf((Integer) screenCaptureId) };
		int result = database.delete(SCREENCAPTURE_TABLE_NAME, SCREEN_CAPTURE_WHERE_ID_SQL,
				msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/**
	 * see
	 * {@link IApplicationUtilsDataSource#deleteScreenCaptures(Object, Object)}
	 */
	@Override
	public boolean deleteScreenCaptures(Object issueId, Object screenCaptureId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		// The second argument is matched against obj_id, so this removes every capture attached to
		// that object in the issue.
		String[] msg = { String.valueOf((Long) issueId),
				String.valueOf((Long) screenCaptureId) };
		int result = database.delete(SCREENCAPTURE_TABLE_NAME,
				DELETE_SCREEN_CAPTURES_WHERE_ISSUE_ID_AND_OBJ_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#deleteAllScreenCaptures(Object)}
	 */
	@Override
	public boolean deleteAllScreenCaptures(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		String[] msg = { String.valueOf((Long) issueId) };
		// Removes every capture of the issue in one statement and reports whether any existed.
		int result = database.delete(SCREENCAPTURE_TABLE_NAME,
				DELETE_SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/**
	 * Method used to retrieve the {@link IDigitest}s in the datasource that
	 * match a query
	 * 
	 * @param rawQuery
	 *            {@link String} containing the query statement
	 * @param selectionArgs
	 *            {@link String}[] containing the selection arguments, can be
	 *            {@code null}
	 * @return the list of {@link IDigitest}s present in datasource that respect
	 *         the conditions
	 */
	private List<IDigitest> queryForDigitests(String rawQuery, String[] selectionArgs) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getReadableDatabase();
		log.info("query: " + rawQuery);
		List<IDigitest> digitests = new ArrayList<IDigitest>();
		try {
			// Shared by getDigitest and getAllDigitests. A row that fails to convert is skipped,
			// and a SQLException returns the list as built so far.
			Cursor c = database.rawQuery(rawQuery, selectionArgs);
			log.info(c.getCount() > 0 ? "RESULT OK - cursor.getCount()="
					+ c.getCount() : "CURSOR IS EMPTY");
			if (c.moveToFirst()) {
				do {
					try {
						Map<String, Object> row = new HashMap<String, Object>();
						row.put(ID, c.getInt(c.getColumnIndex(ID)));
						row.put(ISSUE_ID, c.getLong(c.getColumnIndex(ISSUE_ID)));
						row.put(PAGE_ID, c.getLong(c.getColumnIndex(PAGE_ID)));
						row.put(AREA_ID, c.getLong(c.getColumnIndex(AREA_ID)));
						row.put(OBJ_ID, c.getLong(c.getColumnIndex(OBJ_ID)));
						row.put(APP_ID, c.getString(c.getColumnIndex(APP_ID)));
						row.put(REPORT, c.getString(c.getColumnIndex(REPORT)));
						row.put(RESULT, c.getString(c.getColumnIndex(RESULT)));
						row.put(TIMESTAMP,
								c.getLong(c.getColumnIndex(TIMESTAMP)));
						row.put(SYNCH_ID,
								c.getString(c.getColumnIndex(SYNCH_ID)));
						DigitestWrapper digitest = new DigitestWrapper(row);
						digitests.add(digitest);
					} catch (Exception e) {
						if (DEBUG)
							e.printStackTrace();
						continue;
					}
				} while (c.moveToNext());
			}
			c.close();
			int timeEnd = (int) System.currentTimeMillis();
			int duration = timeEnd - timeStart;
			log.info("Query executed in " + duration + "ms");
		} catch (SQLException ex) {
			// Nothing to do
		}
		database.close();
		return digitests;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#getDigitest(Object, Object)}
	 */
	@Override
	public IDigitest getDigitest(Object pageId, Object areaId) {
		// Page id and area id must both be Long. The issue id is not part of the query, so the
		// first match from any issue is returned, or null.
		List<IDigitest> digitests = queryForDigitests(
				GET_DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL,
				new String[] { String.valueOf((Long) pageId), String.valueOf((Long) areaId) });
		return (null != digitests && digitests.size() > 0) ? digitests
				.get(0) : null;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#getAllDigitests()}
	 */
	@Override
	public List<IDigitest> getAllDigitests() {
		List<IDigitest> digitests = queryForDigitests(GET_ALL_DIGITESTS_SQL, new String[] {});
		log.debug("Digitests: " + digitests);
		return digitests;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#addDigitest(IDigitest)}
	 */
	@Override
	public int addDigitest(IDigitest digitest) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		Map<String, Object> unwrap = digitest.unwrap();
		// An id of -1 leaves the id column out, so the database assigns one. Any other id, for
		// example 12, is written explicitly into the new row.
		int id = digitest.getId();
		Long timestamp = (Long) unwrap.get(TIMESTAMP);
		if (id != -1)
			values.put(ID, id);
		values.put(ISSUE_ID, (Long) unwrap.get(ISSUE_ID));
		values.put(PAGE_ID, (Long) unwrap.get(PAGE_ID));
		values.put(AREA_ID, (Long) unwrap.get(AREA_ID));
		values.put(OBJ_ID, (Long) unwrap.get(OBJ_ID));
		values.put(APP_ID, (String) unwrap.get(APP_ID));
		values.put(REPORT, (String) unwrap.get(REPORT));
		values.put(RESULT, (String) unwrap.get(RESULT));
		values.put(TIMESTAMP,
				(timestamp != null ? timestamp : new Date().getTime()));
		// The timestamp falls back to the current time and the synch id is generated when missing,
		// before the insert.
		values.put(SYNCH_ID, digitest.getSynchId() != null ? digitest.getSynchId()
				: VPUtilities.genSynchId());
		log.info("insert into " + DIGESTIT_TABLE_NAME + " values "
				+ values.toString());
		long result = database.insert(DIGESTIT_TABLE_NAME, null, values);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return (int) result;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#updateDigitest(IDigitest)}
	 */
	@Override
	public boolean updateDigitest(IDigitest digitest) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		Map<String, Object> unwrap = digitest.unwrap();
		Long timestamp = (Long) unwrap.get(TIMESTAMP);
		// The id column is set to the same value used in the where clause, so the row keeps its
		// id. The synch id is not updated.
		values.put(ID, (Integer) unwrap.get(ID));
		values.put(ISSUE_ID, (Long) unwrap.get(ISSUE_ID));
		values.put(PAGE_ID, (Long) unwrap.get(PAGE_ID));
		values.put(AREA_ID, (Long) unwrap.get(AREA_ID));
		values.put(OBJ_ID, (Long) unwrap.get(OBJ_ID));
		values.put(APP_ID, (String) unwrap.get(APP_ID));
		values.put(REPORT, (String) unwrap.get(REPORT));
		values.put(RESULT, (String) unwrap.get(RESULT));
		values.put(TIMESTAMP,
				(timestamp != null ? timestamp : new Date().getTime()));
		String[] msg = { String.valueOf((Integer) unwrap.get(ID)) };
		int result = database.update(DIGESTIT_TABLE_NAME, values,
				DIGITEST_WHERE_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	@Override
	public boolean deleteDigitest(Object pageId, Object areaId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		// Deletes every digitest for this page and area, whatever the issue, and reports whether
		// any row was removed.
		String[] msg = { String.valueOf((Long) pageId), String.valueOf((Long) areaId) };
		int result = database.delete(DIGESTIT_TABLE_NAME,
				DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#deleteDigitests(Object, Object, Object)}
	 */
	@Override
	public boolean deleteDigitests(Object issueId, Object pageId, Object areaId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		// All three ids must be Long, given in the order issue, page, area to match the
		// condition's placeholders.
		String[] msg = { String.valueOf((Long) issueId), String.valueOf((Long) pageId), String.valueOf((Long) areaId) };

		int result = database.delete(DIGESTIT_TABLE_NAME,
				DELETE_DIGITESTS_WHERE_ISSUE_ID_AND_PAGE_ID_AND_AREA_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}

	/**
	 * see {@link IApplicationUtilsDataSource#deleteAllDigitests(Object)}
	 */
	@Override
	public boolean deleteAllDigitests(Object issueId) {
		int timeStart = (int) System.currentTimeMillis();
		ApplicationUtilsDBHelper applicationDbHelper = ApplicationUtilsDBHelper
				.getInstance();
		SQLiteDatabase database = applicationDbHelper.getWritableDatabase();
		// Removes every digitest of the issue in one statement and reports whether any existed.
		String[] msg = { String.valueOf((Long) issueId) };

		int result = database.delete(DIGESTIT_TABLE_NAME,
				DELETE_DIGITEST_WHERE_ISSUE_ID_SQL, msg);
		database.close();
		int timeEnd = (int) System.currentTimeMillis();
		int duration = timeEnd - timeStart;
		log.info("Query executed in " + duration + "ms");
		return result > 0;
	}
}
