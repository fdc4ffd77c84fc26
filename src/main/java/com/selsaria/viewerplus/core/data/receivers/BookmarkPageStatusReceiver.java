/*
 * Reports a page's new bookmark state over a local broadcast. sendBroadcast puts a boolean and a
 * long page id into the intent, and onReceive reads them back and calls
 * onBookmarkPageStatusChanged. Registration runs the base class's first and then subscribes to the
 * bookmark action.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class BookmarkPageStatusReceiver extends VPBroadcastReceiver {

	public static final String EXTRA_BOOKMARK_NEW_STATUS = "extraBookmarkNewStatus";
	/**
	 * Same key string as in BindedPageStatusReceiver; the two never mix because each listens on
	 * its own action.
	 */
	public static final String EXTRA_PAGE_ID = "extraPageId";
	public static final String BOOKMARK_PAGE_STATUS_NOTIFICATION = "com.selsaria.viewerplus.viewer.bookmarkPageStatus";

	@Override
	public void registerReceiver(Context context) {
		super.registerReceiver(context);
		IntentFilter intentFilter = new IntentFilter(BOOKMARK_PAGE_STATUS_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this,
				intentFilter);
	}

	/**
	 * The argument order here is (bookmarked, pageId), but the callback receives (pageId,
	 * bookmarked).
	 */
	public static void sendBroadcast(Context context, final boolean bookmarked, final long pageId) {
		Intent i = new Intent(BOOKMARK_PAGE_STATUS_NOTIFICATION);
		i.putExtra(EXTRA_BOOKMARK_NEW_STATUS, bookmarked);
		i.putExtra(EXTRA_PAGE_ID,pageId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Bundle data = intent.getExtras();
		// If a key is missing from the bundle, getLong gives 0 and getBoolean gives false.
		long pageId = data.getLong(EXTRA_PAGE_ID);
		boolean bookmarked = data.getBoolean(EXTRA_BOOKMARK_NEW_STATUS);
		onBookmarkPageStatusChanged(pageId,bookmarked);
	}

	public abstract void onBookmarkPageStatusChanged(long pageId,boolean bookmarked);
}
