// Stand-in for the Play Store's billing service, in process: it answers unpaid. Billing is
// supported for both item types, it knows its catalogue's SKUs, nothing is owned, and its
// purchase screen answers that the user did not pay. Whoever plays the store fills the catalogue.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub {

	/** The result code and data that the purchase screen gives back: the user did not pay. */
	public static final int PURCHASE_SCREEN_RESULT = Activity.RESULT_CANCELED;

	private final Context mContext;
	/** SKU details JSON by SKU. */
	private final Map<String, JSONObject> mCatalogue = new HashMap<String, JSONObject>();

	public PlayStoreBillingService(Context context) {
		mContext = context;
	}

	public void addToCatalogue(String sku, String type, String price, long priceAmountMicros, String currencyCode)
			throws JSONException {
		mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
				.put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode));
	}

	public static Intent purchaseScreenData() {
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject item = mCatalogue.get(sku);
			if (item != null && type.equals(item.optString("type"))) {
				details.add(item.toString());
			}
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mCatalogue.containsKey(sku)) {
			return response(4);
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle answer = response(0);
		answer.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = response(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}
}
