/*
 * Stand-in for the Samsung in-app purchase library (no registry serves it): called with the outcome
 * of a payment; the purchase is null unless the error code is 0.
 */
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {
    void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo);
}
