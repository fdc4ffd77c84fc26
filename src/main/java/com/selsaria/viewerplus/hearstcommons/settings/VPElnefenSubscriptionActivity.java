package com.selsaria.viewerplus.hearstcommons.settings;

import android.app.Fragment;

import com.selsaria.viewerplus.application.settings.user.VPSubscriptionActivity;

/**
 * Subscriptions screen whose main fragment is VPElnefenSubscriptionsFragment, which adds the coupon
 * and external subscription entries.
 */
public class VPElnefenSubscriptionActivity extends VPSubscriptionActivity {
	/**
	 * The main fragment is the only thing this class changes from VPSubscriptionActivity.
	 */
	@Override
	protected Fragment onCreateMainFragment() {
		return new VPElnefenSubscriptionsFragment();
	}

}
