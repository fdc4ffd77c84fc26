/*
 * Connects the app's purchase interface to the Amazon in-app purchasing SDK by registering this
 * object as the SDK's purchasing observer. Startup is a chain of callbacks. startUp registers the
 * observer, the SDK calls onSdkAvailable, which in sandbox mode may show a dialog and write a
 * tester catalog. Dismissing that dialog requests the user id, and GetUserIdAsyncTask then marks
 * startup done and tells the listener. Each SDK response is handed to its own AsyncTask: item data
 * fills the shared SKU-to-price map, which is cached to pricing.json. Purchase results become
 * receipts that go to the receipt manager and the tracker. Purchase updates are paged with a
 * per-user offset kept in SharedPreferences and replayed as restores.
 */
package com.selsaria.viewerplus.core.purchase.store.amazon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.user.VPSubscriptionActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.AmazonReceipt;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AmazonPurchaseManager extends BasePurchasingObserver implements IPurchaseManager {
	
	private static final Logger log = LoggerFactory.getLogger(AmazonPurchaseManager.class);

	protected VPConfiguration mConfig;

	/**
	 * Key under which the purchase-updates paging offset is stored, inside a SharedPreferences
	 * file named after the current user id.
	 */
	public static String OFFSET = "offset";

    /**
     * Location of the sandbox tester catalog written by writeAmazonSDKTesterJson; the path is
     * built once, when the class loads.
     */
    public static final String AMAZON_SDK_TESTER_FILE_PATH = Environment.getExternalStorageDirectory() + "/amazon.sdktester.json";

	/**
	 * Resolved once at class load from the default locale, null for a locale without a country;
	 * a later locale change is not reflected.
	 */
	private static final String CURRENCY_CODE = Locale.getDefault().getCountry().length() == 2 ? Currency.getInstance(Locale.getDefault()).getCurrencyCode() : null;
	
	/**
	 * Becomes true only in GetUserIdAsyncTask.onPostExecute after a successful user id response.
	 * purchaseItem, restoreTransactions and populatePrices refuse to work while it is false.
	 */
	private boolean mStartUpDone = false;

    /**
     * Both flags are set in onSdkAvailable; sandboxMode decides whether writeAmazonSDKTesterJson
     * shows its dialogs or continues startup at once.
     */
    private boolean sdkAvailable = false;
    private boolean sandboxMode = false;
	
	private Context mContext;
	/**
	 * Set by purchaseItem and read and cleared in PurchaseAsyncTask.onPostExecute, so only one
	 * pending purchase is tracked; a second purchaseItem before the response arrives overwrites
	 * it.
	 */
	private IPurchasableItem mCurrentPurchase;
	/**
	 * SKU to price string as returned by the SDK. ItemDataAsyncTask writes to it on pool threads,
	 * loadPricing replaces it wholesale from the cache file, and getAllPrices hands out this same
	 * map object.
	 */
	private Map<String, String> mPricing;
	private BaseReceiptManager mReceiptManager;

	private OnPurchaseManagerStartupFinished onStartUpFinishedListener;
	/**
	 * Context from startUp, used to build the sandbox dialogs.
	 */
	private Context viewOrActivityContext;
    /**
     * Activity of the latest purchaseItem call; the ALREADY_ENTITLED path shows its wait dialog on
     * it and may finish it.
     */
    private Activity mPurchaseActivity;
	/**
	 * Single slot for the pending restore callback: restoreTransactions fills it, and
	 * PurchaseUpdatesAsyncTask fires and clears it when paging ends or fails.
	 */
	private OnRestoreTransactionComplete onRestoreTransactionCompleteCallback;
	/**
	 * Comes from the user id response, and is replaced when a purchase response reports a
	 * different user. It also names the SharedPreferences file that holds the offset.
	 */
	private String amazonCurrentUserId;

    /**
     * Filled only when the sandbox dialog's OK button is pressed; it is the data serialized to the
     * tester file.
     */
    private Map<String, AmazonSandboxItem> sandboxItems;


    /**
     * Takes the receipt manager and configuration from the application singleton. Pricing starts
     * as an empty map, which loadPricing may later replace with the cached copy.
     */
    public AmazonPurchaseManager(Context context) {
		super(context);
		mContext = context;
		mPricing = new HashMap<String, String>();
		mReceiptManager = VPApplication.getInstance().getReceiptManager();
		mConfig = VPApplication.getInstance().getVPConfiguration();
	}

	@Override
	public void startUp(Context context, OnPurchaseManagerStartupFinished listener) {
		// Registering the observer is what makes the SDK start calling back. Startup is not
		// finished when this returns; completion is reported later through the stored listener.
		PurchasingManager.registerObserver(this);
		viewOrActivityContext = context;
		onStartUpFinishedListener = listener;
	}

	/**
	 * Nothing to release: the observer stays registered.
	 */
	@Override
	public void onDestroy() {
	}
	
	@Override
    public void purchaseItem(Activity activity, IPurchasableItem item, int requestCode) {
		// Before startup completes, or when purchasing is disabled, the call returns without any
		// callback or tracking.
		if (!mStartUpDone || !mConfig.isPurchasingEnabled()) {
			log.warn("manager not initialized or purchases disabled!");
			return;
		}
		log.debug("purchaseItem " + item.getSku());
		mCurrentPurchase = item;
        mPurchaseActivity = activity;

        // The catalog may map a content SKU to store-specific products. The first Amazon product
        // of type "issue" whose content SKU equals the item's SKU supplies the product SKU to buy.
        // For example, item SKU "mag-01" with an Amazon issue alias whose content SKU is "mag-01"
        // and product SKU "amz-mag-01" is bought as "amz-mag-01"; with no such alias "mag-01"
        // itself is requested.
        String amazonSku = null;
        String mainSku = item.getSku();
        Map<String,List<IPurchaseableProduct>> skuAliases = VPApplication.getInstance().getCatalogManager().getCatalog().getSkuAliases(VPApplication.getInstance().getCatalogManager().getCurrentAppId());
        if (skuAliases.containsKey(item.getSku())) {
            for (IPurchaseableProduct product : skuAliases.get(item.getSku())) {
                if (product.getStore().equals(VPConfiguration.Store.AMAZON.getWSStoreString())) {
                    if (product.getType().equals("issue")) {
                        if (product.getContentSku().equals(item.getSku())) {
                            amazonSku = product.getProductSku();
                            break;
                        }
                    }
                }
            }
        }
		// The request returns immediately; its outcome arrives in onPurchaseResponse.
		PurchasingManager.initiatePurchaseRequest(amazonSku != null ? amazonSku : mainSku);
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void restoreTransactions(OnRestoreTransactionComplete callback) {
		// Unlike purchaseItem, the guard still invokes the callback, so a caller waiting on the
		// restore is released.
		if (!mStartUpDone || !mConfig.isPurchasingEnabled()) {
			log.warn("manager not initialized or purchases disabled!");
			callback.onRestoreTransactionComplete();
			return;
		}
		this.onRestoreTransactionCompleteCallback = callback;
		// A restore always starts from offset zero, overwriting the stored offset, so the user's
		// whole purchase history is replayed. Later pages use the offsets saved by
		// PurchaseUpdatesAsyncTask.
		PurchasingManager.initiatePurchaseUpdatesRequest(this.resetAndGetOffset());
	}

	@Override
	public void populatePrices(List<? extends IPurchasableItem> skus) {
		log.info("populate prices, mStartUpDone:" + mStartUpDone);
		if (!mStartUpDone || !mConfig.isPurchasingEnabled()) {
			log.warn("manager not initialized or purchases disabled!");
            return;
		}
		// SKUs are sent in batches, and duplicate SKUs collapse in the set. The counter is checked
		// before the current SKU is added. With 200 items, at i=90 the first 89 SKUs are sent and
		// item 90 starts the next batch. At i=180 items 90 to 179 are sent, and the final call
		// sends items 180 to 200.
		Set<String> itemsSkus = new HashSet<String>();
        int i = 0;
		for (IPurchasableItem sku : skus) {
            i++;
            if (i % 90 == 0) {
                if (itemsSkus.size() > 0)
                    PurchasingManager.initiateItemDataRequest(itemsSkus);
                itemsSkus = new HashSet<String>();
            }
			itemsSkus.add(sku.getSku());
        }
        // An empty list or an empty last batch issues no request.
        if (itemsSkus.size() > 0)
            PurchasingManager.initiateItemDataRequest(itemsSkus);
	}

	@Override
	public String getPrice(IPurchasableItem item) {
		// Returns null for a null item or a SKU with no price yet; the string is whatever the SDK
		// or the cache file supplied.
		return item != null ? mPricing.get(item.getSku()) : null;
	}
	
	@Override
	public Map<String, String> getAllPrices() {
		// The live map is returned, not a copy, so later item-data responses show up in it.
		return this.mPricing;
	}

	@Override
	public VPConfiguration.Store getStore() {
		return VPConfiguration.Store.AMAZON;
	}

    @Override
    public String getStorePrettyString() {
        return "Amazon App Store";
    }
	
	@Override
	public void onSdkAvailable(boolean isSandboxMode)
	{
		super.onSdkAvailable(isSandboxMode);
		log.verb("Amazon IAP available - isSandboxMode:" + isSandboxMode);
        sdkAvailable = true;
        sandboxMode = isSandboxMode;

        // The dismiss listener is the only path to the user id request. The sandbox-not-working
        // listener instead reports startup as failed, and then no user id is requested.
        writeAmazonSDKTesterJson(viewOrActivityContext, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PurchasingManager.initiateGetUserIdRequest();
            }
        }, new OnSandboxNotWorkingListener() {
            @Override
            public void handle() {
                onStartUpFinishedListener.onStartupFinished(false);
                log.error("Amazon sandbox not working!");
            }
        });
		// Runs right after the dialog is shown or the listener fires, not after the user answers.
		// Cached prices are therefore usable before startup completes.
		loadPricing();
        
	}
	
	// Process the result of the getUserId request.
	@Override
	public void onGetUserIdResponse(GetUserIdResponse userIdResponse)
	{
		super.onGetUserIdResponse(userIdResponse);
		// Each response is processed on the thread-pool executor, so tasks for different responses
		// can run in parallel; onPostExecute still runs on the main thread.
		new GetUserIdAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userIdResponse);
	}

	// Process the result of the ItemData request.
	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse)
	{
		super.onItemDataResponse(itemDataResponse);
        log.info("onItemDataResponse received");
        new ItemDataAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemDataResponse);
	}

	// Process the result of the Purchase request.
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
	{
		super.onPurchaseResponse(purchaseResponse);
		// A null purchase response is dropped without a task, so onPostExecute tracking never runs
		// for it.
		if (purchaseResponse != null) {
            new PurchaseAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, purchaseResponse);
        }
	}

	// Process the result of the PurchaseUpdates request.
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
	{
		super.onPurchaseUpdatesResponse(purchaseUpdatesResponse);
        new PurchaseUpdatesAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, purchaseUpdatesResponse);
	}

    /**
     * Looks the package up in the PackageManager; NameNotFoundException means it is not installed.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager packageManager = mContext.getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * In sandbox mode, shows a dialog. When the tester app is present, OK writes the catalog and
     * Cancel skips it, and both dismiss and run listener. When the tester app is absent, OK runs
     * sndbxListener instead. Outside sandbox mode, listener is called directly with a null dialog.
     */
    public void writeAmazonSDKTesterJson(Context context, DialogInterface.OnDismissListener listener, final OnSandboxNotWorkingListener sndbxListener) {
        log.debug("writing amazon.sdktester.json sdkAvailable:" + sdkAvailable + " sandboxMode:" + sandboxMode);
        if (sandboxMode) {
            if (isAppInstalled("com.amazon.mas.test")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.amazon_sandbox_sdktester_override_message);
                builder.setTitle("Amazon Sandbox Environment");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rebuilt on each OK press and keyed by SKU, so an issue and a
                        // subscription with the same SKU leave only the later entry.
                        sandboxItems = new HashMap<String, AmazonSandboxItem>();

                        List<ICatalogSectionItem> items = VPApplication.getInstance().getCatalogManager().getCatalog().getAllIssues(VPApplication.getInstance().getCatalogManager().getCurrentAppId());
                        log.debug("items:" + items.size());
                        for (ICatalogItem item : items) {
                            // Formatted with the default locale's currency format, for example
                            // "$1.20" under en_US; every sandbox issue gets this same price.
                            String price = NumberFormat.getCurrencyInstance().format(1.2);
                            AmazonSandboxItem sandboxItem = new AmazonSandboxItem("ENTITLED",
                                    price,
                                    item.getMagazineName(),
                                    item.getLabel(),
                                    "http://some.image.it/image.png",
                                    null
                            );
                            log.info("amazon test item: " + item.getIssueCode());
                            sandboxItems.put(item.getSku(), sandboxItem);
                        }

                        List<ISubscription> subs = VPApplication.getInstance().getCatalogManager().getCatalog().getSubscriptions(VPApplication.getInstance().getCatalogManager().getCurrentAppId());
                        for (ISubscription s : subs) {
                            AmazonSandboxItem sandboxSub = new AmazonSandboxItem("SUBSCRIPTION",
                                    "7,99 €",
                                    "Abbonamento a " + s.getMagazine(),
                                    s.getDuration() + " " + s.getDurationUnit(),
                                    "http://some.image.it/image.png",
                                    "subscriptionparent"
                            );
                            sandboxItems.put(s.getSku(), sandboxSub);
                        }

                        ObjectMapper mapper = new ObjectMapper();
                        // NON_NULL leaves null fields out, so issue entries carry no
                        // subscriptionParent key.
                        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                        try {
                            File out = new File(AMAZON_SDK_TESTER_FILE_PATH);
                            mapper.writeValue(out, sandboxItems);
                        } catch (JsonGenerationException e) {
                            e.printStackTrace();
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        finally {
                            // Dismissing in finally fires the dismiss listener even when writing
                            // fails, so the user id request still happens.
                            dialog.dismiss();
                        }
                    }
                });
                // Cancel also dismisses, which triggers the same dismiss listener. Startup then
                // continues without writing the file.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                Dialog d = builder.create();
                // The listener is attached to the dialog rather than to a button, so every way of
                // dismissing it leads to the user id request.
                d.setOnDismissListener(listener);
                d.show();
            }
            else {
                // Without the tester app this dialog gets no dismiss listener, so no user id is
                // requested and mStartUpDone stays false.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.amazon_sandbox_sdktester_sdk_not_available);
                builder.setTitle("Amazon Sandbox Environment");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reports startup as failed to the startUp listener.
                        sndbxListener.handle();
                    }
                });
                Dialog d = builder.create();
                d.show();
            }
        }
        else {
            // Outside sandbox mode no dialog is shown; calling the listener with null starts the
            // user id request at once.
            listener.onDismiss(null);
        }
    }

    /**
     * Writes the whole price map to pricing.json in the app cache directory; failures are only
     * printed and leave the in-memory map unchanged.
     */
    private void savePricing() {
        String pricing = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "pricing.json";
        ObjectMapper mapper = new ObjectMapper();
        try {
            mapper.writeValue(new File(pricing),mPricing);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces mPricing with a new map read from pricing.json; when the file is missing or
     * unreadable the current map is kept.
     */
    private void loadPricing() {
        String entitledPricing = VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "pricing.json";
        ObjectMapper mapper = new ObjectMapper();
        try {
            mPricing = mapper.readValue(new File(entitledPricing), new TypeReference<Map<String,String>>(){});
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	public void setAmazonCurrentUserId(String amazonCurrentUserId) {
		this.amazonCurrentUserId = amazonCurrentUserId;
	}
	
	public String getAmazonCurrentUserId() {
		return this.amazonCurrentUserId;
	}
	
	// Resets the saved offset.
	private Offset resetAndGetOffset() {
		SharedPreferences sPrefs = VPApplication.getInstance().getSharedPreferences(this.getAmazonCurrentUserId(), Context.MODE_PRIVATE);
		SharedPreferences.Editor sPrefsEditor = sPrefs.edit();
		String offsetString = "0";
		sPrefsEditor.putString(OFFSET, offsetString);
		sPrefsEditor.commit();

        Offset offset = Offset.fromString(offsetString);
		return offset;
	}
	 
	/**
	 * commit writes synchronously, so the offset is on disk before the next page is requested.
	 */
	private void saveOffset(Offset offset) {
		SharedPreferences sPrefs = VPApplication.getInstance().getSharedPreferences(this.amazonCurrentUserId, Context.MODE_PRIVATE);
		SharedPreferences.Editor sPrefsEditor = sPrefs.edit();
		sPrefsEditor.putString(OFFSET, offset.toString());
		sPrefsEditor.commit();
	}

	// Gets the previously saved offset.
	private Offset getOffset() {
		SharedPreferences sPrefs = VPApplication.getInstance().getSharedPreferences(this.amazonCurrentUserId, Context.MODE_PRIVATE);
		String offsetString = sPrefs.getString(OFFSET, "0");
		Offset offset = Offset.fromString(offsetString);
		return offset;
	}

    @Override
    public boolean isStartUpComplete() {
        return mStartUpDone;
    }

    // Process the result of the getUserId request.
    private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(GetUserIdResponse... params) {
            boolean success;
            log.debug("GetUserIdAsynchTask ...");
            GetUserIdResponse getUserIdResponse = params[0];
            // The user id is stored only when the status is SUCCESSFUL.
            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                String userId = getUserIdResponse.getUserId();
                log.verb("onGetUserIdResponse: " + userId);
                setAmazonCurrentUserId(userId);
                success = true;
            } else {
                log.verb("onGetUserIdResponse: Unable to get user ID.");
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the startup listener is never called, and startup stays incomplete.
            if (result) {
                mStartUpDone = true;
                onStartUpFinishedListener.onStartupFinished(true);
            }
        }
    }

    // Process the result of the ItemData request.
    private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Boolean> {
        @Override
        protected Boolean doInBackground(ItemDataResponse... params) {
            boolean success;
            log.info("ItemDataAsyncTask - doInBackground");
            ItemDataResponse itemDataResponse = params[0];
            // Any status other than the two successful ones returns false before the price map is
            // touched.
            switch (itemDataResponse.getItemDataRequestStatus())
            {
                case SUCCESSFUL:
                    success = true;
                    break;

                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    // Skus that cannot be purchased are listed here.
                    for (String s : itemDataResponse.getUnavailableSkus())
                    {
                        log.warn("Unavailable SKU:" + s);
                    }
                    success = true;
                    break;

                default:
                    return false;
            }
            Map<String, Item> items = itemDataResponse.getItemData();
            // Locked because parallel item-data tasks write into the same map.
            synchronized (mPricing) {
                for (String key : items.keySet())
                {
                    Item i = items.get(key);
                    // Keyed by the item's own SKU, not by the response map key; the log line only
                    // records the values.
                    mPricing.put(i.getSku(), i.getPrice());
                    log.warn(String.format("Item (%s): %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", key, i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            log.warn("sending ItemDataSuccessEvent");
            log.warn("pricing" + String.valueOf(mPricing));

            // onPostExecute ignores the result: the map is saved and the pricing broadcast is sent
            // even after a failed request.
            savePricing();

            PricingUpdatedReceiver.sendBroadcast();
        }
    }

    // Process the result of the Purchase request.
    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        /**
         * These fields are written in doInBackground and read in onPostExecute. receipt and
         * itemType stay null unless the status is SUCCESSFUL.
         */
        Receipt receipt = null;
        String transactionId = null;
        Item.ItemType itemType;
        /**
         * Stays 0 when no price is known for the SKU or it cannot be parsed.
         */
        float price = 0;

        @Override
        protected Boolean doInBackground(PurchaseResponse... params) {
            boolean success = false;
            PurchaseResponse purchaseResponse = params[0];
            String userId = getAmazonCurrentUserId();
            // When the response belongs to another user, that user becomes current, and an updates
            // request continues from that user's saved offset. This happens before the receipts
            // are built, so they carry the new user id.
            if (!purchaseResponse.getUserId().equals(userId)) {
                setAmazonCurrentUserId(purchaseResponse.getUserId());
                PurchasingManager.initiatePurchaseUpdatesRequest(getOffset());
            }
            switch (purchaseResponse.getPurchaseRequestStatus())
            {
                case SUCCESSFUL:
                    receipt = purchaseResponse.getReceipt();
                    transactionId = purchaseResponse.getReceipt().getPurchaseToken();
                    log.info("currency code: " + CURRENCY_CODE + " purchase: " + receipt.getSku());
                    log.info("price: " + mPricing.get(receipt.getSku()));
                    if (mPricing.get(receipt.getSku()) != null) {
                        try {
                            // Parsed with the default-locale currency format: under en_US, "$1.99"
                            // gives 1.99. A string in another format throws ParseException and
                            // leaves price at 0.
                            price = NumberFormat.getCurrencyInstance().parse(mPricing.get(receipt.getSku())).floatValue();
                        } catch (ParseException e) {
                            log.error("An error occurred while parsing price on PurchaseAsynchTask");
                            e.printStackTrace();
                        }
                        catch (java.lang.NullPointerException e) {
                        }
                    }
                    itemType = receipt.getItemType();
                    // Only ENTITLED and SUBSCRIPTION receipts are sent; other item types send
                    // nothing, yet the status still counts as success.
                    switch(itemType) {
                        case ENTITLED:
                            // Issue receipts carry no start or end dates; newlines are stripped
                            // from the purchase token before it is stored.
                            AmazonReceipt r = new AmazonReceipt(receipt.getItemType().toString(), null, null, receipt.getSku(), receipt.getPurchaseToken().replace("\n",""), getAmazonCurrentUserId());
                            SendReceipt sendReceipt = new SendReceipt(r.toJson(), Values.ReceiptType.ISSUE.getValue(), null, price, CURRENCY_CODE, null);
                            // The receipt is stored under its SKU first, then sent as a
                            // one-element list under the "amazon" store name.
                            mReceiptManager.storeSendReceiptData(r.getSku(),sendReceipt);
                            List<SendReceipt> sendReceipts = new ArrayList<SendReceipt>();
                            sendReceipts.add(sendReceipt);
                            mReceiptManager.sendReceipts(r.getSku(),"amazon",sendReceipts);
                            break;
                        case SUBSCRIPTION:
                            // Subscription dates are epoch milliseconds as strings; a missing end
                            // date becomes null.
                            AmazonReceipt subscriptionReceipt = new AmazonReceipt(
                                    receipt.getItemType().toString(),
                                    Long.toString(receipt.getSubscriptionPeriod().getStartDate().getTime()),
                                    receipt.getSubscriptionPeriod().getEndDate()!=null ?
                                            Long.toString(receipt.getSubscriptionPeriod().getEndDate().getTime())
                                            : null, receipt.getSku(), receipt.getPurchaseToken().replace("\n", ""), getAmazonCurrentUserId());
                            SendReceipt subscriptionSendReceipt = new SendReceipt(subscriptionReceipt.toJson(), Values.ReceiptType.SUBSCRIPTION.getValue(), null, price, CURRENCY_CODE, null);
                            mReceiptManager.storeSendReceiptData(subscriptionReceipt.getSku(),subscriptionSendReceipt);
                            List<SendReceipt> subscriptionSendReceipts = new ArrayList<SendReceipt>();
                            subscriptionSendReceipts.add(subscriptionSendReceipt);
                            log.info("subscription "+receipt.getSku()+" purchased");
                            mReceiptManager.sendReceipts(subscriptionReceipt.getSku(),"amazon",subscriptionSendReceipts);
                            break;
                    }
                    success = true;
                    break;

                case FAILED:
                    success = false;
                    break;

                case INVALID_SKU:
                    success = false;
                    break;

                case ALREADY_ENTITLED:
                    // restore
                    restoreTransactions(new OnRestoreTransactionComplete() {
                        @Override
                        public void onRestoreTransactionComplete() {

                            // The restore callback can run on the main thread from onPostExecute,
                            // or on this background thread when restoreTransactions' guard fires.
                            // runOnUiThread shows the dialog on the UI thread in both cases.
                            final VPWaitDialog dialog = new VPWaitDialog(mPurchaseActivity);
                            mPurchaseActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    dialog.show();
                                }
                            });

                            //update of the catalog is needed here
                            VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
                                @Override
                                public void onFetchComplete(ICatalog catalog, DownloadResult result) {
                                    log.debug("onFetchComplete");
                                    mPurchaseActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            dialog.dismiss();
                                            if (mPurchaseActivity instanceof VPSubscriptionActivity) {
                                                mPurchaseActivity.finish();
                                            }
                                        }
                                    })
                                    ;
                                }
                            });
                        }
                    });
                    success = true;
                    break;
            }
			return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
			// A response with no purchase started through purchaseItem is not tracked.
			if (mCurrentPurchase == null)
				return;

            VPTrackerInterface2 tracker = VPApplication.getInstance().getVPTracker2();
            // The issue is looked up by the receipt's SKU under the configured app id; without a
            // receipt it is null.
            ICatalogItem issue = receipt != null ? VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(mConfig.getAppId(), receipt.getSku()) : null;

            // Every unsuccessful status, including FAILED and INVALID_SKU, is tracked as CANCEL.
            VPTrackerEvent2.VPTrackerEventResult trackerEventResult = VPTrackerEvent2.VPTrackerEventResult.CANCEL;

            if (success)
                trackerEventResult = VPTrackerEvent2.VPTrackerEventResult.SUCCESS;

            // itemType is set only for a successful purchase; for other statuses it is null, so
            // those results go through trackPurchaseSubscription.
            if (itemType == Item.ItemType.CONSUMABLE || itemType == Item.ItemType.ENTITLED) {
                tracker.trackPurchaseIssue(
                        VPAppSection.SUBSCRIPTIONS,
                        transactionId,
                        mCurrentPurchase.getSku(),
                        issue,
                        price,
                        CURRENCY_CODE,
                        VPTrackerEvent2.VPTrackerStore.AMAZON,
                        trackerEventResult);
            }
            else {
                tracker.trackPurchaseSubscription(
                        VPAppSection.SUBSCRIPTIONS,
                        transactionId,
                        mCurrentPurchase.getSku(),
                        price,
                        CURRENCY_CODE,
                        VPTrackerEvent2.VPTrackerStore.AMAZON,
                        trackerEventResult);
            }

            // Cleared so that a later response without a new purchaseItem returns early above.
            mCurrentPurchase = null;
        }
    }

    // Process the result of the PurchaseUpdates request.
    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
        /**
         * Starts true, so a FAILED status or a user mismatch leaves it true; completion then
         * relies on success being false.
         */
        boolean isMore = true;
        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
            // Pending receipts are retried before each page is processed, so this runs once per
            // page.
            mReceiptManager.tryToSendPendingSendReceipts("amazon");

            boolean success = false;
            PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
            String userId = getAmazonCurrentUserId();
            // Responses for another user id are ignored and count as failure.
            if (purchaseUpdatesResponse.getUserId().equals(userId)) {
                // Revoked SKUs are only logged; no entitlement is removed here.
                for (String s : purchaseUpdatesResponse.getRevokedSkus())
                {
                    log.verb("Revoked Sku:" + s);
                }
                // Statuses other than SUCCESSFUL and FAILED leave success false, which also ends
                // the restore.
                switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus())
                {
                    case SUCCESSFUL:
                        for (Receipt receipt : purchaseUpdatesResponse.getReceipts())
                        {
                            log.info("currency code: " + CURRENCY_CODE + " purchase: " + receipt.getSku());
                            log.info("price: " + mPricing.get(receipt.getSku()));
                            // Same parsing as in PurchaseAsyncTask: no known price or a parse
                            // failure gives 0.
                            float price = 0;
                            Number n=null;
                            if (mPricing.get(receipt.getSku())!=null)
                                try {
                                    n = NumberFormat.getCurrencyInstance().parse(mPricing.get(receipt.getSku()));
                                } catch (ParseException e) {
                                    log.error("An error occurred while parsing price on PurchaseUpdatesAsynchTask");
                                    e.printStackTrace();
                                }
                            if (n != null)
                                price = n.floatValue();
                            switch(receipt.getItemType()) {
                                case ENTITLED:
                                    AmazonReceipt r = new AmazonReceipt(receipt.getItemType().toString(), null, null, receipt.getSku(), receipt.getPurchaseToken().replace("\n", ""), getAmazonCurrentUserId());
                                    SendReceipt sendReceipt = new SendReceipt(r.toJson(), Values.ReceiptType.ISSUE.getValue(), null, price, CURRENCY_CODE, null);
                                    List<SendReceipt> sendReceipts = new ArrayList<SendReceipt>();
                                    sendReceipts.add(sendReceipt);
                                    // Each receipt is restored on its own in a one-element list.
                                    // Issues go through restoreTransactions on this background
                                    // thread, while subscriptions use
                                    // executeRestoreTransactionsAsync.
                                    mReceiptManager.restoreTransactions("amazon", sendReceipts);
                                    break;
                                case SUBSCRIPTION:
                                    AmazonReceipt subscriptionReceipt = new AmazonReceipt(
                                            receipt.getItemType().toString(),
                                            Long.toString(receipt.getSubscriptionPeriod().getStartDate().getTime()),
                                            receipt.getSubscriptionPeriod().getEndDate()!=null ?
                                                     Long.toString(receipt.getSubscriptionPeriod().getEndDate().getTime())
                                                     : null, receipt.getSku(), receipt.getPurchaseToken().replace("\n", ""), getAmazonCurrentUserId());
                                    SendReceipt subscriptionSendReceipt = new SendReceipt(subscriptionReceipt.toJson(), Values.ReceiptType.SUBSCRIPTION.getValue(), null, price, CURRENCY_CODE, null);
                                    List<SendReceipt> subscriptionSendReceipts = new ArrayList<SendReceipt>();
                                    subscriptionSendReceipts.add(subscriptionSendReceipt);
                                    mReceiptManager.executeRestoreTransactionsAsync("amazon",subscriptionSendReceipts);
                                    break;
                            }
                        }

                        // Store the current offset; if more data is available,
                        // request the next page starting from it
                        Offset newOffset = purchaseUpdatesResponse.getOffset();
                        // Saved under the current user before the next page is requested, so
                        // getOffset resumes from here.
                        saveOffset(newOffset);
                        isMore = purchaseUpdatesResponse.isMore();
                        if (isMore)
                        {
                            log.verb("Initiating Another Purchase Updates with offset: " + newOffset.toString());
                            // The next page comes back through onPurchaseUpdatesResponse as a new
                            // task; the restore callback stays set until that chain ends.
                            PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
                        }
                        success = true;
                        break;

                    case FAILED:
                        success = false;
                        break;
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // With paging, only the last page, where isMore is false, or a failure completes the
            // restore. The callback is cleared so it runs at most once.
            if (!success || !isMore) {
                if (onRestoreTransactionCompleteCallback != null) {
                    onRestoreTransactionCompleteCallback.onRestoreTransactionComplete();
                }
                onRestoreTransactionCompleteCallback = null;
            }
        }
    }

    /**
     * One entry of the sandbox tester file; Jackson writes it through the getters. It also has a
     * no-argument constructor.
     */
    private class AmazonSandboxItem {
        String itemType;
        String price;
        String title;
        String description;
        String smallIconUrl;
        String subscriptionParent;

        public AmazonSandboxItem() {
        }

        public AmazonSandboxItem(String itemType, String price, String title, String description, String smallIconUrl, String subscriptionParent) {
            this.itemType = itemType;
            this.price = price;
            this.title = title;
            this.description = description;
            this.smallIconUrl = smallIconUrl;
            this.subscriptionParent = subscriptionParent;
        }

        public String getItemType() {
            return itemType;
        }

        public void setItemType(String itemType) {
            this.itemType = itemType;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getSmallIconUrl() {
            return smallIconUrl;
        }

        public void setSmallIconUrl(String smallIconUrl) {
            this.smallIconUrl = smallIconUrl;
        }

        public String getSubscriptionParent() {
            return subscriptionParent;
        }

        public void setSubscriptionParent(String subscriptionParent) {
            this.subscriptionParent = subscriptionParent;
        }
    }

    /**
     * Called when sandbox mode is active but the tester app is missing, so startup can be reported
     * as failed.
     */
    public interface OnSandboxNotWorkingListener {
        public void handle();
    }
}
