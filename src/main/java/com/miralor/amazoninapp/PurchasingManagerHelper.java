/*
 * Static forms of MainActivity's request methods that need no activity instance. One static SKU
 * set collects SKUs until initiateItemDataRequest sends and clears it, and the other methods call
 * PurchasingManager directly and return its request id.
 */
package com.miralor.amazoninapp;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.HashSet;

public class PurchasingManagerHelper {

	private static HashSet<String> skus;
	    
    public static String initiatePurchasesUpdateRequest() {
    	return PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }
    
    /**
     * A null SKU throws; duplicate SKUs collapse in the set.
     */
    public static void addSkuToItemDataRequest(String sku) {
    	if (skus == null) {
    		skus = new HashSet<String>();
    	}
    	
    	if (sku != null) {
    		skus.add(sku);
    	}
    	else {
    		throw new NullPointerException("Can't add null sku to request.");
    	}
    }
    
    public static String initiateItemDataRequest() {
    	String requestId = "";
    	
    	// With nothing queued, no request is sent and the returned id is empty.
    	if (skus != null) {
    		requestId = PurchasingManager.initiateItemDataRequest(skus);
    		skus = null;
    	}
    	
    	return requestId;
    }
    
    public static String initiatePurchaseRequest(String sku) {
    	if (sku != null) {    		
    		return PurchasingManager.initiatePurchaseRequest(sku);
    	}
    	else {
    		throw new NullPointerException("Can't make purchase request with null sku");
    	}
    }
}
