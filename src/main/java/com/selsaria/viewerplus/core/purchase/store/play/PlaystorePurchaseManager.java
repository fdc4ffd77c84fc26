package com.selsaria.viewerplus.core.purchase.store.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;

import java.util.List;
import java.util.Map;

/**
 * Store adapter for Google Play, also used for Kobo. This version has no billing backend: startup
 * always succeeds, no prices are known, purchases never complete (nothing is paid or granted), and
 * a restore finds nothing but always calls its callback, since the callers' wait dialogs cannot be
 * cancelled.
 */
public class PlaystorePurchaseManager implements IPurchaseManager {
	// gaps.md area I: completed by the purchases issue

	private static final Logger log = LoggerFactory.getLogger(PlaystorePurchaseManager.class);

	protected VPConfiguration mConfig;
	private Context mContext;

	private boolean mStartupComplete = false;

	public PlaystorePurchaseManager(Context context) {
		mContext = context;
		mConfig = VPApplication.getInstance().getVPConfiguration();
		log.info("Constructor");
	}

	@Override
	public VPConfiguration.Store getStore() {
		return VPConfiguration.Store.PLAYSTORE;
	}

	@Override
	public void startUp(Context context, OnPurchaseManagerStartupFinished listener) {
		log.info("StartUp");
		mStartupComplete = true;
		listener.onStartupFinished(mStartupComplete);
	}

	@Override
	public boolean isStartUpComplete() {
		return mStartupComplete;
	}

	/**
	 * No billing backend: the purchase is not started, so the item stays unpaid.
	 */
	@Override
	public void purchaseItem(Activity host, IPurchasableItem item, int requestCode) {
		log.warn("purchase of " + (item != null ? item.getSku() : null) + " not available: item not purchased");
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public String getStorePrettyString() {
		return "Google Play";
	}

	/**
	 * No prices are known, so callers show items without a price.
	 */
	@Override
	public String getPrice(IPurchasableItem item) {
		return null;
	}

	@Override
	public Map<String, String> getAllPrices() {
		return null;
	}

	@Override
	public void populatePrices(List<? extends IPurchasableItem> itemList) {
		log.info("populatePrices(): no prices available");
	}

	/**
	 * Nothing to restore; the callback is called at once on the caller's thread.
	 */
	@Override
	public void restoreTransactions(OnRestoreTransactionComplete onRestoreTransactionComplete) {
		log.info("restoreTransactions: no purchases to restore");
		if (onRestoreTransactionComplete != null) {
			onRestoreTransactionComplete.onRestoreTransactionComplete();
		}
	}
}
