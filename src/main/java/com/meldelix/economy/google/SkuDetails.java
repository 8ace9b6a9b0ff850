package com.meldelix.economy.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's listing as the billing service reports it.
 */
public class SkuDetails {
    private final String mSku;
    private final String mDisplayPrice;
    private final long mPriceAmountMicros;
    private final String mCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mDisplayPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    /** The formatted price with its currency sign, e.g. "$0.99". */
    public String getDisplayPrice() {
        return mDisplayPrice;
    }

    /** The price as a number, e.g. 0.99 for 990000 micros. */
    public double getPrice() {
        return mPriceAmountMicros / 1000000.0;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
