/*
 * Carries a payload-free local broadcast on the ExtraPageLinkReceiver action: sendBroadcast posts
 * it, and each registered subclass gets the no-argument onReceive.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

public abstract class ExtraPageLinkReceiver extends VPBroadcastReceiver {
			
	public static final String GOTO_PAGE_NOTIFICATIONS = "ExtraPageLinkReceiver";

	private static final Logger log = LoggerFactory.getLogger(ExtraPageLinkReceiver.class);
	
	@Override
	public void registerReceiver(Context context) {
		// Runs the base registration before subscribing on the local bus.
		super.registerReceiver(context);
		log.debug("entering in registerReceiver");
		IntentFilter intentFilter = new IntentFilter(GOTO_PAGE_NOTIFICATIONS);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
	}

	public static void sendBroadcast(final Context context){
		log.debug("entering in sendBroadcast");
		Intent updateIntent = new Intent(GOTO_PAGE_NOTIFICATIONS);
		LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		log.debug("entering in onReceive");
		// The intent carries no extras, so nothing is read before delegating.
		onReceive();
	}

	/**
	 * Overloads the framework onReceive; subclasses implement only this no-argument version.
	 */
	public abstract void onReceive();
}
