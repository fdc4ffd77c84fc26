/*
 * Contract for a store-specific purchase manager: start it with a context and a startup callback,
 * launch purchases from an activity with a request code, pass activity results to
 * handleActivityResult, look up prices for items, restore earlier transactions with a completion
 * callback, and release it with onDestroy.
 */
package com.selsaria.viewerplus.core.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;

import java.util.List;
import java.util.Map;

public interface IPurchaseManager {
	public VPConfiguration.Store getStore();

	public void startUp(Context context, OnPurchaseManagerStartupFinished onStartUpFinished);

	public boolean isStartUpComplete();

	public void purchaseItem(Activity host, IPurchasableItem item, int requestCode);

	public void handleActivityResult(int requestCode, int resultCode, Intent data);

	public void onDestroy();

	public String getStorePrettyString();

	public String getPrice(IPurchasableItem item);

	public Map<String, String> getAllPrices();

	public void populatePrices(List<? extends IPurchasableItem> itemList);

	public void restoreTransactions(OnRestoreTransactionComplete onRestoreTransactionComplete);

}
