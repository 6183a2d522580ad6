// Amazon purchasing client stand-in: one product of the stand-in's catalogue.
package com.amazon.inapp.purchasing;

public record Item(String getSku, Item.ItemType getItemType, String getPrice, String getTitle, String getDescription, String getSmallIconUrl) {

	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
}
