/*
 * Callback for the outcome of a coupon send request.
 */
package com.selsaria.viewerplus.core.user;

public interface OnSendCouponEventListener {

	public void onSendCouponSuccess();
	public void onSendCouponFail(String response);
}
