/*
 * Receives Amazon purchasing responses as a single registered observer and turns each into a
 * PurchasingEvent holding a JSON string. These events are queued for callers to take one at a time
 * through pollEvents. User id, item data and purchase responses each queue one event right away.
 * Purchase update responses arrive in pages: revoked SKUs and receipts are collected across pages,
 * the next page is requested from the returned offset, and after the last page one event is queued
 * under the first page's request id. The event list, the revoked SKU set and the receipt set are
 * each guarded by synchronizing on that object.
 */
package com.miralor.amazoninapp;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasingObserver extends BasePurchasingObserver {
	
	/**
	 * Set by the constructor. init creates it only on the first call, so later calls with another
	 * context reuse the first observer.
	 */
	private static PurchasingObserver instance;
	
	/**
	 * FIFO queue shared by the response callbacks and pollEvents; every access locks the list
	 * itself.
	 */
	private LinkedList<PurchasingEvent> events = new LinkedList<PurchasingEvent>();
	/**
	 * These sets collect entries from every update page and are never cleared, so each
	 * PURCHASES_UPDATE event also lists entries from earlier update rounds.
	 */
	private Set<String> revokedSkus = new HashSet<String>();
	private Set<Receipt> receipts = new HashSet<Receipt>();
	/**
	 * Request id of the first page in the current update round; it is cleared after that round's
	 * event is queued.
	 */
	private String updatesRequestId;
	
	public static PurchasingObserver getInstance() {
		return instance;
	}
	
	/**
	 * Registers the new observer with PurchasingManager once, when it is first created.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new PurchasingObserver(context);
			PurchasingManager.registerObserver(instance);
		}
	}
	
	private PurchasingObserver(Context context) {
		super(context);
		instance = this;
	}
	
	/**
	 * Get next available event at the front of the queue. Removes the
	 * newly returned event from the queue.
	 * 
	 * If no event is available, returns null
	 */
	public PurchasingEvent pollEvents() {
		// Locks the same list the callbacks add to, so polling and adding never overlap.
		synchronized (events) {
			return events.poll();
		}
	}
	
    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
        super.onGetUserIdResponse(getUserIdResponse);
        
        JSONObject result = new JSONObject();
        // A JSON failure is only printed, and the event is still queued with whatever fields were
        // set.
        try {
            result.put("status", getUserIdResponse.getUserIdRequestStatus());
            result.put("user_id", getUserIdResponse.getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        synchronized (events) {
        	events.add(new PurchasingEvent(PurchasingEventType.USER_ID, getUserIdResponse.getRequestId(), result.toString()));
        }
    }
    
    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        super.onItemDataResponse(itemDataResponse);
        
        JSONObject result = new JSONObject();
        
        try	{
        	result.put("status", itemDataResponse.getItemDataRequestStatus());
        }
        catch (JSONException e) {
			e.printStackTrace();
		}
        
        // items maps each SKU to its makeJsonItemData object, and unavailable lists the SKUs the
        // store could not return.
        JSONObject items = new JSONObject();
        
        try {
	        Map<String, Item> itemData = itemDataResponse.getItemData();

			for (String sku : itemData.keySet()) {
	            items.put(sku, makeJsonItemData(itemData.get(sku)));
	        }
        } catch (JSONException e) {
			e.printStackTrace();
		}
        
        JSONArray unavailable = new JSONArray();
        
        for (String sku : itemDataResponse.getUnavailableSkus()) {
        	unavailable.put(sku);
        }
        
        try {
			result.put("items", items);
			result.put("unavailable", unavailable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        synchronized (events) {
        	events.add(new PurchasingEvent(PurchasingEventType.ITEM_DATA, itemDataResponse.getRequestId(), result.toString()));
        }
    }
    
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        super.onPurchaseResponse(purchaseResponse);
        
        JSONObject result = new JSONObject();
        
        try {
			result.put("status", purchaseResponse.getPurchaseRequestStatus());
			result.put("user_id", purchaseResponse.getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        Receipt receipt = purchaseResponse.getReceipt();
        
        // The receipt key is added only when the response carries a receipt.
        if (receipt != null) {
        	try {
				result.put("receipt", makeJsonReceipt(receipt));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        synchronized (events) {
        	events.add(new PurchasingEvent(PurchasingEventType.PURCHASE, purchaseResponse.getRequestId(), result.toString()));
        }
    }
    
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        super.onPurchaseUpdatesResponse(purchaseUpdatesResponse);
        
        // Only the first page of a round sets the id, so the final event carries the id of the
        // request that began the round.
        if (updatesRequestId == null) {
        	updatesRequestId = purchaseUpdatesResponse.getRequestId();
        }
        
        synchronized (revokedSkus) {
        	for (String sku : purchaseUpdatesResponse.getRevokedSkus()) {
        		revokedSkus.add(sku);
        	}
        }

        synchronized (receipts) {
        	for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
        		receipts.add(receipt);
        	}
        }

        // Further pages are fetched from the returned offset; only the final page queues an event,
        // under the first page's request id.
        if (purchaseUpdatesResponse.isMore()) {
        	// The follow-up request's own id is not kept; the round keeps reporting under
        	// updatesRequestId.
        	PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdatesResponse.getOffset());
        }
        else {

            JSONObject result = new JSONObject();
            
            JSONArray revoked = new JSONArray();
            
            synchronized (revokedSkus) {
            	for (String sku : revokedSkus) {
            		revoked.put(sku);
            	}
            }
            
            JSONArray receiptArray = new JSONArray();
            
            synchronized (receipts) {
	            for (Receipt receipt : receipts) {
	            	receiptArray.put(makeJsonReceipt(receipt));
	            }
            }
            
            try {
				result.put("status", purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
				result.put("user_id", purchaseUpdatesResponse.getUserId());
				
				// revoked_skus and receipts appear only when non-empty, so consumers must treat a
				// missing key as empty.
				if (revoked.length() > 0) {
					result.put("revoked_skus", revoked);
				}
				
				if (receiptArray.length() > 0) {
					result.put("receipts", receiptArray);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
            synchronized (events) {
            	events.add(new PurchasingEvent(PurchasingEventType.PURCHASES_UPDATE, updatesRequestId, result.toString()));
            }
            // Reset so that the first page of the next round records a fresh id.
            updatesRequestId = null;
        }
    }
    
    /**
     * Every receipt has the keys sku, purchase_token and item_type. Subscriptions add
     * sub_starts_utc and, when an end date is set, sub_ends_utc, both as Date.getTime()
     * milliseconds.
     */
    private JSONObject makeJsonReceipt(Receipt receipt) {
    	JSONObject result = new JSONObject();
    	
        try {
        	result.put("sku", receipt.getSku());
    		result.put("purchase_token", receipt.getPurchaseToken());
    		result.put("item_type", receipt.getItemType().toString());
    		
    		switch(receipt.getItemType()) {
    		
    		case SUBSCRIPTION:
    			result.put("sub_starts_utc", receipt.getSubscriptionPeriod().getStartDate().getTime());
    			
    			if (receipt.getSubscriptionPeriod().getEndDate() != null) {
    				result.put("sub_ends_utc", receipt.getSubscriptionPeriod().getEndDate().getTime());
    			}
    			break;
    		
    		// Entitled and consumable receipts carry only the common keys.
    		case ENTITLED:
    			break;
    			
    		case CONSUMABLE:
    			break;
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return result;
    }
    
    /**
     * Item fields use camelCase keys, unlike the snake_case keys in receipts.
     */
    private JSONObject makeJsonItemData(Item item) {
    	
    	JSONObject result = new JSONObject();
    	
    	try {
			result.put("price", item.getPrice());
	    	result.put("itemType", item.getItemType());
	    	result.put("title", item.getTitle());
	    	result.put("description", item.getDescription());
	    	result.put("smallIconUrl", item.getSmallIconUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return result;
    }
}
