/*
 * Callback for the outcome of a user password change.
 */
package com.selsaria.viewerplus.core.user;

public interface OnEditUserPasswordEventListener {

	public void onEditPasswordSuccess();
	public void onEditPasswordFail(String response);
}
