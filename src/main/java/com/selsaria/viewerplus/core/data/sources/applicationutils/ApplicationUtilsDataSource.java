/*
 * Keeps a reader's per-issue data in local database tables: bound pages and articles, bookmarks,
 * purchase authorizations, drawn paths, notes, article highlights, screen captures and digitests.
 * Writes go through the inherited insert, update, delete and insertOrReplaceMultiple calls, with
 * content values built by ApplicationUtilsDBHelper. Reads go through readFromDB with an
 * OnCursorEvent: onCursorReady turns rows into wrapper objects, and the error and empty callbacks
 * give back an empty collection or null. One shared instance is used, and each data method holds
 * that instance's monitor, so calls from different threads run one at a time. Issue-level lists
 * turn stored ids into objects through IssueDataSource or CatalogDataSource.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.sources.BaseDataSource;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the IApplicationUtilsDataSource contract on top of BaseDataSource. The private
 * constructor means the only instance comes from getInstance, so every caller shares the same
 * object and the same monitor.
 */
public class ApplicationUtilsDataSource extends BaseDataSource implements IApplicationUtilsDataSource{

	/**
	 * Shared logger, used only by savePurchaseAuthorizations for its debug, info and error
	 * messages.
	 */
	protected final static Logger log = LoggerFactory.getLogger(ApplicationUtilsDataSource.class);	

	/**
	 * The lazily created singleton. It is written only inside getInstance, which holds the class
	 * lock, so two first callers cannot create two instances.
	 */
	private static ApplicationUtilsDataSource mInstance;

	/**
	 * Static synchronized, so it locks the class object rather than the instance. Every data
	 * method below calls it again to get the object it synchronizes on; that is a second, separate
	 * lock taken briefly before the instance monitor.
	 */
	public static synchronized ApplicationUtilsDataSource getInstance(){
		if (mInstance == null)
			mInstance = new ApplicationUtilsDataSource();

		return mInstance;
	}

	/**
	 * Empty and private, so getInstance is the only way to obtain the object and the monitor used
	 * by all methods stays the same object for all callers.
	 */
	private ApplicationUtilsDataSource(){

	}

	//TODO:BINDEDPAGE

	private static final String IS_PAGE_BINDED_SQL = "SELECT * FROM binded_page WHERE id=?;";

	/**
	 * Matches binding rows for one article id. isArticleBinded looks only at how many rows come
	 * back, not at their columns.
	 */
	private static final String IS_ARTICLE_BINDED_SQL = "SELECT * FROM binded_article WHERE id=?;";

	/**
	 * Selects every page binding of one issue. The id column of each row is the bound page id,
	 * read by arePagesBinded and getBindedPages.
	 */
	private static final String GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL = "SELECT * FROM binded_page WHERE issue_id=?;";

	/**
	 * Selects every article binding of one issue. The id column of each row is the bound article
	 * id, read by areArticlesBinded and getBindedArticles.
	 */
	private static final String GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL = "SELECT * FROM binded_article WHERE issue_id=?;";


	/**
	 * Where clause for matching one row by its id column. Despite its name it is shared by
	 * deletePage, deleteArticle, deleteBookmark(int) and updateBookmark, so changing it changes
	 * all four.
	 */
	private static final String BOOKMARK_WHERE_ID_SQL = "id=?;";


	/**
	 * Binded Page
	 * @return true if the page was saved, false otherwise
	 */		
	@Override
	public boolean savePage(Object appId, IPage page){

		// Builds the row from the page and the app id, inserts it, and returns true only when the
		// value returned by insert equals page.getId(). For example, a page with id 5 counts as
		// saved only if insert reports 5. appId is cast to String, so any other type throws
		// ClassCastException before the insert.
		synchronized (getInstance()) { 
			ContentValues values = ApplicationUtilsDBHelper.TableBindedPage.getContentValues(page, (String)appId);
			long _id = insert("binded_page", values);

			return page.getId() == _id;
		}
	}

	@Override
	public boolean deletePage(IPage page){
		 // Removes the binding whose id is the page id and reports whether any row went. Deleting
		 // the same page twice returns true and then false.
		 synchronized (getInstance()) {
				int rowsDeleted = delete("binded_page", 
										 BOOKMARK_WHERE_ID_SQL, 
										 new String[]{String.valueOf(page.getId())});
				return rowsDeleted > 0 ? true : false;
		 }	
	}

	/**
	 * Binded Article
	 * @return true if the article was saved, false otherwise
	 */		
	@Override
	public boolean saveArticle(Object appId, IArticle article){

		// Works the same way as savePage but on the article binding table: success means insert
		// returned exactly article.getId(), and appId must be a String.
		synchronized (getInstance()) { 
			ContentValues values = ApplicationUtilsDBHelper.TableBindedArticle.getContentValues(article, (String)appId);
			long _id = insert("binded_article", values);

			return article.getId() == _id;
		}
	}

	@Override
	public boolean deleteArticle(IArticle article){
		 // Removes the article binding by its id. It returns false when the article was not bound.
		 synchronized (getInstance()) {
				int rowsDeleted = delete("binded_article", 
										 BOOKMARK_WHERE_ID_SQL, 
										 new String[]{String.valueOf(article.getId())});
				return rowsDeleted > 0 ? true : false;
		 }	
	}
	
	/**
	 * Binded Page
	 * @return true if the page is binded, false otherwise
	 */		
	@Override
	public boolean isPageBinded(Object pageIdObj){

		// The id must be a Long; an Integer argument throws ClassCastException. One or more
		// matching rows count as bound, while a read error or an empty result both give false.
		synchronized (getInstance()) { 
			String[] parameters = new String[]{ String.valueOf((Long)pageIdObj) };

			return this.readFromDB(IS_PAGE_BINDED_SQL, parameters, new OnCursorEvent<Boolean>() {

				@Override
				public Boolean onCursorReady(Cursor cursor) {
					// The page is binded, the cursor contains the page informations
					return cursor.getCount() > 0;
				}

				@Override
				public Boolean onCursorError() {
					// The page is not binded!
					return false;
				}

				@Override
				public Boolean onCursorEmpty() {
					// The page is not binded!
					return false;
				}
			});
		}
	}

	/**
	 * Binded Article 
	 * @return true if the article is binded, false otherwise
	 */
	@Override
	public boolean isArticleBinded(Object articleIdObj) {
		
		// Same check as isPageBinded but against the article binding table. The argument must also
		// be a Long.
		synchronized (getInstance()) { 
			String[] parameters = new String[]{ String.valueOf((Long)articleIdObj) };

			return this.readFromDB(IS_ARTICLE_BINDED_SQL, parameters, new OnCursorEvent<Boolean>() {

				@Override
				public Boolean onCursorReady(Cursor cursor) {
					// The article is binded, the cursor contains the article informations
					return cursor.getCount() > 0;
				}

				@Override
				public Boolean onCursorError() {
					// The article is not binded!
					return false;
				}

				@Override
				public Boolean onCursorEmpty() {
					// The article is not binded!
					return false;
				}
			});
		}
	}




	//TODO:BOKKMARK

	private static final String GET_ALL_BOOKMARKS_SQL 	              = "SELECT * FROM bookmark_obj;";

	/**
	 * One bookmark by its own id. getBookmark keeps the last readable row if more than one
	 * matches.
	 */
	private static final String GET_BOOKMARK_WHERE_ID_SQL 	                  = "SELECT * FROM bookmark_obj WHERE id=?;";

	/**
	 * The placeholders are the issue id and then the type. getBookmarks passes a caller's type,
	 * while getBookmarkedPages fixes the type to page.
	 */
	private static final String GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM bookmark_obj WHERE issue_id=? AND type=?;";

	/**
	 * The placeholders are the issue id, the object id and the type, in that order, which is the
	 * order getBookmarkForObjectId builds its parameters in.
	 */
	private static final String GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL = "SELECT * FROM bookmark_obj WHERE issue_id=? AND obj_id=? AND type=?;";


	/**
	 * DISTINCT on the (issue_id, app_id) pair collapses all bookmarks of one issue into a single
	 * row, so getBookmarkedIssues asks the catalog for each issue once per app id.
	 */
	private static final String GET_BOOKMARKED_ISSUES_SQL                     = "SELECT DISTINCT issue_id, app_id FROM bookmark_obj;";


	/**
	 * Used by deleteAllBookmarks to clear every bookmark of one issue, whatever its type or
	 * object.
	 */
	private static final String  DELETE_ALL_BOOKMARKS_WHERE_SQL               = "issue_id=?;";


	private static final String BOOKMARK_WHERE_OBJ_ID_AND_TYPE_SQL  = "issue_id=? AND obj_id=? AND type=?;";

	
	@Override
	public long addBookmark(final IBookmark bookm) {
		// The bookmark's own id and sync id go into the row values. The row id from insert is
		// returned unchecked, so callers get whatever insert reports, including its failure value.
		synchronized (getInstance()) { 
			ContentValues values = ApplicationUtilsDBHelper.TableBookmark.getContentValues(bookm, bookm.getId(), bookm.getSynchId());
			long _id = insert("bookmark_obj", values);

			return _id;
		}
	}
	
	
	
