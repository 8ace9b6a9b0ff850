// Stand-in for Amazon's in-app purchasing API (com.amazon.inapp.purchasing), which no registry serves.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final GetUserIdRequestStatus mStatus;

	GetUserIdResponse(GetUserIdRequestStatus status) {
		mStatus = status;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return mStatus;
	}
}
