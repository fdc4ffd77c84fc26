/*
 * Shows a preference screen listing purchasable subscriptions with their prices, and the user's
 * active subscriptions with their end dates. Both lists come from the host activity, which
 * onAttach casts to three callback interfaces; onCreate uses them through initOrRefreshLayout, so
 * onAttach must run first. initOrRefreshLayout asks the host for fresh lists, empties both
 * categories and rebuilds them. The restore-purchases entry chains three steps: it shows a wait
 * dialog, restores transactions and fetches the catalog again. When the fetch completes, it
 * dismisses the dialog and rebuilds the screen.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.VPBasePreferenceFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 *
 * Fragment used to display the subscriptions list to subscribe / buy.
 * The subscription fragment needs a list of subscriptions to manage.
 * This is obtained by the implementing class
 *
 * @see OnCreateSubscriptionListListener
 *
 */
public class VPSubscriptionFragment extends VPBasePreferenceFragment {

    private static final Logger log = LoggerFactory.getLogger(VPSubscriptionFragment.class);

	/**
	 * Replaced on every initOrRefreshLayout call and never null-checked there, so the host must
	 * return a non-null list; size() and the for loop would throw on null.
	 */
	private List<ISubscription> subscriptionList;
	/**
	 * May be null: initOrRefreshLayout treats null exactly like an empty list and shows the
	 * placeholder entry.
	 */
	private List<ActiveSubscription> activeSubscriptionList;
	
	/**
	 * Looked up in onCreate by the keys "subscriptionList", "activeSubscriptionList" and
	 * "prefRestorePurchases" from R.xml.subscriptions, then refilled on each refresh.
	 */
	PreferenceCategory subscriptionPrefCategory;
	PreferenceCategory activeSubscriptionPrefCategory;	
	Preference restorePurchasesPreference;
		
	/**
	 * All three are set in onAttach from the host activity, which must implement every interface.
	 */
	private OnSubscriptionSelectedListener mOnSubscriptionSelectedListener;
	private OnCreateSubscriptionListListener mOnCreateSubscriptionListListener;
	private OnCreateActiveSubscriptionListListener mOnCreateActiveSubscriptionListListener;
	
    /** Container Activity must implement this interface */
    public interface OnSubscriptionSelectedListener {
        /** Called by VPSubscriptionFragment when a subscription is selected */
        public void onSubscriptionSelected(ISubscription sub);
    }

	/**
	 * Supplies the purchasable subscriptions, queried again on every rebuild.
	 */
	public interface OnCreateSubscriptionListListener {
		/** Called by VPSubscription Fragment to retrieve the subscription list */
        public List<ISubscription> onCreateSubscriptionList();
	}
	
	/**
	 * Supplies the active subscriptions; the result may be null or empty, and either case shows a
	 * placeholder.
	 */
	public interface OnCreateActiveSubscriptionListListener {
		/** Called by VPSubscription Fragment to retrieve the list of current active subscriptions */
        public List<ActiveSubscription> onCreateActiveSubscriptionList();
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        log.debug("onAttach");
        
        // Each cast rethrows with a message naming the missing interface, so a host that lacks one
        // fails at attach time rather than later inside initOrRefreshLayout.
        try {
        	mOnSubscriptionSelectedListener = (OnSubscriptionSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName()+ " must implement " + OnSubscriptionSelectedListener.class.getName());
        }
        
        try {
        	mOnCreateSubscriptionListListener = (OnCreateSubscriptionListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName()+ " must implement " + OnCreateSubscriptionListListener.class.getName());
        }
        
        try {
        	mOnCreateActiveSubscriptionListListener = (OnCreateActiveSubscriptionListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName()+ " must implement " + OnCreateActiveSubscriptionListListener.class.getName());
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);
        
        log.debug("onCreate");
        
        // A retained fragment is not recreated on configuration changes, so onCreate and the
        // initial build do not run again on rotation.
        setRetainInstance(true);
        
        addPreferencesFromResource(R.xml.subscriptions);
        // findPreference returns null when the key is absent from the XML, and the listener call
        // below would then throw.
        subscriptionPrefCategory = (PreferenceCategory) findPreference("subscriptionList");
        restorePurchasesPreference = findPreference("prefRestorePurchases");
 
        activeSubscriptionPrefCategory = (PreferenceCategory) findPreference("activeSubscriptionList");
        
