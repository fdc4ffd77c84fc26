/*
 * A user manager that adds three more store names to subscriptionNaming after the base constructor
 * and supplies the key and parsing used for login responses.
 */
package com.selsaria.viewerplus.core.user;

import android.content.Context;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.elnefen.commons.R;

import java.util.HashMap;

public class VPElnefenUserManager extends VPUserManager {

	private static final Logger log = LoggerFactory.getLogger(VPElnefenUserManager.class);

	/**
	 * Both getUserIdKey and handleLoginResponse use this key.
	 */
	protected static final String KEY_SERVER_RESPONSE_USER_ID = "id";

	public VPElnefenUserManager(Context context) {
		super(context);

		subscriptionNaming.put("pressdi", R.string.subscription_pressdi);
		subscriptionNaming.put("altralogica", R.string.subscription_altralogica);
		subscriptionNaming.put("coupon", R.string.subscription_coupon);

		log.info("subscriptionNaming: " + subscriptionNaming);
	}

	@Override
	protected String getUserIdKey() {
		return KEY_SERVER_RESPONSE_USER_ID;
	}

	/**
	 * Builds a VPUser from the response map by casting each value to String. Boolean.parseBoolean
	 * gives true only for "true" in any case, so a missing or null "privacy" or "privacy3rd"
	 * becomes false: a map with just "id" and "username" gives a user with both privacy flags
	 * false.
	 */
	@Override
	protected VPUser handleLoginResponse(HashMap<String, Object> respVariables) {

		String id = (String) respVariables.get(KEY_SERVER_RESPONSE_USER_ID);
		String username = (String) respVariables.get("username");
		boolean privacy = Boolean.parseBoolean((String) respVariables.get("privacy"));
		boolean privacy3rd = Boolean.parseBoolean((String) respVariables.get("privacy3rd"));
		VPUser user = new VPUser();
		user.setId(id);
		user.setUsername(username);
		user.setHasAcceptedPrivacy(privacy);
		user.setHasAcceptedThirdPartyPrivacy(privacy3rd);
		return user;
	}

}
