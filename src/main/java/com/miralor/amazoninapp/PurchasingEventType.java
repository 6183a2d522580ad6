/*
 * Kinds of queued responses; PurchasingEvent stores their ordinals, so this order fixes their
 * numbers 0 to 3.
 */
package com.miralor.amazoninapp;

public enum PurchasingEventType {
	USER_ID,
	ITEM_DATA,
	PURCHASE,
	PURCHASES_UPDATE;
}
