/*
 * Callback reporting whether purchase manager startup succeeded.
 */
package com.selsaria.viewerplus.core.purchase.callback;

public interface OnPurchaseManagerStartupFinished {
	public void onStartupFinished(boolean success);
}
