/*
 * Newsstand screen with a sign-in action: actionSignIn asks the application-wide user manager
 * whether someone is logged in and, only when nobody is, opens the sign-in activity.
 */
package com.selsaria.viewerplus.hearstcommons;

import android.content.Intent;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.settings.user.VPSignInActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;

public class VPElnefenNewsstandActivity extends VPBaseNewsstandActivity {

	/**
	 * Logger
	 */
	private static Logger log = LoggerFactory
			.getLogger(VPElnefenNewsstandActivity.class);

	public void actionSignIn() {

		log.debug("actionSignIn");
 
		AbstractVPUserManager userManager = VPApplication.getInstance().getUserManager();
		// When a user is already logged in the call does nothing and no screen is shown.
		if(!userManager.isUserLoggedIn()){

			// Display user sign in activity
			Intent intent = new Intent(VPElnefenNewsstandActivity.this, VPSignInActivity.class);
			startActivity(intent);
			
		}
	}
}
