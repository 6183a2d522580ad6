// Stand-in for Google Play's in-app billing service interface, version 3: the calls that
// IabHelper makes, and the Stub that a bound service hands back.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public Stub() {
            attachInterface(this, "IInAppBillingService");
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            // A binder from another process gives null here, where a generated AIDL stub wraps it
            // in a proxy; a null binder throws.
            return (IInAppBillingService) obj.queryLocalInterface("IInAppBillingService");
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
