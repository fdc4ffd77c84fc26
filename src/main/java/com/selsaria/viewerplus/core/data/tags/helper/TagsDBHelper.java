/*
 * Opens SQLite access to the tags database file whose path comes from the application's file
 * manager, and keeps one shared helper for it. getInstance rebuilds that helper whenever the file
 * manager reports a different path, and close clears it so the next call builds a fresh one. On
 * creation the helper makes a tags table and a tag_bindings table. The nested table classes turn a
 * wrapper's unwrapped map into ContentValues keyed by the same column names that the tag wrappers
 * use.
 */
package com.selsaria.viewerplus.core.data.tags.helper;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Map;

/**
 * Helper class for representing tags database structure
 * 
 */
public class TagsDBHelper extends SQLiteOpenHelper {
	private static Logger log = LoggerFactory.getLogger(TagsDBHelper.class);
	private static final int DB_VERSION = 1;
	/**
	 * Set once when the class loads, then compared against the file manager's current path on
	 * every getInstance call to detect a switch of database file.
	 */
	private static String dbPath = VPApplication.getInstance().getFileManager()
			.getTagsDescriptorDatabase().getAbsolutePath();
	private static TagsDBHelper mInstance;

	private static final String CREATE_TABLE_TAGS = "CREATE TABLE IF NOT EXISTS " + TableTags.TABLE_NAME + "("
			+ TableTags.CN_ID + " VARCHAR(255) NOT NULL PRIMARY KEY,"
			+ TableTags.CN_TITLE + " VARCHAR(255) NOT NULL,"
			+ TableTags.CN_COLOR + " VARCHAR(255) NOT NULL,"
			+ TableTags.CN_STATIC + " BOOLEAN)";
	/**
	 * The composite primary key lets a tag be bound to a given item only once, while one tag can
	 * still be bound to many items and one item to many tags.
	 */
	private static final String CREATE_TABLE_TAG_BINDINGS = "CREATE TABLE IF NOT EXISTS " + TableTagBindings.TABLE_NAME + "("
			+ TableTagBindings.CN_ID + " VARCHAR(255) NOT NULL, "
			+ TableTagBindings.CN_ITEM_SYNC_ID + " VARCHAR(255) NOT NULL, "
			+ "PRIMARY KEY (" + TableTagBindings.CN_ID + ", " + TableTagBindings.CN_ITEM_SYNC_ID + "))";

	public synchronized static TagsDBHelper getInstance() {
		// A new helper is built when none exists or when the current path differs from the one the
		// instance was opened with, and dbPath is updated first because the constructor reads it.
		if (mInstance == null || !dbPath.equals(
				VPApplication.getInstance().getFileManager().getTagsDescriptorDatabase().getAbsolutePath())) {
			dbPath = VPApplication.getInstance().getFileManager()
					.getTagsDescriptorDatabase().getAbsolutePath();
			mInstance = new TagsDBHelper();
		}
		return mInstance;
	}

	private TagsDBHelper() {
		super(VPApplication.getInstance(), dbPath, null, DB_VERSION);
		log.debug("created new instance of TagsDBHelper: " + dbPath);
	}

	@Override
	public synchronized void close() {
		super.close();
		// Clearing the instance makes the next getInstance create a new helper instead of handing
		// back the closed one.
		mInstance = null;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		log.info("creating new db");
		db.execSQL(CREATE_TABLE_TAGS);
		db.execSQL(CREATE_TABLE_TAG_BINDINGS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log.info("upgrade db from " + oldVersion + " version to " + newVersion
				+ " version");
		// Both creation statements use IF NOT EXISTS, so an upgrade leaves existing tables and
		// their rows untouched and only adds missing ones.
		onCreate(db);
	}
	
	public static class TableTags {
		public static final String TABLE_NAME = "tags";
		public static final String CN_ID = "id";
		public static final String CN_TITLE = "title";
		public static final String CN_COLOR = "color";
		public static final String CN_STATIC = "static_tag";

		public static ContentValues getContentValues(Wrapper wrapper) {
			ContentValues values = new ContentValues();
			Map<String, Object> map = wrapper.unwrap();
			values.put(CN_ID, (String)map.get(CN_ID));
			// Titles are stored upper-cased, so a title "work" is saved as "WORK"; a missing title
			// throws NullPointerException here.
			values.put(CN_TITLE, ((String)map.get(CN_TITLE)).toUpperCase());
			values.put(CN_COLOR, (String)map.get(CN_COLOR));
			values.put(CN_STATIC, (Boolean)map.get(CN_STATIC));
			return values;
		}
	}
	
	public static class TableTagBindings {
		public static final String TABLE_NAME = "tag_bindings";
		public static final String CN_ID = "id";
		public static final String CN_ITEM_SYNC_ID = "item_sync_id";

		public static ContentValues getContentValues(Wrapper wrapper) {
			ContentValues values = new ContentValues();
			Map<String, Object> map = wrapper.unwrap();
			values.put(CN_ID, (String)map.get(CN_ID));
			values.put(CN_ITEM_SYNC_ID, (String)map.get(CN_ITEM_SYNC_ID));
			return values;
		}
	}
}
