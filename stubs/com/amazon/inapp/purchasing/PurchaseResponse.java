// Amazon purchasing client stand-in: a purchase's answer, with a receipt when paid.
package com.amazon.inapp.purchasing;

public record PurchaseResponse(String getRequestId, PurchaseResponse.PurchaseRequestStatus getPurchaseRequestStatus, String getUserId, Receipt getReceipt) {

	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU }
}
