// Amazon purchasing client stand-in: answers each request later, on the main thread, through the
// observer, from a catalogue that the example or a test fills; unpaid unless a test sets it to pay.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {

	/**
	 * Every response carries this fixed user id, where the Amazon client gives the signed-in
	 * customer's own id.
	 */
	static final String USER_ID = "local-user";
	static final int PAGE_SIZE = 2;

	static BasePurchasingObserver observer;
	static final Map<String, Item> catalogue = new HashMap<String, Item>();
	// Entitled and subscription receipts, oldest first.
	static final List<Receipt> receipts = new ArrayList<Receipt>();
	static boolean paying;
	static int requests;

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	public static void addItem(Item item) {
		catalogue.put(item.getSku(), item);
	}

	public static void setPaying(boolean pay) {
		paying = pay;
	}

	public static String initiateGetUserIdRequest() {
		GetUserIdResponse response = new GetUserIdResponse(newRequestId(), GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID);
		deliver(() -> observer.onGetUserIdResponse(response));
		return response.getRequestId();
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		Map<String, Item> items = new HashMap<String, Item>();
		Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				items.put(sku, catalogue.get(sku));
			}
			else {
				unavailable.add(sku);
			}
		}
		ItemDataResponse response = new ItemDataResponse(newRequestId(), unavailable.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, items, unavailable);
		deliver(() -> observer.onItemDataResponse(response));
		return response.getRequestId();
	}

	public static String initiatePurchaseRequest(String sku) {
		Item item = catalogue.get(sku);
		// No purchase screen appears here: a known SKU fails unless setPaying(true) was called,
		// where the Amazon client lets the user decide.
		PurchaseResponse.PurchaseRequestStatus status = (item == null) ? PurchaseResponse.PurchaseRequestStatus.INVALID_SKU
				: paying ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED;
		Receipt receipt = null;
		if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			receipt = new Receipt(sku, item.getItemType(), UUID.randomUUID().toString(),
					(item.getItemType() == Item.ItemType.SUBSCRIPTION) ? new SubscriptionPeriod(new Date(), null) : null);
			if (item.getItemType() != Item.ItemType.CONSUMABLE) {
				receipts.add(receipt);
			}
		}
		PurchaseResponse response = new PurchaseResponse(newRequestId(), status, USER_ID, receipt);
		deliver(() -> observer.onPurchaseResponse(response));
		return response.getRequestId();
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		int end = Math.min(offset.position() + PAGE_SIZE, receipts.size());
		// Revoked SKUs are always an empty set and the status always SUCCESSFUL, unlike the Amazon
		// client.
		PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(newRequestId(), PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
				USER_ID, new HashSet<Receipt>(receipts.subList(offset.position(), end)), new HashSet<String>(), new Offset(end), end < receipts.size());
		deliver(() -> observer.onPurchaseUpdatesResponse(response));
		return response.getRequestId();
	}

	static String newRequestId() {
		return "request-" + (++requests);
	}

	static void deliver(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
