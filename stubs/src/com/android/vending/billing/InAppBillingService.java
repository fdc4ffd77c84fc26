/*
 * Stand-in for Google Play's in-app billing service (no registry serves it): it always answers unpaid.
 * It knows the products listed for the app in the store, with their prices, and answers their details.
 * Billing is supported, but every purchase ends with an error and nothing is owned, unless a test has
 * paid for the sku with payForTest: only then does the purchase of that sku succeed once, and the store
 * owns it from then on. The store's state belongs to one application: each new one starts unpaid.
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    /** The store took no payment. */
    public static final int RESULT_ERROR = 6;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    /** Sku details: a list of JSON objects {productId, type, price, price_amount_micros, price_currency_code}. */
    public static final String DETAILS_LIST = "DETAILS_LIST";
    /** One purchase: a JSON object {orderId, packageName, productId, purchaseTime, purchaseState, purchaseToken}. */
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    private static final String CURRENCY = "EUR";

    /** The products listed in the stand-in store (those of stubs/content/catalog): sku to price in micros. */
    private static final Map<String, Long> LISTED = new LinkedHashMap<String, Long>();
    static {
        LISTED.put("home_2024_02", 2990000L);
        LISTED.put("garden_2024_01", 3490000L);
        LISTED.put("home_monthly", 4990000L);
        LISTED.put("home_yearly", 39990000L);
    }

    private static InAppBillingService instance;

    private final Context context;
    private final Set<String> paidByTest = new HashSet<String>();
    /** Purchases the store owns, by type: sku to purchase data. */
    private final Map<String, Map<String, String>> owned = new LinkedHashMap<String, Map<String, String>>();

    private InAppBillingService(Context context) {
        this.context = context;
    }

    /** The service of the given context's application. */
    public static synchronized InAppBillingService getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new InAppBillingService(app);
        }
        return instance;
    }

    /** Only a test calls this: the next purchase of the sku by the context's application succeeds. */
    public static synchronized void payForTest(Context context, String sku) {
        getInstance(context).paidByTest.add(sku);
    }

    public int isBillingSupported(String packageName, String type) {
        return RESULT_OK;
    }

    /** The details of the listed skus among those asked; skus the store does not list are left out. */
    public Bundle getSkuDetails(String packageName, String type, ArrayList<String> skus) {
        ArrayList<String> details = new ArrayList<String>();
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(CURRENCY));
        for (String sku : skus) {
            Long micros = LISTED.get(sku);
            if (micros == null) {
                continue;
            }
            try {
                // No title or description goes in, unlike Google Play's sku details, which carry
                // both.
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", type)
                        .put("price", format.format(micros / 1000000.0))
                        .put("price_amount_micros", micros.longValue())
                        .put("price_currency_code", CURRENCY)
                        .toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    /**
     * The purchase screen's answer: RESULT_ERROR, or, for a sku a test paid for, RESULT_OK with the
     * purchase data (the stand-in does not sign it).
     */
    public synchronized Bundle purchase(String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!paidByTest.remove(sku)) {
            answer.putInt(RESPONSE_CODE, RESULT_ERROR);
            return answer;
        }
        long now = System.currentTimeMillis();
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", "standin." + now)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", now)
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", "token." + sku + "." + now)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (!owned.containsKey(type)) {
            owned.put(type, new LinkedHashMap<String, String>());
        }
        owned.get(type).put(sku, data);
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putString(INAPP_PURCHASE_DATA, data);
        return answer;
    }

    /** The purchase data of the owned items of the given type. */
    public synchronized Bundle getPurchases(String packageName, String type) {
        ArrayList<String> list = new ArrayList<String>();
        if (owned.containsKey(type)) {
            list.addAll(owned.get(type).values());
        }
        Bundle answer = new Bundle();
        // Only the purchase data list is put in; Google Play's answer also carries the item list,
        // the signature list and a continuation token.
        answer.putInt(RESPONSE_CODE, RESULT_OK);
        answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, list);
        return answer;
    }
}
