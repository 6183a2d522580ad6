/*
 * Runs both billing bridges end to end under Robolectric and prints what the game would receive,
 * with no assertions. The Google Play part binds a store with two products to the billing service,
 * then prints a label before each game call and, with print set, each callback as NativeSide
 * records it. The second part drives the amazoninapp bridge through its activity and its static
 * helper, then idles the main looper and prints every queued event by type name, request id and
 * JSON.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.StandInBillingService;
import com.miralor.amazoninapp.PurchasingEvent;
import com.miralor.amazoninapp.PurchasingEventType;
import com.miralor.amazoninapp.PurchasingManagerHelper;
import com.miralor.amazoninapp.PurchasingObserver;
import com.miralor.androidmarketbilling.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: plays the hosts under Robolectric, runs every job, prints what the game gets. */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService store = new StandInBillingService(app);
        store.addProduct("gold", "$0.99", "Gold");
        store.addProduct("silver", "$0.49", "Silver");
        // The Play bind intent resolves to this store, so setup connects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeSide game = new NativeSide();
        // Each recorded callback is printed as it arrives.
        game.print = true;

        System.out.println("G1 InitAndroidMarketBilling");
        game.InitAndroidMarketBilling("the game's public key", "payload");
        NativeSide.runUntil(() -> game.m_initialized);
        System.out.println("G2 GetProductInfoItems(gold, silver, unknown)");
        game.GetProductInfoItems(new String[] {"gold", "silver", "unknown"});
        // Two product callbacks, for gold and silver; the unknown SKU adds none.
        NativeSide.runUntil(() -> game.calls.size() == 2);
        System.out.println("G3 PurchaseConsumableItem(gold), and the buy screen answers");
        game.PurchaseConsumableItem("gold");
        // Feeds the buy screen's answer back into the activity, which ends the purchase flow.
        NativeSide.answerBuyScreen(activity);
        System.out.println("G3 PurchaseConsumableItem(unknown)");
        game.PurchaseConsumableItem("unknown");
        // Both Term results print on one line.
        System.out.println("G4 TermAndroidMarketBilling twice: " + game.TermAndroidMarketBilling() + " " + game.TermAndroidMarketBilling());

        // A1 to A4: the events arrive in the order of the requests.
        PurchasingManager.addItem(new Item("apple", Item.ItemType.CONSUMABLE, "$0.99", "Apple", "An apple", "apple.png"));
        PurchasingManager.addItem(new Item("sword", Item.ItemType.ENTITLED, "$1.99", "Sword", "A sword", "sword.png"));
        // The amazoninapp host activity, fully qualified because the Play MainActivity is
        // imported.
        com.miralor.amazoninapp.MainActivity amazon = Robolectric.buildActivity(com.miralor.amazoninapp.MainActivity.class).setup().get();
        amazon.addSkuToItemDataRequest("apple");
        amazon.addSkuToItemDataRequest("unknown");
        // The SKUs added so far go out together in one item data request.
        amazon.initiateItemDataRequest();
        PurchasingManagerHelper.addSkuToItemDataRequest("sword");
        // The same request made through the static helper, for sword alone.
        PurchasingManagerHelper.initiateItemDataRequest();
        amazon.initiatePurchaseRequest("sword");
        amazon.initiatePurchaseRequest("unknown");
        amazon.initiatePurchasesUpdateRequest();
        // Delivers the responses posted to the main looper, so their events are queued before
        // polling.
        shadowOf(Looper.getMainLooper()).idle();
        for (PurchasingEvent event; (event = PurchasingObserver.getInstance().pollEvents()) != null; ) {
            // The event type is an ordinal, mapped back to its name through values().
            System.out.println(PurchasingEventType.values()[event.type] + " " + event.requestId + " " + event.jsonData);
        }
    }
}
