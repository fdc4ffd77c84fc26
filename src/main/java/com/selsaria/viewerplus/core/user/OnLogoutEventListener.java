/*
 * Callback that is run after a successful user logout.
 */
package com.selsaria.viewerplus.core.user;

public interface OnLogoutEventListener {

	void onLogout();
}
