/*
 * Records usage events and uploads them in batches to a tracking server. Each tracking call builds
 * an event and hands it to trackEvent, which queues punctual events at once and holds start events
 * in mOngoingEvents until the matching end event adds the duration. Every 20 seconds a shared
 * scheduler thread packs the queue into a timestamped ".events" file under the tracker directory.
 * It then starts a background task that obtains numeric app and device ids from the server if they
 * are missing, posts each file, and deletes a file only after an HTTP 200. Nothing runs, and every
 * public tracking method does nothing, unless "tracker.enabled2" is true in the configuration.
 */
package com.selsaria.viewerplus.core.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.networking.MyHttpClient;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpRequest.MyHttpRequestType;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerBannerAction;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerBannerType;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerEventCode;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerEventResult;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerExtraContentViewMode;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2.VPTrackerStore;
import com.selsaria.viewerplus.core.utils.VPFileUtils;
import com.selsaria.viewerplus.core.utils.VPStringUtilities;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VPTracker2 implements VPTrackerInterface2 {

	/**
	 * Header added to every registration and send request, carrying mIsStaging as the text "true"
	 * or "false".
	 */
	private static final String HEADER_PARAM_STAGING = "staging";

	protected Context mContext;
	
	/**
	 * SharedPreferences file holding the first-run flag and the last seen app version, read and
	 * written only by isFirstRun and isAppJustUpdated.
	 */
	private static final String PREFS_KEY = "tracker2PrefsKey";
	private static final String PREF_FIRST_RUN = "firstRun";
	private static final String PREF_APP_VERSION = "appVersion";

	/**
	 * Joined with mTrackerDir in the constructor to form mEventMainQueueCacheFile, whose path init
	 * logs.
	 */
	private static final String FILENAME_EVENTS_MAIN_QUEUE = "eventsMainQueue.queue";
	/**
	 * Queue size at which tryPackEvents packs even when not forced; with 100 events queued and
	 * forcePacking false it still packs.
	 */
	private static final int MAX_EVENT_QUEUE_SIZE = 100;
	/**
	 * Both the initial delay and the period of the send schedule, in milliseconds, so the first
	 * pack-and-send happens 20 seconds after init.
	 */
	private static final int TRY_TO_SEND_PACKS_FREQUENCY = 20000;

	private static final String POST_PARAM_APP_NAME = "name";
	private static final String POST_PARAM_APP_VERSION = "version";
	private static final String POST_PARAM_UID = "uid";
	private static final String POST_PARAM_MODEL = "model";
	private static final String POST_PARAM_MODEL_VERSION = "modelVersion";
	private static final String POST_PARAM_OPERATING_SYSTEM = "operatingSystem";
	private static final String POST_PARAM_OPERATING_SYSTEM_VERSION = "operatingSystemVersion";
	private static final String POST_PARAM_DATA = "data";

	/**
	 * Paths appended to mTrackerBaseURL to build each request URL.
	 */
	private static final String URL_REGISTER_APP_ACTION = "/registerApplication/";
	private static final String URL_REGISTER_DEVICE_ACTION = "/registerDevice/";
	/**
	 * Filled by String.format with the device id first and the app id second, so ids "12" and "34"
	 * give "/send/device/12/app/34/".
	 */
	private static final String URL_SEND_EVENTS_ACTION = "/send/device/%s/app/%s/";

	private static final Logger log = LoggerFactory.getLogger(VPTracker2.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);
	
	/**
	 * Static, so every instance's runnable shares this one thread and the runs never overlap.
	 */
	private final static ScheduledExecutorService mSendPacketsScheduler = Executors.newScheduledThreadPool(1);

	/**
	 * Packing runs before sending so the events queued up to this tick are already written to a
	 * file when the send task lists the files. The write finishes before the task is started.
	 */
	private final Runnable mSendPacketsRunnable = new Runnable() {
		public void run() {
			tryPackEvents(true);
			trySendEvents();
		}
	};

	// variables

	private boolean mTrackerEnabled;
	/**
	 * Read from configuration key "tracker.url2"; every request URL is this value followed by one
	 * of the action paths.
	 */
	private String mTrackerBaseURL;

	/**
	 * Sent as the "name" query parameter when registering the application.
	 */
	private String mAppName;
	/**
	 * Server-assigned ids, null until a registration response body passes the numeric check. No
	 * event file is sent while either one is null, and both appear in the send URL.
	 */
	private String mDeviceId;
	private String mAppId;
	/**
	 * True in dev mode or when "tracker.forceTest" is set; sent on every request as the staging
	 * header.
	 */
	private boolean mIsStaging;
	/**
	 * Updated each time a pack is made, and also used as the file name of that pack.
	 */
	private long mLastPackSendingTimestamp;

	private MyHttpClient mClient = new MyHttpClient(true);

	/**
	 * Hidden ".tracker" directory where packed ".events" files wait until a send succeeds.
	 */
	private File mTrackerDir;
	private File mEventMainQueueCacheFile;

	/**
	 * Kept so fetchAppIdAndDeviceId can check whether a fetch is still running before starting
	 * another.
	 */
	private AsyncTask<Void, Void, Void> mRequestDeviceIdAppIdTask;
	/**
	 * Kept so trySendEvents can skip a tick while an earlier send is still running.
	 */
	private AsyncTask<Void, Void, Void> mSendPacketsTask;

	/**
	 * Finished events waiting to be packed. Tracking calls add to it, and tryPackEvents drains it
	 * on the scheduler thread, so it is a concurrent queue.
	 */
	private ConcurrentLinkedQueue<VPTrackerEvent2> mEventMainQueue;
	/**
	 * Start events waiting for their end, keyed by event key. A second start with the same key
	 * replaces the first.
	 */
	private HashMap<String,VPTrackerEvent2> mOngoingEvents;
	/**
	 * At most one pending debounce timer per event code, used by trackEventWithTimer to cancel the
	 * earlier timer.
	 */
	private HashMap<VPTrackerEventCode, CountDownTimer> mTrackingTimers = new HashMap<VPTrackerEventCode, CountDownTimer>();

	// constructor
	
	public VPTracker2(Context context) {

		mContext = context;

		// The tracker directory lives under the app's external files directory.
		mTrackerDir = new File(mContext.getExternalFilesDir(null).getAbsolutePath(), ".tracker");
		mEventMainQueueCacheFile = new File(mTrackerDir, FILENAME_EVENTS_MAIN_QUEUE);

		VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
		// When this flag is false, init only logs and every tracking method returns without doing
		// anything.
		mTrackerEnabled = conf.getBooleanForKey("tracker.enabled2", false);
		mTrackerBaseURL = conf.getStringForKey("tracker.url2", null);
		mAppName = VPApplication.getInstance().getVPConfiguration().getAppId(); // XXX
																				// this
																				// is
																				// not
																				// the
																				// app
																				// name,
																				// just
																				// the
																				// id
																				// ;)
		mLastPackSendingTimestamp = System.currentTimeMillis();

		// Both collections are created before init, because init can already track install and
		// update events.
		mEventMainQueue = new ConcurrentLinkedQueue<VPTrackerEvent2>();
		mOngoingEvents = new HashMap<String,VPTrackerEvent2>();

		boolean forceTestMode = conf.getBooleanForKey("tracker.forceTest", false);
		// Staging is on when the application is in dev mode or when the configuration forces test
		// mode.
		mIsStaging = VPApplication.getInstance().isInDevMode || forceTestMode ? true : false;

		// Called last, because init reads every field set above.
		init();
	}
	
	private synchronized void init() {

		log.debug("Initializing...");

		// Every setup step, including the scheduler, is skipped when the tracker is disabled.
		if (mTrackerEnabled) {

			log.debug("TRACKER DIR: " + mTrackerDir.getAbsolutePath());
			log.debug("TRACKER QUEUE FILE : " + mEventMainQueueCacheFile.getAbsolutePath());
			log.debug("TRACKER ENDPOINT : " + mTrackerBaseURL);

			// mkdir creates only the last directory level, which is enough here because the
			// external files directory already exists.
			if (!mTrackerDir.exists()) { // verificare esistenza cartella delle
											// cache
				mTrackerDir.mkdir();
			}

			// Requests one coarse location fix.
			enableLocationManager();
			// Registers for connectivity changes so the ids are fetched again when a network comes
			// back.
			enableNetworkListener();

			// Logs only; packed files already on disk are picked up by the send task when it lists
			// the directory.
			restoreState();

			// The fetch is asynchronous, so the ids may still be null on the first scheduled send,
			// which then tries to register by itself.
			fetchAppIdAndDeviceId();

			// On a fresh install isFirstRun returns true, and isAppJustUpdated only stores the
			// current version and returns false. A new install is therefore never also reported as
			// an update.
			if (isFirstRun(mContext)) {
				trackAppInstall();
			}

			if (isAppJustUpdated(mContext)) {
				trackAppUpdate();
			}

			// Each call adds one more periodic run to the shared scheduler: first after 20
			// seconds, then every 20 seconds.
			mSendPacketsScheduler.scheduleAtFixedRate(mSendPacketsRunnable, TRY_TO_SEND_PACKS_FREQUENCY, TRY_TO_SEND_PACKS_FREQUENCY, TimeUnit.MILLISECONDS);

			log.debug("Initialized!");
		}
		else {
			log.debug("...disabled!");			
		}
	}

	// special events

	private static boolean isFirstRun(Context context) {
		// The flag defaults to true when absent and is then written as false. Only the first call
		// ever made on a device returns true, until the app data is cleared.
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		boolean isFirstRun = false;
		if (sharedPrefs.getBoolean(PREF_FIRST_RUN, true) == true) {
			// Uses commit, which writes synchronously, so the flag is stored before the install
			// event is tracked.
			sharedPrefs.edit().putBoolean(PREF_FIRST_RUN, false).commit();
			isFirstRun = true;
		}
		return isFirstRun;
	}

	/**
	 * Compares the stored version name with the current one. For example, stored "1.2" and current
	 * "1.3" stores "1.3" and returns true, and the next launch finds them equal and returns false.
	 */
	private static boolean isAppJustUpdated(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		boolean isAppUpdated = false;
		String appVersion = sharedPrefs.getString(PREF_APP_VERSION, null);
		// No stored version means this is the first launch; it counts as an install, not an
		// update.
		if (appVersion == null) {
			// remember the current version so later updates can be detected
			sharedPrefs.edit().putString(PREF_APP_VERSION, VPUtilities.getAppVersionName()).commit();
		} else if (!appVersion.equals(VPUtilities.getAppVersionName())) {
			sharedPrefs.edit().putString(PREF_APP_VERSION, VPUtilities.getAppVersionName()).commit();
			isAppUpdated = true;
		}
		return isAppUpdated;
	}

	private void enableNetworkListener() {

		// Instance state such as firstCall lives in this anonymous receiver, registered once per
		// init.
		BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

			boolean firstCall = true;

			@Override
			public void onReceive(final Context context, final Intent intent) {
				// The first delivery is ignored. For this sticky broadcast, that delivery reports
				// the state current at registration rather than a change.
				if (firstCall) {
					// do nothing, first call
					firstCall = false;
				} else {
					ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					// getActiveNetworkInfo returns null when no network is active, and that case
					// is ignored.
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
					if (networkInfo != null) {
						State networkState = networkInfo.getState();
						log.info("NetworkState changed: " + networkState);
						// Only a change to CONNECTED triggers a refetch; disconnecting and other
						// states are just logged.
						if (networkState.compareTo(State.CONNECTED) == 0) {
							onConnectivityChange();
						}
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(networkStateReceiver, filter);
	}

	/**
	 * fetchAppIdAndDeviceId returns without doing anything when both ids are already known or a
	 * fetch is running, so repeated reconnects are cheap.
	 */
	private void onConnectivityChange() {

		fetchAppIdAndDeviceId();

	}

	private void enableLocationManager() {

		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

		// Every callback only logs, so the location received is not stored.
		LocationListener locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				log.debug("onLocationChanged");
				// TODO: implement me!
			}

			public void onProviderEnabled(String provider) {
				log.debug("onProviderEnabled");
			}

			public void onProviderDisabled(String provider) {
				log.debug("onProviderDisabled");
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				log.debug("onStatusChanged");
			}
		};

		log.debug("provider " + locationManager.getProviders(true).toString());

		try {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			// With enabledOnly true this returns only an enabled provider, or null when there is
			// none.
			String provider = locationManager.getBestProvider(criteria, true);

			// A single update, delivered on the looper of the calling thread. A null provider or a
			// missing location permission throws, and the catch below only logs it.
			locationManager.requestSingleUpdate(provider, locationListener, Looper.myLooper());
		} catch (Exception e) {
			log.warn("Cannot request location updates!");
		}
	}

	// tracker logic

	protected void trackEvent(VPTrackerEvent2 event) {
		if (mTrackerEnabled) {
			switch (event.getState()) {
			case START:
				trackEventStart(event);
				break;
			case END:
				trackEventEnd(event);
				break;
			case PUNCTUAL:
				trackEventPunctual(event);
				break;
			default:
				break;
			}
		}
	}

	private void trackEventPunctual(VPTrackerEvent2 event) {
		log.debug("trackEventPunctual: " + event);
		mEventMainQueue.add(event);
	}

	private void trackEventStart(VPTrackerEvent2 event) {
		log.debug("trackEventStart: " + event);
		// The event stays here until an END with the same key arrives. A START that never gets its
		// END is never packed or sent.
		mOngoingEvents.put(event.getKey(), event);
	}

	private void trackEventEnd(VPTrackerEvent2 eventEnd) {
		String eventKey = eventEnd.getKey();
		// remove both looks up the start and clears it, so a second END with the same key finds
		// nothing.
		VPTrackerEvent2 eventStart = mOngoingEvents.remove(eventKey);
		if (eventStart != null) {
			// The duration is the difference of the two timestamps; a start at 1000 and an end at
			// 4500 give 3500. The start event, not the end, is what gets queued.
			long duration = eventEnd.mTimestamp - eventStart.mTimestamp;
			eventStart.setDuration(duration);
			VPTrackerEventResult eventEndResult = eventEnd.getResult();
			// The result is copied from the end only when the end has one, so a result set at
			// start survives an end without one.
			if (eventEndResult != null) {
				eventStart.setResult(eventEndResult);
			}
			mEventMainQueue.add(eventStart);
			log.debug("trackEventEnd" + eventStart);
		} else {
			// An END without a matching START is dropped after this warning.
			log.warn("trackEventEnd -> Cannot find related start event!");
		}
	}

	/**
	 * Only one delayed event per event code can be pending. A new call cancels the previous timer
	 * of its code, so that event is never tracked. This debounces rapid page changes and search
	 * terms, each on its own.
	 */
	private void trackEventWithTimer(final VPTrackerEvent2 event, final int delayInMillis) {

		// The event is not tracked here; it is tracked only when its timer finishes without being
		// cancelled.
		log.debug("trackEventWithTimer: " + event);

		final VPTrackerEventCode code = event.getCode();
		CountDownTimer pending = mTrackingTimers.get(code);
		if (pending != null) {
			pending.cancel();
		}

		// The tick interval equals the total delay, so the timer has no useful ticks and only
		// onFinish matters.
		CountDownTimer timer = new CountDownTimer(delayInMillis, delayInMillis) {

			@Override
			public void onTick(long millisUntilFinished) {
				// do nothing!
			}

			@Override
			public void onFinish() {
				// Only START and PUNCTUAL states are handled, so an END event passed here is never
				// tracked.
				if (event.getState() == EventState.START) {
					trackEventStart(event);
				} else if (event.getState() == EventState.PUNCTUAL) {
					trackEventPunctual(event);
				}
				// Removing the entry keeps the map holding only timers that are still pending.
				mTrackingTimers.remove(code);
			}

		};
		mTrackingTimers.put(code, timer);
		timer.start();
	}

	/**
	 * 
	 * void -> check if there are enough events to schedule them for sending
	 */
	private void tryPackEvents(boolean forcePacking) {

		if (mTrackerEnabled) {

			// The size is read once, and the loop below polls at most that many events. Events
			// added while packing wait for the next pack.
			int eventQueueSize = mEventMainQueue.size();

			log.info("tryPackEvents: there are %d events in queue", eventQueueSize);
			
			// A run with 0 events does nothing. With 5 events it packs only when forced, and with
			// 100 or more it always packs.
			if (eventQueueSize >= MAX_EVENT_QUEUE_SIZE || (eventQueueSize > 0 && forcePacking)) {

				log.debug("Starting pack events...");

				// Set before writing because it also becomes the pack's file name.
				mLastPackSendingTimestamp = System.currentTimeMillis();

				String eventsPackData = "";

				for (int i = 0; i < eventQueueSize; i++) {
					VPTrackerEvent2 event = mEventMainQueue.poll();
					if (event != null) {
						// Each event's text is appended in queue order into one payload string.
						eventsPackData += event.getDataToString();
					} else {
						// A null from poll means another consumer emptied the queue first, so
						// packing stops with what was collected.
						log.warn("WARNING: event queue seems to be empty... STOP PACKAGING EVENTS!");
						break;
					}
				}

				if (!eventsPackData.isEmpty()) {
					// Removes the last character of the joined string, the trailing character
					// after the last event's data.
					eventsPackData = eventsPackData.substring(0, eventsPackData.length() - 1);
				}

				if (!eventsPackData.isEmpty()) {

					// The file is named after the pack time in milliseconds followed by ".events",
					// the suffix the send task looks for.
					File eventsFile = new File(mTrackerDir, mLastPackSendingTimestamp + ".events");

					log.debug("write events in file: " + eventsFile.getAbsolutePath());

					VPUtilities.writeStringToFile(eventsPackData, eventsFile);
				}
			}
		}
	}

	/**
	 * void -> try to send events if there is at least one pack ready to be
	 * sent.
	 */
	private void trySendEvents() {

		if (mTrackerEnabled) {
			// Only one send task runs at a time. While one is running, this tick sends nothing and
			// the files stay for a later tick.
			if (mSendPacketsTask == null || mSendPacketsTask.getStatus() != AsyncTask.Status.RUNNING) {
				log.debug("trySendEventsPacks");
				mSendPacketsTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						
						// Registers inline on the background thread when either id is missing, the
						// same app-then-device order as fetchAppIdAndDeviceId.
						if ( mDeviceId == null || mAppId == null ) {
							
							log.debug("Execute appId Request");
							
							MyHttpRequest appIdRequest = buildAppIdRequest();							
							MyHttpResponse appIdResponse = mClient.executeRequest(appIdRequest);							
							handleAppIdResponse(appIdRequest, appIdResponse);
							
							log.debug("Execute deviceId Request");
							
							MyHttpRequest deviceIdRequest = buildDeviceIdRequest();
							MyHttpResponse deviceIdResponse = mClient.executeRequest(deviceIdRequest);
							handleDeviceIdResponse(deviceIdRequest, deviceIdResponse);
						}
						
						// If registration still failed, every file is left on disk and sending is
						// tried again at the next tick.
						if (mDeviceId == null || mAppId == null) {
							// unable to send events, delay if to the next
							// trySendEvents iteration
							return null;
						}
						
						// Collects the packed files ending in ".events" from the tracker
						// directory.
						List<File> eventFiles = VPFileUtils.getListFiles(mTrackerDir, ".events", true, false);

						log.debug("There are %d event files to send", eventFiles.size());
						log.debug("Ongoing events: "+mOngoingEvents.size());

						for (File eventFile : eventFiles) {

							log.debug("Execute send events Request");
							
							String eventFileData = VPUtilities.readStringFromFile(mContext, eventFile);
							
							log.debug("Data to send: "+eventFileData);
							
							MyHttpRequest sendEventsRequest = buildSendEventsRequest(eventFileData);

							MyHttpResponse sendEventsResponse = mClient.executeRequest(sendEventsRequest);

							// Only status 200 counts as delivered. A null response or any other
							// status keeps the file so it is resent on a later run.
							if (sendEventsResponse != null && sendEventsResponse.getStatusLine().getStatusCode() == 200) {
								log.debug("sendEventsPack request success!");
								// Deleting after a successful send keeps the same pack from being
								// sent twice.
								eventFile.delete();
							} else {
								log.warn("sendEventsPack request fail!");
								// evento viene lasciato sul filesystem e sara
								// pronto per la prossima volta... finche non va
								// o l applicazione viene disinstallata ;)
							}
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// do nothing...
					}
				}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
		}
	}

	// trackerId and appId

	protected void fetchAppIdAndDeviceId() {

		// Starts nothing while a fetch is running or once both ids are known.
		if (mRequestDeviceIdAppIdTask == null || mRequestDeviceIdAppIdTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (mDeviceId == null || mAppId == null) {

				mRequestDeviceIdAppIdTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						// do nothing...
					}

					@Override
					protected Void doInBackground(Void... params) {

						// The app id is requested before the device id. A failed request leaves
						// its field as it was, and the next fetch or send retries both.
						log.debug("Execute appId Request");
						
						MyHttpRequest appIdRequest = buildAppIdRequest();							
						MyHttpResponse appIdResponse = mClient.executeRequest(appIdRequest);							
						handleAppIdResponse(appIdRequest, appIdResponse);
						
						log.debug("Execute deviceId Request");
						
						MyHttpRequest deviceIdRequest = buildDeviceIdRequest();
						MyHttpResponse deviceIdResponse = mClient.executeRequest(deviceIdRequest);
						handleDeviceIdResponse(deviceIdRequest, deviceIdResponse);

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// do nothing...
					}

				}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
		}
	}

	private MyHttpRequest buildAppIdRequest() {

		// The URL is the configured base followed by "/registerApplication/"; the app id and
		// version go in the query string.
		String appIdRequestUrl = mTrackerBaseURL + URL_REGISTER_APP_ACTION;

		MyHttpRequest appIdRequest = MyHttpRequest.getNewInstance(appIdRequestUrl, MyHttpRequestType.POST);
		appIdRequest.addQueryStringParam(POST_PARAM_APP_NAME, mAppName);
		appIdRequest.addQueryStringParam(POST_PARAM_APP_VERSION, VPUtilities.getAppVersionName());
		appIdRequest.addHeaderParam(HEADER_PARAM_STAGING, String.valueOf(mIsStaging)); 
		
		return appIdRequest;
	}

	protected void handleAppIdResponse(MyHttpRequest request, MyHttpResponse httpResponse) {
		if (httpResponse != null) {			
			String responseString = httpResponse.getResponseBodyToString();
			log.info("fetchAppId Raw response: " + responseString);
			// Only an all-numeric body is taken as the id, e.g. "42"; any other body leaves mAppId
			// unchanged.
			if (VPStringUtilities.isNumeric(responseString)) {
				mAppId = responseString;
			}
		}
	}

	private MyHttpRequest buildDeviceIdRequest() {

		String deviceIdRequestUrl = mTrackerBaseURL + URL_REGISTER_DEVICE_ACTION;

		MyHttpRequest deviceIdRequest = MyHttpRequest.getNewInstance(deviceIdRequestUrl, MyHttpRequestType.POST);
		deviceIdRequest.addQueryStringParam(POST_PARAM_UID, VPUtilities.getAndroidDeviceId());
		deviceIdRequest.addQueryStringParam(POST_PARAM_MODEL, VPUtilities.getDeviceModel());
		// The model version is always sent as an empty value.
		deviceIdRequest.addQueryStringParam(POST_PARAM_MODEL_VERSION, "");
		deviceIdRequest.addQueryStringParam(POST_PARAM_OPERATING_SYSTEM, VPUtilities.getOSType());
		deviceIdRequest.addQueryStringParam(POST_PARAM_OPERATING_SYSTEM_VERSION, VPUtilities.getOSVersion()); 
		deviceIdRequest.addHeaderParam(HEADER_PARAM_STAGING, String.valueOf(mIsStaging));		
		return deviceIdRequest;
	}

	protected void handleDeviceIdResponse(MyHttpRequest request, MyHttpResponse httpResponse) {
		if (httpResponse != null) {	
			String responseString = httpResponse.getResponseBodyToString();
			log.info("fetchDeviceId Raw response: " + responseString);
			// Like the app id, the device id is set only from a numeric body, so an error body
			// never replaces a known id.
			if (VPStringUtilities.isNumeric(responseString)) {
				mDeviceId = responseString;
			}
		}
	}

	private MyHttpRequest buildSendEventsRequest(String payload) {

		// Called only after both ids are non-null, since they are formatted into the path.
		String action = String.format(URL_SEND_EVENTS_ACTION, mDeviceId, mAppId);
		
		String sendEventsRequestUrl = mTrackerBaseURL + action;

		MyHttpRequest sendEventsRequest = MyHttpRequest.getNewInstance(sendEventsRequestUrl, MyHttpRequestType.POST);
		// The packed events go as the POST parameter "data"; the registration requests use
		// query-string parameters instead.
		sendEventsRequest.addPostParam(POST_PARAM_DATA, payload);
		sendEventsRequest.addHeaderParam(HEADER_PARAM_STAGING, String.valueOf(mIsStaging));
				
		return sendEventsRequest;
	}

	// getters

	public String getAppId() {
		return mAppId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	// interface

	@Override
	public synchronized void persistState() {

		if (mTrackerEnabled) {

			log.info("persistState");

			tryPackEvents(true);
		}
	}

	@Override
	public void restoreState() {

		if (mTrackerEnabled) {

			log.info("restoreState");
		}
	}

	@Override
	public void trackAppInstall() {

		if (mTrackerEnabled) {

			log.debug("trackAppInstall");

			// A punctual event is queued at once without device status, because isFirstRun allows
			// it only once per install.
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_INSTALL, EventState.PUNCTUAL);			
			trackEvent(event);
		}
	}

	@Override
	public void trackAppUpdate() {

		if (mTrackerEnabled) {
			
			log.debug("trackAppUpdate");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_UPDATE, EventState.PUNCTUAL);			
			trackEvent(event);
		}
	}

	@Override
	public void trackAppOpen() {
		
		if (mTrackerEnabled) {			
			
			log.debug("trackAppOpen");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_OPEN, EventState.PUNCTUAL);
			// Adds the device status fields to the event before it is queued.
			event.setDeviceStatus();
			
			trackEvent(event);
		}		
	}

	@Override
	public void trackAppBackground() {
		
		if (mTrackerEnabled) {			
			log.debug("trackAppBackground");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_BACKGROUND, EventState.PUNCTUAL);
			event.setDeviceStatus();
			
			trackEvent(event);
		}
	}

	@Override
	public void trackAppForeground(EventState eventState) {
		
		if (mTrackerEnabled) {			
			log.debug("trackAppForeground");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_FOREGROUND, eventState);			
			event.setDeviceStatus();
			
			trackEvent(event);
		}
	}

	@Override
	public void trackDeviceRotation(VPAppSection section, ICatalogItem issue) {
		
		if (mTrackerEnabled) {			
			log.debug("trackDeviceRotation");
			
			// The issue must be non-null, since its magazine and issue ids are read.
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_ROTATION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setMagazine(issue.getMagazineId());
			event.setIssue(issue.getId());
			
			trackEvent(event);
		}
	}

	@Override
	public void trackAppSectionOpen(VPAppSection appSection) {
		
		if (mTrackerEnabled) {
			
			log.debug("trackAppSectionOpen: "+appSection);
			
			// Fields that do not apply to this overload are set explicitly to blank or null
			// values.
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_SECTION_OPEN, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			event.setAppSectionSource(null);
			event.setMagazine("");
			event.setIssue(null);
			event.setPage(null);
			event.setIssueSection("");
			event.setArticleData("", "");
			
			trackEvent(event);
		}
	}

	@Override
	public void trackAppSectionOpen(VPAppSection appSection, ICatalogItem issue) {
		
		if (mTrackerEnabled) {
			
			log.debug("trackAppSectionOpen: "+appSection);
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_SECTION_OPEN, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			event.setAppSectionSource(null);
			event.setMagazine(issue.getMagazineId());
			event.setIssue(issue.getId());
			event.setPage(null);
			event.setIssueSection("");
			event.setArticleData("", "");
			
			trackEvent(event);
		}
	}

	@Override
	public void trackAppSectionOpen(VPAppSection appSection, ICatalogItem issue, IPage page) {
		
		if (mTrackerEnabled) {
			
			log.debug("trackAppSectionOpen: "+appSection);
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_SECTION_OPEN, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(appSection);
			event.setAppSectionSource(null);
			event.setMagazine(issue.getMagazineId());
			// The issue id is taken from the page, not from the catalog item; only the magazine
			// comes from the item.
			event.setIssue(page.getIssueId());
			event.setPage(page.getId());
			event.setIssueSection("");
			event.setArticleData("", "");
			
			trackEvent(event);
		}
	}

	@Override
	public void trackAppSectionOpen(VPAppSection appSection, ICatalogItem issue, IPage page, IArticle article) {
		if (mTrackerEnabled) {
		}
	}

	@Override
	public void trackAppSectionOpen(VPAppSection appSection, ICatalogItem issue, IPage page, IExtra extra) {
		
		if (mTrackerEnabled) {
			
		}
	}
	
	@Override
	public void trackAppPreload(EventState type) {
		if (mTrackerEnabled) {
			log.debug("trackAppSectionOpen");
			
			// The caller's state is used, so START and END pairs measure preload time.
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.APP_PRELOAD, type);
			event.setDeviceStatus();
			
			trackEvent(event);
		}
	}

	@Override
	public void trackTrayOpen(VPAppSection section, EventState type) {
		if (mTrackerEnabled) {
			
			log.debug("trackTrayOpen");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.TRAY_OPEN, type);
			event.setAppSection(section);
			event.setDeviceStatus();
			
			trackEvent(event);
		}
	}

	@Override
	public void trackTrayItemInteraction(VPAppSection section, String key) {
		if (mTrackerEnabled) {
			log.debug("trackTrayItemInteraction");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.TRAY_ITEM_INTERACTION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			// The tray item is recorded through its key.
			event.setItemData(key);
			
			trackEvent(event);
		}
	}

	@Override
	public void trackNewsstandPanelSelection(ICatalogKey key) {
		if (mTrackerEnabled) {
		}
	}

	@Override
	public void trackNewsstandPanelIssueSelection(ICatalogItem item) {
		if (mTrackerEnabled) {
			log.debug("trackNewsstandPanelIssueSelection");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.CATALOG_PANEL_ISSUE_SELECTION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setMagazine(item.getMagazineId());
			event.setIssue(item.getId());
			
			trackEvent(event);
		}
	}

	@Override
	public void trackNewsstandPanelItemInteraction(ICatalogKey sectionKey, ICatalogSectionItem item) {
		if (mTrackerEnabled) {
		}
	}

	@Override
	public void trackCatalogUpdate(VPAppSection section, VPTrackerEventResult result, EventState type) {

		if (mTrackerEnabled) {

			log.debug("trackCatalogUpdate");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.CATALOG_UPDATE, type);
			event.setAppSection(section);
			event.setDeviceStatus();
			// A null result leaves the event's result as created, so an END without a result keeps
			// the one its START had.
			if(result != null){
				event.setResult(result);
			}
			
			trackEvent(event);
		}
	}

	@Override
	public void trackUserLogin(boolean success, String username) {
		if (mTrackerEnabled) {
			log.debug("trackUserLogin");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.USER_LOGIN, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(VPAppSection.LOGIN);
			// The boolean becomes SUCCESS or FAIL, and the username is stored as the event text.
			event.setResult(success?VPTrackerEventResult.SUCCESS: VPTrackerEventResult.FAIL);
			event.setText(username);
			
			trackEvent(event);
		}
	}

	@Override
	public void trackUserRegistration() {
		if (mTrackerEnabled) {
			log.debug("trackUserRegistration");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.USER_REGISTRATION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(VPAppSection.LOGIN);
			
			trackEvent(event);
		}
	}

	@Override
	public void trackUserAccountEdit(boolean success) {
		if (mTrackerEnabled) {
			log.debug("trackUserAccountEdit");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.USER_ACCOUNT_EDIT, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(VPAppSection.LOGIN);
			event.setResult(success?VPTrackerEventResult.SUCCESS: VPTrackerEventResult.FAIL);
			
			trackEvent(event);
		}
	}

	@Override
	public void trackIssueBaseDownload(VPAppSection section, ICatalogItem item, VPTrackerEventResult result, EventState type) {
		if (mTrackerEnabled) {
			log.debug("trackIssueBaseDownload");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_BASE_DOWNLOAD, type);
			event.setDeviceStatus();
			event.setAppSection(section);
			event.setMagazine(item.getMagazineId());
			event.setIssue(item.getId());
			if(result != null){
				event.setResult(result);
			}
			
			trackEvent(event);
		}
	}

	@Override
	public void trackIssuePageDownload(ICatalogItem issue, IPage page, VPTrackerEventResult result, 
			EventState eventState) {
		if (mTrackerEnabled) {
			log.debug("trackIssuePageDownload");

			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_PROGRESSIVE_PAGE_DOWNLOAD, eventState);
			event.setDeviceStatus();
			event.setMagazine(issue.getMagazineId());
			event.setIssue(page.getIssueId());
			event.setPage(page.getId());
			if(result != null){
				event.setResult(result);
			}
			
			trackEvent(event);
		}
	}

	@Override
	public void trackIssueDownloadFull( ICatalogItem item, EventState type) {
		if (mTrackerEnabled) {
		}
		
	}

	@Override
	public void trackIssueDeletion(VPAppSection section, ICatalogItem item) {
		
		if (mTrackerEnabled) {

			log.debug("trackIssueDeletion");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_DELETION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(section);
			event.setMagazine(item.getMagazineId());
			event.setIssue(item.getId());
			
			trackEvent(event);
		}
	}

	@Override
	public void trackPurchaseIssue(VPAppSection section, String transactionId, String sku, ICatalogItem item, 
			Float amount,	String currency, VPTrackerStore store, VPTrackerEventResult result) {
		if (mTrackerEnabled) {
			
			log.debug("trackPurchaseIssue");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PURCHASE_ISSUE, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(section);
			event.setMagazine(item.getMagazineId());
			event.setIssue(item.getId());
			// The amount is turned into text, so a null amount is sent as the text "null".
			event.setPurchaseData(sku, String.valueOf(amount), currency, store);
			event.setResult(result);
			trackEvent(event);
		}
	}

	@Override
	public void trackPurchaseSubscription(VPAppSection section, String transactionId, String sku, 
			Float amount, String currency, VPTrackerStore store, VPTrackerEventResult result) {
		if (mTrackerEnabled) {
			log.debug("trackPurchaseSubscription");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PURCHASE_SUBSCRIPTION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(section);
			event.setPurchaseData(sku, String.valueOf(amount), currency, store);
			event.setResult(result);
			trackEvent(event);
		}
	}

	@Override
	public void trackPurchasesRestore(VPAppSection section) {
		if (mTrackerEnabled) {
			log.debug("trackPurchasesRestore");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PURCHASES_RESTORE, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(section);
			trackEvent(event);
		}
	}

	@Override
	public void trackCouponActivation(VPAppSection section, String coupon, VPTrackerEventResult result) {
		if (mTrackerEnabled) {
			log.debug("trackCouponActivation");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.COUPON_ACTIVATION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(section);
			event.setCoupon(coupon);
			event.setResult(result);
			trackEvent(event);
		}
	}

	@Override
	public void trackIssueAction(ICatalogItem issue, IssueAction issueAction) {
		if (mTrackerEnabled) {
			log.debug("trackIssueAction " + issueAction);
		}
	}

	@Override
	public void trackIssueView(VPAppSection section, ICatalogItem item, String firstPagePosition, EventState type) {
		if (mTrackerEnabled) {
			
			// A null item tracks nothing.
			if (item != null) {
				
				log.debug("trackIssueView");
				
				VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_VIEW, type);
				event.setDeviceStatus();
				event.setAppSection(section);
				event.setMagazine(item.getMagazineId());
				event.setIssue(item.getId());
				
				trackEvent(event);
			}
		}
	}

	@Override
	public void trackPageView(VPAppSection section, ICatalogItem item, IPage page, EventState type) {
		if (mTrackerEnabled) {
			if (item != null) {
				
				log.debug("trackPageView");
				
				VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_VIEW, type);
				event.setDeviceStatus();
				event.setAppSection(section);
				event.setMagazine(item.getMagazineId());
				// The page must be non-null, since its issue and page ids are read even though
				// only the item is checked.
				event.setIssue(page.getIssueId());
				event.setPage(page.getId());
				
				// A START is delayed 2000 ms under the PAGE_VIEW code, so turning to another page
				// within 2 seconds cancels the earlier page's start. An END arriving before its
				// start is registered finds no match and is only logged.
				if(type == EventState.START){
					trackEventWithTimer(event, 2000); //TODO: move this to static constant or to server side configuration
				}
				else{
					trackEvent(event);
				}
			}
		}
	}

	@Override
	public void trackExtraContentView(ICatalogItem issue, IExtra extra, EventState type) {

		if (mTrackerEnabled) {

			log.debug("trackExtraContentView");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.EXTRA_CONTENT_VIEW, type);
			event.setDeviceStatus();
			event.setAppSection(VPAppSection.VIEWER);
			event.setMagazine(issue.getMagazineId());
			event.setIssue(issue.getId());
			event.setPage(extra.getPageId());
			
			// Maps the extra's view mode text to the tracker enum. Any text not listed, such as
			// "popup", stays UNKNOW. The view mode must be non-null, since equals is called on it.
			String extraViewMode = extra.getViewMode();
			VPTrackerExtraContentViewMode trackerExtraViewMode = VPTrackerExtraContentViewMode.UNKNOW;
			if(extraViewMode.equals("icon")){
				trackerExtraViewMode = VPTrackerExtraContentViewMode.ICON;
			}
			else if(extraViewMode.equals("background")){
				trackerExtraViewMode = VPTrackerExtraContentViewMode.BACKGROUND;
			}
			else if(extraViewMode.equals("clear")){
				trackerExtraViewMode = VPTrackerExtraContentViewMode.CLEAR;
				
			}
			else if(extraViewMode.equals("inplace")){
				trackerExtraViewMode = VPTrackerExtraContentViewMode.IN_PLACE;
				
			}
			else if(extraViewMode.equals("thumbnail")){
				trackerExtraViewMode = VPTrackerExtraContentViewMode.THUMBNAIL;
				
			}
			
			event.setExtraData(extra.getAreaId(), trackerExtraViewMode);
			
			if(type == EventState.PUNCTUAL){
				// A punctual view has no duration, so it is set to an empty string.
				event.setDuration("");
			}
			
			trackEvent(event);
		}
	}

	@Override
	public void trackExtraContentItemView(ICatalogItem issue, IExtra extra, int position) {

		if (mTrackerEnabled) {

			log.debug("trackExtraContentItemView");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.EXTRA_CONTENT_ITEM_VIEW, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(VPAppSection.VIEWER);
			event.setMagazine(issue.getMagazineId());
			event.setIssue(issue.getId());
			event.setPage(extra.getPageId());
			
			String extraViewMode = extra.getViewMode();
			VPTrackerExtraContentViewMode trackerExtraViewMode = VPTrackerExtraContentViewMode.UNKNOW;
			if(extraViewMode.equals("icon")){
				trackerExtraViewMode = VPTrackerExtraContentViewMode.ICON;
			}
			else if(extraViewMode.equals("background")){
				trackerExtraViewMode = VPTrackerExtraContentViewMode.BACKGROUND;
			}
			else if(extraViewMode.equals("clear")){
				trackerExtraViewMode = VPTrackerExtraContentViewMode.CLEAR;
				
			}
			else if(extraViewMode.equals("inplace")){
				trackerExtraViewMode = VPTrackerExtraContentViewMode.IN_PLACE;
				
			}
			else if(extraViewMode.equals("thumbnail")){
				trackerExtraViewMode = VPTrackerExtraContentViewMode.THUMBNAIL;
				
			}
			
			// Same mapping as trackExtraContentView, but the item's position within the extra is
			// also recorded.
			event.setExtraData(extra.getAreaId(), position, trackerExtraViewMode);
			
			trackEvent(event);
		}
	}

	@Override
	public void trackIssueTextSearch(ICatalogItem item, String term, int delay) {
		if (mTrackerEnabled) {

			log.debug("trackIssueTextSearch");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_TEXT_SEARCH, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setIssue(item.getId());			
			event.setText(term);
			
			// Debounced under the ISSUE_TEXT_SEARCH code with the caller's delay. With a delay of
			// 1000, typing "ca" at 0 ms and "cat" at 300 ms cancels "ca" and tracks only "cat" at
			// 1300 ms.
			trackEventWithTimer(event,delay);

		}
	}

	@Override
	public void trackIssueNavigation() {
		
		if (mTrackerEnabled) {
			log.debug("");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.ISSUE_NAVIGATION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			
			trackEvent(event);
		}
	}

	@Override
	public void trackViewerToolInteraction(ICatalogItem item, ViewerTool viewerTool) {
		if (mTrackerEnabled) {
		}
	}

	@Override
	public void trackPageZoom(ICatalogItem item, IPage page) {
		
		if (mTrackerEnabled) {
			log.debug("");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_ZOOM, EventState.PUNCTUAL);
			event.setDeviceStatus();
			
			trackEvent(event);
		}
	}

	@Override
	public void trackPageBookmark(ICatalogItem item, IPage page, boolean toSet) {
		
		if (mTrackerEnabled) {

			log.debug("trackPageBookmark");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_BOOKMARK, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setMagazine(item.getMagazineId());
			event.setIssue(page.getIssueId());
			event.setPage(page.getId());
			// Records whether the bookmark was set (true) or removed (false).
			event.setToggle(toSet);
			
			trackEvent(event);
		}
	}

	@Override
	public void trackPageBind(ICatalogItem item, IPage page, boolean toSet) {
		
		if (mTrackerEnabled) {

			log.debug("trackPageBind");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_BIND, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setMagazine(item.getMagazineId());
			event.setIssue(page.getIssueId());
			event.setPage(page.getId());
			// Records whether the bind was set (true) or removed (false).
			event.setToggle(toSet);
			
			trackEvent(event);
		}
	}

	@Override
	public void trackPageMarkerSession(ICatalogItem issue, IPage page, EventState type) {
		
		if (mTrackerEnabled) {
			log.debug("trackPageMarkerSession");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_MARKER_SESSION, type);
			event.setDeviceStatus();
			event.setMagazine(issue.getMagazineId());
			event.setIssue(page.getIssueId());
			event.setPage(page.getId());
			
			// The caller's state lets a START and END pair measure the marker session.
			trackEvent(event);
		}
	}

	@Override
	public void trackPageNote(ICatalogItem issue, IPage page) {
		
		if (mTrackerEnabled) {
			
			log.debug("trackPageNote");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_NOTE, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setMagazine(issue.getMagazineId());
			event.setIssue(page.getIssueId());
			event.setPage(page.getId());
			
			trackEvent(event);
		}
	}

	@Override
	public void trackPageShare(ICatalogItem issue, IPage page, String sharingService) {
		
		if (mTrackerEnabled) {
			log.debug("");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.PAGE_SHARE, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setMagazine(issue.getMagazineId());
			event.setIssue(page.getIssueId());
			event.setPage(page.getId());
			
			trackEvent(event);
		}
	}

	@Override
	public void trackArticleTextView(ICatalogItem issue, String title, EventState type) {
		if (mTrackerEnabled) {
			log.debug("");
		}
	}

	@Override
	public void trackArticleTextBookmark(boolean add) {
		if (mTrackerEnabled) {
			log.debug("");
		}
	}

	@Override
	public void trackArticleTextNote() {
		if (mTrackerEnabled) {
			log.debug("");
		}
	}

	@Override
	public void trackArticleTextTool() {
		if (mTrackerEnabled) {
			log.debug("");
		}
	}

	@Override
	public void trackArticleTextHighlight() {
		if (mTrackerEnabled) {
			log.debug("");
		}
	}

	@Override
	public void trackArticleTextSpeech(EventState type) {
		if (mTrackerEnabled) {
			log.debug("");
		}
	}

	@Override
	public void trackBannerView(VPAppSection section, String bannerId, String bannerName,
			VPTrackerBannerType bannerType) {
		
		if (mTrackerEnabled) {
			log.debug("trackBannerView");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.BANNER_VIEW, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(section);
			event.setBannerData(bannerId, bannerName, bannerType);
			// Banners are not tied to any magazine, issue or page, so those fields are cleared.
			event.setMagazine(null);
			event.setIssue(null);
			event.setPage(null);
			event.setArticleData("");
			
			trackEvent(event);
		}
		
	}

	@Override
	public void trackBannerAction(VPAppSection section, String bannerId, String bannerName, VPTrackerBannerType bannerType, VPTrackerBannerAction actionType, String actionData) {
		
		if (mTrackerEnabled) {
			log.debug("trackBannerAction");
			
			VPTrackerEvent2 event = new VPTrackerEvent2(VPTrackerEventCode.BANNER_ACTION, EventState.PUNCTUAL);
			event.setDeviceStatus();
			event.setAppSection(section);
			// Adds the action type and its data to the banner fields that trackBannerView records.
			event.setBannerData(bannerId, bannerName, bannerType, actionType, actionData);
			event.setMagazine(null);
			event.setIssue(null);
			event.setPage(null);
			event.setArticleData("");
			
			trackEvent(event);
		}
	}
	
}
