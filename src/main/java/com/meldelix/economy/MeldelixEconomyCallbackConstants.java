/*
 * Keys of the JSON payloads and the Unity event names the economy classes send; each event name is
 * the method called on the callback object.
 */
package com.meldelix.economy;

public interface MeldelixEconomyCallbackConstants {
	//	 Used as data codes for the Callbacks
	String ERROR_CODE = "errorCode";
	String ERROR_MESSAGE = "errorMessage";
	
	String REQUEST_ID = "requestId";
	
	String NOTIFICATION_ID = "notificationId";
	String TRANSACTION_ID = "transactionId";
	String ITEM_SKU = "itemSku";
	String ADDITIONAL_PROPERTIES = "additionalProperties";
	String VARIANT_CODE = "variantCode";
	/**
	 * Carries the callbackData passed to purchase.
	 */
	String TRACKING_ID = "tracking_id";
	String DATE = "date";

	String SIGNED_DATA = "signedData";
	String SIGNATURE = "signature";
	
	String USER_ID = "userId";
	
	String STORE_FRONT_LIB_VERSION = "storeFrontLibVersion";
	/**
	 * Added with STORE_FRONT_TYPE to every map-based message.
	 */
	String MECO_NATIVE_LIB_VERSION = "2.21.0";
	String STORE_FRONT_TYPE = "storeFrontType";
	String PURCHASE_TOKEN = "purchaseToken";
	/**
	 * Its value is a JSON string mapping each SKU to another JSON string.
	 */
	String ITEM_SKUS = "itemSkus";
	
	// Messages for OnPurchase
	
	String ON_PURCHASE_INITIATED = "OnPurchaseInitiated";
	String ON_PURCHASE_SUCCESS = "OnPurchaseSuccess";
	String ON_PURCHASE_CANCELLED = "OnPurchaseCancelled";
	String ON_PURCHASE_ERROR = "OnPurchaseError";
	
	String ON_PURCHASE_RESTORE_INITIATED = "OnPurchaseRestoreInitiated";
	String ON_PURCHASE_RESTORE_COMPLETED= "OnPurchaseRestoreCompleted";
	String ON_PURCHASE_RESTORE_ERROR = "OnPurchaseRestoreError";
	
	// Messages for item info
	
	String ON_ITEM_INFO_FETCH_COMPLETED = "OnItemInfoFetchCompleted";

}
