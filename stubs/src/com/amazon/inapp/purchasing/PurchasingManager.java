/*
 * Stand-in for the Amazon in-app purchasing SDK v1 (no registry serves it): it always answers unpaid.
 * It acts as the SDK's sandbox, so registering reports onSdkAvailable(true).
 * The user id request succeeds with a fixed local id; item data lists every SKU as unavailable;
 * every purchase FAILS; purchase updates succeed with no receipts. Answers reach the registered
 * observer on the main thread.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingManager {

    /** The one user of the stand-in store. */
    static final String USER_ID = "local-user";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        MAIN.post(new Runnable() {
            public void run() {
                observer.onSdkAvailable(true);
            }
        });
    }

    public static void initiateGetUserIdRequest() {
        final GetUserIdResponse response = new GetUserIdResponse(
                GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID);
        MAIN.post(new Runnable() {
            public void run() {
                observer.onGetUserIdResponse(response);
            }
        });
    }

    public static void initiateItemDataRequest(Set<String> skus) {
        final ItemDataResponse response = new ItemDataResponse(
                ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
                new HashSet<String>(skus));
        MAIN.post(new Runnable() {
            public void run() {
                observer.onItemDataResponse(response);
            }
        });
    }

    public static void initiatePurchaseRequest(String sku) {
        final PurchaseResponse response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED,
                USER_ID);
        MAIN.post(new Runnable() {
            public void run() {
                observer.onPurchaseResponse(response);
            }
        });
    }

    public static void initiatePurchaseUpdatesRequest(Offset offset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, USER_ID,
                Collections.<String>emptySet(), Collections.<Receipt>emptySet(), offset, false);
        MAIN.post(new Runnable() {
            public void run() {
                observer.onPurchaseUpdatesResponse(response);
            }
        });
    }
}
