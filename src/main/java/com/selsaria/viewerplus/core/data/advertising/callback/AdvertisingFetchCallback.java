/*
 * Receives the outcomes of the two advertising stages, prefetch and fetch.
 */
package com.selsaria.viewerplus.core.data.advertising.callback;

public interface AdvertisingFetchCallback {
    public void onPrefetchComplete(boolean success);
    public void onFetchComplete(boolean cached);
}
