/*
 * Hosts VPSubscriptionFragment in the content area and serves as its data source and purchase
 * handler through three listener interfaces. The fragment asks the activity for the purchasable
 * subscriptions and the user's active subscriptions. Both lists are filtered against the store
 * configured for the app. Selecting a subscription starts a purchase through the purchase manager.
 * The purchase flow's activity result is routed back to that manager.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;

import java.util.ArrayList;
import java.util.List;

public class VPSubscriptionActivity extends Activity implements
		VPSubscriptionFragment.OnSubscriptionSelectedListener,
		VPSubscriptionFragment.OnCreateSubscriptionListListener,
		VPSubscriptionFragment.OnCreateActiveSubscriptionListListener {

	private static final Logger log = LoggerFactory
			.getLogger(VPSubscriptionActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		log.debug("onCreate VPSubscriptionActivity");

        // Add the main fragment to the activity
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, onCreateMainFragment())
                .commit();

		// The up arrow this enables is handled in onOptionsItemSelected, which finishes the
		// activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		VPApplication.getInstance().getVPTracker2()
				.trackAppSectionOpen(VPAppSection.SUBSCRIPTIONS);
	}

    /**
     * Called once from onCreate; overriding it changes which fragment fills the content area.
     */
    protected Fragment onCreateMainFragment() {
        return new VPSubscriptionFragment();
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		log.debug("onOptionsItemSelected");

		switch (item.getItemId()) {
		case android.R.id.home:

			// Up navigation closes the whole activity rather than popping fragments.
			finish();

			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Every result is handed on whatever its request code, so the purchase manager must
		// recognise its own code, such as the 1000 used for purchases.
		log.debug("onActivityResult with requestCode %d, resultCode %d",
				requestCode, resultCode);

		// forwarding al purchase manager
		VPApplication
				.getInstance()
				.getPurchaseManager()
				.handleActivityResult(requestCode, resultCode, data);

	}

	// ----- implementing OnSubscriptionSelectedListener interface ---- //
	@Override
	public void onSubscriptionSelected(ISubscription subscription) {
		// 1000 is the request code handed back in onActivityResult
		VPApplication
				.getInstance()
				.getPurchaseManager()
				.purchaseItem(this, subscription, 1000);
	}

	@Override
	public List<ISubscription> onCreateSubscriptionList() {

		// The app id selects which of the catalog's subscriptions belong to this app.
		String appId = VPApplication.getInstance().getVPConfiguration()
				.getAppId();

		List<ISubscription> subscriptionList = VPApplication.getInstance()
				.getCatalogManager().getCatalog()
				.getSubscriptions(appId);
		List<ISubscription> filteredSubs = new ArrayList<ISubscription>();
		for (ISubscription s : subscriptionList) {
			// A subscription is kept only when it is active and its store is "all" or equals the
			// configured store string; with store "play", an active "play" entry is kept and an
			// "amazon" entry is dropped.
			if ((s.getStore().equals("all") || s
					.getStore()
					.equals(VPApplication.getInstance().getVPConfiguration()
							.getStore().getWSStoreString()))
					&& s.isActive()) {
				filteredSubs.add(s);
			}
		}

		return filteredSubs;
	}

	@Override
	public List<ActiveSubscription> onCreateActiveSubscriptionList() {
		List<ActiveSubscription> activeSubs = VPApplication.getInstance()
				.getCatalogManager().getActiveSubscriptions();
		List<ActiveSubscription> filteredActiveSubs = new ArrayList<ActiveSubscription>();
		// A null source list yields an empty list, so the fragment always receives a non-null
		// list.
		if (activeSubs == null)
			return filteredActiveSubs;

		for (ActiveSubscription activeSub : activeSubs) {
			log.info("active sub type " + activeSub.getStore());
			String currentStore = VPApplication.getInstance()
					.getVPConfiguration().getStore().getWSStoreString();
			// With the configured store "play", a "play" subscription is kept, an "itunes" one is
			// dropped, and one from any other store name such as "web" is kept.
			if (activeSub.getStore().equals(currentStore)) {
				filteredActiveSubs.add(activeSub);
			} else if (!activeSub.getStore().equals("itunes")
					&& !activeSub.getStore().equals("amazon")
					&& !activeSub.getStore().equals("play")
					&& !activeSub.getStore().equals("samsung")) {
				// subscriptions not bound to a known app store are kept
				filteredActiveSubs.add(activeSub);
			}
		}

		return filteredActiveSubs;
	}
}
