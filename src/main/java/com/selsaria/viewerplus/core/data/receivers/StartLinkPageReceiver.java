/*
 * Asks a registered subclass to open a linked page, identified by app id, issue id, page id and
 * page position. sendBroadcast stores all four under one action through the local broadcast
 * manager, and onReceive reads them back under the same keys and calls onStartLinkPage.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class StartLinkPageReceiver extends VPBroadcastReceiver {

	public final static String START_LINK_PAGE_NOTIFICATIONS = "com.selsaria.viewerplus.issue.startlinkpage";
	public static final String EXTRA_APP_ID = "appId";
	public static final String EXTRA_ISSUE_ID = "issueId";
	public static final String EXTRA_PAGE_ID = "pageId";
	public static final String EXTRA_PAGE_POSITION = "position";

	@Override
	public void registerReceiver(Context context) {
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(START_LINK_PAGE_NOTIFICATIONS);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public static void sendBroadcast(Context context, String appId, Long issueId, Long pageId, int position) {
		Intent i = new Intent(START_LINK_PAGE_NOTIFICATIONS);
		i.putExtra(EXTRA_PAGE_POSITION, position);
		i.putExtra(EXTRA_APP_ID, appId);
		i.putExtra(EXTRA_ISSUE_ID, issueId);
		i.putExtra(EXTRA_PAGE_ID, pageId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		int position = extras.getInt(EXTRA_PAGE_POSITION);
		String appId = extras.getString(EXTRA_APP_ID);
		// getLong yields a primitive that is boxed here, so issueId and pageId in the callback are
		// never null: an absent or null value comes through as 0.
		Long issueId = extras.getLong(EXTRA_ISSUE_ID);
		Long pageId = extras.getLong(EXTRA_PAGE_ID);
		onStartLinkPage(appId, issueId, pageId, position);
	}

	/** Call Back Methods */

	public abstract void onStartLinkPage(String appId, Long issueId, Long pageId, int pagePosition);
}
