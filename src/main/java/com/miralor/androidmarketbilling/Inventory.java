package com.miralor.androidmarketbilling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the details of the SKUs asked for.
 */
public class Inventory {

    /**
     * Keyed by productId, so a later entry for the same SKU replaces the earlier one.
     */
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    /**
     * Keeps purchases in the order added; keyed by token, so a repeated token replaces the earlier
     * purchase.
     */
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    /** Returns null for a SKU that the store did not return. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // A copy, so changing the list does not change the inventory.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    public void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getToken(), purchase);
    }
}