	@Override
	public IBookmark getBookmarkForObjectId(Object issueId, Object objectId, String type) {

		// Both ids are cast to Long, so an Integer argument throws ClassCastException before any
		// query runs.
		synchronized (getInstance()) { 
			String[] parameters = new String[]{String.valueOf((Long)issueId), String.valueOf((Long)objectId), type  };

			return this.readFromDB(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_OBJECT_ID_AND_TYPE_SQL, parameters, new OnCursorEvent<IBookmark>(){

				@Override
				public IBookmark onCursorReady(Cursor cursor) {
					IBookmark bookm = null;				
					// The do-while reads the row under the cursor before advancing, so it relies
					// on onCursorReady receiving a cursor already on its first row; every reader
					// below has the same shape. bookm is overwritten on each pass, so when several
					// rows match, the last readable one wins. A row whose wrap throws is printed
					// and skipped, and if every row fails the result stays null.
					do{
						try{
							bookm = new BookmarkWrapper(ApplicationUtilsDBHelper.TableBookmark.wrap(cursor));				
						}catch (Exception e){
							e.printStackTrace();
						}
						
					}while(cursor.moveToNext());

					return bookm;
				}

				@Override
				public IBookmark onCursorError() {
					return null;
				}

				@Override
				public IBookmark onCursorEmpty() {
					return null;
				}

			});
		}	
	}
	
	
	
	@Override
	public IBookmark getBookmark(final int bookmarkId) {
		synchronized (getInstance()) {
			// The int id is turned into text for the placeholder. It uses the same last-row-wins
			// loop as getBookmarkForObjectId.
			return this.readFromDB(GET_BOOKMARK_WHERE_ID_SQL, new String[]{ String.valueOf(bookmarkId) }, new OnCursorEvent<IBookmark>(){

				@Override
				public IBookmark onCursorReady(Cursor cursor) {
					IBookmark bookm = null;				
					do{
						try{
							bookm = new BookmarkWrapper(ApplicationUtilsDBHelper.TableBookmark.wrap(cursor));				
						}catch (Exception e){
							e.printStackTrace();
						}

					}while(cursor.moveToNext());

					return bookm;
				}

				@Override
				public IBookmark onCursorError() {
					return null;
				}

				@Override
				public IBookmark onCursorEmpty() {
					return null;
				}

			});
		}
	}


	@Override
	public boolean deleteAllBookmarks(Object issueId) {
		synchronized (getInstance()) {
			// Deletes every bookmark row of the issue and returns false when the issue had none.
			// The id must be a Long.
			int rowsDeleted = delete("bookmark_obj", 
                    				 DELETE_ALL_BOOKMARKS_WHERE_SQL, 
                    				 new String[]{ String.valueOf((Long)issueId) });
			return rowsDeleted > 0 ? true : false;
		}
	}

	@Override
	public boolean deleteBookmark(int bookmarkId) {
		 synchronized (getInstance()) {
				// Deletes one bookmark by its row id through the shared id where clause.
				int rowsDeleted = delete("bookmark_obj", 
										 BOOKMARK_WHERE_ID_SQL, 
										 new String[]{String.valueOf(bookmarkId)});
				return rowsDeleted > 0 ? true : false;
		 }		  
	}




	@Override
	public boolean deleteBookmark(Object issueId, Object objectId, String type) {
		 synchronized (getInstance()) {
				// Only rows that match all three of issue, object and type are removed, so a page
				// bookmark and an article bookmark that share an object id are deleted separately.
				int rowsDeleted = delete("bookmark_obj",
										 "issue_id=? AND obj_id=? AND type=?;",
										 new String[]{String.valueOf((Long)issueId), String.valueOf((Long)objectId), type});
				return rowsDeleted > 0 ? true : false;
		 }	
	}




	@Override
	public Map<Long, IBookmark> getBookmarks(Object issueId, String type) {
		synchronized (getInstance()) { 
			// The result maps each object id to its bookmark for one issue and type. An error or
			// no rows gives an empty map, never null.
			String[] parameters = new String[]{String.valueOf((Long)issueId), type };

			return this.readFromDB(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL, parameters, new OnCursorEvent<Map<Long, IBookmark>>(){

				@Override
				public Map<Long, IBookmark> onCursorReady(Cursor cursor) {
					IBookmark bookm = null;				
					Map<Long, IBookmark> bookmarks = new HashMap<Long, IBookmark>();
					do{
						try{
							bookm = new BookmarkWrapper(ApplicationUtilsDBHelper.TableBookmark.wrap(cursor));	
							// Keyed by object id, so if two rows share an object id, HashMap.put
							// keeps the later one. For example, rows (obj 4, id 10) then (obj 4,
							// id 11) leave only bookmark 11 under key 4.
							bookmarks.put(bookm.getObjectId(), bookm);
						}catch (Exception e){
							e.printStackTrace();
						}

					}while(cursor.moveToNext());

					return bookmarks;
				}

				@Override
				public Map<Long, IBookmark> onCursorError() {
					
					return new HashMap<Long, IBookmark>();
				}

				@Override
				public Map<Long, IBookmark> onCursorEmpty() {
					
					return new HashMap<Long, IBookmark>();
				}

			});
		}		
	}


	@Override
	public List<IBookmark> getAllBookmarks() {
		synchronized (getInstance()) { 
			// The query has no placeholders, so an empty parameter array is passed.
			String[] parameters = new String[]{};

			return this.readFromDB(GET_ALL_BOOKMARKS_SQL, parameters, new OnCursorEvent<List<IBookmark>>(){

				@Override
				public List<IBookmark> onCursorReady(Cursor cursor) {
					IBookmark bookm = null;				
					List<IBookmark> bookmarks = new ArrayList<IBookmark>();
					do{
						try{
							bookm = new BookmarkWrapper(ApplicationUtilsDBHelper.TableBookmark.wrap(cursor));	
							// Every readable row is added in query order. Unlike getBookmarks,
							// nothing is merged, so several bookmarks on one object all appear.
							bookmarks.add(bookm);
						}catch (Exception e){
							e.printStackTrace();
						}

					}while(cursor.moveToNext());

					return bookmarks;
				}

				@Override
				public List<IBookmark> onCursorError() {
					
					return new ArrayList<IBookmark>();
				}

				@Override
				public List<IBookmark> onCursorEmpty() {
					
					return new ArrayList<IBookmark>();
				}

			});
		}	
	}

	@Override
	public List<IPage> getBookmarkedPages(final Object issueId) {
		synchronized (getInstance()) { 
			// The type is fixed to the literal page, so only page bookmarks of the issue are read.
			// The issue id must be a Long.
			String[] parameters = new String[]{ String.valueOf((Long)issueId), "page"  };

			return this.readFromDB(GET_BOOKMARKS_WHERE_ISSUE_ID_AND_TYPE_SQL, parameters, new OnCursorEvent<List<IPage>>(){

				@Override
				public List<IPage> onCursorReady(Cursor cursor) {
					IssueDataSource ids = IssueDataSource.getInstance();
					IPage page = null;				
					List<IPage> bookmarks = new ArrayList<IPage>();
					do{
						try{
							long pageId = cursor.getLong(cursor.getColumnIndex("obj_id"));
							// Each bookmark's obj_id is resolved through IssueDataSource.getPage
							// with the captured issue id, and whatever getPage returns is added as
							// is. An exception in either the column read or the lookup skips only
							// that row.
							page = ids.getPage(issueId, pageId);
							bookmarks.add(page);
						}catch (Exception e){
							e.printStackTrace();
						}

					}while(cursor.moveToNext());

					return bookmarks;
				}

				@Override
				public List<IPage> onCursorError() {
					
					return new ArrayList<IPage>();
				}

				@Override
				public List<IPage> onCursorEmpty() {
					
					return new ArrayList<IPage>();
				}

			});
		}	
	}
		

	@Override
	public int updateBookmark(IBookmark bookm) {
		synchronized (getInstance()) { 
			// Rebuilds the values from the bookmark and rewrites the row whose id matches
			// bookm.getId().
			ContentValues values = ApplicationUtilsDBHelper.TableBookmark.getContentValues(bookm, bookm.getId(), bookm.getSynchId());
			// Despite the variable name, update gives back a count of changed rows, not a row id:
			// 1 when the row existed and 0 when it did not.
			int _id = update("bookmark_obj", values, BOOKMARK_WHERE_ID_SQL, new String[]{ String.valueOf(bookm.getId()) });
			return _id;
		}	
	}



