/*
 * Callback for the outcome of a user account edit.
 */
package com.selsaria.viewerplus.core.user;

public interface OnEditUserAccountEventListener {

	public void onEditAccountSuccess();
	public void onEditAccountFail(String response);
}
