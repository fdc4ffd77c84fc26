/*
 * Shows the account screen: the username, the active subscriptions with their end dates, and a
 * logout entry. onAttach casts the host to OnLogoutAction and to the active-subscription provider,
 * and onCreate depends on both. onCreate fetches the list once, builds the entries from
 * R.xml.user_account, and removes the subscription category when there is nothing to show. Logout
 * first calls the user manager, then hands control to the host.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class VPUserAccountFragment extends PreferenceFragment {
    
    private static final Logger log = LoggerFactory.getLogger(VPUserAccountFragment.class);

    /**
     * Filled once in onCreate and never refreshed while the fragment lives.
     */
    private List<ActiveSubscription> activeSubscriptionList;
    private OnLogoutAction mOnLogoutActionListener;
    private VPSubscriptionFragment.OnCreateActiveSubscriptionListListener mOnCreateActiveSubscriptionListListener;
    /**
     * Set in onCreate; protected, so subclasses can reach it, for example from an override of
     * logoutAction.
     */
    protected AbstractVPUserManager userManager;

    public interface OnLogoutAction {
        public void onLogoutAction();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	mOnLogoutActionListener = (OnLogoutAction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName()+ " must implement " + OnLogoutAction.class.getName());
        }
        
        try {
        	// This second cast uses getActivity() rather than the activity parameter, and rethrows
        	// with the interface name on failure.
        	mOnCreateActiveSubscriptionListListener = (VPSubscriptionFragment.OnCreateActiveSubscriptionListListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName()+ " must implement " + VPSubscriptionFragment.OnCreateActiveSubscriptionListListener.class.getName());
        }
        
    }

 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.userManager = VPApplication.getInstance().getUserManager();
        
        setRetainInstance(true);
        
        // Relies on onAttach having set the listener.
        activeSubscriptionList = mOnCreateActiveSubscriptionListListener.onCreateActiveSubscriptionList();

        addPreferencesFromResource(R.xml.user_account);

        Preference prefLogout = findPreference("prefLogout");
        // Returning false leaves the click unconsumed, so default preference handling still runs
        // after logoutAction.
        prefLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				logoutAction();
				return false;
			}
		});

        PreferenceCategory activeSubscriptionPrefCategory = (PreferenceCategory) findPreference("activeSubscriptionList");

        
        // Unlike the subscription screen, a null or empty list removes the whole category instead
        // of adding a placeholder.
        if (activeSubscriptionList != null && activeSubscriptionList.size() > 0) {
	        for (ActiveSubscription activeSub : activeSubscriptionList) {
	            String subscriptionName = userManager.getSubscriptionName(activeSub);
	            Preference pref = new Preference(getActivity());
	            // The key uses the same "_active" suffix as the subscription screen's active
	            // entries.
	            pref.setKey(activeSub.getSku() + "_active");
	            pref.setTitle(subscriptionName);
	            
	        	// An end date of 0 means the subscription never ends, so no date is shown
	        	if (activeSub.getEndDate() != 0) {
	        	// Same format as the subscription screen: a two-digit day, the month name from the
	        	// zero-based MONTH index, and a four-digit year.
	        	Calendar calendar = Calendar.getInstance();
	    		calendar.setTimeInMillis(activeSub.getEndDate()); 
	        	// Day as at least two digits with leading zeros, month name, four-digit year
	    		String endDateString = String.format("%02d %s %04d", 
	    				calendar.get(Calendar.DAY_OF_MONTH),
	    				new DateFormatSymbols(Locale.getDefault()).getMonths()[calendar.get(Calendar.MONTH)],
	    				calendar.get(Calendar.YEAR));
	            
	        	pref.setSummary(getResources().getString(R.string.subscription_end_at) + " " + endDateString);
	        	}
	            activeSubscriptionPrefCategory.addPreference(pref);
	        }
        }
        else {
        	getPreferenceScreen().removePreference(activeSubscriptionPrefCategory);
        }
        
    	Preference prefUsername = findPreference("prefUsername");
    	// getUser() must return a user here, since its result is dereferenced directly.
    	prefUsername.setTitle(userManager.getUser().getUsername());
    	// Disabled and unselectable, so the username shows as a plain label.
    	prefUsername.setEnabled(false);
    	prefUsername.setSelectable(false);
        
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	ActionBar actionBar = getActivity().getActionBar();
    	if (actionBar != null) {
    		actionBar.setTitle(R.string.account);
    	}    	
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    protected void logoutAction() {
    	log.debug("logout");
        // The user manager logs out before the host's onLogoutAction runs, so the host's cache
        // deletion and catalog fetch happen after that logout.
        userManager.logout();
        mOnLogoutActionListener.onLogoutAction();
    }


    
}
