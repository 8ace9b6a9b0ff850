// Stand-in for Amazon's in-app purchasing API (com.amazon.inapp.purchasing), which no registry serves.
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Unlike the real response, this one carries no revoked SKUs.
 */
public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String mRequestId;
	private final String mUserId;
	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<Receipt> mReceipts;
	private final Offset mOffset;
	private final boolean mIsMore;

	PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status,
			Set<Receipt> receipts, Offset offset, boolean isMore) {
		mRequestId = requestId;
		mUserId = userId;
		mStatus = status;
		mReceipts = receipts;
		mOffset = offset;
		mIsMore = isMore;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public String getUserId() {
		return mUserId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return mStatus;
	}

	public Set<Receipt> getReceipts() {
		return mReceipts;
	}

	public Offset getOffset() {
		return mOffset;
	}

	public boolean isMore() {
		return mIsMore;
	}
}
