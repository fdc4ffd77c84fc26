/*
 * Callback for the outcome of an external subscription request.
 */
package com.selsaria.viewerplus.core.user;

public interface OnSendExternalSubscriptionEventListener {

	public void onSendExternalSubscriptionSuccess();
	public void onSendExternalSubscriptionFail(String response);
}
