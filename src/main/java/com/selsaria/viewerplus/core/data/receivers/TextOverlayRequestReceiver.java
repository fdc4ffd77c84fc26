/*
 * Carries a request about one text overlay on a page, together with the overlay's width and
 * height, to a registered subclass in the same process. sendBroadcast stores issue id, page id,
 * overlay id, a NoteContentType and the two float sizes under one action; onReceive reads back the
 * ids and sizes and calls onTextOverlayRequested with them.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;

public abstract class TextOverlayRequestReceiver extends VPBroadcastReceiver {

	public final static String TEXT_OVERLAY_NOTIFICATIONS = "com.selsaria.viewerplus.viewer.textoverlay";
	public final static String EXTRA_ISSUE_ID = "issueId";
	public final static String EXTRA_PAGE_ID = "pageId";
	public final static String EXTRA_TEXT_OVERLAY_ID = "textOverlayId";
	public final static String EXTRA_NOTE_CONTENT_TYPE = "contentType";
	public final static String EXTRA_WIDTH = "textOverlayWidth";
	public final static String EXTRA_HEIGHT = "textOverlayHeight";

	@Override
	public void registerReceiver(Context context) {
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(TEXT_OVERLAY_NOTIFICATIONS);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public static void sendBroadcast(Context context, long issueId, long pageId, int overlayId, NoteContentType noteContentType, float w, float h) {
		Intent i = new Intent(TEXT_OVERLAY_NOTIFICATIONS);
		i.putExtra(EXTRA_ISSUE_ID, issueId);
		i.putExtra(EXTRA_PAGE_ID, pageId);
		// The overlay id is stored under EXTRA_TEXT_OVERLAY_ID as an int and arrives in the
		// callback as noteId.
		i.putExtra(EXTRA_TEXT_OVERLAY_ID, overlayId);
		i.putExtra(EXTRA_NOTE_CONTENT_TYPE, noteContentType);
		i.putExtra(EXTRA_WIDTH, w);
		i.putExtra(EXTRA_HEIGHT, h);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		long issueId = extras.getLong(EXTRA_ISSUE_ID);
		long pageId = extras.getLong(EXTRA_PAGE_ID);
		int noteId = extras.getInt(EXTRA_TEXT_OVERLAY_ID);
		// w and h go in as floats and must come out with getFloat: a request with w 120.5 and h 80
		// reaches the callback as newWidth 120.5 and newHeight 80.0, while a missing key gives
		// 0.0.
		float newWidth = extras.getFloat(EXTRA_WIDTH);
		float newHeight = extras.getFloat(EXTRA_HEIGHT);
		onTextOverlayRequested(issueId, pageId, noteId, newWidth, newHeight);
	}

	/** Call Back Methods */

	public abstract void onTextOverlayRequested(long issueId, long pageId, int noteId, float newWidth, float newHeight);
}
