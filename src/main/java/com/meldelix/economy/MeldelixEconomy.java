package com.meldelix.economy;

import static com.meldelix.economy.MeldelixEconomyCallbackConstants.*;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.json.JSONObject;

/**
 * Base for store-specific economies. Only one instance is active at a time, and the register
 * methods set it. Every result reaches Unity through sendUnityMessage.
 */
public abstract class MeldelixEconomy {
	
	/** Used to identify a particular store implementation */
	private String mStoreFrontType;
	
	/** Identifies the game object to which data should be come back to */
	private String mCallbackObjectName;
	
	/** Indicates that logging should occur */
	private boolean mDebug;
	
	private static final String LOG_TAG = "MeldelixEconomy";
	private static final String EMPTY_JSON = "{}";
	
	private Context mContext;
	private boolean mInitialized;
	
	// Internal instance set by one of the register methods
	protected static MeldelixEconomy mInstance;

	public static MeldelixEconomy getInstance() {
	    return mInstance;
	}
	
	/**
	 * Sets this wrapper to expect Amazon Store Front
	 * @param context
	 */
	public static void registerForAmazon(Context context) {
		// The application context lets the instance outlive the activity. This replaces any
		// earlier instance without calling destroy on it.
		mInstance = new MeldelixEconomyAmazonImpl(context.getApplicationContext());
	}
	
	/**
	 * Sets this wrapper to expect Google Store Front
	 * @param context
	 */
	public static void registerForGooglePlay(Context context) {
		mInstance = new MeldelixEconomyGoogleImpl(context.getApplicationContext());
	}
	
	/**
	 * Returns true only when a Google Play instance claims the result. With no instance or with
	 * Amazon it returns false, so the caller falls back to its own handling.
	 */
	public static boolean handleActivityResult(int requestCode,
			int resultCode, Intent data) {
		
		boolean result = false;
		
		if (mInstance == null) {
			Log.w(LOG_TAG, "handleActivityResult called, but no instance yet exists");
		}
		else if (mInstance instanceof MeldelixEconomyGoogleImpl) {
			Log.d(LOG_TAG, "handleActivityResult called - passing to Google play for handling");
			result = ((MeldelixEconomyGoogleImpl) mInstance).handleResult(requestCode, resultCode, data);
		}
		else {
			Log.d(LOG_TAG, "handleActivityResult called - ignoring because Google Play not supported");			
		}
		
		return result;
	}
	
	/** 
	 * Construct a MeldelixEconomy
	 * @param context The context used by the store implementation
	 */
	public MeldelixEconomy(Context context) {
		mContext = context;
	}
	
	/**
	 * Call to initialize this component
	 * 
	 * @param callbackObjectName
	 *            The name of the game object which receives messages from this class
     * @param storeFrontType (optional, used internally to indicate the identity of the subclass implementation
	 */
	public void initialize(String callbackObjectName, String storeFrontType) {
		// Until this runs the callback object name is null, so every message to Unity is logged
		// and dropped.
		logDebug("initialize method called");
		mCallbackObjectName = callbackObjectName;
		mStoreFrontType = storeFrontType;
		mInitialized = true;
		logDebug("initialize method complete");
	}
	
	/**
	 * Call to start recieving data
	 */
	public abstract void startup();
	
	/**
	 * Call to purchase the item identified by itemSku
	 * 
	 * NOTE: This should generate either one OnPurchaseSuccess or OnPurchaseError
	 * 
	 * @param itemSku
	 * Identifier of the item to purchase (required)
	 * @param variantCode
	 * Strategy application variant identifier (required)
	 * @param additionalProperties
	 * Serialized properties from the economy system for tracking purposes (required)
	 * @param activity
	 * The Activity that shows the store's purchase screen
	 * @param callbackData
	 * Tracking identifier for the purchase
	 */
	public abstract void purchase(String itemSku, String variantCode, String additionalProperties, Object activity, String callbackData);

	/**
	 * Call to purchase the subscription identified by itemSku
	 * 
	 * NOTE: This should generate either one OnPurchaseSuccess or OnPurchaseError
	 * 
	 * @param itemSku
	 * Identifier of the item to purchase (required)
	 * @param variantCode
	 * Strategy application variant identifier (required)
	 * @param additionalProperties
	 * Serialized properties from the economy system for tracking purposes (required)
	 * @param activity
	 * The Activity that shows the store's purchase screen
	 * @param callbackData
	 * Tracking identifier for the purchase
	 */
	public abstract void purchaseSubscription(String itemSku, String variantCode, String additionalProperties, Object activity, String callbackData);
	
	/**
	 * Call to close a purchase.  This means it will be forever invalidated.
	 * @param requestId
	 * @param notificationId
	 * @param signedData
	 * @param signature
	 */
	public abstract void closePurchase(String requestId,
            String notificationId,
            String signedData,
            String signature);

	/**
	 * Call to find out information about available items.
	 * 
	 * This will generate an OnItemInfoFetchCompleted event 
	 * 
	 * @param itemSku Item to fetch information for
	 */
	public abstract void fetchItemInfo(String itemSku);
	
