package com.selsaria.viewerplus.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IIssueDownloadResultController;
import com.selsaria.viewerplus.application.newsstand.issue.IssueActionsController;
import com.selsaria.viewerplus.application.newsstand.issue.IssueDownloadResultController;
import com.selsaria.viewerplus.core.cache.IImageCache;
import com.selsaria.viewerplus.core.cache.ImageCache;
import com.selsaria.viewerplus.core.configuration.VPClassLoader;
import com.selsaria.viewerplus.core.configuration.VPClassLoaderInterface;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.advertising.AdvertisingManager;
import com.selsaria.viewerplus.core.data.advertising.interfaces.IAdvertisingManager;
import com.selsaria.viewerplus.core.data.catalog.CatalogManager;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogManager;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.issue.IssueManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.Synchronizable;
import com.selsaria.viewerplus.core.data.tags.TagsManager;
import com.selsaria.viewerplus.core.data.ws.WebServiceManager;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.VPReceiptManager;
import com.selsaria.viewerplus.core.purchase.store.amazon.AmazonPurchaseManager;
import com.selsaria.viewerplus.core.purchase.store.play.PlaystorePurchaseManager;
import com.selsaria.viewerplus.core.purchase.store.samsung.SamsungPurchaseManager;
import com.selsaria.viewerplus.core.tracker.VPTracker2;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.VPUserManager;
import com.selsaria.viewerplus.viewer.ExtraActionController;

/**
 * Application subclass holding lazily built app-wide managers and tracking app open, foreground,
 * background and close from the activity lifecycle callbacks it registers on itself.
 */
@SuppressLint("Registered")
public class VPApplication extends Application implements Application.ActivityLifecycleCallbacks {


    /**
     * Set in onCreate to the application context, so it is null until then; every init* factory
     * passes it to the managers it builds.
     */
    public static Context staticContext;



    /** logger */
    protected Logger log;




    /**
     *                ******************************
     *                 Managers and Other instances
     *                ******************************
     */




    private static VPApplication mInstance;

    /** Manager for user tags */
    protected TagsManager mTagManager;

    /** Manager to download and save images */
    private IImageCache mImageCache;

    /** Manager to download and Manage Json Data */
    private ICatalogManager mCatalogManager;

    /** manager to save file images, archive, etc */
    private IFileManager mFileManager;

    /** Manager to handle the interaction with the webservice */
    private IWebService mWebService;

    /** manager to handle user issues */
    private IIssueManager mIssueManager;

    /** manager to handle user purchases */
    private IPurchaseManager mPurchaseManager;

    /** manager to save locally on device the file for IAB */
    private BaseReceiptManager mReceiptManager;

    /** Manager to handle advertising, contest and other things */
    private IAdvertisingManager mAdvManager;

    /** Manager to handle the application configuration */
    private VPConfiguration mAppConfiguration;

    /** Manager to handle user info and preference */
    private AbstractVPUserManager mUserManager;

    /** Controller to handle issue action from notification */
    private IIssueActionsController mIssueActionsController;

    /** Controller to handle issue download result from notification */
    private IIssueDownloadResultController mIssueDownloadResultController;

    /** Class loader of new actions */
    private VPClassLoaderInterface mClassLoader;

    /** Controller of the viewer extra actions */
    protected ExtraActionController mExtraActionController;

    /** Instrument to track user inside the application */
    private VPTrackerInterface2 mTracker2;



    /**
     *                ************************
     *                 Developement Variables
     *                ************************
     */


    /** Defines if application is in Development or in Production mode. Default is false */
    public boolean isInDevMode;




    /**
     *                *********************
     *                 Lifecycle Variables
     *                *********************
     */

    private VPAppSection previousSection = null;
    /**
     * Holds the state of the most recent callback from any activity, not per activity;
     * onTrimMemory decides on closing from this single value.
     */
    private ActivityLifecycleStatus mStateOfLifecycle = ActivityLifecycleStatus.UNKNOW;

    /**
     * Becomes true on the first activity creation and false again when onTrimMemory sees the UI
     * hidden after a pause, stop or destroy, so the next creation reports a new open.
     */
    public static boolean applicationOpened = false;

    /** static variables used to check if or not the application is in background.
     * This variable are identify the number of activity in FOREGROUND */
    private static int startedCount = 0;
    /**
     * Together with startedCount this gives the number of activities in the foreground as
     * startedCount minus stoppedCount. Starts and stops come in pairs, unlike resumes, which a
     * pause without a stop repeats. Both only ever increase and are touched only from lifecycle
     * callbacks, so their difference is what matters.
     */
    private static int stoppedCount = 0;




    /***
     *                ******************
     *                 Static Methods
     *                ******************
     */

