/*
 * Callback for sign-in success with user id, or failure.
 */
package com.selsaria.viewerplus.core.user;

public interface OnSignInEventListener {

	public void onSignInSuccess(String userId);

	public void onSignInFail(String response);
}
