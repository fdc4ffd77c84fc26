/*
 * Reports that a single purchase of a given SKU failed. sendBroadcast puts the SKU string into an
 * Intent with one action and sends it through the local broadcast manager; onReceive passes the
 * string to onSinglePurchaseFailed on each registered subclass.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

public abstract class SinglePurchaseFailedReceiver extends VPBroadcastReceiver {

	public static final String ITEM_PURCHASED_NOTIFICATION = "com.selsaria.viewerplus.PurchaseManager.singlePurchaseFailed";
	public static final String EXTRA_SKU = "sku";

	@Override
	public void registerReceiver(Context context) {
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(ITEM_PURCHASED_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	/**
	 * Uses VPApplication.staticContext rather than a caller's Context; a null sku is stored as
	 * null and arrives as null in the callback.
	 */
	public static void sendBroadcast(String sku) {
		Intent i = new Intent(ITEM_PURCHASED_NOTIFICATION);
		i.putExtra(EXTRA_SKU, sku);
		LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
	}

	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String sku = extras.getString(EXTRA_SKU);
		onSinglePurchaseFailed(sku);
	}

	/** Call Back Methods */

	public abstract void onSinglePurchaseFailed(String sku);
}