        // The steps nest: the catalog fetch starts only when restore completes, and the dialog
        // closes and the layout rebuilds only when the fetch completes.
        restorePurchasesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				showWaitDialog(getActivity(), false);
				VPApplication.getInstance().getPurchaseManager().restoreTransactions(new OnRestoreTransactionComplete() {
					
					public void onRestoreTransactionComplete() {
						VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {
							
							public void onFetchComplete(ICatalog catalog, DownloadResult result) {
								log.debug("onFetchComplete");
								dismissWaitDialog();
								// Runs whatever the DownloadResult is, so the screen is rebuilt
								// from the host's lists even after a failed fetch.
								initOrRefreshLayout();
							}
						});
					}
				});
				// True marks the click as handled.
				return true;
			}
		});
        
        // First build; later rebuilds come only from the restore flow.
        initOrRefreshLayout();    	 	    
    }
    
    /**
     * (Re)Initialise the layout by first fetching the subscriptions
     * using the callback method. Afterwards the list {@code subscriptionList}
     * is created.
     * Afterwards fetch the list of active subscriptions and create the corresponding
     * list {@code activeSubscriptionList}.
     * After lists are created the pref categories for both subscriptions and
     * active subcriptions is created
     */
    protected void initOrRefreshLayout() {
        // Both lists are requested again on each call, so a rebuild reflects whatever the host now
        // returns.
        subscriptionList = mOnCreateSubscriptionListListener.onCreateSubscriptionList();    	
        activeSubscriptionList = mOnCreateActiveSubscriptionListListener.onCreateActiveSubscriptionList();
        
        // clear all entries
        subscriptionPrefCategory.removeAll();
        // Every rebuild creates new Preference objects, so without these removeAll calls each
        // refresh would append a second copy of every entry.
        activeSubscriptionPrefCategory.removeAll();
        
        log.debug("There are " + subscriptionList.size() + " subscriptions");
        
        // The loop variable is final so each click listener captures its own subscription. The key
        // is the SKU, and the summary is the price text returned by the purchase manager.
        for (final ISubscription subscription : subscriptionList) {
        	String subscriptionName = subscription.getName();
        	final String subscriptionPrice = VPApplication.getInstance().getPurchaseManager().getPrice(subscription);
        	log.debug("Subscription: " + subscriptionName + " | sku: " + subscription.getSku() + " | price: " + subscriptionPrice);
        	Preference pref = new Preference(getActivity());
        	pref.setKey(subscription.getSku());
        	pref.setTitle(subscriptionName);
        	pref.setSummary(subscriptionPrice);
           	pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				
				public boolean onPreferenceClick(Preference preference) {
					// The fragment only reports the choice; what happens next is up to the host
					// activity.
					mOnSubscriptionSelectedListener.onSubscriptionSelected(subscription);
					return true;
				}
			});
        	subscriptionPrefCategory.addPreference(pref);
        }
        
        log.debug("There are " + (activeSubscriptionList != null ? activeSubscriptionList.size() : 0) + " active subscriptions");
        // A null list and an empty list both fall through to the placeholder branch.
        if (activeSubscriptionList != null && activeSubscriptionList.size() > 0) {
        	
	        for (ActiveSubscription activeSub : activeSubscriptionList) {
	        	String subscriptionName = VPApplication.getInstance().getUserManager().getSubscriptionName(activeSub);
	        	Preference pref = new Preference(getActivity());
	        	// The "_active" suffix keeps this key distinct from the purchasable entry that
	        	// uses the bare SKU.
	        	pref.setKey(activeSub.getSku() + "_active");
	        	pref.setTitle(subscriptionName);
	        	
	        	// An end date of 0 means the subscription never ends, so no date is shown
	        	if (activeSub.getEndDate() != 0) {
		        	// The end date is read as epoch milliseconds in the default time zone. Day 5
		        	// prints as "05", and MONTH is zero-based, so index 2 picks the third name
		        	// from getMonths(). Year 987 would print as "0987".
		        	Calendar calendar = Calendar.getInstance();
		    		calendar.setTimeInMillis(activeSub.getEndDate()); 
		        	// Day as at least two digits with leading zeros, month name, four-digit year
		    		String endDateString = String.format("%02d %s %04d", 
		    				calendar.get(Calendar.DAY_OF_MONTH),
		    				new DateFormatSymbols(Locale.getDefault()).getMonths()[calendar.get(Calendar.MONTH)],
		    				calendar.get(Calendar.YEAR));
		        	
		        	// The summary is the localized prefix, a space, then the date; entries with an
		        	// end date of 0 get no summary at all.
		        	pref.setSummary(getResources().getString(R.string.subscription_end_at) + " " + endDateString);	
	        	}
	        	
	        	log.debug("add active subscription: " + subscriptionName);
	        	activeSubscriptionPrefCategory.addPreference(pref);
	        }	       
        }
        else {
        	// Placeholder entry when there are no active subscriptions
        	Preference pref = new Preference(getActivity());
        	// The placeholder has no key and no click listener, so clicking it does nothing.
        	pref.setTitle(R.string.no_active_subscriptions);
        	activeSubscriptionPrefCategory.addPreference(pref);
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// getActionBar can return null, for example with a theme that has no action bar, hence the
    	// check.
    	ActionBar actionBar = getActivity().getActionBar();
    	if (actionBar != null) {
    		actionBar.setTitle(R.string.subscriptions);
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onDestroy() {    	
    	super.onDestroy();
    }
		
}
