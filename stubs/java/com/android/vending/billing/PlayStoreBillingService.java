/*
 * Stand-in for the Play Store app's in-app billing service, written for this project's host
 * (Robolectric has no Play Store): a bound service implementing the AIDL that Checkout 1.2.1
 * bundles, with only the calls Checkout makes for this app. Its catalogue is the Play SKUs and
 * base prices (US dollars) of stubs/backend/products.txt; it holds no purchases and no signing
 * key, and never sells: a buy intent answers BILLING_RESPONSE_RESULT_USER_CANCELED, a purchase
 * the user did not pay.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayStoreBillingService extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The SKU details the store holds, as Play answers them. "stripe" marks the card product (E13), not a Play SKU. */
    static List<JSONObject> catalogue() {
        List<JSONObject> skus = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Path.of("stubs/backend/products.txt"))) {
                String[] f = line.split("\\|", -1);
                if (!f[0].equals("P") || f[4].isEmpty() || f[4].equals("stripe")) {
                    continue;
                }
                double price = Double.parseDouble(f[8]);
                skus.add(new JSONObject().put("productId", f[4]).put("type", "inapp")
                        .put("price", NumberFormat.getCurrencyInstance(Locale.US).format(price))
                        .put("price_amount_micros", Math.round(price * 1_000_000)).put("price_currency_code", "USD")
                        .put("title", f[2]).put("description", f[3]));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("products.txt", e);
        }
        return skus;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return type.equals("inapp") || type.equals("subs") ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            List<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> details = new ArrayList<>();
            for (JSONObject sku : catalogue()) {
                if (sku.optString("type").equals(type) && asked.contains(sku.optString("productId"))) {
                    details.add(sku.toString());
                }
            }
            Bundle b = response(RESULT_OK);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = response(RESULT_OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(RESULT_USER_CANCELED);
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // consumePurchase always answers ITEM_NOT_OWNED here, whatever the token, because this
            // store holds no purchases; Play consumes the owned purchase that the token names.
            return RESULT_ITEM_NOT_OWNED;
        }

        // Not called by Checkout for this app.
        @Override
        public int stub(int apiVersion, String packageName, String type) {
            return RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
            return response(RESULT_BILLING_UNAVAILABLE);
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
            return response(RESULT_BILLING_UNAVAILABLE);
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
            // getPurchaseHistory always answers BILLING_UNAVAILABLE here, whatever the arguments,
            // so the history is never returned, where Play returns the history for the API
            // versions that support the call.
            return response(RESULT_BILLING_UNAVAILABLE);
        }

        @Override
        public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
            // Every type and API version is reported unsupported here, unlike isBillingSupported
            // above and unlike Play, which answers this call as it answers isBillingSupported.
            return RESULT_BILLING_UNAVAILABLE;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
