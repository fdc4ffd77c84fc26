/*
 * Stand-in for the Samsung in-app purchase library (no registry serves it): it always answers unpaid.
 * Every payment ends with an error (the user cancelled), the inbox of past purchases is empty and
 * the item list is empty, whatever the mode. Answers reach the listener on the main thread.
 */
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.ArrayList;

public class SamsungIapHelper {

    /** Error code of a payment the user cancelled; 0 means success. */
    private static final int PAYMENT_CANCELED = 1;

    private static SamsungIapHelper instance;

    private final Handler main = new Handler(Looper.getMainLooper());

    private SamsungIapHelper() {
    }

    /** The mode (production or test) changes nothing here. */
    public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
        if (instance == null) {
            instance = new SamsungIapHelper();
        }
        return instance;
    }

    public void startPayment(String itemGroupId, String itemId, boolean showSuccessDialog,
            final OnPaymentListener listener) {
        main.post(new Runnable() {
            public void run() {
                listener.onPayment(new ErrorVo(PAYMENT_CANCELED, "Payment canceled"), null);
            }
        });
    }

    public void getItemInboxList(String itemGroupId, int startNum, int endNum, String startDate, String endDate,
            final OnGetInboxListener listener) {
        main.post(new Runnable() {
            public void run() {
                listener.onGetItemInbox(new ErrorVo(0, ""), new ArrayList<InboxVo>());
            }
        });
    }

    public void getItemList(String itemGroupId, int startNum, int endNum, String itemType, int mode,
            final OnGetItemListener listener) {
        main.post(new Runnable() {
            public void run() {
                listener.onGetItem(new ErrorVo(0, ""), new ArrayList<ItemVo>());
            }
        });
    }
}
