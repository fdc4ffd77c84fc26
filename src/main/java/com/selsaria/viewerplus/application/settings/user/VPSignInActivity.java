/*
 * Always places a new VPSignInFragment in the content area, not a fragment picked by the class
 * loader, and enables the Up arrow. Up finishes the activity; other menu items get the default
 * handling.
 */
package com.selsaria.viewerplus.application.settings.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Hosts the registration form; the fragment finishes this activity once registration succeeds.
 */
public class VPSignInActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new VPSignInFragment())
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
}
