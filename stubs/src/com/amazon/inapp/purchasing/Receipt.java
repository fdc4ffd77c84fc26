/*
 * Stand-in for the Amazon in-app purchasing SDK v1 (no registry serves it): proof of one purchase. The
 * stand-in store sells nothing, so nothing builds one.
 */
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String sku;
    private final Item.ItemType itemType;
    private final String purchaseToken;
    private final SubscriptionPeriod subscriptionPeriod;

    Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod) {
        this.sku = sku;
        this.itemType = itemType;
        this.purchaseToken = purchaseToken;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    public Item.ItemType getItemType() {
        return itemType;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Null unless the item is a subscription. */
    public SubscriptionPeriod getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
