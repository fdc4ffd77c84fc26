/*
 * Loads the login fragment class from the application's class loader by reflection, falling back
 * to VPLoginFragment when it cannot be created, and shows it with the Up arrow enabled. The
 * fragment reports success through the OnLoginSuccess callback that this activity implements.
 * Leaving by Up finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * Hosts the login fragment chosen by the class loader; a successful login ends it with
 * RESULT_OK.
 */
public class VPLoginActivity extends Activity implements VPLoginFragment.OnLoginSuccess {

	private static final Logger log = LoggerFactory.getLogger(VPLoginActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate VPLoginActivity");

		Fragment fragment;
		try {
			fragment = (Fragment) VPApplication.getInstance().getVPClassLoader().getLoginFragmentClass().newInstance();
		} catch (Exception e) {
			log.error("Cannot create the login fragment: " + e.getMessage());
			fragment = new VPLoginFragment();
		}
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment)
				.commit();

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLoginSuccess() {
		setResult(RESULT_OK);
		finish();
	}
}
