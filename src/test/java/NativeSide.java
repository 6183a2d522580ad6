import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.fakes.RoboIntentSender;

/** Plays the game's native side: records, and prints when asked, each callback that it gets. */
class NativeSide extends AndroidMarketBilling {

    /**
     * Kept in the order the callbacks arrive.
     */
    final List<String> calls = new ArrayList<String>();
    boolean print;

    @Override
    public void ProductInfoCallback(Object product) {
        record("ProductInfoCallback(" + product + ")");
    }

    @Override
    public void ProductPurchasedCallback(Object purchase, int response) {
        record("ProductPurchasedCallback(" + purchase + ", " + response + ")");
    }

    void record(String call) {
        calls.add(call);
        if (print) {
            System.out.println(call);
        }
    }

    /** Runs the main looper until done holds, while the helper works on its own threads. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds.
        for (int i=0; i<500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs listener calls posted by the helper's threads.
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("Timed out waiting for billing.");
        }
    }

    /** Plays Android's part once a purchase flow has started: hands the buy screen's answer back. */
    static Intent answerBuyScreen(Activity activity) {
        RoboIntentSender sender = (RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender;
        // The intent the store saved in the buy intent, holding its answer.
        Intent answer = shadowOf(sender.getPendingIntent()).getSavedIntent();
        shadowOf(activity).receiveResult(answer, Activity.RESULT_OK, answer);
        return answer;
    }
}
