package com.selsaria.viewerplus.hearstcommons;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;
import com.selsaria.viewerplus.core.user.VPElnefenUserManager;

public class VPElnefenApplication extends VPApplication {

	/**
	 * Supplies the user manager the base application will use, here a VPElnefenUserManager bound to
	 * this application.
	 */
	@Override
	protected AbstractVPUserManager initUserManager() {
		return new VPElnefenUserManager(this);
	}

}
