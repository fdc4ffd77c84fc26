/*
 * Base for user account managers. Subclasses carry out login, logout, sign-in, password and
 * account edits, coupon and external subscription requests through the abstract methods, then
 * report each outcome with a protected notify method. Each notify method walks its own listener
 * list, one list per operation, filled through the add and remove methods. The class also keeps
 * the restricted-user flag, the customer's purchased items, and a map from store identifiers to
 * string resources that getSubscriptionName uses. fetchCustomerCatalog and
 * fetchCustomerSubscriptions do nothing here until a subclass overrides them.
 */
package com.selsaria.viewerplus.core.user;

import android.content.Context;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public abstract class AbstractVPUserManager {

	private static final Logger log = LoggerFactory.getLogger(AbstractVPUserManager.class);
	/**
	 * Returned by getParamUserIdKey and getParamSessionTokenKey; a subclass changes the keys by
	 * overriding those getters.
	 */
	private static final String DEFAULT_PARAM_USER_ID = "user_id";
	private static final String DEFAULT_PARAM_SESSION_TOKEN = "session_token";

	/**
	 * Used only to resolve string resources in getSubscriptionName.
	 */
	protected Context mContext;
	/**
	 * Starts false in the constructor and changes only through setRestrictedUser.
	 */
	protected boolean mRestrictedUser;
	/**
	 * Maps a store identifier to a string resource id; the constructor seeds three stores, and
	 * subclasses add more after super(), where putting an existing key replaces its resource.
	 */
	protected Map<String, Integer> subscriptionNaming = new HashMap<String, Integer>();

	/**
	 * One list per operation, all created in the constructor, so the notify methods never meet a
	 * null list; ArrayList keeps duplicates, so a listener added twice is called twice.
	 */
	private ArrayList<OnLoginEventListener> mOnLoginEventListeners;
	private ArrayList<OnLogoutEventListener> mOnLogoutEventListeners;
	private ArrayList<OnSignInEventListener> mOnSignInEventListeners;
	private ArrayList<OnEditUserPasswordEventListener> mOnEditUserPasswordEventListeners;
	private ArrayList<OnSendCouponEventListener> mOnSendCouponEventListeners;
	private ArrayList<OnSendExternalSubscriptionEventListener> mOnSendExternalSubscriptionEventListeners;
	private ArrayList<OnEditUserAccountEventListener> mOnEditUserAccountEventListeners;
	private ArrayList<OnFetchCustomerCatalogEventListener> mOnFetchCustomerCatalogEventListeners;
	/**
	 * Starts empty; the setter swaps in the caller's list rather than copying it.
	 */
	private List<String> mCustomerPurchasedItems;

	/**
	 * Seeds the three default stores before setting the context; nothing reads the map or the
	 * context until after construction, so the order does not matter.
	 */
	public AbstractVPUserManager(Context context) {
		subscriptionNaming.put("play", R.string.subscription_play);
		subscriptionNaming.put("amazon", R.string.subscription_amazon);
		subscriptionNaming.put("samsung", R.string.subscription_samsung);

		this.mContext = context;
		this.mRestrictedUser = false;
		this.mOnLoginEventListeners = new ArrayList<OnLoginEventListener>();
		this.mOnLogoutEventListeners = new ArrayList<OnLogoutEventListener>();
		this.mOnSignInEventListeners = new ArrayList<OnSignInEventListener>();
		this.mOnEditUserPasswordEventListeners = new ArrayList<OnEditUserPasswordEventListener>();
		this.mOnSendCouponEventListeners = new ArrayList<OnSendCouponEventListener>();
		this.mOnSendExternalSubscriptionEventListeners = new ArrayList<OnSendExternalSubscriptionEventListener>();
		this.mOnEditUserAccountEventListeners = new ArrayList<OnEditUserAccountEventListener>();
		this.mOnFetchCustomerCatalogEventListeners = new ArrayList<OnFetchCustomerCatalogEventListener>();
		this.mCustomerPurchasedItems = new ArrayList<String>();
	}

	public abstract VPUser getUser();

	/**
	 * Get user session token
	 */
	public abstract String getUserSessionToken();

	/**
	 * Returns the stored list itself, so changes made by the caller show up here.
	 */
	public List<String> getCustomerPurchasedItems() {
		return this.mCustomerPurchasedItems;
	}

	/**
	 * Stores the given reference as is; passing null makes the getter return null.
	 */
	public void setCustomerPurchasedItems(List<String> externalPurchasedItems) {
		this.mCustomerPurchasedItems = externalPurchasedItems;
	}

	/**
	 * Returns "user_id" unless a subclass overrides it.
	 */
	public String getParamUserIdKey() {
		return DEFAULT_PARAM_USER_ID;
	}

	public String getParamSessionTokenKey() {
		return DEFAULT_PARAM_SESSION_TOKEN;
	}

	/**
	 * Check if a user is logged onto the device.
	 *
	 * @return true is a user is logged in, false otherwise.
	 */
	public abstract boolean isUserLoggedIn();

	/**
	 * Authenticate the user.
	 */
	public abstract void login(List<NameValuePair> params);

	/**
	 * Log out the user.
	 */
	public abstract void logout();

	/**
	 * Register user to the service
	 */
	public abstract void signIn(List<NameValuePair> params);

	/**
	 * Send user changed password.
	 */
	public abstract void editUserPassword(List<NameValuePair> params);

	/**
	 * Modify user account
	 */
	public abstract void editUserAccount(List<NameValuePair> parms);

	/**
	 * Looks up the subscription's store in subscriptionNaming and resolves the matching string
	 * resource through mContext. For store "amazon" it returns the text of
	 * R.string.subscription_amazon; for a store not in the map, such as "unknown", it returns the
	 * literal "Other", which is not taken from resources. Each call logs the whole map.
	 */
	public String getSubscriptionName(ActiveSubscription subscription) {
		log.info("subscriptionNaming :" + subscriptionNaming);
		Integer subscriptionStringRes = subscriptionNaming.get(subscription.getStore());
		return subscriptionStringRes == null ? "Other" : mContext.getResources().getString(subscriptionStringRes);
	}

	/**
	 * Send coupon request
	 */
	public abstract void sendCoupon(List<NameValuePair> params);

	/**
	 * Send external subscription request
	 */
	public abstract void sendExternalSubscription(HashMap<String, String> params);

	/**
	 * A no-op here: fetch-catalog listeners hear nothing unless a subclass overrides this and
	 * calls notifyFetchCustomerCatalogSuccess or notifyFetchCustomerCatalogFail.
	 */
	public void fetchCustomerCatalog(List<NameValuePair> params) {

	}

	/**
	 * A no-op here, and this class has no listener list for its outcome.
	 */
	public void fetchCustomerSubscriptions(List<NameValuePair> params) {

	}

	/**
	 * Calls the listeners in the order they were added. A listener must not add or remove login
	 * listeners during the callback, because the for-each iterator on ArrayList then throws
	 * ConcurrentModificationException; an exception from one listener also stops the ones after
	 * it.
	 */
	protected void notifyLoginSuccess() {
		for (OnLoginEventListener loginListener : mOnLoginEventListeners) {
			loginListener.onLoginSuccess();
		}
	}

	/**
	 * Hands message to each listener unchanged; the other fail notifiers work the same way.
	 */
	protected void notifyLoginFail(String message) {
		for (OnLoginEventListener loginListener : mOnLoginEventListeners) {
			loginListener.onLoginFail(message);
		}
	}

	protected void notifyLogoutSuccess() {
		for (OnLogoutEventListener logoutListener : mOnLogoutEventListeners) {
			logoutListener.onLogout();
		}
	}

	/**
	 * Passes the new user's id to each sign-in listener.
	 */
	protected void notifySignInSuccess(String userId) {
		for (OnSignInEventListener signInListener : mOnSignInEventListeners) {
			signInListener.onSignInSuccess(userId);
		}
	}

	protected void notifySignInFail(String message) {
		for (OnSignInEventListener signInListener : mOnSignInEventListeners) {
			signInListener.onSignInFail(message);
		}
	}

	protected void notifyEditUserPasswordSuccess() {
		for (OnEditUserPasswordEventListener listener : mOnEditUserPasswordEventListeners) {
			listener.onEditPasswordSuccess();
		}
	}

	protected void notifyEditUserPasswordFail(String message) {
		for (OnEditUserPasswordEventListener listener : mOnEditUserPasswordEventListeners) {
			listener.onEditPasswordFail(message);
		}
	}

	protected void notifyEditUserAccountSuccess() {
		for (OnEditUserAccountEventListener changeUserPasswordListener : mOnEditUserAccountEventListeners) {
			changeUserPasswordListener.onEditAccountSuccess();
		}
	}

	protected void notifyEditUserAccountFail(String message) {
		for (OnEditUserAccountEventListener listener : mOnEditUserAccountEventListeners) {
			listener.onEditAccountFail(message);
		}
	}

	protected void notifySendCouponSuccess() {
		for (OnSendCouponEventListener listener : mOnSendCouponEventListeners) {
			listener.onSendCouponSuccess();
		}
	}

	protected void notifySendCouponFail(String message) {
		for (OnSendCouponEventListener listener : mOnSendCouponEventListeners) {
			listener.onSendCouponFail(message);
		}
	}

	protected void notifySendExternalSubscriptionSuccess() {
		for (OnSendExternalSubscriptionEventListener respondeListener : mOnSendExternalSubscriptionEventListeners) {
			respondeListener.onSendExternalSubscriptionSuccess();
		}
	}

	protected void notifySendExternalSubscriptionFail(String message) {
		for (OnSendExternalSubscriptionEventListener respondeListener : mOnSendExternalSubscriptionEventListeners) {
			respondeListener.onSendExternalSubscriptionFail(message);
		}
	}

	protected void notifyFetchCustomerCatalogSuccess() {
		for (OnFetchCustomerCatalogEventListener respondeListener : mOnFetchCustomerCatalogEventListeners) {
			respondeListener.onFetchCustomerCatalogSuccess();
		}
	}

	protected void notifyFetchCustomerCatalogFail(String message) {
		for (OnFetchCustomerCatalogEventListener respondeListener : mOnFetchCustomerCatalogEventListeners) {
			respondeListener.onFetchCustomerCatalogFail(message);
		}
	}

	/**
	 * No null or duplicate check; every call appends one more entry.
	 */
	public void addOnLoginEventListener(OnLoginEventListener listener) {
		this.mOnLoginEventListeners.add(listener);
	}

	/**
	 * Removes only the first matching entry and returns true if one was found.
	 */
	public boolean removeOnLoginEventListener(OnLoginEventListener listener) {
		return this.mOnLoginEventListeners.remove(listener);
	}

	public void addOnLogoutEventListener(OnLogoutEventListener listener) {
		this.mOnLogoutEventListeners.add(listener);
	}

	public boolean removeOnLogoutEventListener(OnLogoutEventListener listener) {
		return this.mOnLogoutEventListeners.remove(listener);
	}

	public void addOnSignInEventListener(OnSignInEventListener listener) {
		this.mOnSignInEventListeners.add(listener);
	}

	public boolean removeOnSignInEventListener(OnSignInEventListener listener) {
		return this.mOnSignInEventListeners.remove(listener);
	}

	public void addOnEditUserPasswordEventListener(OnEditUserPasswordEventListener listener) {
		this.mOnEditUserPasswordEventListeners.add(listener);
	}

	public boolean removeOnEditUserPasswordEventListener(OnEditUserPasswordEventListener listener) {
		return this.mOnEditUserPasswordEventListeners.remove(listener);
	}

	public void addOnEditUserAccountEventListener(OnEditUserAccountEventListener listener) {
		this.mOnEditUserAccountEventListeners.add(listener);
	}

	public boolean removeOnEditUserAccountEventListener(OnEditUserAccountEventListener listener) {
		return this.mOnEditUserAccountEventListeners.remove(listener);
	}

	public void addOnSendCouponEventListener(OnSendCouponEventListener listener) {
		this.mOnSendCouponEventListeners.add(listener);
	}

	public boolean removeOnSendCouponEventListener(OnSendCouponEventListener listener) {
		return this.mOnSendCouponEventListeners.remove(listener);
	}

	public void addOnSendExternalSubscriptionEventListener(OnSendExternalSubscriptionEventListener listener) {
		this.mOnSendExternalSubscriptionEventListeners.add(listener);
	}

	public boolean removeOnSendExternalSubscriptionEventListener(OnSendExternalSubscriptionEventListener listener) {
		return this.mOnSendExternalSubscriptionEventListeners.remove(listener);
	}

	public void addOnFetchCustomerCatalogEventListener(OnFetchCustomerCatalogEventListener listener) {
		this.mOnFetchCustomerCatalogEventListeners.add(listener);
	}

	public boolean removeOnFetchCustomerCatalogEventListener(OnFetchCustomerCatalogEventListener listener) {
		return this.mOnFetchCustomerCatalogEventListeners.remove(listener);
	}

	/**
	 * Only this setter changes the flag after construction.
	 */
	public void setRestrictedUser(boolean isRestrictedUser) {
		this.mRestrictedUser = isRestrictedUser;
	}

	public boolean isRestrictedUser() {
		return this.mRestrictedUser;
	}

}
