/*
 * Shows the splash layout while the app starts up, then hands over to the next screen. onCreate
 * may wipe app data when the stored version code is within a configured limit, then starts a chain
 * of callbacks. The advertising fetch leads to the catalog fetch. When purchasing is enabled, that
 * in turn starts the purchase manager and fills prices for all issues and subscriptions before
 * onCatalogReady runs. onCatalogReady requests the splash banner, launches the class returned by
 * onStartNextActivity and finishes this activity; the protected steps can be overridden by
 * subclasses.
 */
package com.selsaria.viewerplus.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.ads.BannerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VPSplashScreenActivity extends VPLifeCycleActivity implements
		VPTrackerSectionInterface {

	private static final Logger log = LoggerFactory
			.getLogger(VPSplashScreenActivity.class);

	/**
	 * Default for both the stored last version code and the configured purge limit; since -1 <=
	 * -1, a launch with no stored code and no configured limit still purges when the purge task is
	 * enabled.
	 */
	private static final int INVALID_APP_VERSION_CODE = -1;
	private static final String SHARED_PREFS_LAST_APP_VERSION_CODE = "lastVersionCode";
	/**
	 * Records the version code at which the last purge happened; written only when a purge
	 * actually runs.
	 */
	private static final String SHARED_PREFS_LAST_APP_VERSION_CODE_PURGE = "lastVersionCodePurge";
	/**
	 * Name of the private preferences file that holds the version codes written by
	 * tryPurgeAllApplicationData.
	 */
	private static final String SHARED_PREFS_CONTEXT = "updateTask.data";

	/**
	 * Both references are set in onCreate before any other method uses them; the asynchronous
	 * callbacks below read them later.
	 */
	protected VPApplication vpApplication;
	protected VPConfiguration vpConf;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate");

		setContentView(R.layout.activity_splashscreen);
		// The warning is informational only: startup continues offline and the fetches below run
		// anyway.
		if (!VPUtilities.isConnectionAvailable()) {
			VPToastUtils.showToastWithDuration(R.string.connection_not_available,
					Toast.LENGTH_LONG);
		}
		// Phones are locked to portrait; tablets keep whatever orientation otherwise applies.
		if (!VPUtilities.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Get a reference to the main app class
		this.vpApplication = VPApplication.getInstance();
		// Get a reference to the app configuration
		this.vpConf = vpApplication.getVPConfiguration();

		// Purge all application data
		this.tryPurgeAllApplicationData();

		// Enable logo top side
		if (this.vpConf.getBooleanForKey("publisherLogo.enable", false)) {
			// The publisher logo is only drawn when the configuration key is true; it defaults to
			// false, leaving the view as the layout defines it.
			ImageView pl_publisher = (ImageView) findViewById(R.id.logo_publisher);
			pl_publisher
					.setBackgroundResource(R.drawable.logo_splash_publisher);
		}

		// Track section open
		this.vpApplication.getVPTracker2().trackAppSectionOpen(VPAppSection.SPLASH);

		// Do some application work
		this.initApplication();
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.debug("onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		log.debug("onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		log.debug("onStop");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		log.debug("onConfigurationChanged");
	}

	/********************************************************************************
	 * Fetch advertising data, then go on with the catalog.
	 *******************************************************************************/
	protected void initApplication() {
		log.debug("fetching AdvertisingManager");
		// Only onFetchComplete continues startup, whatever its result flag says, so a failed
		// advertising fetch does not block the splash; onPrefetchComplete is ignored.
		this.vpApplication.getAdvertisingManager().fetch(
				new AdvertisingFetchCallback() {

					@Override
					public void onPrefetchComplete(boolean result) {
						// do nothing
					}

					@Override
					public void onFetchComplete(boolean result) {
						// go on with fetchCatalog
						fetchCatalog();
					}
				});
	}

	/********************************************************************************
	 * Retrieve Catalog data. Start the next activity only on complete.
	 *******************************************************************************/
	protected void fetchCatalog() {
		// Track App Preloading
		VPApplication.getInstance().getVPTracker2().trackAppPreload(VPTrackerInterface2.EventState.START);

		// Retrieve the whole catalog data
		this.vpApplication.getCatalogManager().fetchCatalog(
				new CatalogFetchCompleteListener() {

					@Override
					public void onFetchComplete(final ICatalog catalog,
							final DownloadResult downloadResult) {
						// downloadResult is not inspected, so every completed catalog fetch,
						// successful or not, ends in onCatalogReady.
						if (vpConf.isPurchasingEnabled()) {
							vpApplication.getPurchaseManager().startUp(VPSplashScreenActivity.this,
									new OnPurchaseManagerStartupFinished() {
										@Override
										public void onStartupFinished(boolean success) {
											// The startup success flag is only logged; prices are
											// requested either way.
											log.info("PurchaseManager startup finished with success: " + success);
											final String appId = vpApplication.getCatalogManager().getCurrentAppId();
											// The purchasable list is every issue of the current
											// app plus its subscriptions, passed to populatePrices
											// in one call.
											final List<? extends IPurchasableItem> items = catalog.getAllIssues(appId, false);
											final List<? extends IPurchasableItem> subs = catalog.getSubscriptions(appId);
											final List<IPurchasableItem> products = new ArrayList<IPurchasableItem>();
											products.addAll(items);
											products.addAll(subs);

											final IPurchaseManager pm = vpApplication.getPurchaseManager();
											// For the Samsung store, onCatalogReady waits for the
											// pricing broadcast; the receiver is registered before
											// populatePrices is called, and it unregisters itself
											// before continuing.
											if (pm.getStore().equals(VPConfiguration.Store.SAMSUNG)) {
												PricingUpdatedReceiver pricingUpdateReceiver = new PricingUpdatedReceiver() {
													@Override
													public void onPricingUpdated() {
														unregisterReceiver(VPSplashScreenActivity.this);
														onCatalogReady();
													}
												};
												pricingUpdateReceiver.registerReceiver(VPSplashScreenActivity.this);
												pm.populatePrices(products);
											} else {
												// For other stores, onCatalogReady follows
												// populatePrices straight away, without waiting for
												// any pricing callback.
												pm.populatePrices(products);
												onCatalogReady();
											}
										}
									});
						} else {
							onCatalogReady();
						}
					}
				});
	}

	protected void onCatalogReady() {
		// Closes the START preload event begun in fetchCatalog, asks for the splash banner if the
		// layout has one, then leaves the splash.
		log.info("onCatalogReady");

		// Track App Preloading End
		VPApplication.getInstance().getVPTracker2().trackAppPreload(VPTrackerInterface2.EventState.END);

		// Request banner for SplashPage if exists
		final BannerView bv = (BannerView)findViewById(R.id.banner_splash_page);
		// The banner view is optional; layouts without banner_splash_page skip the request.
		if (bv != null) {
			bv.requestBanner();
		}

		this.startNextActivity();
	}

	/********************************************************************************
	 * Start next activity
	 *******************************************************************************/
	protected void startNextActivity() {
		log.debug("startNextActivity");

		// Redirect to the Newsstand
		final Intent i = new Intent(VPSplashScreenActivity.this, onStartNextActivity());
		this.startActivity(i);

		// Finishing removes the splash from the back stack, so going back from the next screen
		// does not return here.
		this.finish();
	}

	protected Class<?> onStartNextActivity() {
		// Hook for subclasses to choose the destination; by default it is the newsstand activity
		// class from the app class loader.
		return vpApplication.getVPClassLoader().getNewsstandActivityClass();
	}

	@Override
	public VPAppSection getSectionName() {
		// Identifies this screen as SPLASH for the tracker section interface.
		return VPAppSection.SPLASH;
	}

	/*******************************************************************************************
	 * Purge all application data.
	 * Data is purged if and only if:
	 * <br/> 1 - the configuration has the filemanager.enablePurgeAppDataTask enabled!
	 * <br/> 2 - the application lastVersionCode is lower or equals filemanager.appVersionCodeLimitToPurge
	 *******************************************************************************************/
	protected synchronized void tryPurgeAllApplicationData() {
		// Runs in onCreate before the advertising and catalog fetches start. Example with purge
		// enabled and limit 15: stored code 12 gives 12 <= 15, so the cache, files, external cache
		// and external files folders are deleted; stored code 20 deletes nothing.
		log.debug("tryPurgeAllApplicationData");

		// Check configuration to determine if we have to purge application data
		final boolean enablePurgeApplicationData = this.vpConf
				.getBooleanForKey("filemanager.enablePurgeAppDataTask", false);

		// Get shared preferences
		final SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFS_CONTEXT,
				Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();

		final int currentAppVersionCode = VPUtilities.getAppVersionCode();
		/*
		 * If we have to check the app version code
		 */
		if (enablePurgeApplicationData) {
			// Get last version code and the purge limit
			final int previousAppVersionCode = sharedPreferences.getInt(SHARED_PREFS_LAST_APP_VERSION_CODE, INVALID_APP_VERSION_CODE);
			// The limit is the highest previous version whose data gets wiped; a missing key gives
			// -1, which only matches when no previous version code is stored.
			final int appVersionCodeLimitToPurge = this.vpConf.getIntForKey(
					"filemanager.appVersionCodeLimitToPurge", INVALID_APP_VERSION_CODE);

			log.debug("currentAppVersionCode: %d - previousAppVersionCode: %d - appVersionCodeLimitToPurge: %d",
					currentAppVersionCode, previousAppVersionCode, appVersionCodeLimitToPurge);
			// Purge only if the previous application version code is within the purge limit
			if (previousAppVersionCode <= appVersionCodeLimitToPurge) {
				log.debug("purge app data");

				// Get the application folders...
				final File dirCache = this.getCacheDir();
				final File dirFiles = this.getFilesDir();

				final File dirExternalCache = this.getExternalCacheDir();
				final File dirExternalFiles = this.getExternalFilesDir(null);

				// ...and clean them!
				FileManager.deleteRecursive(dirCache);
				FileManager.deleteRecursive(dirFiles);

				FileManager.deleteRecursive(dirExternalCache);
				FileManager.deleteRecursive(dirExternalFiles);

				// Update last purged version code
				editor.putInt(SHARED_PREFS_LAST_APP_VERSION_CODE_PURGE, currentAppVersionCode);
			} else {
				log.debug("nothing to purge... go ahead!");
			}
		} else {
			log.debug("... purge disabled!");
		}

		// Save current version code
		editor.putInt(SHARED_PREFS_LAST_APP_VERSION_CODE, currentAppVersionCode);
		// The current version code is stored on every launch, purged or not, so the next launch
		// compares against this version; commit writes synchronously before the splash continues.
		editor.commit();
	}

}
