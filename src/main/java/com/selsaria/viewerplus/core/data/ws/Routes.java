package com.selsaria.viewerplus.core.data.ws;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * List of Webservice routes
 */
public final class Routes {

    /**
     * Platform specific value
     */
    protected static final String androidDeviceId      = VPUtilities.getAndroidDeviceId();

    /**
     * Read once from the configuration when the class is loaded.
     */
    public static final boolean multiServer = VPApplication.getInstance().getVPConfiguration().getMultiServerSupport();
    /**
     * ADVERTISING routes
     */

    public static final String   ADVERTISING_DESCRIPTOR = "/advertising/%1$s/descriptor";
    /**
     * The placeholders are application ID, set name and file name, in that order.
     */
    public static final String   ADVERTISING_BANNER     = "/advertising/%1$s/%2$s/%3$s";

    /**
     * Common routes
     */
    public static final String   CATALOG                = "/catalog/%1$s";
    public static final String   ISSUE                  = "/issue/%1$s";
    public static final String   ISSUE_COVER            = "/issue/%1$s/cover/%2$s";
    public static final String   ISSUE_SEARCHDATA       = "/issue/%1$s/searchdata";
    public static final String   ISSUE_RASTER           = "/issue/%1$s/raster/%2$s";
    public static final String   ISSUE_BASE             = "/issue/%1$s/pdf";
    public static final String   ISSUE_PAGES            = "/issue/%1$s/pages/%2$s";
    public static final String   ISSUE_PAGES_SIZE       = "/issue/%1$s/pdfSize";
    /**
     * The placeholders are issue ID, position, format and resolution, in that order.
     */
    public static final String   ISSUE_PAGE             = "/issue/%1$s/page/%2$s/%3$s/%4$s";

    public static final String   ISSUE_EXTRAS_COMMON    = "/issue/%1$s/extras/common";
    public static final String   ISSUE_EXTRAS_PAGE      = "/issue/%1$s/extras/page/%2$s";
    public static final String   ISSUE_EXTRAS           = "/issue/%1$s/extras";
    public static final String   ISSUE_EXTRAS_RESOURCE  = "/issue/%1$s/extras/%2$s";
    public static final String   ISSUE_ARTICLES         = "/issue/%1$s/articles";
    public static final String   ISSUE_TOOLS            = "/issue/%1$s/tools";

    /**
     * Purchase and authorization routes
     */
    public static final String   SEND_RECEIPTS          = "/sendReceipts";
    public static final String   GET_AUTHORIZATIONS     = "/getAuthorizations";
    public static final String   GET_ACTIVE_SUBSCRIPTIONS = "/getActiveSubscriptions";
    public static final String   GET_DOWNLOAD_TICKET    = "/authorizationTicket/%1$s";

    /** EXTERNAL CATALOG routes */
    public static final String   EXTERNAL_CATALOG              = "/user/getExternalCatalog";
    
    
    /**
     * Gets a catalog route.
     * 
     * @param appName
     *            the App WebService identifier
     * @return a catalog route
     */
    public static final String getCatalogRoute(String appName, Map<String, String> params) {
        return String.format(CATALOG, appName) + getQueryString(params);
    }

    /**
     * Gets the external catalog route.
     * 
     * @return an external catalog route
     */
    public static final String getExternalCatalogRoute(Map<String, String> params) {
        // There are no arguments, so String.format only matters if the route contains a % sign.
        return String.format(EXTERNAL_CATALOG) + getQueryString(params);
    }
    
    public static final String getIssueRoute(String issueId, Map<String, String> params) {
        // Adds a slash before the query, giving "/issue/ID/?…", unlike most other routes.
        return String.format(ISSUE, issueId) + "/" + getQueryString(params);
    }

    public static final String getIssueBaseRoute(String issueId, Map<String, String> params) {
        return String.format(ISSUE_BASE, issueId) + getQueryString(params);
    }

    public static final String getIssuePagesRoute(String issueId, String format, Map<String, String> params) {
        return String.format(ISSUE_PAGES, issueId, format) + getQueryString(params);
    }

    /**
     * Gets an issue's page route.
     * 
     * @param issueId
     *            issue's ID
     * @param position
     *            the page's position
     * @param format
     *            format of the page
     * @param resolution
     *            resolution of the page
     * @return an issue's page route
     */
    public static final String getIssuePageRoute(String issueId, String position, String format, String resolution, Map<String, String> params) {
        return String.format(ISSUE_PAGE, issueId, position, format, resolution) + getQueryString(params);
    }

    /**
     * Gets an issue's PDF size route.
     * 
     * @return an issue's PDF size route
     */
    public static final String getIssuePdfsSizeRoute(String issueId, Map<String, String> params) {
        return String.format(ISSUE_PAGES_SIZE, issueId) + getQueryString(params);
    }

    /**
     * Gets an issue's cover image route.
     * 
     * @param issueId
     *            issue's ID
     * @param resolution
     *            resolution of the image
     * @return an issue's cover image route
     */
    public static final String getIssueCoverRoute(String issueId, String resolution, Map<String, String> params) {
        String p = String.format(ISSUE_COVER, issueId, resolution) + getQueryString(params);
        return p;
    }

