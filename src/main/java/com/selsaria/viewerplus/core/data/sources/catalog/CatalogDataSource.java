/*
 * Reads a per-app SQLite catalog of magazine issues, magazines, subscriptions, purchasable
 * products, issue properties, reader settings and a category tree, and turns each result row into
 * a HashMap keyed by column name, usually wrapped in a catalog interface type. The query methods
 * follow one path: get the CatalogDBHelper for the app id, open a readable database, run one raw
 * SQL statement with bound or formatted arguments, walk the cursor building one map per row, then
 * close the cursor and the database. The issue queries select the same columns (issue joined to
 * magazine and publisher) and share one row-to-map mapping; only their WHERE and ORDER BY clauses
 * differ. The class keeps no data between calls apart from the lazily created shared instance, so
 * callers reach it through getInstance and each call opens its own database handle.
 */
package com.selsaria.viewerplus.core.data.sources.catalog;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.helper.CatalogDBHelper;
import com.selsaria.viewerplus.core.data.sources.catalog.interfaces.ICatalogDataSource;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CatalogItemWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.CategoryWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.IssueReaderPropertiesWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.MagazineWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.PurchasableProductWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.SubscriptionWrapper;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICategoryItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IIssueReaderProperties;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IMagazine;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stateless data source behind ICatalogDBHelper-backed storage; each public method stands alone
 * and returns freshly built maps or wrappers, so callers may hold results after the database has
 * been closed.
 */
public class CatalogDataSource implements ICatalogDataSource {

    /**
     * Selects all issue columns plus the magazine and publisher names (aliased as read through
     * AS_MAGAZINE_NAME and AS_PUBLISHER_NAME) for issues whose published text is 'true' and whose
     * release_date is before the bound cutoff. Newest release first; issues with equal
     * release_date are ordered by release_rank ascending. The single placeholder is the cutoff,
     * bound as text in the yyyy-MM-dd HH:mm:ss.S layout that the row code also uses to parse
     * release_date.
     */
    public static final String GET_ISSUES_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.published='true' AND release_date<? ORDER BY release_date DESC, release_rank;";
    /**
     * Same filter as GET_ISSUES_SQL but sorted by magazine_id first, so each magazine's issues
     * come out as one contiguous run, newest first inside the run; getMagazineMappedIssues splits
     * the rows into groups by watching for magazine_id changes and depends on this ordering.
     */
    public static final String GET_ISSUES_ORDERED_BY_MAGAZINE_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.published='true' AND release_date<? ORDER BY magazine_id , release_date DESC, release_rank;";

    /**
     * Base of a statement assembled at call time by getIssues(appId, magazinesIds): it carries no
     * date filter and no ordering, so MAGAZINE_ID_IN, a placeholder list and
     * AND_RELEASE_DATE_ORDER_BY must be appended in that order before it can be run.
     */
    private static final String GET_ISSUES_WHERE_MAGAZINE_IDS_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.published='true'";
    /**
     * The leading space keeps the appended clause from fusing with the preceding quote character
     * of the base statement.
     */
    private static final String MAGAZINE_ID_IN =" AND m.id IN ";
    /**
     * Puts the cutoff placeholder after the IN list, which is why the caller binds the date as the
     * last argument, after all magazine ids.
     */
    private static final String AND_RELEASE_DATE_ORDER_BY =" AND release_date<? ORDER BY release_date DESC, release_rank;";

    /**
     * Two placeholders, bound in order: the cutoff timestamp first, then the release_id as a
     * decimal string.
     */
    public static final String GET_ISSUES_WHERE_RELEASE_ID_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.published='true' AND release_date<? AND release_id =?  ORDER BY release_date DESC, release_rank;";

    /**
     * Groups published, already released issues by magazine and selects MAX(release_date); when
     * MAX is the only aggregate, SQLite takes the bare i.* columns from the row holding that
     * maximum, so each magazine yields its newest released issue. The extra MAX column is not read
     * by the row code.
     */
    public static final String GET_LAST_ISSUE_FOR_EACH_MAGAZINE_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name, MAX(release_date) FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.published='true' AND release_date<? GROUP BY i.magazine_id ORDER BY release_date DESC, release_rank;";

    /**
     * The issue id is written into the SQL text with String.format's %1$d instead of being bound.
     * Unlike the listing queries there is no published or release-date filter, so unpublished and
     * not yet released issues are returned too.
     */
    private static final String GET_ISSUE_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.id=%1$d;";

    /**
     * Looks an issue up by its issue_code through a bound parameter, again without the published
     * or date filter.
     */
    private static final String GET_ISSUE_WITH_ISSUE_CODE_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.issue_code=?;";
    /**
     * Builds a two-level tree from the category table. Rows with a NULL parent are categories and
     * keep their own item and position as category_name and category_position, with NULL magazine
     * fields; child rows take the parent's item and position as category_name and
     * category_position and expose their own item and position as magazine_id and
     * magazine_position. localizedName is NULL when the row has no category_localization entries
     * at all, otherwise the entry for the bound language (still NULL if that language is missing).
     * Ordering by category_position then magazine_position puts each category before its children,
     * because SQLite sorts NULL first in ascending order.
     */
    private static final String GET_CATEGORY_TREE_SQL = "SELECT c.id,c.parent,c.type," +
            "(SELECT " +
            "\tCASE WHEN (SELECT COUNT(*) FROM category_localization WHERE category_id=c.id )>0 " +
            "\t\tTHEN (SELECT item as localizedName FROM category_localization WHERE category_id=c.id AND language=? ) " +
            "\t\tELSE NULL END as localizedName)" +
            " as localizedName," +
            "CASE WHEN (c.parent IS NULL) THEN c.item ELSE (SELECT ccc.item FROM category ccc WHERE ccc.id=c.parent) END as category_name," +
            "CASE WHEN (c.parent IS NULL) THEN null ELSE  c.item END as magazine_id," +
            "CASE WHEN (c.parent IS NULL) THEN c.position ELSE (SELECT ccc.position FROM category ccc WHERE ccc.id=c.parent) END as category_position," +
            "CASE WHEN (c.parent IS NULL) THEN null ELSE c.position END as magazine_position" +
            " FROM category AS c ORDER BY category_position, magazine_position;";

