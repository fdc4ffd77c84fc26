/*
 * Sends and receives a local broadcast saying the advertising view space changed, optionally
 * narrowed to an issue and a set of page positions. The three sendBroadcast overloads always add
 * the magazine id, then optionally the issue code and the joined positions. onReceive reads all
 * three as strings and passes them to onAdvertisingViewSpaceChanged, with null for any the sender
 * left out.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

public abstract class AdvertisingViewSpaceChangedReceiver extends
		VPBroadcastReceiver {

	private static final String VIEW_SPACE_CHANGED = "com.selsaria.viewerplus.core.data.advertising.viewSpaceChanged";

	private static final String EXTRA_MAGAZINE_ID = "magazine_id";
	private static final String EXTRA_ISSUE_CODE = "issue_code";
	private static final String EXTRA_PAGE_POSITION = "page_position";

	private static final Logger log = LoggerFactory
			.getLogger(AdvertisingViewSpaceChangedReceiver.class);

	public AdvertisingViewSpaceChangedReceiver() {
		super();
	}

	@Override
	public void registerReceiver(Context context) {
		IntentFilter intentFilter = new IntentFilter(VIEW_SPACE_CHANGED);
		LocalBroadcastManager.getInstance(context).registerReceiver(this,
				intentFilter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String magazineId = extras.getString(EXTRA_MAGAZINE_ID);
		// The shorter sendBroadcast overloads omit these extras, so they arrive here as null.
		String issueCode = extras.getString(EXTRA_ISSUE_CODE, null);
		// Positions arrive as one ';'-joined string, not as an array, so the subclass has to split
		// it.
		String pagePosition = extras.getString(EXTRA_PAGE_POSITION, null);
		onAdvertisingViewSpaceChanged(magazineId, issueCode, pagePosition);
	}

	public static void sendBroadcast(Context context, String magazineId,
			String issueCode, Integer[] pagePositions) {
		Intent intent = new Intent(VIEW_SPACE_CHANGED);
		intent.putExtra(EXTRA_MAGAZINE_ID, magazineId);
		intent.putExtra(EXTRA_ISSUE_CODE, issueCode);

		// positions joined with ';'
		String pages = null;
		// Joins the positions with ';' and no trailing separator: {3, 4} gives "3;4" and {7} gives
		// "7". With an empty array, pages stays null, and the receiver gets null just as if no
		// positions had been sent.
		for (int i = 0; i < pagePositions.length; i++) {
			if (pages == null) {
				pages = "";
			}
			pages += String.valueOf(pagePositions[i]);
			if (i != pagePositions.length - 1) {
				pages += ";";
			}
		}
		intent.putExtra(EXTRA_PAGE_POSITION, pages);
		log.debug("sendBroadcast: pageposition:" + pagePositions);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Leaves out the position extra, so the receiver gets null for pagePosition.
	 */
	public static void sendBroadcast(Context context, String magazineId,
			String issueCode) {
		Intent intent = new Intent(VIEW_SPACE_CHANGED);
		intent.putExtra(EXTRA_MAGAZINE_ID, magazineId);
		intent.putExtra(EXTRA_ISSUE_CODE, issueCode);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Sends only the magazine id, so the receiver gets null for both the issue code and the page
	 * position.
	 */
	public static void sendBroadcast(Context context, String magazineId) {
		Intent intent = new Intent(VIEW_SPACE_CHANGED);
		intent.putExtra(EXTRA_MAGAZINE_ID, magazineId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static Intent getIntent() {
		return new Intent(VIEW_SPACE_CHANGED);
	}

	public abstract void onAdvertisingViewSpaceChanged(String magazineId,
			String issueCode, String pagePosition);

}
