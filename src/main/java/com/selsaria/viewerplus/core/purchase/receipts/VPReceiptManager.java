/*
 * Sends store purchase receipts to the purchases server and fetches authorizations, active
 * subscriptions and an external catalog back, each as a blocking HTTP call. The five request
 * methods all build the same query parameters from the configuration, the store and, when
 * available, the logged-in user's id. They also add a session token header for logged-in users,
 * then pass the raw response and its body text to a matching on...ServerResponse handler. Those
 * handlers parse the body with Jackson and push results into the catalog, broadcasts, or the
 * inherited mActiveSubs and mExternalCatalog fields. Network and parse errors are printed and
 * swallowed, so each handler still runs with a null response or body. Active subscription and
 * external catalog bodies are written to files in the context cache directory and read back when
 * the fetched body is null.
 */
package com.selsaria.viewerplus.core.purchase.receipts;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.data.ws.Routes;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ExternalCatalog;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Extends BaseReceiptManager, which supplies mContext, getPreferences, executeSendReceiptsAsync,
 * removeSendReceiptData and the mActiveSubs and mExternalCatalog fields that this class fills.
 */
public class VPReceiptManager extends BaseReceiptManager {
	private static final Logger log = LoggerFactory.getLogger(VPReceiptManager.class);

	/**
	 * Read once in the constructor and then used by every request for the catalog platform, the
	 * app id and the purchases base URL.
	 */
	private VPConfiguration mConfiguration;

	/**
	 * Needs VPApplication to be initialised first, because the configuration is taken from the
	 * application singleton here.
	 */
	public VPReceiptManager(Context context) {
		super(context);
		this.mConfiguration = VPApplication.getInstance().getVPConfiguration();
	}

	/**
	 * Replays every entry stored in the receipt preferences, where each value is expected to be a
	 * SendReceipt JSON string. Each entry becomes its own one-element list, handed to
	 * executeSendReceiptsAsync along with its preference key, so three stored entries start three
	 * separate sends. Nothing is removed from the preferences here.
	 */
	@Override
	public void tryToSendPendingSendReceipts(String store) {
		SharedPreferences prefs = getPreferences();
		Map<String, ?> allData = prefs.getAll();

		Set<String> keys = allData.keySet();

		for (String key : keys) {
			String sendReceiptPendingJSON = prefs.getString(key, null);
			SendReceipt receipt = SendReceipt.fromJson(sendReceiptPendingJSON);
			List<SendReceipt> receipts = new ArrayList<SendReceipt>();
			receipts.add(receipt);
			executeSendReceiptsAsync(key, store, receipts);
		}
	}

	/**
	 * Posts the receipts as one JSON array with restore=false and lets onSendReceiptServerResponse
	 * decide success for purchasedSku. A transport failure leaves httpResponse null, so the
	 * handler still runs, sees a null body and broadcasts a purchase failure for that sku.
	 */
	@Override
	public void sendReceipts(final String purchasedSku, String store, List<SendReceipt> sendReceipts) {
		log.debug("sendReceipts");
		Map<String, String> params = Routes.getDefaultParams(mConfiguration.getCatalogPlatform());
		params.put("store", store);
		params.put("app_name", mConfiguration.getAppId());
		// The restore flag is what separates this call from restoreTransactions, which builds the
		// same route with restore=true.
		params.put("restore", "false");

		AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();
		// The user id parameter is added only for a logged-in user whose id is non-null and
		// non-empty; the user manager supplies the parameter name.
		if (userManager.isUserLoggedIn() && userManager.getUser().getId() != null && !userManager.getUser().getId().equals("")) {
			params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
		}

		String sendReceiptsRoute = mConfiguration.getPurchasesURL() + Routes.getSendReceiptsRoute(params);
		AndroidHttpClient httpClient = null;
		HttpResponse httpResponse = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			String data = mapper.writeValueAsString(sendReceipts);

			log.info("POST " + sendReceiptsRoute + "\n"+ data);
			httpClient = AndroidHttpClient.newInstance(null);

			HttpParams httpParams = httpClient.getParams();
			// Timeouts are in milliseconds: 20 seconds to connect and 60 seconds of waiting for
			// data.
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);

