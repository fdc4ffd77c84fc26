/*
 * Carries a change in whether a page has a vocal note to listeners in the same process.
 * sendBroadcast packs the new status and page id into an Intent under one action, and onReceive on
 * each registered subclass unpacks them and calls onVocalNotePageStatusChanged.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class VocalNotePageStatusReceiver extends VPBroadcastReceiver {

	public final static String VOCAL_NOTE_PAGE_STATUS_NOTIFICATION = "com.selsaria.viewerplus.viewer.vocalnotePageStatus";
	public final static String EXTRA_VOCAL_NOTE_NEW_STATUS = "extraVocalNoteNewStatus";
	public final static String EXTRA_PAGE_ID = "extraPageId";

	@Override
	public void registerReceiver(Context context) {
		// Calling super first sets the registered flag, without which unregisterReceiver would
		// skip removing this receiver.
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(VOCAL_NOTE_PAGE_STATUS_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public static void sendBroadcast(Context context, boolean newStatus, long pageId) {
		Intent i = new Intent(VOCAL_NOTE_PAGE_STATUS_NOTIFICATION);
		i.putExtra(EXTRA_VOCAL_NOTE_NEW_STATUS, newStatus);
		i.putExtra(EXTRA_PAGE_ID, pageId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		long pageId = extras.getLong(EXTRA_PAGE_ID);
		boolean newStatus = extras.getBoolean(EXTRA_VOCAL_NOTE_NEW_STATUS);
		// The status sent as newStatus arrives in the callback's hasVocalNote parameter; a missing
		// key gives false and page 0.
		onVocalNotePageStatusChanged(pageId, newStatus);
	}

	/** Call Back Methods */

	public abstract void onVocalNotePageStatusChanged(long pageId, boolean hasVocalNote);
}