    /**
     * return instance of {@link VPApplication} for static methods
     */
    public static VPApplication getInstance() {
        // Null before onCreate has run.
        return mInstance;
    }








    /**
     *                ****************************
     *                 Initialize All Application
     *                ****************************
     */

    @Override
    public void onCreate() {

        // The instance and static context are published before the callbacks are registered, so
        // the callbacks and the tracker hooks can always reach getInstance().
        super.onCreate();

        mInstance = this;
        staticContext = getApplicationContext();

        // This application listens to its own activities' lifecycle to drive the counters and
        // state below.
        registerActivityLifecycleCallbacks(this);

        /* Priority 1 launch a new instance of log */
        this.log = LoggerFactory.getLogger(VPApplication.class);
        // The logger is created here and every synchronized getter logs through it, so a getter
        // called before onCreate would hit a null logger.
        log.debug("INITIALIZING APPLICATION: " + getResources().getString(R.string.app_name));

        // Dev mode follows the debuggable flag of the installed package: nonzero when
        // FLAG_DEBUGGABLE is set.
        this.isInDevMode = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));


        /* Priority 2 initialize the image loader */
        initImageLoader(staticContext);

    }


    /**
     * Static so it can be called with any context. The image loader singleton keeps only one size
     * of each image in memory and serves the newest queued request first (LIFO).
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .denyCacheImageMultipleSizesInMemory().tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
    }





    /**
     *                ****************************
     *                 Initialize Managers Method
     *                ****************************
     */



    // No need of synchronized, the method call is synchronized in getManager
    protected IFileManager initFileManager() {
        // The init* factories are protected hooks that subclasses can override to supply their own
        // implementations. Each is called only from its synchronized getter, once, while the field
        // is still null.
        return new FileManager(staticContext);
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected IIssueManager initIssueManager() {
        return new IssueManager(staticContext);
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected ICatalogManager initCatalogManager() {
        return new CatalogManager(staticContext);
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected IImageCache initImageCache() {
        return new ImageCache(staticContext);
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected IWebService initWebService() {
        return new WebServiceManager(staticContext);
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected VPConfiguration initVPConfiguration() {
        return VPConfiguration.init(staticContext);
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected IPurchaseManager initPurchaseManager() {
        // Chooses the store implementation from the configuration. Kobo uses the Play Store
        // manager. Any other store returns null, so getPurchaseManager stays null and calls the
        // factory again on every call.
        IPurchaseManager pm = null;
        // This reads the configuration through its getter, which may create it. The call is
        // reentrant on the same monitor, so it does not deadlock.
        switch (getVPConfiguration().getStore()) {
            case PLAYSTORE:
            case KOBO:
                pm = new PlaystorePurchaseManager(staticContext);
                break;
            case AMAZON:
                pm = new AmazonPurchaseManager(staticContext);
                break;
            case SAMSUNG:
                pm = new SamsungPurchaseManager(staticContext);
                break;
            default:
                break;
        }
        return pm;
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected BaseReceiptManager initReceiptManager() {
        return new VPReceiptManager(staticContext);
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected IAdvertisingManager initAdvManager() {
        return new AdvertisingManager(staticContext);
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected AbstractVPUserManager initUserManager() {
        return new VPUserManager(staticContext);
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected IIssueActionsController initIssueActionsController() {
        return new IssueActionsController();
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected IIssueDownloadResultController initIssueDownloadResultController() {
        return new IssueDownloadResultController();
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected VPClassLoaderInterface initClassLoader(){
        return VPClassLoader.init(staticContext);
    }


    // No need of synchronized, the method call is synchronized in getManager
    protected VPTrackerInterface2 initTracker2(){
        return new VPTracker2(staticContext);
    }






    /**
     * ************************
     * Getter for All instances
     * ************************
     */




    public synchronized IFileManager getFileManager() {
        if (mFileManager == null) {
            log.debug("Initializing File Manager...");
            mFileManager = initFileManager();
            log.debug("...File Manager inizialize complete!");
        }
        return mFileManager;
    }




    /**
     * Besides the image cache, this also creates the receipt manager if it does not exist yet, so
     * calling either getter first yields the same single receipt manager.
     */
    public synchronized IImageCache getImageCache() {
        if (mImageCache == null) {
            log.debug("Initializing Image Cache...");
            mImageCache = initImageCache();
            log.debug("...Image Cache inizialize complete!");
        }
        if (mReceiptManager == null) {
            log.debug("Initializing ReceiptManager...");
            mReceiptManager = initReceiptManager();
            log.debug("...Receipt manager initialize complete!");
        }
        return mImageCache;
    }




    public synchronized ICatalogManager getCatalogManager() {
        if (mCatalogManager == null) {
            log.debug("Initializing Catalog Manager...");
            mCatalogManager = initCatalogManager();
            log.debug("...Catalog Manager inizialize complete!");
        }
        return mCatalogManager;
    }




    public synchronized IWebService getWebservice(){
        if (mWebService == null) {
            log.debug("Initializing Web Service...");
            mWebService = initWebService();
            log.debug("...Web Service inizialize complete!");
        }
        return mWebService;
    }




    public synchronized IIssueManager getIssueManager() {
        if (mIssueManager == null) {
            log.debug("Initializing Issue Manager...");
            mIssueManager = initIssueManager();
            log.debug("...Issue Manager inizialize complete!");
        }
        return mIssueManager;
    }




    /**
     * Because the field stays null when no store matches, this may rebuild and log on every call.
     */
    public synchronized IPurchaseManager getPurchaseManager() {
        if (mPurchaseManager == null) {
            log.debug("Initializing Purchase Manager...");
            mPurchaseManager = initPurchaseManager();
            log.debug("...Purchase Manager inizialize complete!");
        }
        return mPurchaseManager;
    }




    public synchronized BaseReceiptManager getReceiptManager() {
        if (mReceiptManager == null) {
            mReceiptManager = initReceiptManager();
        }
        return mReceiptManager;
    }




    public synchronized IAdvertisingManager getAdvertisingManager() {
        if (mAdvManager == null) {
            log.debug("Initializing Advertising Manager...");
            mAdvManager = initAdvManager();
            log.debug("...Adv Manager inizialize complete!");
        }
        return mAdvManager;
    }




    public synchronized VPConfiguration getVPConfiguration() {
        if (mAppConfiguration == null) {
            log.debug("Initializing VPConfiguration Manager...");
            mAppConfiguration = initVPConfiguration();
            log.debug("...VPConfiguration inizialize complete!");
        }
        return mAppConfiguration;
    }




    public synchronized AbstractVPUserManager getUserManager() {
        if (mUserManager == null) {
            log.debug("Initializing User Manager...");
            mUserManager = initUserManager();
            log.debug("...User Manager inizialize complete!");
        }
        return mUserManager;
    }




    public synchronized IIssueActionsController getIssueActionsController() {
        if (mIssueActionsController == null) {
            log.debug("Initializing Issue Action Controller...");
            mIssueActionsController = initIssueActionsController();
            log.debug("...Issue Action Controller inizialize complete!");
        }
        return mIssueActionsController;
    }




    public synchronized IIssueDownloadResultController getIssueDownloadResultController() {
        if (mIssueDownloadResultController == null) {
            log.debug("Initializing Issue Action Controller...");
            mIssueDownloadResultController = initIssueDownloadResultController();
            log.debug("...Issue Action Controller inizialize complete!");
        }
        return mIssueDownloadResultController;
    }




    public synchronized VPClassLoaderInterface getVPClassLoader(){
        if(mClassLoader == null){
            log.debug("Initializing VP Class Loader...");
            mClassLoader = initClassLoader();
            log.debug("...VP Class Loader inizialize complete!");
        }
        return mClassLoader;
    }




    public synchronized VPTrackerInterface2 getVPTracker2(){
        if(mTracker2 == null){
            log.debug("Initializing VP Tracker 2...");
            mTracker2 = initTracker2();
            log.debug("...VP Tracker 2 inizialize complete!");
        }
        return mTracker2;
    }




    /**
     * Not synchronized, unlike the managers above: concurrent first calls may each build their own
     * controller.
     */
    public ExtraActionController getExtraActionController() {
        if (mExtraActionController == null) {
            mExtraActionController = new ExtraActionController();
        }
        return mExtraActionController;
    }


    
    
    
    
    
    
    
    /**
     * Not synchronized. The default manager ignores sync updates through an empty callback;
     * subclasses may assign mTagManager before the first call to supply their own.
     */
    public TagsManager getTagManager() {
        if (mTagManager == null) {
            mTagManager = new TagsManager() {
                @Override
                public void onSynchronizableUpdated(Synchronizable updated) {

                }
            };
        }
        return mTagManager;
    }








    /**
     * ****************
     * Override Methods
     * ****************
     * 
     * 
     */
    
    
    /**
     * When the UI is hidden and the last activity is paused, stopped or destroyed,
     * the application is considered closed and the tracker state is persisted.
     */
    @Override
    public void onTrimMemory(int level) {
        log.debug("onTrimMemory -> level: " + level);
        log.debug("mStateOfLifecycle: " + mStateOfLifecycle);
        // TRIM_MEMORY_UI_HIDDEN and higher levels mean the UI is no longer visible. Closing is
        // only assumed when the last recorded activity event was a pause, stop or destroy. Any
        // other state, such as resumed, keeps the app open.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
        	if ((mStateOfLifecycle.compareTo(ActivityLifecycleStatus.ACTIVITY_STOPPED) == 0)
        		|| (mStateOfLifecycle.compareTo(ActivityLifecycleStatus.ACTIVITY_DESTROYED) == 0)
        		|| (mStateOfLifecycle.compareTo(ActivityLifecycleStatus.ACTIVITY_PAUSED) == 0)) {
	            log.debug("Application go to background or was closed");        	
	            VPApplication.applicationOpened = false;
	            onApplicationCanBeClosed();
        	}

        }
        super.onTrimMemory(level);
    }


    /**
     * Base version has no user id and always returns null; subclasses are expected to override it.
     */
    public String getUserId_2(){
        return null;
    }






    /**
     * ********************************
     * Override Activity LifeCycle CallBack Implementation
     * ********************************
     */
    
    @Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    	mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_CREATED;
    	// Fires onApplicationOpened only on the first created activity after start or after a
    	// close detected in onTrimMemory, not once per activity.
    	if (!applicationOpened) {
    		applicationOpened = true;
    		onApplicationOpened();
    	}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_DESTROYED;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_RESUMED;

        if(activity instanceof VPTrackerSectionInterface){

            VPTrackerSectionInterface obj = (VPTrackerSectionInterface) activity;
            log.debug("Enter in VPTrackerSection %s (previous %s)", obj.getSectionName(), previousSection);

        }else{

            log.warn("Activity %s is not instance of %s", activity.getClass().getSimpleName(), VPTrackerSectionInterface.class.getSimpleName());

        }
	}

	@Override
	public void onActivityPaused(Activity activity) {
		mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_PAUSED;

        // remember the section being left, it is logged as previous section on the next resume
        if(activity instanceof VPTrackerSectionInterface){

            VPTrackerSectionInterface obj = (VPTrackerSectionInterface) activity;
            log.debug("Leave VPTrackerSection " + obj.getSectionName());

            // Kept until the next resume of a section activity, where it is logged as the previous
            // section.
            previousSection = obj.getSectionName();

        }else{

            log.debug("Activity %s is not instance of %s", activity.getClass().getSimpleName(), VPTrackerSectionInterface.class.getSimpleName());

        }
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_STARTED;
		
		// Equal counts mean no activity is in the foreground yet, so this start moves the app to
		// foreground. The check must come before the increment. Example: counts 2 and 2, start,
		// foreground event fires, counts become 3 and 2.
		if (startedCount == stoppedCount) {
			onApplicationForeground();
		}
		startedCount++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		mStateOfLifecycle = ActivityLifecycleStatus.ACTIVITY_STOPPED;
		
		// The increment must come before the check. Equal counts after it mean the last foreground
		// activity has stopped. Example: 3 and 2 becomes 3 and 3, and the background event fires.
		stoppedCount++;
		
		if (startedCount == stoppedCount) {
			onApplicationBackground();
		}
	}



	
	/**
	 * Ends the foreground session before recording the background event, so the tracker sees END
	 * then background.
	 */
	protected void onApplicationBackground(){
		Log.w("","onApplicationBackground");
        getInstance().getVPTracker2().trackAppForeground(VPTrackerInterface2.EventState.END);
        getInstance().getVPTracker2().trackAppBackground();
	}
	
	protected void onApplicationForeground(){
		Log.w("","onApplicationForeground");
        getInstance().getVPTracker2().trackAppForeground(VPTrackerInterface2.EventState.START);
	}
	
	protected void onApplicationOpened(){
		Log.w("","onApplicationOpen");
        getInstance().getVPTracker2().trackAppOpen();
	}
	
	
	/**
	 * Called from onTrimMemory when the app looks closed, so the tracker state is saved before the
	 * process may be killed.
	 */
	protected void onApplicationCanBeClosed(){
		Log.w("","onApplicationCanBeClosed");

        // call persistState on Tracker2
        getInstance().getVPTracker2().persistState();
	}


    /**Status Number from 0 --> 6 in order to track them for TRIM MEMORY in lifecycle*/
    public enum ActivityLifecycleStatus {
        UNKNOW,
        ACTIVITY_CREATED,
        ACTIVITY_STARTED,
        ACTIVITY_RESUMED,
        ACTIVITY_PAUSED,
        ACTIVITY_STOPPED,
        ACTIVITY_DESTROYED
    }


    public static boolean isApplicationInForeground(){
        // True while at least one activity is between start and stop. Counts start at 0 and 0, so
        // this is false before any activity has started.
        return (startedCount > stoppedCount);
    }
}
