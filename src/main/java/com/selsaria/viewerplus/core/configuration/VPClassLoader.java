package com.selsaria.viewerplus.core.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.newsstand.FragmentNewsstand;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.richtext.RichTextActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceFragment;
import com.selsaria.viewerplus.application.settings.user.VPLoginActivity;
import com.selsaria.viewerplus.application.settings.user.VPLoginFragment;
import com.selsaria.viewerplus.application.settings.user.VPSubscriptionActivity;
import com.selsaria.viewerplus.application.settings.user.VPUserAccountActivity;
import com.selsaria.viewerplus.application.viewer.ReaderActivityExtended;
import com.selsaria.viewerplus.core.VPSplashScreenActivity;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;

/**
 * Resolves the concrete activity, fragment and service classes for an application built on Viewer
 * Plus. Each class name is read from the application's manifest meta-data under a fixed key, and a
 * built-in default class is used whenever the entry cannot be resolved.
 */
public class VPClassLoader implements VPClassLoaderInterface {

    /**
     * A single static logger is shared by all lookups. Every resolution is logged at info level,
     * so this logger also records which class name each key produced.
     */
    private static Logger log = LoggerFactory.getLogger(VPClassLoader.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);

    /**
     * Process-wide singleton. It is created once by init() and never replaced afterwards.
     */
    private static VPClassLoader mInstance = null;
    /**
     * Every lookup uses this context to query the package manager. It is whatever context the
     * first init() call received.
     */
    private Context mContext;

    /**
     * These keys must match, character for character, the meta-data names declared in the host
     * application's manifest. If a name differs, the lookup silently falls back to the default
     * class.
     */
    private static final String KEY_SPLASH_SCREEN_ACTIVITY = "it.viewerplus.metadata.SPLASHSCREEN_ACTIVITY";
    private static final String KEY_NEWSSTAND_ACTIVITY = "it.viewerplus.metadata.NEWSSTAND_ACTIVITY";
    private static final String KEY_READER_ACTIVITY = "it.viewerplus.metadata.READER_ACTIVITY";
    private static final String KEY_ISSUE_SUMMARY_ACTIVITY = "it.viewerplus.metadata.ISSUE_SUMMARY_ACTIVITY";
    private static final String KEY_SETTINGS_ACTIVITY = "it.viewerplus.metadata.SETTINGS_ACTIVITY";
    private static final String KEY_LOGIN_ACTIVITY = "it.viewerplus.metadata.LOGIN_ACTIVITY";
    private static final String KEY_USER_ACCOUNT_ACTIVITY = "it.viewerplus.metadata.USER_ACCOUNT_ACTIVITY";
    private static final String KEY_SUBSCRIPTION_ACTIVITY = "it.viewerplus.metadata.SUBSCRIPTIONS_ACTIVITY";
    private static final String KEY_NEWSSTAND_FRAGMENT = "it.viewerplus.metadata.NEWSSTAND_FRAGMENT_CLASS";
    private static final String KEY_SETTINGS_FRAGMENT = "it.viewerplus.metadata.SETTINGS_FRAGMENT_CLASS";
    private static final String KEY_LOGIN_FRAGMENT = "it.viewerplus.metadata.LOGIN_FRAGMENT_CLASS";
    private static final String KEY_ISSUE_DOWNLOAD_SERVICE = "it.viewerplus.metadata.ISSUE_DOWNLOAD_SERVICE_CLASS";
	/**
	 * The rich text activity key is resolved the same way as the others and has no special
	 * handling.
	 */
	private static final String KEY_RICHTEXT_ACTIVITY = "it.viewerplus.metadata.RICHTEXT_ACTIVITY";

    /**
     * The constructor is private, so init() is the only way to obtain an instance.
     */
    private VPClassLoader(Context context) {
        mContext = context;
    }

    /**
     * This method is synchronized so that concurrent first calls cannot create two instances. Only
     * the context passed on the very first call is kept, and contexts passed on later calls are
     * ignored.
     */
    public static synchronized VPClassLoader init(Context context) {
        log.debug("init");
        if (mInstance == null) {
            log.debug("Initializing...");
            mInstance = new VPClassLoader(context);
        }
        return mInstance;
    }

