/*
 * Carries a change in a page's note-hyperlink status to listeners in the same process. The static
 * sendBroadcast packs the new status and the page id into an Intent under one action and sends it
 * through the local broadcast manager. Each instance registered with registerReceiver gets that
 * Intent in onReceive, unpacks both extras and hands them to the abstract callback. Unregistering
 * goes through the base class.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class NoteHyperlinkPageStatusReceiver extends VPBroadcastReceiver {

	public static final String NOTE_HYPERLINK_PAGE_STATUS_NOTIFICATION = "com.selsaria.viewerplus.viewer.noteHyperlinkPageStatus";
	public static final String EXTRA_NOTE_HYPERLINK_NEW_STATUS = "extraNoteHyperlinkNewStatus";
	public static final String EXTRA_PAGE_ID = "extraPageId";

	@Override
	public void registerReceiver(Context context) {
		// Sets the base class's registered flag before the manager registration, so a later
		// unregisterReceiver really removes this receiver instead of only logging a warning.
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(NOTE_HYPERLINK_PAGE_STATUS_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public static void sendBroadcast(Context context, boolean newStatus, long pageId) {
		Intent i = new Intent(NOTE_HYPERLINK_PAGE_STATUS_NOTIFICATION);
		i.putExtra(EXTRA_NOTE_HYPERLINK_NEW_STATUS, newStatus);
		i.putExtra(EXTRA_PAGE_ID, pageId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		long pageId = extras.getLong(EXTRA_PAGE_ID);
		boolean newStatus = extras.getBoolean(EXTRA_NOTE_HYPERLINK_NEW_STATUS);
		onNoteHyperlinkPageStatusChanged(pageId, newStatus);
	}

	/** Call Back Methods */

	public abstract void onNoteHyperlinkPageStatusChanged(long pageId, boolean newStatus);
}
