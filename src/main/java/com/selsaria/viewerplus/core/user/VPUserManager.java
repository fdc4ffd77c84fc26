/*
 * Manages one user account against a user-management web service: login, registration, password
 * and account edits, coupon redemption and external subscription submission. Each operation builds
 * a POST from the default app, device and platform parameters plus the caller's own, runs it
 * asynchronously, turns the JSON "status" field into a WebServiceStatusCodeResponse, and reports
 * the outcome through the matching notify success or fail call. The current user in mUser is the
 * shared state. It is restored from SharedPreferences in the constructor, replaced by a successful
 * login or sign-in, saved after each successful change, and cleared by logout. getUserSessionToken
 * spends a request budget and starts a fresh login once that budget falls below half its maximum.
 */
package com.selsaria.viewerplus.core.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpRequest.MyHttpRequestType;
import com.selsaria.viewerplus.core.networking.MyHttpRequestCallback;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.core.utils.VPJsonParser;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class provides login, logout, editUserPassword, editUserAccount,
 * getSessionToken, sendCoupon, registerUser service
 * 
 * 
 */
public class VPUserManager extends AbstractVPUserManager
{

	private static final Logger	log								= LoggerFactory.getLogger(VPUserManager.class);

	/**
	 * Preference keys for the request budget, so the budget survives a restart. fetchUserData
	 * reads them back only when a stored username and password also exist.
	 */
	public static final String	PREF_KEY_MAX_REQUESTS_NUM		= "max_requests_num";
	public static final String	PREF_KEY_AVAILABLE_REQUESTS_COUNTER	= "available_requests_counter";
	/**
	 * Request budget spent by getUserSessionToken. Both values start at 1 and are raised to 200 by
	 * a successful login. With 1 and 1, the first token call leaves the counter at 0, and 0 < 1/2
	 * (integer 0) is false. The second call leaves -1 < 0 true and starts a relogin.
	 */
	private int					mMaxRequestsNum					= 1;
	private int					mAvailableRequestsCounter		= 1;

	/**
	 * Used both to open the preferences file and to resolve the string resources that become
	 * failure messages.
	 */
	protected Context			mContext;

	/**
	 * Name of the SharedPreferences file. Every PREF_KEY_* entry written by storeUserData and
	 * removed by deleteUserData lives in this one file.
	 */
	protected static final String	SHARED_PREFECENCES_KEY	= "login_manager";
	public static final String	PREF_KEY_USERNAME		= "username";
	public static final String	PREF_KEY_PASSWORD		= "password";
	public static final String	PREF_KEY_USER_ID		= "user_id";
	public static final String	PREF_KEY_PRIVACY		= "privacy";
	public static final String	PREF_KEY_PRIVACY_THIRD_PARTY	= "privacy_third_party";
	public static final String	PREF_KEY_SESSION_TOKEN	= "session_token";

	/**
	 * POST parameter names. Username, password and user id share their strings with the preference
	 * keys. The third-party privacy parameter is "privacy3rd", while its preference key is
	 * "privacy_third_party".
	 */
	public static final String	PARAM_APP_NAME			= "app_name";
	public static final String	PARAM_USERNAME			= PREF_KEY_USERNAME;
	public static final String	PARAM_PASSWORD			= PREF_KEY_PASSWORD;
	public static final String	PARAM_USER_ID			= PREF_KEY_USER_ID;
	public static final String	PARAM_DEVICE_ID			= "device_id";
	public static final String	PARAM_PLATFORM			= "platform";
	public static final String	PARAM_OLD_PASSWORD		= "old_password";
	public static final String	PARAM_NEW_PASSWORD		= "new_password";
	public static final String	PARAM_PRIVACY			= "privacy";
	public static final String	PARAM_PRIVACY_THIRD_PARTY	= "privacy3rd";
	public static final String	PARAM_COUPON			= "coupon";
	public static final String	PARAM_MAGAZINE_ID		= "magazine_id";
	/**
	 * sendCoupon sends the PARAM_COUPON string itself as the value of this parameter.
	 * sendExternalSubscription takes the value from the caller's map instead.
	 */
	public static final String 
							    PARAM_STORE				= "store";
	/**
	 * The descriptor value is the JSON text built in sendExternalSubscription from the email, prov
	 * and pressdiCode entries below.
	 */
	public static final String	PARAM_DESCRIPTOR		= "descriptor";
		public static final String
								PARAM_EMAIL				= "email";
		public static final String
								PARAM_PROVINCE			= "prov";
		public static final String
								PARAM_PRESSDI_CODE		= "pressdiCode";

	/**
	 * Name of the session-token HTTP header. Login and sign-in read it from the response, and
	 * account edit, coupon and external subscription send it on the request.
	 */
	protected static final String	KEY_SERVER_HEADER_SESSION_TOKEN	= "session_token";
	/**
	 * JSON field holding the numeric result code as a string. Every callback parses it with
	 * Integer.parseInt and maps it with WebServiceStatusCodeResponse.valueOf(int).
	 */
	protected static final String	KEY_SERVER_RESPONSE_RESULT		= "status";
	protected static final String	KEY_SERVER_RESPONSE_USERNAME	= "username";
	/**
	 * Sign-in reads the user id through getUserIdKey(), so an override there changes only sign-in.
	 * handleLoginResponse reads this constant directly.
	 */
	protected static final String	KEY_SERVER_RESPONSE_USER_ID	= "userId";
	protected static final String	KEY_SERVER_RESPONSE_PRIVACY	= "privacy";
	protected static final String	KEY_SERVER_RESPONSE_PRIVACY_THIRD_PARTY	= "privacy3rd";

