/*
 * Contract for a store item: its type, SKU and receipt type.
 */
package com.selsaria.viewerplus.core.purchase;

import com.selsaria.viewerplus.core.data.ws.Values;

public interface IPurchasableItem {
	public PurchasableItemType getPurchasableItemType();
	public String getSku();
	public Values.ReceiptType getReceiptType();
}
