package com.miralor.androidmarketbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one SKU, read from the billing service's JSON.
 */
public class SkuDetails {

    String mSku;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        // A missing productId gives an empty SKU; only malformed JSON throws.
        mSku = new JSONObject(mJson).optString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String toString() {
        return mJson;
    }
}
