/*
 * Implements the store purchase manager on top of Samsung's in-app purchase helper. startUp loads
 * cached prices from pricing.json, picks the helper mode from the sandbox setting, and reports
 * success only when a Samsung group id is configured. purchaseItem maps an item to a Samsung
 * "group.item" SKU, starts payment, and hands a successful purchase to the receipt manager.
 * restoreTransactions and populatePrices each page through the helper 15 entries at a time in
 * chained AsyncTasks. They send restored receipts, or fill mPricing and save it back to
 * pricing.json after the last page.
 */
package com.selsaria.viewerplus.core.purchase.store.samsung;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.VPReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.utils.VPAlertsUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SamsungPurchaseManager implements IPurchaseManager {
	
	private static final Logger log = LoggerFactory.getLogger(SamsungPurchaseManager.class);
	
	/**
	 * Computed once when the class loads. It is null unless the default locale has a two-letter
	 * country, because Currency.getInstance throws for a locale without a valid country.
	 */
	private static final String CURRENCY_CODE = Locale.getDefault().getCountry().length() == 2 ? Currency.getInstance(Locale.getDefault()).getCurrencyCode() : null;
	
	/**
	 * Helper mode for every SamsungIapHelper call. startUp picks SUCCESSFULLY_TEST when the
	 * sandbox is enabled in the configuration, and PRODUCTION otherwise.
	 */
	private static final int PRODUCTION = 0;
	private static final int SUCCESSFULLY_TEST = 1;
	
	protected VPConfiguration mConfig;
	private Context mContext;
	BaseReceiptManager mReceiptManager;
	private int mMode;
	
	private boolean mStartupComplete = false;
	/**
	 * Maps a SKU to the store's price string. Subscriptions are keyed as groupId.itemId, and
	 * issues by their content SKU. Stays null until loadPricing reads a file or populatePrices
	 * runs.
	 */
	private Map<String, String> mPricing; 
	/**
	 * Set in startUp; the restore and pricing tasks read this field, while purchaseItem and the
	 * price keys re-read the configuration.
	 */
	private String groupId = null;

	@Override
	public boolean isStartUpComplete() {
		return mStartupComplete;
	}

	public SamsungPurchaseManager(Context context) {
		mContext = context;
		mConfig = VPApplication.getInstance().getVPConfiguration();
		mReceiptManager = new VPReceiptManager(mContext);
		log.info("Constructor");
	}

	@Override
	public void startUp(Context ctx, OnPurchaseManagerStartupFinished listener) {
		log.info("StartUp");
		boolean isSandbox = mConfig.getSamsungSandboxEnabled();
		loadPricing();
		if (isSandbox)
			mMode = SUCCESSFULLY_TEST;
		else
			mMode = PRODUCTION;
		
		groupId = mConfig.getSamsungGroupId();
		if (groupId != null) {
			mStartupComplete = true;
		}
		log.info("StartUpComplete " + mMode +
				" [PRODUCTION=%d,SUCCSSFULLY_TEST=%d]",PRODUCTION,SUCCESSFULLY_TEST);
		listener.onStartupFinished(mStartupComplete);
	}

	@Override
	public void purchaseItem(final Activity activity, final IPurchasableItem item, int requestCode) {
		log.info("purchase item "+item.getSku());
		if (mConfig.getSamsungGroupId()==null){
			VPAlertsUtils.showAlert(activity, "Non è stato associato nessun gruppo di prodotti Samsung a questa applicazione. Non è possibile procedere all'acquisto");
		} else {
			log.info("groupId: " + mConfig.getSamsungGroupId());
			
			// Lets find the Samsung SKU
			String samsungSku = null;
			ICatalogManager catalogManager = VPApplication.getInstance().getCatalogManager();
			Map<String, List<IPurchaseableProduct>> prodotti = catalogManager.getCatalog().getSkuAliases(catalogManager.getCurrentAppId());
			if (prodotti.containsKey(item.getSku())){
				for (IPurchaseableProduct prodotto : prodotti.get(item.getSku())){
					if (prodotto.getStore().equals("samsung") && prodotto.getType().equals("issue") && prodotto.getContentSku().equals(item.getSku())) {
						samsungSku = prodotto.getProductSku();
						break;
					}
					else
						continue;
				}
			}
			if (item.getPurchasableItemType().equals(PurchasableItemType.SUBSCRIPTION))
				samsungSku = item.getSku();
			
			final String mainSku;
			if (samsungSku != null) {
				mainSku = samsungSku;
				// The limit of 2 splits only at the first dot: "100000.000001" gives group
				// "100000" and item "000001". The SKU must contain a dot, or reading sku[1] throws
				// ArrayIndexOutOfBoundsException.
				final String[] sku = samsungSku.split("\\.", 2);
				
				log.info("trying to purchase item sku[0]=%s,sku[1]=%s",sku[0],sku[1]);
				SamsungIapHelper.getInstance(activity, mMode).startPayment(sku[0], sku[1], true, new OnPaymentListener() {
					@Override
					public void onPayment(ErrorVo _errorVo, PurchaseVo _purchaseVo) {
						log.info(_errorVo.getErrorString());
						log.info(_errorVo.dump());
						// Error code 0 marks a successful payment. The receipt is stored under
						// mainSku and then sent asynchronously for the "samsung" store. The Double
						// price is narrowed to a float, and the product id is rebuilt as
						// group.item, which equals mainSku.
						if (_errorVo.getErrorCode() == 0) {
							List<SendReceipt> sendReceipts = new ArrayList<SendReceipt>();
	
							log.info(_purchaseVo.dump());
	
							String receiptData = _purchaseVo.getJsonString();
							SendReceipt sendReceipt = new SendReceipt(
									receiptData, item.getReceiptType()
									.getValue(), null, new Float(_purchaseVo.getItemPrice()
											.doubleValue()).floatValue(),CURRENCY_CODE,sku[0]+"."+sku[1]);
							
							mReceiptManager.storeSendReceiptData(mainSku, sendReceipt);
							
							sendReceipts.add(sendReceipt);
							
							mReceiptManager.executeSendReceiptsAsync(mainSku, "samsung",sendReceipts);
	
						}
						
						switch (item.getReceiptType()) {
						case SUBSCRIPTION:
						case ISSUE:
							break;
	
						default:
							break;
						}
					}
				});
			}
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void restoreTransactions(OnRestoreTransactionComplete callback) {
		// Runs the first restore page, entries 1 to 15, on the shared thread pool.
		new SamsungRestoreTransactionsAsyncTask(callback)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Restores one page of the Samsung purchase inbox, from the fixed start date 20130101 to today
	 * in yyyyMMdd form. A full page starts a new task for the next page. The callback fires only
	 * once, from the task that sees a short, empty or null page.
	 */
	private class SamsungRestoreTransactionsAsyncTask extends AsyncTask<Void, Void, Void>{

		
		int start = 1;
		int end = 15;
		String today;
		OnRestoreTransactionComplete callback;
		
		public SamsungRestoreTransactionsAsyncTask(OnRestoreTransactionComplete callback) {
			Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			today = sdf.format(d);
			this.callback = callback;
		}
		
		private SamsungRestoreTransactionsAsyncTask(OnRestoreTransactionComplete callback, int currentStart, int currentEnd) {
			Date d = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			today = sdf.format(d);
			this.start = currentStart;
			this.end = currentEnd;
			this.callback = callback;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the background thread before the inbox query. It retries any earlier Samsung
			// receipts the receipt manager still holds as pending.
			mReceiptManager.tryToSendPendingSendReceipts("samsung");
			
			SamsungIapHelper mIapHelper = SamsungIapHelper.getInstance(mContext, mMode);
			mIapHelper.getItemInboxList(groupId, start, end, "20130101", today, new OnGetInboxListener() {
				@Override
				public void onGetItemInbox(ErrorVo _errorVo,
						ArrayList<InboxVo> _purchasedItems) {
					log.debug(_errorVo.getErrorString());
					log.debug(_errorVo.dump());
					
					log.debug("purchasedItems: " + 
							(_purchasedItems!=null?_purchasedItems.size():0));
					if(_purchasedItems!=null) {
						List<SendReceipt> sendReceipts = new ArrayList<SendReceipt>();
						for (InboxVo restoredItem : _purchasedItems) {
							log.info(restoredItem.dump());
							log.info(restoredItem.getJsonString());
							
							// Type "02" is read as a subscription and "01" as an issue; any other
							// type is sent as UNKOWN. The product id is built as groupId.itemId,
							// matching the purchase SKU form.
							Values.ReceiptType rt = Values.ReceiptType.UNKOWN;
							if (restoredItem.getType().equals("02"))
								rt = Values.ReceiptType.SUBSCRIPTION;
							 else if (restoredItem.getType().equals("01"))
								rt = Values.ReceiptType.ISSUE;

					        SendReceipt restoredPurchase = new SendReceipt(
									restoredItem.getJsonString(), rt.getValue(), null,
									restoredItem.getItemPrice().floatValue(),CURRENCY_CODE,mConfig.getSamsungGroupId()+"."+restoredItem.getItemId());
					        sendReceipts.add(restoredPurchase);
						}
						mReceiptManager.executeRestoreTransactionsAsync("samsung", sendReceipts);
						
						// Exactly 15 results means more may follow. This task's start and end move
						// on by 15, for example 1–15 to 16–30, and a new task fetches that page.
						// Each page's receipts are sent separately.
						if (_purchasedItems.size() == 15) {
							start = start + 15;
							end = end + 15;
							log.debug("Starting new PopulatePricingAsynchTask("
									+ start + "," + end + ")");
							new SamsungRestoreTransactionsAsyncTask(callback,start, end).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							callback.onRestoreTransactionComplete();
						}
							
					} else {
						callback.onRestoreTransactionComplete();
					}
				}
			});
			return null;
		}
	}
	@Override
	public void populatePrices(List<? extends IPurchasableItem> items) {
		log.info("populatePrices()");
		mPricing = new HashMap<String, String>();
		new PopulatePricesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class PopulatePricesAsyncTask extends AsyncTask<Void, Void, Void>{

		int start = 1;
		int end = 15;
		
		public PopulatePricesAsyncTask() {
			;
		}
		
		private PopulatePricesAsyncTask(int currentStart, int currentEnd) {
			this.start = currentStart;
			this.end = currentEnd;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			log.info("PopulatePrices, doInBackground");
			

			SamsungIapHelper mIapHelper = SamsungIapHelper.getInstance(mContext, mMode);
			mIapHelper.getItemList(groupId, start, end, "10", mMode, new OnGetItemListener() {

				@Override
				public void onGetItem(ErrorVo _errorVo, ArrayList<ItemVo> _list) {
					log.info("Error:" + _errorVo.getErrorString() + " errorCode:"
							+ _errorVo.getErrorCode());

					log.debug("PurchasableItems: " + 
							(_list!=null?_list.size():0));
					
					ICatalogManager catalogManager = VPApplication.getInstance().getCatalogManager();
					Map<String, List<IPurchaseableProduct>> prodotti = catalogManager.getCatalog().getSkuAliases(catalogManager.getCurrentAppId());
					if(_list!=null) {
						for (ItemVo item : _list) {
							log.info(item.getJsonString());
							
							// Subscription prices are keyed as groupId.itemId, the same form
							// purchaseItem uses as the Samsung SKU for subscriptions.
							if (item.getType().equals("02")) {
								mPricing.put(mConfig.getSamsungGroupId()+"."+item.getItemId(), item.getItemPriceString());
								continue;
							}
							
							// Every alias list is scanned. Item id "000001" in group "100000"
							// matches any Samsung product whose SKU is "100000.000001", and its
							// price is stored under that list's content SKU. break leaves only the
							// inner loop, so several content SKUs can receive the same price.
							for (String sku: prodotti.keySet()){
								for (IPurchaseableProduct prodotto : prodotti.get(sku)){
									String temp = mConfig.getSamsungGroupId()+"."+item.getItemId();
									if (prodotto.getStore().equals("samsung") && prodotto.getProductSku().equals(temp)){
										log.info("put price: %s , %s",sku,item.getItemPriceString());
										mPricing.put(sku, item.getItemPriceString());
										break;
									}
								}
							}
						}
						
						// A full page of 15 chains the next range. Only the last page saves the
						// map and broadcasts that pricing changed; a null list does neither.
						if(_list.size() == 15) {
							start = start + 15;
							end = end + 15;
							log.debug("Starting new PopulatePricingAsynchTask("+start+","+end+")");
							new PopulatePricesAsyncTask(start,end).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else{
							savePricing();
							PricingUpdatedReceiver.sendBroadcast();
						}
								
					}
				}
			});
			
			return null;
		}
	}


	@Override
	public String getPrice(IPurchasableItem item) {
		String toReturn = null;
		if (mPricing != null && item!=null) {
			log.info("getPrice for sku %s, value: %s",item.getSku(), mPricing.get(item.getSku()));
			toReturn = mPricing.get(item.getSku());
		}
		return toReturn;
	}

	@Override
	public Map<String, String> getAllPrices() {
		// Returns the live map itself, which may be null before any prices are loaded and may
		// still be filling during a fetch.
		return mPricing;
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public VPConfiguration.Store getStore() {
		return VPConfiguration.Store.SAMSUNG;
	}

	@Override
	public String getStorePrettyString() {
		return "Samsung Apps";
	}
	
	/**
	 * Writes mPricing as JSON to the same cache path that loadPricing reads. Any failure is
	 * printed and otherwise ignored.
	 */
	private void savePricing(){
		String cacheDir = VPApplication.getInstance().getFileManager().getCacheDir().getAbsolutePath();
		String pricingFileName = cacheDir + File.separator + "pricing.json";
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.writeValue(new File(pricingFileName), mPricing);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadPricing() {
		String cacheDir = VPApplication.getInstance().getFileManager().getCacheDir().getAbsolutePath();
		String pricingFileName = cacheDir + File.separator + "pricing.json";
		ObjectMapper mapper = new ObjectMapper();
		try {
			mPricing = mapper.readValue(new File(pricingFileName), new TypeReference<Map<String, String>>(){});
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
