/*
 * Builds the HTTP requests the viewer makes to its content and purchase servers. The issue methods
 * largely follow one pattern: start from the default parameters Routes gives for the catalog
 * platform, add the logged-in user's id as a query parameter and the session token as a header,
 * and add the item's sku and any stored authorization id. They then pass both maps to an
 * overridable onPrepare hook, join the server base URL with a Routes path, and wrap it with a
 * target file in a DownloadRunnable. The overloads taking an IssueDownloadService return an
 * IssueDownloadRunnable instead, whose unzip callback unpacks the archive into the issue's
 * folders. The purchase methods run blocking HTTP calls and parse JSON with Jackson, while
 * test-catalog login state lives in a private SharedPreferences file that changes the catalog
 * request and the restricted flag sent with extras.
 */
package com.selsaria.viewerplus.core.data.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.files.FileManager;
import com.selsaria.viewerplus.core.data.files.IFileManager;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.IssueDownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.data.ws.interfaces.IWebService;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implements IWebService. Every onPrepare method here has an empty body, so a subclass can
 * override any of them to add or change query parameters and headers just before the matching URL
 * is built.
 */
public class WebServiceManager implements IWebService {

	private static final Logger log = LoggerFactory
			.getLogger(WebServiceManager.class);

	/**
	 * When true, getServerBaseUrl picks a numbered server from the issue id instead of using
	 * masterUrl. It is read once from configuration in the constructor.
	 */
	private boolean multiServerSupport = false;
	/**
	 * These three fields are static but are assigned in every constructor call, so all instances
	 * share the values set by the most recently constructed one.
	 */
	private static IFileManager mFileManager;
	private static AbstractVPUserManager mUserManager;
	/**
	 * When true, page downloads ask for the vpp format instead of pdf, and the pages archive is
	 * unpacked into a vpp folder.
	 */
	private static boolean mCipheredContents;
	// Default parameters
	private static final int DEFAULT_SOCKET_TIMEOUT = 60000; // 60 seconds
	/**
	 * Both timeouts are in milliseconds. They are applied only to the purchase calls that build
	 * their own HTTP client: sendReceipts, getAuthorizations and getActiveSubscriptions.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 20000; // 20 seconds

	/**
	 * Configuration taken from the application at construction. Platform, app id, catalog type and
	 * purchase URL are read from it on each call.
	 */
	private VPConfiguration conf;
	/**
	 * Name of the SharedPreferences file that holds the test-catalog credentials. The two keys
	 * below are its entries, and a non-null app id entry is what marks a test catalog as active.
	 */
	public static final String TEST_CATALOG_PREFERENCES = "login";
	public static final String TEST_CATALOG_APP_ID = "appId";
	public static final String TEST_CATALOG_PASSWORD = "testPassword";

	/**
	 * Base URL for catalog and advertising requests, and for issue requests when multi-server
	 * support is off.
	 */
	private String masterUrl;
	private Context context;

	/**
	 * The context is kept only for getActiveSubscriptions, which uses it for the external cache
	 * directory and to read the cached file. Everything else is read from the VPApplication
	 * singleton at construction.
	 */
	public WebServiceManager(Context context) {
		this.context = context;
		conf = VPApplication.getInstance().getVPConfiguration();
		masterUrl = conf.getContentsWS();
		multiServerSupport = conf.getMultiServerSupport();
		mFileManager = VPApplication.getInstance().getFileManager();
		mUserManager = VPApplication.getInstance().getUserManager();
		mCipheredContents = conf.areCipheredContents();
	}

	/**
	 * Empty hook run just before the ticket URL is built. The maps it receives are the same ones
	 * sent with the request, so entries added here reach the server.
	 */
	@Override
	public void onPrepareGetTicket(Map<String, String> queryString,
			Map<String, String> headers) {
	}

