// Amazon purchasing client stand-in: the receipt of a paid purchase.
package com.amazon.inapp.purchasing;

public record Receipt(String getSku, Item.ItemType getItemType, String getPurchaseToken, SubscriptionPeriod getSubscriptionPeriod) {
}
