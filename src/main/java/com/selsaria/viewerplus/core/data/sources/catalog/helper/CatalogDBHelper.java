/*
 * Opens one app's catalog SQLite file through Android's SQLiteOpenHelper and names the tables and
 * columns the catalog code reads from it. The file's location comes from the application's file
 * manager for a given appId. onCreate and onUpgrade are empty, so the helper neither creates nor
 * migrates tables, and every table named below has to be present in that file already. The nested
 * classes hold only string constants, which the wrappers in this package use as keys when reading
 * values out of row maps.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.helper;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;

public class CatalogDBHelper extends SQLiteOpenHelper{
	
	private static Logger log = LoggerFactory.getLogger(CatalogDBHelper.class);

    /**
     * Each call builds and returns a new helper. Nothing is cached, so repeated calls for one
     * appId return separate objects over the same file.
     */
    public static synchronized CatalogDBHelper getInstance(String appId) {
        CatalogDBHelper instance = new CatalogDBHelper(appId);
        return instance;
    }

    private CatalogDBHelper(String appId) {
        // The absolute path of the file the file manager reports is passed as the database name,
        // with no cursor factory and schema version 1.
        super(VPApplication.getInstance(), VPApplication.getInstance().getFileManager().getCatalogDescriptorDatabase(appId).getAbsolutePath()
        		, null, 1);
        log.debug("created new instance of CatalogDBHelper for appId: " + appId);
    }
    
    @Override
    public synchronized void close() {
        super.close();
    }
    
	/**
	 * Empty, so no migration steps run for any version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * SQLiteOpenHelper calls this when the file reports version 0, such as a new empty file. Doing
	 * nothing here leaves that file without tables while its version is set to 1.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	/**
	 * CategoryWrapper reads category values under other keys (category_name, category_position),
	 * not under item and position.
	 */
	public static class TableCategory {
    	public static final String TABLE_NAME = "category";
    	
    	public static final String CN_ID = "id";
    	public static final String CN_PARENT = "parent";
    	public static final String CN_TYPE = "type";
    	public static final String CN_ITEM = "item";
    	public static final String CN_POSITION = "position";
    }
	
	public static class TableCategoryLocalization {
		public static final String TABLE_NAME = "category_localization";
		
		public static final String CN_CATEGORY_ID = "category_id";
		public static final String CN_LANGUAGE = "language";
		public static final String CN_ITEM = "item";
	}
	
	public static class TableMagazine {
    	public static final String TABLE_NAME = "magazine";
    	
    	public static final String CN_ID = "id";
    	public static final String CN_PUBLISHER_ID = "publisher_id";
    	public static final String CN_NAME = "name";
    	public static final String CN_RELEASE_PERIOD = "release_period";
    	public static final String CN_SHARING_URL = "sharing_url";
    }

	/**
	 * Column names read by CatalogItemWrapper. A few constants differ from their column text, as
	 * noted below.
	 */
	public static class TableIssue {
    	public static final String TABLE_NAME = "issue";
    	
    	public static final String CN_ID = "id";
    	public static final String CN_ISSUE_CODE = "issue_code";
    	public static final String CN_MAGAZINE_ID = "magazine_id";
    	public static final String CN_YEAR = "year";
    	public static final String CN_NUMBER = "number";
    	public static final String CN_LABEL = "label";
    	public static final String CN_TEASER = "teaser";
    	public static final String CN_SKU = "sku";
    	public static final String CN_LANGUAGE = "language";
    	public static final String CN_TEST = "test";
    	public static final String CN_FREE = "free";
    	public static final String CN_PUBLISHED = "published";
    	/**
    	 * The two has-flags map to columns named just summary and preview.
    	 */
    	public static final String CN_HAS_SUMMARY = "summary";
    	public static final String CN_HAS_PREVIEW = "preview";
    	/**
    	 * Not a column: a Java date pattern of year-month-day, 24-hour time with seconds, and a
    	 * fraction of a second.
    	 */
    	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
    	public static final String CN_RELEASE_DATE = "release_date";
    	public static final String CN_LATEST_EXPORT = "latest_export";
    	public static final String CN_RELEASE_ID = "release_id";
    	public static final String CN_RELEASE_RANK = "release_rank";
    }
    
	public static class TableSubscription {
    	public static final String TABLE_NAME = "subscription";
    	
    	public static final String CN_SKU = "sku";
    	public static final String CN_APP_NAME = "app_name";
    	public static final String CN_MAGAZINE = "magazine";
		public static final String CN_NAME = "name";
		public static final String CN_DURATION = "duration";
		public static final String CN_DURATION_UNIT = "duration_unit";
		public static final String CN_IS_ACTIVE = "active";
		public static final String CN_STORE = "store";
    }
	
	public static class TablePurchaseableProduct {
		public static final String TABLE_NAME = "purchaseable_product";
		
		public static final String CN_CONTENT_SKU = "content_sku";
		public static final String CN_PRODUCT_SKU = "product_sku";
		public static final String CN_STORE = "store";
		public static final String CN_TYPE = "type";
	}
    
	public static class TablePublisher {
    	public static final String TABLE_NAME = "publisher";
    	
    	public static final String CN_ID = "id";
    	public static final String CN_NAME = "name";
    }
    
	/**
	 * Despite the class name, this maps the issue_properties table: name and value pairs per
	 * issue_id, read by IssuePropertiesWrapper.
	 */
	public static class TableDescription {
    	public static final String TABLE_NAME = "issue_properties";
    	
    	public static final String CN_ISSUE_ID = "issue_id";
    	public static final String CN_NAME = "name";
    	public static final String CN_VALUE = "value";
    }
    
	/**
	 * Per-issue reader settings keyed by issue_id, read by IssueReaderPropertiesWrapper.
	 */
	public static class TableIssueReaderProperties {
    	public static final String TABLE_NAME = "issue_reader_properties";
    	
    	public static final String CN_ISSUE_ID = "issue_id";
    	public static final String CN_H_DIRECTION = "h_direction";
    	public static final String CN_V_DIRECTION = "v_direction";
    	public static final String CN_LANDSCAPE_PAGES = "landscape_pages";
    	public static final String CN_PORTRAIT_PAGES = "portrait_pages";
    }

}