    /**
     * Returns the class named by the manifest meta-data entry classManifestKey, or defaultClass if
     * that entry is absent or cannot be loaded. The method never returns null.
     */
    private Class<?> getClass(String classManifestKey, Class<?> defaultClass) {
        ApplicationInfo ai;
        try {
            String packageName = mContext.getPackageName();
            // GET_META_DATA is required here. Without that flag, ApplicationInfo.metaData is null
            // and every lookup falls back to its default.
            ai = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all. That null and a
            // missing key both end in the NullPointerException branch below.
            String metadataString = ai.metaData.getString(classManifestKey);
            log.info("metadataString: " + metadataString);
            // Class.forName with a null name throws NullPointerException, so an absent key is also
            // handled by the NullPointerException branch. The meta-data value must be a fully
            // qualified class name.
            Class<?> returnClass = Class.forName(metadataString);
            log.info("returnClass: " + returnClass.getName());
            return returnClass;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            // This branch covers both a missing key and missing meta-data, and it logs the default
            // class that will be used instead.
            log.warn("Class manifest key %s not found \nSwitch to default class %s", classManifestKey, defaultClass.getName());
        }

        // Reached only after an exception was caught, so callers always receive a usable class.
        return defaultClass;
    }

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Splash Screen activity required by application
     * afterwards.
     *
     * @return Splash Screen Activity class of currently running application
     */
    @Override
    public Class<?> getSplashScreenActivityClass() {
        // The framework's own splash screen activity is used when the manifest does not override
        // it.
        Class<?> defaultClass = VPSplashScreenActivity.class;
        String classManifestKey = KEY_SPLASH_SCREEN_ACTIVITY;

        return getClass(classManifestKey, defaultClass);
    }

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Newsstand activity required by application
     * afterwards.
     *
     * @return Newsstand Activity class of currently running application
     */
    @Override
    public Class<?> getNewsstandActivityClass(){
        Class<?> defaultClass = VPBaseNewsstandActivity.class;
        String classManifestKey = KEY_NEWSSTAND_ACTIVITY;

        return getClass(classManifestKey, defaultClass);
    }

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Reader activity required by application
     * afterwards.
     *
     * @return Reader Activity class of currently running application
     */
    @Override
    public Class<?> getReaderActivityClass(){
        Class<?> defaultClass = ReaderActivityExtended.class;
        String classManifestKey = KEY_READER_ACTIVITY;

        return getClass(classManifestKey, defaultClass);
    }

    /**
     * Follows the same pattern as the other getters. The temporary variable has no effect on the
     * result.
     */
    @Override
    public Class<?> getRichTextActivityClass(){
    	Class<?> defaultClass = RichTextActivity.class;
    	String classManifestKey = KEY_RICHTEXT_ACTIVITY;
    	
		// Falls back to RichTextActivity when no override is declared or the declared class cannot
		// be loaded.
		Class<?> manifestClass = getClass(classManifestKey, defaultClass);
		return manifestClass;
    }

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Issue Summary activity required by application
     * afterwards.
     *
     * @return Summary Activity class of currently running application
     */
    @Override
    public Class<?> getIssueSummaryActivityClass(){
        Class<?> defaultClass = SummaryActivity.class;
        String classManifestKey = KEY_ISSUE_SUMMARY_ACTIVITY;

        return getClass(classManifestKey, defaultClass);
    }

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Settings activity required by application
     * afterwards.
     *
     * @return Settings Activity class of currently running application
     */
    @Override
    public Class<?> getSettingsActivityClass(){
        Class<?> defaultClass = VPPreferenceActivity.class;
        String classManifestKey = KEY_SETTINGS_ACTIVITY;

        return getClass(classManifestKey, defaultClass);
    }

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Login activity required by application
     * afterwards.
     *
     * @return Login Activity class of currently running application
     */
    @Override
    public Class<?> getLoginActivityClass(){
        Class<?> defaultClass = VPLoginActivity.class;
        String classManifestKey = KEY_LOGIN_ACTIVITY;

        return getClass(classManifestKey, defaultClass);
    }

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of User Account activity required by application
     * afterwards.
     *
     * @return User Account Activity class of currently running application
     */
    @Override
    public Class<?> getUserAccountActivityClass(){
        Class<?> defaultClass = VPUserAccountActivity.class;
        String classManifestKey = KEY_USER_ACCOUNT_ACTIVITY;

        return getClass(classManifestKey, defaultClass);
    }

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Subscription activity required by application
     * afterwards.
     *
     * @return Subscription Activity class of currently running application
     */
    @Override
    public Class<?> getSubscriptionActivityClass(){
        Class<?> defaultClass = VPSubscriptionActivity.class;
        String classManifestKey = KEY_SUBSCRIPTION_ACTIVITY;

        return getClass(classManifestKey, defaultClass);
    }

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Newsstand Fragment required by application
     * afterwards.
     *
     * @return Newsstand Fragment class of currently running application
     */
    @Override
    public Class<?> getNewsstandFragmentClass(){
        Class<?> defaultClass = FragmentNewsstand.class;
        String classManifestKey = KEY_NEWSSTAND_FRAGMENT;

        return getClass(classManifestKey, defaultClass);
    }

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Settings Fragment required by application
     * afterwards.
     *
     * @return Settings Fragment class of currently running application
     */
    @Override
    public Class<?> getSettingsFragmentClass(){
        Class<?> defaultClass = VPPreferenceFragment.class;
        String classManifestKey = KEY_SETTINGS_FRAGMENT;

        return getClass(classManifestKey, defaultClass);
    }

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Login Fragment required by application
     * afterwards.
     *
     * @return Login Fragment class of currently running application
     */
    @Override
    public Class<?> getLoginFragmentClass(){
        Class<?> defaultClass = VPLoginFragment.class;
        String classManifestKey = KEY_LOGIN_FRAGMENT;

        return getClass(classManifestKey, defaultClass);
    }

    /**
     * Reads Metadata from AndroidManifest of currently running application (which is built on top of
     * Viewer Plus solution) to retrieve class name of Issue Download Service required by application
     * afterwards.
     *
     * @return Issue Download Service class of currently running application
     */
    @Override
    public Class<?> getIssueDownloadServiceClass(){
        // The framework download service is used when no replacement class is declared.
        Class<?> defaultClass = IssueDownloadService.class;
        String classManifestKey = KEY_ISSUE_DOWNLOAD_SERVICE;

        return getClass(classManifestKey, defaultClass);
    }

}
