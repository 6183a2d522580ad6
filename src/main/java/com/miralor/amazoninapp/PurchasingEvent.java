/*
 * Holds one queued response: its request id, its JSON text and its type stored as an ordinal, for
 * example ITEM_DATA as 1.
 */
package com.miralor.amazoninapp;

public class PurchasingEvent {
	
	public String requestId;
	public String jsonData;
	public int type;
	
	public PurchasingEvent(PurchasingEventType type, String requestId, String jsonData) {
		
		this.type = type.ordinal();
		this.requestId = requestId;
		this.jsonData = jsonData;
	}
}