	/**
	 * Paths appended to the configured user-management base URL by the get*BaseURL methods.
	 */
	private static final String	loginEndPoint			= "/user/login";
	private static final String	signInEndPoint			= "/user/register";
	private static final String	editUserPasswordEndPoint	= "/user/edit/password";
	private static final String	editUserAccountEndPoint	= "/user/edit/account";
	private static final String	sendCouponEndPoint		= "/sendCoupon";
	private static final String sendExternalSubscriptionEndPoint
														= "/sendExternalSubscription";

	/**
	 * Supplies the base URL for every endpoint and the app id sent as app_name. It is taken from
	 * the VPApplication singleton in the constructor.
	 */
	protected VPConfiguration				vpConf;

	/**
	 * Current user, or null when none is logged in. isUserLoggedIn is exactly this null check. The
	 * callbacks replace or update it when a response arrives.
	 */
	protected VPUser				mUser;

	/**
	 * The order matters. vpConf must be set before internalLogin, because login builds its URL and
	 * default parameters from it. fetchUserData must run before internalLogin so stored
	 * credentials are present. With nothing stored, mUser stays null and internalLogin only logs a
	 * warning.
	 */
	public VPUserManager(Context context)
	{
		super(context);
		log.debug("VPUserManager constructor");
		mContext = context;
		vpConf = VPApplication.getInstance().getVPConfiguration();
		mUser = null;
		fetchUserData();
		internalLogin();
	}

