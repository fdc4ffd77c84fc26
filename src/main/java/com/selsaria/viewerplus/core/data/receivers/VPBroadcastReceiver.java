/*
 * Base for the app's local receivers that remembers whether a subclass registered, so
 * unregistering only touches the local broadcast manager after a registration.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

public abstract class VPBroadcastReceiver extends BroadcastReceiver {
	
	private static final Logger log = LoggerFactory.getLogger(VPBroadcastReceiver.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);

	/**
	 * Set by registerReceiver and cleared by unregisterReceiver.
	 */
	private boolean registered = false;

	public void registerReceiver(Context context) {
		registered = true;
	}

	/**
	 * Unregistering twice, or before registering, only logs a warning and leaves the manager
	 * untouched.
	 */
	public synchronized void unregisterReceiver (Context context) {
		if (registered) {
			log.debug("unregisterReceiver");
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			registered = false;
		} else {
			log.warn ("Unregister Receiver: register was not registered!");
		}
	}
}
