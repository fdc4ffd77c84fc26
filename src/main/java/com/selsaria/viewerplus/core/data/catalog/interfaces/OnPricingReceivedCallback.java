/*
 * Callback receiving pricing as a map of string keys to string values.
 */
package com.selsaria.viewerplus.core.data.catalog.interfaces;

import java.util.Map;

public interface OnPricingReceivedCallback {
    void onPricingReceived(Map<String, String> purchasesPricing);
}
