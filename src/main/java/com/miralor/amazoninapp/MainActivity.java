/*
 * Hosting activity for Amazon in-app purchasing. On start it creates the shared PurchasingObserver
 * and registers it with PurchasingManager, and on each resume it asks for the user id. Its public
 * methods start requests and return the request ids PurchasingManager hands back, and the
 * responses arrive later at the observer. SKUs for an item data request are collected one at a
 * time and then sent as one batch.
 */
package com.miralor.amazoninapp;

import android.os.Bundle;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.HashMap;
import java.util.HashSet;

public class MainActivity extends LoaderActivity {

	protected PurchasingObserver purchasingObserver;
	protected HashSet<String> skus;
	protected HashMap<String, Offset> offsetMap;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Create an instance of the purchasing observer.
    	PurchasingObserver.init(getApplicationContext());
    	purchasingObserver = PurchasingObserver.getInstance();
        
        // Register our purchasing observer.
        PurchasingManager.registerObserver(purchasingObserver);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Issues a new user id request on every resume, not only the first.
    	PurchasingManager.initiateGetUserIdRequest();
    }
    
    public PurchasingObserver getPurchasingObserver() {
    	return purchasingObserver;
    }
    
    public String initiateGetUserIdRequest() {
    	return PurchasingManager.initiateGetUserIdRequest();
    }
    
    public String initiatePurchasesUpdateRequest() {
    	// Always starts from Offset.BEGINNING, so the observer receives the full purchase history
    	// over its paged responses.
    	return PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
    }
    
    /**
     * Builds the pending batch. The set drops duplicate SKUs, and a null SKU throws before
     * anything is added.
     */
    public void addSkuToItemDataRequest(String sku) {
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
    
    public String initiateItemDataRequest() {
    	String requestId = "";
    	
    	// When no SKU was added since the last request, nothing is sent and the id is empty; after
    	// sending, the batch is cleared so the next request starts fresh.
    	if (skus != null) {
    		requestId = PurchasingManager.initiateItemDataRequest(skus);
    		skus = null;
    	}
    	
    	return requestId;
    }
    
    public String initiatePurchaseRequest(String sku) {
    	if (sku != null) {    		
    		return PurchasingManager.initiatePurchaseRequest(sku);
    	}
    	else {
    		throw new NullPointerException("Can't make purchase request with null sku");
    	}
    }
}
