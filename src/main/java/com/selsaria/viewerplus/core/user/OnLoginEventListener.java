/*
 * Callback for login success, or login failure with a response.
 */
package com.selsaria.viewerplus.core.user;

public interface OnLoginEventListener {

	public void onLoginSuccess();
	public void onLoginFail(String response);
}