	/**
	 * Call to restore any lost purchases
	 * 
	 * This will generate an OnPurchaseRestoreCompleted or (one of more) OnPurchaseSuccess events
	 * 
	 * OnPurchaseRestoreError message will be generated if unable to restore
	 */
	public abstract void restorePurchases();
	
	/**
	 * The instance stays registered. Later messages are only logged, because the callback name is
	 * cleared.
	 */
	public void destroy()
	{
		logDebug("destroy method called");
		mCallbackObjectName = null;
	}
	
	/**
	 * Call to indicate that logging should occur
	 */
	public void enableLogging() {
		mDebug = true;
	}

//===================================================================================================================
// All messages back to unity are sent on this single method
//===================================================================================================================
	
	protected void sendUnityMessage(String eventName) {
		// Even an empty map gets the store front type and library version added.
		sendUnityMessage(eventName, new HashMap<String, String>());
	}
	
	protected void sendUnityMessage(String eventName, String key, String value) {
		// Key and value are inserted without JSON escaping, so neither may contain quotes or
		// backslashes. Unlike the map overloads, this adds no store front type or library version.
		sendUnityMessage(eventName, "{\"" + key + "\" : \"" + value + "\"}");
	}	

	protected void sendUnityErrorMessage(String eventName, String errorCode, String errorMessage) {
		Map<String, String> errorMap = new HashMap<String, String>();
		errorMap.put(ERROR_CODE, errorCode);
		errorMap.put(ERROR_MESSAGE, errorMessage);
		sendUnityMessage(eventName, errorMap);
	}

	protected void sendUnityMessage(String eventName, Map<String, String> params) {
		// This writes into the caller's map, so the map must be mutable.
		params.put(STORE_FRONT_TYPE, mStoreFrontType);
		params.put(STORE_FRONT_LIB_VERSION, MECO_NATIVE_LIB_VERSION);		
		sendUnityMessage(eventName, new JSONObject(params).toString());
	}

	protected void sendUnityMessage(String eventName, String params) {
		// A null payload becomes "{}", so Unity always receives a JSON object.
		if (params == null) {
			params = EMPTY_JSON;
		}		
		if (mCallbackObjectName == null) {
			logError("No callback object name specified to send method: " + eventName);
		}
		else {
			logDebug("Send " + eventName + " to " + mCallbackObjectName);
			UnityPlayer.UnitySendMessage(mCallbackObjectName, eventName, params);
		}
	}	
	
	protected void logDebug(String message) {
		// All log helpers, errors included, stay silent until enableLogging is called.
		if (mDebug) {
			Log.d(LOG_TAG, message);
		}
	}

	protected void logError(String message) {
		if (mDebug) {
			Log.e(LOG_TAG, message);
		}
	}
	
	protected void logWarn(String message) {
		if (mDebug) {
			Log.w(LOG_TAG, message);
		}
	}
	
	protected void logWarn(String message, Throwable t) {
		if (mDebug) {
			Log.w(LOG_TAG, message, t);
		}
	}
	
	protected void logError(String message, Throwable t) {
		if (mDebug) {
			Log.e(LOG_TAG, message, t);
		}
	}	

	protected Context getContext() {
		return mContext;
	}

	protected boolean isInitialized() {
		return mInitialized;
	}
	
	protected boolean isDebug() {
		return mDebug;
	}
	
	/**
	 * Returns null for a null date. Otherwise formats in UTC without milliseconds: month 3, day 5
	 * at 7:04:09 UTC becomes YYYY-03-05T07:04:09Z.
	 */
	protected String dateToISO8601(Date date) {
		String result = null;
		if (date != null) {
			// A zero offset makes the calendar fields read as UTC, which matches the trailing Z.
			SimpleTimeZone timeZone = new SimpleTimeZone(0, "GMT");
			StringBuilder dateBuilder = new StringBuilder();
			Calendar calendar = new GregorianCalendar(timeZone);
			calendar.setTime(date);
			
			// The year is not padded, so years below 1000 give fewer than four digits.
			int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based. Adding one gives 1 to 12.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DATE);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			dateBuilder.append(year);
			dateBuilder.append("-");
			if (month < 10) {
				dateBuilder.append("0");
			}
			dateBuilder.append(month);
			dateBuilder.append("-");
			if (day < 10) {
				dateBuilder.append("0");
			}
			dateBuilder.append(day);
			dateBuilder.append("T");
			if (hour < 10) {
				dateBuilder.append("0");
			}
			dateBuilder.append(hour);
			dateBuilder.append(":");
			if (minute < 10) {
				dateBuilder.append("0");
			}
			dateBuilder.append(minute);
			dateBuilder.append(":");
			if (second < 10) {
				dateBuilder.append("0");
			}
			dateBuilder.append(second);
			dateBuilder.append("Z");
			result = dateBuilder.toString();
		}
		
		return result;
	}
}