	/**
	 * Logs in again with the username and password held in mUser. It is reached from the
	 * constructor and from getUserSessionToken when the budget runs low. The result arrives later
	 * through login's callback, not on return.
	 */
	private void internalLogin()
	{
		log.debug("internalLogin");
		if (mUser != null)
		{

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(PARAM_USERNAME, mUser.getUsername()));
			params.add(new BasicNameValuePair(PARAM_PASSWORD, mUser.getPassword()));
			log.debug("login with username: " + mUser.getUsername());
			this.login(params);
		}
		else
		{
			log.warn("cannot do internalLogin: user is null");
		}
	}

	/**
	 * On a JSON status of SUCCESS with HTTP 200, replaces mUser with a user built from the
	 * response plus the session header and the submitted password, resets the budget and saves
	 * everything. Any other JSON status notifies failure and then logs out.
	 */
	@Override
	public void login(List<NameValuePair> params)
	{
		MyHttpRequest httpRequest = MyHttpRequest.getNewInstance(this.getLoginBaseURL(),
				MyHttpRequestType.POST);
		// Default parameters go in first, so app_name, device_id and platform precede the caller's
		// parameters in the body.
		httpRequest.addPostParams(this.getDefaultPostParams());
		httpRequest.addPostParams(params);
		log.info("Login request...");

		httpRequest.executeAsyncRequest(new MyHttpRequestCallback()
		{

			@Override
			public void onRequestSuccess(MyHttpResponse httpResponse)
			{

				int httpResponseStatusCode = httpResponse.getStatusLine().getStatusCode();
				log.debug("login request status code: " + httpResponseStatusCode);
				// Starting at UNKNOW_ERROR makes a null body or a missing status field count as a
				// failure.
				WebServiceStatusCodeResponse loginStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;

				String responseString = httpResponse.getResponseBodyToString();
				if (responseString != null)
				{
					log.info("login Raw response: " + responseString);

					HashMap<String, Object> responseJson = 
							(HashMap<String, Object>) VPJsonParser.jsonToMap(responseString);
					
					String loginStatusCodeString = 
							(String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);

					if (loginStatusCodeString != null)
					{
						// A non-numeric status makes Integer.parseInt throw NumberFormatException.
						// A numeric code with no matching constant maps to UNKNOW_ERROR. For
						// example, "102" gives BAD_CREDENTIALS, and "999" gives UNKNOW_ERROR.
						int loginStatusCodeValue = Integer.parseInt(loginStatusCodeString);
						loginStatus = 
								WebServiceStatusCodeResponse.valueOf(loginStatusCodeValue);
					}

					// User data is taken only when both the HTTP code is 200 and the JSON status
					// is SUCCESS. The notify branch below checks only the JSON status, so HTTP 500
					// with status "0" reports success while leaving mUser unchanged.
					if (httpResponseStatusCode == 200
						&& loginStatus == WebServiceStatusCodeResponse.SUCCESS)
					{
						Header sessionTokenHeader = 
								httpResponse.getFirstHeader(KEY_SERVER_HEADER_SESSION_TOKEN);
						// If the header is absent the token stays null, and null is stored with
						// the user.
						String sessionTokenValue = null;
						if (sessionTokenHeader != null)
						{
							sessionTokenValue = sessionTokenHeader.getValue();
							log.debug("session token received");
						}

						// handleLoginResponse returns a user without password or token, so both
						// are filled in here. The password comes from the first submitted
						// parameter named "password".
						mUser = handleLoginResponse(responseJson);
						mUser.setSessionToken(sessionTokenValue);
						for (NameValuePair httpPostParam : params)
						{
							if(httpPostParam.getName().equals(PARAM_PASSWORD))
							{
								mUser.setPassword(httpPostParam.getValue());
								break;
							}
						}
						// A fresh budget of 200 allows 100 further token calls before a relogin.
						// Call k leaves 200-k, and 200-k < 100 first holds at k = 101.
						mAvailableRequestsCounter = 200;
						mMaxRequestsNum = 200;
						// Runs after the token, password and counters are set, so the saved record
						// includes them.
						storeUserData();
					}
				}
				if (loginStatus == WebServiceStatusCodeResponse.SUCCESS)
				{
					log.info("login success!");
					notifyLoginSuccess();
				}
				else
				{
					// getDescription returns a string resource id, so the message is the localised
					// text for the code. The following logout clears the saved credentials, so a
					// rejected automatic relogin also drops the stored account. A network error
					// only notifies failure and keeps the user.
					String failMessage = mContext.getResources().getString(loginStatus.getDescription());
					log.warn("login fail! reason: " + failMessage);
					notifyLoginFail(failMessage);
					logout();
				}
			}

			@Override
			public void onRequestError(MyHttpResponse httpResponse)
			{
				log.warn("login request fail");
				String failMessage = mContext.getResources().getString(R.string.network_error);
				notifyLoginFail(failMessage);
			}
		});
	}

	protected String getUserIdKey() {
		return KEY_SERVER_RESPONSE_USER_ID;
	}

	/**
	 * Builds a new user from the login JSON. Boolean.parseBoolean gives true only for "true"
	 * ignoring case, so a missing or other value makes a privacy flag false. A non-String value in
	 * any of these fields makes the cast throw ClassCastException. It is protected and
	 * overridable, and it leaves password and token unset.
	 */
	protected VPUser handleLoginResponse(HashMap<String, Object> responseJson)
	{
		String userIdValue = (String) responseJson.get(KEY_SERVER_RESPONSE_USER_ID);
		String usernameValue = (String) responseJson.get(KEY_SERVER_RESPONSE_USERNAME);
		boolean hasAcceptedPrivacyValue = 
			   Boolean.parseBoolean((String) responseJson.get(KEY_SERVER_RESPONSE_PRIVACY));
		boolean hasAcceptedThirdPartyValue = 
				Boolean.parseBoolean((String) responseJson.get(KEY_SERVER_RESPONSE_PRIVACY_THIRD_PARTY));
		
		VPUser user = new VPUser();
		user.setId(userIdValue);
		user.setUsername(usernameValue);
		user.setHasAcceptedPrivacy(hasAcceptedPrivacyValue);
		user.setHasAcceptedThirdPartyPrivacy(hasAcceptedThirdPartyValue);
		
		return user;
	}

	/**
	 * Deletes the catalog authorizations tied to the user id only when a catalog, a user and an id
	 * all exist. It then clears memory and preferences and notifies. It also runs with no user
	 * logged in, and then only clears and notifies.
	 */
	@Override
	public void logout()
	{
		log.info("logout");
		
		ICatalog catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
		if (catalog != null && mUser != null && mUser.getId() != null)
		{
			VPApplication.getInstance().getCatalogManager().getCatalog()
					.deleteAuthorizationsWhereAuthId(mUser.getId());
		}
		
		mUser = null;
		deleteUserData();
		notifyLogoutSuccess();
	}

	@Override
	public void signIn(List<NameValuePair> params)
	{
		MyHttpRequest httpRequest = MyHttpRequest.getNewInstance(this.getSignInBaseURL(),
				MyHttpRequestType.POST);
		// The full parameter list is kept in httpPostParams so the callback can read back the
		// password and privacy flags that were sent.
		List<NameValuePair> httpPostParams = this.getDefaultPostParams();
		httpPostParams.addAll(params);
		httpRequest.addPostParams(httpPostParams);
		log.info("Sign in REQUEST...");
		httpRequest.executeAsyncRequest(new MyHttpRequestCallback()
		{
			@Override
			public void onRequestSuccess(MyHttpResponse httpResponse)
			{

				int httpResponseStatusCode = httpResponse.getStatusLine().getStatusCode();
				log.debug("Sign in request status code: " + httpResponseStatusCode);
				WebServiceStatusCodeResponse signInStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;
				WebServiceStatusCodeResponse couponStatus;
				String couponStatusCodeString;
				String couponStatusMessage = "";
				
				String responseString = httpResponse.getResponseBodyToString();
				
				if (responseString != null)
				{
					log.info("sign in Raw response: " + responseString);
					
					HashMap<String, Object> responseJson = 
							(HashMap<String, Object>) VPJsonParser.jsonToMap(responseString);
					
					String signInStatusCodeString = 
							(String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);

					if (signInStatusCodeString != null)
					{
						int signInStatusCodeValue = Integer.parseInt(signInStatusCodeString);
						signInStatus = 
								WebServiceStatusCodeResponse.valueOf(signInStatusCodeValue);
					}

					if (httpResponseStatusCode == 200
							&& signInStatus == WebServiceStatusCodeResponse.SUCCESS)
					{
						Header sessionTokenHeader = httpResponse.getFirstHeader(KEY_SERVER_HEADER_SESSION_TOKEN);
						String sessionTokenValue = null;
						if (sessionTokenHeader != null)
						{
							sessionTokenValue = sessionTokenHeader.getValue();
							log.debug("session token received");
						}

						// The id and username come from the response, but the privacy flags come
						// from the submitted parameters rather than the response. The request
						// budget is not reset here, so the stored counters keep their current
						// values.
						mUser = new VPUser();
						mUser.setId((String) responseJson.get(getUserIdKey()));
						mUser.setUsername((String) responseJson.get(KEY_SERVER_RESPONSE_USERNAME));
						mUser.setSessionToken(sessionTokenValue);
						
						// The loop does not break, so if a name appears twice, the last value
						// wins.
						for (NameValuePair httpPostParam : httpPostParams)
						{
							if(httpPostParam.getName().equals(PARAM_PASSWORD))
								mUser.setPassword(httpPostParam.getValue());
							if(httpPostParam.getName().equals(PARAM_PRIVACY))
								mUser.setHasAcceptedPrivacy(
										Boolean.parseBoolean(httpPostParam.getValue()));
							if (httpPostParam.getName().equals(PARAM_PRIVACY_THIRD_PARTY))
								mUser.setHasAcceptedThirdPartyPrivacy(
										Boolean.parseBoolean(httpPostParam.getValue()));
							
						}

						storeUserData();
						
						// The coupon result is optional. A message is set only for a non-SUCCESS
						// code, so notifySignInSuccess receives "" when no coupon was sent or it
						// was accepted. For example, "203" passes the COUPON_NOT_FOUND text along
						// with a successful sign-in.
						couponStatusCodeString =
								(String) responseJson.get("couponStatus");

						if (couponStatusCodeString != null)
						{
							int couponStatusCodeValue = Integer.parseInt(couponStatusCodeString);
							couponStatus =
									WebServiceStatusCodeResponse.valueOf(couponStatusCodeValue);
							// Enum compareTo compares ordinals, so a result other than zero means
							// any constant other than SUCCESS, including UNKNOW_ERROR.
							if (couponStatus.compareTo(WebServiceStatusCodeResponse.SUCCESS) != 0)
							{
								couponStatusMessage = 
										mContext.getResources().getString(couponStatus.getDescription());
							}
						}
					}
				}

				if (signInStatus == WebServiceStatusCodeResponse.SUCCESS)
				{
					log.info("signIn success!");
					notifySignInSuccess(couponStatusMessage);
				}
				else
				{
					String failMessage = mContext.getResources().getString(signInStatus.getDescription());
					log.warn("signIn fail! reason: " + failMessage);
					// Unlike login, a failed sign-in does not call logout, so any previously
					// stored user is kept.
					notifySignInFail(failMessage);
				}
			}

			@Override
			public void onRequestError(MyHttpResponse httpResponse)
			{
				log.warn("sign in request fail");
				String failMessage = mContext.getResources().getString(R.string.network_error);
				notifySignInFail(failMessage);
			}
		});
	}

	/**
	 * Needs a logged-in user and otherwise fails at once with a fixed English message. The request
	 * carries the stored username plus the caller's parameters, with no session-token header. It
	 * is expected to include new_password, which becomes the stored password on success.
	 */
	@Override
	public void editUserPassword(List<NameValuePair> parameters)
	{
		log.info("Edit user password REQUEST...");
		if(!this.isUserLoggedIn())
		{
			log.warn("User is not logged in");
			notifyEditUserPasswordFail("You have to login in order to complete this request");
		}
		else 
		{
			List<NameValuePair> httpPostParams = this.getDefaultPostParams();
			httpPostParams.add(new BasicNameValuePair(PARAM_USERNAME, mUser.getUsername()));
			httpPostParams.addAll(parameters);
			
			MyHttpRequest httpRequest = MyHttpRequest.getNewInstance(this.getEditUserPasswordBaseURL(),
					MyHttpRequestType.POST);
			httpRequest.addPostParams(httpPostParams);
			httpRequest.executeAsyncRequest(new MyHttpRequestCallback() {
				
				@Override
				public void onRequestSuccess(MyHttpResponse httpResponse) {
					
					int httpResponseStatusCode = httpResponse.getStatusLine().getStatusCode();
					log.debug("Edit user password request status code: " + httpResponseStatusCode);
					WebServiceStatusCodeResponse editUserPasswordStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;

					String responseString = httpResponse.getResponseBodyToString();
					if (responseString != null)
					{
						log.info("sign in Raw response: " + responseString);
						
						HashMap<String, Object> responseJson = 
								(HashMap<String, Object>) VPJsonParser.jsonToMap(responseString);
						
						String editUserPasswordStatusCodeString =
								(String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);

						if (editUserPasswordStatusCodeString != null)
						{
							int editUserPasswordStatusCodeValue = Integer.parseInt(editUserPasswordStatusCodeString);
							editUserPasswordStatus = 
									WebServiceStatusCodeResponse.valueOf(editUserPasswordStatusCodeValue);
						}
						
						if (httpResponseStatusCode == 200
								&& editUserPasswordStatus == WebServiceStatusCodeResponse.SUCCESS
								&& mUser != null)
						{
							// Copying new_password into the stored user lets later automatic
							// relogins use the new credentials. The first matching parameter wins.
							for (NameValuePair httpPostParam : httpPostParams)
							{
								if(httpPostParam.getName().equals(PARAM_NEW_PASSWORD))
								{
									mUser.setPassword(httpPostParam.getValue());
									break;
								}
							}
							
							storeUserData();
						}
					}
					
					if (editUserPasswordStatus == WebServiceStatusCodeResponse.SUCCESS)
					{
						log.info("edit user password success!");
						notifyEditUserPasswordSuccess();
					}
					else
					{
						String failMessage = 
								mContext.getResources().getString(editUserPasswordStatus.getDescription());
						log.warn("edit user password fail! reason: " + failMessage);
						notifyEditUserPasswordFail(failMessage);
					}
				}

				@Override
				public void onRequestError(MyHttpResponse httpResponse) {
					log.warn("edit user password fail");
					String failMessage = mContext.getResources().getString(R.string.network_error);
					notifyEditUserPasswordFail(failMessage);
				}
			});
		}
	}

	/**
	 * Sends the user id, the caller's parameters and the session-token header. Fetching the token
	 * spends one unit of the budget and may start an asynchronous relogin. On success the privacy
	 * flags are read from the response, with the same parseBoolean rule as login, and saved.
	 */
	@Override
	public void editUserAccount(List<NameValuePair> parameters)
	{
		log.info("Edit user account REQUEST...");
		if(!this.isUserLoggedIn())
		{
			log.warn("User is not logged in");
			notifyEditUserAccountFail("You have to login in order to complete this request");
		}
		else 
		{
			List<NameValuePair> httpPostParams = this.getDefaultPostParams();
			httpPostParams.add(new BasicNameValuePair(PARAM_USER_ID, mUser.getId()));
			httpPostParams.addAll(parameters);
			
			MyHttpRequest httpRequest = MyHttpRequest.getNewInstance(this.getEditUserAccountBaseURL(),
					MyHttpRequestType.POST);
			httpRequest.addPostParams(httpPostParams);
			httpRequest.setHeaderParam(KEY_SERVER_HEADER_SESSION_TOKEN, 
					this.getUserSessionToken());
			
			httpRequest.executeAsyncRequest(new MyHttpRequestCallback() {
				
				@Override
				public void onRequestSuccess(MyHttpResponse httpResponse) {
					
					int httpResponseStatusCode = httpResponse.getStatusLine().getStatusCode();
					log.debug("Edit user account request status code: " + httpResponseStatusCode);
					WebServiceStatusCodeResponse editUserAccountStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;

					String responseString = httpResponse.getResponseBodyToString();
					if (responseString != null)
					{
						log.info("edit account Raw response: " + responseString);
						
						HashMap<String, Object> responseJson = 
								(HashMap<String, Object>) VPJsonParser.jsonToMap(responseString);
						
						String editUserAccountStatusCodeString =
								(String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);

						if (editUserAccountStatusCodeString != null)
						{
							int editUserAccountStatusCodeValue = Integer.parseInt(editUserAccountStatusCodeString);
							editUserAccountStatus = 
									WebServiceStatusCodeResponse.valueOf(editUserAccountStatusCodeValue);
						}
						
						if (httpResponseStatusCode == 200
								&& editUserAccountStatus == WebServiceStatusCodeResponse.SUCCESS
								&& mUser != null)
						{
							boolean hasAcceptedPrivacyValue = 
									Boolean.parseBoolean((String) responseJson.get(KEY_SERVER_RESPONSE_PRIVACY));
							boolean hasAcceptedThirdPartyValue = 
									Boolean.parseBoolean((String) responseJson.get(KEY_SERVER_RESPONSE_PRIVACY_THIRD_PARTY));
							mUser.setHasAcceptedPrivacy(hasAcceptedPrivacyValue);
							mUser.setHasAcceptedThirdPartyPrivacy(hasAcceptedThirdPartyValue);
							
							storeUserData();
						}
					}
					
					if (editUserAccountStatus == WebServiceStatusCodeResponse.SUCCESS)
					{
						log.info("edit user account success!");
						notifyEditUserAccountSuccess();
					}
					else
					{
						String failMessage = 
								mContext.getResources().getString(editUserAccountStatus.getDescription());
						log.warn("edit user account fail! reason: " + failMessage);
						notifyEditUserAccountFail(failMessage);
					}
				}

				@Override
				public void onRequestError(MyHttpResponse httpResponse) {
					log.warn("edit user account fail");
					String failMessage = mContext.getResources().getString(R.string.network_error);
					notifyEditUserAccountFail(failMessage);
				}
			});
		}
	}

	/**
	 * Sends the user id, the store value "coupon", the caller's parameters and the session-token
	 * header. Success and failure only notify listeners, and no local state changes.
	 */
	@Override
	public void sendCoupon(List<NameValuePair> parameters)
	{
		log.info("Send coupon REQUEST...");
		if(!this.isUserLoggedIn())
		{
			log.warn("User is not logged in");
			notifySendCouponFail("You have to login in order to complete this request");
		}
		else 
		{
			List<NameValuePair> httpPostParams = this.getDefaultPostParams();
			httpPostParams.add(new BasicNameValuePair(PARAM_USER_ID, mUser.getId()));
			httpPostParams.add(new BasicNameValuePair(PARAM_STORE, PARAM_COUPON));
			httpPostParams.addAll(parameters);
			
			MyHttpRequest httpRequest = MyHttpRequest.getNewInstance(this.getSendCouponBaseURL(),
					MyHttpRequestType.POST);
			httpRequest.addPostParams(httpPostParams);
			httpRequest.setHeaderParam(KEY_SERVER_HEADER_SESSION_TOKEN, 
					this.getUserSessionToken());
			
			httpRequest.executeAsyncRequest(new MyHttpRequestCallback() {
				
				@Override
				public void onRequestSuccess(MyHttpResponse httpResponse) {
					
					int httpResponseStatusCode = httpResponse.getStatusLine().getStatusCode();
					log.debug("Send coupon request status code: " + httpResponseStatusCode);
					WebServiceStatusCodeResponse sendCouponStatus = WebServiceStatusCodeResponse.UNKNOW_ERROR;

					String responseString = httpResponse.getResponseBodyToString();
					if (responseString != null)
					{
						log.info("send coupon Raw response: " + responseString);
						
						HashMap<String, Object> responseJson = 
								(HashMap<String, Object>) VPJsonParser.jsonToMap(responseString);
						
						String sendCouponStatusCodeString =
								(String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);

						if (sendCouponStatusCodeString != null)
						{
							int sendCouponStatusCodeValue = Integer.parseInt(sendCouponStatusCodeString);
							sendCouponStatus = 
									WebServiceStatusCodeResponse.valueOf(sendCouponStatusCodeValue);
						}
					}
					
					if (sendCouponStatus == WebServiceStatusCodeResponse.SUCCESS)
					{
						log.info("send coupon success!");
						notifySendCouponSuccess();
					}
					else
					{
						String failMessage = 
								mContext.getResources().getString(sendCouponStatus.getDescription());
						log.warn("send coupon fail! reason: " + failMessage);
						notifySendCouponFail(failMessage);
					}
				}

				@Override
				public void onRequestError(MyHttpResponse httpResponse) {
					log.warn("send coupon fail");
					String failMessage = mContext.getResources().getString(R.string.network_error);
					notifySendCouponFail(failMessage);
				}
			});
		}
	}

	/**
	 * Needs a logged-in user. The map supplies store, magazine_id and the three descriptor fields.
	 * org.json's put with a null value removes the key, so a field missing from the map is left
	 * out of the descriptor. A missing store or magazine_id is sent with a null value.
	 */
	@Override
	public void sendExternalSubscription(HashMap<String, String> parameters)
	{
		if(!this.isUserLoggedIn())
		{
			log.warn("User is not logged in");
			notifySendExternalSubscriptionFail
				("You have to login in order to complete this request");
		}
		else 
		{
			JSONObject json = new JSONObject();
			try {
				json.put(PARAM_EMAIL, parameters.get(PARAM_EMAIL));
				json.put(PARAM_PROVINCE, parameters.get(PARAM_PROVINCE));				
				json.put(PARAM_PRESSDI_CODE, parameters.get(PARAM_PRESSDI_CODE));
			} catch (JSONException e1) {
				// If put fails, the object built so far is still serialised and sent.
				e1.printStackTrace();
			}
			
			List<NameValuePair> httpPostParams = this.getDefaultPostParams();
			httpPostParams.add(new BasicNameValuePair(PARAM_USER_ID, mUser.getId()));
			httpPostParams.add(new BasicNameValuePair(PARAM_STORE, parameters.get(PARAM_STORE)));
			httpPostParams.add(new BasicNameValuePair(PARAM_MAGAZINE_ID, parameters.get(PARAM_MAGAZINE_ID)));
			httpPostParams.add(new BasicNameValuePair(PARAM_DESCRIPTOR, json.toString()));
			
			
			MyHttpRequest httpRequest = MyHttpRequest.getNewInstance
				(this.getSendExternalSubscriptionBaseURL(), MyHttpRequestType.POST);
			httpRequest.addPostParams(httpPostParams);
			httpRequest.setHeaderParam(KEY_SERVER_HEADER_SESSION_TOKEN, 
					this.getUserSessionToken());
			
			httpRequest.executeAsyncRequest(new MyHttpRequestCallback() {
				
				@Override
				public void onRequestSuccess(MyHttpResponse httpResponse) {
					
					int httpResponseStatusCode = httpResponse.getStatusLine().getStatusCode();
					log.debug("Send external subscription request status code: " + httpResponseStatusCode);
					WebServiceStatusCodeResponse sendExternalSubscriptionStatus =
							WebServiceStatusCodeResponse.UNKNOW_ERROR;

					String responseString = httpResponse.getResponseBodyToString();
					if (responseString != null)
					{
						log.info("send external subscription Raw response: " + responseString);
						
						HashMap<String, Object> responseJson = 
								(HashMap<String, Object>) VPJsonParser.jsonToMap(responseString);
						
						String sendExternalSubscriptionStatusCodeString =
								(String) responseJson.get(KEY_SERVER_RESPONSE_RESULT);

						if (sendExternalSubscriptionStatusCodeString != null)
						{
							int sendExternalSubscriptionStatusCodeValue = Integer.parseInt(sendExternalSubscriptionStatusCodeString);
							sendExternalSubscriptionStatus = 
									WebServiceStatusCodeResponse.valueOf(sendExternalSubscriptionStatusCodeValue);
						}
					}
					
					if (sendExternalSubscriptionStatus == WebServiceStatusCodeResponse.SUCCESS)
					{
						log.info("send external subscription success!");
						notifySendExternalSubscriptionSuccess();
					}
					else
					{
						String failMessage = 
								mContext.getResources().getString(sendExternalSubscriptionStatus.getDescription());
						log.warn("send external subscription fail! reason: " + failMessage);
						notifySendExternalSubscriptionFail(failMessage);
					}
				}
				
				@Override
				public void onRequestError(MyHttpResponse httpResponse) {
					log.warn("send external subscription fail");
					String failMessage = mContext.getResources().getString(R.string.network_error);
					notifySendExternalSubscriptionFail(failMessage);
				}
			});
		}
	}
	
	/**
	 * Returns the live instance held by the manager, so the callbacks' later changes show through
	 * it.
	 */
	@Override
	public VPUser getUser()
	{
		return mUser;
	}

	/**
	 * Precondition: a user is logged in, since mUser is dereferenced. Every call spends one unit
	 * of the budget, including calls made only to read the token. The relogin it may start is
	 * asynchronous, so the token returned is the one held now, and the new one replaces it when
	 * the response arrives.
	 */
	@Override
	public String getUserSessionToken()
	{
		log.debug("getUserSessionToken | availableRequestCounter: " + mAvailableRequestsCounter + " | maxRequests: "
				+ mMaxRequestsNum);
		mAvailableRequestsCounter--;
		if (mAvailableRequestsCounter < mMaxRequestsNum / 2)
		{
			internalLogin();
		}
		return mUser.getSessionToken();
	}

	@Override
	public boolean isUserLoggedIn()
	{
		return mUser != null;
	}

	/**
	 * Does nothing when no user is held. commit() writes synchronously, and the budget counters
	 * are saved with the user fields.
	 */
	protected void storeUserData()
	{
		if (mUser != null)
		{
			log.debug("storeUserData");
			SharedPreferences sp = mContext
					.getSharedPreferences(SHARED_PREFECENCES_KEY, Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putString(PREF_KEY_USERNAME, mUser.getUsername());
			editor.putString(PREF_KEY_PASSWORD, mUser.getPassword());
			editor.putString(PREF_KEY_USER_ID, mUser.getId());
			editor.putBoolean(PREF_KEY_PRIVACY, mUser.hasAcceptedPrivacy());
			editor.putBoolean(PREF_KEY_PRIVACY_THIRD_PARTY, 
					mUser.hasAcceptedThirdPartyPrivacy());
			editor.putString(PREF_KEY_SESSION_TOKEN, mUser.getSessionToken());
			editor.putInt(PREF_KEY_AVAILABLE_REQUESTS_COUNTER, mAvailableRequestsCounter);
			editor.putInt(PREF_KEY_MAX_REQUESTS_NUM, mMaxRequestsNum);
			editor.commit();
		}
	}

	/**
	 * Removes every key that storeUserData writes. A later fetchUserData then finds no username,
	 * leaves mUser null and keeps the budget defaults.
	 */
	protected void deleteUserData()
	{
		log.debug("removeUserData");
		SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREFECENCES_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.remove(PREF_KEY_USERNAME);
		editor.remove(PREF_KEY_PASSWORD);
		editor.remove(PREF_KEY_USER_ID);
		editor.remove(PREF_KEY_PRIVACY);
		editor.remove(PREF_KEY_PRIVACY_THIRD_PARTY);
		editor.remove(PREF_KEY_SESSION_TOKEN);
		editor.remove(PREF_KEY_AVAILABLE_REQUESTS_COUNTER);
		editor.remove(PREF_KEY_MAX_REQUESTS_NUM);
		editor.commit();
	}

	/**
	 * Restores the user only when both username and password are stored. The other fields fall
	 * back to null, false or 1 when absent.
	 */
	private void fetchUserData()
	{
		log.debug("fetchUserData");
		SharedPreferences sp = mContext
				.getSharedPreferences(SHARED_PREFECENCES_KEY, Context.MODE_PRIVATE);
		String username = sp.getString(PREF_KEY_USERNAME, null);
		String password = sp.getString(PREF_KEY_PASSWORD, null);
		String userId = sp.getString(PREF_KEY_USER_ID, null);
		boolean hasAcceptedPrivacy = sp.getBoolean(PREF_KEY_PRIVACY, false);
		boolean hasAcceptedThirdPartyPrivacy = sp.getBoolean(PREF_KEY_PRIVACY_THIRD_PARTY, false);
		String sessionToken = sp.getString(PREF_KEY_SESSION_TOKEN, null);
		int availableRequestsCounter = sp.getInt(PREF_KEY_AVAILABLE_REQUESTS_COUNTER, 1);
		int maxAvailableRequests = sp.getInt(PREF_KEY_MAX_REQUESTS_NUM, 1);
		if (username != null && password != null)
		{
			mUser = new VPUser();
			mUser.setUsername(username);
			mUser.setPassword(password);
			mUser.setId(userId);
			mUser.setHasAcceptedPrivacy(hasAcceptedPrivacy);
			mUser.setHasAcceptedThirdPartyPrivacy(hasAcceptedThirdPartyPrivacy);
			mUser.setSessionToken(sessionToken);
			mAvailableRequestsCounter = availableRequestsCounter;
			mMaxRequestsNum = maxAvailableRequests;
		}
	}

	// WEB SERVER CALLS
	public String getLoginBaseURL()
	{
		// Each URL is the base URL, read from configuration on every call, followed by a fixed
		// path. For example, this one returns the base plus "/user/login".
		String baseURL = vpConf.getUserManagementBaseUrl();
		return baseURL + loginEndPoint;
	}

	public String getSignInBaseURL()
	{
		String baseURL = vpConf.getUserManagementBaseUrl();
		return baseURL + signInEndPoint;
	}

	public String getSendCouponBaseURL()
	{
		String baseURL = vpConf.getUserManagementBaseUrl();
		return baseURL + sendCouponEndPoint;
	}

	public String getEditUserPasswordBaseURL()
	{
		String baseURL = vpConf.getUserManagementBaseUrl();
		return baseURL + editUserPasswordEndPoint;
	}

	public String getEditUserAccountBaseURL()
	{
		String baseURL = vpConf.getUserManagementBaseUrl();
		return baseURL + editUserAccountEndPoint;
	}
	
	public String getSendExternalSubscriptionBaseURL()
	{
		String baseURL = vpConf.getUserManagementBaseUrl();
		return baseURL + sendExternalSubscriptionEndPoint;
	}

	/**
	 * Returns a new mutable list on every call, so callers can append to it without affecting
	 * other requests. The platform value is always "and".
	 */
	protected List<NameValuePair> getDefaultPostParams()
	{
		List<NameValuePair> httpPostParams = new ArrayList<NameValuePair>();
		httpPostParams.add(new BasicNameValuePair(PARAM_APP_NAME, vpConf.getAppId()));
		httpPostParams.add(new BasicNameValuePair(PARAM_DEVICE_ID, VPUtilities.getAndroidDeviceId()));
		httpPostParams.add(new BasicNameValuePair(PARAM_PLATFORM, "and"));
		
		return httpPostParams;
	}
	
	/**
	 * Returns null both for a null entity and when getContent throws one of the caught exceptions,
	 * which are only printed.
	 */
	protected InputStream getResponseContent(HttpEntity httpEntity)
	{
		InputStream is = null;

		if (httpEntity != null) {
			try {
				is = httpEntity.getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		return is;
	}
	
	/**
	 * Maps server result codes to enum constants and their message string resources. Code 301
	 * reuses the unknown-error text.
	 */
	public enum WebServiceStatusCodeResponse {
		// 0 is no error
		// -1 is unknown error
		UNKNOW_ERROR		(-1, R.string.unknow_error),
		SUCCESS				(0, R.string.success),

		// user managment error
		USERNAME_ALREADY_USED		(101, R.string.username_already_used),
		BAD_CREDENTIALS				(102, R.string.bad_credentials),
		INTERNAL_SERVER_ERROR		(103, R.string.internal_server_error),
		MAX_DEVICES_REACHED			(104, R.string.max_devices_reached),
		INVALID_SESSION_TOKEN		(105, R.string.invalid_session_token),

		// 200 store errors
		COUPON_EXPIRED				(201, R.string.coupon_expired),
		COUPON_ALREADY_USED			(202, R.string.coupon_already_used),
		COUPON_NOT_FOUND			(203, R.string.coupon_not_found),
		STORE_ERROR					(204, R.string.store_error),

		// 300 Press DI code errors
		PRESSDI_CODE_INVALID_PARAMETERS		(301, R.string.unknow_error),
		PRESSDI_CODE_ALREADY_USED			(302, R.string.pressdi_code_already_used),
		PRESSDI_CODE_NOT_FOUND				(303, R.string.pressdi_code_not_found);

		private final int	code;
		private final int	descriptionRes;

		private WebServiceStatusCodeResponse(int code, int descriptionRes)
		{
			this.code = code;
			this.descriptionRes = descriptionRes;
		}

		public int getCode()
		{
			return this.code;
		}
		
		/**
		 * Returns a string resource id, not text, so callers resolve it through
		 * Resources.getString.
		 */
		public int getDescription()
		{
			return descriptionRes;
		}

		/**
		 * Scans the constants in declaration order and returns the first one whose code matches.
		 * Unmatched codes give UNKNOW_ERROR. For example, 104 gives MAX_DEVICES_REACHED, and 150
		 * gives UNKNOW_ERROR. This int overload sits beside the enum's built-in valueOf(String).
		 */
		public static WebServiceStatusCodeResponse valueOf(int codeValue)
		{
			WebServiceStatusCodeResponse statusCode = UNKNOW_ERROR;

			for (WebServiceStatusCodeResponse code : WebServiceStatusCodeResponse.values())
			{
				if (code.code == codeValue)
				{
					statusCode = code;
					break;
				}
			}

			return statusCode;
		}
	}
}
