/*
 * Holds no state; the constructor accepts a context and does nothing with it.
 */
package com.selsaria.viewerplus.core.purchase.receipts;

import android.content.Context;

public class ReceiptPersister {
	public ReceiptPersister(Context mContext) {
	}
}