	@Override
	public Map<Long, Boolean> arePagesBinded(final Object issueId) {

		synchronized (getInstance()) { 
			// The issue id must be a Long. The result has an entry only for bound pages.
			String[] parameters = new String[]{ String.valueOf((Long)issueId) };

			return this.readFromDB(GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL, parameters, new OnCursorEvent<Map<Long, Boolean>>() {

				@Override
				public Map<Long, Boolean> onCursorReady(Cursor cursor) {
					// The page is binded, the cursor contains the pages informations

					Map<Long, Boolean> bindings = new HashMap<Long, Boolean>();
					do{
						try {
							long id = cursor.getLong(cursor.getColumnIndex("id"));
							// Each bound page id maps to true and unbound pages are simply absent,
							// so looking up an unbound page in the map yields null rather than
							// false.
							bindings.put(id, true);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}while(cursor.moveToNext());

					return bindings;
				}

				@Override
				public Map<Long, Boolean> onCursorError() {
					// The page is not binded!
					return new HashMap<Long, Boolean>();
				}

				@Override
				public Map<Long, Boolean> onCursorEmpty() {
					// The page is not binded!
					return new HashMap<Long, Boolean>();
				}
			});
		}
	}


	@Override
	public Map<Long, Boolean> areArticlesBinded(final Object issueId) {

		synchronized (getInstance()) { 
			// Same construction as arePagesBinded over the article binding table: bound article
			// ids map to true, and others are absent.
			String[] parameters = new String[]{ String.valueOf((Long)issueId) };

			return this.readFromDB(GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL, parameters, new OnCursorEvent<Map<Long, Boolean>>() {

				@Override
				public Map<Long, Boolean> onCursorReady(Cursor cursor) {
					// The articles are binded, the cursor contains the articles informations

					Map<Long, Boolean> bindings = new HashMap<Long, Boolean>();
					do{
						try {
							long id = cursor.getLong(cursor.getColumnIndex("id"));
							bindings.put(id, true);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}while(cursor.moveToNext());

					return bindings;
				}

				@Override
				public Map<Long, Boolean> onCursorError() {
					// The article is not binded!
					return new HashMap<Long, Boolean>();
				}

				@Override
				public Map<Long, Boolean> onCursorEmpty() {
					// The article is not binded!
					return new HashMap<Long, Boolean>();
				}
			});
		}
	}


	//TODO:PURCHASEAUTH

	private static final String GET_ALL_AUTHORIZATIONS_IDS_SQL 	= "SELECT * FROM purchase_auth_id;";

	/**
	 * Every sku-to-authorization row. getAllAuthorizations folds the rows into a map keyed by sku.
	 */
	private static final String GET_ALL_AUTHORIZATIONS_SQL 		= "SELECT * FROM purchase_authorization;";

	/**
	 * getAuthorizationId reads only the row the cursor starts on, so if a sku has several rows,
	 * the others are ignored.
	 */
	private static final String GET_AUTHORIZATION_WHERE_SKU_SQL	= "SELECT * FROM purchase_authorization WHERE sku=?;";
	
	private static final String UPDATE_PURCHASE_AUTHORIZATION_WHERE_SQL = "sku=?;";
	
	//[authId]
	private static final String AUTHORIZATIONS_WHERE_ID_SQL      = "auth_id=?;";

	
	
	@Override
	public void savePurchaseAuthorizations(Map<String, ReceiptResponse> purchaseResponse) {
		synchronized (getInstance()) { 
			// A null map only logs an error. An empty map logs the debug line and then inserts
			// nothing.
			if(purchaseResponse != null){
				log.debug("savePurchaseAuthorizations: " +  purchaseResponse);

				ArrayList<ArrayList<String>> rowList = new ArrayList<ArrayList<String>>();
				ArrayList<String> row = null;
				
				// For each authorization id, one [sku, auth_id] row is queued per sku, and the id
				// itself is inserted into purchase_auth_id right away. For example, {A: [s1, s2],
				// B: [s3]} queues [s1, A], [s2, A] and [s3, B], and inserts A and B.
				for (String authId : purchaseResponse.keySet()) {
					log.info("getAuthId %s", authId);
					ReceiptResponse r = purchaseResponse.get(authId);
					
					List<String> skus = r.getSkus();
					
			
					// each row holds [sku, auth_id]
					for(String sku : skus){
						row = new ArrayList<String>();
						row.add(sku);
						row.add(authId);
						rowList.add(row);
					}
					
					ContentValues authContentValues = ApplicationUtilsDBHelper.TablePurchaseAuthId.getContentValues(authId);
					insert("purchase_auth_id", authContentValues);
					
				}
				// All queued sku rows go in one insertOrReplaceMultiple call after the loop. The
				// size check skips that call when no authorization had any sku.
				if (rowList.size() != 0){
					insertOrReplaceMultiple("purchase_authorization", rowList);
				}
				
			}
			else
				log.error("savePurchaseAuthorizations failed: purchaseResponse is null");
		}
	}
	
	@Override
	public int deletePurchaseAuthorizations(String authId) {

		synchronized (getInstance()) { 
			// Removes the sku rows first and then the id row, and returns the sum of both counts.
			// For example, an id covering three skus returns 3 + 1 = 4, and an unknown id returns
			// 0.
			int affectedRowsFromPurchaseAuthorization = delete("purchase_authorization", 
															   AUTHORIZATIONS_WHERE_ID_SQL, 
															   new String[]{ authId });

			int affectedRowsFromPurchaseId = delete("purchase_auth_id", 
					   								AUTHORIZATIONS_WHERE_ID_SQL, 
					   								new String[]{ authId });

			return affectedRowsFromPurchaseAuthorization + affectedRowsFromPurchaseId; 
		}
	}

	@Override
	public String getAuthorizationId(String sku) {
		synchronized (getInstance()) {
			return readFromDB(GET_AUTHORIZATION_WHERE_SKU_SQL, new String[]{ sku }, new OnCursorEvent<String>(){

				@Override
				public String onCursorReady(Cursor cursor) {
					String authId = null;
					try {
						// Only the current row is read, with no loop. A failed column read is
						// printed and gives null, as do the error and empty cases.
						authId = cursor.getString(cursor.getColumnIndex("auth_id"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					return authId;
				}

				@Override
				public String onCursorError() {					
					return null;
				}

				@Override
				public String onCursorEmpty() {					
					return null;
				}	
			});
		}
	}
	
	
	@Override
	public Map<String, String> getAllAuthorizations() {
		synchronized (getInstance()) { 
			// Null is passed as the parameters because the query has no placeholders.
			return this.readFromDB(GET_ALL_AUTHORIZATIONS_SQL, null, new OnCursorEvent<Map<String, String>>() {

				@Override
				public Map<String, String> onCursorReady(Cursor cursor) {
					String auth_id;
					String sku;
					Map<String, String> authorizations = new HashMap<String, String>();	
					do{
						try {
							auth_id  = cursor.getString(cursor.getColumnIndex("auth_id"));
							sku = cursor.getString(cursor.getColumnIndex("sku"));
							// Keyed by sku, so a sku stored under two authorization ids keeps the
							// id from its last row.
							authorizations.put(sku, auth_id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}while(cursor.moveToNext());
					return authorizations;
				}

				@Override
				public Map<String, String> onCursorError() {	
					return new HashMap<String, String>();
				}

				@Override
				public Map<String, String> onCursorEmpty() {					
					return new HashMap<String, String>();
				}			
			});		
		}
	}
	
	@Override
	public List<String> getAllAuthorizationsIds() {
		synchronized (getInstance()) { 
			// Lists every stored authorization id in query order. Nothing here removes duplicates.
			return this.readFromDB(GET_ALL_AUTHORIZATIONS_IDS_SQL, null, new OnCursorEvent<List<String>>() {

				@Override
				public List<String> onCursorReady(Cursor cursor) {
					String auth_id;
					List<String> authorizations = new ArrayList<String>();	
					do{
						try {
							auth_id  = cursor.getString(cursor.getColumnIndex("auth_id"));
							authorizations.add(auth_id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}while(cursor.moveToNext());
					return authorizations;
				}

				@Override
				public List<String> onCursorError() {	
					return new ArrayList<String>();
				}

				@Override
				public List<String> onCursorEmpty() {					
					return new ArrayList<String>();
				}			
			});		
		}
	}

	//TODO:B_BINDED_PAGES

	@Override
	public List<IPage> getBindedPages(final Object issueId) {
		synchronized (getInstance()) {
			// The issue id must be a Long. IssueDataSource is consulted only when the binding
			// query finds rows; with none, the empty callback returns at once without loading
			// pages.
			String[] parameters = new String[]{ String.valueOf((Long)issueId) };

			return this.readFromDB(GET_BINDED_PAGES_WHERE_ISSUE_ID_SQL, parameters, new OnCursorEvent<List<IPage>>() {

				@Override
				public List<IPage> onCursorReady(Cursor cursor) {
					// All pages of the issue are loaded first so that the result can be built from
					// real page objects rather than bare ids.
					List<IPage> pages = IssueDataSource.getInstance().getPages(issueId);
					List<Long> bindedPagesIds = new ArrayList<Long>();
					Long pageId;
					do{
						try {
							pageId = cursor.getLong(cursor.getColumnIndex("id"));
							bindedPagesIds.add(pageId);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}while(cursor.moveToNext());

					List<IPage> bindedPages =  new ArrayList<IPage>();
					// Keeps the issue's pages whose id is in the bound list, so the result follows
					// the issue's page order and bound ids with no matching page are dropped. For
					// example, pages 1, 2 and 3 with bindings 3 and 1 give [1, 3]. List.contains
					// scans linearly, so the cost is pages times bindings.
					for(IPage row: pages){
						pageId = row.getId();
						if(bindedPagesIds.contains(pageId))
							bindedPages.add(row);
					}
								
					return bindedPages;
				}

				@Override
				public List<IPage> onCursorError() {
					return new ArrayList<IPage>();
				}

				@Override
				public List<IPage> onCursorEmpty() {
					return new ArrayList<IPage>();
				}
			});
		}
	}

	//TODO:B_BINDED_ARTICLES

	@Override
	public List<IArticle> getBindedArticles(final Object issueId) {
		synchronized (getInstance()) {
			// Same steps as getBindedPages on the article table. The result keeps the issue's
			// article order, and bound ids with no matching article are dropped.
			String[] parameters = new String[]{ String.valueOf((Long)issueId) };

			return this.readFromDB(GET_BINDED_ARTICLES_WHERE_ISSUE_ID_SQL, parameters, new OnCursorEvent<List<IArticle>>() {

				@Override
				public List<IArticle> onCursorReady(Cursor cursor) {
					List<IArticle> articles = IssueDataSource.getInstance().getArticles(issueId);
					List<Long> bindedArticlesIds = new ArrayList<Long>();
					Long articleId;
					do{
						try {
							articleId = cursor.getLong(cursor.getColumnIndex("id"));
							bindedArticlesIds.add(articleId);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}while(cursor.moveToNext());

					List<IArticle> bindedArticles =  new ArrayList<IArticle>();
					for(IArticle row: articles){
						articleId = row.getId();
						if(bindedArticlesIds.contains(articleId))
							bindedArticles.add(row);
					}

					return bindedArticles;
				}

				@Override
				public List<IArticle> onCursorError() {
					return new ArrayList<IArticle>();
				}

				@Override
				public List<IArticle> onCursorEmpty() {
					return new ArrayList<IArticle>();
				}
			});
		}
	}

	//TODO:B_BINDED_ISSUES
	private static final String GET_BINDED_ISSUES_SQL                        = "SELECT * FROM (SELECT issue_id, app_id from binded_article UNION SELECT issue_id, app_id from binded_page);";

	@Override
	public List<ICatalogItem> getBindedIssues() {
		synchronized (getInstance()) {
			// The UNION removes repeated (issue_id, app_id) pairs, so an issue bound through both
			// a page and an article is looked up once.
			return this.readFromDB(GET_BINDED_ISSUES_SQL, new String[0], 
					new OnCursorEvent<List<ICatalogItem>>() {

				@Override
				public List<ICatalogItem> onCursorReady(Cursor cursor) {

					List<Pair<Long, String>> bindedIssuesIds = new ArrayList<Pair<Long, String>>();
					Pair<Long, String> pair;
					do {
						 
						try{							 
							// first holds the issue id and second holds the app id. A row whose
							// columns cannot be read is printed and skipped.
							pair = new Pair<Long, String>(cursor.getLong(cursor.getColumnIndex("issue_id")), cursor.getString(cursor.getColumnIndex("app_id")));
												
							bindedIssuesIds.add(pair);							
						}catch(Exception ex){
							ex.printStackTrace();
						}

					} while(cursor.moveToNext());

					List<ICatalogItem> issues = new ArrayList<ICatalogItem>();

					ICatalogDataSource newsstandDataSource = CatalogDataSource.getInstance();

					for (Pair<Long, String> entry: bindedIssuesIds) {
						// getIssue takes the app id first and the issue id second. Issues the
						// catalog returns as null are left out, so the list can be shorter than
						// the pairs.
						ICatalogItem row = newsstandDataSource.getIssue(entry.second, entry.first);
						if (row != null)
							issues.add(row);
					}

					return issues;
				}



				@Override
				public List<ICatalogItem> onCursorError() {
					return new ArrayList<ICatalogItem>();
				}

				@Override
				public List<ICatalogItem> onCursorEmpty() {
					return new ArrayList<ICatalogItem>();
				}

			});
		}
	
	}


	//TODO:B_BOOKMARKED_ISSUES

	@Override
	public List<ICatalogItem> getBookmarkedIssues() {
		synchronized (getInstance()) {
			// Same lookup as getBindedIssues, driven by the DISTINCT bookmark pairs. Issues
			// missing from the catalog are dropped.
			return this.readFromDB(GET_BOOKMARKED_ISSUES_SQL, new String[0], 
					new OnCursorEvent<List<ICatalogItem>>() {

				@Override
				public List<ICatalogItem> onCursorReady(Cursor cursor) {

					List<Pair<Long, String>> bookmarkedIssuesIds = new ArrayList<Pair<Long, String>>();
					Pair<Long, String> pair;
					do {
						 
						try{							 
							cursor.getColumnIndex("issue_id");
							pair = new Pair<Long, String>(cursor.getLong(cursor.getColumnIndex("issue_id")), cursor.getString(cursor.getColumnIndex("app_id")));
												
							bookmarkedIssuesIds.add(pair);							
						}catch(Exception ex){
							ex.printStackTrace();
						}

					} while(cursor.moveToNext());


					List<ICatalogItem> issues = new ArrayList<ICatalogItem>();

					ICatalogDataSource newsstandDataSource = CatalogDataSource.getInstance();

					for (Pair<Long, String> entry: bookmarkedIssuesIds) {
						ICatalogItem row = newsstandDataSource.getIssue(entry.second, entry.first);
						if (row != null)
							issues.add(row);
					}

					return issues;
				}



				@Override
				public List<ICatalogItem> onCursorError() {
					return new ArrayList<ICatalogItem>();
				}

				@Override
				public List<ICatalogItem> onCursorEmpty() {
					return new ArrayList<ICatalogItem>();
				}

			});
		}
	}

	//TODO: PATH

	private static final String GET_ALL_PATHS_SQL = "SELECT * FROM path;";

	/**
	 * The placeholders are the issue id and then the page id. getPaths builds its parameters in
	 * that order.
	 */
	private static final String GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL   = "SELECT * FROM path WHERE issue_id=? AND page_id=?;";

	private static final String GET_PATHS_WHERE_ID_SQL = "SELECT * FROM path WHERE id=?;";

	/**
	 * Ordering by page_id is what lets getPathsForIssue build its groups in one pass.
	 */
	private static final String GET_PATHS_WHERE_ISSUE_ID_SQL = "SELECT * FROM path WHERE issue_id=? ORDER BY page_id;";
	
	//[issueId, pageId]
	private static final String DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL = "issue_id=? AND page_id=? ;";
	
	//[issueId]
	private static final String DELETE_PATH_WHERE_ISSUE_ID_SQL             = "issue_id=? ;";
	
	//[id]
	private static final String DELETE_PATH_WHERE_SQL = "id=?;";


	@Override
	public int addPath(IPath path) {
		synchronized (getInstance()) {
			// The path's own id and sync id go into the row values.
			ContentValues values = ApplicationUtilsDBHelper.TablePath.getContentValues(path, path.getId(), path.getSynchId());
			long _id = insert("path", values);

			// The long row id is narrowed to int, so a row id above Integer.MAX_VALUE would not
			// survive the cast.
			return (int)_id;
		}
	}

	@Override
	public boolean deletePath(IPath path) {
		synchronized (getInstance()) {
			// Deletes one path by its id and reports whether a row was removed.
			int rowsDeleted = delete("path", 
					DELETE_PATH_WHERE_SQL, 
					new String[]{ String.valueOf(path.getId()) });
			return rowsDeleted > 0 ? true : false;
		}
	}

	@Override
	public boolean deletePaths(Object issueId, Object pageId){
		synchronized (getInstance()) {
			// Clears every path drawn on one page of one issue. Both ids must be Longs.
			int rowsDeleted = delete("path", 
					DELETE_PATH_WHERE_ISSUE_ID_AND_PAGE_ID_SQL, 
					new String[]{ String.valueOf((Long)issueId), String.valueOf((Long)pageId)});
			return (rowsDeleted > 0);
		}	
	}

	@Override
	public boolean deleteAllPaths(Object issueId){
		synchronized (getInstance()) {
			// Clears every path of the issue across all pages. It returns false when there were
			// none.
			int rowsDeleted =  delete("path", 
					DELETE_PATH_WHERE_ISSUE_ID_SQL, 
					new String[]{ String.valueOf((Long)issueId)});
			return (rowsDeleted > 0);	
		}
	}

 

	@Override
	public List<IPath> getPaths(Object issueId, Object pageId) {
		synchronized (getInstance()) {
			// Both ids are cast to Long, and the resulting strings fill the placeholders in issue,
			// page order.
			String[] parameters = new String[]{ String.valueOf((Long)issueId), String.valueOf((Long)pageId)  };

			return this.readFromDB(GET_PATHS_WHERE_ISSUE_ID_AND_PAGE_ID_SQL, parameters, new OnCursorEvent<List<IPath>>() {

				@Override
				public List<IPath> onCursorReady(Cursor cursor) {

					List<IPath> paths = new ArrayList<IPath>();
					do{
						try{
							// A row whose wrap throws is skipped, so the list can be shorter than
							// the number of matching rows.
							paths.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(cursor)));
						}catch(Exception e){
							e.printStackTrace();
						}
					}while(cursor.moveToNext());

					return paths;
				}

				@Override
				public List<IPath> onCursorError() {
					return new ArrayList<IPath>();
				}

				@Override
				public List<IPath> onCursorEmpty() {
					return new ArrayList<IPath>();
				}

			});
		}		
	}

	@Override
	public IPath getPathForId(Object id) {
		synchronized (getInstance()) {
			// Path ids are cast to Integer here, while issue and page ids elsewhere are Long, so
			// passing a Long throws ClassCastException.
			String[] parameters = new String[]{ String.valueOf((Integer)id) };

			return this.readFromDB(GET_PATHS_WHERE_ID_SQL, parameters, new OnCursorEvent<IPath>() {

				@Override
				public IPath onCursorReady(Cursor cursor) {

					List<IPath> paths = new ArrayList<IPath>();
					do{
						try{
							paths.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(cursor)));
						}catch(Exception e){
							e.printStackTrace();
						}
					}while(cursor.moveToNext());

					// Only the first readable row is returned, or null when no row could be
					// wrapped.
					return paths.size() > 0 ? paths.get(0) : null;
				}

				@Override
				public IPath onCursorError() {
					return null;
				}

				@Override
				public IPath onCursorEmpty() {
					return null;
				}

			});
		}	
	}

	@Override
	public List<IPath> getAllPaths() {
		synchronized (getInstance()) {
			// Every stored path across all issues, in query order, with unreadable rows skipped.
			return this.readFromDB(GET_ALL_PATHS_SQL, new String[]{}, new OnCursorEvent<List<IPath>>() {

				@Override
				public List<IPath> onCursorReady(Cursor cursor) {

					List<IPath> paths = new ArrayList<IPath>();
					do{
						try{
							paths.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(cursor)));
						}catch(Exception e){
							e.printStackTrace();
						}
					}while(cursor.moveToNext());

					return paths;
				}

				@Override
				public List<IPath> onCursorError() {
					return new ArrayList<IPath>();
				}

				@Override
				public List<IPath> onCursorEmpty() {
					return new ArrayList<IPath>();
				}

			});
		}
	}


	//TODO:ONE_POINT_PER_PAGE_OF_HIGHLIGHTED_ISSUE

	//[issueId]
	private static final String GET_ONE_PATH_FOR_EVERY_PAGE_SQL = "SELECT * FROM path WHERE issue_id=? GROUP BY page_id ORDER BY page_id;";

	@Override
	public Map<Long, List<IPath>> getPathsForIssue(final Object issueId) {
		synchronized (getInstance()) {
			// The issue id must be a Long. The result maps each page id to the paths on that page.
			String[] parameters = new String[]{ String.valueOf((Long)issueId) };

			return this.readFromDB(GET_PATHS_WHERE_ISSUE_ID_SQL, parameters, new OnCursorEvent<Map<Long, List<IPath>>>() {

				@Override
				public Map<Long, List<IPath>> onCursorReady(Cursor cursor) {

					// rows are ordered by page_id, so paths of the same page are consecutive
					long iPageId;
					// -1 stands for the previous page id before any row is read. For example, page
					// ids 3, 3, 5 work like this: row one opens a list for 3, row two joins it,
					// and row three stores {3: [a, b]} and opens a list for 5.
					long iPreviousPageId = -1;
					List<IPath> pagePaths = null;
					Map<Long, List<IPath>> issuePaths = new HashMap<Long, List<IPath>>();
					do{						
						iPageId = cursor.getLong(cursor.getColumnIndex("page_id"));
						if(iPageId != iPreviousPageId){
							if(pagePaths != null)
								issuePaths.put(iPreviousPageId, pagePaths); 
							pagePaths = new ArrayList<IPath>();
							iPreviousPageId = iPageId;							
						}
						
						try {
							pagePaths.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(cursor)));
						}catch(Exception ex){
							ex.printStackTrace();
						}

					}while(cursor.moveToNext());
					// Inside the loop a group is stored only when the page id changes, so the last
					// group is not stored there; this put saves it, giving 5: [c] in the example.
					if(pagePaths != null)
						issuePaths.put(iPreviousPageId, pagePaths); 

					return issuePaths;
				}

				@Override
				public Map<Long, List<IPath>> onCursorError() {
					return new HashMap<Long, List<IPath>>();
				}

				@Override
				public Map<Long, List<IPath>> onCursorEmpty() {
					return new HashMap<Long, List<IPath>>();
				}

			});
		}
	}

	
	@Override
	public List<IHighlightedItem> getHighlightedItems(Long issueId) {
		synchronized (getInstance()) {
			String[] parameters = new String[]{ String.valueOf(issueId) };

			// GROUP BY page_id with SELECT * gives one row per page, so this returns one path per
			// highlighted page rather than every path; the highlighted articles follow.
			List<IHighlightedItem> items = this.readFromDB(GET_ONE_PATH_FOR_EVERY_PAGE_SQL, parameters, new OnCursorEvent<List<IHighlightedItem>>() {

				@Override
				public List<IHighlightedItem> onCursorReady(Cursor cursor) {

					List<IHighlightedItem> highlightedItems = new ArrayList<IHighlightedItem>();
					do{
						try {
							highlightedItems.add(new PathWrapper(ApplicationUtilsDBHelper.TablePath.wrap(cursor)));
						}catch(Exception ex){
							ex.printStackTrace();
						}

					}while(cursor.moveToNext());

					return highlightedItems;
				}

				@Override
				public List<IHighlightedItem> onCursorError() {
					return new ArrayList<IHighlightedItem>();
				}

				@Override
				public List<IHighlightedItem> onCursorEmpty() {
					return new ArrayList<IHighlightedItem>();
				}

			});
			// getHighlights takes the monitor already held here again, which Java allows. Article
			// highlights are appended after the page paths, so the list holds paths first and then
			// highlights. Each callback above returns a new ArrayList, so items can be appended
			// to.
			for (IHighlight highlight : getHighlights(issueId)) {
				items.add((IHighlightedItem) highlight);
			}
			return items;
		}
	}
	
	//TODO:NOTE

	private final static String NOTE_WHERE_ID_SQL              = "id=?;";
	
	private final static String NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL         = "issue_id=? AND type=? ORDER BY obj_id,timestamp DESC;";
	
	private final static String NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL  = "issue_id=? AND display_mode=? ORDER BY obj_id,timestamp DESC;";

	private static final String GET_NOTE_WHERE_ID_SQL 					 = "SELECT * FROM note WHERE id=?;";
	
	/**
	 * Ordering by obj_id and then newest timestamp first puts all notes of one object next to each
	 * other. The grouping in getNotesWhereNoteType depends on that order.
	 */
	private static final String GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL   =	"SELECT * FROM note WHERE issue_id=? AND type=? ORDER BY obj_id,timestamp DESC;";

	/**
	 * Same ordering as the type query, filtered on display_mode instead, for
	 * getNotesWhereDisplayMode.
	 */
	private static final String GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL =	"SELECT * FROM note WHERE issue_id=? AND display_mode=? ORDER BY obj_id,timestamp DESC;";
	
	private static final String GET_ALL_NOTES_SQL                        = "SELECT * FROM note";
	
	//deleteAllNotes
	private static final String DELETE_NOTE_WHERE_ISSUE_ID_SQL   = "issue_id=?;";

	//getIssuesWithNotes
	private static final String GET_ANNOTATED_ISSUES_SQL = "SELECT DISTINCT issue_id,app_id FROM note;";

	//getObjectsWithNotes
	private static final String GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL = "SELECT * FROM note WHERE issue_id=?;";
	
	//getObjectsWithNotes with type
	private static final String GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL = "SELECT * FROM note WHERE issue_id=? AND type=?;";
	
	//deleteAllDigitests
	private static final String DELETE_DIGITEST_WHERE_ISSUE_ID_SQL   =   "issue_id=?;";
	
	private static final String GET_ALL_SCREEN_CAPTURES_SQL  = "SELECT * FROM screencapture";	

	private static final String SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL        = "issue_id=? ORDER BY obj_id,timestamp DESC;";
	
	/**
	 * One capture by its id. getScreenCapture keeps only the first readable row.
	 */
	private static final String GET_SCREEN_CAPTURE_WHERE_ID_SQL          = "SELECT * FROM screencapture WHERE id=?;";
	
	/**
	 * Matches one capture by id, for both updateScreenCapture and deleteScreenCapture.
	 */
	private static final String SCREEN_CAPTURE_WHERE_ID_SQL = "id=?;";
	
	private static final String DELETE_SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL = "issue_id=?;";
	
	
	@Override
	public INote getNote(final Object noteId) {
		synchronized (getInstance()) {
			// Note ids are cast to Integer, so a Long argument throws ClassCastException. Only the
			// first readable row is returned, or null.
			String[] parameters = new String[]{ String.valueOf((Integer)noteId) };
			return this.readFromDB(GET_NOTE_WHERE_ID_SQL, parameters, new OnCursorEvent<INote>(){

				@Override
				public INote onCursorReady(Cursor cursor) {

					List<INote> notes = new ArrayList<INote>();
					do{
						try {
							notes.add(new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(cursor)));
						}catch(Exception ex){
							ex.printStackTrace();
						}

					}while(cursor.moveToNext());

					return notes.size() > 0 ? notes.get(0) : null;
				}

				@Override
				public INote onCursorError() {
					return null;
				}

				@Override
				public INote onCursorEmpty() {
					return null;
				}

			});
		}
	}
	
	@Override
	public Map<Long, List<INote>> getNotesWhereNoteType(final Object issueId, String type) {
		synchronized (getInstance()) {
			// The issue id must be a Long. The result maps object ids to their notes of the given
			// type.
			String[] parameters = new String[]{ String.valueOf((Long)issueId), type };

			return this.readFromDB(GET_NOTE_WHERE_ISSUE_ID_AND_TYPE_SQL, parameters, new OnCursorEvent<Map<Long, List<INote>>>(){

				@Override
				public Map<Long, List<INote>> onCursorReady(Cursor cursor) {	

					INote curr;
					long objectId = -1;
					List<INote> notes = new ArrayList<INote>();
					Map<Long, List<INote>> notesMappedByObjectId = new HashMap<Long, List<INote>>();
					do{
						try {
							curr  = new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(cursor));
							// A change of object id starts a new list. Because rows arrive sorted
							// by obj_id, each object's notes form one run.
							if(objectId != curr.getObjectId()){
								if(!notes.isEmpty())
									notesMappedByObjectId.put(objectId, notes);
								notes = new ArrayList<INote>();
								objectId = curr.getObjectId();
							}
							notes.add(curr);
						}catch(Exception ex){
							ex.printStackTrace();
						}
				
						// This put runs on every pass and stores the current list under the
						// current object id again, so the map is complete without a put after the
						// loop. For example, rows (obj 7, t 20), (obj 7, t 10) and (obj 9, t 30)
						// give {7: [t20, t10], 9: [t30]}, each list newest first.
						notesMappedByObjectId.put(objectId, notes);
					}while(cursor.moveToNext());
				
					return notesMappedByObjectId;
				}

				@Override
				public Map<Long, List<INote>> onCursorError() {
					return new HashMap<Long, List<INote>>();
				}

				@Override
				public Map<Long, List<INote>> onCursorEmpty() {
					return new HashMap<Long, List<INote>>();
				}

			});
		}
	}
	
	@Override
	public Map<Long, List<INote>> getNotesWhereDisplayMode(final Object issueId, String displayMode) {
		synchronized (getInstance()) {
			// Groups exactly like getNotesWhereNoteType but filters on display mode, so notes of
			// any type for the issue can end up in one list.
			String[] parameters = new String[]{ String.valueOf((Long)issueId), displayMode };
		
			return this.readFromDB(GET_NOTE_WHERE_ISSUE_ID_AND_DISPLAY_MODE_SQL, parameters, new OnCursorEvent<Map<Long, List<INote>>>(){
				
				@Override
				public Map<Long, List<INote>> onCursorReady(Cursor cursor) {	
			
					INote curr;
					long objectId = -1;
					List<INote> notes = new ArrayList<INote>();
					Map<Long, List<INote>> notesMappedByObjectId = new HashMap<Long, List<INote>>();
					do{
						try {
							curr  = new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(cursor));
							if(objectId != curr.getObjectId()){
								if(!notes.isEmpty())
									notesMappedByObjectId.put(objectId, notes);
								notes = new ArrayList<INote>();
								objectId = curr.getObjectId();
							}
							notes.add(curr);
						}catch(Exception ex){
							ex.printStackTrace();
						}
				
						notesMappedByObjectId.put(objectId, notes);
					}while(cursor.moveToNext());
				
					return notesMappedByObjectId;
				}
			
				@Override
				public Map<Long, List<INote>> onCursorError() {
					return new HashMap<Long, List<INote>>();
				}

				@Override
				public Map<Long, List<INote>> onCursorEmpty() {
					return new HashMap<Long, List<INote>>();
				}
	
			});
		}
	}
	
