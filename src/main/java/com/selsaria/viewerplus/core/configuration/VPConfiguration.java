/*
 * Loads a JSON configuration asset once into a nested map with Gson, reads the environment and
 * store choice from the application's manifest meta-data, and answers lookups by dotted paths such
 * as "contents.url". init must run before getInstance returns anything but null. The constructor
 * reads the manifest before parsing because every path step in fetchObject uses the environment
 * and store suffixes. getValueForKey wraps a string leaf in a VPConfigurationElement, the typed
 * getters fall back to a caller default, and getElementsForKey, getArrayForKey and getMapForKey
 * return lists or sub-maps from the same shared tree. The named accessors at the end are fixed
 * paths over these lookups.
 */
package com.selsaria.viewerplus.core.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VPConfiguration {

    private static Logger log = LoggerFactory.getLogger(VPConfiguration.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    /**
     * Opened from the application's assets in the constructor and parsed once per instance.
     */
    private static final String CONFIGURATION_FILENAME = "viewerplus_configuration.json";
    /**
     * These constants are first path segments in the JSON tree, joined to a leaf name with a dot,
     * as in GLOBAL_KEY + ".appId".
     */
    private static final String GLOBAL_KEY = "global";
    private static final String CONTENTS_KEY = "contents";
    private static final String PURCHASES_KEY = "purchases";
    private static final String GOOGLE_CLOUD_MESSAGING_KEY = "googleCloudMessaging";
    /**
     * ENVIROMENT_KEY and STORE_KEY are meta-data names read from the manifest, not JSON paths.
     */
    private static final String ENVIROMENT_KEY = "enviroment";
    private static final String STORE_KEY = "store";
    private static final String EXTRAS_KEY = "extras";
    private static final String BINDER_KEY = "binder";
    private static final String MOSAIC_KEY = "mosaic";
    private static final String INDEX_KEY = "index";
    private static final String SLIDER_KEY = "slider";
    private static final String SEARCH_KEY = "search";
    private static final String RICHTEXT_KEY = "richText";
    private static final String NOTES_KEY = "notes";
    private static final String MARKER_KEY = "marker";
    private static final String PEN_KEY = "pen";
    private static final String PREVIEW_KEY = "preview";
    private static final String SUMMARY_KEY = "summary";
    private static final String LOGIN_KEY = "login";
    private static final String SHARING_KEY = "sharing";
    private static final String HELP_KEY = "help";
    private static final String KIOSK_KEY = "kiosk";
    private static final String NEWSSTAND_KEY = "newsstand";
    private static final String RSS_KEY = "rss";
    private static final String BOOKMARK_KEY = "bookmark";

    /**
     * Set only by init, so it holds at most one instance for the process.
     */
    private static VPConfiguration mInstance;

    private Context mContext;

    /**
     * Returns null until init has run once.
     */
    public static VPConfiguration getInstance() {
        return mInstance;
    }

    /**
     * Synchronized so two first calls racing here build only one instance; once it exists, later
     * calls return it and ignore their context.
     */
    public static synchronized VPConfiguration init(Context context) {
        log.debug("init");
        if (mInstance == null) {
            log.debug("Initializing...");
            mInstance = new VPConfiguration(context);
        }
        return mInstance;
    }

    SharedPreferences prefs;

    /**
     * Root of the parsed tree; the overloads without a startingNode begin their walk here.
     */
    private Map<String, Object> mMainMap;

    private VPConfiguration(Context context) {
        mContext = context;
        // Must run first: the log lines below and every fetchObject call read mEnviroment and
        // mStore, which this call sets.
        fetchSettingsFromManifest();

        log.info("ENVIROMENT SUFFIX: " + mEnviroment.getSuffix());
        log.info("STORE SUFFIX: " + mStore.getSuffix());

        InputStream is = null;
        try {
            is = mContext.getAssets().open(CONFIGURATION_FILENAME);
        } catch (IOException e) {
            // On failure is stays null; the error is only logged here.
            log.error("Wrong configuration file!");
            e.printStackTrace();
        }


        log.debug("Start json parser...");
        Reader reader = new InputStreamReader(is);
        Gson gson = new Gson();
        // Parsing into an untyped map makes nested JSON objects into maps and arrays into lists,
        // and JSON strings become String, the only leaf type getValueForKey accepts.
        mMainMap = gson.fromJson(reader, HashMap.class);
        log.debug("... json parsing complete!");
    }

    /**
     * Its suffix is appended to each path segment in fetchObject, so with DEV a lookup of "url"
     * first tries "url_DEV".
     */
    public enum Enviroment {

        PRO("_PRO"),
        DEV("_DEV"),
        TEST("_TEST"),
        DEFAULT("");

        private final String suffix;

        private Enviroment(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }

        /**
         * Linear scan over all constants comparing suffixes exactly; returns null for a null
         * argument or when no constant matches, for example "_TEST" gives TEST and "_QA" gives
         * null.
         */
        public static Enviroment getEnumFromSuffix(String suffix) {
            if (suffix != null) {
                for (Enviroment b : Enviroment.values()) {
                    if (suffix.equals(b.getSuffix())) {
                        return b;
                    }
                }
            }
            return null;
        }

    };

    private Enviroment mEnviroment;

    /**
     * Its suffix names a sub-map that fetchObject searches when a key is missing at the current
     * level; the other two values are returned as they are by the getters.
     */
    public static enum Store {

        PLAYSTORE("_PLAYSTORE", "play", "Google Play"),
        AMAZON("_AMAZON", "amazon", "Amazon"),
        SAMSUNG("_SAMSUNG", "samsung", "Samsung"),
        /**
         * KOBO shares its second and third values with PLAYSTORE but keeps its own suffix, so it
         * selects a different sub-map.
         */
        KOBO("_KOBO", "play", "Google Play"),
        NONE("", "unknown", "");

        private final String mSuffix;
        private final String mWSStoreString;
        private final String mName;

        Store(String suffix, String wsStoreString, String name) {
            this.mSuffix = suffix;
            this.mWSStoreString = wsStoreString;
            this.mName = name;
        }

        public String getSuffix() {
            return mSuffix;
        }

        public String getWSStoreString() {
            return mWSStoreString;
        }

        public String getName() {
            return mName;
        }

        /**
         * Same exact-match scan as in Enviroment, returning null for null or an unknown suffix.
         */
        public static Store getEnumFromSuffix(String suffix) {
            if (suffix != null) {
                for (Store b : Store.values()) {
                    if (suffix.equals(b.getSuffix())) {
                        return b;
                    }
                }
            }
            return null;
        }

    };

    private Store mStore;

    /**
     * Reads the enviroment and store meta-data values and converts them by constant name, not by
     * suffix, so the manifest must hold names such as "DEV" or "PLAYSTORE".
     */
    private void fetchSettingsFromManifest() {
        ApplicationInfo ai = null;
        try {
            String packName = mContext.getPackageName();
            log.info("PackageName: " + packName);
            // GET_META_DATA is needed for ai.metaData to be filled in.
            ai = mContext.getPackageManager().getApplicationInfo(packName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            log.error("NameNotFoundException");
            e.printStackTrace();

        }

        if (ai != null) {
            String enviromentString = ai.metaData.getString(ENVIROMENT_KEY);
            log.info("ENVIROMENT MANIFEST VALUE: " + enviromentString);
            // valueOf accepts only an exact constant name; any other string makes it throw
            // IllegalArgumentException, and this method does not catch it.
            Enviroment enviromentValue = Enviroment.valueOf(enviromentString);
            log.info("ENVIROMENT ENUM: " + enviromentValue);
            mEnviroment = enviromentValue;

            String storeString = ai.metaData.getString(STORE_KEY);
            log.info("STORE MANIFEST VALUE: " + storeString);
            Store storeValue = Store.valueOf(storeString);
            log.info("STORE ENUM: " + storeValue);
            mStore = storeValue;
        }
        else {
            mEnviroment = Enviroment.DEFAULT;
            mStore = Store.NONE;
        }

    }

    public Enviroment getEnviroment() {
        return mEnviroment;
    }

    public Store getStore() {
        return mStore;
    }



    /**
     * These root overloads delegate to the startingNode versions with mMainMap.
     */
    public boolean getBooleanForKey(String key, boolean defaultValue) {

        return getBooleanForKey(mMainMap, key, defaultValue);
    }

    public int getIntForKey(String key, int defaultValue) {

        return getIntForKey(mMainMap, key, defaultValue);
    }

    public String getStringForKey(String key, String defaultValue) {

        return getStringForKey(mMainMap, key, defaultValue);
    }

    public float getFloatForKey(String key, float defaultValue) {

        return getFloatForKey(mMainMap, key, defaultValue);
    }

    public Class<?> getClassForKey(String key, Class<?> defaultClass) {

        return getClassForKey(mMainMap, key, defaultClass);
    }

    /**
     * Returns the element's boolean only when getValueForKey found a leaf and the element reports
     * isBool; a missing path or a leaf of another type is logged and answered with defaultValue,
     * so getBooleanForKey("tts.enabled", false) gives false when no such leaf exists.
     */
    public boolean getBooleanForKey(Map<String, Object> startingNode, String key, boolean defaultValue) {
        VPConfigurationElement element = getValueForKey(startingNode, key);
        if (null != element && element.isBool) {
            return element.boolValue();

        }
        else {
            log.warn(String.format("KEY %s not found or wrong type requested (default value: %B)", key, defaultValue));
            return defaultValue;
        }
    }

    /**
     * Same pattern as getBooleanForKey, gated on isInt; any other element type falls back to
     * defaultValue.
     */
    public int getIntForKey(Map<String, Object> startingNode, String key, int defaultValue) {
        VPConfigurationElement element = getValueForKey(startingNode, key);
        if (null != element && element.isInt) {
            return element.intValue();

        }
        else {
            log.warn(String.format("KEY %s not found or wrong type requested (default value: %d)", key, defaultValue));
            return defaultValue;
        }
    }

    /**
     * Gated on isString; defaultValue may be null, as getSamsungGroupId passes.
     */
    public String getStringForKey(Map<String, Object> startingNode, String key, String defaultValue) {
        VPConfigurationElement element = getValueForKey(startingNode, key);
        if (null != element && element.isString) {
            return element.stringValue();
        }
        else {
            log.warn(String.format("KEY %s not found or wrong type requested (default value: %s)", key, defaultValue));
            return defaultValue;
        }
    }

    /**
     * Gated on isFloat; otherwise logs and returns defaultValue.
     */
    public float getFloatForKey(Map<String, Object> startingNode, String key, float defaultValue) {
        VPConfigurationElement element = getValueForKey(startingNode, key);
        if (null != element && element.isFloat) {
            return element.floatValue();
        }
        else {
            log.warn(String.format("KEY %s not found or wrong type requested (default value: %f)", key, defaultValue));
            return defaultValue;
        }
    }

    /**
     * Gated on isClass; the warning calls getName on defaultClass, so callers pass a non-null
     * default.
     */
    public Class<?> getClassForKey(Map<String, Object> startingNode, String key, Class<?> defaultClass) {
        VPConfigurationElement element = getValueForKey(startingNode, key);
        if (null != element && element.isClass) {
            return element.classValue();
        }
        else {
            log.warn(String.format("KEY %s was not found or wrong type requested (default value: %s)", key, defaultClass.getName()));
            return defaultClass;
        }
    }


    /**
     * Walks from the root map.
     */
    public VPConfigurationElement getValueForKey(String key) {
        return getValueForKey(mMainMap, key);
    }

    @SuppressWarnings("unchecked")
    public VPConfigurationElement getValueForKey(Map<String, Object> startingNode, String key) {
        log.debug("getValueForKey: " + key);

        // The regex escape is needed because split takes a pattern and a bare dot matches every
        // character.
        String[] items = key.split("\\.");
        VPConfigurationElement result = null;

        Map<String, Object> currentMap = startingNode;
        Object _object = currentMap;
        for (int i = 0, l = items.length; i < l; i++) {
            // The last segment is the only one that may produce a result.
            if (i == (items.length - 1)) {
                if (_object instanceof Map) {
                    log.info("MAP INSTANCE for key: (" + items[i] + ") ");
                    _object = fetchObject((Map<String, Object>) _object, items[i]);
                    // A leaf that is not a String, or null because fetchObject found nothing,
                    // leaves result null.
                    if (_object instanceof String) {
                        try {
                            result = new VPConfigurationElement((String) _object);
                        } catch (Exception e) {
                            log.error("WRONG SINTAX: (" + items[i] + ", " + (String) _object + ")");
                            e.printStackTrace();
                        }
                    }
                    else {
                        log.error("FAIL GETTING VALUE FOR PATH: " + key);
                    }
                }
                else {
                    log.error("FAIL GETTING VALUE PATH: " + key);
                }
            }
            else {
                if (_object instanceof Map) {
                    log.info("MAP INSTANCE for key: (" + items[i] + ") ");
                    _object = fetchObject((Map<String, Object>) _object, items[i]);
                }
                else if (_object instanceof ArrayList) {
                    log.info("ARRAYLIST INSTANCE for key: (" + items[i] + ") ");

                    try {
                        int index = Integer.parseInt(items[i]);
                        _object = ((ArrayList<Object>) _object).get(index);
                    } catch (NumberFormatException e) {
                        log.error("WRONG INDEX FOR ARRAY IN PATH: " + key);
                        e.printStackTrace();
                    }

                }
                else {
                    log.error("FAILED TO GET OBJECT PATH: " + key);
                }
            }
        }

        log.debug("final value: " + result);
        return result;
    }

    public ArrayList<Map<String, Object>> getElementsForKey(String key) {
        return getElementsForKey(mMainMap, key);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Map<String, Object>> getElementsForKey(Map<String, Object> startingNode, String key) {
        log.debug("getElementsForKey: " + key);
        String[] items = key.split("\\.");
        ArrayList<Map<String, Object>> result = null;

        Map<String, Object> currentMap = startingNode;
        Object _object = currentMap;
        for (int i = 0, l = items.length; i < l; i++) {
            if (i == (items.length - 1)) {
                if (_object instanceof Map) {
                    log.info("MAP INSTANCE for key: (" + items[i] + ") ");
                    _object = fetchObject((Map<String, Object>) _object, items[i]);
                    if (_object instanceof ArrayList) {
                        // Returns the list inside the parsed tree, so changes to it are seen by
                        // later lookups.
                        result = (ArrayList<Map<String, Object>>) _object;
                    }
                    else {
                        log.error("FAILED TO GET PATH: " + key);
                    }
                }
                else {
                    log.error("FAILED TO GET PATH: " + key);
                }

            }
            else {
                if (_object instanceof Map) {
                    log.info("MAP INSTANCE for key: (" + items[i] + ") ");
                    _object = fetchObject((Map<String, Object>) _object, items[i]);

                }
                else if (_object instanceof ArrayList) {
                    log.info("ARRAYLIST INSTANCE  for key: (" + items[i] + ") ");

                    try {
                        int index = Integer.parseInt(items[i]);
                        _object = ((ArrayList<Object>) _object).get(index);
                    } catch (NumberFormatException e) {
                        log.error("WRONG INDEX FOR ARRAY IN PATH: " + key);
                        e.printStackTrace();
                    }
                }
                else {
                    log.error("FAILED TO GET PATH: " + key);
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Object> getArrayForKey(String key) {
        log.debug("getArrayForKey: " + key);
        String[] items = key.split("\\.");
        ArrayList<Object> result = null;

        Map<String, Object> currentMap = mMainMap;
        Object _object = currentMap;
        for (int i = 0, l = items.length; i < l; i++) {
            if (i == (items.length - 1)) {
                if (_object instanceof Map) {
                    log.info("MAP INSTANCE for key: (" + items[i] + ") ");
                    _object = fetchObject((Map<String, Object>) _object, items[i]);
                    if (_object instanceof ArrayList) {
                        result = (ArrayList<Object>) _object;
                    }
                    else {
                        log.error("FAILED TO GET PATH: " + key);
                    }

                }
                else {
                    log.error("FAILED TO GET PATH: " + key);
                }
            }
            else {
                if (_object instanceof Map) {
                    log.info("MAP INSTANCE for key: (" + items[i] + ") ");
                    _object = fetchObject((Map<String, Object>) _object, items[i]);
                }
                else if (_object instanceof ArrayList) {
                    log.info("ARRAYLIST INSTANCE for key: (" + items[i] + ") ");
                    try {
                        int index = Integer.parseInt(items[i]);

                        _object = ((ArrayList<Object>) _object).get(index);
                    } catch (NumberFormatException e) {
                        log.error("WRONG INDEX FOR ARRAY IN PATH: " + key);
                        e.printStackTrace();
                    }
                }
                else {
                    log.error("FAILED TO GET PATH: " + key);
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getMapForKey(String key) {
        return getMapForKey(mMainMap, key);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getMapForKey(Map<String, Object> startingNode, String key) {
        log.debug("getArrayForKey: " + key);
        String[] items = key.split("\\.");
        HashMap<String, Object> result = null;

        Map<String, Object> currentMap = startingNode;
        Object _object = currentMap;
        for (int i = 0, l = items.length; i < l; i++) {
            if (i == (items.length - 1)) {
                if (_object instanceof Map) {
                    log.info("MAP INSTANCE for key: (" + items[i] + ") ");
                    _object = fetchObject((Map<String, Object>) _object, items[i]);
                    if (_object instanceof Map) {
                        result = (HashMap<String, Object>) _object;
                    }
                    else {
                        log.error("FAILED TO GET PATH: " + key);
                    }

                }
                else {
                    log.error("FAILED TO GET PATH: " + key);
                }
            }
            else {
                if (_object instanceof Map) {
                    log.info("MAP INSTANCE for key: (" + items[i] + ") ");
                    _object = fetchObject((Map<String, Object>) _object, items[i]);
                }
                else if (_object instanceof ArrayList) {
                    log.info("ARRAYLIST INSTANCE: for key: (" + items[i] + ") ");
                    try {
                        int index = Integer.parseInt(items[i]);
                        _object = ((ArrayList<Object>) _object).get(index);
                    } catch (NumberFormatException e) {
                        log.error("WRONG INDEX FOR ARRAY IN PATH: " + key);
                        e.printStackTrace();
                    }
                }
                else {
                    log.error("FAILED TO GET PATH: " + key);
                }
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    private Object fetchObject(Map<String, Object> currentMap, String itemKey) {
        // enviroment-specific key first, then the plain key
        Object result = currentMap.get(itemKey + getEnviroment().getSuffix());
        if (result == null) {
            result = currentMap.get(itemKey);
        }
        // store scope
        if (result == null) {
            result = currentMap.get(getStore().getSuffix());
            if (result != null) {
                // Assumes a value under a store suffix is a map; the cast fails on anything else.
                result = ((Map<String, Object>) result).get(itemKey);
            }
        }
        return result;
    }

    /**
     * These accessors call stringValue or boolValue directly on the lookup result, so the path
     * must exist as a string leaf; otherwise getValueForKey returns null and the call throws
     * NullPointerException.
     */
    public String getAppId() {
        return getValueForKey(GLOBAL_KEY + ".appId").stringValue();
    }

    public String getMainMagazineId() {
        return getValueForKey(GLOBAL_KEY + ".mainMagazineId").stringValue();
    }

    public String getContentsWS() {
        return getValueForKey(CONTENTS_KEY + ".url").stringValue();
    }

    public String getCatalogType() {
        return getValueForKey(CONTENTS_KEY + ".catalogType").stringValue();
    }

    public String getCatalogPlatform() {
        return getValueForKey(CONTENTS_KEY + ".platform").stringValue();
    }

    public String getCatalogTestUsername() {
        return getValueForKey(CONTENTS_KEY + ".testUsername").stringValue();
    }

    public String getCatalogTestPassword() {
        return getValueForKey(CONTENTS_KEY + ".testPassword").stringValue();
    }

    public boolean isContentsProgressiveDownloadEnabled() {
        return getValueForKey(CONTENTS_KEY + ".enableProgressiveDownload").boolValue();
    }

    /**
     * Unlike the accessors above, this one and the other getBooleanForKey callers return the
     * default when the path is missing or holds another type.
     */
    public boolean areCipheredContents() {
        return getBooleanForKey(CONTENTS_KEY + ".enableCipheredContents", false);
    }
    
    public boolean isUserSpaceEnabled() {
        return getBooleanForKey(CONTENTS_KEY + ".enableUserSpace", false);
    }

    public boolean isExtraPageDownloadEnabled() {
        return getBooleanForKey(CONTENTS_KEY + ".enableExtraPageDownload", false);
    }

    public String getPurchasesURL() {
        return getValueForKey(PURCHASES_KEY + ".url").stringValue();
    }

    public boolean isPurchasingEnabled() {
        return getBooleanForKey(PURCHASES_KEY + ".enabled", false);
    }

    public boolean isSubscriptionEnabled() {
        return getBooleanForKey(PURCHASES_KEY + ".enableSubscriptions", false);
    }

    /**
     * Returns null when the key is absent, as the default passed here.
     */
    public String getSamsungGroupId() {
        return getStringForKey(PURCHASES_KEY + ".samsungGroupId", null);
    }

    public boolean getSamsungSandboxEnabled() {
        return getBooleanForKey(PURCHASES_KEY + ".sandboxEnabled", false);
    }

    public boolean isCrashReporterEnabled() {
        return getBooleanForKey("crashReporter.enabled", false);
    }

    public String getGoogleCloudMessagingWS() {
        return getValueForKey(GOOGLE_CLOUD_MESSAGING_KEY + ".url").stringValue();
    }

    public String getGoogleCloudMessagingSenderId() {
        return getValueForKey(GOOGLE_CLOUD_MESSAGING_KEY + ".senderId").stringValue();
    }

    public boolean isGoogleCloudMessagingEnabled() {
        return getValueForKey(GOOGLE_CLOUD_MESSAGING_KEY + ".enabled").boolValue();
    }

    /**
     * Defaults to true, so extras stay on unless the configuration turns them off.
     */
    public boolean areExtrasEnabled() {
        return getBooleanForKey(EXTRAS_KEY + ".enabled", true);
    }

    public boolean isBinderEnabled() {
        return getValueForKey(BINDER_KEY + ".enabled").boolValue();
    }

    public boolean isMosaicEnabled() {
        return getValueForKey(MOSAIC_KEY + ".enabled").boolValue();
    }

    public boolean isIndexEnabled() {
        return getValueForKey(INDEX_KEY + ".enabled").boolValue();
    }

    public boolean isSliderEnabled() {
        return getValueForKey(SLIDER_KEY + ".enabled").boolValue();
    }

    public boolean isSearchEnabled() {
        return getValueForKey(SEARCH_KEY + ".enabled").boolValue();
    }

    public boolean isRichTextEnabled() {
        return getValueForKey(RICHTEXT_KEY + ".enabled").boolValue();
    }

    public boolean isNotesEnabled() {
        return getValueForKey(NOTES_KEY + ".enabled").boolValue();
    }

    public boolean isMarkerEnabled() {
        return getValueForKey(MARKER_KEY + ".enabled").boolValue();
    }

    public boolean isPenEnabled() {
        return getValueForKey(PEN_KEY + ".enabled").boolValue();
    }

    public boolean isPreviewEnabled() {
        return getValueForKey(PREVIEW_KEY + ".enabled").boolValue();
    }

    public boolean isSummaryEnabled() {
        return getValueForKey(SUMMARY_KEY + ".enabled").boolValue();
    }

    public boolean isLoginEnabled() {
        return getValueForKey(LOGIN_KEY + ".enabled").boolValue();
    }

    public boolean isSharingEnabled() {
        return getValueForKey(SHARING_KEY + ".enabled").boolValue();
    }

    public boolean isHelpEnabled() {
        return getValueForKey(HELP_KEY + ".enabled").boolValue();
    }

    public String rssURL() {
        return getValueForKey(RSS_KEY + ".url").stringValue();
    }

    public boolean isBookmarkEnabled() {
        return getValueForKey(BOOKMARK_KEY + ".enabled").boolValue();
    }

    public String getSupportWebSite() {
        return getValueForKey("contacts.supportURL").stringValue();
    }

    public String getMarketingWebSite() {
        return getValueForKey("contacts.marketingURL").stringValue();
    }

    public String getSupportMail() {
        return getValueForKey("contacts.supportMail").stringValue();
    }

    public String getFaqURL() {
        return getValueForKey("faq.url").stringValue();
    }

    public String getPrivacyURL() {
        return getValueForKey("privacy.url").stringValue();
    }

    public boolean isNewsstandMultiheadEnabled() {
        return getValueForKey(NEWSSTAND_KEY + ".isMultihead").boolValue();
    }

    public boolean isMyKioskEnabled() {
        // Four-segment path: each segment is matched through fetchObject, so suffixed variants at
        // any level can override it.
        return getValueForKey("newsstand.multiPanel.myKiosk.enabled").boolValue();
    }

    public boolean isAppNetworkEnabled() {
        return getValueForKey("newsstand.multiPanel.appNetwork.enabled").boolValue();
    }

    public String getPreviewMagazineId()
    {
        // Returns null when the preview section has no magazineId string.
        return getStringForKey(PREVIEW_KEY+".magazineId", null);
    }
    
    public String getUserManagementBaseUrl() {
        return getValueForKey("userManagement.baseURL").stringValue();
    }

    public boolean isContentsLocalizationEnabled() {
        return getBooleanForKey("contentsLocalization.enabled", false);
    }

    public String getContentsLocalizationDefault() {
        // Returns the literal "default" when no language string is configured.
        return getStringForKey("contentsLocalization.defaultLanguage", "default");
    }

    public boolean isTtsEnabled() {
        return getBooleanForKey("tts.enabled", false);
    }

    public boolean isAdvertisingEnabled() {
        return getBooleanForKey("banner.enabled", false);
    }

    public boolean isPreviewAlwaysEnabled() {
        return getBooleanForKey("preview.alwaysEnabled", false);
    }

    public boolean isNewsstandBlurEffectEnabled() {
        return getBooleanForKey(NEWSSTAND_KEY + ".blurEffect", false);
    }

    public boolean isKioskBlurEffectEnabled() {
        return getBooleanForKey(KIOSK_KEY + ".blurEffect", false);
    }

    public boolean getMultiServerSupport() {
        // Missing or non-boolean values give false.
        return getBooleanForKey(CONTENTS_KEY + ".multiServer", false);
    }
    
    public boolean displayOnlyAuthorizedIssues() {
        return getBooleanForKey(CONTENTS_KEY + ".displayOnlyAuthorizedIssues", false);
    }


}
