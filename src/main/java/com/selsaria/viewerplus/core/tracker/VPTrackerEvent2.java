/*
 * Builds one analytics tracker event: a numeric event code, a creation timestamp, a state and a
 * set of string fields keyed by the ordinals of the private EventData enum. Callers construct the
 * event, then call whichever setters apply; each setter turns its argument into a string (an enum
 * ordinal, an enum code or name, or id text) and stores it in one shared sparse array that drops
 * nulls. setDeviceStatus fills the device, location and user fields from application-wide services
 * at call time. getDataToString writes the code, the timestamp and every stored field in ascending
 * key order as one comma-separated, URL-encoded record, while getKey hashes only the content
 * fields to identify the event.
 */
package com.selsaria.viewerplus.core.tracker;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.SparseArray;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class VPTrackerEvent2 {

    /**
     * Only declaration order matters here: each constant's ordinal is the key its value is stored
     * under, so it fixes both the field order in getDataToString and the getKey cutoff at
     * APP_SECTION_SOURCE (ordinal 9). MAGAZINE is 10 and BANNER_ACTION_DESCRIPTION is 34;
     * inserting or reordering constants changes every later key and the serialized layout.
     */
    private static enum EventData {
        DEVICE_ORIENTATION("device_orientation"), // 0x00
        DEVICE_CONNECTION("device_connection"), // 0x01
        USER("user"), // 0x02
        LATITUDE("latitude"), // 0x03
        LONGITUDE("longitude"), // 0x04
        DURATION("duration"), // 0x05
        TOGGLE("toggle"), // 0x06
        RESULT("result"), // 0x07
        APP_SECTION("app_section"), // 0x08
        APP_SECTION_SOURCE("app_section_source"), // 0x09

        MAGAZINE("magazine"),
        ISSUE("issue"),
        PAGE("page"),

        EXTRA_CONTENT("extra_content"),
        EXTRA_CONTENT_ITEM("extra_content_item"),
        EXTRA_CONTENT_ITEM_VIEW_MODE("extra_content_item_view_mode"),
        ISSUE_SECTION("issue_action"),
        ARICLE("article"),
        ARTICLE_FRAGMENT("article_fragment"),

        ITEM("item"),
        ITEM_TYPE("item_type"),
        ITEM_ACTION("item_action"),
        PRODUCT_SKU("product_sku"),
        PURCHASE_PRICE("purchase_price"),
        PURCHASE_CURRENCY("purchase_currency"),
        STORE("store"),

        COUPON_TEXT("coupon_text"),

        TEXT_TOOL("text_tool"),
        PROVIDER("provider"),
        TEXT("text"),

        BANNER_CAMPAIGN("banner_campaign"),
        BANNER_NAME("banner_name"),
        BANNER_POSITION("banner_position"),
        BANNER_ACTION("banner_action"),
        BANNER_ACTION_DESCRIPTION("banner_action_description");

        EventData(String key) {
        }
    }

    /**
     * Each constant carries the numeric code that getDataToString writes as the first field, while
     * getKey and toString use the constant's name instead.
     */
    public static enum VPTrackerEventCode {
        APP_INSTALL(0x3E9), // 1001
        APP_UPDATE(0x3EA), // 1002
        APP_OPEN(0x3F3), // 1011
        APP_BACKGROUND(0x3FD), // 1021
        APP_FOREGROUND(0x3FE), // 1022
        APP_PRELOAD(0x3FF), // 1023
        APP_ROTATION(0x407), // 1031

        APP_SECTION_OPEN(0x7D1), // 2001
        TRAY_OPEN(0x7DB), // 2011
        TRAY_ITEM_INTERACTION(0x7DC), // 2012

        CATALOG_PANEL_SELECTION(0x7E5), // 2021
        CATALOG_PANEL_ISSUE_SELECTION(0x7E6), // 2022
        CATALOG_PANEL_ITEM_INTERACTION(0x7E7), // 2023
        CATALOG_UPDATE(0x7E8), // 2024

        USER_LOGIN(0xBB9), // 3001
        USER_REGISTRATION(0xBC3), // 3011
        USER_ACCOUNT_EDIT(0xBC4), // 3012

        ISSUE_BASE_DOWNLOAD(0xFA1), // 4001
        ISSUE_PROGRESSIVE_DOWNLOAD(0xFA2), // 4002
        ISSUE_PROGRESSIVE_PAGE_DOWNLOAD(0xFA3), // 4003
        ISSUE_DELETION(0xFAB), // 4011

        PURCHASE_ISSUE(0x1389), // 5001
        PURCHASE_SUBSCRIPTION(0x138A), // 5002
        PURCHASES_RESTORE(0x138B), // 5003
        COUPON_ACTIVATION(0x1451), // 5201

        ISSUE_VIEW(0x177B), // 6011
        PAGE_VIEW(0x1785), // 6021
        EXTRA_CONTENT_VIEW(0x178F), // 6031
        EXTRA_CONTENT_ITEM_VIEW(0x1790), // 6032
        ISSUE_SECTION_VIEW(0x1799), // 6041
        ARTICLE_VIEW(0x17A3), // 6051

        PAGE_ZOOM(0x17DF), // 6111
        PAGE_BOOKMARK(0x17E0), // 6112
        PAGE_BIND(0x17E1), // 6113
        PAGE_MARKER_SESSION(0x17E2), // 6114
        PAGE_NOTE(0x17E3), // 6115
        PAGE_SHARE(0x17E4), // 6116

        ARTICLE_TEXT_VIEW(0x1843), // 6211

        ARTICLE_TEXT_BOOKMARK(0x18A7), // 6311
        ARTICLE_TEXT_NOTE(0x18A8), // 6312
        ARTICLE_TEXT_TOOL(0x18A9), // 6313
        ARTICLE_TEXT_HIGHLIGHT(0x18AA), // 6314
        ARTICLE_TEXT_SPEECH(0x18AB), // 6315
        ISSUE_TEXT_SEARCH(0x1901), // 6401

        ISSUE_NAVIGATION(0x1965), // 6501

        BANNER_VIEW(0x2333), // 9011
        BANNER_ACTION(0x233D), // 9021
        ;

        private final int mCode;

        VPTrackerEventCode(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    public static enum VPTrackerDeviceOrientation {
        UNKNOW, PORTRAIT, LANDSCAPE;

        /**
         * Uses the integer directly as a position: 0 gives UNKNOW, 1 PORTRAIT and 2 LANDSCAPE; any
         * value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
         */
        public static VPTrackerDeviceOrientation getEnum(int ordinal) {
            VPTrackerDeviceOrientation value = VPTrackerDeviceOrientation.values()[ordinal];
            return value;
        }
    };

    /**
     * Recorded by ordinal, so the stored values are UNKNOW 0, NO_CONNECTION 1, WIFI 2 and MOBILE
     * 3.
     */
    public static enum VPTrackerDeviceConnection {
        UNKNOW, NO_CONNECTION, WIFI, MOBILE
    };

    /**
     * Recorded by ordinal in the result field: FAIL 0, SUCCESS 1, CANCEL 2.
     */
    public static enum VPTrackerEventResult {
        FAIL, SUCCESS, CANCEL
    };

    /**
     * Recorded by ordinal, so THUMBNAIL stores "2" and CLEAR stores "5".
     */
    public static enum VPTrackerExtraContentViewMode {
        UNKNOW, ICON, THUMBNAIL, IN_PLACE, BACKGROUND, CLEAR
    };

    /**
     * Recorded by its lowercase name, not its ordinal, so TWITTER stores "twitter" and reordering
     * constants leaves recorded values unchanged.
     */
    public static enum VPTrackerShareProvider {
        FACEBOOK("facebook"), TWITTER("twitter"), MAIL("mail"), TENCENT("tencent"), SEINA("seina"), FLICKR("flickr"), INSTAGRAM(
                "instagram");

        private final String mName;

        VPTrackerShareProvider(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    };

    /**
     * Recorded by name in the store field, e.g. PLAY stores "play".
     */
    public static enum VPTrackerStore {
        PLAY("play"), AMAZON("amazon"), SAMSUNG("samsung");

        private final String mName;

        VPTrackerStore(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    };

    /**
     * Recorded by name in the text tool field, e.g. FONT_SIZE stores "font_size".
     */
    public static enum VPTrackerTextTool {
        FONT_SIZE("font_size"), FONT_FACE("font_face"), VIEW_STYLE("view_style");

        private final String mName;

        VPTrackerTextTool(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    };

    /**
     * Recorded by its explicit code rather than its ordinal, so PROMOBOX stores "53"; the codes
     * have gaps and do not follow declaration order.
     */
    public static enum VPTrackerBannerType {
        UNKNOW(0),

        SPONSOR_LOGO(1),

        SPLASH_PAGE(2),

        CATALOG_BOTTOM_TALL(51),

        CATALOG_BOTTOM_SHORT(52),

        PROMOBOX(53),

        SECOND_EXPERIENCE_PROMOBOX(54),

        VIEWER_PRE_COVER(101),

        VIEWER_INTERSTITIAL(102),

        VIEWER_FOOTER_FIXED(103),

        VIEWER_FOOTER_EXPANDABLE(104),

        VIEWER_SPLASH(105),

        VIEWER_TEXT_VERSION(106),

        ;

        private final int mCode;

        VPTrackerBannerType(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    };

    /**
     * Recorded by ordinal, so URL stores "1" and VIDEO stores "3".
     */
    public static enum VPTrackerBannerAction {
        UNKNOW, URL, APP_SECTION, VIDEO
    };

    // Ignores null values instead of storing them
    private SparseArray<String> mDataSparse = new SparseArray<String>() {
        // Because a null is dropped rather than stored, passing null never clears an earlier value
        // for the same key. SparseArray keeps its keys sorted, which gives getKey, toString and
        // getDataToString their ascending field order.
        @Override
        public void put(int key, String value) {
            if (value != null) {
                super.put(key, value);
            } else {
                log.warn("try to add null value for key " + key);
            }
        };
    };
    /**
     * Milliseconds since the epoch, taken once in the constructor, so it reflects when the event
     * was created, not when it was serialized.
     */
    long mTimestamp;

    VPTrackerEventCode mCode;

    VPTrackerInterface2.EventState mState;
    /**
     * Set only by setResult and stays null until that is called.
     */
    VPTrackerEventResult mResult;
    int mDeviceOrientation;
    int mDeviceConnection;

    public VPTrackerEvent2(VPTrackerEventCode code, VPTrackerInterface2.EventState state) {
        mState = state;
        mCode = code;
        mTimestamp = System.currentTimeMillis();
    }

    /**
     * Starts from the code's constant name, appends "|value" for each content field (key above 9)
     * in ascending key order and returns the md5 of the result. Example: PAGE_VIEW with magazine
     * "M", issue 5 and page 7 hashes "PAGE_VIEW|M|5|7". Duration, result, toggle, device,
     * location, user and app-section fields are ignored, so events differing only in those share a
     * key; an empty-string field still adds a bare "|".
     */
    public String getKey() {
        String key = "" + mCode;
        for (int i = 0; i < mDataSparse.size(); i++) {
            int index = mDataSparse.keyAt(i);
            // only content data, not device/session data, identifies the event
            if (index > EventData.APP_SECTION_SOURCE.ordinal()) {
                String value = mDataSparse.get(index);
                key += "|" + value;
            }
        }
        return VPUtilities.md5(key);
    }

    @Override
    public String toString() {
        // The code prints as its constant name, and fields print with their raw ordinal keys, e.g.
        // "{10=M 11=5 }".
        String ret = " EVENT | code: " + mCode + ", timestamp: " + mTimestamp + " data: " + printSparseArray(mDataSparse);

        return ret;
    }

    private String printSparseArray(SparseArray<?> x) {
        StringBuilder b = new StringBuilder();
        b.append("{");
        for (int i = 0; i < x.size(); i++) {
            int key = x.keyAt(i);
            Object val = x.get(key);
            b.append(key + "=" + val + " ");
        }
        b.append("}");

        return b.toString();
    }

    /**
     * Stored as decimal text; the String overload below drops a null instead.
     */
    public void setDuration(long duration) {
        mDataSparse.put(EventData.DURATION.ordinal(), String.valueOf(duration));
    }

    public void setDuration(String duration) {
        mDataSparse.put(EventData.DURATION.ordinal(), duration);
    }

    /**
     * Stored as "true" or "false".
     */
    public void setToggle(boolean toggle) {
        mDataSparse.put(EventData.TOGGLE.ordinal(), String.valueOf(toggle));
    }

    public void setResult(VPTrackerEventResult result) {
        // A null result throws NullPointerException before anything is stored; otherwise both the
        // field and mResult are updated.
        mDataSparse.put(EventData.RESULT.ordinal(), String.valueOf(result.ordinal()));
        mResult = result;
    }

    public void setAppSection(VPAppSection appSection) {
        // A null section stores an empty string instead of being dropped, so the field is present
        // but blank and still appears as an empty value in getDataToString.
        String appSectionString = "";
        if (appSection != null) {
            appSectionString = String.valueOf(appSection.ordinal());
        }
        mDataSparse.put(EventData.APP_SECTION.ordinal(), appSectionString);
    }

    /**
     * Same null handling as setAppSection, under the source key 9.
     */
    public void setAppSectionSource(VPAppSection appSectionSource) {
        String appSectionSourceString = "";
        if (appSectionSource != null) {
            appSectionSourceString = String.valueOf(appSectionSource.ordinal());
        }
        mDataSparse.put(EventData.APP_SECTION_SOURCE.ordinal(), appSectionSourceString);
    }

    /**
     * Fills keys 0 to 4 (orientation, connection, user, latitude, longitude) from live services at
     * call time, overwriting any values set earlier through setDeviceOrientation,
     * setDeviceConnection or setUser.
     */
    public void setDeviceStatus() {
        int deviceOrientation = VPUtilities.getDeviceOrientation();
        // The utility's orientation value is used as an ordinal, so it must be 0 to 2 or getEnum
        // throws.
        mDataSparse.put(EventData.DEVICE_ORIENTATION.ordinal(), String.valueOf(VPTrackerDeviceOrientation.getEnum(deviceOrientation)
                .ordinal()));

        String connectionName = VPUtilities.getConnectionTypeName();
        VPTrackerDeviceConnection conn = VPTrackerDeviceConnection.UNKNOW;
        // Any name other than these three records UNKNOW, stored as "0".
        if (connectionName.equals("WIFI")) {
            conn = VPTrackerDeviceConnection.WIFI;
        } else if (connectionName.equals("MOBILE")) {
            conn = VPTrackerDeviceConnection.MOBILE;
        } else if (connectionName.equals("NO_CONNECTION")) {
            conn = VPTrackerDeviceConnection.NO_CONNECTION;
        }
        mDataSparse.put(EventData.DEVICE_CONNECTION.ordinal(), String.valueOf(conn.ordinal()));

        String LOCATION_PROVIDER = LocationManager.NETWORK_PROVIDER;
        LocationManager locationManager = (LocationManager) VPApplication.staticContext.getSystemService(Context.LOCATION_SERVICE);
        // Reads only the network provider's cached fix; no new location request is made, so the
        // value may be stale or absent.
        Location mLastLocation = locationManager.getLastKnownLocation(LOCATION_PROVIDER);
        String latitudeString = "";
        String longitudeString = "";
        if (mLastLocation != null) {
            // The shared format always uses '.' and at most seven fraction digits, so 12.123456789
            // becomes "12.1234568" and 45.0 becomes "45".
            latitudeString = decimalFormat.format(mLastLocation.getLatitude());
            longitudeString = decimalFormat.format(mLastLocation.getLongitude());
            log.debug("latitude %s longitude %s", latitudeString, longitudeString);
        } else {
            log.warn("cannot retrieve lastKnownLocation");
        }

        // Empty strings are stored when no fix exists, so both fields are always present after
        // this call.
        mDataSparse.put(EventData.LATITUDE.ordinal(), latitudeString);
        mDataSparse.put(EventData.LONGITUDE.ordinal(), longitudeString);

        // The user field is an empty string for a logged-out user; a null id from a logged-in user
        // is dropped by the put override.
        String userId = "";
        if (VPApplication.getInstance().getUserManager().isUserLoggedIn())
            userId = VPApplication.getInstance().getUserManager().getUser().getId();
        mDataSparse.put(EventData.USER.ordinal(), userId);

    }

    /**
     * A later setDeviceStatus call replaces this value.
     */
    public void setDeviceOrientation(VPTrackerDeviceOrientation deviceOrientation) {
        mDataSparse.put(EventData.DEVICE_ORIENTATION.ordinal(), String.valueOf(deviceOrientation.ordinal()));
    }

    public void setDeviceConnection(VPTrackerDeviceConnection deviceConnection) {
        mDataSparse.put(EventData.DEVICE_CONNECTION.ordinal(), String.valueOf(deviceConnection.ordinal()));
    }

    public void setUser(String user) {
        mDataSparse.put(EventData.USER.ordinal(), user);
    }

    /**
     * A null title stores an empty string rather than leaving the field unset.
     */
    public void setMagazine(String magazineTitle) {
        String temp = "";
        if (magazineTitle != null) {
            temp = magazineTitle;
        }
        mDataSparse.put(EventData.MAGAZINE.ordinal(), temp);
    }

    /**
     * A null id stores an empty string; otherwise the decimal id, e.g. 5 stores "5". setPage
     * follows the same rule.
     */
    public void setIssue(Long issueId) {
        String temp = "";
        if (issueId != null) {
            temp = issueId.toString();
        }
        mDataSparse.put(EventData.ISSUE.ordinal(), temp);
    }

    public void setPage(Long pageId) {
        String temp = "";
        if (pageId != null) {
            temp = pageId.toString();
        }
        mDataSparse.put(EventData.PAGE.ordinal(), temp);
    }

    /**
     * Sets three fields at once; a null viewMode throws NullPointerException after the first two
     * fields are already stored.
     */
    public void setExtraData(Long id, int positionIndex, VPTrackerExtraContentViewMode viewMode) {
        String temp = "";
        if (id != null) {
            temp = id.toString();
        }
        mDataSparse.put(EventData.EXTRA_CONTENT.ordinal(), temp);
        mDataSparse.put(EventData.EXTRA_CONTENT_ITEM.ordinal(), String.valueOf(positionIndex));
        mDataSparse.put(EventData.EXTRA_CONTENT_ITEM_VIEW_MODE.ordinal(), String.valueOf(viewMode.ordinal()));
    }

    /**
     * Leaves the item position field untouched, so it keeps any value from an earlier call or
     * stays absent.
     */
    public void setExtraData(Long id, VPTrackerExtraContentViewMode viewMode) {
        String temp = "";
        if (id != null) {
            temp = id.toString();
        }
        mDataSparse.put(EventData.EXTRA_CONTENT.ordinal(), temp);
        mDataSparse.put(EventData.EXTRA_CONTENT_ITEM_VIEW_MODE.ordinal(), String.valueOf(viewMode.ordinal()));
    }

    /**
     * A null title is dropped, unlike setMagazine, which stores an empty string.
     */
    public void setIssueSection(String title) {
        mDataSparse.put(EventData.ISSUE_SECTION.ordinal(), title);
    }

    /**
     * The one-argument overload below leaves the fragment field as it was.
     */
    public void setArticleData(String id, String fragment) {
        mDataSparse.put(EventData.ARICLE.ordinal(), id);
        mDataSparse.put(EventData.ARTICLE_FRAGMENT.ordinal(), fragment);
    }

    public void setArticleData(String id) {
        mDataSparse.put(EventData.ARICLE.ordinal(), id);
    }

    public void setItemData(String id, String type, String action) {
        mDataSparse.put(EventData.ITEM.ordinal(), id);
        mDataSparse.put(EventData.ITEM_TYPE.ordinal(), type);
        mDataSparse.put(EventData.ITEM_ACTION.ordinal(), action);
    }

    public void setItemData(String id) {
        mDataSparse.put(EventData.ITEM.ordinal(), id);
    }

    /**
     * The store is recorded by name and must not be null; a null sku, price or currency is dropped
     * and logged.
     */
    public void setPurchaseData(String sku, String price, String currencyCode, VPTrackerStore store) {
        mDataSparse.put(EventData.PRODUCT_SKU.ordinal(), sku);
        mDataSparse.put(EventData.PURCHASE_PRICE.ordinal(), price);
        mDataSparse.put(EventData.PURCHASE_CURRENCY.ordinal(), currencyCode);
        mDataSparse.put(EventData.STORE.ordinal(), store.getName());
    }

    public void setCoupon(String coupon) {
        mDataSparse.put(EventData.COUPON_TEXT.ordinal(), coupon);
    }

    public void setTextTool(VPTrackerTextTool tool) {
        mDataSparse.put(EventData.TEXT_TOOL.ordinal(), tool.getName());
    }

    public void setText(String text) {
        mDataSparse.put(EventData.TEXT.ordinal(), text);
    }

    public void setSharingProvider(VPTrackerShareProvider provider) {
        mDataSparse.put(EventData.PROVIDER.ordinal(), provider.getName());
    }

    public void setSharingProvider(String provider) {
        mDataSparse.put(EventData.PROVIDER.ordinal(), provider);
    }

    /**
     * Position is recorded by code and action by ordinal, so VIEWER_SPLASH with URL stores "105"
     * and "1".
     */
    public void setBannerData(String campaignId, String name, VPTrackerBannerType position, VPTrackerBannerAction action,
            String actionDescription) {
        mDataSparse.put(EventData.BANNER_CAMPAIGN.ordinal(), campaignId);
        mDataSparse.put(EventData.BANNER_NAME.ordinal(), name);
        mDataSparse.put(EventData.BANNER_POSITION.ordinal(), String.valueOf(position.getCode()));
        mDataSparse.put(EventData.BANNER_ACTION.ordinal(), String.valueOf(action.ordinal()));
        mDataSparse.put(EventData.BANNER_ACTION_DESCRIPTION.ordinal(), actionDescription);
    }

    /**
     * Leaves the banner action and action description fields untouched.
     */
    public void setBannerData(String campaignId, String name, VPTrackerBannerType position) {
        mDataSparse.put(EventData.BANNER_CAMPAIGN.ordinal(), campaignId);
        mDataSparse.put(EventData.BANNER_NAME.ordinal(), name);
        mDataSparse.put(EventData.BANNER_POSITION.ordinal(), String.valueOf(position.getCode()));
    }

    public String getDataToString() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        String ret = String.format(Locale.US, "%d,%d", mCode.getCode(), mTimestamp);

        // Stored fields follow in ascending key order; unset fields are absent rather than blank,
        // so a field's position in the record depends on which setters were called. Example:
        // PAGE_VIEW with magazine "My Mag" and issue 5 gives "6021,T,My+Mag,5/" where T is the
        // timestamp.
        for (int i = 0; i < mDataSparse.size(); i++) {
            int index = mDataSparse.keyAt(i);
            try {
                // URL encoding turns a space into '+' and a comma into "%2C", so no value can add
                // an extra comma to the record.
                ret += "," + URLEncoder.encode(mDataSparse.get(index), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // A trailing '/' ends each record.
        return ret + "/";
    }

    private static final Logger log = LoggerFactory.getLogger(VPTrackerEvent2.class);

    public VPTrackerEventCode getCode() {
        return mCode;
    }

    public VPTrackerInterface2.EventState getState() {
        return mState;
    }

    /**
     * Returns null for a field that was never set or was only ever given null.
     */
    public String getEventData(EventData data) {
        return mDataSparse.get(data.ordinal());
    }

    public VPTrackerEventResult getResult() {
        return mResult;
    }

    /**
     * Starts from the default locale's symbols; only the decimal separator is overridden.
     */
    private static final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    static {
        symbols.setDecimalSeparator('.');
    }
    /**
     * The pattern has no grouping, allows up to seven fraction digits and drops trailing zeros.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.#######");
    static {
        // After this, latitude and longitude always use '.', e.g. "45.4642" even on a device whose
        // locale uses a comma.
        decimalFormat.setDecimalFormatSymbols(symbols);
    }
}
