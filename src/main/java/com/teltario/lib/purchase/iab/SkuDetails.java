/*
 * Parses a product's details JSON in the constructor, keeping the raw text and taking out the sku,
 * the price as display text and the currency code. A missing key leaves its field as the empty
 * string, while invalid JSON throws.
 */
package com.teltario.lib.purchase.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them: sku, price text and currency code.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mPrice;
    String mPriceCode;
    String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mPriceCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCode() {
        return mPriceCode;
    }
}
