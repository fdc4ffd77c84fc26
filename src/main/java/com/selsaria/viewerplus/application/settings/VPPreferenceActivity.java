/*
 * Builds the settings screen at run time. It asks the application's class loader for the settings
 * fragment class, creates it by reflection and places it in the activity's content area, falling
 * back to VPPreferenceFragment when that fails. It then enables the Up arrow and reports the
 * settings section to the tracker.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * Settings screen: hosts the settings fragment chosen by the class loader and finishes on Up.
 */
public class VPPreferenceActivity extends Activity {

	private static final Logger log = LoggerFactory.getLogger(VPPreferenceActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.debug("onCreate VPPreferenceActivity");

		Fragment fragment;
		// Catching any Exception covers every failure: a null class, a class without a public
		// no-argument constructor, or one that is not a Fragment. In each case the screen still
		// gets the default fragment.
		try {
			fragment = (Fragment) VPApplication.getInstance().getVPClassLoader().getSettingsFragmentClass().newInstance();
		} catch (Exception e) {
			log.error("Cannot create the settings fragment: " + e.getMessage());
			fragment = new VPPreferenceFragment();
		}
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment)
				.commit();

		getActionBar().setDisplayHomeAsUpEnabled(true);

		VPApplication.getInstance().getVPTracker2()
				.trackAppSectionOpen(VPAppSection.SETTINGS);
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
}
