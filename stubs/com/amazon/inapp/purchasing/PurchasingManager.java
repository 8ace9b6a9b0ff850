// Stand-in for Amazon's in-app purchasing API (com.amazon.inapp.purchasing), which no registry serves.
// A plain Appstore that answers unpaid: whoever plays the store fills CATALOGUE, and only a test's
// own call to payFor makes a purchase go through. Each answer reaches the registered observer on
// the main looper after the initiate call has returned, under a new request id.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class PurchasingManager {

	/** The Appstore's items by SKU. */
	public static final Map<String, Item> CATALOGUE = new HashMap<String, Item>();

	private static final String USER_ID = "appstore-user";
	private static final Set<String> PAID = new HashSet<String>();
	private static final Map<String, Receipt> OWNED = new HashMap<String, Receipt>();
	private static PurchasingObserver sObserver;

	private PurchasingManager() {
	}

	public static void registerObserver(PurchasingObserver observer) {
		sObserver = observer;
	}

	/** For a test's own call only: the user pays for this SKU from now on. */
	public static void payFor(String sku) {
		PAID.add(sku);
	}

	/** An empty catalogue, nothing paid and nothing owned. */
	public static void reset() {
		CATALOGUE.clear();
		PAID.clear();
		OWNED.clear();
	}

	public static String initiateGetUserIdRequest() {
		return post(UUID.randomUUID().toString(), observer -> observer.onGetUserIdResponse(
				new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL)));
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		Map<String, Item> found = new HashMap<String, Item>();
		for (String sku : skus) {
			if (CATALOGUE.containsKey(sku)) {
				found.put(sku, CATALOGUE.get(sku));
			}
		}
		ItemDataResponse.ItemDataRequestStatus status = found.size() == skus.size()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
		return post(UUID.randomUUID().toString(),
				observer -> observer.onItemDataResponse(new ItemDataResponse(status, found)));
	}

	public static String initiatePurchaseRequest(String sku) {
		String requestId = UUID.randomUUID().toString();
		PurchaseResponse.PurchaseRequestStatus status;
		Receipt receipt = OWNED.get(sku);
		if (!CATALOGUE.containsKey(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		} else if (!PAID.contains(sku)) {
			status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		} else if (receipt != null) {
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		} else {
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			receipt = new Receipt(sku, UUID.randomUUID().toString());
			OWNED.put(sku, receipt);
		}
		PurchaseResponse response = new PurchaseResponse(requestId, USER_ID, status, receipt);
		return post(requestId, observer -> observer.onPurchaseResponse(response));
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		String requestId = UUID.randomUUID().toString();
		Set<Receipt> receipts = new HashSet<Receipt>(OWNED.values());
		return post(requestId, observer -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
				USER_ID, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, offset, false)));
	}

	private static String post(String requestId, Consumer<PurchasingObserver> answer) {
		PurchasingObserver observer = sObserver;
		new Handler(Looper.getMainLooper()).post(() -> answer.accept(observer));
		return requestId;
	}
}
