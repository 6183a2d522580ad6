/*
 * Tests the Google Play bridge through NativeSide, which records each callback that the game's
 * native side would get, under Robolectric. A store object bound as the billing service answers
 * every binder call, and the host MainActivity passes buy-screen results on to the helper. Each
 * test initializes through start and waits on the main looper, because the helper's listeners
 * arrive there from its own threads. Beyond the setup, purchase, query and term paths, one test
 * calls the game's listeners directly to exercise what follows a passed signature check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.miralor.androidmarketbilling.IabHelper;
import com.miralor.androidmarketbilling.IabResult;
import com.miralor.androidmarketbilling.Inventory;
import com.miralor.androidmarketbilling.MainActivity;
import com.miralor.androidmarketbilling.Purchase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidMarketBillingTest {

    Application app = RuntimeEnvironment.getApplication();
    StandInBillingService store = new StandInBillingService(app);
    NativeSide game = new NativeSide();
    MainActivity activity;

    @Before
    public void setUp() {
        // Only gold is known to the store, so unknown below gets no product.
        store.addProduct("gold", "$0.99", "Gold");
        // The bind intent for com.android.vending resolves to the store, so startSetup's bind
        // succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
        // Set up through its full lifecycle, so its onActivityResult can pass results on to the
        // helper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void start() throws InterruptedException {
        // The key given cannot verify the store's signatures, so purchases that reach the check
        // fail it.
        assertTrue(game.InitAndroidMarketBilling("not-a-key", "payload"));
        NativeSide.runUntil(() -> game.m_initialized);
    }

    @Test
    public void productInfoIsReportedForKnownSkusAfterInit() throws Exception {
        // Before init, the request is refused.
        assertFalse(game.GetProductInfoItems(new String[] {"gold"}));
        start();
        assertTrue(game.GetProductInfoItems(new String[] {"gold", "unknown"}));
        NativeSide.runUntil(() -> !game.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback: the unknown SKU produces none.
        assertEquals(1, game.calls.size());
        assertTrue(game.calls.get(0).contains("\"productId\":\"gold\""));
    }

    @Test
    public void unpaidPurchaseIsReportedWithItsFailureCode() throws Exception {
        start();
        assertTrue(game.PurchaseConsumableItem("gold"));
        // Returns the buy screen's own intent as the result with RESULT_OK.
        NativeSide.answerBuyScreen(activity);
        // The unpaying store's non-zero code passes through unchanged, with a null purchase.
        assertEquals(List.of("ProductPurchasedCallback(null, 1)"), game.calls);
    }

    @Test
    public void paidPurchaseIsRefusedUnsignedAndConsumedBehindTheCheck() throws Exception {
        store.setPaying(true);
        start();
        game.PurchaseConsumableItem("gold");
        // Parsed from the answer so later steps can use its token.
        Purchase purchase = new Purchase(NativeSide.answerBuyScreen(activity).getStringExtra("INAPP_PURCHASE_DATA"));
        assertEquals(List.of("ProductPurchasedCallback(null, " + IabHelper.IABHELPER_VERIFICATION_FAILED + ")"), game.calls);
        IabResult[] result = new IabResult[1];
        game.m_helper.queryInventoryAsync((r, inventory) -> result[0] = r);
        NativeSide.runUntil(() -> result[0] != null);
        // The query fails the same check, because the store now owns that signed purchase.
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result[0].getResponse());

        // Behind the signature check: the listeners that a verified purchase and inventory reach.
        game.calls.clear();
        // A success result goes to the game's purchase listener directly.
        game.m_purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Verified."), purchase);
        NativeSide.runUntil(() -> !game.calls.isEmpty());
        assertEquals(List.of("ProductPurchasedCallback(" + purchase + ", 0)"), game.calls);
        // The store answers a repeated consume of the same token with 8, showing that the listener
        // already consumed it.
        assertEquals(8, store.consumePurchase(3, app.getPackageName(), purchase.getToken()));

        game.calls.clear();
        Purchase other = new Purchase("{\"developerPayload\":\"other\"}");
        game.m_purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Verified."), other);
        // A purchase whose developer payload differs from the one given at init is reported at
        // once with code 6 and a null purchase.
        assertEquals(List.of("ProductPurchasedCallback(null, 6)"), game.calls);

        game.PurchaseConsumableItem("gold");
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase(NativeSide.answerBuyScreen(activity).getStringExtra("INAPP_PURCHASE_DATA")));
        inventory.addPurchase(other);
        game.calls.clear();
        game.m_gotInventoryListener.onQueryInventoryFinished(new IabResult(0, "Verified."), inventory);
        NativeSide.runUntil(() -> !game.calls.isEmpty());
        // Of the two owned purchases, only the first, with a matching payload, is reported.
        assertEquals(List.of("ProductPurchasedCallback(" + inventory.getAllPurchases().get(0) + ", 0)"), game.calls);
    }

    @Test
    public void unboundServiceLeavesBillingUninitializedAndPurchasesFailing() throws Exception {
        // The bind action cannot be bound, so bindService returns false.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        assertTrue(game.InitAndroidMarketBilling("not-a-key", "payload"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.m_initialized);
        assertTrue(game.PurchaseConsumableItem("gold"));
        // The purchase call is still accepted, and the failure with code 3 is reported during the
        // call.
        assertEquals(List.of("ProductPurchasedCallback(null, 3)"), game.calls);
    }

    @Test
    public void termDisposesTheHelperAndIsSafeTwice() throws Exception {
        start();
        assertTrue(game.TermAndroidMarketBilling());
        // A second Term still returns true.
        assertTrue(game.TermAndroidMarketBilling());
        assertNull(game.m_helper);
        // The service was unbound once, by the first Term.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // After Term, purchases are refused.
        assertFalse(game.PurchaseConsumableItem("gold"));
    }
}
