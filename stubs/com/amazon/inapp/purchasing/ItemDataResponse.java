// Stand-in for Amazon's in-app purchasing API (com.amazon.inapp.purchasing), which no registry serves.
package com.amazon.inapp.purchasing;

import java.util.Map;

/**
 * Unlike the real response, this one carries no request id or unavailable SKUs.
 */
public class ItemDataResponse {

	public enum ItemDataRequestStatus { SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED }

	private final ItemDataRequestStatus mStatus;
	private final Map<String, Item> mItemData;

	ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData) {
		mStatus = status;
		mItemData = itemData;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return mStatus;
	}

	public Map<String, Item> getItemData() {
		return mItemData;
	}
}
