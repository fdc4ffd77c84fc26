/*
 * Hosts the user account screen and answers its callbacks. onCreate places the fragment from
 * onCreateMainFragment into the content view. onCreateActiveSubscriptionList filters the catalog
 * manager's active subscriptions by store. On logout, it deletes the cached active-subscription
 * file, fetches the catalog again behind a wait dialog, then finishes with RESULT_OK.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.CatalogFetchCompleteListener;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.ws.ActiveSubscription;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VPUserAccountActivity extends Activity implements VPUserAccountFragment.OnLogoutAction, VPSubscriptionFragment.OnCreateActiveSubscriptionListListener {

    private static Logger log = LoggerFactory.getLogger(VPUserAccountActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
		// android.R.id.content is the window's root container, so the fragment fills the screen.
		getFragmentManager().beginTransaction().replace(android.R.id.content, onCreateMainFragment()).commit();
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
        log.debug("onOptionItemSelected");
        switch (item.getItemId()) {
            // The action bar's up button simply finishes this activity; other items go to the
            // default handling.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }	
	
	public void onLogoutAction() {
		// The file lives under getCacheDir(); deleting it drops the stored active subscriptions,
		// and the boolean result of delete() is ignored.
		final String activeSubscriptionFileCacheName = "activeSubscriptions";
		
		// Remove stored active subscriptions
		File cacheDir = getCacheDir();
		File activeSubscriptionFileCache = new File(cacheDir, activeSubscriptionFileCacheName);
		if (activeSubscriptionFileCache.exists()) {
			activeSubscriptionFileCache.delete();
		}
		
        final VPWaitDialog dialog = new VPWaitDialog(this);
        dialog.show();

        // The dialog stays up until the fetch completes; the activity finishes with RESULT_OK
        // whatever the DownloadResult is.
        VPApplication.getInstance().getCatalogManager().fetchCatalog(new CatalogFetchCompleteListener() {

            @Override
            public void onFetchComplete(ICatalog catalog, final DownloadResult result) {

            	dialog.hide();
                
                // Set as logged out
                setResult(Activity.RESULT_OK);
                finish();
            }
        });		
		
	}
	
	/**
	 * Protected factory method, so a subclass can put a different fragment on screen.
	 */
	protected Fragment onCreateMainFragment() {
		return new VPUserAccountFragment();
	}
	
	/**
	 * Never returns null: a null catalog list yields an empty list. It keeps entries for the
	 * current store and entries for any store outside the four named ones. For example, if the
	 * current store string is "play", a "play" entry is kept, an "amazon" entry is dropped, and an
	 * entry with any other string is kept.
	 */
	public List<ActiveSubscription> onCreateActiveSubscriptionList() {
		List<ActiveSubscription> activeSubs = VPApplication.getInstance().getCatalogManager().getActiveSubscriptions();
		List<ActiveSubscription> filteredActiveSubs = new ArrayList<ActiveSubscription>();
		
		if (activeSubs != null) {
			for (ActiveSubscription activeSub : activeSubs) {
				log.info("active sub type " + activeSub.getStore());
				// Recomputed on each iteration, though the same value is returned every time.
				String currentStore = VPApplication.getInstance().getVPConfiguration().getStore().getWSStoreString();
				// Active subs are filtered based on the store. Active subs for another known store than the
				// current one will NOT be displayed!
				if (activeSub.getStore().equals(currentStore)) {
					filteredActiveSubs.add(activeSub);
				}
				else {
					// Other subs types should not be filtered
					if (!activeSub.getStore().equals("itunes") && 
						!activeSub.getStore().equals("amazon") && 
						!activeSub.getStore().equals("play") &&
						!activeSub.getStore().equals("samsung")) {
						filteredActiveSubs.add(activeSub);
					}
				}
			}
			return filteredActiveSubs;
		}
		return filteredActiveSubs;		
	}
	
}
