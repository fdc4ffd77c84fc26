/*
 * Stand-in for the Amazon in-app purchasing SDK v1 (no registry serves it): the answer to an item data
 * request; the stand-in has no items, so every asked SKU is unavailable.
 */
package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
    }

    private final ItemDataRequestStatus status;
    private final Set<String> unavailableSkus;

    ItemDataResponse(ItemDataRequestStatus status, Set<String> unavailableSkus) {
        this.status = status;
        this.unavailableSkus = unavailableSkus;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return status;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    public Map<String, Item> getItemData() {
        return new HashMap<String, Item>();
    }
}
