/*
 * Reports a page's new bound state over a local broadcast. sendBroadcast puts a boolean and a long
 * page id into the intent, and onReceive reads them back and calls onBindPageStatusChanged.
 * Registration runs the base class's first and then subscribes to the bound-page action.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class BindedPageStatusReceiver extends VPBroadcastReceiver {

	public static final String EXTRA_BINDED_NEW_STATUS = "extraBindedNewStatus";
	public static final String EXTRA_PAGE_ID = "extraPageId";
	public static final String BINDED_PAGE_STATUS_NOTIFICATION = "com.selsaria.viewerplus.viewer.bindedPageStatus";

	@Override
	public void registerReceiver(Context context) {
		super.registerReceiver(context);
		IntentFilter intentFilter = new IntentFilter(BINDED_PAGE_STATUS_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this,
				intentFilter);
	}

	/**
	 * The argument order here is (binded, pageId), but the callback receives (pageId, binded).
	 */
	public static void sendBroadcast(Context context, final boolean binded, final long pageId) {
		Intent i = new Intent(BINDED_PAGE_STATUS_NOTIFICATION);
		i.putExtra(EXTRA_BINDED_NEW_STATUS, binded);
		i.putExtra(EXTRA_PAGE_ID,pageId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Bundle data = intent.getExtras();
		// If a key is missing from the bundle, getBoolean gives false and getLong gives 0, so such
		// an intent reports page 0 as unbound.
		boolean binded = data.getBoolean(EXTRA_BINDED_NEW_STATUS);
		long pageId = data.getLong(EXTRA_PAGE_ID);
		onBindPageStatusChanged(pageId,binded);
	}

	public abstract void onBindPageStatusChanged(long pageId,boolean binded);
}
