/*
 * Carries a change in a page's note-text status to listeners in the same process. sendBroadcast
 * puts the status and page id into an Intent under one action, and onReceive on each registered
 * subclass reads them back and calls onNoteTextPageStatusChanged.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class NoteTextPageStatusReceiver extends VPBroadcastReceiver {

	public final static String NOTE_TEXT_PAGE_STATUS_NOTIFICATION = "com.selsaria.viewerplus.viewer.noteTextPageStatus";
	public final static String EXTRA_NOTE_TEXT_NEW_STATUS = "extraNoteTextNewStatus";
	public final static String EXTRA_PAGE_ID = "extraPageId";

	@Override
	public void registerReceiver(Context context) {
		// The super call must come first so the registered flag is set and unregisterReceiver can
		// undo this registration.
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(NOTE_TEXT_PAGE_STATUS_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public static void sendBroadcast(Context context, boolean newStatus, long pageId) {
		Intent i = new Intent(NOTE_TEXT_PAGE_STATUS_NOTIFICATION);
		i.putExtra(EXTRA_NOTE_TEXT_NEW_STATUS, newStatus);
		i.putExtra(EXTRA_PAGE_ID, pageId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Bundle returns 0 for a missing long key and false for a missing boolean key, so extras
		// lacking these keys report status false for page 0.
		long pageId = extras.getLong(EXTRA_PAGE_ID);
		boolean newStatus = extras.getBoolean(EXTRA_NOTE_TEXT_NEW_STATUS);
		onNoteTextPageStatusChanged(pageId, newStatus);
	}

	/** Call Back Methods */

	public abstract void onNoteTextPageStatusChanged(long pageId, boolean newStatus);
}
