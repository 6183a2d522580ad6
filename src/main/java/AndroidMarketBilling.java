/*
 * Wraps Google Play in-app billing through IabHelper for native code. InitAndroidMarketBilling
 * builds the helper and every listener, then starts asynchronous setup, and a successful setup
 * queries the inventory. The inventory listener consumes each owned purchase whose payload
 * matches, and every consumption result, single or batched, goes to the native
 * ProductPurchasedCallback. PurchaseConsumableItem starts a purchase flow that goes through
 * verification and consumption before that same callback fires. GetProductInfoItems runs only
 * after the first inventory query succeeded, and its query sends SKU details to
 * ProductInfoCallback, while the listeners share the helper, the payload and m_moreSkus as
 * instance fields.
 */
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.miralor.androidmarketbilling.IabHelper;
import com.miralor.androidmarketbilling.IabResult;
import com.miralor.androidmarketbilling.Inventory;
import com.miralor.androidmarketbilling.MainActivity;
import com.miralor.androidmarketbilling.Purchase;
import com.miralor.androidmarketbilling.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one helper per instance; call InitAndroidMarketBilling before the other public methods,
 * since they read fields it sets.
 */
class AndroidMarketBilling {
    
    /**
     * Log tag used by logDebug, logError and logWarn.
     */
    static final String TAG = "AndroidMarketBilling";

    // Is debug logging enabled?
    static final boolean ENABLE_DEBUG = true;

    // Set once the initial inventory query has finished successfully.
    boolean m_initialized;

    // The helper object
    IabHelper m_helper;
    
    // Public key.
    String m_base64EncodedPublicKey;
    
    // The request code must be >= 0 (request codes < 0 are reserved by the framework,
    // and when you pass a negative request code to launchPurchaseFlow(), the API call
    // will fail).
    static final int RC_REQUEST = 696969;
    
    // The payload string sent with the purchase.
    String m_payload;
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener m_gotInventoryListener;

    // Listener that's called when we finish a purchase flow
    IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener;

    // Callback for when a purchase is finished
    IabHelper.OnConsumeFinishedListener m_consumeFinishedListener;
    
    // Callback for when multiple purchases is finished
    IabHelper.OnConsumeMultiFinishedListener m_consumeMultiFinishedListener;
    
    // Listener that's called when we finish querying the skus
    IabHelper.QueryInventoryFinishedListener m_gotInventorySecondPhaseListener;
    
    // More skus to query
    List<String> m_moreSkus;
    
