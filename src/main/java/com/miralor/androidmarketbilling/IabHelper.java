/*
 * Wraps the billing service's binder calls for one app. startSetup binds the service and stores
 * its interface in mService, which later calls read, so setup has to finish before purchases,
 * queries or consumption, and dispose unbinds and clears it. A purchase spans two calls:
 * launchPurchaseFlow records a request code and listener, and the host activity later passes its
 * result to handleActivityResult, which clears them and reports. Purchase data from both the buy
 * flow and the owned-purchases query must pass verifyPurchase before a Purchase is built from it.
 * Inventory queries and consumption run on a new thread and post their listener call to the main
 * looper through mMainHandler, while setup and purchase listeners are called directly from the
 * connection callback or the calling thread.
 */
package com.miralor.androidmarketbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play in-app billing, version 3. Async calls work on their own thread and call their
 * listener on the main thread. A purchase whose signature fails the public key check is refused.
 */
public class IabHelper {

    // Billing service response codes; the helper's own failures are negative.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also the code reported when binding fails, and the starting result in launchPurchaseFlow, so
     * a purchase with no bound service reports 3.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    /**
     * Set by handleActivityResult when the activity result is not RESULT_OK but the intent carries
     * a success code or none.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Passed to every service call here that takes an item type.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key under which both the service's bundles and the buy screen's result intent carry their
     * response code.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    Context mContext;
    /**
     * Base64 X.509 encoding of the RSA public key, decoded again on each verifyPurchase call.
     */
    String mSignatureBase64;
    boolean mDebugLog;
    /**
     * Null until the service connects, and again after it disconnects or dispose runs.
     */
    IInAppBillingService mService;
    /**
     * Kept so that dispose can unbind; null when binding failed or after dispose, which keeps
     * dispose from unbinding twice.
     */
    ServiceConnection mServiceConn;
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    // The purchase flow that waits for its activity result.
    int mRequestCode;
    /**
     * mRequestCode is never cleared; a null listener is what marks that no purchase flow is
     * waiting, and handleActivityResult tests it first.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the binding from holding on to the caller's activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the billing service and checks that it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup reports only from onServiceConnected once a bind succeeds, so the listener is not
        // called before the service connects.
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // 3 is the billing API version, passed to every service call in this class.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                }
                catch (RemoteException e) {
                    // A remote failure is reported through the listener as a code rather than
                    // thrown.
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any non-zero code means setup failed, yet mService stays set.
                listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false nothing will connect, so the connection is dropped, which
        // keeps dispose from unbinding it, and failure is reported at once.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
        }
    }

    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // Clearing the listener makes a late activity result fall through handleActivityResult as
        // not belonging to this helper.
        mPurchaseListener = null;
    }

    /** Starts the buy screen for sku; its answer arrives through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        try {
            if (mService != null) {
                Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                response = buyIntentBundle.getInt(RESPONSE_CODE);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    // Recorded only once the buy intent is granted, just before the buy screen
                    // starts; a second launch before the first ends replaces both.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    // The listener is called later, from handleActivityResult.
                    return;
                }
            }
        }
        catch (IntentSender.SendIntentException e) {
            // The listener was already stored; clearing it means this failure is reported once,
            // below, and not again by handleActivityResult.
            mPurchaseListener = null;
            response = IABHELPER_SEND_INTENT_FAILED;
        }
        catch (RemoteException e) {
            response = IABHELPER_REMOTE_EXCEPTION;
        }
        // Every failing path ends here with a null purchase.
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + "."), null);
    }

    /** Ends the purchase flow of requestCode; returns false for any other activity result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // Cleared before the listener runs, so a listener that starts a new flow keeps its new
        // listener.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        // A missing intent counts as a bad response, while an intent without a response code
        // counts as success.
        int response = (data == null) ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Example: RESULT_CANCELED with no code in the intent gives 0, which becomes -1005; a
        // non-zero store code is kept even when the activity was cancelled.
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = IABHELPER_USER_CANCELLED;
        }
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // Starts as failed so only a good signature and parsable JSON reach 0.
            response = IABHELPER_VERIFICATION_FAILED;
            if (verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                try {
                    purchase = new Purchase(purchaseData);
                    response = BILLING_RESPONSE_RESULT_OK;
                }
                catch (JSONException e) {
                    // The data was signed but is not parsable JSON.
                    response = IABHELPER_BAD_RESPONSE;
                }
            }
        }
        // The purchase is non-null only when the response is 0.
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase flow ended."), purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /** Queries the owned purchases and, when querySkuDetails is set, the details of moreSkus. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        new Thread(() -> {
            Inventory inventory = new Inventory();
            int response;
            try {
                response = queryPurchases(inventory);
                if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                    Bundle skus = new Bundle();
                    // moreSkus must be non-null when querySkuDetails is set, and it is copied into
                    // the ArrayList that the bundle requires.
                    skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                    Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, skus);
                    // The details call's own code replaces the purchases query's 0.
                    response = details.getInt(RESPONSE_CODE);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        for (String json : details.getStringArrayList("DETAILS_LIST")) {
                            // One malformed entry turns the whole result into
                            // IABHELPER_BAD_RESPONSE, though the inventory keeps the entries added
                            // before it.
                            inventory.addSkuDetails(new SkuDetails(json));
                        }
                    }
                }
            }
            catch (RemoteException e) {
                response = IABHELPER_REMOTE_EXCEPTION;
            }
            catch (JSONException e) {
                response = IABHELPER_BAD_RESPONSE;
            }
            IabResult result = new IabResult(response, "Inventory queried.");
            // The inventory goes to the listener even on failure, holding whatever was read before
            // the failure.
            mMainHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
        }).start();
    }

    /** Adds the owned purchases, page by page; one that fails verification fails the query. */
    int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        // A null token asks the service for the first page.
        String continuationToken = null;
        do {
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A failing page's code is returned, and purchases from earlier pages stay in the
                // inventory.
                return response;
            }
            List<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel: entry i of the signature list signs entry i of the data
            // list.
            for (int i=0; i<purchaseDataList.size(); i++) {
                if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    // One bad signature stops the whole query, and later pages are never read.
                    return IABHELPER_VERIFICATION_FAILED;
                }
                inventory.addPurchase(new Purchase(purchaseDataList.get(i)));
            }
            // An absent token ends the loop after the last page.
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null);
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // Wraps the purchase in a one-element list and unwraps the only result, so both forms
        // share one consume path.
        consumeAsync(Collections.singletonList(purchase), (purchases, results) -> listener.onConsumeFinished(purchase, results.get(0)));
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        new Thread(() -> {
            List<IabResult> results = new ArrayList<IabResult>();
            for (Purchase purchase : purchases) {
                int response;
                try {
                    // Each purchase is consumed by its token, and a failing one does not stop the
                    // rest.
                    response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                }
                catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                results.add(new IabResult(response, "Consuming " + purchase.getSku() + "."));
            }
            // results.get(i) belongs to purchases.get(i), since one result is added per purchase
            // in order.
            mMainHandler.post(() -> listener.onConsumeMultiFinished(purchases, results));
        }).start();
    }

    /** Checks the SHA1withRSA signature of signedData against the base64 X.509 public key. */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature covers the exact UTF-8 bytes of the JSON as received, which Purchase
            // keeps unchanged in mOriginalJson.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e) {
            if (mDebugLog) {
                Log.d("IabHelper", "Purchase verification failed: " + e);
            }
            return false;
        }
    }
}