    /**
     * Column aliases produced by the SQL above; the row code reads the computed columns by these
     * names, so renaming an alias here requires the same change inside the SQL strings.
     */
    public static final String AS_MAGAZINE_ID = "magazine_id";
    public static final String AS_MAGAZINE_NAME = "magazine_name";
    public static final String AS_MAGAZINE_POSITION = "magazine_position";

    /**
     * category_position and category_name are only produced by GET_CATEGORY_TREE_SQL, while
     * publisher_name comes from every issue query.
     */
    public static final String AS_CATEGORY_POSITION = "category_position";
    public static final String AS_CATEGORY_NAME = "category_name";
    public static final String AS_PUBLISHER_NAME = "publisher_name";

    /**
     * Returns every magazine row in no particular order.
     */
    private static final String GET_MAGAZINES_SQL = "SELECT * FROM magazine;";
    /**
     * Keeps subscriptions offered in every store ('all') or in the bound store, shortest units
     * first: the CASE maps day, week, month and year to increasing ranks, then duration breaks
     * ties. Example: rows (month,1), (day,7), (year,1), (month,3) come out as day 7, month 1,
     * month 3, year 1. An unlisted duration_unit gets a NULL rank and sorts before all the others.
     */
    private static final String GET_SUBSCRIPTIONS_SQL = "SELECT * FROM subscription WHERE store='all' OR store=? ORDER BY (case duration_unit when 'year' then 400 when 'month' then 300 when 'week' then 200 when 'day' then 100 end), duration;";
    /**
     * Sorted by issue_id so that all properties of one issue are adjacent, which the grouping loop
     * in getAllIssuesProperties requires.
     */
    private static final String GET_ALL_ISSUE_PROPERTIES_SQL = "SELECT * FROM issue_properties ORDER BY issue_id;";
    private static final String GET_ISSUE_PROPERTIES_SQL = "SELECT * FROM issue_properties WHERE issue_id=?;";
    /**
     * At most the first matching row is used by getIssueReaderProperties.
     */
    private static final String GET_ISSUE_READER_PROPERTIES_SQL = "SELECT * FROM issue_reader_properties WHERE issue_id=?;";
    /**
     * No published or date filter, so languages of unpublished and unreleased issues are included.
     */
    private static final String GET_ISSUE_LANGUAGES_SQL = "SELECT DISTINCT language FROM issue";
    /**
     * Joins issue_properties so only issues having a property row with the bound name and value
     * are kept; placeholders are bound in the order cutoff, property name, property value. An
     * issue with several identical name/value rows appears once per such row.
     */
    public static final String GET_ISSUES_WHERE_PROPERTY_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p, issue_properties ip ON i.magazine_id=m.id AND m.publisher_id=p.id AND ip.issue_id=i.id WHERE i.published='true' AND release_date<? AND ip.name=? AND ip.value=? ORDER BY release_date DESC, release_rank;";
    /**
     * The ORDER BY only affects the order in which products join their lists; getSkuAliases groups
     * them by content_sku in a map anyway.
     */
    private static final String GET_PURCHASABLE_PRODUCT_SQL = "SELECT * FROM purchaseable_product ORDER BY content_sku;";
    /**
     * SKU lookup without the published or date filter; only the first matching row is read.
     */
    private static final String GET_ISSUE_WHERE_SKU_SQL = "SELECT i.*, m.name as magazine_name, p.name as publisher_name FROM issue i,magazine m,publisher p  ON i.magazine_id=m.id AND m.publisher_id=p.id WHERE i.sku=?;";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static  CatalogDataSource mInstance;
    private static final boolean DEBUG = true;

    private static final Logger log = LoggerFactory.getLogger(CatalogDataSource.class);

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public static synchronized CatalogDataSource getInstance() {
        if (mInstance == null) {
            mInstance = new CatalogDataSource();
        }
        return mInstance;
    }

    /**
     * Private so that instances only come from getInstance.
     */
    private CatalogDataSource() {
    }

