/*
 * Stand-in for the Samsung in-app purchase library (no registry serves it): one item on sale; type
 * "02" is a subscription. The stand-in item list is empty.
 */
package com.sec.android.iap.lib.vo;

public class ItemVo {

    private final String itemId;
    private final String type;
    private final String itemPriceString;
    private final String jsonString;

    public ItemVo(String itemId, String type, String itemPriceString, String jsonString) {
        this.itemId = itemId;
        this.type = type;
        this.itemPriceString = itemPriceString;
        this.jsonString = jsonString;
    }

    public String getItemId() {
        return itemId;
    }

    public String getType() {
        return type;
    }

    /** The price formatted with its currency, as shown to the user. */
    public String getItemPriceString() {
        return itemPriceString;
    }

    public String getJsonString() {
        return jsonString;
    }
}
