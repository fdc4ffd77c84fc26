/*
 * Adapts the in-app billing service to the app's purchase manager. startUp must run first, because
 * it creates mService and sets mStartupComplete, which guards purchaseItem, populatePrices and
 * restoreTransactions. populatePrices fills three maps keyed by sku on a background thread.
 * Receipts built later read the amount and currency from those maps, so a purchase made before
 * prices load carries no price. Every receipt goes through the application's shared receipt
 * manager, which stores, sends and retries it.
 */
package com.selsaria.viewerplus.core.purchase.store.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Store adapter for Google Play, also used for Kobo, on the in-app billing service. Prices come from
 * the store's sku details, keyed by catalog sku. A purchase the store confirms is stored as a pending
 * receipt and sent to the purchases server, which alone grants the authorization; any other answer
 * is a failed purchase. A restore sends the purchases the store still owns.
 */
public class PlaystorePurchaseManager implements IPurchaseManager {

	private static final Logger log = LoggerFactory.getLogger(PlaystorePurchaseManager.class);

	/** The store answers the details of at most this many skus per request. */
	private static final int SKU_DETAILS_BATCH = 20;

	protected VPConfiguration mConfig;
	private Context mContext;
	/**
	 * Shared receipt manager from the application; it keeps pending receipts and talks to the
	 * purchases server.
	 */
	private BaseReceiptManager mReceiptManager;
	/**
	 * Null until startUp runs; the methods that use it are only reached once mStartupComplete is
	 * true.
	 */
	private InAppBillingService mService;

	/**
	 * Becomes true only when startUp gets RESULT_OK. Until then purchases, price loading and
	 * restores return early.
	 */
	private boolean mStartupComplete = false;
	/** Formatted prices by sku; the live map is handed to callers, so they see later updates. */
	private Map<String, String> mPricing;
	/** Price amount and currency by sku, as the receipts carry them. */
	private Map<String, Float> mPriceAmounts;
	/**
	 * Written together with mPriceAmounts and mPricing, under the lock on mPricing, by the pricing
	 * task.
	 */
	private Map<String, String> mCurrencies;

	public PlaystorePurchaseManager(Context context) {
		// This context is the one used for the package name and the billing service; startUp does
		// not use its own context argument.
		mContext = context;
		mConfig = VPApplication.getInstance().getVPConfiguration();
		mReceiptManager = VPApplication.getInstance().getReceiptManager();
		mPricing = new HashMap<String, String>();
		mPriceAmounts = new HashMap<String, Float>();
		mCurrencies = new HashMap<String, String>();
		log.info("Constructor");
	}

	@Override
	public VPConfiguration.Store getStore() {
		return VPConfiguration.Store.PLAYSTORE;
	}

	/**
	 * Startup succeeds when the store supports in-app billing.
	 */
	@Override
	public void startUp(Context context, OnPurchaseManagerStartupFinished listener) {
		log.info("StartUp");
		mService = InAppBillingService.getInstance(mContext);
		// Only the in-app item type is asked about. Its answer sets the flag that every later call
		// checks.
		mStartupComplete = mService.isBillingSupported(mContext.getPackageName(), InAppBillingService.ITEM_TYPE_INAPP) == InAppBillingService.RESULT_OK;
		// The listener runs synchronously on the caller's thread, with the same flag just stored.
		listener.onStartupFinished(mStartupComplete);
	}

	@Override
	public boolean isStartUpComplete() {
		return mStartupComplete;
	}

