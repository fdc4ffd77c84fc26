/*
 * Kind of purchasable item, returned by IPurchasableItem.getPurchasableItemType.
 */
package com.selsaria.viewerplus.core.purchase;

public enum PurchasableItemType {
	SUBSCRIPTION, NOT_CONSUMABLE, CONSUMABLE
}
