/*
 * Stand-in for the Samsung in-app purchase library (no registry serves it): one past purchase; type
 * "01" is an item, "02" a subscription. The stand-in inbox is empty.
 */
package com.sec.android.iap.lib.vo;

public class InboxVo {

    private final String itemId;
    private final String type;
    private final Double itemPrice;
    private final String jsonString;

    public InboxVo(String itemId, String type, Double itemPrice, String jsonString) {
        this.itemId = itemId;
        this.type = type;
        this.itemPrice = itemPrice;
        this.jsonString = jsonString;
    }

    public String getItemId() {
        return itemId;
    }

    public String getType() {
        return type;
    }

    public Double getItemPrice() {
        return itemPrice;
    }

    public String getJsonString() {
        return jsonString;
    }

    public String dump() {
        return "ItemId: " + itemId + "\nType: " + type + "\nItemPrice: " + itemPrice + "\nJson: " + jsonString;
    }
}
