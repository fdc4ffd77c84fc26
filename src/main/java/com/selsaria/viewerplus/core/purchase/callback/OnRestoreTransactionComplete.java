/*
 * Argument-free callback signalled when a transaction restore completes.
 */
package com.selsaria.viewerplus.core.purchase.callback;

public interface OnRestoreTransactionComplete {
	public void onRestoreTransactionComplete();
}
