// Amazon purchasing client stand-in: the known items and the unavailable SKUs.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public record ItemDataResponse(String getRequestId, ItemDataResponse.ItemDataRequestStatus getItemDataRequestStatus, Map<String, Item> getItemData,
		Set<String> getUnavailableSkus) {

	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }
}
