package com.meldelix.economy;

import static com.meldelix.economy.MeldelixEconomyCallbackConstants.*;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Economy API for the Amazon store
 * 
 */
public class MeldelixEconomyAmazonImpl extends MeldelixEconomy {
	
	/** Offset to use when restoring purchases */
	private Offset mOffset = Offset.BEGINNING;
	/**
	 * True from the start of a restore until its last page or a failure. While true, a new
	 * user-requested restore is rejected.
	 */
	private boolean mIsRestoring = false;
	/**
	 * Starts true and is cleared only when the user id request fails. After that, purchases fail
	 * with BillingNotSupported, and nothing here sets it back.
	 */
	private boolean mBillingSupported = true;
	private boolean mHasStarted = false;
	private PurchasingObserver mPurchasingObserver;
	/**
	 * Lets purchase errors name the SKU. Entries are never removed.
	 */
	private Map<String, String> mRequestIdToItemSkuMap = new HashMap<String, String>();
	/**
	 * Holds at most one response that arrived before initialize. A later early response overwrites
	 * it.
	 */
	private PurchaseResponse mPendingPurchaseResponse;
	
	/**
	 * Construct a MeldelixEconomyAmazonImpl to access a Unity Game
	 *
	 */
	public MeldelixEconomyAmazonImpl(Context context) {
		super(context);		

		// create the observer
		mPurchasingObserver = new BasePurchasingObserver(context) {
			@Override
			public void onGetUserIdResponse(GetUserIdResponse response) {
				if (response == null
						|| response.getUserIdRequestStatus() != GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
					mBillingSupported = false;
				}
			}
	
			@Override
			public void onItemDataResponse(ItemDataResponse response) {
				Map<String, String> params = new HashMap<String, String>();
				Map<String, String> itemMap = new HashMap<String, String>();
				// Preset to an empty map, so a failed request still sends itemSkus as "{}".
				params.put(ITEM_SKUS, new JSONObject(itemMap).toString());
				// SUCCESSFUL_WITH_UNAVAILABLE_SKUS counts as success. Unavailable SKUs are simply
				// absent from the map.
				if (response != null &&
						(response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL ||
						 response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS ) ) {
					// This is the normal case - we have some valid data
					for (Item item : response.getItemData().values()) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("localizedPrice", item.getPrice());
						map.put("localizedName", item.getTitle());
						map.put("localizedDescription", item.getDescription());
						String itemMapJson = new JSONObject(map).toString();
						// Each value is itself a JSON string, so Unity decodes twice: itemSkus
						// maps a SKU to "{\"localizedPrice\":...}".
						itemMap.put(item.getSku(), itemMapJson);
					}
					params.put(ITEM_SKUS, new JSONObject(itemMap).toString());
					sendUnityMessage(ON_ITEM_INFO_FETCH_COMPLETED, params);
				} else {
					sendUnityMessage(ON_ITEM_INFO_FETCH_COMPLETED, params);
				}
			}
	
			@Override
			public void onPurchaseResponse(PurchaseResponse response) {
				// Before initialize there is no callback object, so the response is held for
				// startup instead of being dropped.
				if (! isInitialized()) {
					logDebug("Pending Purchase received: " + response);
					mPendingPurchaseResponse = response;
				}
				else {
					if (response == null) {
						sendPurchaseErrorMessage("Unknown", "Unknown", "ServerCommunicationError", "Response was null");
					}
					else {
						processPurchaseResponse(response);
					}
				}
				
			}
	
			@Override
			public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
				if (response == null
							|| response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED) {
					mIsRestoring = false;
					sendUnityErrorMessage(ON_PURCHASE_RESTORE_ERROR, "FailedToRestore",
							"An unknown error occurred while trying to restore");
				} else {
					for (Receipt receipt : response.getReceipts()) {
						processReceipt(response.getRequestId(), receipt.getSku(), receipt.getPurchaseToken(), response.getUserId());
					}
					// The offset persists across restores. Both the next page and any later
					// restore continue from here, not from the beginning.
					mOffset = response.getOffset();
					if (response.isMore()) {
						// A continuation page bypasses the in-progress guard, and it also sends
						// another OnPurchaseRestoreInitiated.
						restorePurchases(true);
					} else {
						mIsRestoring = false;
						sendUnityMessage(ON_PURCHASE_RESTORE_COMPLETED);
					}
				}
			}
	
		};

		// now we register the observer
		PurchasingManager.registerObserver(mPurchasingObserver);
	}

	@Override
	public synchronized void startup() {
		// Runs once. The held response only reaches Unity if initialize was called before startup.
		if (! mHasStarted) {
			PurchasingManager.initiateGetUserIdRequest();
			if (mPendingPurchaseResponse != null) {
				processPurchaseResponse(mPendingPurchaseResponse);
				mPendingPurchaseResponse = null;
			}
			mHasStarted = true;
		}
	}
	
	public void purchaseSubscription(String itemSku, String variantCode, String additionalProperties, Object activity, String callbackData) {
		purchase(itemSku, variantCode, additionalProperties, activity, callbackData);
	}	
	
	public void purchase(String itemSku, String variantCode, String additionalProperties, Object activity, String callbackData) {
		logDebug("purchase method called");
		if (mBillingSupported) { 
			String requestId = PurchasingManager.initiatePurchaseRequest(itemSku);
			// The request id returned by the store is the key later used to find the SKU for error
			// messages.
			mRequestIdToItemSkuMap.put(requestId, itemSku);
			Map<String, String> params = new HashMap<String, String>();
			params.put(REQUEST_ID, requestId);
			params.put(ITEM_SKU, itemSku);
			params.put(VARIANT_CODE, variantCode);
			params.put(ADDITIONAL_PROPERTIES, additionalProperties);
			params.put(TRACKING_ID, callbackData);
			sendUnityMessage(ON_PURCHASE_INITIATED, params);
		} else {
			sendUnityErrorMessage(ON_PURCHASE_ERROR, "BillingNotSupported", "Billing is not supported");
		}
	}
	
	/**
	 * Amazon has no close step, so this sends no message to Unity.
	 */
	public void closePurchase(String requestId, String notificationId, String signedData, String signature) {
		logDebug("close method called");
		// Amazon has no "close" equivalent
	}
	
	public void restorePurchases() {
		restorePurchases(false);
	}
	
	/**
	 * Call to find out information about available items.
	 * 
	 * This will generate one OnItemInfoFetchCompleted message
	 * covering the items specified as a parameter.
	 * 
	 * @param skus
	 *            Comma separated list of item SKUs
	 */
	@Override
	public void fetchItemInfo(String skus) {
		logDebug("fetchItemInfo method called");
		// Whitespace around commas is trimmed: "a , b" gives [a, b]. An empty string gives one
		// empty SKU, and null throws.
		List<String> skuList = Arrays.asList(skus.split("\\s*,\\s*"));
		if (skuList.isEmpty()) {
			logDebug("No items to update prices.");
		} else {
			// The set drops duplicate SKUs.
			Set<String> uniqueSkus = new HashSet<String>(skuList);
			PurchasingManager.initiateItemDataRequest(uniqueSkus);
		}
	}
	
	
	/**
	 * Restores prior purchase to this user using existing inventory
	 * 
	 * @param isAdditional
	 */
	private void restorePurchases(boolean isAdditional) {
		logDebug("restorePurchases method called");
		// Only continuation pages pass isAdditional as true.
		if ((mIsRestoring) && ! isAdditional) {
			sendUnityErrorMessage(ON_PURCHASE_RESTORE_ERROR, "FailedToRestore", "A restore is already in progress");
		}
		else {
			mIsRestoring = true;
			PurchasingManager.initiatePurchaseUpdatesRequest(mOffset);
			sendUnityMessage(ON_PURCHASE_RESTORE_INITIATED);
		}
	}
	
	/**
	 * Called when the response for a purchase request is received from the Market app
	 *
	 * @param response {@link com.amazon.inapp.purchasing.PurchaseResponse} for the purchase request
	 */
	private void processPurchaseResponse(PurchaseResponse response) {
		switch (response.getPurchaseRequestStatus()) {
			// Falls through, so an already entitled item is reported as OnPurchaseSuccess with its
			// receipt.
			case ALREADY_ENTITLED:
			// The data has already been entitled so allow the purchase
			case SUCCESSFUL:
				// Report the successful purchase to Unity
				Receipt receipt = response.getReceipt();
				processReceipt(response.getRequestId(), receipt.getSku(), receipt.getPurchaseToken(), response.getUserId());
				break;
			case FAILED:
				// The purchase failed or was cancelled by the user
				sendPurchaseErrorMessage(response.getRequestId(), mRequestIdToItemSkuMap.get(response.getRequestId()), "UnknownError", "An unknown error occurred or the user pressed cancel");
				break;
			case INVALID_SKU:
				// The SKU is not valid for purchase
				sendPurchaseErrorMessage(response.getRequestId(), mRequestIdToItemSkuMap.get(response.getRequestId()), "InvalidSku", "Invalid SKU or otherwise invalid transaction");
				break;
			// This error carries no request id or SKU, only the code and message.
			default:
				// Unexpected status, reported as a server communication error
				sendUnityErrorMessage(ON_PURCHASE_ERROR, "ServerCommunicationError", "Response status was unexpected");
				break;
		}
	}

	/**
	 * Sends a purchase success reply, which indicates the grant operation has in fact succeeded.
	 * 
	 * @param requestId The request id associated with the purchase
	 * @param itemSku The itemSku that was purchased
	 * @param purchaseToken A unique ID generated by the payment transaction
	 * @param userId The user who made the purchase
	 */
	private void processReceipt(String requestId, String itemSku, String purchaseToken, String userId) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put(REQUEST_ID, requestId);
		params.put(ITEM_SKU, itemSku);
		params.put(PURCHASE_TOKEN, purchaseToken);
		params.put(USER_ID, userId);
		
		sendUnityMessage(ON_PURCHASE_SUCCESS, params);			
	}

	/**
	 * Sends the OnPurchaseError message
	 * 
	 * @param requestId Request id of the purchase
	 * @param itemSku Item SKU, or null if unknown
	 * @param errorCode Error code
	 * @param errorMessage Error message
	 */
	private void sendPurchaseErrorMessage(String requestId, String itemSku, String errorCode, String errorMessage) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put(REQUEST_ID, requestId);
		// "Unknown" is used when purchase never recorded this request id.
		params.put(ITEM_SKU, itemSku == null ? "Unknown" : itemSku);
		params.put(ERROR_CODE, errorCode);
		params.put(ERROR_MESSAGE, errorMessage);
		
    	sendUnityMessage(ON_PURCHASE_ERROR, params);
	}
}