    /**
     * Returns all published issues released before the cutoff, newest first, each mapped into a
     * CatalogItemWrapper; an SQL failure gives an empty list.
     */
    public List<ICatalogItem> getIssues(String appId) {
        int time = (int) System.currentTimeMillis();
    	// The helper is chosen by app id, so each app's catalog lives in its own database; the
    	// handle opened here is closed at the end of the method.
    	CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
    	SQLiteDatabase db = helper.getReadableDatabase();
        List<ICatalogItem> queryResult = new ArrayList<ICatalogItem>();
    	Cursor cursor;
        String query = GET_ISSUES_SQL;
        log.info("query: "+query);
        // One formatter per call both writes the cutoff and parses the stored dates;
        // SimpleDateFormat keeps internal state and is not thread-safe, so it is not shared across
        // calls.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        try {
            Date d;
            // In dev mode the cutoff is the fixed instant held in the literal rather than the
            // current time; the other issue queries in this class use the current time regardless
            // of mode.
            if (VPApplication.getInstance().isInDevMode){
                d = new Date(1893452400000L);
            }else{
                d = new Date ();
            }
            cursor = db.rawQuery(query, new String[] {sdf.format(d)});
        } catch (SQLException e) {
            db.close();
            return new ArrayList<ICatalogItem>();
        }

        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        // moveToFirst returns false for an empty result, which skips the loop and yields an empty
        // list.
        if (cursor.moveToFirst()) {
            do {
                // The try wraps a single row: a NULL flag column (NullPointerException on equals),
                // an unparsable date (ParseException) or a missing column drops that row with a
                // stack trace while the remaining rows are still read.
                try {
                    Map<String, Object> properties = new HashMap<String, Object>();

                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    properties.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    properties.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    // magazine_id is kept as a string; getMagazineMappedIssues uses these values
                    // as map keys and compares them with equals.
                    properties.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    properties.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    properties.put("number", cursor.getInt(cursor.getColumnIndex("number")));
                    properties.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    properties.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    properties.put("sku", sku);
                    properties.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    // Flags are stored as text and only the exact lowercase "true" becomes Boolean
                    // true; "1", "TRUE" or any other text gives false.
                    properties.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    properties.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    properties.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    // Parsed with the same pattern that formats the cutoff, so stored dates must
                    // use the yyyy-MM-dd HH:mm:ss.S layout or the row is dropped by the catch
                    // below.
                    properties.put("release_date", sdf.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    properties.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    properties.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    properties.put("latest_export", sdf.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String hasSummaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    // Unlike the other flags, summary accepts either "true" or "1" as true; the
                    // same rule applies to preview just below.
                    properties.put("summary", hasSummaryString.equals("true") || hasSummaryString.equals("1") ? true : false);
                    String hasPreviewString = cursor.getString(cursor.getColumnIndex("preview"));
                    properties.put("preview", hasPreviewString.equals("true") || hasPreviewString.equals("1") ? true : false);

                    // special fields
                    properties.put("magazine_name", cursor.getString(cursor.getColumnIndex(AS_MAGAZINE_NAME)));
                    properties.put("publisher_name", cursor.getString(cursor.getColumnIndex(AS_PUBLISHER_NAME)));

                    // Each row gets its own map, so wrappers never share state with each other.
                    queryResult.add(new CatalogItemWrapper(properties));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }while (cursor.moveToNext());
        }
        // The cursor is closed before the database that produced it.
        cursor.close();
        db.close();

        // The elapsed time covers opening the database, the query and the row mapping.
        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

    	return queryResult;
    }

    /**
     * Returns at most one issue per magazine, the one with the latest release_date before now;
     * there is no dev-mode cutoff here, so the result can differ from getIssues when dev mode is
     * on.
     */
    public List<ICatalogItem> getLastIssueForEachMagazine(String appId) {
        int time = (int) System.currentTimeMillis();
        CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<ICatalogItem> queryResult = new ArrayList<ICatalogItem>();
        Cursor cursor;
        String query = GET_LAST_ISSUE_FOR_EACH_MAGAZINE_SQL;
        log.info("query: "+query);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        try {
            // The cutoff is the current time formatted like the stored dates.
            cursor = db.rawQuery(query, new String[] {sdf.format(new Date())});
        } catch (SQLException e) {
            db.close();
            return new ArrayList<ICatalogItem>();
        }

        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            do {
                try {
                    // Rows are mapped with the same keys and parsing rules as in getIssues, so
                    // wrappers from both methods expose identical properties.
                    Map<String, Object> properties = new HashMap<String, Object>();

                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    properties.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    properties.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    properties.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    properties.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    properties.put("number", cursor.getInt(cursor.getColumnIndex("number")));
                    properties.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    properties.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    properties.put("sku", sku);
                    properties.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    properties.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    properties.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    properties.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    properties.put("release_date", sdf.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    properties.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    properties.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    properties.put("latest_export", sdf.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String hasSummaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    properties.put("summary", hasSummaryString.equals("true") || hasSummaryString.equals("1") ? true : false);
                    String hasPreviewString = cursor.getString(cursor.getColumnIndex("preview"));
                    properties.put("preview", hasPreviewString.equals("true") || hasPreviewString.equals("1") ? true : false);

                    // special fields
                    properties.put("magazine_name", cursor.getString(cursor.getColumnIndex(AS_MAGAZINE_NAME)));
                    properties.put("publisher_name", cursor.getString(cursor.getColumnIndex(AS_PUBLISHER_NAME)));

                    queryResult.add(new CatalogItemWrapper(properties));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

        return queryResult;
    }


    /**
     * Returns published, released issues grouped by magazine id, each list newest first. It first
     * reads every row into a flat list ordered by magazine, then walks that list once, starting a
     * new group whenever the magazine id changes.
     */
    @Override
    public Map<String, List<ICatalogItem>> getMagazineMappedIssues(String appId) {
        int time = (int) System.currentTimeMillis();
        CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<ICatalogItem> queryResult = new ArrayList<>();
        Map<String, List<ICatalogItem>> mappedResult = new HashMap<>();
        Cursor cursor;
        String query = GET_ISSUES_ORDERED_BY_MAGAZINE_SQL;
        log.info("query: "+query);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        try {
            // The cutoff is the current time; dev mode does not change it in this method.
            cursor = db.rawQuery(query, new String[] {sdf.format(new Date())});
        } catch (SQLException e) {
            db.close();
            // Failure yields an empty map rather than null.
            return new HashMap<>();
        }

        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> properties = new HashMap<String, Object>();

                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    properties.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    properties.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    properties.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    properties.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    properties.put("number", cursor.getInt(cursor.getColumnIndex("number")));
                    properties.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    properties.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    properties.put("sku", sku);
                    properties.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    properties.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    properties.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    properties.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    properties.put("release_date", sdf.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    properties.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    properties.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    properties.put("latest_export", sdf.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String hasSummaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    properties.put("summary", hasSummaryString.equals("true") || hasSummaryString.equals("1") ? true : false);
                    String hasPreviewString = cursor.getString(cursor.getColumnIndex("preview"));
                    properties.put("preview", hasPreviewString.equals("true") || hasPreviewString.equals("1") ? true : false);

                    // special fields
                    properties.put("magazine_name", cursor.getString(cursor.getColumnIndex(AS_MAGAZINE_NAME)));
                    properties.put("publisher_name", cursor.getString(cursor.getColumnIndex(AS_PUBLISHER_NAME)));

                    // Rows that fail to map are absent from the flat list and therefore from every
                    // group.
                    queryResult.add(new CatalogItemWrapper(properties));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

        // Grouping trace: items with magazine ids A, A, B, C, C give A=[a1,a2] when B arrives,
        // B=[b1] when C arrives, and C=[c1,c2] after the loop. It relies on the SQL ordering
        // keeping each magazine contiguous; a magazine split into two runs would have its first
        // list replaced by the second.
        String currentMagazine = null;
        List<ICatalogItem> magazineIssues = null;
        for(ICatalogItem catalogItem: queryResult){
            // The first item opens the first group; currentMagazine stays null until then.
            if (currentMagazine == null){

                currentMagazine =  catalogItem.getMagazineId();
                magazineIssues = new ArrayList<ICatalogItem>();
                magazineIssues.add(catalogItem);

            }else{
                // A different magazine id closes the running group into the map and opens a new
                // one before the item is added below.
                if (!currentMagazine.equals(catalogItem.getMagazineId())){
                    log.info("put %s into mappedResult", currentMagazine);
                    mappedResult.put(currentMagazine, magazineIssues);
                    currentMagazine =  catalogItem.getMagazineId();
                    magazineIssues = new ArrayList<ICatalogItem>();

                }
                // Reached both for the item that opened a new group and for further items of the
                // current magazine.
                magazineIssues.add(catalogItem);
            }
        }

        // The last group is never closed inside the loop, so it is stored here; with no rows
        // currentMagazine is still null and the map stays empty.
        if (currentMagazine != null) {
            mappedResult.put(currentMagazine, magazineIssues);
        }

    	return mappedResult;
    }

    /**
     * Returns published, released issues belonging to the given magazine ids, newest first, by
     * building an IN (...) clause with one placeholder per id.
     */
    public List<ICatalogItem> getIssues(String appId, String[] magazinesIds){
        int time = (int) System.currentTimeMillis();
        CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<ICatalogItem> queryResult = new ArrayList<ICatalogItem>();
        Cursor cursor;
        String query = GET_ISSUES_WHERE_MAGAZINE_IDS_SQL;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);

        // The IN keyword is appended before the placeholder list that the loop below writes.
        query += MAGAZINE_ID_IN;

        // one placeholder per magazine id inside the IN (...) list
        for (int i=0; i<magazinesIds.length; i++){
            // For ids [x, y, z] the loop writes "(?,", "?,", "?) " giving (?,?,?); a single id
            // writes "(?) ". With an empty array nothing is written, the statement does not
            // compile, and the SQLException branch below returns an empty list.
            if (i==0 && magazinesIds.length ==1){
                query += "(?) ";
            }else if (i==0){
                query += "(?,";
            }else if (i==magazinesIds.length-1){
                query +="?) ";
            }else{
                query +="?,";
            }
        }
        // Adds the cutoff placeholder and the release ordering after the closing parenthesis.
        query+=AND_RELEASE_DATE_ORDER_BY;

        log.info("query: "+query);

        // Bind values must follow placeholder order: every magazine id first, in array order, then
        // the formatted cutoff, e.g. [x, y, z, cutoff].
        ArrayList<String> listsOfParam = new ArrayList<String>();
        listsOfParam.addAll(Arrays.asList(magazinesIds));
        listsOfParam.addAll(Arrays.asList(new String[] {sdf.format(new Date())}));

        try {
            cursor = db.rawQuery(query, listsOfParam.toArray(new String[0]));
        } catch (SQLException e) {
            db.close();
            return new ArrayList<ICatalogItem>();
        }

        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            do {
                // Same row mapping and per-row error handling as getIssues.
                try {
                    Map<String, Object> properties = new HashMap<String, Object>();

                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    properties.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    properties.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    properties.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    properties.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    properties.put("number", cursor.getInt(cursor.getColumnIndex("number")));
                    properties.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    properties.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    properties.put("sku", sku);
                    properties.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    properties.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    properties.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    properties.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    properties.put("release_date", sdf.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    properties.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    properties.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    properties.put("latest_export", sdf.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String hasSummaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    properties.put("summary", hasSummaryString.equals("true") || hasSummaryString.equals("1") ? true : false);
                    String hasPreviewString = cursor.getString(cursor.getColumnIndex("preview"));
                    properties.put("preview", hasPreviewString.equals("true") || hasPreviewString.equals("1") ? true : false);

                    // special fields
                    properties.put("magazine_name", cursor.getString(cursor.getColumnIndex(AS_MAGAZINE_NAME)));
                    properties.put("publisher_name", cursor.getString(cursor.getColumnIndex(AS_PUBLISHER_NAME)));

                    queryResult.add(new CatalogItemWrapper(properties));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

        return queryResult;
    }

    /**
     * Returns published issues released before now that carry the given release_id, newest first,
     * then by release_rank.
     */
    public List<ICatalogItem> getIssuesWhereReleaseId(String appId, long releaseId) {
        int time = (int) System.currentTimeMillis();
        CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<ICatalogItem> queryResult = new ArrayList<ICatalogItem>();
        Cursor cursor;
        String query = GET_ISSUES_WHERE_RELEASE_ID_SQL;
        log.info("query: "+query);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        try {
            // Arguments follow placeholder order: cutoff first, then releaseId converted to its
            // decimal text.
            cursor = db.rawQuery(query, new String[]{sdf.format(new Date()), String.valueOf(releaseId)});
        } catch (SQLException e) {
            db.close();
            return new ArrayList<ICatalogItem>();
        }

        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> properties = new HashMap<String, Object>();

                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    properties.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    properties.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    properties.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    properties.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    properties.put("number", cursor.getInt(cursor.getColumnIndex("number")));
                    properties.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    properties.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    properties.put("sku", sku);
                    properties.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    properties.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    properties.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    properties.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    properties.put("release_date", sdf.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    properties.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    properties.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    properties.put("latest_export", sdf.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String hasSummaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    properties.put("summary", hasSummaryString.equals("true") || hasSummaryString.equals("1") ? true : false);
                    String hasPreviewString = cursor.getString(cursor.getColumnIndex("preview"));
                    properties.put("preview", hasPreviewString.equals("true") || hasPreviewString.equals("1") ? true : false);

                    // special fields
                    properties.put("magazine_name", cursor.getString(cursor.getColumnIndex(AS_MAGAZINE_NAME)));
                    properties.put("publisher_name", cursor.getString(cursor.getColumnIndex(AS_PUBLISHER_NAME)));

                    queryResult.add(new CatalogItemWrapper(properties));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

        return queryResult;
    }

    /**
     * Loads one issue by id with no published or date filter and always returns a wrapper, even
     * when nothing matched.
     */
    @Override
    public ICatalogItem getIssue(String appId, Object id) {
        int time = (int) System.currentTimeMillis();
    	CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
    	SQLiteDatabase db = helper.getReadableDatabase();
    	Cursor cursor;
        Map<String, Object> properties =  null;
        String issueSql = GET_ISSUE_SQL;
        log.info("query: "+issueSql+" appId:"+appId);
        // The id is cast to Long, so any other type throws ClassCastException; Locale.US keeps the
        // digits ASCII in the SQL text. This call is outside any try, so its exceptions reach the
        // caller.
        cursor = db.rawQuery(String.format(Locale.US, issueSql, (Long) id), null);
        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");

        // Only the first row is read; with no row properties stays null and the wrapper below
        // receives null.
        if (cursor.moveToFirst()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
            try {
                // The map exists before the first put, so a failure partway leaves a partly filled
                // map that is still wrapped and returned.
                properties = new HashMap<String, Object>();

                String sku = cursor.getString(cursor.getColumnIndex("sku"));
                properties.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                properties.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                properties.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                properties.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                properties.put("number", cursor.getInt(cursor.getColumnIndex("number")));
                properties.put("label", cursor.getString(cursor.getColumnIndex("label")));
                properties.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                properties.put("sku", sku);
                properties.put("language", cursor.getString(cursor.getColumnIndex("language")));
                properties.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                properties.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                properties.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                properties.put("release_date", sdf.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                properties.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                properties.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                properties.put("latest_export", sdf.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                String hasSummaryString = cursor.getString(cursor.getColumnIndex("summary"));
                properties.put("summary", hasSummaryString.equals("true") || hasSummaryString.equals("1") ? true : false);
                String hasPreviewString = cursor.getString(cursor.getColumnIndex("preview"));
                properties.put("preview", hasPreviewString.equals("true") || hasPreviewString.equals("1") ? true : false);

                // special fields
                properties.put("magazine_name", cursor.getString(cursor.getColumnIndex(AS_MAGAZINE_NAME)));
                properties.put("publisher_name", cursor.getString(cursor.getColumnIndex(AS_PUBLISHER_NAME)));

            }catch(Exception e){
                e.printStackTrace();
            }
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

        // No null check here, unlike getIssueWithIssueCode, which returns null when nothing
        // matched.
        return new CatalogItemWrapper(properties);
    }

    /**
     * Loads one issue by SKU with no published or date filter; a wrapper is returned in every case
     * that does not throw.
     */
    @Override
    public ICatalogItem getIssueWithSku(String appId, Object sku){
        int time = (int) System.currentTimeMillis();
    	CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
    	SQLiteDatabase db = helper.getReadableDatabase();
    	// Starts as an empty map, so a SKU with no matching row yields a wrapper around an empty
    	// map rather than null.
    	Map<String, Object> properties =  new HashMap<String, Object>();
    	Cursor cursor;
        String query = GET_ISSUE_WHERE_SKU_SQL;
        log.info("query: "+ query);
        // The argument must be a String; the cast throws for other types, and the query runs
        // outside any try.
        cursor = db.rawQuery(query, new String[] {(String) sku});
        
        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
            try {
                // The stored SKU from the row is used instead of the argument.
                String cSku = cursor.getString(cursor.getColumnIndex("sku"));
                properties.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                properties.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                properties.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                properties.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                properties.put("number", cursor.getInt(cursor.getColumnIndex("number")));
                properties.put("label", cursor.getString(cursor.getColumnIndex("label")));
                properties.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                properties.put("sku", cSku);
                properties.put("language", cursor.getString(cursor.getColumnIndex("language")));
                properties.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                properties.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                properties.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                properties.put("release_date", sdf.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                properties.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                properties.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                properties.put("latest_export", sdf.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                String hasSummaryString = cursor.getString(cursor.getColumnIndex("summary"));
                properties.put("summary", hasSummaryString.equals("true") || hasSummaryString.equals("1") ? true : false);
                String hasPreviewString = cursor.getString(cursor.getColumnIndex("preview"));
                properties.put("preview", hasPreviewString.equals("true") || hasPreviewString.equals("1") ? true : false);

                // special fields
                properties.put("magazine_name", cursor.getString(cursor.getColumnIndex(AS_MAGAZINE_NAME)));
                properties.put("publisher_name", cursor.getString(cursor.getColumnIndex(AS_PUBLISHER_NAME)));

            }catch(Exception e){
                e.printStackTrace();
            }
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

        return new CatalogItemWrapper(properties);
    }

    /**
     * Returns published, released issues that have a property row with exactly the given name and
     * value, newest first.
     */
    public List<ICatalogItem> getIssuesWhereProperty(String appId, String propertyKey, String propertyValue) {
        int time = (int) System.currentTimeMillis();
    	CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
    	SQLiteDatabase db = helper.getReadableDatabase();
        List<ICatalogItem> queryResult = new ArrayList<ICatalogItem>();
    	Cursor cursor;
        String query = GET_ISSUES_WHERE_PROPERTY_SQL;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        log.info("query: "+query);
        try {
            // Bind order is cutoff, property name, property value, matching the placeholders of
            // GET_ISSUES_WHERE_PROPERTY_SQL.
            cursor = db.rawQuery(query, new String[] {sdf.format(new Date()), propertyKey, propertyValue});
        } catch (SQLException e) {
            db.close();
            return new ArrayList<ICatalogItem>();
        }

        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> properties = new HashMap<String, Object>();

                    String sku = cursor.getString(cursor.getColumnIndex("sku"));
                    properties.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    properties.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                    properties.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                    properties.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                    properties.put("number", cursor.getInt(cursor.getColumnIndex("number")));
                    properties.put("label", cursor.getString(cursor.getColumnIndex("label")));
                    properties.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                    properties.put("sku", sku);
                    properties.put("language", cursor.getString(cursor.getColumnIndex("language")));
                    properties.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                    properties.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                    properties.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                    properties.put("release_date", sdf.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                    properties.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                    properties.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                    properties.put("latest_export", sdf.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                    String hasSummaryString = cursor.getString(cursor.getColumnIndex("summary"));
                    properties.put("summary", hasSummaryString.equals("true") || hasSummaryString.equals("1") ? true : false);
                    String hasPreviewString = cursor.getString(cursor.getColumnIndex("preview"));
                    properties.put("preview", hasPreviewString.equals("true") || hasPreviewString.equals("1") ? true : false);

                    // special fields
                    properties.put("magazine_name", cursor.getString(cursor.getColumnIndex(AS_MAGAZINE_NAME)));
                    properties.put("publisher_name", cursor.getString(cursor.getColumnIndex(AS_PUBLISHER_NAME)));

                    queryResult.add(new CatalogItemWrapper(properties));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

    	return queryResult;
    }

    /**
     * Returns every magazine as a MagazineWrapper in database order; a failing row is skipped.
     */
    @Override
    public List<IMagazine> getMagazines(String appId) {
        int time = (int) System.currentTimeMillis();
    	CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
    	SQLiteDatabase db = helper.getReadableDatabase();
        List<IMagazine> queryResult = new ArrayList<IMagazine>();
    	Cursor cursor;
        String query = GET_MAGAZINES_SQL;
        log.info("query: "+query);
        try {
            cursor = db.rawQuery(query, null);
        } catch (SQLException e) {
            db.close();
            return new ArrayList<IMagazine>();
        }

        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> properties = new HashMap<String, Object>();

                    // The magazine id is read as a string, the same form issue rows use for
                    // magazine_id.
                    properties.put("id", cursor.getString(cursor.getColumnIndex("id")));
                    properties.put("publisher_id", cursor.getString(cursor.getColumnIndex("publisher_id")));
                    properties.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    properties.put("release_period", cursor.getString(cursor.getColumnIndex("release_period")));
                    properties.put("sharing_url", cursor.getString(cursor.getColumnIndex("sharing_url")));

                    IMagazine mag = new MagazineWrapper(properties);
                    queryResult.add(mag);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

    	return queryResult;
    }

    /**
     * Returns the subscriptions available in the given store plus those marked for all stores,
     * shortest duration unit first.
     */
    @Override
    public List<ISubscription> getSubscriptions(String appId, String store){
        int time = (int) System.currentTimeMillis();
    	CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
    	SQLiteDatabase db = helper.getReadableDatabase();
        List<ISubscription> queryResult = new ArrayList<ISubscription>();
    	Cursor cursor;
        String query = GET_SUBSCRIPTIONS_SQL;
        log.info("query: "+query);
        try {
            // The store value fills the single placeholder; rows whose store is 'all' match
            // regardless of it.
            cursor = db.rawQuery(query, new String[]{store});
        } catch (SQLException e) {
            db.close();
            return new ArrayList<ISubscription>();
        }
        log.info(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("sku",cursor.getString(cursor.getColumnIndex("sku")));
                    properties.put("app_name", cursor.getString(cursor.getColumnIndex("app_name")));
                    properties.put("magazine",cursor.getString(cursor.getColumnIndex("magazine")));
                    properties.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    properties.put("duration_unit",cursor.getString(cursor.getColumnIndex("duration_unit")));
                    properties.put("duration", cursor.getInt(cursor.getColumnIndex("duration")));
                    // active and store are read only when the column exists; getColumnIndex
                    // returns -1 for an absent column, and the wrapper then receives no entry for
                    // that key.
                    if (cursor.getColumnIndex("active") != -1) {
                        // Only the exact text "true" counts as active; a NULL value throws and
                        // drops the row.
                        properties.put("active", cursor.getString(cursor.getColumnIndex("active")).equals("true"));
                    }
                    if (cursor.getColumnIndex("store") != -1) {
                        properties.put("store",cursor.getString(cursor.getColumnIndex("store")));
                    }

                    queryResult.add(new SubscriptionWrapper(properties));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

    	return queryResult;
    }
    
    /**
     * Returns one map per property row of the given issue, each holding issue_id, name and value;
     * no rows give an empty list.
     */
    @Override
    public List<Map<String, Object>> getIssueProperties(String appId, Long issueId) {
        int time = (int) System.currentTimeMillis();
    	CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
    	SQLiteDatabase db = helper.getReadableDatabase();
        List<Map<String, Object>> queryResult = new ArrayList<Map<String, Object>>();
    	Cursor cursor;
        String query = GET_ISSUE_PROPERTIES_SQL;
        log.info("query: "+query);
        try {
            // String.valueOf on a null Long binds the text "null".
            cursor = db.rawQuery(query, new String[] {String.valueOf(issueId)});
        } catch (SQLException e) {
            db.close();
            return new ArrayList<Map<String, Object>>();
        }

        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    // issue_id is read as a long here, while getIssueReaderProperties stores it as
                    // a string.
                    properties.put("issue_id", cursor.getLong(cursor.getColumnIndex("issue_id")));
                    properties.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    properties.put("value", cursor.getString(cursor.getColumnIndex("value")));

                    queryResult.add(properties);

                }catch(Exception e){
                    e.printStackTrace();
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

    	return queryResult;
    }

    /**
     * Returns every issue's properties as issue id → (name → value), built in one pass over rows
     * sorted by issue_id.
     */
    @Override
    public Map<Long, Map<String, String>> getAllIssuesProperties(String appId){
        int time = (int) System.currentTimeMillis();
    	CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
    	SQLiteDatabase db = helper.getReadableDatabase();
        Map<Long, Map<String, String>> queryResult = new HashMap<Long, Map<String, String>>();
    	Cursor cursor;
        String query = GET_ALL_ISSUE_PROPERTIES_SQL;
        log.info("query: "+query);
        try {
            cursor = db.rawQuery(query,new String[] {});
        } catch (SQLException e) {
            db.close();
            return new HashMap<Long, Map<String, String>>();
        }
        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        // -1 serves as "no issue yet", so the first row always starts a new map.
        Long currentId = -1L;
        Map<String, String> properties = null;
        if (cursor.moveToFirst()) {
            do {
                try {
                    // a new issue id starts a new property map
                    Long currentIdQueryRef = cursor.getLong(cursor.getColumnIndex("issue_id"));
                    // Trace for rows (5,a,1), (5,b,2), (7,c,3): row 1 opens a map for 5, row 2
                    // adds to it, row 3 stores {a=1,b=2} under 5 and opens a map for 7, which is
                    // stored after the loop as {c=3}.
                    if (currentIdQueryRef.compareTo(currentId) != 0){
                        // properties is null only before the first map is opened, so nothing is
                        // stored for the -1 sentinel.
                        if (properties != null) {
                            queryResult.put(currentId, properties);
                        }
                        properties = new HashMap<String, String>();
                    }
                    String key = cursor.getString(cursor.getColumnIndex("name"));
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    // Rows with a NULL name or value add no entry, yet their issue still gets a
                    // map, possibly empty.
                    if (key != null && value != null && properties != null) {
                        properties.put(key, value);
                    }
                    // Updated after the puts so the id of the map being filled is known when the
                    // next id change arrives.
                    currentId = currentIdQueryRef;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }while (cursor.moveToNext());
            // Stores the last open map; it runs only when the cursor had at least one row, so an
            // empty table gives an empty map.
            queryResult.put(currentId, properties);
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

        return queryResult;
    }

    /**
     * Returns each distinct language value in the issue table, including NULL if present; unlike
     * the other queries it logs no timing.
     */
    public List<String> getIssueLanguages(String appId){
        CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> languagesList = new ArrayList<String>();
        Cursor cursor;
        String query = GET_ISSUE_LANGUAGES_SQL;
        log.info("query: " + query);
        try {
            cursor = db.rawQuery(query,null);
        } catch (SQLException e) {
            db.close();
            // The list is still empty at this point, so an SQL failure gives an empty list.
            return languagesList;
        }

        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            do {
                try{
                   languagesList.add( cursor.getString(cursor.getColumnIndex("language")));
                }catch(Exception e){
                    e.printStackTrace();
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return languagesList;
    }

    /**
     * Returns purchasable products grouped by lower-cased content SKU, each SKU mapping to every
     * product row that references it.
     */
    @Override
    public Map<String,List<IPurchaseableProduct>> getSkuAliases(String appId) {
        int time = (int) System.currentTimeMillis();
        CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = helper.getReadableDatabase();
        Map<String, List<IPurchaseableProduct>> queryResult = new HashMap<String, List<IPurchaseableProduct>>();
        Cursor cursor;
        String query = GET_PURCHASABLE_PRODUCT_SQL;
        log.info("query: " + query);
        try {
            cursor = db.rawQuery(query, new String[]{});
        } catch (SQLException e) {
            db.close();
            return new HashMap<String, List<IPurchaseableProduct>>();
        }

        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            do {
                try {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    // Lower-casing with the device's default locale makes SKUs that differ only in
                    // letter case share one key; a NULL content_sku throws here and drops the row.
                    String contentSku = cursor.getString(cursor.getColumnIndex("content_sku")).toLowerCase(Locale.getDefault());
                    properties.put("content_sku", contentSku);
                    properties.put("product_sku", cursor.getString(cursor.getColumnIndex("product_sku")));
                    properties.put("type", cursor.getString(cursor.getColumnIndex("type")));
                    properties.put("store", cursor.getString(cursor.getColumnIndex("store")));
                    // The first row for a SKU creates its list; later rows for the same SKU append
                    // to it, so products keep the query's order inside each list.
                    if (queryResult.containsKey(contentSku)){
                        queryResult.get(contentSku).add(new PurchasableProductWrapper(properties));
                    }else{
                        queryResult.put(contentSku, new ArrayList<IPurchaseableProduct>());
                        queryResult.get(contentSku).add(new PurchasableProductWrapper(properties));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

        return queryResult;
    }

    /**
     * Returns the reader settings (page directions and page modes) for one issue, or null when the
     * query fails, no row matches, or the row cannot be read.
     */
    @Override
    public IIssueReaderProperties getIssueReaderProperties(String appId, Long issueId) {
        int time = (int) System.currentTimeMillis();
        CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Remains null unless a row is read completely, which is what the failure paths return.
        IIssueReaderProperties queryResult = null;
        Cursor cursor;
        String query = GET_ISSUE_READER_PROPERTIES_SQL;
        log.info("query: " + query);
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(issueId)});
        } catch (SQLException e) {
            db.close();
            return queryResult;
        }

        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            try {
                Map<String, Object> properties = new HashMap<String, Object>();
                // issue_id is stored as a string in this map.
                properties.put("issue_id", cursor.getString(cursor.getColumnIndex("issue_id")));
                properties.put("h_direction", cursor.getInt(cursor.getColumnIndex("h_direction")));
                properties.put("v_direction", cursor.getInt(cursor.getColumnIndex("v_direction")));
                properties.put("landscape_pages", cursor.getInt(cursor.getColumnIndex("landscape_pages")));
                properties.put("portrait_pages", cursor.getInt(cursor.getColumnIndex("portrait_pages")));
                // Assigned only after all five columns were read, so a failure never leaves a
                // partial result.
                queryResult = new IssueReaderPropertiesWrapper(properties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

        return queryResult;
    }

    /**
     * Returns the ids of published issues released before now for the app id taken from the
     * application configuration, rather than from a parameter.
     */
    @Override
    public List<Long> getIssueIds() {
        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();
        CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = helper.getReadableDatabase();
        List<Long> ids = new ArrayList<Long>();

        Cursor cursor;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
        try {
            // Uses the current time even in dev mode, so the ids can differ from the issues
            // returned by getIssues when dev mode is on.
            cursor = db.rawQuery(GET_ISSUES_SQL, new String[]{sdf.format(new Date())});
        } catch (SQLException se) {
            // The error is logged and the empty list is returned without closing the database.
            log.error("SQLException in onUpdate");
            return ids;
        }

        log.info(cursor.getCount() > 0 ? "RESULT OK - cursor.getCount()=" + cursor.getCount() : "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            do {
                try {
                    // A row whose id cannot be read is skipped; the others are still collected.
                    ids.add(cursor.getLong(cursor.getColumnIndex("id")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return ids;
    }

    /**
     * Loads one issue by issue_code with no published or date filter; returns null when no row
     * matches.
     */
    @Override
    public ICatalogItem getIssueWithIssueCode(String appId, String issueCode ) {
        int time = (int) System.currentTimeMillis();
        CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);
        SQLiteDatabase db = helper.getReadableDatabase();
        Map<String, Object> properties =  null;
        Cursor cursor;
        String issueSql = GET_ISSUE_WITH_ISSUE_CODE_SQL;
        log.info("query: "+issueSql+" appId:"+appId);
        // String.valueOf turns a null issueCode into the text "null" before it is bound.
        cursor = db.rawQuery(issueSql, new String[] {String.valueOf(issueCode)});
        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");

        if (cursor.moveToFirst()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.US);
            try {
                // Created before the first put, so a failure partway still produces a non-null,
                // partly filled map that is wrapped below.
                properties = new HashMap<String, Object>();

                String sku = cursor.getString(cursor.getColumnIndex("sku"));
                properties.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                properties.put("issue_code", cursor.getString(cursor.getColumnIndex("issue_code")));
                properties.put("magazine_id", cursor.getString(cursor.getColumnIndex("magazine_id")));
                properties.put("year", cursor.getInt(cursor.getColumnIndex("year")));
                properties.put("number", cursor.getInt(cursor.getColumnIndex("number")));
                properties.put("label", cursor.getString(cursor.getColumnIndex("label")));
                properties.put("teaser", cursor.getString(cursor.getColumnIndex("teaser")));
                properties.put("sku", sku);
                properties.put("language", cursor.getString(cursor.getColumnIndex("language")));
                properties.put("published", cursor.getString(cursor.getColumnIndex("published")).equals("true"));
                properties.put("test", cursor.getString(cursor.getColumnIndex("test")).equals("true"));
                properties.put("free", cursor.getString(cursor.getColumnIndex("free")).equals("true"));
                properties.put("release_date", sdf.parse(cursor.getString(cursor.getColumnIndex("release_date"))));
                properties.put("release_id", cursor.getInt(cursor.getColumnIndex("release_id")));
                properties.put("release_rank", cursor.getInt(cursor.getColumnIndex("release_rank")));
                properties.put("latest_export", sdf.parse(cursor.getString(cursor.getColumnIndex("latest_export"))));
                String hasSummaryString = cursor.getString(cursor.getColumnIndex("summary"));
                properties.put("summary", hasSummaryString.equals("true") || hasSummaryString.equals("1") ? true : false);
                String hasPreviewString = cursor.getString(cursor.getColumnIndex("preview"));
                properties.put("preview", hasPreviewString.equals("true") || hasPreviewString.equals("1") ? true : false);

                // special fields
                properties.put("magazine_name", cursor.getString(cursor.getColumnIndex(AS_MAGAZINE_NAME)));
                properties.put("publisher_name", cursor.getString(cursor.getColumnIndex(AS_PUBLISHER_NAME)));

            }catch(Exception e){
                e.printStackTrace();
            }
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

        // Null is returned only when no row matched.
        return properties != null ? new CatalogItemWrapper(properties) : null;
    }

    /**
     * Returns the top-level categories in position order; each category row becomes a
     * CategoryWrapper and the child rows that follow it are appended to that category's child
     * list.
     */
    public List<ICategoryItem> getCategoryTree(String appId, String language){
        int time = (int) System.currentTimeMillis();
        CatalogDBHelper helper = CatalogDBHelper.getInstance(appId);

        SQLiteDatabase db = helper.getReadableDatabase();
        List<ICategoryItem> queryResult = new ArrayList<ICategoryItem>();
        Cursor cursor;
        String query = GET_CATEGORY_TREE_SQL;
        log.info("query: "+query);
        try {
            // The language fills the placeholder inside the localizedName subquery.
            cursor = db.rawQuery(query, new String[] {language});
        } catch (SQLException e) {
            db.close();
            return new ArrayList<ICategoryItem>();
        }

        log.info(cursor.getCount()> 0 ? "RESULT OK - cursor.getCount()="+cursor.getCount(): "CURSOR IS EMPTY");
        if (cursor.moveToFirst()) {
            // Holds children until the first category row replaces it; child rows that come before
            // any category land in this list, which is not part of the result.
            List<ICategoryItem> childs = new ArrayList<ICategoryItem>();
            do {
                try {
                    Map<String, Object> properties = new HashMap<String, Object>();
                    // A NULL type throws on equals below and drops the row.
                    String type = cursor.getString(cursor.getColumnIndex("type"));

                    properties.put("id", cursor.getLong(cursor.getColumnIndex("id")));
                    // Category rows have a NULL parent; the cursor value read for it is what the
                    // map receives.
                    properties.put("parent", cursor.getLong(cursor.getColumnIndex("parent")));
                    properties.put("type", type);

                    String categoryName = cursor.getString(cursor.getColumnIndex(AS_CATEGORY_NAME));
                    // For child rows this holds the child's own item as exposed by the magazine_id
                    // alias; for category rows the alias is NULL.
                    String magazineName = cursor.getString(cursor.getColumnIndex(AS_MAGAZINE_ID));
                    String localizedName =cursor.getString(cursor.getColumnIndex("localizedName"));
                    // A localized name replaces the category name.
                    if (localizedName != null){
                        categoryName = localizedName;
                    }
                    // After the substitution above, a child row with a localization shows its own
                    // localized name here instead of the parent's item.
                    properties.put("category_name", categoryName);
                    properties.put("magazine_id", magazineName);
                    // Category and child rows both carry the category position, so a child sorts
                    // next to its parent.
                    properties.put("category_position", cursor.getInt(cursor.getColumnIndex(AS_CATEGORY_POSITION)));
                    properties.put("magazine_position", cursor.getInt(cursor.getColumnIndex(AS_MAGAZINE_POSITION)));

                    // rows are ordered so that a category is followed by its children
                    if (type.equals("category")){
                        // Only rows whose type is exactly "category" open a new entry in the
                        // result.
                        ICategoryItem cat = new CategoryWrapper(properties);
                        // Later non-category rows go into the list returned by this category's
                        // getChilds(), until the next category row replaces it.
                        childs = cat.getChilds();
                        queryResult.add(cat);
                    }else {
                        // Any type other than "category" is treated as a child of the most recent
                        // category.
                        ICategoryItem child = new CategoryWrapper(properties);
                        childs.add(child);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        int time2 = (int) System.currentTimeMillis();
        int durationMillisecs = time2 - time;
        log.info("Query executed in "+durationMillisecs+"ms");

        return queryResult;
    }
}
