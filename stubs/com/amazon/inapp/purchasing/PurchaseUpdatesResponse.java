// Amazon purchasing client stand-in: one page of purchase updates.
package com.amazon.inapp.purchasing;

import java.util.Set;

public record PurchaseUpdatesResponse(String getRequestId, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus,
		String getUserId, Set<Receipt> getReceipts, Set<String> getRevokedSkus, Offset getOffset, boolean isMore) {

	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }
}
