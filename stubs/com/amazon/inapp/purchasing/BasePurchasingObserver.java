// Amazon purchasing client stand-in: the observer base class; each response does nothing here.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {

	public BasePurchasingObserver(Context context) {}
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {}
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {}
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {}
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {}
}
