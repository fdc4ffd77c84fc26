/*
 * Passes a debug message string over a local broadcast. sendBroadcast stores the message under the
 * message key, and onReceive pulls it out and hands it to the one-argument onReceive that
 * subclasses implement.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

public abstract class DebugAlertReceiver extends VPBroadcastReceiver {
	
	public static final String EXTRA_DEBUG_ALERT_MESSAGE = "message";
	/**
	 * The action is the plain string DebugAlertReceiver, not a package-qualified name like the
	 * other receivers' actions.
	 */
	public static final String DEBUG_ALERT_NOTIFICATION = "DebugAlertReceiver";
			
	private static final Logger log = LoggerFactory.getLogger(DebugAlertReceiver.class);
	
	@Override
	public void registerReceiver(Context context) {
		super.registerReceiver(context);
		log.debug("entering in registerReceiver");
		IntentFilter intentFilter = new IntentFilter(DEBUG_ALERT_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
	}

	public static void sendBroadcast(Context context, String message) {
		log.debug("entering in sendBroadcast");
		Intent updateIntent = new Intent(DEBUG_ALERT_NOTIFICATION);
		updateIntent.putExtra(EXTRA_DEBUG_ALERT_MESSAGE, message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		log.debug("entering in onReceive");
		// Delegates to the String overload; if the message key is absent, getString gives null.
		onReceive(intent.getExtras().getString(EXTRA_DEBUG_ALERT_MESSAGE));
	}

	/**
	 * Overloads the framework onReceive; subclasses implement only this one.
	 */
	public abstract void onReceive(String message);
}
