/*
 * Passes a request to edit one punctual note to a registered subclass within the process.
 * sendBroadcast stores the issue id, page id, note id and a NoteContentType under one action;
 * onReceive reads back the three ids and calls onPunctualNoteEditRequested with them. Registration
 * and unregistration follow the base class's flag.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;

public abstract class PunctualNoteEditRequestReceiver extends VPBroadcastReceiver {

	public final static String EDIT_PUNCTUAL_NOTE_NOTIFICATIONS = "com.selsaria.viewerplus.viewer.editPunctuanNote";
	public final static String EXTRA_ISSUE_ID = "issueId";
	public final static String EXTRA_PAGE_ID = "pageId";
	public final static String EXTRA_NOTE_ID = "noteId";
	public final static String EXTRA_NOTE_CONTENT_TYPE= "contentType";
	
	@Override
	public void registerReceiver(Context context) {
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(EDIT_PUNCTUAL_NOTE_NOTIFICATIONS);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public static void sendBroadcast(Context context, long issueId, long pageId, int overlayId, NoteContentType noteContentType) {
		Intent i = new Intent(EDIT_PUNCTUAL_NOTE_NOTIFICATIONS);
		i.putExtra(EXTRA_ISSUE_ID, issueId);
		i.putExtra(EXTRA_PAGE_ID, pageId);
		// The overlayId parameter travels under EXTRA_NOTE_ID and reaches the callback as noteId;
		// it is stored as an int, so the receiving side has to read it with getInt.
		i.putExtra(EXTRA_NOTE_ID, overlayId);
		i.putExtra(EXTRA_NOTE_CONTENT_TYPE, noteContentType);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		long issueId = extras.getLong(EXTRA_ISSUE_ID);
		long pageId = extras.getLong(EXTRA_PAGE_ID);
		// Bundle.getInt on a key stored as a different type returns 0 instead of the value, so
		// this read only works while sendBroadcast keeps overlayId an int.
		int noteId = extras.getInt(EXTRA_NOTE_ID);
		onPunctualNoteEditRequested(issueId, pageId, noteId);
	}

	/** Call Back Methods */

	public abstract void onPunctualNoteEditRequested(long issueId, long pageId, int noteId);
}
