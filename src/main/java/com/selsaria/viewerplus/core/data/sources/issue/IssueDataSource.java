/*
 * Reads one issue's content (pages, areas, sections, articles, extra content and search-term
 * matches) out of that issue's SQLite database and hands each row back as a wrapper object built
 * from a map of column values. Every public query method follows the same path: it locks the
 * shared singleton, opens a database helper for the issue id (which must be a Long), runs one SQL
 * statement, copies each cursor row into a HashMap under fixed keys, then closes the cursor,
 * database and helper and logs the elapsed time. A row that fails while being read is skipped, so
 * the other rows are still returned. The two term searches use a separate terms helper and build
 * their WHERE clause from the caller's list.
 */
package com.selsaria.viewerplus.core.data.sources.issue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.helper.IssueDBHelper;
import com.selsaria.viewerplus.core.data.sources.issue.helper.TermsDBHelper;
import com.selsaria.viewerplus.core.data.sources.issue.interfaces.IIssueDataSource;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.AreaWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ArticleTermWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ArticleWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.ExtraWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.PageTermWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.PageWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.SectionWrapper;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArea;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticleTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPageTerm;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.ISection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssueDataSource implements IIssueDataSource {
    
    /**
     * Gates most of the logging below. getExtra logs whether or not this flag is set.
     */
    private static final boolean DEBUG = true;

    private static final Logger log = LoggerFactory.getLogger(IssueDataSource.class);

    /**
     * Created on the first getInstance call and kept for the life of the process. Every query
     * method also locks on this object.
     */
    private static IssueDataSource mInstance;

    /**
     * Application-wide context taken from VPApplication when the singleton is built. It is passed
     * to every database helper this class opens.
     */
    private Context mContext;
	
	/**
	 * Returns every page row sorted by its position. getPages reads id, issue_id, position, label,
	 * raster, width, height and, when present, preview.
	 */
	private static final String GET_PAGES_SQL = "SELECT * FROM page ORDER BY position;";

	private static final String GET_PAGE_WHERE_ID_SQL = "SELECT * FROM page WHERE id=?;";

	/**
	 * Yields one row per article: the joins pair each article with every page it spans through
	 * article_page, GROUP BY a.id folds those rows together, and MIN(p.position) gives the
	 * article's first page. For example, an article on positions 4, 5 and 9 gets first_page 4, and
	 * the list is sorted by that value. An article with no article_page rows drops out because the
	 * joins are inner joins.
	 */
	public static final String GET_ARTICLES_SQL = "SELECT DISTINCT a.* , p.position, MIN(p.position) as first_page FROM article  a , article_page  ap, page p ON a.id=ap.article_id AND ap.page_id=p.id  GROUP BY a.id ORDER BY first_page;";

	/**
	 * Because of the inner joins, an article with no page links returns no row, and getArticle
	 * then gives back its empty wrapper. DISTINCT folds the one-row-per-page output into one row,
	 * since only article columns are selected.
	 */
	private static final String GET_ARTICLE_SQL = "SELECT DISTINCT a.* FROM article a, article_page ap, page p ON a.id=ap.article_id AND ap.page_id=p.id WHERE a.id = ?;";

	/**
	 * Gives the pages linked to one article through article_page. There is no ORDER BY, so rows
	 * come back in whatever order SQLite produces.
	 */
	private static final String GET_PAGES_WHERE_ARTICLE_ID_SQL = "SELECT p.* FROM article_page ap, page p  ON ap.page_id=p.id WHERE ap.article_id=?;";

	/**
	 * Matches pages by their position, not their id, so the caller passes the page's place in the
	 * issue (for example 3) rather than a page id.
	 */
	private static final String GET_ARTICLES_WHERE_PAGE_POSITION_SQL = "SELECT a.* FROM page p,article_page ap,article a ON p.id=ap.page_id AND ap.article_id=a.id WHERE p.position=?;";

	/**
	 * Same grouping as GET_ARTICLES_SQL, limited to one section. With a single MIN aggregate,
	 * SQLite takes the bare p.position from the row holding that minimum, so sorting by p.position
	 * sorts by each article's first page.
	 */
	private static final String GET_ARTICLES_WHERE_SECTION_ID_SQL = "SELECT a.* , p.position  , MIN(p.position) as first_page FROM article  a , article_page  ap, page p ON a.id=ap.article_id AND ap.page_id=p.id WHERE a.section_id=? GROUP BY a.id ORDER BY p.position";

	/**
	 * No grouping here: an article on three pages appears three times, once per position.
	 * getArticlesIndexedByPagePosition relies on the position order to split rows into groups.
	 */
	private static final String GET_ARTICLES_INDEXED_BY_PAGE_POSITION_SQL = "SELECT a.* , p.position FROM page p,article_page ap,article a ON p.id=ap.page_id AND ap.article_id=a.id ORDER BY p.position;";

	/**
	 * The LEFT JOIN keeps areas that have no extra_content row; their e.* columns come back null.
	 * Both tables have a type column, so they are renamed extra_type and area_type. Page size
	 * comes from the page table as page_width and page_height. Rows are sorted by page and then by
	 * extra type: plain or missing extras first (1), then richText (2), then zoom (3). For
	 * example, areas with zoom, none and richText extras on one page come back as none, richText,
	 * zoom.
	 */
	private static final String GET_AREAS_SQL = "SELECT a.*, e.*, e.type as extra_type, a.type as area_type, p.width as page_width, p.height as page_height, a.page_id as pageId FROM area a LEFT JOIN extra_content e ON a.area_id=e.area_id AND a.page_id=e.page_id JOIN page p  ON p.id=a.page_id ORDER BY pageId, (case extra_type when 'zoom' then 3 when 'richText' then 2 else 1 end);";

	/**
	 * Same columns as GET_AREAS_SQL for a single page id. It has no ordering clause and no pageId
	 * alias, since one call covers only one page.
	 */
	private static final String GET_AREAS_WHERE_PAGE_ID_SQL = "SELECT a.*, e.*, e.type as extra_type, a.type as area_type, p.width as page_width, p.height as page_height FROM area a LEFT JOIN extra_content e ON a.area_id=e.area_id AND a.page_id=e.page_id JOIN page p  ON p.id=a.page_id WHERE a.page_id= ? ;";

	/**
	 * Filters on area_id alone. If the same area id appears on several pages, several rows come
	 * back, and getArea keeps only the first.
	 */
	private static final String GET_AREA_WHERE_AREA_ID_SQL = "SELECT a.*, e.*, e.type as extra_type, a.type as area_type, p.width as page_width, p.height as page_height FROM area a LEFT JOIN extra_content e ON a.area_id=e.area_id AND a.page_id=e.page_id JOIN page p  ON p.id=a.page_id WHERE a.area_id= ? ;";

	/**
	 * One row per section. first_page and last_page are the lowest and highest positions among the
	 * pages of all its articles; for example, articles on positions 3, 4 and 7 give 3 and 7.
	 * Sections are sorted by their own position, and a section with no article linked to a page
	 * does not appear.
	 */
	private static final String GET_SECTIONS_SQL = "SELECT a.section_id ,s.name as section_title ,s.position ,MIN(p.position) as first_page ,MAX(p.position) as last_page FROM article_page ap,article a,page p,section s  ON ap.article_id=a.id AND ap.page_id=p.id AND a.section_id=s.id GROUP BY s.id ORDER BY s.position;";

	/**
	 * Sorting by page_id lets getExtras(issueId) split the rows into per-page lists in a single
	 * pass.
	 */
	private static final String GET_EXTRAS_SQL = "SELECT * FROM extra_content ORDER BY page_id;";

	/**
	 * The parameters are bound in the order page id, then area id. getExtra passes them in that
	 * order.
	 */
	private static final String GET_EXTRA_WHERE_AREA_ID_AND_PAGE_ID_SQL = "SELECT * FROM extra_content WHERE page_id=? AND area_id=?;";

	private static final String GET_EXTRAS_WHERE_PAGE_ID_SQL = "SELECT * FROM extra_content WHERE page_id=?;";

	/**
	 * %1$s is replaced by the OR-joined LIKE clauses built in getArticleTerms. Rows are sorted by
	 * article id, and an article appears once for each term row that matches.
	 */
	private static final String GET_ARTICLES_WHERE_TERMS_LIKE = "SELECT t.name, at.*, t.type as term_type FROM term t, article_term at " +
			" ON t.id=at.term_id WHERE %1$s ORDER BY at.article_id;";

	/**
	 * Like the article search, but GROUP BY pt.page_id folds the matches into one row per page.
	 * The position and size columns come from one of that page's matching rows.
	 */
	private static final String GET_PAGES_WHERE_TERMS_LIKE = "SELECT t.name, pt.*, t.type as term_type FROM term t, page_term pt " +
			" ON t.id=pt.term_id WHERE %1$s GROUP BY pt.page_id ORDER BY pt.page_id;";
	
	/**
	 * Synchronized so that two threads calling this at the same time cannot each create their own
	 * instance.
	 */
	public static synchronized IssueDataSource getInstance() {
        if (mInstance == null) {
            mInstance = new IssueDataSource();
        }
        return mInstance;
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private IssueDataSource() {
        mContext = VPApplication.getInstance();
    }

    /**
     * Returns the index of the first column with the given name, or -1 if there is none.
     */
    private static int firstColumnIndex(Cursor cursor, String name) {
        // In the area queries a.* comes before e.*, so both area_id and page_id appear twice. The
        // first match is the area table's column, which stays filled even when the LEFT JOIN finds
        // no extra and the extra's copies are null.
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Read once, when the class is loaded, from the application configuration. When true, the
     * issue_id placed in page and article maps is the caller's issueId instead of the value stored
     * in the row.
     */
    private static final boolean multiServer = VPApplication.getInstance().getVPConfiguration().getMultiServerSupport();

	@Override
	public List<IPage> getPages(final Object issueId) {
		// Every query method locks the same singleton, so only one of them runs at a time. As a
		// result, a helper and database opened here are never open alongside another query's.
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			// The issue id picks which issue's database the helper opens. An issueId that is not a
			// Long fails at this cast before any query runs.
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IPage> result = new ArrayList<IPage>();
			try {
				if (DEBUG)
					log.info("query: " + GET_PAGES_SQL); //$NON-NLS-1$
				// The query has no parameters, so it is given null selection arguments.
				Cursor cursor = db.rawQuery(GET_PAGES_SQL, null);
				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
								+ cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				}
				// Looked up once before the loop because every row of the cursor has the same
				// columns. An older database without a preview column gives -1 here.
				if (cursor.moveToFirst()) {
					final int previewColumnIndex = cursor.getColumnIndex("preview");
					final boolean previewColumnAvailable = previewColumnIndex != -1;
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", cursor.getLong(cursor
									.getColumnIndex("id")));
							// With multi-server support, the issue id the caller asked for is
							// stored, so pages read from different servers' databases keep the id
							// the caller used.
							map.put("issue_id", multiServer ? issueId : cursor.getLong(cursor
									.getColumnIndex("issue_id")));
							map.put("position", cursor.getInt(cursor
									.getColumnIndex("position")));
							map.put("label", cursor.getString(cursor
									.getColumnIndex("label")));
							// As in the other page queries, raster is true only when the column
							// text is "true".
							map.put("raster", "true".equals(cursor.getString(cursor
									.getColumnIndex("raster"))));
							map.put("width", cursor.getFloat(cursor
									.getColumnIndex("width")));
							map.put("height", cursor.getFloat(cursor
									.getColumnIndex("height")));
							// When the preview column is missing, every page is marked as not a
							// preview; otherwise only the exact text "true" counts as true.
							if(previewColumnAvailable) {
								String previewString = cursor.getString(previewColumnIndex);
								map.put("preview", previewString.equals("true"));
							} else {
								map.put("preview", false);
							}
							// Each wrapper is built from the map, so the map keys written above
							// are the names the wrappers read.
							result.add(new PageWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				// The cursor is closed before the database, and the database before its helper. An
				// SQLiteException thrown by the query skips this close and goes straight to the
				// catch.
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			// Elapsed time in milliseconds, taken from two int-truncated clock readings; it is
			// used only for the log line.
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
	}

	@Override
	public List<IArea> getAreas(final Object issueId, final Object pageId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IArea> result = new ArrayList<IArea>();
			if (DEBUG)
				log.info("query: " + GET_AREAS_WHERE_PAGE_ID_SQL); //$NON-NLS-1$
			// Unlike most methods here, this query is not wrapped in a try for SQLiteException, so
			// an error from rawQuery reaches the caller.
			Cursor cursor = db.rawQuery(GET_AREAS_WHERE_PAGE_ID_SQL, new String[] { String
					.valueOf((Long)pageId) });
			if (cursor.getCount() > 0) {
				if (DEBUG)
					log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
							+ cursor.getCount());
			} else {
				if (DEBUG)
					log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
			}
			if (cursor.moveToFirst()) {
				do {
					try {
						Map<String, Object> map = new HashMap<String, Object>();
						// Uses firstColumnIndex because area_id and page_id appear in both a.* and
						// e.*.
						map.put("area_id", cursor
								.getLong(firstColumnIndex(cursor, "area_id")));
						map.put("page_id", cursor
								.getLong(firstColumnIndex(cursor, "page_id")));
						map.put("x", cursor.getFloat(cursor
								.getColumnIndex("x")));
						map.put("y", cursor.getFloat(cursor
								.getColumnIndex("y")));
						map.put("width", cursor.getFloat(cursor
								.getColumnIndex("width")));
						map.put("height", cursor.getFloat(cursor
								.getColumnIndex("height")));
						map.put("x_norm", cursor.getFloat(cursor
								.getColumnIndex("x_norm")));
						map.put("y_norm", cursor.getFloat(cursor
								.getColumnIndex("y_norm")));
						// The extra's type, or null when the area has no extra_content row.
						map.put(AS_EXTRA_TYPE, cursor.getString(cursor
								.getColumnIndex(AS_EXTRA_TYPE)));
						// The area's own type is stored under the plain "type" key, taken from its
						// area_type alias.
						map.put("type", cursor
								.getString(cursor
										.getColumnIndex(AS_AREA_TYPE)));

						map.put("title",
								cursor.getString(cursor
										.getColumnIndex("title")));
						map.put("caption",
								cursor.getString(cursor
										.getColumnIndex("caption")));
						// Boolean.parseBoolean returns true only for "true" in any letter case.
						// Null, for an area without an extra, or any other text gives false.
						map.put("embedded",
								Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("embedded"))));
						map.put("view_mode",
								cursor.getString(cursor.getColumnIndex("view_mode")));
						map.put("definition",
								cursor.getString(cursor
										.getColumnIndex("definition")));
						// When the database has no group_id column, the map stores null instead of
						// reading a value.
						int groupIdColumnIndex = cursor.getColumnIndex("group_id");
						map.put("group_id",groupIdColumnIndex != -1 ? Integer.valueOf(cursor.getInt(groupIdColumnIndex)) : null);
						map.put("restricted", Boolean.parseBoolean(cursor
								.getString(cursor.getColumnIndex("restricted"))));
						// When the icon column is missing, the icon value "default" is stored.
						int iconColumnIndex = cursor.getColumnIndex("icon");
						if (iconColumnIndex != -1 ) {
							map.put("icon", cursor
									.getString(iconColumnIndex));
						} else {
							map.put("icon", "default");
						}
						
						
						// The size of the page the area sits on, stored beside the area's own size
						// under page_width and page_height.
						map.put(AS_PAGE_WIDTH, cursor.getFloat(cursor
								.getColumnIndex(AS_PAGE_WIDTH)));
						map.put(AS_PAGE_HEIGHT, cursor.getFloat(cursor
								.getColumnIndex(AS_PAGE_HEIGHT)));

						result.add(new AreaWrapper(map));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
	}

	@Override
	public IArea getArea(final Object issueId, final Object areaId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IArea> result = new ArrayList<IArea>();
			if (DEBUG)
				log.info("query: " + GET_AREA_WHERE_AREA_ID_SQL); //$NON-NLS-1$
			// The area id is the only parameter; the page is not part of the filter.
			Cursor cursor = db.rawQuery(GET_AREA_WHERE_AREA_ID_SQL, new String[] { String
					.valueOf((Long)areaId) });
			if (cursor.getCount() > 0) {
				if (DEBUG)
					log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
							+ cursor.getCount());
			} else {
				if (DEBUG)
					log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
			}
			if (cursor.moveToFirst()) {
				do {
					try {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("area_id", cursor
								.getLong(firstColumnIndex(cursor, "area_id")));
						map.put("page_id", cursor
								.getLong(firstColumnIndex(cursor, "page_id")));
						map.put("x", cursor.getFloat(cursor
								.getColumnIndex("x")));
						map.put("y", cursor.getFloat(cursor
								.getColumnIndex("y")));

						map.put("width", cursor.getFloat(cursor
								.getColumnIndex("width")));
						map.put("height", cursor.getFloat(cursor
								.getColumnIndex("height")));

						map.put("x_norm", cursor.getFloat(cursor
								.getColumnIndex("x_norm")));
						map.put("y_norm", cursor.getFloat(cursor
								.getColumnIndex("y_norm")));
						map.put(
								AS_EXTRA_TYPE,
								cursor.getString(cursor
										.getColumnIndex(AS_EXTRA_TYPE)));
						map.put("type", cursor
								.getString(cursor
										.getColumnIndex(AS_AREA_TYPE)));
						map.put("title", cursor.getString(cursor
								.getColumnIndex("title")));
						map.put("caption", cursor.getString(cursor
								.getColumnIndex("caption")));
						map.put("embedded", Boolean.parseBoolean(cursor
								.getString(cursor
										.getColumnIndex("embedded"))));
						map.put("view_mode", (cursor.getString(cursor
								.getColumnIndex("view_mode"))));

						map.put("definition", cursor
								.getString(cursor
										.getColumnIndex("definition")));
						int groupIdColumnIndex = cursor.getColumnIndex("group_id");
						map.put("group_id",groupIdColumnIndex != -1 ? Integer.valueOf(cursor.getInt(groupIdColumnIndex)) : null);
						map.put("restricted", Boolean.parseBoolean(cursor
								.getString(cursor.getColumnIndex("restricted"))));
						int iconColumnIndex = cursor.getColumnIndex("icon");
						if (iconColumnIndex != -1 ) {
							map.put("icon", cursor
									.getString(iconColumnIndex));
						} else {
							map.put("icon", "default");
						}
						map.put(AS_PAGE_WIDTH, cursor.getFloat(cursor
								.getColumnIndex(AS_PAGE_WIDTH)));
						map.put(AS_PAGE_HEIGHT, cursor.getFloat(cursor
								.getColumnIndex(AS_PAGE_HEIGHT)));
						result.add(new AreaWrapper(map));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			// Returns the first mapped row, or null when no row was found or every row failed to
			// map.
			return !result.isEmpty() ? result.get(0) : null;
		}
	}

	@Override
	public Map<Long, List<IArea>> getAreas(final Object issueId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			// Maps each page id to the areas on that page, in the query's order within the page. A
			// page with no areas gets no entry.
			Map<Long, List<IArea>> result = new HashMap<Long, List<IArea>>();
			try {
				if (DEBUG)
					log.info("query: " + GET_AREAS_SQL); //$NON-NLS-1$
				Cursor cursor = db.rawQuery(GET_AREAS_SQL,
						new String[] {});
				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
								+ cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				}
					// prevId starts at -1 and appo at null, so the first row always opens a new
					// list and no empty list is stored before it (unless a page id is itself -1).
					long prevId = -1;
					List<IArea> appo = null;
				if (cursor.moveToFirst()) {
					// rows are ordered by page, so a new list starts whenever the page id changes
					do {
						long pageId = cursor.getLong(cursor
								.getColumnIndex(AS_PAGE_ID)); //$NON-NLS-1$
						// When the page changes, the list built so far is stored under the
						// previous page id before a new one starts. For example, rows on pages 5,
						// 5, 8 give {5=[a, b], 8=[c]}.
						if (pageId != prevId) {
						    if(appo != null){
						        result.put(prevId, appo);
						    }
							appo = new ArrayList<IArea>();
							prevId = pageId;
						}
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("area_id", cursor
									.getLong(firstColumnIndex(cursor, "area_id")));
							// The page id here comes from the pageId alias, which names a.page_id
							// without the ambiguity of the duplicated column.
							map.put("page_id", cursor
									.getLong(cursor
											.getColumnIndex(AS_PAGE_ID)));
							map.put("x", cursor.getFloat(cursor
									.getColumnIndex("x")));
							map.put("y", cursor.getFloat(cursor
									.getColumnIndex("y")));
							map.put("width", cursor.getFloat(cursor
									.getColumnIndex("width")));
							map.put("height", cursor.getFloat(cursor
									.getColumnIndex("height")));
							map.put("x_norm",
									cursor.getFloat(cursor
											.getColumnIndex("x_norm")));
							map.put("y_norm",
									cursor.getFloat(cursor
											.getColumnIndex("y_norm")));
							map.put(AS_EXTRA_TYPE, cursor
									.getString(cursor
											.getColumnIndex(AS_EXTRA_TYPE)));
							map.put("type", cursor.getString(cursor.getColumnIndex(AS_AREA_TYPE)));

							map.put("title", cursor
									.getString(cursor
											.getColumnIndex("title")));
							map.put("caption", cursor
									.getString(cursor
											.getColumnIndex("caption")));
							map.put("embedded", Boolean
									.parseBoolean(cursor.getString(cursor
											.getColumnIndex("embedded"))));
							map.put("view_mode", (cursor.getString(cursor
									.getColumnIndex("view_mode"))));
							map.put("definition", cursor
									.getString(cursor
											.getColumnIndex("definition")));
						    int groupIdColumnIndex = cursor.getColumnIndex("group_id");
							map.put("group_id",groupIdColumnIndex != -1 ? Integer.valueOf(cursor.getInt(groupIdColumnIndex)) : null);
							map.put("restricted", Boolean.parseBoolean(cursor
									.getString(cursor.getColumnIndex("restricted"))));
							int restrictedColumnIndex = cursor.getColumnIndex("restricted");
							if (restrictedColumnIndex != -1) {
								map.put("restricted", Boolean.parseBoolean(cursor
										.getString(restrictedColumnIndex)));
							} else {
								map.put("restricted", false);
							}

							int iconColumnIndex = cursor.getColumnIndex("icon");
							if (iconColumnIndex != -1) {
								map.put("icon", cursor.getString(iconColumnIndex));
							} else {
								map.put("icon", "default");
							}


							map.put(AS_PAGE_WIDTH,
									cursor.getFloat(cursor
											.getColumnIndex(AS_PAGE_WIDTH)));
							map.put(AS_PAGE_HEIGHT,
									cursor.getFloat(cursor
											.getColumnIndex(AS_PAGE_HEIGHT)));
							// The page-change check runs before the per-row try, so a page whose
							// only row fails to map still gets an entry with an empty list.
							appo.add(new AreaWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
					// The last page's list is never stored inside the loop, so it is stored here
					// after the last row.
					if(appo != null){
                           result.put(prevId, appo);
                     }
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
	}

	@Override
	public List<ISection> getSections(final Object issueId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<ISection> result = new ArrayList<ISection>();
			try {
				if (DEBUG)
					log.info("query: " + GET_SECTIONS_SQL); //$NON-NLS-1$
				// An SQLiteException from this query is caught below, and the method returns
				// whatever sections were read so far.
				Cursor cursor = db.rawQuery(GET_SECTIONS_SQL, null);
				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
								+ cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				}
				if (cursor.moveToFirst()) {
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							// Sections are identified by the article's section_id column, which
							// the query groups on through s.id.
							map.put("section_id", cursor
									.getLong(cursor
											.getColumnIndex("section_id")));
							map.put(AS_SECTION_TITLE, cursor
									.getString(cursor
											.getColumnIndex(AS_SECTION_TITLE)));
							// The page positions come from the MIN and MAX aggregates in
							// GET_SECTIONS_SQL, so they are the first and last positions the
							// section covers.
							map.put(AS_FIRST_PAGE, cursor
									.getInt(cursor
											.getColumnIndex(AS_FIRST_PAGE)));
							map.put(AS_LAST_PAGE, cursor
									.getInt(cursor
											.getColumnIndex(AS_LAST_PAGE)));
							result.add(new SectionWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
	}

	@Override
	public List<IPage> getPages(final Object issueId, final Object articleId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IPage> result = new ArrayList<IPage>();
			try {
				if (DEBUG)
					log.info("query: " + GET_PAGES_WHERE_ARTICLE_ID_SQL); //$NON-NLS-1$
				// The article id is bound as its decimal string form.
				Cursor cursor = db.rawQuery(GET_PAGES_WHERE_ARTICLE_ID_SQL,
						new String[] { String.valueOf((Long)articleId) });
				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
								+ cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				}
				if (cursor.moveToFirst()) {
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", cursor.getLong(cursor
									.getColumnIndex("id")));
							// Same issue_id rule as getPages: with multi-server support the
							// caller's id replaces the stored one.
							map.put("issue_id", multiServer ? issueId : cursor.getLong(cursor
									.getColumnIndex("issue_id")));
							map.put("position", cursor.getInt(cursor
									.getColumnIndex("position")));
							map.put("label", cursor.getString(cursor
									.getColumnIndex("label")));
							map.put("raster", "true".equals(cursor.getString(cursor
									.getColumnIndex("raster"))));
							map.put("width", cursor.getFloat(cursor
									.getColumnIndex("width")));
							map.put("height", cursor.getFloat(cursor
									.getColumnIndex("height")));
							// Looked up on every row here, while getPages looks it up once; both
							// store false when the column is absent.
							int previewColumnIndex = cursor.getColumnIndex("preview");
							if(previewColumnIndex != -1) {
								String previewString = cursor.getString(previewColumnIndex);
								map.put("preview", previewString.equals("true"));
							} else {
								map.put("preview", false);
							}
							result.add(new PageWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
	}

	@Override
	public List<IArticle> getArticles(final Object issueId, final Object sectionId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IArticle> result = new ArrayList<IArticle>();
			try {
				if (DEBUG)
					log.info("query: " + GET_ARTICLES_WHERE_SECTION_ID_SQL); //$NON-NLS-1$
				// The section id is bound as a string; articles come back sorted by the first page
				// they span.
				Cursor cursor = db.rawQuery(GET_ARTICLES_WHERE_SECTION_ID_SQL,
						new String[] { String.valueOf((Long)sectionId) });
				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
								+ cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				}
				if (cursor.moveToFirst()) {
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", cursor.getLong(cursor
									.getColumnIndex("id")));
							// With multi-server support the caller's issueId is stored, so it
							// keeps whatever object type the caller passed.
							map.put("issue_id", multiServer ? issueId : cursor.getLong(cursor
									.getColumnIndex("issue_id")));
							map.put("section_id", cursor
									.getLong(cursor
											.getColumnIndex("section_id")));
							map.put("title", cursor.getString(cursor
									.getColumnIndex("title")));
							map.put("teaser", cursor.getString(cursor
									.getColumnIndex("teaser")));
							map.put("author", cursor.getString(cursor
									.getColumnIndex("author")));
							// Only the exact text "true" sets summary; getArticles(issueId) uses
							// Boolean.parseBoolean, which also accepts other letter cases.
							map.put("summary", "true".equals(cursor.getString(cursor
									.getColumnIndex("summary"))));
							map.put("type", cursor.getString(cursor
									.getColumnIndex("type")));
							// Taken from the MIN(p.position) alias, so it is the lowest page
							// position the article covers.
							map.put(AS_FIRST_PAGE, cursor.getInt(cursor
									.getColumnIndex(AS_FIRST_PAGE)));
							result.add(new ArticleWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
	}

	@Override
	public List<IExtra> getExtras(final Object issueId, final Object pageId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IExtra> result = new ArrayList<IExtra>();
			try {
				if (DEBUG)
					log.info("query: " + GET_EXTRAS_WHERE_PAGE_ID_SQL); //$NON-NLS-1$
				// Reads extra_content directly, without the area table, so each column name
				// appears only once.
				Cursor cursor = db.rawQuery(GET_EXTRAS_WHERE_PAGE_ID_SQL,
						new String[] { String.valueOf((Long)pageId) });
				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
								+ cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				}
				if (cursor.moveToFirst()) {
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							// No firstColumnIndex here, since only extra_content is queried and
							// area_id is not duplicated.
							map.put("area_id", cursor
									.getLong(cursor
											.getColumnIndex("area_id")));
							map.put("page_id", cursor
									.getLong(cursor
											.getColumnIndex("page_id")));
							map.put("title", cursor.getString(cursor
									.getColumnIndex("title")));
							map.put("type", cursor.getString(cursor
									.getColumnIndex("type")));
							map.put("caption", cursor
									.getString(cursor
											.getColumnIndex("caption")));
							map.put("embedded", Boolean
									.parseBoolean(cursor.getString(cursor
											.getColumnIndex("embedded"))));
							map.put("view_mode", (cursor.getString(cursor
									.getColumnIndex("view_mode"))));
							map.put("definition", cursor
									.getString(cursor
											.getColumnIndex("definition")));
							int groupIdColumnIndex = cursor.getColumnIndex("group_id");
							map.put("group_id",groupIdColumnIndex != -1 ? Integer.valueOf(cursor.getInt(groupIdColumnIndex)) : null);
							map.put("restricted", Boolean.parseBoolean(cursor
									.getString(cursor.getColumnIndex("restricted"))));
							int iconColumnIndex = cursor.getColumnIndex("icon");
							if (iconColumnIndex != -1 ) {
								map.put("icon", cursor
										.getString(iconColumnIndex));
							} else {
								map.put("icon", "default");
							}

							// The same keys as the area maps' extra fields, so AreaWrapper and
							// ExtraWrapper read matching names.
							result.add(new ExtraWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
	}

	@Override
	public Map<Long, List<IExtra>> getExtras(final Object issueId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			// Maps each page id to its extras. A page with no extra_content rows gets no entry.
			Map<Long, List<IExtra>> result = new HashMap<Long, List<IExtra>>();
			try {
				if (DEBUG)
					log.info("query: " + GET_EXTRAS_SQL); //$NON-NLS-1$
				Cursor cursor = db.rawQuery(GET_EXTRAS_SQL, new String[] {});
				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
								+ cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				}
				// Same grouping scheme as getAreas(issueId), keyed on the extra_content page_id
				// column.
				long prevId = -1;
				List<IExtra> appo = null;
				if (cursor.moveToFirst()) {
					// rows are ordered by page, so a new list starts whenever the page id changes
					do {
						long pageId = cursor.getLong(cursor
								.getColumnIndex("page_id")); //$NON-NLS-1$
						// GET_EXTRAS_SQL sorts by page_id, which keeps all of one page's rows
						// together; without that order a page would be split and a later list
						// would replace an earlier one.
						if (pageId != prevId) {
						    if(appo != null){
						        result.put(prevId, appo);
						    }
							appo = new ArrayList<IExtra>();
							prevId = pageId;
						}
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("area_id", cursor
									.getLong(cursor
											.getColumnIndex("area_id")));
							map.put("page_id", cursor
									.getLong(cursor
											.getColumnIndex("page_id")));
							map.put("title", cursor.getString(cursor
									.getColumnIndex("title")));
							map.put("type", cursor.getString(cursor
									.getColumnIndex("type")));
							map.put("caption", cursor
									.getString(cursor
											.getColumnIndex("caption")));
							map.put("embedded", Boolean
									.parseBoolean(cursor.getString(cursor
											.getColumnIndex("embedded"))));
							map.put("view_mode", (cursor.getString(cursor
									.getColumnIndex("view_mode"))));
							map.put("definition", cursor
									.getString(cursor
											.getColumnIndex("definition")));
						    int groupIdColumnIndex = cursor.getColumnIndex("group_id");
							map.put("group_id",groupIdColumnIndex !=-1 ? Integer.valueOf(cursor.getInt(groupIdColumnIndex)) : null);
							map.put("restricted", Boolean.parseBoolean(cursor
									.getString(cursor.getColumnIndex("restricted"))));

							int iconColumnIndex = cursor.getColumnIndex("icon");
							if (iconColumnIndex != -1) {
								map.put("icon", cursor.getString(iconColumnIndex));
							} else {
								map.put("icon", "default");
							}

							appo.add(new ExtraWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
					// Stores the last page's list, which the loop never reaches a page change to
					// store.
					if(appo != null){
                        result.put(prevId, appo);
                    }
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
	}

	@Override
	public List<IPageTerm> getPageTerms(final Object issueId, final List<String> terms) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			// Term searches open the separate terms database through its static factory, not an
			// IssueDBHelper, and close it at the end like the other helpers.
			TermsDBHelper helper = TermsDBHelper.getHelper(this.mContext, (Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IPageTerm> result = new ArrayList<IPageTerm>();

			StringBuilder query = new StringBuilder( );
			List<String> args = new ArrayList<String>();
			// Builds one LIKE clause per term. For ["sea", "port"] the text becomes "t.name LIKE ?
			// OR t.name LIKE ? " with arguments "%sea%" and "%port%".
			for (String term : terms) {
				query.append("t.name LIKE ? ");
				// The term is sent as a bound argument, not placed in the SQL text. Any % or _
				// inside it still acts as a LIKE wildcard.
				args.add("%" + term + "%");
				if (terms.indexOf(term) + 1 < terms.size()) {
					query.append(" OR ");
				}
			}

			// Fills the %1$s placeholder with the clause text; only the ? markers reach SQLite,
			// and the values travel separately in args.
			String completeQuery = String.format(GET_PAGES_WHERE_TERMS_LIKE, query.toString());

			if (DEBUG)
				log.info("query: " + completeQuery);

			try {
				// Turns the arguments into an array whose order matches the ? markers in the
				// clause.
				Cursor cursor = db.rawQuery(completeQuery, args.toArray(new String[0]));

				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY");
				}

				if (cursor.moveToFirst()) {
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("name", cursor.getString(cursor
									.getColumnIndex("name")));
							// With the query's GROUP BY, each page id appears at most once in the
							// result.
							map.put("page_id", cursor
									.getLong(cursor
											.getColumnIndex("page_id")));
							map.put("term_id", cursor
									.getLong(cursor
											.getColumnIndex("term_id")));
							map.put("x", cursor
									.getFloat(cursor
											.getColumnIndex("x")));
							map.put("y", cursor
									.getFloat(cursor
											.getColumnIndex("y")));
							map.put("width", cursor
									.getFloat(cursor
											.getColumnIndex("width")));
							map.put("height", cursor
									.getFloat(cursor
											.getColumnIndex("height")));
							// The term's type, renamed term_type so it is not confused with other
							// type columns.
							map.put(AS_TERM_TYPE,
									cursor.getString(cursor
											.getColumnIndex(AS_TERM_TYPE)));

							result.add(new PageTermWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error");
			}
			db.close();
			helper.close();

			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms");
			return result;

		}
	}

	/**
	 * Finds article-term rows for the given terms. Each term adds one "t.name LIKE ?" clause, joined
	 * with OR, and each argument is the term wrapped in % characters. An empty list leaves the
	 * WHERE clause empty.
	 */
	@Override
	public List<IArticleTerm> getArticleTerms(final Object issueId, final List<String> terms) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			TermsDBHelper helper = TermsDBHelper.getHelper(this.mContext, (Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IArticleTerm> result = new ArrayList<IArticleTerm>();

			StringBuilder query = new StringBuilder( );
			List<String> args = new ArrayList<String>();
			// The same clause-building loop as getPageTerms, with the same bound arguments.
			for (String term : terms) {
				query.append("t.name LIKE ? ");
				args.add("%" + term + "%");
				if (terms.indexOf(term) + 1 < terms.size()) {
					query.append(" OR ");
				}
			}

			// The clause is placed into the article-term query, whose rows are sorted by article
			// id.
			String completeQuery = String.format(GET_ARTICLES_WHERE_TERMS_LIKE, query.toString());

			if (DEBUG)
				log.info("query: " + completeQuery);

			try {
				Cursor cursor = db.rawQuery(completeQuery, args.toArray(new String[0]));

				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" + cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY");
				}

				if (cursor.moveToFirst()) {
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("name", cursor.getString(cursor
									.getColumnIndex("name")));
							// Unlike the page search, this query has no grouping, so one article
							// can appear once for each matching term.
							map.put("article_id", cursor
									.getLong(cursor
											.getColumnIndex("article_id")));
							map.put("term_id", cursor
									.getLong(cursor
											.getColumnIndex("term_id")));
							// Read straight from the article_term row; this method does not sort
							// or total it.
							map.put("score", cursor
									.getInt(cursor
											.getColumnIndex("score")));

							map.put(AS_TERM_TYPE,
									cursor.getString(cursor
											.getColumnIndex(AS_TERM_TYPE)));

							// Each matching row becomes its own wrapper, in the query's article-id
							// order.
							result.add(new ArticleTermWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error");
			}
			db.close();
			helper.close();

			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms");
			return result;

		}
	}

	/**
     * Returns the extra of the given area on the given page, or null if there is none.
     */
	@Override
	public IExtra getExtra(final Object issueId, final Object area_id, final Object pageId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IExtra> result = new ArrayList<IExtra>();
			// The logging in this method runs whatever DEBUG is set to, and prints the page id and
			// then the area id that are bound below.
			log.info("query: " + GET_EXTRA_WHERE_AREA_ID_AND_PAGE_ID_SQL + " " //$NON-NLS-1$
					+ String.valueOf((Long) pageId) + " " + String.valueOf((Long) area_id)); //$NON-NLS-1$
			try {
				// Page id first, then area id, to match the order of the ? markers in
				// GET_EXTRA_WHERE_AREA_ID_AND_PAGE_ID_SQL.
				Cursor cursor = db.rawQuery(GET_EXTRA_WHERE_AREA_ID_AND_PAGE_ID_SQL,
						new String[] { String.valueOf((Long)pageId), String.valueOf((Long)area_id) });
				if (cursor.getCount() > 0)
					log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
							+ cursor.getCount());
				else
					log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				if (cursor.moveToFirst()) {
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("area_id", cursor
									.getLong(cursor
											.getColumnIndex("area_id")));
							map.put("page_id", cursor
									.getLong(cursor
											.getColumnIndex("page_id")));
							map.put("title", cursor.getString(cursor
									.getColumnIndex("title")));
							map.put("type", cursor.getString(cursor
									.getColumnIndex("type")));
							map.put("caption", cursor
									.getString(cursor
											.getColumnIndex("caption")));
							map.put("embedded", Boolean
									.parseBoolean(cursor.getString(cursor
											.getColumnIndex("embedded"))));
							map.put("view_mode", (cursor.getString(cursor
									.getColumnIndex("view_mode"))));
							map.put("definition", cursor
									.getString(cursor
											.getColumnIndex("definition")));
							int groupIdColumnIndex = cursor.getColumnIndex("group_id");
							map.put("group_id",groupIdColumnIndex != -1 ? Integer.valueOf(cursor.getInt(groupIdColumnIndex)) : null);
							map.put("restricted", Boolean.parseBoolean(cursor
									.getString(cursor.getColumnIndex("restricted"))));
							int iconColumnIndex = cursor.getColumnIndex("icon");
							if (iconColumnIndex != -1 ) {
								map.put("icon", cursor
										.getString(iconColumnIndex));
							} else {
								map.put("icon", "default");
							}

							result.add(new ExtraWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			// Only the first matching extra is returned; further matches are read and then
			// ignored.
			return !result.isEmpty() ? result.get(0) : null;
		}
	}

	@Override
	public List<IArticle> getArticles(final Object issueId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IArticle> result = new ArrayList<IArticle>();
			try {
				// The articles come back sorted by the first page each one spans.
				if (DEBUG)
					log.info("queryXXX: " + GET_ARTICLES_SQL); //$NON-NLS-1$
				Cursor cursor = db.rawQuery(GET_ARTICLES_SQL, null);
				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
								+ cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				}
				if (cursor.moveToFirst()) {
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", cursor.getLong(cursor
									.getColumnIndex("id")));
							map.put("issue_id", multiServer ? issueId : cursor.getLong(cursor
									.getColumnIndex("issue_id")));
							map.put("section_id", cursor
									.getLong(cursor
											.getColumnIndex("section_id")));
							map.put("title", cursor.getString(cursor
									.getColumnIndex("title")));
							map.put("teaser", cursor.getString(cursor
									.getColumnIndex("teaser")));
							map.put("author", cursor.getString(cursor
									.getColumnIndex("author")));
							// Boolean.parseBoolean accepts "true" in any letter case; null or
							// other text gives false.
							map.put("summary", Boolean.parseBoolean(cursor
									.getString(cursor
											.getColumnIndex("summary"))));
							map.put("type", cursor.getString(cursor
									.getColumnIndex("type")));
							// The lowest page position of the article, from the MIN aggregate in
							// GET_ARTICLES_SQL.
							map.put(AS_FIRST_PAGE, cursor.getInt(cursor
									.getColumnIndex(AS_FIRST_PAGE)));
							result.add(new ArticleWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
	}

	@Override
	public IPage getPage(final Object issueId, final Object pageId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IPage> result = new ArrayList<IPage>();
			try {
				if (DEBUG)
					log.info("query: " + GET_PAGE_WHERE_ID_SQL); //$NON-NLS-1$
				Cursor cursor = db.rawQuery(GET_PAGE_WHERE_ID_SQL, new String[] { String.valueOf((Long)pageId) });
				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
								+ cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				}
				if (cursor.moveToFirst()) {
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", cursor.getLong(cursor
									.getColumnIndex("id")));
							map.put("issue_id", multiServer ? issueId : cursor.getLong(cursor
									.getColumnIndex("issue_id")));
							map.put("position", cursor.getInt(cursor
									.getColumnIndex("position")));
							map.put("label", cursor.getString(cursor
									.getColumnIndex("label")));
							map.put("raster", "true".equals(cursor.getString(cursor
									.getColumnIndex("raster"))));
							map.put("width", cursor.getFloat(cursor
									.getColumnIndex("width")));
							map.put("height", cursor.getFloat(cursor
									.getColumnIndex("height")));
							// This map has no preview key, unlike the maps built in the two
							// getPages methods.
							result.add(new PageWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			// Returns null when the page id matches no row or the row fails to map.
			return !result.isEmpty() ? result.get(0) : null;
		}
	}

	@Override
	public List<IArticle> getArticles(final Object issueId, final int pagePosition) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IArticle> result = new ArrayList<IArticle>();
			try {
				if (DEBUG)
					log.info("query: " + GET_ARTICLES_WHERE_PAGE_POSITION_SQL); //$NON-NLS-1$
				// The int page position is bound as its decimal string, for example 3 becomes "3".
				Cursor cursor = db.rawQuery(GET_ARTICLES_WHERE_PAGE_POSITION_SQL,
						new String[] { String.valueOf(pagePosition) });
				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
								+ cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				}
				if (cursor.moveToFirst()) {
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", cursor.getLong(cursor
									.getColumnIndex("id")));
							map.put("issue_id", multiServer ? issueId : cursor.getLong(cursor
									.getColumnIndex("issue_id")));
							map.put("section_id", cursor
									.getLong(cursor
											.getColumnIndex("section_id")));
							map.put("title", cursor.getString(cursor
									.getColumnIndex("title")));
							map.put("teaser", cursor.getString(cursor
									.getColumnIndex("teaser")));
							map.put("author", cursor.getString(cursor
									.getColumnIndex("author")));
							map.put("summary", "true".equals(cursor.getString(cursor
									.getColumnIndex("summary"))));
							map.put("type", cursor.getString(cursor
									.getColumnIndex("type")));
							// The query gives no first page, so -1 is stored as the value for "not
							// known here".
							map.put(AS_FIRST_PAGE, -1);
							result.add(new ArticleWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
	}

	@Override
	public IArticle getArticle(final Object issueId, final Object articleId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<IArticle> result = new ArrayList<IArticle>();
			try {
				if (DEBUG)
					log.info("query: " + GET_ARTICLE_SQL); //$NON-NLS-1$
				// The article id is bound as its decimal string.
				Cursor cursor = db.rawQuery(GET_ARTICLE_SQL, new String[] { String.valueOf((Long)articleId) });
				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
								+ cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				}
				if (cursor.moveToFirst()) {
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", cursor.getLong(cursor
									.getColumnIndex("id")));
							map.put("issue_id", multiServer ? issueId : cursor.getLong(cursor
									.getColumnIndex("issue_id")));
							map.put("section_id", cursor
									.getLong(cursor
											.getColumnIndex("section_id")));
							map.put("title", cursor.getString(cursor
									.getColumnIndex("title")));
							map.put("teaser", cursor.getString(cursor
									.getColumnIndex("teaser")));
							map.put("author", cursor.getString(cursor
									.getColumnIndex("author")));
							map.put("summary", "true".equals(cursor.getString(cursor
									.getColumnIndex("summary"))));
							map.put("type", cursor.getString(cursor
									.getColumnIndex("type")));
							// GET_ARTICLE_SQL does not compute first_page, so -1 is stored.
							map.put(AS_FIRST_PAGE, -1);
							result.add(new ArticleWrapper(map));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			// When nothing is found, an article built from an empty map is returned instead of
			// null, so callers get a wrapper whose fields are unset.
			return !result.isEmpty() ? result.get(0) : new ArticleWrapper(new HashMap<String, Object>());
		}
	}

	@Override
	public Map<Integer, List<IArticle>> getArticlesIndexedByPagePosition(final Object issueId) {
		synchronized (getInstance()) {
			int initTime = (int) System.currentTimeMillis();
			IssueDBHelper helper = new IssueDBHelper(this.mContext,
					(Long) issueId);
			SQLiteDatabase db = helper.getReadableDatabase();
			// Maps each page position to the articles on that page, in row order. An article on
			// several pages appears in the list of each one.
			Map<Integer, List<IArticle>> result = new HashMap<Integer, List<IArticle>>();
			try {
				if (DEBUG)
					log.info("query: " + GET_ARTICLES_INDEXED_BY_PAGE_POSITION_SQL); //$NON-NLS-1$
				Cursor cursor = db.rawQuery(GET_ARTICLES_INDEXED_BY_PAGE_POSITION_SQL,
						new String[] {});
				if (cursor.getCount() > 0) {
					if (DEBUG)
						log.info("RESULT OK - cursor.getCount()=" //$NON-NLS-1$
								+ cursor.getCount());
				} else {
					if (DEBUG)
						log.info("CURSOR IS EMPTY"); //$NON-NLS-1$
				}
				// prevPageSection holds the position of the group being filled, starting at -1
				// before any row has been read.
				int prevPageSection = -1;
				List<IArticle> appo = new ArrayList<IArticle>();
				if (cursor.moveToFirst()) {
					do {
						try {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", cursor.getLong(cursor
									.getColumnIndex("id")));
							map.put("issue_id", multiServer ? issueId : cursor.getLong(cursor
									.getColumnIndex("issue_id")));
							map.put("section_id", cursor
									.getLong(cursor
											.getColumnIndex("section_id")));
							map.put("title", cursor.getString(cursor
									.getColumnIndex("title")));
							map.put("teaser", cursor.getString(cursor
									.getColumnIndex("teaser")));
							map.put("author", cursor.getString(cursor
									.getColumnIndex("author")));
							map.put("summary", "true".equals(cursor.getString(cursor
									.getColumnIndex("summary"))));
							map.put("type", cursor.getString(cursor
									.getColumnIndex("type")));
							// The query does not compute first_page, so -1 is stored.
							map.put(AS_FIRST_PAGE, -1);
							IArticle row = new ArticleWrapper(map);

							// The row is built first and compared afterwards, so a row that fails
							// to map does not start a new group.
							if (prevPageSection != cursor.getInt(cursor
									.getColumnIndex("position"))) {
								result.put(prevPageSection, appo);
								appo = new ArrayList<IArticle>();
								prevPageSection = cursor.getInt(cursor
										.getColumnIndex("position"));
							}
							// With rows at positions 1, 1, 2 the lists become {1=[a, b], 2=[c]},
							// besides whatever the -1 key holds.
							appo.add(row);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Storing the current list after every row keeps the last group in the map
						// without a separate store after the loop; the later stores for the same
						// key just put the same list again.
						result.put(prevPageSection, appo);
					} while (cursor.moveToNext());
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
				if (DEBUG)
					log.error("Issue error"); //$NON-NLS-1$
			}
			db.close();
			helper.close();
			int finalTime = (int) System.currentTimeMillis();
			int totalTime = finalTime - initTime;
			if (DEBUG)
				log.info("Query executed in " + totalTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			return result;
		}
	}

	/**
	 * Column aliases used both in the SQL above and as map keys read by the wrappers; changing one
	 * must keep the SQL alias and the key the same.
	 */
	public static final String AS_PAGE_ID = "pageId";
	/**
	 * The extra_content type, renamed so it does not clash with the area's own type column.
	 */
	public static final String AS_EXTRA_TYPE = "extra_type";
	public static final String AS_AREA_TYPE = "area_type";
	/**
	 * Produced by MIN(p.position) in the article and section queries; the single-article and
	 * per-position methods store -1 under this key.
	 */
	public static final String AS_FIRST_PAGE = "first_page";
	public static final String AS_LAST_PAGE = "last_page";
	public static final String AS_SECTION_TITLE = "section_title";
	/**
	 * The page's own height from the page table, carried into each area map next to the area's
	 * size.
	 */
	public static final String AS_PAGE_HEIGHT = "page_height";
	public static final String AS_PAGE_WIDTH = "page_width";
	public static final String AS_TERM_TYPE = "term_type";

}
