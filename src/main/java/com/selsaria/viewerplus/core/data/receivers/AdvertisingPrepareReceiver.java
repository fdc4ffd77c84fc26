/*
 * Carries a payload-free local broadcast: sendBroadcast posts the prepare action through
 * LocalBroadcastManager, and each registered subclass gets onAdvertisingPrepared. Only the action
 * string matters, since onReceive reads nothing from the intent.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

public abstract class AdvertisingPrepareReceiver extends VPBroadcastReceiver {

	private static final String PREPARE_NOTIFICATION = "com.selsaria.viewerplus.core.data.advertising.AdvertisingPrepareNotification";

	private static final Logger log = LoggerFactory
			.getLogger(AdvertisingPrepareReceiver.class);

	public AdvertisingPrepareReceiver() {
		super();
	}

	@Override
	public void registerReceiver(Context context) {
		// Subscribes this instance on the app-local bus for the prepare action only.
		IntentFilter intentFilter = new IntentFilter(PREPARE_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this,
				intentFilter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		log.debug("received notification!!");
		onAdvertisingPrepared();
	}

	public static void sendBroadcast(Context context) {
		log.debug("send notification!!");
		Intent intent = new Intent(PREPARE_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Builds the same bare intent that sendBroadcast sends, for callers that need the action
	 * without sending it.
	 */
	public static Intent getIntent() {
		return new Intent(PREPARE_NOTIFICATION);
	}

	/**
	 * Called once per prepare broadcast with no data; subclasses decide what to do.
	 */
	public abstract void onAdvertisingPrepared();

}
