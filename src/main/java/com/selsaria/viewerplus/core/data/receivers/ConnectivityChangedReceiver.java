/*
 * Wraps a receiver for system connectivity changes with a registered flag, so unregisterReceiver
 * does nothing unless registerReceiver ran first; subclasses supply onReceive.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public abstract class ConnectivityChangedReceiver extends BroadcastReceiver {

	boolean registered = false;
	
	public void registerReceiver(Context context) {
		// Registers through the Context, not LocalBroadcastManager, because connectivity changes
		// are broadcast by the system.
		context.registerReceiver(this, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		this.registered = true;
	}

	public void unregisterReceiver(Context context) {
		// Context.unregisterReceiver throws for a receiver that is not registered, which this flag
		// avoids.
		if (registered){
			context.unregisterReceiver(this);
			registered = false;
		}
	}
	
}
