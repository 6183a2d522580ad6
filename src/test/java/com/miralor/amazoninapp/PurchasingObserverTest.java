/*
 * Tests the amazoninapp bridge: its MainActivity registers a PurchasingObserver, which turns each
 * PurchasingManager response into a PurchasingEvent holding a type ordinal, a request id and JSON,
 * queued until polled. Each test resets the observer singleton, stocks three items of the three
 * item types, builds the activity, and first takes the user id event that startup produces. The
 * tests then check the JSON of item data, purchase and purchase-update answers, including
 * unavailable SKUs, failed and paid purchases, paging, and subscription dates.
 */
package com.miralor.amazoninapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchasingObserverTest {

	MainActivity activity;
	PurchasingObserver observer;
	JSONObject userId;

	@Before
	public void setUp() throws Exception {
		// Each test starts with a new observer, as a new process would.
		Field instance = PurchasingObserver.class.getDeclaredField("instance");
		// Clears the static singleton so no events from an earlier test remain in the queue.
		instance.setAccessible(true);
		instance.set(null, null);
		// Purchases fail until a test turns paying on.
		PurchasingManager.setPaying(false);
		PurchasingManager.addItem(new Item("apple", Item.ItemType.CONSUMABLE, "$0.99", "Apple", "", ""));
		PurchasingManager.addItem(new Item("sword", Item.ItemType.ENTITLED, "$1.99", "Sword", "", ""));
		PurchasingManager.addItem(new Item("magazine", Item.ItemType.SUBSCRIPTION, "$2.99", "Magazine", "", ""));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		observer = PurchasingObserver.getInstance();
		// Taking the startup user id event leaves the queue empty for each test.
		userId = answer(null, PurchasingEventType.USER_ID);
	}

	/** Polls the answer to the request that returned requestId, or to any request when it is null. */
	JSONObject answer(String requestId, PurchasingEventType type) throws Exception {
		// Responses are posted to the main looper and only queued once it runs.
		shadowOf(Looper.getMainLooper()).idle();
		PurchasingEvent event = observer.pollEvents();
		// The event carries its type as an int, so it is compared with the ordinal.
		assertEquals(type.ordinal(), event.type);
		if (requestId != null) {
			assertEquals(requestId, event.requestId);
		}
		return new JSONObject(event.jsonData);
	}

	@Test
	public void startRegistersTheObserverAndResumeAsksForTheUserId() throws Exception {
		assertSame(observer, activity.getPurchasingObserver());
		assertEquals("local-user", userId.getString("user_id"));
		// Startup produced exactly one event.
		assertNull(observer.pollEvents());
	}

	@Test
	public void itemDataGivesKnownItemsAndUnavailableSkusAndNeedsSkus() throws Exception {
		activity.addSkuToItemDataRequest("apple");
		activity.addSkuToItemDataRequest("unknown");
		JSONObject data = answer(activity.initiateItemDataRequest(), PurchasingEventType.ITEM_DATA);
		// A second initiate with no SKUs added returns an empty id.
		assertEquals("", activity.initiateItemDataRequest());
		assertEquals("SUCCESSFUL_WITH_UNAVAILABLE_SKUS", data.getString("status"));
		assertEquals("$0.99", data.getJSONObject("items").getJSONObject("apple").getString("price"));
		// The unknown SKU is listed as unavailable, and the status says so.
		assertEquals("[\"unknown\"]", data.getString("unavailable"));

		PurchasingManagerHelper.addSkuToItemDataRequest("sword");
		data = answer(PurchasingManagerHelper.initiateItemDataRequest(), PurchasingEventType.ITEM_DATA);
		assertEquals("", PurchasingManagerHelper.initiateItemDataRequest());
		assertEquals("Sword", data.getJSONObject("items").getJSONObject("sword").getString("title"));
		// With every SKU known, the unavailable list is empty but still present.
		assertEquals("[]", data.getString("unavailable"));
		// The requests without SKUs sent nothing.
		shadowOf(Looper.getMainLooper()).idle();
		// The empty requests queued nothing.
		assertNull(observer.pollEvents());
		// A null SKU throws when added, and when a purchase is started through the helper.
		assertThrows(NullPointerException.class, () -> activity.addSkuToItemDataRequest(null));
		assertThrows(NullPointerException.class, () -> PurchasingManagerHelper.initiatePurchaseRequest(null));
	}

	@Test
	public void purchaseGivesAReceiptOnlyWhenPaid() throws Exception {
		JSONObject purchase = answer(activity.initiatePurchaseRequest("sword"), PurchasingEventType.PURCHASE);
		assertEquals("FAILED", purchase.getString("status"));
		// A failed purchase has no receipt key at all.
		assertFalse(purchase.has("receipt"));

		PurchasingManager.setPaying(true);
		purchase = answer(PurchasingManagerHelper.initiatePurchaseRequest("sword"), PurchasingEventType.PURCHASE);
		assertEquals("SUCCESSFUL", purchase.getString("status"));
		// The receipt carries the item's type, here ENTITLED for the sword.
		assertEquals("ENTITLED", purchase.getJSONObject("receipt").getString("item_type"));
	}

	@Test
	public void purchaseUpdatesPageThroughAllReceiptsIntoOneEvent() throws Exception {
		PurchasingManager.setPaying(true);
		Set<String> tokens = new HashSet<String>();
		// Sword is bought twice, so the set holds each purchase's distinct token.
		for (String sku : new String[] {"sword", "magazine", "sword"}) {
			tokens.add(answer(activity.initiatePurchaseRequest(sku), PurchasingEventType.PURCHASE).getJSONObject("receipt").getString("purchase_token"));
		}

		String receipts = answer(activity.initiatePurchasesUpdateRequest(), PurchasingEventType.PURCHASES_UPDATE).getString("receipts");
		// All pages of receipts arrive as one event, with none left over.
		assertNull(observer.pollEvents());
		for (String token : tokens) {
			assertTrue(receipts.contains(token));
		}
		// The magazine subscription is open: it starts and has no end.
		assertTrue(receipts.contains("sub_starts_utc"));
		// An open subscription has a start but no end key.
		assertFalse(receipts.contains("sub_ends_utc"));
	}

	@Test
	public void updatesLeaveOutEmptyListsAndGiveEndedSubscriptionDates() throws Exception {
		// Empty receipt and revoked sets leave their keys out of the JSON.
		observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("r1", PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, "u",
				Collections.emptySet(), Collections.emptySet(), Offset.BEGINNING, false));
		JSONObject updates = answer("r1", PurchasingEventType.PURCHASES_UPDATE);
		assertFalse(updates.has("receipts"));
		assertFalse(updates.has("revoked_skus"));

		// The period runs from Date(1000) to Date(2000), millisecond values.
		Receipt ended = new Receipt("magazine", Item.ItemType.SUBSCRIPTION, "t1", new SubscriptionPeriod(new Date(1000), new Date(2000)));
		observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("r2", PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, "u",
				Collections.singleton(ended), Collections.singleton("sword"), Offset.BEGINNING, false));
		updates = answer("r2", PurchasingEventType.PURCHASES_UPDATE);
		// The end comes out as the same millisecond value, 2000.
		assertEquals(2000, updates.getJSONArray("receipts").getJSONObject(0).getLong("sub_ends_utc"));
		// Revoked SKUs are given as a JSON array of names.
		assertEquals("[\"sword\"]", updates.getString("revoked_skus"));
	}
}