	/**
	 * The store's answer comes back at once. Without it the item stays unpaid: the failure is
	 * broadcast and shown.
	 */
	@Override
	public void purchaseItem(Activity host, IPurchasableItem item, int requestCode) {
		// Returns without broadcasting, alerting or tracking, so callers hear nothing in this
		// case.
		if (!mStartupComplete || !mConfig.isPurchasingEnabled()) {
			log.warn("manager not initialized or purchases disabled!");
			return;
		}
		log.debug("purchaseItem " + item.getSku());
		String sku = item.getSku();
		// typeOf picks the subscription or in-app type. No developer payload is passed.
		Bundle answer = mService.purchase(mContext.getPackageName(), sku, typeOf(item), null);
		int response = answer.getInt(InAppBillingService.RESPONSE_CODE);
		String purchaseData = answer.getString(InAppBillingService.INAPP_PURCHASE_DATA);

		// Both parts are needed: for example, RESULT_OK with null purchase data takes the failure
		// branch.
		boolean success = response == InAppBillingService.RESULT_OK && purchaseData != null;
		String transactionId = null;
		if (success) {
			try {
				// The order id is only used for tracking. A missing one leaves transactionId null.
				transactionId = new JSONObject(purchaseData).optString("orderId", null);
			} catch (JSONException e) {
				log.error("purchase data not readable: " + purchaseData);
				// Unreadable data is treated as a failed purchase even though the store answered
				// OK.
				success = false;
			}
		}

		if (success) {
			log.info("item " + sku + " paid, sending the receipt");
			SendReceipt sendReceipt = newSendReceipt(sku, purchaseData,
					answer.getString(InAppBillingService.INAPP_DATA_SIGNATURE), item.getReceiptType());
			// Storing the receipt as pending before sending lets tryToSendPendingSendReceipts,
			// called at the start of a restore, send it again if this send does not reach the
			// server.
			mReceiptManager.storeSendReceiptData(sku, sendReceipt);
			List<SendReceipt> sendReceipts = new ArrayList<SendReceipt>();
			sendReceipts.add(sendReceipt);
			mReceiptManager.executeSendReceiptsAsync(sku, getStore().getWSStoreString(), sendReceipts);
		} else {
			log.warn("purchase of " + sku + " failed, store response " + response);
			// The broadcast tells listeners this sku stayed unpaid. The alert is then shown on the
			// host activity.
			SinglePurchaseFailedReceiver.sendBroadcast(sku);
			VPAlertsUtils.showAlert(host, host.getString(R.string.store_error));
		}
		// Runs for both outcomes; a failure is reported as CANCEL with a null transaction id.
		track(item, transactionId, success);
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

	@Override
	public String getPrice(IPurchasableItem item) {
		// Also null for a sku whose details have not loaded yet or were refused.
		return item != null ? mPricing.get(item.getSku()) : null;
	}

	@Override
	public Map<String, String> getAllPrices() {
		return mPricing;
	}

	/**
	 * Asks the store for the prices in the background; the pricing broadcast follows.
	 */
	@Override
	public void populatePrices(List<? extends IPurchasableItem> itemList) {
		log.info("populatePrices, mStartupComplete:" + mStartupComplete);
		if (!mStartupComplete || !mConfig.isPurchasingEnabled()) {
			log.warn("manager not initialized or purchases disabled!");
			return;
		}
		// The store answers details per item type, so skus are split by type before the background
		// requests.
		final ArrayList<String> issues = new ArrayList<String>();
		final ArrayList<String> subscriptions = new ArrayList<String>();
		for (IPurchasableItem item : itemList) {
			if (InAppBillingService.ITEM_TYPE_SUBS.equals(typeOf(item))) {
				subscriptions.add(item.getSku());
			} else {
				issues.add(item.getSku());
			}
		}
		// Runs on the thread pool, so the maps are written off the main thread. onPostExecute
		// broadcasts on the main thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				loadSkuDetails(InAppBillingService.ITEM_TYPE_INAPP, issues);
				loadSkuDetails(InAppBillingService.ITEM_TYPE_SUBS, subscriptions);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				log.info("pricing " + mPricing);
				// Sent even when every batch was refused, so receivers can read prices that are
				// still missing.
				PricingUpdatedReceiver.sendBroadcast();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Sends the pending receipts again, then the purchases the store owns; the callback always
	 * runs, on the main thread, since the callers' wait dialogs cannot be cancelled.
	 */
	@Override
	public void restoreTransactions(final OnRestoreTransactionComplete onRestoreTransactionComplete) {
		if (!mStartupComplete || !mConfig.isPurchasingEnabled()) {
			log.warn("manager not initialized or purchases disabled!");
			// In this case the callback runs at once, on the caller's thread, before any store
			// call.
			onRestoreTransactionComplete.onRestoreTransactionComplete();
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String store = getStore().getWSStoreString();
				// Pending receipts are retried before the owned purchases are collected.
				mReceiptManager.tryToSendPendingSendReceipts(store);
				List<SendReceipt> sendReceipts = new ArrayList<SendReceipt>();
				// Restored receipts carry a null signature, because addOwned builds them without
				// one.
				addOwned(InAppBillingService.ITEM_TYPE_INAPP, Values.ReceiptType.ISSUE, sendReceipts);
				addOwned(InAppBillingService.ITEM_TYPE_SUBS, Values.ReceiptType.SUBSCRIPTION, sendReceipts);
				log.info("restoring " + sendReceipts.size() + " purchases");
				// With nothing owned, the receipt manager's restore is not called at all.
				if (sendReceipts.size() > 0) {
					mReceiptManager.restoreTransactions(store, sendReceipts);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				onRestoreTransactionComplete.onRestoreTransactionComplete();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static String typeOf(IPurchasableItem item) {
		// Any type other than SUBSCRIPTION, including issues, maps to the in-app type.
		return item.getPurchasableItemType() == PurchasableItemType.SUBSCRIPTION
				? InAppBillingService.ITEM_TYPE_SUBS : InAppBillingService.ITEM_TYPE_INAPP;
	}

	private void loadSkuDetails(String type, List<String> skus) {
		// Batches by SKU_DETAILS_BATCH. For example, 45 skus give requests for 0–19, 20–39 and
		// 40–44, three in all. An empty list sends no request.
		for (int from = 0; from < skus.size(); from += SKU_DETAILS_BATCH) {
			ArrayList<String> batch = new ArrayList<String>(skus.subList(from, Math.min(from + SKU_DETAILS_BATCH, skus.size())));
			Bundle answer = mService.getSkuDetails(mContext.getPackageName(), type, batch);
			if (answer.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.RESULT_OK) {
				log.warn("sku details refused for " + batch);
				// A refused batch only leaves its own skus without prices; the next batches are
				// still requested.
				continue;
			}
			for (String details : answer.getStringArrayList(InAppBillingService.DETAILS_LIST)) {
				try {
					JSONObject o = new JSONObject(details);
					String sku = o.getString("productId");
					// Locking on mPricing keeps the three entries for one sku written together,
					// against other writers locking the same map.
					synchronized (mPricing) {
						mPricing.put(sku, o.getString("price"));
						// Micros to units: for example, 4990000 / 1000000f gives 4.99.
						mPriceAmounts.put(sku, o.getLong("price_amount_micros") / 1000000f);
						mCurrencies.put(sku, o.getString("price_currency_code"));
					}
				} catch (JSONException e) {
					// One unreadable entry is skipped; the rest of the batch is still stored.
					log.error("sku details not readable: " + details);
				}
			}
		}
	}

	private void addOwned(String type, Values.ReceiptType receiptType, List<SendReceipt> sendReceipts) {
		// One store query per item type. A refused answer adds no receipts for that type.
		Bundle answer = mService.getPurchases(mContext.getPackageName(), type);
		if (answer.getInt(InAppBillingService.RESPONSE_CODE) != InAppBillingService.RESULT_OK) {
			return;
		}
		for (String purchaseData : answer.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST)) {
			try {
				String sku = new JSONObject(purchaseData).getString("productId");
				// The receipt type comes from the caller, which picks it by the item type queried,
				// not from the purchase data.
				sendReceipts.add(newSendReceipt(sku, purchaseData, null, receiptType));
			} catch (JSONException e) {
				log.error("purchase data not readable: " + purchaseData);
			}
		}
	}

	/**
	 * A missing price is sent as 0 with no currency.
	 */
	private SendReceipt newSendReceipt(String sku, String purchaseData, String signature, Values.ReceiptType receiptType) {
		// The amount exists only if populatePrices already loaded this sku's details.
		Float price = mPriceAmounts.get(sku);
		// The product id is always null for this store's receipts.
		return new SendReceipt(purchaseData, receiptType.getValue(), signature,
				price != null ? price : 0, mCurrencies.get(sku), null);
	}

	private void track(IPurchasableItem item, String transactionId, boolean success) {
		// Any failure, whether refused, missing data or unreadable data, is reported as CANCEL.
		VPTrackerEvent2.VPTrackerEventResult result = success ? VPTrackerEvent2.VPTrackerEventResult.SUCCESS
				: VPTrackerEvent2.VPTrackerEventResult.CANCEL;
		if (item.getPurchasableItemType() == PurchasableItemType.SUBSCRIPTION) {
			VPApplication.getInstance().getVPTracker2().trackPurchaseSubscription(VPAppSection.SUBSCRIPTIONS,
					transactionId, item.getSku(), mPriceAmounts.get(item.getSku()), mCurrencies.get(item.getSku()),
					VPTrackerEvent2.VPTrackerStore.PLAY, result);
		} else {
			// A purchasable item that is not a catalog item is tracked with a null issue.
			ICatalogItem issue = item instanceof ICatalogItem ? (ICatalogItem) item : null;
			VPApplication.getInstance().getVPTracker2().trackPurchaseIssue(VPAppSection.SUBSCRIPTIONS,
					transactionId, item.getSku(), issue, mPriceAmounts.get(item.getSku()), mCurrencies.get(item.getSku()),
					VPTrackerEvent2.VPTrackerStore.PLAY, result);
		}
	}
}