	@Override
	public List<INote> getAllNotes() {
		synchronized (getInstance()) {
			// The query has no placeholders. Notes from every issue come back in query order.
			String[] parameters = new String[]{};
		
			return this.readFromDB(GET_ALL_NOTES_SQL, parameters, new OnCursorEvent<List<INote>>(){
				
				@Override
				public List<INote> onCursorReady(Cursor cursor) {	
			
					INote curr;
					List<INote> notes = new ArrayList<INote>();
					do{
						try {
							curr  = new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(cursor));
							notes.add(curr);
						}catch(Exception ex){
							ex.printStackTrace();
						}
				
					}while(cursor.moveToNext());
				
					return notes;
				}
			
				@Override
				public List<INote> onCursorError() {
					return new ArrayList<INote>();
				}

				@Override
				public List<INote> onCursorEmpty() {
					return new ArrayList<INote>();
				}
	
			});
		}
	}
	
	
	@Override
	public int addNote(INote note){
		synchronized (getInstance()) {
			// The note's own id and sync id go into the values. The long row id is narrowed to int
			// on return.
			ContentValues values = ApplicationUtilsDBHelper.TableNote.getContentValues(note, note.getId(), note.getSynchId());
			long _id = insert("note", values);
			return (int)_id;	
		}	
	}

	@Override
	public boolean updateNote(INote note) {
		synchronized (getInstance()) {			
			ContentValues values = ApplicationUtilsDBHelper.TableNote.getContentValues(note, note.getId(), note.getSynchId());
			// Rewrites the row whose id matches note.getId() and returns true when at least one
			// row changed.
			int rowsUpdated =  update("note", values, NOTE_WHERE_ID_SQL, new String[]{String.valueOf(note.getId())});
			return rowsUpdated > 0 ? true : false;
		}		
	}

	@Override
	public boolean deleteNote(Object noteId) {
		synchronized (getInstance()) {
			// The id is cast to Integer like in getNote. It returns false when no note had that
			// id.
			int rowsDeleted = delete("note", NOTE_WHERE_ID_SQL, new String[]{String.valueOf((Integer)noteId)});
			return rowsDeleted > 0 ? true : false;
		}		  
	}
	
	@Override
	public boolean deleteNotes(Object issueId, Object objectId, String type) {
		synchronized (getInstance()) {
			// All three keys must match, so notes on the same object id under a different type are
			// kept.
			int rowsDeleted = delete("note", 
									 "issue_id=? AND obj_id=? AND type=?;", 
									 new String[]{String.valueOf((Long)issueId), String.valueOf((Long)objectId), type});
			return rowsDeleted > 0 ? true : false;
		}	
	}

	@Override
	public boolean deleteAllNotes(Object issueId) {
		 synchronized (getInstance()) {
			// Removes every note of the issue, whatever its object or type.
			int rowsDeleted = delete("note", 
									 DELETE_NOTE_WHERE_ISSUE_ID_SQL, 
									 new String[]{String.valueOf((Long)issueId)});
			return rowsDeleted > 0 ? true : false;
		 }			  
	}
	
	@Override
	public List<INote> getObjectsWithNotes(final Object issueId) {
		synchronized (getInstance()) {
			// One NoteWrapper is returned per note row, not per object, so an object with three
			// notes appears three times.
			String[] parameters = new String[]{ String.valueOf((Long)issueId)};
		
			return this.readFromDB(GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_SQL, parameters, new OnCursorEvent<List<INote>>(){
				
				@Override
				public List<INote> onCursorReady(Cursor cursor) {	
					
					NoteWrapper objectWithNote;
					List<INote> annotatedObjectIds = new ArrayList<INote>();
					do{
						try {
							objectWithNote = new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(cursor));
							annotatedObjectIds.add(objectWithNote);
						}catch(Exception ex){
							ex.printStackTrace();
						}
				
					}while(cursor.moveToNext());
				
					return annotatedObjectIds;
				}
				
				@Override
				public List<INote> onCursorError() {
					return new ArrayList<INote>();
				}

				@Override
				public List<INote> onCursorEmpty() {
					return new ArrayList<INote>();
				}
	
			});
		}
	}


	@Override
	public List<INote> getObjectsWithNotes(final Object issueId, String type) {
		synchronized (getInstance()) {
			// Same as the single-argument getObjectsWithNotes with an added type filter. The issue
			// id must be a Long.
			return this.readFromDB(GET_ANNOTATED_OBJECTS_WHERE_ISSUE_ID_AND_TYPE_SQL, new String[]{ String.valueOf((Long)issueId), type }, 
					new OnCursorEvent<List<INote>>() {

				@Override
				public List<INote> onCursorReady(Cursor cursor) {

					INote objectWithNote;
					List<INote> objectsWithNote =  new ArrayList<INote>();
					do{
						try{
							objectWithNote = new NoteWrapper(ApplicationUtilsDBHelper.TableNote.wrap(cursor));
							objectsWithNote.add(objectWithNote);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}while(cursor.moveToNext());

					return objectsWithNote;
				}

				@Override
				public List<INote> onCursorError() {
					return new ArrayList<INote>();
				}

				@Override
				public List<INote> onCursorEmpty() {
					return new ArrayList<INote>();
				}	
			});
		}
	}
	
	
	@Override
	public List<ICatalogItem> getIssuesWithNotes() {
		synchronized (getInstance()) {
			// DISTINCT pairs from the note table are resolved through the catalog, and issues it
			// returns as null are dropped.
			return this.readFromDB(GET_ANNOTATED_ISSUES_SQL, new String[0], 
					new OnCursorEvent<List<ICatalogItem>>() {

				@Override
				public List<ICatalogItem> onCursorReady(Cursor cursor) {

					List<Pair<Long, String>> annotatedIssuesIds = new ArrayList<Pair<Long, String>>();
					Pair<Long, String> pair;
					do{
						try {							
							cursor.getColumnIndex("issue_id");
							pair  = new Pair<Long, String>(cursor.getLong(cursor.getColumnIndex("issue_id")), cursor.getString(cursor.getColumnIndex("app_id")));
							annotatedIssuesIds.add(pair);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}while(cursor.moveToNext());

					List<ICatalogItem> issues = new ArrayList<ICatalogItem>();
					ICatalogDataSource newsstandDataSource = CatalogDataSource.getInstance();

					for (Pair<Long, String> entry: annotatedIssuesIds) {
						ICatalogItem row = newsstandDataSource.getIssue(entry.second, entry.first);
						if (row != null)
							issues.add(row);
					}				

					return issues;
				}

				@Override
				public List<ICatalogItem> onCursorError() {
					return new ArrayList<ICatalogItem>();
				}

				@Override
				public List<ICatalogItem> onCursorEmpty() {
					return new ArrayList<ICatalogItem>();
				}	
			});
		}
	}
	
	//TODO:HIGHLIGHT
	
	private static final String GET_ALL_HIGHLIGHTS_SQL = "SELECT * FROM highlight;";

	//[articleId, issueId]
	private static final String HIGHLIGHT_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL     = "article_id=? AND issue_id=?;";
	
	//[articleId]
	private static final String HIGHLIGHT_WHERE_ARTICLE_ID_SQL                  = "article_id=?;";
	
	//[issueId]
	private static final String HIGHLIGHT_WHERE_ISSUE_ID_SQL                    = "issue_id=?;";
	
	/**
	 * All highlights of one issue. getHighlightedItems also uses this, through getHighlights.
	 */
	private static final String GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL                  = "SELECT * FROM highlight WHERE issue_id=?;";

	//[articleId, issueId]
	private static final String GET_HIGHLIGHTS_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL   = "SELECT * FROM highlight WHERE article_id=? AND issue_id=?;";
	
	/**
	 * Issues with a marker path on a page or a highlight in an article's text.
	 */
	private static final String GET_HIGHLIGHTED_ISSUES_SQL                         = "SELECT issue_id,app_id FROM path UNION SELECT issue_id,app_id FROM highlight;";
	

	@Override
	public List<IHighlight> getHighlights(final Object issueId) {
		synchronized (getInstance()) {
			// The issue id must be a Long. Rows whose wrap throws are skipped.
			String[] parameters = new String[]{ String.valueOf((Long)issueId)};

			return this.readFromDB(GET_HIGHLIGHTS_WHERE_ISSUE_ID_SQL, parameters, new OnCursorEvent<List<IHighlight>>(){

				@Override
				public List<IHighlight> onCursorReady(Cursor cursor) {

					List<IHighlight> highlights = new ArrayList<IHighlight>();
					do{
						try {
							highlights.add(new HighLightWrapper(ApplicationUtilsDBHelper.TableHighlight.wrap(cursor)));
						}catch(Exception ex){
							ex.printStackTrace();							
						}

					}while(cursor.moveToNext());

					return highlights;
				}

				@Override
				public List<IHighlight> onCursorError() {
					return new ArrayList<IHighlight>();
				}

				@Override
				public List<IHighlight> onCursorEmpty() {
					return new ArrayList<IHighlight>();
				}

			});
		}
	}
	@Override
	public List<IHighlight> getAllHighlights() {
		synchronized (getInstance()) {
			// The query has no placeholders, so an empty array is passed.
			return this.readFromDB(GET_ALL_HIGHLIGHTS_SQL, new String[]{}, 
					new OnCursorEvent<List<IHighlight>>() {

				@Override
				public List<IHighlight> onCursorReady(Cursor cursor) {

					List<IHighlight> highlights = new ArrayList<IHighlight>();
					do{
						try {
							highlights.add(new HighLightWrapper(ApplicationUtilsDBHelper.TableHighlight.wrap(cursor)));
						}catch(Exception ex){
							ex.printStackTrace();							
						}
						
					}while(cursor.moveToNext());
					
					return highlights;
				}

				@Override
				public List<IHighlight> onCursorError() {
					return new ArrayList<IHighlight>();
				}

				@Override
				public List<IHighlight> onCursorEmpty() {
					return new ArrayList<IHighlight>();
				}

			});
		}
	}
	
	@Override
	public boolean addHighlight(IHighlight articleHighlight) {
		synchronized (getInstance()) {
			// Only the sync id is passed to the content values, unlike the other add methods,
			// which also pass an id. Success is any row id other than -1.
			ContentValues values = ApplicationUtilsDBHelper.TableHighlight.getContentValues(articleHighlight, articleHighlight.getSynchId());
			long _id = insert("highlight", values);
			return _id != -1;
		}	
	}

	@Override
	public boolean deleteHighlight(Object articleId) {
		 synchronized (getInstance()) {
				// Removes every highlight row with this article id, in any issue. The id must be a
				// Long.
				int rowsDeleted = delete("highlight", HIGHLIGHT_WHERE_ARTICLE_ID_SQL, new String[]{String.valueOf((Long)articleId)});
				return rowsDeleted > 0 ? true : false;
		}	
	}

	@Override
	public boolean deleteAllHighlights(Object issueId) {
		 synchronized (getInstance()) {
				// Clears all highlights of one issue.
				int rowsDeleted = delete("highlight", HIGHLIGHT_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf((Long)issueId)});
				return rowsDeleted > 0 ? true : false;
		}		
	}

	@Override
	public boolean updateHighLight(IHighlight articleHighlight) {
		synchronized (getInstance()) {
			ContentValues values = ApplicationUtilsDBHelper.TableHighlight.getContentValues(articleHighlight, articleHighlight.getSynchId());
			// The where clause uses only the article id, so every row for that article, in any
			// issue, is rewritten with these values.
			int rowsUpdated =  update("highlight", 
									  values, 
									  HIGHLIGHT_WHERE_ARTICLE_ID_SQL, 
									  new String[]{String.valueOf(articleHighlight.getArticleId())});
	
			return rowsUpdated > 0 ? true : false;

		}		
	}

	@Override
	public IHighlight getHighlight(final Object issueId, final Object articleId) {
		synchronized (getInstance()) {
			// Parameters are built in article, issue order to match the placeholders, even though
			// the method receives the issue id first.
			String[] parameters = new String[]{ String.valueOf((Long)articleId), String.valueOf((Long)issueId)};

			return this.readFromDB(GET_HIGHLIGHTS_WHERE_ARTICLE_ID_AND_ISSUE_ID_SQL, parameters, new OnCursorEvent<IHighlight>(){

				@Override
				public IHighlight onCursorReady(Cursor cursor) {

					List<IHighlight> highlights = new ArrayList<IHighlight>();
					do{
						try {
							highlights.add(new HighLightWrapper(ApplicationUtilsDBHelper.TableHighlight.wrap(cursor)));
						}catch(Exception ex){
							ex.printStackTrace();							
						}

					}while(cursor.moveToNext());

					// Only the first readable highlight is returned, or null.
					return highlights.size() > 0 ? highlights.get(0) : null;
				}

				@Override
				public IHighlight onCursorError() {
					return null;
				}

				@Override
				public IHighlight onCursorEmpty() {
					return null;
				}

			});
		}
	}
	

	@Override
	public List<ICatalogItem> getHighlightedIssues() {
		synchronized (getInstance()) {
			// The UNION gives every (issue_id, app_id) pair that has a drawn path or an article
			// highlight, each pair once, and these are then resolved through the catalog.
			return this.readFromDB(GET_HIGHLIGHTED_ISSUES_SQL, new String[0], 
					new OnCursorEvent<List<ICatalogItem>>() {

				@Override
				public List<ICatalogItem> onCursorReady(Cursor cursor) {

					List<Pair<Long, String>> highlightedIssuesIds = new ArrayList<Pair<Long, String>>();
					Pair<Long, String> pair;
					do{
						try {
							
							cursor.getColumnIndex("issue_id");
							pair  = new Pair<Long, String>(cursor.getLong(cursor.getColumnIndex("issue_id")), cursor.getString(cursor.getColumnIndex("app_id")));
							highlightedIssuesIds.add(pair);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}while(cursor.moveToNext());

					List<ICatalogItem> issues = new ArrayList<ICatalogItem>();
					ICatalogDataSource newsstandDataSource = CatalogDataSource.getInstance();

					for (Pair<Long, String> entry: highlightedIssuesIds) {
						ICatalogItem row = newsstandDataSource.getIssue(entry.second, entry.first);
						if (row != null)
							issues.add(row);
					}				

					return issues;
				}

				@Override
				public List<ICatalogItem> onCursorError() {
					return new ArrayList<ICatalogItem>();
				}

				@Override
				public List<ICatalogItem> onCursorEmpty() {
					return new ArrayList<ICatalogItem>();
				}	
			});
		}
	}
	
	
	//TODO:SCREEN_CAPTURED

	private List<IScreenCapture> queryForScreenCaptures(String sql, String[] parameters){
		synchronized (getInstance()) {

			// Shared reader for the screen capture queries. It always gives back a list: empty on
			// an error or when there are no rows, and without any row that fails to wrap.
			return this.readFromDB(sql, parameters, 
					new OnCursorEvent<List<IScreenCapture>>() {

				@Override
				public List<IScreenCapture> onCursorReady(Cursor cursor) {

					List<IScreenCapture> screenCaptures = new ArrayList<IScreenCapture>();
					do{
						try{
							screenCaptures.add(new ScreenCaptureWrapper(ApplicationUtilsDBHelper.TableScreenCapture.wrap(cursor)));
						} catch(Exception ex){
							ex.printStackTrace();
						}

					} while(cursor.moveToNext());

					return screenCaptures;
				}

				@Override
				public List<IScreenCapture> onCursorError() {
					return new ArrayList<IScreenCapture>();
				}

				@Override
				public List<IScreenCapture> onCursorEmpty() {
					return new ArrayList<IScreenCapture>();
				}	
			});
		}
	} 
	
	
	@Override
	public IScreenCapture getScreenCapture(Object screenCaptureId) {
		synchronized (getInstance()) {
			// Capture ids are cast to Integer. The helper never returns null, so only the size
			// needs checking.
			String[] parameters = new String[]{String.valueOf((Integer)screenCaptureId)};
			List<IScreenCapture> screenCaptures = queryForScreenCaptures(GET_SCREEN_CAPTURE_WHERE_ID_SQL, parameters);
			return screenCaptures.size() > 0 ? screenCaptures.get(0) : null;
		}
	}	
	
	@Override
	public List<IScreenCapture> getAllScreenCaptures() {
		synchronized (getInstance()) {
			String[] parameters = new String[]{};
			// Every stored capture across all issues, in query order.
			List<IScreenCapture> screenCaptures = queryForScreenCaptures(GET_ALL_SCREEN_CAPTURES_SQL, parameters);
			return screenCaptures;
		}		
	}
	
	@Override
	public int addScreenCapture(IScreenCapture screenCapture){
		synchronized (getInstance()) {
			// The capture's own id and sync id go into the values. The row id is narrowed to int
			// on return.
			ContentValues values = ApplicationUtilsDBHelper.TableScreenCapture.getContentValues(screenCapture, screenCapture.getId(), screenCapture.getSynchId());
			long _id = insert("screencapture", values);
			return (int)_id;	
		}	
	}
	
	@Override
	public boolean updateScreenCapture(IScreenCapture screenCapture) {
		synchronized (getInstance()) {			
			ContentValues values = ApplicationUtilsDBHelper.TableScreenCapture.getContentValues(screenCapture, screenCapture.getId(), screenCapture.getSynchId());
			// Rewrites the capture whose id matches and returns true when at least one row
			// changed.
			int rowsUpdated =  update("screencapture", values, SCREEN_CAPTURE_WHERE_ID_SQL, new String[]{String.valueOf(screenCapture.getId())});
			return rowsUpdated > 0 ? true : false;
		}			
	}

	@Override
	public boolean deleteScreenCapture(Object screenCaptureId) {
		synchronized (getInstance()) {
			// The id must be an Integer. It returns false when no capture had that id.
			int rowsDeleted = delete("screencapture", SCREEN_CAPTURE_WHERE_ID_SQL, new String[] {String.valueOf((Integer)screenCaptureId)});
			return rowsDeleted > 0 ? true : false;
		}		
	}
	
	@Override
	public boolean deleteScreenCaptures(Object issueId, Object screenCaptureId) {
		synchronized (getInstance()) {
			// The second argument is matched against obj_id, not against the capture's id column,
			// and both arguments must be Longs.
			int rowsDeleted = delete("screencapture", 
									 "issue_id=? AND obj_id=?;", 
									 new String[]{String.valueOf((Long)issueId), String.valueOf((Long)screenCaptureId)});
			return rowsDeleted > 0 ? true : false;
		}	
	}
	
	@Override
	public boolean deleteAllScreenCaptures(Object issueId) {
		 synchronized (getInstance()) {
			// Removes every capture of the issue.
			int rowsDeleted = delete("screencapture", 
									 DELETE_SCREEN_CAPTURE_WHERE_ISSUE_ID_SQL, 
									 new String[]{String.valueOf((Long)issueId)});
			return rowsDeleted > 0 ? true : false;
		 }			  
	}
	
	
	//TODO:DIGITEST

	private static final String GET_ALL_DIGITESTS_SQL            = "SELECT * FROM digitest";
	
	/**
	 * Matches one digitest by id. Only updateDigitest uses it.
	 */
	private static final String DIGITEST_WHERE_ID_SQL                   =   "id=?;";
	
	//[pageId, areaId]
	private static final String DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL  =   "page_id=? AND area_id=?;";
	
	private static final String DIGITEST_WHERE_ISSUE_ID_SQL             = "issue_id=? ORDER BY obj_id,timestamp DESC;";
	
	
	/**
	 * Same page and area pair as the clause above. getDigitest keeps the first readable row.
	 */
	private static final String GET_DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL  =  "SELECT * FROM digitest WHERE page_id=? AND area_id=?;";
	
	private List<IDigitest> queryForDigitests(String sql, String[] parameters){
		// Shared reader for the digitest queries. Like queryForScreenCaptures, it gives back an
		// empty list on an error or when there are no rows, and skips rows that fail to wrap.
		synchronized (getInstance()) {
			return this.readFromDB(sql, parameters, 
					new OnCursorEvent<List<IDigitest>>() {

				@Override
				public List<IDigitest> onCursorReady(Cursor cursor) {

					List<IDigitest> digitests = new ArrayList<IDigitest>();
					do{
						try {
							digitests.add(new DigitestWrapper(ApplicationUtilsDBHelper.TableDigitest.wrap(cursor)));
						} catch(Exception ex){
							ex.printStackTrace();
						}

					} while(cursor.moveToNext());

					return digitests;
				}

				@Override
				public List<IDigitest> onCursorError() {
					return new ArrayList<IDigitest>();
				}

				@Override
				public List<IDigitest> onCursorEmpty() {
					return new ArrayList<IDigitest>();
				}	
			});
		}
	}
	
	
	@Override
	public IDigitest getDigitest(final Object pageId, final Object areaId) {
		synchronized (getInstance()) {
			// Both ids must be Longs. The lookup does not involve the issue id at all.
			String[] parameters = new String[]{String.valueOf((Long)pageId), String.valueOf((Long)areaId)};
			List<IDigitest> digitests =  queryForDigitests(GET_DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL, parameters);
			return (digitests != null && digitests.size()>0) ? digitests.get(0) : null;
		}
	}
	
	@Override
	public List<IDigitest> getAllDigitests() {
		synchronized (getInstance()) {
			String[] parameters = new String[]{};
			// Every stored digitest across all issues, in query order.
			List<IDigitest> digitests = queryForDigitests(GET_ALL_DIGITESTS_SQL, parameters);
			return digitests;
		}		
	}
	
	@Override
	public int addDigitest(IDigitest digitest){
		synchronized (getInstance()) {
			// The digitest's own id and sync id go into the values. The row id is narrowed to int
			// on return.
			ContentValues values = ApplicationUtilsDBHelper.TableDigitest.getContentValues(digitest, digitest.getId(), digitest.getSynchId());
			long _id = insert("digitest", values);
			return (int)_id;	
		}	
	}

	@Override
	public boolean updateDigitest(IDigitest digitest) {
		synchronized (getInstance()) {			
			ContentValues values = ApplicationUtilsDBHelper.TableDigitest.getContentValues(digitest, digitest.getId(), digitest.getSynchId());
			// Rewrites the row whose id matches digitest.getId() and returns true when at least
			// one row changed.
			int rowsUpdated =  update("digitest", values, DIGITEST_WHERE_ID_SQL, new String[]{String.valueOf(digitest.getId())});
			return rowsUpdated > 0 ? true : false;
		}			
	}

	@Override
	public boolean deleteDigitest(Object pageId, Object areaId) {
		synchronized (getInstance()) {
			// Matches only page and area, so rows with that pair are deleted in every issue.
			int rowsDeleted = delete("digitest", DIGITEST_WHERE_PAGE_ID_AND_AREA_ID_SQL, new String[] {String.valueOf((Long)pageId), String.valueOf((Long)areaId)});
			return rowsDeleted > 0 ? true : false;
		}
	}
	
	@Override
	public boolean deleteDigitests(Object issueId, Object pageId, Object areaId){
		synchronized (getInstance()) {
			// Adds the issue id to the match, so only that issue's digitest for the page and area
			// goes. All three ids must be Longs.
			int rowsDeleted = delete("digitest", 
									 "issue_id=? AND page_id=? AND area_id=?;", 
									 new String[]{String.valueOf((Long)issueId), String.valueOf((Long)pageId), String.valueOf((Long)areaId)});
			return rowsDeleted > 0 ? true : false;
		}	
	}
	
	@Override
	public boolean deleteAllDigitests(Object issueId) {
		 synchronized (getInstance()) {
			// Removes every digitest of the issue. It returns false when there were none.
			int rowsDeleted = delete("digitest", DELETE_DIGITEST_WHERE_ISSUE_ID_SQL, new String[]{String.valueOf((Long)issueId)});
			return rowsDeleted > 0 ? true : false;
		 }			  
	}

}
