package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import java.util.List;
import java.util.Map;

/**
 * Stores purchase authorizations from receipt responses, keyed by order id.
 */
public interface IPurchaseDataSource {
    /**
     * saves payload for purchases to database
     *
     * @param purchasePayloads Map containing orderId and payload
     */
    void savePurchaseAuthorizations(Map<String, ReceiptResponse> purchasePayloads);


    /**
     * deletes purchase authorization from database
     *
     * @return number of rows affected
     */
    int deletePurchaseAuthorizations(String authId);


    /**
     * get all Authorization ids from database
     */
    List<String> getAllAuthorizationsIds();

    /**
     * get all Authorizations from database
     */
    Map<String, String> getAllAuthorizations();

    /**
     * get Authorization from database
     */
    String getAuthorizationId(String orderId);
}
