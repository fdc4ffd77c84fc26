package com.selsaria.viewerplus.hearstcommons.settings.user;

import android.app.Fragment;

import com.selsaria.viewerplus.application.settings.user.VPUserAccountActivity;

/**
 * User account screen whose main fragment is the VPElnefenUserAccountFragment subclass instead of
 * the base one.
 */
public class VPElnefenUserAccountActivity extends VPUserAccountActivity {
	@Override
	protected Fragment onCreateMainFragment() {
		return new VPElnefenUserAccountFragment();
	}

}