    /**
     * Stores the key and payload, creates the helper, assigns all five listener fields and only
     * then starts setup. It returns true once setup has been started, not when setup succeeds, so
     * setup or inventory failures are only logged.
     */
    public boolean InitAndroidMarketBilling(String base64EncodedPublicKey, String payload)
    {
        m_base64EncodedPublicKey = base64EncodedPublicKey;
        m_payload = payload;
        
        logDebug("Creating IAB helper.");
        // The helper is built on the application object of the Marmalade loader activity.
        m_helper = new IabHelper(LoaderActivity.m_Activity.getApplication(), m_base64EncodedPublicKey);
        if (m_helper == null) {
            logError("No helper created!");
            return false;
        }
        
        // Turns on the helper's own debug logging whatever ENABLE_DEBUG is set to.
        m_helper.enableDebugLogging(true);
        
        // Hands the helper to the hosting activity only when that activity is a MainActivity.
        if (LoaderActivity.m_Activity instanceof MainActivity) {
            ((MainActivity)LoaderActivity.m_Activity).m_helper = m_helper;
        }
        
        // Handles the query started by GetProductInfoItems. It reads m_moreSkus when it fires, so
        // a second GetProductInfoItems call made before then changes which SKUs are looked up.
        m_gotInventorySecondPhaseListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                
                logDebug("Query inventory second phase finished.");
                
                if (result.isFailure()) {
                    logError("Failed to query inventory second phase: " + result);
                    return;
                }
                
                logDebug("Query inventory second phase was successful.");
                
                // Only SKUs that have details in the inventory are reported. For example, with
                // three SKUs requested and one unknown, ProductInfoCallback runs twice.
                for (int i=0; i<m_moreSkus.size(); i++) {
                    SkuDetails skuDetails = inventory.getSkuDetails(m_moreSkus.get(i));
                    if (skuDetails != null)
                        ProductInfoCallback(skuDetails);
                }
                
                logDebug("Initial inventory query second phase finished.");
            }
        };
        
        // Runs after setup. A failed query returns early and leaves m_initialized false, so
        // GetProductInfoItems keeps returning false.
        m_gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                
                List<Purchase> purchases = new ArrayList<Purchase>();
                
                logDebug("Query inventory finished.");
                
                if (result.isFailure()) {
                    logError("Failed to query inventory: " + result);
                    return;
                }
                
                logDebug("Query inventory was successful.");
                
                // Every owned purchase is treated as consumable here and consumed in one batch.
                List<Purchase> needToBeConsumed = inventory.getAllPurchases();
                for (int i=0; i<needToBeConsumed.size(); i++) {
                    Purchase purchase = needToBeConsumed.get(i);
                    
                    // Purchases failing payload verification are neither consumed nor provided.
                    if (!verifyDeveloperPayload(purchase)) {
                        logError("Error purchasing. Authenticity verification failed.");
                        continue;
                    }
                    
                    purchases.add(purchase);
                }
                
                // m_consumeMultiFinishedListener is read at this moment, so it must already be
                // assigned; InitAndroidMarketBilling assigns it before starting setup.
                m_helper.consumeAsync(purchases, m_consumeMultiFinishedListener);
                // Set even when some purchases failed verification or none were owned; only the
                // query result decides initialization.
                m_initialized = true;
                
                logDebug("Initial inventory query finished.");
            }
        };
        
        // Completes PurchaseConsumableItem. Failures are reported at once with the helper's
        // response code, and verified purchases move on to consumption and are reported only after
        // it.
        m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                logDebug("Purchase finished: " + result + ", purchase: " + purchase);
                
                if (result.isFailure()) {
                    logError("Error purchasing: " + result);
                    ProductPurchasedCallback(purchase, result.getResponse());
                    return;
                }  
                
                if (!verifyDeveloperPayload(purchase)) {
                    logError("Error purchasing. Authenticity verification failed.");
                    // This should never occur.
                    ProductPurchasedCallback(null, 6);
                    return;
                }

                logDebug("Purchase successful.");
                
                // Success is not reported here. The consume listener sends the callback, so native
                // code hears of a purchase only after its consumption succeeded or failed.
                m_helper.consumeAsync(purchase, m_consumeFinishedListener);
            }
        };
        
        // Reports the purchase with the consume response code whether consumption succeeded or
        // failed, so native code has to check the code before provisioning.
        m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);
                
                if (result.isSuccess()) {
                    logDebug("Consumption successful. Provisioning.");
                }
                else {
                    logError("Error while consuming: " + result);
                }
                
                ProductPurchasedCallback(purchase, result.getResponse());
                
                logDebug("End consumption flow.");
            }
        };
        
        m_consumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                
                // Pairs purchases and results by index, so results needs at least as many entries
                // as purchases; each pair gets its own ProductPurchasedCallback.
                for (int i=0; i<purchases.size(); i++) {
                    Purchase purchase = purchases.get(i);
                    IabResult result = results.get(i);
                    
                    logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);
                    
                    if (result.isSuccess()) {
                        logDebug("Consumption successful. Provisioning.");
                    }
                    else {
                        logError("Error while consuming: " + result);
                    }
                    
                    ProductPurchasedCallback(purchase, result.getResponse());
                    
                    logDebug("End consumption flow.");
                }
            }
        };

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        logDebug("Starting setup.");
        // The setup listener reads m_gotInventoryListener when it fires, and every listener field
        // above is set by then.
        m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                logDebug("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    logError("Problem setting up in-app billing: " + result);
                    return;
                }
                
                logDebug("Setup successful. Querying inventory.");
                m_helper.queryInventoryAsync(m_gotInventoryListener);
            }
        });
        
        return true;
    }
    
    /**
     * Disposes the helper and clears it, so PurchaseConsumableItem then returns false; a second
     * call skips the dispose through the null check.
     */
    public boolean TermAndroidMarketBilling()
    {
        if (m_helper != null) {
            logDebug("Destroying helper.");
            m_helper.dispose();
            m_helper = null;
        }
        
        return true;
    }
    
    /**
     * Returns true once the flow is launched, not when the purchase completes; the outcome arrives
     * later through m_purchaseFinishedListener. It returns false before Init or after Term.
     */
    public boolean PurchaseConsumableItem(String item)
    {
        if (m_helper != null) {
            logDebug("Launching purchase flow for " + item + ".");
            // The m_payload sent here is what verifyDeveloperPayload later expects back on the
            // purchase.
            m_helper.launchPurchaseFlow(LoaderActivity.m_Activity, item, RC_REQUEST, m_purchaseFinishedListener, m_payload);
            return true;
        }
        
        return false;
    }
    
    /**
     * Copies the SKUs into m_moreSkus and asks the helper for their details. Returns false until
     * the first inventory query has succeeded.
     */
    public boolean GetProductInfoItems(String[] items)
    {
        if (m_initialized)
        {
            m_moreSkus = new ArrayList<String>();
            for (int i=0; i<items.length; i++) {
                m_moreSkus.add(items[i]);
            }
            
            m_helper.queryInventoryAsync(true, m_moreSkus, m_gotInventorySecondPhaseListener);
            
            return true;
        }
        
        return false;
    }

    void logDebug(String msg) {
        // ENABLE_DEBUG is a compile-time constant, so when it is false logDebug logs nothing.
        if (ENABLE_DEBUG)
        {
            Log.d(TAG, msg);
        }
    }

    void logError(String msg) {
        // Errors are logged regardless of ENABLE_DEBUG, prefixed with "**** Error: ".
        Log.e(TAG, "**** Error: " + msg);
    }

    void logWarn(String msg) {
        Log.w(TAG, msg);
    }
    
    // Verifies the developer payload of a purchase.
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // Null on either side counts as an empty string. For example, with m_payload "abc" a
        // purchase whose payload is null compares "abc" with "" and fails.
        String expected = (m_payload != null) ? m_payload : "";
        return expected.equals((payload != null) ? payload : "");
    }
    
    /**
     * Implemented in native code; receives SkuDetails objects from the second-phase query.
     */
    public native void ProductInfoCallback(Object product);
    /**
     * Implemented in native code; receives a Purchase, or null when verification fails, together
     * with a response code.
     */
    public native void ProductPurchasedCallback(Object purchase, int response);
}