    /**
     * Gets an issue's extras route.
     * 
     * @param issueId
     *            issue's ID
     * @return an issue's extras route
     */
    public static final String getIssueExtrasRoute(String issueId, Map<String, String> params) {
        return String.format(ISSUE_EXTRAS, issueId) + getQueryString(params);
    }

    /**
     * Gets an issue's extras resource route.
     * 
     * @param filename
     *            the resource file name
     * @return an issue's extras resource route
     */
    public static final String getIssueExtrasResourceRoute(String issueId, String filename, Map<String, String> params) {
        return String.format(ISSUE_EXTRAS_RESOURCE, issueId, filename) + getQueryString(params);
    }

    /**
     * Gets an issue's common extras route.
     * 
     * @param issueId
     *            issue's ID
     * @return an issue's common extras route
     */
    public static final String getIssueExtrasCommon(String issueId, Map<String, String> params) {
        return String.format(ISSUE_EXTRAS_COMMON, issueId) + getQueryString(params);
    }

    public static final String getIssueExtrasPage(String issueId, String pagePosition, Map<String, String> params) {
        return String.format(ISSUE_EXTRAS_PAGE, issueId, pagePosition) + getQueryString(params);
    }

    /**
     * Gets an issue's articles route.
     * 
     * @param issueId
     *            issue's ID
     * @return an issue's articles route
     */
    public static final String getIssueArticlesRoute(String issueId, Map<String, String> params) {
        return String.format(ISSUE_ARTICLES, issueId) + getQueryString(params);
    }

    /**
     * Gets an issue's raster images route.
     * 
     * @param issueId
     *            issue's ID
     * @param resolution
     *            resolution of the raster images
     * @return an issue's raster images route
     */
    public static final String getIssueRasterRoute(String issueId, String resolution, Map<String, String> params) {
        return String.format(ISSUE_RASTER, issueId, resolution) + getQueryString(params);
    }

    /**
     * Gets an issue's Tools route.
     * 
     * @param issueId
     *            issue's ID
     * @return an issue's Tools route
     */
    public static final String getIssueToolsRoute(String issueId, Map<String, String> params) {
        return String.format(ISSUE_TOOLS, issueId) + getQueryString(params);
    }

    /**
     * Gets an issue's searchdata route.
     * 
     * @param issueId
     *            issue's ID
     * @return an issue's searchdata route
     */
    public static final String getIssueSearchdataRoute(String issueId, Map<String, String> params) {
        return String.format(ISSUE_SEARCHDATA, issueId) + getQueryString(params);
    }

    /**
     * Gets the purchase send receipts route.
     * 
     * @return the purchase send receipts route
     */
    public static final String getSendReceiptsRoute(Map<String, String> params) {
        return SEND_RECEIPTS + getQueryString(params);
    }

    /**
     * Gets the authorizations route.
     * 
     * @return the authorizations route
     */
    public static final String getGetAuthorizationsRoute(Map<String, String> params) {

        return GET_AUTHORIZATIONS + getQueryString(params);

    }

    /**
     * Gets an active subscriptions route.
     * 
     * @return an active subscriptions route
     */
    public static final String getActiveSubscriptions(Map<String, String> params) {

        return GET_ACTIVE_SUBSCRIPTIONS + getQueryString(params);

    }

    /**
     * Gets an advertising descriptor download route.
     * 
     * @param appId
     *            the App WebService identifier
     * @return an advertising descriptor download route
     */
    public static final String getAdvertisingDescriptorDownloadRoute(String appId, Map<String, String> params) {

        return String.format(ADVERTISING_DESCRIPTOR, appId) + getQueryString(params);
    }

    /**
     * Gets an advertising image download route.
     * 
     * @param appId
     *            the App WebService identifier
     * @param setName
     *            the advertising set name
     * @param fileName
     *            the file name of the image
     * @return an advertising image download route
     */
    public static final String getAdvertisingBannerDownloadRoute(String appId, String setName, String fileName, Map<String, String> params) {
        return String.format(ADVERTISING_BANNER, appId, setName, fileName) + getQueryString(params);
    }

    /**
     * Gets the download ticket route for an issue
     * 
     * @param id
     *            the issue code
     * @return the download ticket route
     */
    public static final String getDownloadTicketRoute(String id, Map<String, String> params) {

        // The slash before the query is part of the route, in the same way as getIssueRoute.
        return String.format(GET_DOWNLOAD_TICKET, id) + "/" + getQueryString(params);

    }

    /**
     * get default webservice params
     * 
     * @return default params
     */
    public static final Map<String, String> getDefaultParams(String platform) {
        Map<String, String> defaultParams = new HashMap<>();
        defaultParams.put(Params.DEVICE_ID, androidDeviceId);
        defaultParams.put(Params.PLATFORM, platform);
        defaultParams.put(Params.APP_NAME, VPApplication.getInstance().getVPConfiguration().getAppId());
        return defaultParams;
    }

    /**
     * Transforms params to query string
     * 
     * @return the query string
     */
    public static final String getQueryString(Map<String, String> params) {

        if (params != null) {

            Iterator<String> iterator = params.keySet().iterator();
            StringBuilder query = new StringBuilder("?");

            while (iterator.hasNext()) {
                String nextKey = iterator.next();
                // A null value is written as the text "null".
                query.append(nextKey + "=" + params.get(nextKey));
                if (iterator.hasNext()) {
                    query.append("&");
                }
            }

            return query.toString();
        } else {
            return "";
        }

    }

}
