/*
 * Stand-in for the Amazon in-app purchasing SDK v1 (no registry serves it): the answer to a purchase
 * request; the stand-in never carries a receipt.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
    }

    private final PurchaseRequestStatus status;
    private final String userId;

    PurchaseResponse(PurchaseRequestStatus status, String userId) {
        this.status = status;
        this.userId = userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public Receipt getReceipt() {
        return null;
    }
}