			// json is UTF-8 by default
			HttpPost httpPost = new HttpPost(sendReceiptsRoute);
			// The session token header depends only on the logged-in check, so it is sent even
			// when the id check above left the user id out.
			if (userManager.isUserLoggedIn()) {
				httpPost.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
			}

			StringEntity entity = new StringEntity(data, HTTP.UTF_8);
			httpPost.setEntity(entity);

			// Subclass hook to change the POST just before it is executed; the default
			// implementation does nothing.
			onInjectSendReceiptsHttpRequest(httpPost);
			httpResponse = httpClient.execute(httpPost);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// A null response skips reading an entity and gives the handler a null body.
			String stringResponse = httpResponse != null ? VPUtilities.inputStreamToString(httpResponse.getEntity().getContent()) : null;
			onSendReceiptServerResponse(purchasedSku, httpResponse , stringResponse);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The client is closed only after the handler has run, so the body has already been read
		// from its connection.
		if (httpClient != null)	httpClient.close();
	}

	protected void onInjectSendReceiptsHttpRequest(HttpPost httpPost) {
	}

	/**
	 * Builds the same request as sendReceipts but with restore=true and no sku to report. The
	 * response goes to onRestoreTransactionServerResponse, which never broadcasts a failure.
	 */
	@Override
	public void restoreTransactions(String store, List<SendReceipt> sendReceipts) {
		log.debug("restoreTransactions");
		Map<String, String> params = Routes.getDefaultParams(mConfiguration.getCatalogPlatform());
		params.put("store", store);
		params.put("app_name", mConfiguration.getAppId());
		params.put("restore", "true");

		AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();
		if (userManager.isUserLoggedIn() && userManager.getUser().getId() != null && !userManager.getUser().getId().equals("")) {
			params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
		}

		String sendReceiptsRoute = mConfiguration.getPurchasesURL() + Routes.getSendReceiptsRoute(params);
		AndroidHttpClient httpClient = null;
		HttpResponse httpResponse = null;

		try {
			ObjectMapper mapper = new ObjectMapper();
			String data = mapper.writeValueAsString(sendReceipts);

			log.info("POST " + sendReceiptsRoute + "\n" + data);
			httpClient = AndroidHttpClient.newInstance(null);

			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);

			// json is UTF-8 by default
			HttpPost httpPost = new HttpPost(sendReceiptsRoute);
			if (userManager.isUserLoggedIn()) {
				httpPost.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
			}

			StringEntity entity = new StringEntity(data, HTTP.UTF_8);
			httpPost.setEntity(entity);

			httpResponse = httpClient.execute(httpPost);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			String stringResponse = httpResponse != null ? VPUtilities.inputStreamToString(httpResponse.getEntity().getContent()) : null;
			onRestoreTransactionServerResponse(httpResponse , stringResponse);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (httpClient != null)	httpClient.close();
	}

	protected void onInjectRestoreTransactionsHttpRequest(HttpPost httpPost) {
	}

	/**
	 * Asks the server about every authorization id in the current catalog.
	 * onGetAuthorizationServerResponse then saves whatever it parses back into the catalog.
	 */
	@Override
	public void getAuthorizations(String store) {
		Map<String, String> params = Routes.getDefaultParams(mConfiguration.getCatalogPlatform());
		params.put("store", store);
		params.put("app_name", mConfiguration.getAppId());

		AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();
		if (userManager.isUserLoggedIn() && userManager.getUser().getId() != null && !userManager.getUser().getId().equals("")) {
			log.info("UserId: %s", userManager.getUser().getId());
			params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
		}

		List<String> authorizationIds = VPApplication.getInstance().getCatalogManager().getCatalog().getAllAuthorizationsIds();
		// Joins the ids with commas and no trailing comma. For example, [a, b, c] gives "a,b,c", a
		// single id gives just that id, and an empty list gives an empty receipts value.
		StringBuilder authorizations = new StringBuilder();
		String[] aAuths = authorizationIds.toArray(new String[authorizationIds.size()]);
		for (int i = 0; i < aAuths.length; i++) {
			authorizations.append(aAuths[i]);
			if (i < aAuths.length-1) authorizations.append(",");
		}
		params.put("receipts", authorizations.toString());


		String getAuthorizationsRoute = mConfiguration.getPurchasesURL() + Routes.getGetAuthorizationsRoute(params);
		log.info("GET: " + getAuthorizationsRoute);
		HttpResponse httpResponse = null;
		try {
			// Uses a DefaultHttpClient with the same 20 s and 60 s timeouts instead of
			// AndroidHttpClient.
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);

			HttpGet httpGet = new HttpGet(getAuthorizationsRoute);
			if (userManager.isUserLoggedIn()) {
				log.info("getAuthorizations, user is logged, set header session_token");
				httpGet.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
			}

			onInjectGetAuthorizationHttpRequest(httpGet);
			httpResponse = httpClient.execute(httpGet);
		} catch (IOException e) {
			e.printStackTrace();
		}


		try {
			String stringResponse = httpResponse != null ? VPUtilities.inputStreamToString(httpResponse.getEntity().getContent()) : null;
			onGetAuthorizationServerResponse(httpResponse, stringResponse);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Empty subclass hook, applied to the GET just before getAuthorizations executes it.
	 */
	protected void onInjectGetAuthorizationHttpRequest(HttpGet httpGet) {
	}

	/**
	 * Sends the same comma-joined receipts parameter as getAuthorizations. The fetched body, or
	 * its cached copy, goes to onGetActiveSubscriptionsServerResponse, which replaces mActiveSubs.
	 */
	@Override
	public void getActiveSubscriptions(String store) {
		log.debug("getActiveSubscriptions");
		Map<String, String> params = Routes.getDefaultParams(mConfiguration.getCatalogPlatform());
		params.put("store", store);
		params.put("app_name", mConfiguration.getAppId());

		AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();
		if (userManager.isUserLoggedIn() && userManager.getUser().getId() != null && !userManager.getUser().getId().equals("")) {
			params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
		}

		List<String> authorizationIds = VPApplication.getInstance().getCatalogManager().getCatalog().getAllAuthorizationsIds();
		StringBuilder authorizations = new StringBuilder();
		String[] aAuths = authorizationIds.toArray(new String[authorizationIds.size()]);
		for (int i = 0; i < aAuths.length; i++) {
			authorizations.append(aAuths[i]);
			if (i < aAuths.length-1) authorizations.append(",");
		}
		params.put("receipts", authorizations.toString());

		String getActiveSubscriptionsRoute = mConfiguration.getPurchasesURL() + Routes.getActiveSubscriptions(params);
		log.info("GET " + getActiveSubscriptionsRoute);
		HttpResponse httpResponse = null;


		HttpClient httpClient = new DefaultHttpClient();
		File cacheDir = mContext.getCacheDir();
		// The cache file persists across calls; it exists only once an earlier call has received a
		// non-null body.
		File activeSubscriptionFileCache = new File(cacheDir, "activeSubscriptions");

		try {
			httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);

			HttpGet httpGet = new HttpGet(getActiveSubscriptionsRoute);
			if (userManager.isUserLoggedIn()) {
				httpGet.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
			}

			// Subclass hook applied before execution; the default does nothing.
			onInjectGetActiveSubscriptionsHttpRequest(httpGet);
			httpResponse = httpClient.execute(httpGet);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
		}

		String stringResponse = null;

		try {
			// httpResponse stays null after any caught IOException, so a failed request falls
			// through to the cached copy below.
			stringResponse = httpResponse != null ? VPUtilities.inputStreamToString(httpResponse.getEntity().getContent()) : null;
			// without a response fall back to the cached copy, otherwise refresh the cache
			if (stringResponse == null) {
				// If no cache file exists yet, FileInputStream throws FileNotFoundException, which
				// is caught below as an IOException and leaves stringResponse null.
				stringResponse = VPUtilities.inputStreamToString(new FileInputStream(activeSubscriptionFileCache));
			} else {
				VPUtilities.writeStringToFile(stringResponse, activeSubscriptionFileCache, true);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Runs even when both the network and the cache gave nothing, in which case the handler
		// receives a null body.
		onGetActiveSubscriptionsServerResponse(httpResponse, stringResponse);
	}

	/**
	 * Empty subclass hook for the active subscriptions GET.
	 */
	protected void onInjectGetActiveSubscriptionsHttpRequest(HttpGet httpGet) {
	}

	/**
	 * Fetches the external catalog for the store and user. The body, or its cached copy, goes to
	 * onGetExternalCatalogServerResponse, which sets mExternalCatalog.
	 */
	@Override
	public void getExternalCatalog(String store) {
		Map<String, String> params = Routes.getDefaultParams(mConfiguration.getCatalogPlatform());
		params.put("store", store);
		params.put("app_name", mConfiguration.getAppId());

		AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();
		if (userManager.isUserLoggedIn() && userManager.getUser().getId() != null && !userManager.getUser().getId().equals("")) {
			params.put(userManager.getParamUserIdKey(), userManager.getUser().getId());
		}

		String getExternalCatalogRoute = mConfiguration.getPurchasesURL() + Routes.getExternalCatalogRoute(params);
		log.info("GET " + getExternalCatalogRoute);

		HttpResponse httpResponse = null;
		String stringResponse = null;

		HttpClient httpClient = new DefaultHttpClient();
		File cacheDir = mContext.getCacheDir();
		File externalCatalogFileCache = new File(cacheDir, "externalCatalog");

		try {
			httpClient = new DefaultHttpClient();

			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);

			HttpGet httpGet = new HttpGet(getExternalCatalogRoute);
			if (userManager.isUserLoggedIn()) {
				httpGet.setHeader(userManager.getParamSessionTokenKey(), userManager.getUserSessionToken());
			}

			onInjectGetExternalCatalogHttpRequest(httpGet);
			httpResponse = httpClient.execute(httpGet);

			// Reading and caching sit in the same try as execute, unlike in
			// getActiveSubscriptions. An exception from execute therefore skips the cache read,
			// and the handler gets a null response and a null body.
			stringResponse = httpResponse != null ? VPUtilities.inputStreamToString(httpResponse.getEntity().getContent()) : null;
			// without a response fall back to the cached copy, otherwise refresh the cache
			if (stringResponse == null) {
				stringResponse = VPUtilities.inputStreamToString(new FileInputStream(externalCatalogFileCache));
			} else {
				VPUtilities.writeStringToFile(stringResponse, externalCatalogFileCache, true);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) httpClient.getConnectionManager().shutdown();
		}

		onGetExternalCatalogServerResponse(httpResponse, stringResponse);
	}

	/**
	 * Empty subclass hook for the external catalog GET.
	 */
	protected void onInjectGetExternalCatalogHttpRequest(HttpGet httpGet) {
	}

	/**
	 * Success means a non-empty parsed map of authorization id to ReceiptResponse. On success the
	 * map is saved into the catalog, every sku of every receipt is broadcast as purchased, and the
	 * send data for purchasedSku is removed. Anything else broadcasts a single purchase failure
	 * for purchasedSku.
	 */
	@Override
	protected void onSendReceiptServerResponse(String purchasedSku, HttpResponse response, String stringResponse) {
		log.info("onSendReceiptServerResponse: %s", stringResponse);
    	Map<String, ReceiptResponse> mappedResponse = new HashMap<String, ReceiptResponse>();

		if (stringResponse != null) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				// A parse failure keeps the empty map created above, and a JSON null body makes
				// readValue return null; both lead to the failure branch.
				mappedResponse = mapper.readValue(stringResponse, new TypeReference<Map<String, ReceiptResponse>>() {});
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// For example, one authorization whose ReceiptResponse lists skus s1 and s2 gives one save
		// and two ItemPurchasedReceiver broadcasts. An empty JSON object counts as failure.
		if (mappedResponse != null && mappedResponse.keySet().size() > 0) {
			VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(mappedResponse);

			Set<String> authorizationIds = mappedResponse.keySet();
			for (String id : authorizationIds) {
				ReceiptResponse receiptResponse = (ReceiptResponse) mappedResponse.get(id);
                List<String> skus = receiptResponse.getSkus();
                for (String sku : skus) {
					ItemPurchasedReceiver.sendBroadcast(sku);
				}
			}
			// removeSendReceiptData runs only in the success branch, after saving and
			// broadcasting; the failure branch leaves the stored data untouched.
			removeSendReceiptData(purchasedSku);
		} else {
			log.error("Failed sendReceipts");
			SinglePurchaseFailedReceiver.sendBroadcast(purchasedSku);
		}
    }

	/**
	 * Unlike onSendReceiptServerResponse, an empty map is still passed to
	 * savePurchaseAuthorizations, and nothing is broadcast on failure. Only a null parse result
	 * skips saving.
	 */
	@Override
	protected void onRestoreTransactionServerResponse(HttpResponse response, String stringResponse) {
		log.info("onRestoreTransactionServerResponse: %s", stringResponse);
    	Map<String, ReceiptResponse> mappedResponse = new HashMap<String, ReceiptResponse>();

		if (stringResponse != null) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				mappedResponse = mapper.readValue(stringResponse, new TypeReference<Map<String, ReceiptResponse>>() {});
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (mappedResponse != null) {
			VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(mappedResponse);

			Set<String> authorizationIds = mappedResponse.keySet();
			for (String id : authorizationIds) {
				ReceiptResponse receiptResponse = (ReceiptResponse) mappedResponse.get(id);
				List<String> skus = receiptResponse.getSkus();
				for (String sku : skus) {
					ItemPurchasedReceiver.sendBroadcast(sku);
				}
			}
		}
    }

	@Override
	protected void onGetAuthorizationServerResponse(HttpResponse response, String stringResponse) {
		// The status code is logged as -1 when there is no response at all.
		log.info("onGetAuthorizationServerResponse(%d): %s", response == null ? -1 : response.getStatusLine().getStatusCode(), stringResponse);
    	Map<String, ReceiptResponse> mappedResponse = new HashMap<String, ReceiptResponse>();

		if (stringResponse != null) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				mappedResponse = mapper.readValue(stringResponse, new TypeReference<Map<String, ReceiptResponse>>() {});
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Drops any entry keyed by the literal string "null" before saving.
		if (mappedResponse.containsKey("null")) mappedResponse.remove("null");

		log.debug("mappedResponse: " + mappedResponse);
		// Saved even when empty, for example after a null body or a parse failure.
		VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(mappedResponse);

    }

	/**
	 * Replaces mActiveSubs on every call, with the parsed list or with an empty list when the body
	 * is null or fails to parse.
	 */
	@Override
	protected void onGetActiveSubscriptionsServerResponse(HttpResponse response, String stringResponse) {
		log.info("onGetActiveSubscriptionsServerResponse: %s", stringResponse);

        List<ActiveSubscription> subs = new ArrayList<ActiveSubscription>();

        if (stringResponse != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                subs = mapper.readValue(stringResponse, new TypeReference<List<ActiveSubscription>>() {});
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        log.debug("Active subs: " + subs);
		mActiveSubs = subs;
	}

	/**
	 * Overwrites mExternalCatalog on every call. It becomes null when the body is null or fails to
	 * parse, so a failed fetch clears the previous catalog.
	 */
	@Override
	protected void onGetExternalCatalogServerResponse(HttpResponse response, String stringResponse) {
		log.info("onGetExternalCatalogServerResponse(%d): %s", response == null ? -1 : response.getStatusLine().getStatusCode(), stringResponse);

		ExternalCatalog externalCatalog = null;

		if (stringResponse != null) {
			ObjectMapper mapper = new ObjectMapper();
			try {
				externalCatalog = mapper.readValue(stringResponse, new TypeReference<ExternalCatalog>() {});
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mExternalCatalog = externalCatalog;
	}
}