	/**
	 * Builds the runnable that requests the "ticket", the first step of
	 * downloading files from the server. The request carries the default
	 * params, the logged-in user (if any) and the item's authorization id.
	 * 
	 * @param item
	 * @param callback
	 * @return the runnable that downloads the ticket
	 */
	@Override
	public DownloadRunnable getTicket(ICatalogItem item,
			OnProgressUpdateCallback callback) {
		log.debug("getTicket");
		Map<String, String> queryString = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();
		// app_name is put after the defaults, so it replaces any default entry with the same key.
		queryString.put("app_name", conf.getAppId());

		// When a user is logged in, the user id goes into the query under the key the user manager
		// names, and the session token goes into a header. Anonymous requests carry neither.
		if (mUserManager.isUserLoggedIn()) {
			queryString.put(mUserManager.getParamUserIdKey(), mUserManager
					.getUser().getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		// The authorization id is looked up by sku in the current catalog. sku is always sent,
		// while auth_id is sent only when a non-null id is found.
		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		queryString.put("sku", item.getSku());
		if (authId != null) {
			queryString.put("auth_id", authId);
		}

		log.debug("issue:" + item);

		// The hook runs after every standard parameter is set, so it can overwrite or remove them
		// before the URL is built.
		onPrepareGetTicket(queryString, headerParams);
		// With multi-server support the host depends on the item id, so tickets for different
		// issues can go to different servers.
		String url = getServerBaseUrl(item.getId())
				+ Routes.getDownloadTicketRoute(item.getIssueCode(),
						queryString);
		log.debug("getTicket URL : " + url);

		File baseFileDir = mFileManager.getBaseFileDir();
		// Every ticket is written to the same fixed file in the base directory, so each ticket
		// download targets the file the previous one used.
		File out = new File(baseFileDir + File.separator + ".ticket");
		DownloadRunnable advertisingDescriptorDownloadRunnable = new DownloadRunnable(
				"TICKET_" + item.getIssueCode(), url, out, callback,
				headerParams);

		return advertisingDescriptorDownloadRunnable;
	}

	@Override
	public void onPrepareDownloadCatalog(Map<String, String> queryString,
			Map<String, String> headers) {
	}

	@Override
	public DownloadRunnable downloadCatalog(String appId,
			OnProgressUpdateCallback callback) {
		log.debug("downloadCatalog: " + appId);

		String platform = conf.getCatalogPlatform();

		Map<String, String> queryString = Routes.getDefaultParams(platform);
		Map<String, String> headers = new HashMap<String, String>();

		// The hook runs before type and test_password are added, so any values it puts under those
		// two keys are replaced below.
		onPrepareDownloadCatalog(queryString, headers);

		// If the requested app id equals the one stored by loginTestCatalog, the stored password
		// is sent with type test; otherwise type and test password come from configuration. For
		// example, after a test login as abc, downloadCatalog("abc") asks for the test type, while
		// any other id gets the configured type.
		SharedPreferences prefs = VPApplication.getInstance()
				.getSharedPreferences(WebServiceManager.TEST_CATALOG_PREFERENCES,
						Context.MODE_PRIVATE);
		String prefsTestAppId = prefs.getString(
				WebServiceManager.TEST_CATALOG_APP_ID, null);
		String prefsTestPassword = prefs.getString(
				WebServiceManager.TEST_CATALOG_PASSWORD, null);
		// appId must be non-null because equals is called on it. A null stored id never matches,
		// so the configured branch is taken.
		if (appId.equals(prefsTestAppId)) {
			queryString.put("type", "test");
			queryString.put("test_password", prefsTestPassword);
		} else {
			queryString.put("type", conf.getCatalogType());
			String testPassword = conf.getCatalogTestPassword();
			queryString.put("test_password", testPassword);
		}

		// Catalogs always use masterUrl; getServerBaseUrl is not consulted because there is no
		// issue id here.
		String url = masterUrl + Routes.getCatalogRoute(appId, queryString);

		// The file manager picks the output file by app id alone, so the test and regular catalogs
		// for the same id go to one file.
		File out = mFileManager.getCatalogDescriptorDatabase(appId);

		DownloadRunnable runnable = new DownloadRunnable("CATALOG_" + appId,
				url, out, callback, headers);
		return runnable;
	}

	@Override
	public void onPrepareDownloadIssueDescriptor(
			Map<String, String> queryString, Map<String, String> headers) {

	}

	/**
	 * Unlike most issue requests, the descriptor request carries no user id, session token, sku or
	 * authorization id; it sends only the defaults plus whatever the hook adds.
	 */
	@Override
	public DownloadRunnable downloadIssueDescriptor(ICatalogItem item,
			OnProgressUpdateCallback callback) {
		log.debug("downloadIssueDescriptor");
		Map<String, String> queryString = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();
		onPrepareDownloadIssueDescriptor(queryString, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueRoute(item.getIssueCode(), queryString);

		File baseFileDir = mFileManager.getBaseFileDir();
		// Saved as <issueCode>_descriptor.zip in the base directory. The IssueDownloadService
		// overload uses the same path and unzips it into the issue databases folder.
		File out = new File(baseFileDir + File.separator + item.getIssueCode()
				+ "_descriptor.zip");
		DownloadRunnable runnable = new DownloadRunnable("DESCRIPTOR_"
				+ item.getIssueCode(), url, out, callback, headerParams);

		return runnable;
	}

	@Override
	public void onPrepareDownloadIssuePagePdf(Map<String, String> queryString,
			Map<String, String> headers) {
	}

	@Override
	public DownloadRunnable downloadIssuePagePdf(ICatalogItem item, IPage page,
			OnProgressUpdateCallback callback) {
		log.debug("downloadIssuePagePdf");
		Map<String, String> queryString = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			queryString.put(mUserManager.getParamUserIdKey(), mUserManager
					.getUser().getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		queryString.put("sku", item.getSku());
		if (authId != null) {
			queryString.put("auth_id", authId);
		}

		log.debug("issue:" + item + " page:" + page);

		onPrepareDownloadIssuePagePdf(queryString, headerParams);

		// Ciphered contents are requested with the vpp extension instead of pdf. That extension is
		// the only part of the route that changes.
		String pagesFormat = "pdf";
		if(mCipheredContents){
			pagesFormat = "vpp";
		}
		
		// The route gets the position as a padded string from the file manager, while the local
		// file is looked up by the raw position. The null argument is where
		// downloadIssuePageRaster passes its size.
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssuePageRoute(item.getIssueCode(), mFileManager
						.getPaddedPageString(page.getPosition()), pagesFormat, null,
						queryString);
		log.debug("downloadIssuePagePdf URL : " + url);
		// The local target is located by the page's issue id, not by the issue code used in the
		// URL.
		File pageFile = mFileManager.getIssuePdfPage(page.getIssueId(),
				page.getPosition());

		DownloadRunnable runnable = new DownloadRunnable("PAGE "
				+ page.getPosition(), url, pageFile, callback, headerParams);
		return runnable;
	}

	@Override
	public void onPrepareDownloadIssuePageRaster(
			Map<String, String> queryString, Map<String, String> headers) {
	}

	@Override
	public DownloadRunnable downloadIssuePageRaster(ICatalogItem item,
			IPage page, OnProgressUpdateCallback callback) {
		log.debug("downloadIssuePageRaster");
		Map<String, String> queryString = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			queryString.put(mUserManager.getParamUserIdKey(), mUserManager
					.getUser().getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		queryString.put("sku", item.getSku());
		if (authId != null) {
			queryString.put("auth_id", authId);
		}

		log.debug("issue:" + item + " page:" + page);

		onPrepareDownloadIssuePageRaster(queryString, headerParams);

		// Requests a jpg at the fixed size 30. The same 30 names the local raster folder below, so
		// the two values must change together.
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssuePageRoute(item.getIssueCode(), mFileManager
						.getPaddedPageString(page.getPosition()), "jpg", "30",
						queryString);
		log.debug("downloadIssuePageRaster URL : " + url);
		File pageFile = mFileManager.getIssuePageRaster(page.getIssueId(),
				"30", page.getPosition());

		DownloadRunnable runnable = new DownloadRunnable("PAGE "
				+ page.getPosition(), url, pageFile, callback, headerParams);
		return runnable;
	}

	@Override
	public void onPrepareDownloadIssueCover(Map<String, String> queryString,
			Map<String, String> headers) {
		// Override this method to add any custom parameter or header
	}

	@Override
	public DownloadRunnable downloadIssueCover(ICatalogItem item,
			String resolution, OnProgressUpdateCallback callback) {
		log.debug("downloadIssueCover");
		Map<String, String> queryString = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();
		// Covers are requested without user, sku or authorization data, and the hook is the only
		// way to add any.
		onPrepareDownloadIssueCover(queryString, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueCoverRoute(item.getIssueCode(), resolution,
						queryString);

		// The cache file is named by the MD5 of the full URL. Each combination of issue code,
		// resolution and parameters therefore gets its own file, and repeating the same URL
		// targets the same file.
		File cover = new File(mFileManager.getCacheDir() + File.separator
				+ VPUtilities.md5(url) + ".jpg");
		DownloadRunnable runnable = new DownloadRunnable("COVER", url, cover,
				callback, headerParams);
		return runnable;

	}

	@Override
	public void onPrepareDownloadIssueExtras(Map<String, String> queryString,
			Map<String, String> headers) {
	}

	@Override
	public DownloadRunnable downloadIssueExtras(ICatalogItem item,
			OnProgressUpdateCallback callback) {
		log.debug("downloadIssueExtras");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		// restricted is true for restricted users and whenever a test catalog is logged in, and
		// false otherwise. It is present on every extras request.
		if (VPApplication.getInstance().getUserManager().isRestrictedUser()
				|| isTestCatalogActive()) {
			params.put("restricted", "true");
		} else {
			params.put("restricted", "false");
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}
		onPrepareDownloadIssueExtras(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueExtrasRoute(item.getIssueCode(), params);
		log.debug("downloadIssueExtras URL : " + url);
		// This uses <issueCode>_extras.zip, the same path as both extras-common downloads, so an
		// extras download and an extras-common download for one issue write to one file.
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_extras.zip");
		// The extra array passes status codes 200 and 404 to the runnable. The extras,
		// extras-common, extras-page, articles and tools downloads pass this pair, and the other
		// downloads omit it.
		DownloadRunnable runnable = new DownloadRunnable("EXTRAS_"
				+ item.getIssueCode(), url, out, callback, headerParams,
				new int[]{200, 404});

		return runnable;
	}

	/**
	 * Builds the same parameters as downloadIssueExtras, including restricted, but uses the
	 * extras-common route and the EXTRAS_COMMON_ runnable name.
	 */
	@Override
	public DownloadRunnable downloadIssueExtrasCommon(ICatalogItem item,
			OnProgressUpdateCallback callback) {
		log.debug("downloadIssueExtraCommons");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		if (VPApplication.getInstance().getUserManager().isRestrictedUser()
				|| isTestCatalogActive()) {
			params.put("restricted", "true");
		} else {
			params.put("restricted", "false");
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}

		// This hook is shared with the IssueDownloadService overload below, so overriding it
		// affects both.
		onPrepareDownloadIssueExtrasCommon(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueExtrasCommon(item.getIssueCode(), params);
		log.debug("downloadIssueExtrasCommon URL : " + url);
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_extras.zip");
		DownloadRunnable runnable = new DownloadRunnable(
				"EXTRAS_COMMON_" + item.getIssueCode(), url, out, callback,
				headerParams, new int[]{200, 404});

		return runnable;
	}
	
	/**
	 * Builds the same request and file as the callback-based overload, but returns an
	 * IssueDownloadRunnable bound to the service and its main runnable, with an unzip step after
	 * download.
	 */
	@Override
	public IssueDownloadRunnable downloadIssueExtrasCommon(final ICatalogItem item, IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable) {
		log.debug("downloadIssueExtraCommons");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		HashMap<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		if (VPApplication.getInstance().getUserManager().isRestrictedUser()
				|| isTestCatalogActive()) {
			params.put("restricted", "true");
		} else {
			params.put("restricted", "false");
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}

		onPrepareDownloadIssueExtrasCommon(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueExtrasCommon(item.getIssueCode(), params);
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_extras.zip");
		IssueDownloadRunnable runnable = new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {
			
			// Creates the issue extras folder if it is missing, then unzips into its parent, so
			// the archive's top-level folders decide where the files land. The final true flag is
			// passed to every unzip in this class.
			@Override
			public void unzip(File out) {
				File extrasDir = VPApplication.getInstance().getFileManager().getIssueExtrasDir(item.getId());
				if (!extrasDir.exists()) {
					extrasDir.mkdirs();
				}
				mFileManager.unzip(out, new File(extrasDir.getParent()), true);
			}
		}, "EXTRAS_COMMON_" + item.getIssueCode(), url, out, headerParams,
				new int[]{200, 404});

		return runnable;
	}

	@Override
	public void onPrepareDownloadIssueExtrasCommon(
			Map<String, String> queryString, Map<String, String> headers) {
		// Override this method to add any custom parameter or header
	}

	@Override
	public DownloadRunnable downloadIssueExtrasPage(ICatalogItem item,
			int pagePosition, OnProgressUpdateCallback callback) {
		log.debug("downloadIssueExtrasPage");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		if (VPApplication.getInstance().getUserManager().isRestrictedUser()
				|| isTestCatalogActive()) {
			params.put("restricted", "true");
		} else {
			params.put("restricted", "false");
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}

		onPrepareDownloadIssueExtrasPage(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueExtrasPage(item.getIssueCode(), mFileManager
						.getPaddedPageString(pagePosition), params);
		log.debug("downloadIssueExtrasPage URL : " + url);
		// Each page gets its own archive. For example, issue code ABC and page 7 give
		// ABC_extras_page_7.zip and the runnable name EXTRAS_ABC_PAGE_7. The route uses the padded
		// page string, while the file name uses the raw number.
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_extras_page_" + pagePosition + ".zip");
		DownloadRunnable runnable = new DownloadRunnable("EXTRAS_"
				+ item.getIssueCode() + "_PAGE_" + pagePosition, url, out,
				callback, headerParams, new int[]{200, 404});

		return runnable;
	}

	@Override
	public void onPrepareDownloadIssueExtrasPage(
			Map<String, String> queryString, Map<String, String> headers) {
	}

	@Override
	public void onPrepareDownloadIssueExtrasResource(
			Map<String, String> queryString, Map<String, String> headers) {
	}

	@Override
	public DownloadRunnable downloadIssueExtrasResource(ICatalogItem item,
			String fileName, OnProgressUpdateCallback callback) {
		return null;
	}

	@Override
	public void onPrepareDownloadIssueArticles(Map<String, String> queryString,
			Map<String, String> headers) {
	}

	/**
	 * Articles requests carry user and authorization data but no restricted flag, unlike the
	 * extras requests.
	 */
	@Override
	public DownloadRunnable downloadIssueArticles(ICatalogItem item,
			OnProgressUpdateCallback callback) {
		log.debug("downloadIssueArticles");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}

		onPrepareDownloadIssueArticles(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueArticlesRoute(item.getIssueCode(), params);
		log.debug("downloadIssueArticles URL : " + url);
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_articles.zip");
		DownloadRunnable runnable = new DownloadRunnable("ARTICLES_"
				+ item.getIssueCode(), url, out, callback, headerParams,
				new int[]{200, 404});

		return runnable;
	}

	@Override
	public void onPrepareDownloadIssueRaster(Map<String, String> queryString,
			Map<String, String> headers) {
	}

	@Override
	public DownloadRunnable downloadIssueRaster(ICatalogItem item,
			String rasterSize, OnProgressUpdateCallback callback) {
		log.debug("downloadIssueRaster");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}

		onPrepareDownloadIssueRaster(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueRasterRoute(item.getIssueCode(), rasterSize,
						params);
		log.debug("downloadIssueRaster URL : " + url);
		// The size string goes into both the file name and the runnable name. For example, size
		// 1024 for ABC gives ABC_raster1024.zip and RASTERS_ABC_1024, so different sizes use
		// separate files.
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_raster" + rasterSize + ".zip");
		DownloadRunnable runnable = new DownloadRunnable("RASTERS_"
				+ item.getIssueCode() + "_" + rasterSize, url, out, callback,
				headerParams);

		return runnable;
	}

	@Override
	public void onPrepareDownloadIssueSearchData(
			Map<String, String> queryString, Map<String, String> headers) {
	}

	@Override
	public DownloadRunnable downloadIssueSearchData(ICatalogItem item,
			OnProgressUpdateCallback callback) {
		log.debug("downloadIssueSearchData");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}

		onPrepareDownloadIssueSearchData(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueSearchdataRoute(item.getIssueCode(), params);
		log.debug("downloadIssueSearchData URL : " + url);
		// Stored as <issueCode>_terms.zip. The service overload unzips it into the same databases
		// folder that the descriptor uses.
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_terms.zip");
		DownloadRunnable runnable = new DownloadRunnable("SEARCHDATA_"
				+ item.getIssueCode(), url, out, callback, headerParams);

		return runnable;
	}

	@Override
	public void onPrepareDownloadIssuePagesZip(Map<String, String> queryString,
			Map<String, String> headers) {
	}

	@Override
	public DownloadRunnable downloadIssuePagesZip(ICatalogItem item,
			OnProgressUpdateCallback callback) {
		log.debug("downloadIssuePagesZip");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}
		
		// The page format is part of the route path, not a map entry, so the hook cannot change
		// it.
		onPrepareDownloadIssuePagesZip(params, headerParams);
		String pagesFormat = "pdf";
		if(mCipheredContents){
			pagesFormat = "vpp";
		}
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssuePagesRoute(item.getIssueCode(), pagesFormat,
						params);
		log.debug("downloadIssuePagesZip URL : " + url);
		// The archive is saved as <issueCode>_pages.zip under the PAGES_ runnable name.
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_pages.zip");
		DownloadRunnable runnable = new DownloadRunnable("PAGES_"
				+ item.getIssueCode(), url, out, callback, headerParams);

		return runnable;
	}

	@Override
	public void onPrepareDownloadIssuePdfSize(Map<String, String> queryString,
			Map<String, String> headers) {
	}

	/**
	 * Uses the pdfs-size route but writes to the same <issueCode>_pages.zip path under the same
	 * PAGES_ name as downloadIssuePagesZip.
	 */
	@Override
	public DownloadRunnable downloadIssuePdfsSize(ICatalogItem item,
			OnProgressUpdateCallback callback) {
		log.debug("downloadIssuePdfsSize");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}

		onPrepareDownloadIssuePdfSize(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssuePdfsSizeRoute(item.getIssueCode(), params);
		log.debug("downloadIssuePdfsSize URL : " + url);
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_pages.zip");
		DownloadRunnable runnable = new DownloadRunnable("PAGES_"
				+ item.getIssueCode(), url, out, callback, headerParams);

		return runnable;
	}

	/**
	 * Method to send receipts to the server.
	 * 
	 * @param sendReceipts
	 *            - List of receipts to send to the server for validation.
	 * @param store
	 *            - The store you are using, as example Google Play, Amazon,
	 *            Nook, etc
	 * @return - A map with the sku as key and the receipt response as value.
	 */
	public Map<String, ReceiptResponse> sendReceipts(
			List<SendReceipt> sendReceipts, String store) {
		log.debug("sendReceipts");

		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		// store and app_name go into the query. Unlike getAuthorizations, no user id is added; the
		// user is identified only by the session header set below.
		params.put("store", store);
		params.put("app_name", conf.getAppId());

		// Purchase calls use the configured purchases URL, never masterUrl or a per-issue server.
		String url = conf.getPurchasesURL()
				+ Routes.getSendReceiptsRoute(params);

		// Stays null unless the server answers 200 with a body Jackson can map, so callers must
		// treat null as failure.
		Map<String, ReceiptResponse> response = null;

		AndroidHttpClient client = null;
		try {
			// The whole receipt list is serialized to one JSON array and sent as a UTF-8 string
			// body.
			ObjectMapper mapper = new ObjectMapper();
			String jsonData = mapper.writeValueAsString(sendReceipts);

			log.info("POST " + url);
			// Created with a null user agent. The finally block closes the client on every path
			// once it exists.
			client = AndroidHttpClient.newInstance(null);

			HttpParams httpClientParams = client.getParams();
			// A 20000 ms connect timeout and a 60000 ms read timeout: a server that accepts the
			// connection but then stays silent fails after one minute.
			HttpConnectionParams.setConnectionTimeout(httpClientParams,
					DEFAULT_CONNECTION_TIMEOUT);
			HttpConnectionParams
					.setSoTimeout(httpClientParams, DEFAULT_SOCKET_TIMEOUT);
			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(jsonData, "UTF-8"));

			if (mUserManager.isUserLoggedIn()) {
				post.setHeader(mUserManager.getParamSessionTokenKey(),
						mUserManager.getUserSessionToken());
			}

			// execute blocks until the response arrives, so this method must run off the Android
			// main thread, where network calls are rejected.
			HttpResponse httpResponse = client.execute(post);
			client.close();
			// Only status 200 is parsed into the result map. Any other status has its body read as
			// text and logged, and the method returns null.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				InputStream is = httpResponse.getEntity().getContent();
				response = mapper.readValue(is,
						new TypeReference<Map<String, ReceiptResponse>>() {
						});

			} else {
				InputStream is = httpResponse.getEntity().getContent();
				String msg = VPUtilities.inputStreamToString(is);
				log.error("Send receipts failed , statusCode:"
						+ httpResponse.getStatusLine().getStatusCode()
						+ " - msg:" + msg);
			}

		} catch (MalformedURLException e) {
			// Jackson's parse and mapping exceptions are IOExceptions, so a malformed body also
			// ends here, the stack trace is printed, and null is returned.
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (client != null)
				client.close();
		}

		return response;
	}

	/**
	 * Method to get from the server the authorizations of the receipts known
	 * to the catalog.
	 * 
	 * @param store
	 *            The name of the store, e.g. Google Play, Amazon...
	 * @return A map of receipt responses, or null if the request fails.
	 */
	public Map<String, ReceiptResponse> getAuthorizations(String store) {
		log.debug("getAuthorizations");
		Map<String, ReceiptResponse> response = null;
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		params.put("store", store);
		params.put("app_name", conf.getAppId());
		// Here the user id is also sent as a query parameter, not only as the session header.
		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
		}

		// Joins every authorization id the catalog knows with commas, so [a1, b2, c3] becomes
		// a1,b2,c3. An empty list sends an empty receipts value.
		List<String> allAuthorizationsIds = VPApplication.getInstance()
				.getCatalogManager().getCatalog().getAllAuthorizationsIds();
		StringBuilder builder = new StringBuilder();
		String[] arr = allAuthorizationsIds
				.toArray(new String[allAuthorizationsIds.size()]);
		for (int i = 0; i < arr.length; i++) {
			builder.append(arr[i]);
			if (i < (arr.length - 1)) {
				builder.append(",");
			}
		}
		params.put("receipts", builder.toString());

		String url = conf.getPurchasesURL()
				+ Routes.getGetAuthorizationsRoute(params);
		log.info("GET: " + url);

		AndroidHttpClient client = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			client = AndroidHttpClient.newInstance(null);
			HttpParams httpClientParams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpClientParams,
					DEFAULT_CONNECTION_TIMEOUT);
			HttpConnectionParams
					.setSoTimeout(httpClientParams, DEFAULT_SOCKET_TIMEOUT);
			HttpGet get = new HttpGet(url);
			if (mUserManager.isUserLoggedIn()) {
				get.setHeader(mUserManager.getParamSessionTokenKey(),
						mUserManager.getUserSessionToken());
			}

			// The body is parsed whatever the status code. An error response that does not map to
			// the expected object ends in the IOException branch, and null is returned.
			HttpResponse httpResponse = client.execute(get);

			InputStream is = httpResponse.getEntity().getContent();
			String rawResponse = VPUtilities.inputStreamToString(is);
			log.debug("getAuthorizations raw response: " + rawResponse);
			response = mapper.readValue(rawResponse,
					new TypeReference<Map<String, ReceiptResponse>>() {
					});
			// Any entry under the literal key null is dropped from the map before it is returned.
			if (response.containsKey("null")) {
				response.remove("null");
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			if (client != null)
				client.close();
		}

		return response;
	}

	/**
	 * Method to get the active subscriptions from the server. The raw
	 * response is cached to a file, which is read back when the request
	 * yields no result.
	 * 
	 * @param store
	 *            The name of the store, e.g. Google Play, Amazon...
	 * @return The list of active subscriptions, or null.
	 */
	public List<ActiveSubscription> getActiveSubscriptions(String store) {
		log.debug("getActiveSubscriptions");
		List<ActiveSubscription> response = null;
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		params.put("store", store);
		params.put("app_name", conf.getAppId());
		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
		}

		// Builds the same comma-joined receipts value as getAuthorizations.
		List<String> allAuthorizationsIds = VPApplication.getInstance()
				.getCatalogManager().getCatalog().getAllAuthorizationsIds();
		StringBuilder builder = new StringBuilder();
		String[] arr = allAuthorizationsIds
				.toArray(new String[allAuthorizationsIds.size()]);
		for (int i = 0; i < arr.length; i++) {
			builder.append(arr[i]);
			if (i < (arr.length - 1)) {
				builder.append(",");
			}
		}
		params.put("receipts", builder.toString());

		String url = conf.getPurchasesURL()
				+ Routes.getActiveSubscriptions(params);
		log.info("GET " + url);

		HttpClient client = new DefaultHttpClient();
		// inizializzo file per cache
		String activeSubscriptionFileCacheName = "activeSubscriptions";

		// The cache file lives in the app's external cache directory under one fixed name,
		// whatever the store or user.
		File cacheDir = context.getExternalCacheDir();
		File activeSubscriptionFileCache = new File(cacheDir,
				activeSubscriptionFileCacheName);

		ObjectMapper mapper = new ObjectMapper();

		try {
			client = new DefaultHttpClient();
			HttpParams httpClientParams = client.getParams();

			HttpConnectionParams.setConnectionTimeout(httpClientParams,
					DEFAULT_CONNECTION_TIMEOUT);
			HttpConnectionParams
					.setSoTimeout(httpClientParams, DEFAULT_SOCKET_TIMEOUT);
			HttpGet get = new HttpGet(url);

			if (mUserManager.isUserLoggedIn()) {
				get.setHeader(mUserManager.getParamSessionTokenKey(),
						mUserManager.getUserSessionToken());
			}

			HttpResponse httpResponse = client.execute(get);

			InputStream is = httpResponse.getEntity().getContent();
			String rawResponse = VPUtilities.inputStreamToString(is);
			log.debug("getActiveSubscriptions raw response: " + rawResponse);
			// The raw text is written to the cache only after it parses, so a response that fails
			// to parse never reaches the cache file.
			response = mapper.readValue(rawResponse,
					new TypeReference<List<ActiveSubscription>>() {
					});
			// scrivo la risposta in cache
			VPUtilities.writeStringToFile(rawResponse,
					activeSubscriptionFileCache, true);

		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			// Shutting down the connection manager releases the DefaultHttpClient's connections on
			// both success and failure.
			client.getConnectionManager().shutdown();
		}

		// se ho risposta null controllo se ho qualcosa da file
		if (response == null) {
			// When the network call failed or parsed to null, the cached text is parsed instead.
			// If there is no file content, or it fails to parse, null is returned.
			String fileContent = VPUtilities.readStringFromFile(context,
					activeSubscriptionFileCache);
			log.debug("getActiveSubscriptions: read cached data: "
					+ fileContent);
			if (null != fileContent) {
				try {
					response = mapper.readValue(fileContent,
							new TypeReference<List<ActiveSubscription>>() {
							});
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}

	@Override
	public void onPrepareDownloadAdvertisingDescriptor(
			Map<String, String> queryString, Map<String, String> headers) {
	}

	@Override
	public DownloadRunnable downloadAdvertisingDescriptor(
			HashMap<String, String> headers, OnProgressUpdateCallback callback) {
		log.debug("downloadAdvertisingDescriptor");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		// The caller's header map is used directly, so headers the hook adds also appear in the
		// caller's map.
		HashMap<String, String> headerParams = headers;
		
		onPrepareDownloadAdvertisingDescriptor(params, headerParams);
		String url;
		// When the banner.enabledBannerTest configuration flag is true, a fixed test descriptor
		// address replaces the Routes URL, and the default parameters are not sent.
		boolean enableBannerTest = conf.getBooleanForKey("banner.enabledBannerTest", false);
		if(enableBannerTest){
			 url="https://banners.example/ADV_AND/mosa.json";
		}else{
			url= masterUrl
				+ Routes.getAdvertisingDescriptorDownloadRoute(VPApplication
						.getInstance().getVPConfiguration().getAppId(), params);
		}
		log.debug("URL DESCRIPTOR: "+url);
		
		// Written as ads.json.part in the cache directory under the runnable name ADV_DESCRIPTOR.
		File out = new File(mFileManager.getCacheDir() + File.separator + "ads.json.part");
		DownloadRunnable advertisingDescriptorDownloadRunnable = new DownloadRunnable("ADV_DESCRIPTOR", url, out, callback, headerParams);

		return advertisingDescriptorDownloadRunnable;
	}

	@Override
	public void onPrepareDownloadBanner(Map<String, String> queryString,
			Map<String, String> headers) {
	}

	@Override
	public DownloadRunnable downloadBanner(String appId, String bannerSetName,
			String fileName, String format, String orientation,
			OnProgressUpdateCallback callback) {
		
		log.debug("downloadBanner");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		// format and orientation are added before the hook runs, so the hook can override them.
		params.put("format", format);
		params.put("orientation", orientation);
		Map<String, String> headerParams = new HashMap<String, String>();
		
		onPrepareDownloadBanner(params, headerParams);
		
		String url;
		boolean enableBannerTest = conf.getBooleanForKey("banner.enabledBannerTest", false);
		if(enableBannerTest){
			// In test mode the address is built from the names alone: an empty orientation gives
			// fileName+format+.png, and otherwise fileName-orientation+format+.png. For example,
			// file top, orientation land and format _hd give top-land_hd.png.
			if("".equals(orientation)){
				 url="https://banners.example/ADV_AND/"+fileName+orientation+format+".png";
			}else{
				 url="https://banners.example/ADV_AND/"+fileName+"-"+orientation+format+".png";
			}
		}else{
			// Outside test mode, the route combines app id, banner set and file name under
			// masterUrl, and the parameter map carries format and orientation.
			url = masterUrl + Routes.getAdvertisingBannerDownloadRoute(appId,
					bannerSetName, fileName, params);
		}
		
		log.debug("URL BANNER: "+url);
		
		// Both the cache file and the runnable name combine the set name and the file name. For
		// example, set home and file top give ads.home_top.part and ADV_BANNER_home_top.
		File out = new File(mFileManager.getCacheDir() + File.separator + "ads."+bannerSetName+"_"+fileName+".part");
		DownloadRunnable advertisingBannerDownloadRunnable = new DownloadRunnable("ADV_BANNER_"+bannerSetName+"_"+fileName, url, out, callback, headerParams);

		return advertisingBannerDownloadRunnable;
	}

	/**
	 * The credentials are committed before the catalog request is built, because downloadCatalog
	 * reads them back and only then sends type test with this password. Reordering these steps
	 * would request the regular catalog.
	 */
	public void loginTestCatalog(final String appId,
			final String testPassword, final LoginCatalogListener onLoginSuccess) {
		SharedPreferences prefs = VPApplication.getInstance()
				.getSharedPreferences(TEST_CATALOG_PREFERENCES,
						Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(TEST_CATALOG_APP_ID, appId);
		ed.putString(TEST_CATALOG_PASSWORD, testPassword);
		ed.commit();

		final DownloadRunnable runnable = downloadCatalog(appId,
				new OnProgressUpdateCallback() {

					// Filled in by onBeforeDownloadStart. It stays 0 if that callback never fires,
					// which counts as a failed login.
					int responseCode = 0;

					@Override
					public boolean isCancelledCallback() {
						return false;
					}

					@Override
					public void onProgressUpdate(int progressPercentage,
							long progress) {
					}

					@Override
					public void onDownloadFinish(DownloadResult result,
							boolean isSuccessResultCode, File out) {
						// Login succeeds only with both a SUCCESS result and HTTP 200. Anything
						// else, such as a 401 answer, clears the stored credentials so
						// isTestCatalogActive turns false, and then reports failure.
						if (result.equals(DownloadResult.SUCCESS)
								&& responseCode == 200) {
							onLoginSuccess.onLoginSuccess();
						} else {
							// login fallito
							SharedPreferences prefs = VPApplication.getInstance()
									.getSharedPreferences(
											WebServiceManager.TEST_CATALOG_PREFERENCES,
											Context.MODE_PRIVATE);
							SharedPreferences.Editor ed = prefs.edit();
							// Putting null for a SharedPreferences key removes the entry, and a
							// missing app id entry is what isTestCatalogActive treats as inactive.
							ed.putString(WebServiceManager.TEST_CATALOG_APP_ID,
									null);
							ed.putString(WebServiceManager.TEST_CATALOG_PASSWORD,
									null);
							ed.commit();
							onLoginSuccess.onLoginFail();
						}
					}

					@Override
					public void onBeforeDownloadStart(long fileSize,
							int responseCode, HashMap<String, String> headers) {
						this.responseCode = responseCode;
					}
				});

		// The download runs on the shared AsyncTask thread pool, so this method returns at once
		// and the listener is called later from the download's flow.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				runnable.run();
				return null;
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * A stored app id alone marks a test catalog as active; the password is not checked.
	 */
	@Override
	public boolean isTestCatalogActive() {
		SharedPreferences prefs = VPApplication.getInstance()
				.getSharedPreferences(TEST_CATALOG_PREFERENCES,
						Context.MODE_PRIVATE);
		String oldAppId = prefs.getString(TEST_CATALOG_APP_ID, null);
		return (oldAppId != null);
	}

	public void logoutTestCatalog() {
		SharedPreferences prefs = VPApplication.getInstance()
				.getSharedPreferences(TEST_CATALOG_PREFERENCES,
						Context.MODE_PRIVATE);
		// The old id is read before the entries are cleared because it is needed to fetch that
		// app's catalog again. With the preferences cleared, downloadCatalog no longer matches it
		// and asks for the configured type.
		String oldAppId = prefs.getString(TEST_CATALOG_APP_ID, null);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(TEST_CATALOG_APP_ID, null);
		ed.putString(TEST_CATALOG_PASSWORD, null);
		ed.commit();

		// All callbacks are empty, so the outcome of the refresh is not reported. A test catalog
		// must have been active, since downloadCatalog calls equals on this id.
		final DownloadRunnable runnable = downloadCatalog(oldAppId,
				new OnProgressUpdateCallback() {

					@Override
					public boolean isCancelledCallback() {
						return false;
					}

					@Override
					public void onProgressUpdate(int progressPercentage,
							long progress) {
					}

					@Override
					public void onDownloadFinish(DownloadResult result,
							boolean isSuccessResultCode, File out) {
					}

					@Override
					public void onBeforeDownloadStart(long fileSize,
							int responseCode, HashMap<String, String> headers) {
					}
				});

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				runnable.run();
				return null;
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Result listener for loginTestCatalog. Each onDownloadFinish of the login download calls
	 * exactly one of these two methods.
	 */
	public interface LoginCatalogListener {
		public void onLoginFail();

		public void onLoginSuccess();
	}

	/**
	 * Returns the stored test app id and password as a pair. Both are null before any login, after
	 * a logout and after a failed login.
	 */
	public Pair<String, String> getCatalogCredentials() {
		SharedPreferences prefs = VPApplication.getInstance()
				.getSharedPreferences(WebServiceManager.TEST_CATALOG_PREFERENCES,
						Context.MODE_PRIVATE);
		String appId = prefs.getString(
				WebServiceManager.TEST_CATALOG_APP_ID, null);
		String password = prefs.getString(
				WebServiceManager.TEST_CATALOG_PASSWORD, null);
		Pair<String, String> credentials = new Pair<String, String>(appId,
				password);
		return credentials;
	}

	@Override
	public String getServerBaseUrl(Long issueId) {
		String url;
		if (multiServerSupport) {
			// The server number is the issue id divided by 10^16 with the remainder dropped, and
			// it replaces {N} in the template host. For example, id 30000000000000042 leaves
			// remainder 42, and (30000000000000042 - 42) / 10^16 = 3. Ids below 10^16 give server
			// 0, and issueId must be non-null because it is unboxed.
			String server = "https://vp-pro{N}.contents.example/ViewerplusWS";
			long mask = 10000000000000000L;// mask da 10^16
			long serverNumber = (issueId - (issueId % mask)) / mask;
			url = server.replace("{N}", String.valueOf(serverNumber));
		} else {
			// Without multi-server support, every issue uses masterUrl.
			url = masterUrl;
		}

		return url;
	}

	/**
	 * Builds the same request and file as the callback-based overload. The unzip callback unpacks
	 * the archive into the issue databases folder for this item's id.
	 */
	@Override
	public IssueDownloadRunnable downloadIssueDescriptor(final ICatalogItem item,
			IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable) {
		log.debug("downloadIssueDescriptor");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		Map<String, String> headerParams = new HashMap<String, String>();
		onPrepareDownloadIssueDescriptor(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueRoute(item.getIssueCode(), params);

		File baseFileDir = mFileManager.getBaseFileDir();
		File out = new File(baseFileDir + File.separator + item.getIssueCode()
				+ "_descriptor.zip");
		IssueDownloadRunnable runnable = new IssueDownloadRunnable(
				serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

					@Override
					public void unzip(File out) {
						// The descriptor's contents go straight into the databases folder the file
						// manager resolves for this issue id.
						mFileManager.unzip(out, mFileManager.getIssueDatabasesDir(item.getId()), true);
						
					}
				}, "DESCRIPTOR_" + item.getIssueCode(), url, out, headerParams);

		return runnable;
	}

	/**
	 * Builds the same parameters and file as the callback-based extras download, including
	 * restricted and the 200/404 status pair.
	 */
	@Override
	public IssueDownloadRunnable downloadIssueExtras(final ICatalogItem item, IssueDownloadService serviceInstance,
			IssueDownloadService.IssueRunnable mainRunnable) {
		log.debug("downloadIssueExtras");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		HashMap<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		if (VPApplication.getInstance().getUserManager().isRestrictedUser()
				|| isTestCatalogActive()) {
			params.put("restricted", "true");
		} else {
			params.put("restricted", "false");
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}
		onPrepareDownloadIssueExtras(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueExtrasRoute(item.getIssueCode(), params);
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_extras.zip");
		IssueDownloadRunnable runnable = new IssueDownloadRunnable(serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {
			
			@Override
			public void unzip(File out) {
				// Creates the extras folder if needed, then unzips into its parent, the same
				// unpacking step as the extras-common overload.
				File extrasDir = VPApplication.getInstance().getFileManager().getIssueExtrasDir(item.getId());
				if (!extrasDir.exists()) {
					extrasDir.mkdirs();
				}
				mFileManager.unzip(out, new File(extrasDir.getParent()), true);
			}
		}, "EXTRAS_" + item.getIssueCode(), url, out, headerParams,
				new int[]{200, 404});

		return runnable;
	}

	/**
	 * Articles archive with user and authorization data, unpacked after download.
	 */
	@Override
	public IssueDownloadRunnable downloadIssueArticles(final ICatalogItem item, IssueDownloadService serviceInstance,
			IssueDownloadService.IssueRunnable mainRunnable) {
		log.debug("downloadIssueArticles");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		HashMap<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}

		onPrepareDownloadIssueArticles(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueArticlesRoute(item.getIssueCode(), params);
		log.debug("downloadIssueArticles URL " + url);
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_articles.zip");
		IssueDownloadRunnable runnable = new IssueDownloadRunnable(
				serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

					@Override
					public void unzip(File out) {
						// Unzips into the parent of the issue articles folder. Unlike the extras
						// unzip, that folder is not created first.
						mFileManager.unzip(out, new File(
								mFileManager.getIssueArticlesDir(item.getId())
										.getParent()), true);

					}
				}, "ARTICLES_" + item.getIssueCode(), url, out, headerParams,
				new int[]{200, 404});

		return runnable;
	}

	@Override
	public IssueDownloadRunnable downloadIssueRaster(final ICatalogItem item,
			final String rasterSize, IssueDownloadService serviceInstance,
			IssueDownloadService.IssueRunnable mainRunnable) {
		log.debug("downloadIssueRaster");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		HashMap<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}

		onPrepareDownloadIssueRaster(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueRasterRoute(item.getIssueCode(), rasterSize,
						params);
		log.debug("downloadIssueSearchData URL " + url);
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_raster" + rasterSize + ".zip");
		IssueDownloadRunnable runnable = new IssueDownloadRunnable(
				serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

					@Override
					public void unzip(File out) {
						// Each raster size has its own folder from getIssueRastersDir, and the
						// archive is unpacked straight into this size's folder.
						File jpgDir = mFileManager.getIssueRastersDir(
								item.getId(), rasterSize);
						mFileManager.unzip(out, jpgDir, true);

					}
				}, "RASTERS_" + item.getIssueCode() + "_" + rasterSize, url,
				out, headerParams);

		return runnable;
	}

	@Override
	public IssueDownloadRunnable downloadIssueSearchData(final ICatalogItem item,
			IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable) {
		log.debug("downloadIssueSearchData");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		HashMap<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}

		onPrepareDownloadIssueSearchData(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueSearchdataRoute(item.getIssueCode(), params);
		log.debug("downloadIssueSearchData URL : " + url);
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_terms.zip");
		IssueDownloadRunnable runnable = new IssueDownloadRunnable(
				serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

					@Override
					public void unzip(File out) {
						// Search terms are unpacked into the same databases folder that the
						// descriptor uses.
						mFileManager.unzip(out,
								mFileManager.getIssueDatabasesDir(item.getId()),
								true);

					}
				}, "SEARCHDATA_" + item.getIssueCode(), url, out, headerParams);

		return runnable;
	}

	@Override
	public IssueDownloadRunnable downloadIssuePagesZip(final ICatalogItem item,
			IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable) {
		log.debug("downloadIssuePagesZip");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		HashMap<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}
		// Here the format is chosen before the hook rather than after it as in the callback
		// overload. It is not a map entry in either case, so the hook cannot change it.
		String pagesFormat = "pdf";
		if(mCipheredContents){
			pagesFormat = "vpp";
		}
		
		onPrepareDownloadIssuePagesZip(params, headerParams);
		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssuePagesRoute(item.getIssueCode(), pagesFormat,
						params);
		log.debug("downloadIssuePagesZip URL : " + url);
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_pages.zip");
		IssueDownloadRunnable runnable = new IssueDownloadRunnable(
				serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

					@Override
					public void unzip(File out) {
						// remove existing pages dir
						if (mFileManager.getIssuePdfDir(item.getId()).exists())
							FileManager.deleteRecursive(mFileManager.getIssuePdfDir(item.getId()));

						// The old pdf folder was deleted first, so stale pages from an earlier
						// download do not remain and the rename target below is free. The parent
						// is created because the archive is unpacked into it.
						File parentUnzipDir = new File(mFileManager.getIssuePdfDir(item.getId()).getParent());
						if (!parentUnzipDir.exists()) {
							parentUnzipDir.mkdirs();
						}
						// Names the folder the unpacked pages are looked for in: vpp when contents
						// are ciphered and pdf otherwise, directly under the parent. It is created
						// beforehand so it exists even when the archive adds nothing there.
						File unzippedPdfFile = new File(mFileManager.getIssuePdfDir(item.getId()).getParent(), mCipheredContents ? "vpp" : "pdf");
						if (!unzippedPdfFile.exists()) {
							unzippedPdfFile.mkdirs();
						}						
						// unzip the pages archive into the parent of the issue pdf dir
						mFileManager.unzip(out, new File(mFileManager.getIssuePdfDir(item.getId()).getParent()), true);

						log.debug("rename list files: " + unzippedPdfFile.list());
						log.debug("rename %s in %s", unzippedPdfFile.getAbsolutePath(), mFileManager.getIssuePdfDir(item.getId()).getAbsolutePath());
						// If the issue pdf folder already has that name, the pages are in place.
						// Otherwise the folder is renamed to it; for example, with ciphered
						// contents and a pdf folder called pages, parent/vpp becomes parent/pages.
						if (!unzippedPdfFile
								.equals(mFileManager.getIssuePdfDir(item.getId()))) {
							unzippedPdfFile.renameTo(mFileManager.getIssuePdfDir(item.getId()));
							log.debug("rename list files: " + mFileManager.getIssuePdfDir(item.getId()));
						}						
					}
				}, "PAGES_" + item.getIssueCode(), url, out, headerParams);

		return runnable;
	}

	/**
	 * Tools request with user and authorization data. No onPrepare hook is called, so subclass
	 * overrides cannot add parameters to this request.
	 */
	@Override
	public IssueDownloadRunnable downloadIssueTools(final ICatalogItem item,
			IssueDownloadService serviceInstance, IssueDownloadService.IssueRunnable mainRunnable) {
		log.debug("downloadIssueArticles");
		Map<String, String> params = Routes.getDefaultParams(conf
				.getCatalogPlatform());
		HashMap<String, String> headerParams = new HashMap<String, String>();

		if (mUserManager.isUserLoggedIn()) {
			params.put(mUserManager.getParamUserIdKey(), mUserManager.getUser()
					.getId());
			headerParams.put(mUserManager.getParamSessionTokenKey(),
					mUserManager.getUserSessionToken());
		}

		String authId = VPApplication.getInstance().getCatalogManager()
				.getCatalog().getAuthorizationId(item.getSku());
		params.put("sku", item.getSku());
		if (authId != null) {
			params.put("auth_id", authId);
		}

		String url = getServerBaseUrl(item.getId())
				+ Routes.getIssueToolsRoute(item.getIssueCode(), params);
		log.debug("downloadIssueTools URL : " + url);
		File out = new File(mFileManager.getBaseFileDir() + File.separator
				+ item.getIssueCode() + "_tools.zip");
		IssueDownloadRunnable runnable = new IssueDownloadRunnable(
				serviceInstance, mainRunnable, new IssueDownloadRunnable.UnzipCallback() {

					@Override
					public void unzip(File out) {
						// Unzips into the parent of the issue tools folder, so the archive's
						// top-level folder decides where the files land.
						mFileManager.unzip(out, new File(
								mFileManager.getIssueToolsDir(item.getId())
										.getParent()), true);

					}
				}, "TOOLS_" + item.getIssueCode(), url, out, headerParams,
				new int[]{200, 404});

		return runnable;
	}
}
