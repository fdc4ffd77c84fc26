/*
 * Stand-in for the Samsung in-app purchase library (no registry serves it): a completed payment. The
 * stand-in never completes one, so nothing builds it.
 */
package com.sec.android.iap.lib.vo;

public class PurchaseVo {

    private final String itemId;
    private final Double itemPrice;
    private final String jsonString;

    public PurchaseVo(String itemId, Double itemPrice, String jsonString) {
        this.itemId = itemId;
        this.itemPrice = itemPrice;
        this.jsonString = jsonString;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    /** The purchase as the store sent it, the receipt data passed on to the server. */
    public String getJsonString() {
        return jsonString;
    }

    public String dump() {
        return "ItemId: " + itemId + "\nItemPrice: " + itemPrice + "\nJson: " + jsonString;
    }
}
