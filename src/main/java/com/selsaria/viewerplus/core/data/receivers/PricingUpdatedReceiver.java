/*
 * Signals with no payload that prices were updated: sendBroadcast fires a bare Intent with one
 * action through the local broadcast manager, and every registered subclass hears it as
 * onPricingUpdated.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

public abstract class PricingUpdatedReceiver extends VPBroadcastReceiver {

	public static final String PRICING_UPDATED_NOTIFICATION = "com.selsaria.viewerplus.PurchaseManager.pricesUpdate";

	@Override
	public void registerReceiver(Context context) {
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(PRICING_UPDATED_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	/**
	 * Takes no Context and uses VPApplication.staticContext instead, so code without a Context can
	 * still trigger the notification.
	 */
	public static void sendBroadcast() {
		Intent i = new Intent(PRICING_UPDATED_NOTIFICATION);
		LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
	}

	public void onReceive(Context context, Intent intent) {
		onPricingUpdated();
	}

	/** Call Back Methods */

	public abstract void onPricingUpdated();
}
