/*
 * Builds the settings screen from the settings XML resource, looks up each known entry by key and
 * attaches a click listener that, for some entries, first records a tracking event and then calls
 * a protected on...Selected hook that a subclass can override. Any entry missing from the XML is
 * skipped. When purchasing is disabled, the restore and subscriptions entries are removed from the
 * user account category. onResume switches the account entry between its account and login forms
 * and shows or hides sign-in to match login state. The account and login screens are started for a
 * result, and an OK result calls reloadPreferences to redraw the list. mActivity is set in
 * onAttach, so it is set before onCreate and every handler use it.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.BaseAdapter;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.preferences.VPPreference;
import com.selsaria.viewerplus.application.settings.user.VPSignInActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.utils.VPToastUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.graphic.dialog.VPUserMessageDialog;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.io.File;

public class VPPreferenceFragment extends PreferenceFragment {

	/** Log */
	private static Logger log = LoggerFactory.getLogger(VPPreferenceFragment.class);

	/**
	 * Request codes passed to startActivityForResult by onUserAccountPreferenceSelected and
	 * matched in onActivityResult; an OK result under either code leads to the same list refresh.
	 */
	protected final static int REQUEST_CODE_LOGIN_SUCCESS = 101;
	protected final static int REQUEST_CODE_LOGOUT_SUCCESS = 102;

	/**
	 * Host activity captured in onAttach and used as the Context for every intent and dialog
	 * below; it stays null until the fragment is attached.
	 */
	protected Activity mActivity;
	/**
	 * Configuration and tracker are read from the application singleton when the fragment object
	 * is constructed, not in onCreate.
	 */
	protected final VPConfiguration vpConf = VPApplication.getInstance().getVPConfiguration();
	protected VPTrackerInterface2 mTracker = VPApplication.getInstance().getVPTracker2();

	protected Preference mRateAppPref;
	protected Preference mTestCatalogPref;
	protected Preference mAppVersionPref;
	protected Preference mMailToPref;
	protected Preference mFaqPref;
	protected Preference mPrivacyPref;
	protected Preference mTermsPref;
	protected Preference mCreditsPref;
	protected Preference mUserAccountPref;
	protected Preference mSignInPref;
	/**
	 * Held from onCreate so the purchase entries can be removed from it when purchasing is
	 * disabled; onResume looks the same category up again by key.
	 */
	private PreferenceCategory mUserAccountCategory;
	protected Preference mRestorePurchasesPref;
	protected Preference mSubscriptionsPref;
	/**
	 * Set in onCreate, then dereferenced in onResume and in the account and sign-in handlers.
	 */
	protected AbstractVPUserManager userManager;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate");

		//setting fragment to automatically retain its "state" across a configuration change. 
		setRetainInstance(true);

		// The action bar can be absent, so home-as-up is enabled only when one exists.
		ActionBar actionBar = mActivity.getActionBar();
		if(actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		// Load the preferences from an XML resource
		userManager = VPApplication.getInstance().getUserManager();
		// The XML must be inflated before the findPreference calls below; otherwise every lookup
		// returns null and no listener gets attached.
		addPreferencesFromResource(R.xml.settings);

		mUserAccountCategory = (PreferenceCategory) findPreference("categoryUserAccount");

		// Every listener in this method returns true, which marks the click as handled, so the
		// preference does not also fire its own default action such as an intent declared in XML.
		mFaqPref =  (VPPreference) findPreference("prefFaq");

		if(mFaqPref != null)
			mFaqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Tracking runs before the hook, so the event is recorded even when a subclass
					// overrides onFaqPreferenceSelected.
					mTracker.trackAppSectionOpen(VPAppSection.FAQ);

					onFaqPreferenceSelected();
					return true;
				}
			});

		//Application version preference
		mAppVersionPref = (Preference) findPreference("prefAppVersion");
		if(mAppVersionPref != null) {
			//Set app version
			mAppVersionPref.setTitle(getResources().getString(R.string.pref_app_version,  VPUtilities.getAppVersionName()));

			String appVersionSummary = getResources().getString(R.string.pref_app_version_summary, VPUtilities.getAppVersionCode());
			// The suffix is appended after the resource string is formatted with the version code,
			// so in the DEV environment the summary always ends with " DEV".
			if(vpConf.getEnviroment() == VPConfiguration.Enviroment.DEV)
				appVersionSummary += " DEV";
			mAppVersionPref.setSummary(appVersionSummary);
		}

		// Email preference
		mMailToPref = findPreference("prefContactUs");
		if(mMailToPref != null)
			mMailToPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					mTracker.trackAppSectionOpen(VPAppSection.CONTACTS);

					onContactUsPreferenceSelected();
					return true;
				}
			});

		// Rating preference
		mRateAppPref = findPreference("prefRate");
		if(mRateAppPref != null)
			mRateAppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					onRateAppPreferenceSelected();
					return true;
				}
			});

		// Test catalog preference
		mTestCatalogPref = findPreference("prefTestCatalog");
		if(mTestCatalogPref != null)
			mTestCatalogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					onTestCatalogPreferenceSelected();
					return true;
				}
			});

		// Credits preference
		mCreditsPref = findPreference("prefCredits");
		if(mCreditsPref != null)
			mCreditsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					onCreditsPreferenceSelected();
					return true;
				}
			});

		// User account
		mUserAccountPref = findPreference("prefAccount");
		if(mUserAccountPref != null)
			mUserAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					onUserAccountPreferenceSelected();
					return true;
				}
			});

		// Sign in
		mSignInPref = findPreference("prefSignIn");
		if(mSignInPref != null)
			mSignInPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					onSignInPreferenceSelected();
					return true;
				}
			});

		// Restore purchases
		mRestorePurchasesPref = findPreference("prefRestorePurchases");
		// The else below binds to the inner purchasing check, so the entry is removed only when it
		// exists and purchasing is disabled; when it exists and purchasing is enabled, it gets the
		// restore listener instead.
		if(mRestorePurchasesPref != null)
			if (vpConf.isPurchasingEnabled())
				mRestorePurchasesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						// Restores are tracked with the SETTINGS section as their source before
						// the restore flow starts.
						mTracker.trackPurchasesRestore(VPAppSection.SETTINGS);

						onRestorePurchasesPreferenceSelected();
						return true;

					}
				});
			else {
				mUserAccountCategory.removePreference(mRestorePurchasesPref);
			}

		// Subscriptions
		mSubscriptionsPref = findPreference("prefSubscriptions");
		if(mSubscriptionsPref != null)
			if (vpConf.isPurchasingEnabled())
				mSubscriptionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						onSubscriptionsPreferenceSelected();
						return true;
					}
				});
			else {
				mUserAccountCategory.removePreference(mSubscriptionsPref);
			}

		// Terms and conditions
		mTermsPref =  (VPPreference) findPreference("prefTerms");
		if(mTermsPref != null)
			mTermsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					mTracker.trackAppSectionOpen(VPAppSection.TERMS);

					onTermsPreferenceSelected();
					return true;
				}
			});

		// Privacy
		mPrivacyPref =  (VPPreference) findPreference("prefPrivacy");
		if(mPrivacyPref != null)
			mPrivacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					mTracker.trackAppSectionOpen(VPAppSection.PRIVACY);

					onPrivacyPreferenceSelected();
					return true;
				}
			});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.debug("onActivityResult");
		// Only these two request codes are handled; any other code, or a result other than
		// RESULT_OK such as backing out of the screen, leaves the list unchanged.
		if(requestCode == REQUEST_CODE_LOGIN_SUCCESS) {
			if(resultCode == Activity.RESULT_OK) {
				reloadPreferences();
			}
		} else if(requestCode == REQUEST_CODE_LOGOUT_SUCCESS) {
			if(resultCode == Activity.RESULT_OK) {
				reloadPreferences();
			}
		}
	}

	/**
	 * Runs on every return to this screen, so a login or logout done in another activity is
	 * reflected here even without an activity result.
	 */
	@Override
	public void onResume() {

		//Set user name
		if(mUserAccountPref != null) {
			// Logged in: the entry gets the generic account title with the username as its
			// summary, and the sign-in entry is taken out of the account category.
			if(userManager.isUserLoggedIn()) { //Sign in with user
				mUserAccountPref.setTitle(getString(R.string.account));
				mUserAccountPref.setSummary(userManager.getUser().getUsername());

				PreferenceCategory userAccountCategory = (PreferenceCategory) findPreference("categoryUserAccount");
				//Sign in preference
				if(mSignInPref != null) {
					userAccountCategory.removePreference(mSignInPref);
				}

			} else { //Anonymous
				// Anonymous: the entry reads as login with no summary, and the sign-in entry is
				// added back to the account category.
				mUserAccountPref.setTitle(getString(R.string.login));
				mUserAccountPref.setSummary(null);

				if(mSignInPref != null) {
					PreferenceCategory userAccountCategory = (PreferenceCategory) findPreference("categoryUserAccount");
					//Sign in preference
					userAccountCategory.addPreference(mSignInPref);
				}
			}
		}

		// super.onResume is called only after the entries are updated.
		super.onResume();
	}

	/**
	 * Redraws titles and summaries by telling the root adapter of the preference screen that its
	 * data changed; the cast expects that adapter to be a BaseAdapter.
	 */
	public void reloadPreferences() {
		log.debug("reloadPreferences");
		PreferenceScreen usersListScreen = getPreferenceScreen();
		BaseAdapter userScreenListAdapter = (BaseAdapter) usersListScreen.getRootAdapter();
		//notifica al listener che sono stati modificati gli elementi che lo costituiscono
		userScreenListAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens the in-app web view, passing the FAQ address from configuration as the url extra and
	 * the FAQ label as the title.
	 */
	protected void onFaqPreferenceSelected() {
		Intent i = new Intent(mActivity, VPWebViewActivity.class);
		i.putExtra("url", vpConf.getFaqURL());
		i.putExtra("label", getResources().getString(R.string.faq));
		startActivity(i);
	}

	/**
	 * Collects app, device, OS, locale, user id and storage figures as "label : value" lines;
	 * userId stays an empty string when the user manager has no user.
	 */
	protected void onContactUsPreferenceSelected() {
		String userId = "";

		//Check for connected user
		if(VPApplication.getInstance().getUserManager().getUser() != null) {
			userId = VPApplication.getInstance().getUserManager().getUser().getId();
		}

		// Subject is the app name, " - ", then the name of the configured store.
		String subject = getResources().getString(R.string.app_name) + " - " + vpConf.getStore().getName();
		// The body is empty; the diagnostic text travels as a file attachment instead.
		String body = "";
		String attachmentText = 
				getResources().getString(R.string.email_app_name) + " : " + getString(R.string.app_name) + "\n"
						+ getResources().getString(R.string.email_android_device_name) + " : " + VPUtilities.getDeviceName() + "\n"
						+ getResources().getString(R.string.email_android_device_model) + " : " + VPUtilities.getDeviceModel() + "\n"
						+ getResources().getString(R.string.email_android_device_id) + " : " + VPUtilities.getAndroidDeviceId() + "\n"
						+ getResources().getString(R.string.email_os_type) + " : " + VPUtilities.getOSType() + "\n"
						+ getResources().getString(R.string.email_os_version) + " : " + VPUtilities.getOSVersion() + "\n"
						+ getResources().getString(R.string.email_app_version_name) + " : " + VPUtilities.getAppVersionName() + "\n"
						+ getResources().getString(R.string.email_app_version_code) + " : " + VPUtilities.getAppVersionCode() + "\n"
						+ getResources().getString(R.string.email_current_locale) + " : " + getResources().getConfiguration().locale + "\n"
						+ getResources().getString(R.string.email_user_id) + " : " + userId + "\n"
						+ getResources().getString(R.string.email_internal_disk_total_space) + " : " + VPUtilities.getInternalTotalSpace() + "\n"
						+ getResources().getString(R.string.email_internal_disk_free_space) + " : " + VPUtilities.getInternalFreeSpace() + "\n"
						+ getResources().getString(R.string.email_external_disk_total_space) + " : " + VPUtilities.getExternalTotalSpace() + "\n"
						+ getResources().getString(R.string.email_external_disk_free_space) + " : " + VPUtilities.getExternalFreeSpace() + "\n";
		String to = vpConf.getSupportMail();

		onSendContactUsEmail(subject, to, body, attachmentText);
	}

	/**
	 * Writes the diagnostic text to debug.txt in the external cache directory and passes its
	 * absolute path to sendMail with the app name and the support address.
	 */
	protected void onSendContactUsEmail(String subject, String to, String body, String attachmentText) {
		//Set email attachment file text
		File attachment = new File(mActivity.getExternalCacheDir(), "debug.txt");
		VPUtilities.writeStringToFile(attachmentText, attachment, true);

		VPUtilities.sendMail(mActivity, getResources().getString(R.string.app_name), to, subject, body, attachment.getAbsolutePath());
	}

	/**
	 * Picks the store link from the configured store: Play, Kobo and NONE all use the market
	 * details URI, while Amazon and Samsung use their own schemes.
	 */
	protected void onRateAppPreferenceSelected() {
		VPConfiguration.Store store =  vpConf.getStore();

		// The package id for store links is read from the pref_credits_target_package string
		// resource, not from the running app's own package name.
		String appPackage = getResources().getString(R.string.pref_credits_target_package);
		log.debug("App package: " + appPackage);

		switch (store) {

		case PLAYSTORE:
		case KOBO:
		case NONE:
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=" + appPackage));
			startActivity(i);
			break;

		case AMAZON:
			Intent goToAppstore = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="
							+ appPackage));
			// Only the Amazon link adds FLAG_ACTIVITY_NEW_TASK.
			goToAppstore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(goToAppstore);
			break;

		case SAMSUNG: 
			Intent samsungAppsIntent = new Intent();
			samsungAppsIntent.setData(Uri
					.parse("samsungapps://ProductDetail/" + appPackage));
			// Only the Samsung case catches ActivityNotFoundException; when no app handles the
			// samsungapps URI, a toast is shown instead.
			try {
				startActivity(samsungAppsIntent);
			} catch (ActivityNotFoundException e) {
				log.warn("Activity not found: Samsung Store not found!");
				VPToastUtils.showToast(R.string.pref_samsung_store_not_found);
			}
			break;
		// Any other store value does nothing.
		default:
			break;
		}
	}

	/**
	 * The test catalog dialog can be dismissed with back or an outside touch.
	 */
	protected void onTestCatalogPreferenceSelected() {
		TestCatalogDialog dialog = new TestCatalogDialog(mActivity);
		dialog.setCancelable(true);
		dialog.show();
	}

	protected void onCreditsPreferenceSelected() {
		Intent i = new Intent(mActivity, VPCreditsActivity.class);
		startActivity(i);
	}

	/**
	 * Logged in opens the account screen under the logout code, otherwise the login screen under
	 * the login code; both classes come from the application's class loader.
	 */
	protected void onUserAccountPreferenceSelected() {
		if(userManager.isUserLoggedIn()) {
			log.debug("User account");
			Intent intent = new Intent(mActivity, VPApplication.getInstance().getVPClassLoader().getUserAccountActivityClass());
			startActivityForResult(intent, REQUEST_CODE_LOGOUT_SUCCESS);

		} else {
			log.debug("Login");
			Intent intent = new Intent(mActivity, VPApplication.getInstance().getVPClassLoader().getLoginActivityClass());
			startActivityForResult(intent, REQUEST_CODE_LOGIN_SUCCESS);
		}
	}

	/**
	 * Already logged in: a warning dialog names the current user instead of opening sign-in;
	 * otherwise the sign-in activity starts without a result.
	 */
	protected void onSignInPreferenceSelected() {
		if(userManager.isUserLoggedIn()) {
			String dialogTitle = getResources().getString(R.string.warning);
			String dialogMessage = String.format(getResources().getString(R.string.user_already_log_in_as), userManager.getUser().getUsername());
			VPUserMessageDialog dialog = new VPUserMessageDialog(mActivity, dialogTitle, dialogMessage, null);
			dialog.show();
		} else {
			Intent intent = new Intent(mActivity, VPSignInActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Shows a wait dialog that cannot be cancelled, restores purchases, then fetches the catalog;
	 * the dialog stays up until both steps have reported back.
	 */
	protected void onRestorePurchasesPreferenceSelected() {

		final VPWaitDialog dialog = new VPWaitDialog(mActivity);
		dialog.setCancelable(false);
		dialog.show();

		VPApplication.getInstance().getPurchaseManager().restoreTransactions(new OnRestoreTransactionComplete() {

			@Override
			public void onRestoreTransactionComplete() {
				VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
					
					@Override
					public void onFetchComplete(ICatalog catalog, DownloadResult result) {
						// Dismissed whatever the DownloadResult, so a failed fetch still releases
						// the screen.
						dialog.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Subscription screen class comes from the application's class loader.
	 */
	protected void onSubscriptionsPreferenceSelected() {
		Intent i = new Intent(mActivity, VPApplication.getInstance().getVPClassLoader().getSubscriptionActivityClass());
		startActivity(i);
	}

	/**
	 * Terms reads its address from a string resource, not from configuration, and also sets
	 * fitContent.
	 */
	protected void onTermsPreferenceSelected() {
		Intent i = new Intent(mActivity, VPWebViewActivity.class);
		i.putExtra("url", getResources().getString(R.string.terms_link));
		i.putExtra("label", getResources().getString(R.string.pref_terms));
		i.putExtra("fitContent", true);
		startActivity(i);
	}

	protected void onPrivacyPreferenceSelected() {
		Intent i = new Intent(mActivity, VPWebViewActivity.class);
		i.putExtra("url", vpConf.getPrivacyURL());
		i.putExtra("label", getResources().getString(R.string.privacy));
		startActivity(i);
	}
}
