package com.selsaria.viewerplus.core.user;

/**
 * Notify the customer catalog retrieval success or fail
 */
public interface OnFetchCustomerCatalogEventListener {

    // User catalog has been retrieved successfully
    public void onFetchCustomerCatalogSuccess();
    // User catalog retrieving failed
    public void onFetchCustomerCatalogFail(String message);

}
