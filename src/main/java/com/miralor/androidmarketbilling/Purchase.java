/*
 * Parses one purchase's JSON into its SKU, developer payload and token, and keeps the string
 * itself so that toString returns exactly the signed data.
 */
package com.miralor.androidmarketbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the billing service's purchase JSON.
 */
public class Purchase {

    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        // optString gives an empty string for a missing key, so absent fields never throw, and
        // only unparsable JSON does.
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String toString() {
        return mOriginalJson;
    }
}
