package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Base for listeners told of a successful purchase; only the SKU string is carried.
 */
public abstract class ItemPurchasedReceiver extends VPBroadcastReceiver {
    public static final String ITEM_PURCHASED_NOTIFICATION = "com.selsaria.viewerplus.PurchaseManager.purchase";

    public static final String EXTRA_SKU = "sku";

    @Override
    public void registerReceiver(Context context) {
        super.registerReceiver(context);
        IntentFilter cb = new IntentFilter(ITEM_PURCHASED_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, cb);
    }

    /**
     * Broadcasts an intent notifying successful item purchase.
     *
     * @param purchasedSku sku of the item that has been purchased.
     */
    public static void sendBroadcast(String purchasedSku) {
        Intent i = new Intent(ITEM_PURCHASED_NOTIFICATION);
        i.putExtra(EXTRA_SKU, purchasedSku);
        // Sends through the application's static context; listeners must be registered in the same
        // process to receive it.
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();

        // A missing SKU extra yields null, which is passed on unchecked.
        String purchasedSku = b.getString(EXTRA_SKU);

        onItemPurchased(purchasedSku);
    }

    /**
     * Called when an item is successfully purchased.
     *
     * @param purchasedSku sku of the item that has been purchased
     */
    public abstract void onItemPurchased(String purchasedSku);
}
