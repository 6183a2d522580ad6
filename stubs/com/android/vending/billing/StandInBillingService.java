// Stand-in for Google Play's billing service, version 3: answers from a catalogue that the example
// or a test fills; its buy screen answers "canceled" unless a test sets it to pay; signs nothing.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {

    final Context mContext;
    // SKU to its details JSON, and an owned purchase's token to its JSON.
    final Map<String, String> mCatalogue = new HashMap<String, String>();
    final Map<String, String> mOwned = new LinkedHashMap<String, String>();
    boolean mPaying;
    int mOrders;

    public StandInBillingService(Context context) {
        mContext = context;
    }

    public synchronized void addProduct(String sku, String price, String title) {
        mCatalogue.put(sku, new JSONObject(Map.of("productId", sku, "type", "inapp", "price", price, "title", title)).toString());
    }

    public synchronized void setPaying(boolean paying) {
        mPaying = paying;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return (apiVersion == 3 && "inapp".equals(type)) ? 0 : 3;
    }

    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku));
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mCatalogue.containsKey(sku)) {
            return answer(4); // item unavailable
        }
        // The buy screen's answer travels in the intent that the pending intent starts.
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", 1);
        if (mPaying) {
            String token = UUID.randomUUID().toString();
            String purchase = new JSONObject(Map.of("orderId", "order." + mOrders, "productId", sku, "purchaseTime", System.currentTimeMillis(),
                    "purchaseState", 0, "developerPayload", Objects.toString(developerPayload, ""), "purchaseToken", token)).toString();
            // The purchase counts as owned as soon as the buy intent is made, even if its pending
            // intent is never sent; Google Play records it only once the user completes the buy
            // screen.
            mOwned.put(token, purchase);
            // The signature is an empty string, where Google Play sends a signature of the
            // purchase data.
            buyScreen.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "");
        }
        Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, ++mOrders, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** Lists every owned purchase in one page, unsigned. */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(mOwned.size(), "")));
        return answer;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return (mOwned.remove(purchaseToken) != null) ? 0 : 8; // else item not owned
    }

    static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
