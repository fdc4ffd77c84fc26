/*
 * Stand-in for the Amazon in-app purchasing SDK v1 (no registry serves it): one page of the user's
 * past purchases.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final PurchaseUpdatesRequestStatus status;
    private final String userId;
    private final Set<String> revokedSkus;
    private final Set<Receipt> receipts;
    private final Offset offset;
    private final boolean more;

    PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, String userId, Set<String> revokedSkus,
            Set<Receipt> receipts, Offset offset, boolean more) {
        this.status = status;
        this.userId = userId;
        this.revokedSkus = revokedSkus;
        this.receipts = receipts;
        this.offset = offset;
        this.more = more;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getRevokedSkus() {
        return revokedSkus;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    /** Where the next page would start. */
    public Offset getOffset() {
        return offset;
    }

    public boolean isMore() {
        return more;
    }
}
