/*
 * Shows the credits layout with an Up arrow and reports the credits section to the app's tracker
 * each time the activity is created; Up closes it, and other menu items get the default handling.
 */
package com.selsaria.viewerplus.application.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * Credits screen opened from the settings; finishes on Up.
 */
public class VPCreditsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits);

		// getActionBar returns null when the theme has no action bar, so the Up arrow is set only
		// when one exists.
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		VPApplication.getInstance().getVPTracker2()
				.trackAppSectionOpen(VPAppSection.CREDITS);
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
