/*
 * Parses a server reply string once, in the constructor, into public fields. When "success" is 1,
 * it reads "time" and collects each "sku" from the "result" array. Otherwise it replaces the
 * default error with the "error" object, which Gson maps onto PMError. Any exception is caught and
 * logged, and the fields set before it are kept. A reply that is not a JSON object therefore
 * leaves the defaults: not successful, error 256 "OK", an empty SKU list and time 0.
 */
package com.teltario.lib.purchase.server;

import android.text.TextUtils;

import com.teltario.lib.purchase.utils.Constants;
import com.teltario.lib.purchase.utils.LogUtils;
import com.teltario.lib.purchase.utils.PMError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class HttpsRespond {
    private Gson mGson;
    public String mRespondString = null;
    public boolean mIsSuccess = false;
    public PMError mError = null;
    public List<String> mSkuList;
    public long mTime = 0L;

    /**
     * The defaults must be set before processRespondData runs, because it only overwrites the
     * fields it finds in the reply.
     */
    public HttpsRespond(String respondString) {
        mRespondString = respondString;
        mError = new PMError(256, "OK");
        mSkuList = new ArrayList<>();
        mGson = new Gson();
        processRespondData(mRespondString);
    }

    private void processRespondData(String json) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject jObject = parser.parse(json).getAsJsonObject();
            if (getIsSuccess(jObject)) {
                setTime(jObject);
                setResult(jObject);
            } else {
                JsonElement jElement = getJElement(jObject, "error");
                if (jElement != null && mGson != null) {
                    mError = mGson.fromJson(jElement, PMError.class);
                } else {
                    LogUtils.e("HttpsRespond", "Something wrong in parsing error.");
                }
            }
        } catch (Exception e) {
            if (e instanceof JsonParseException) {
                LogUtils.e("HttpsRespond", "Catch JsonParseException in processReturnJson");
            } else if (e instanceof NullPointerException) {
                LogUtils.e("HttpsRespond", "Catch NullPointerException in processReturnJson");
            }
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing "success" key returns false and leaves mIsSuccess false; any value other than 1,
     * such as 0, also counts as failure.
     */
    private boolean getIsSuccess(JsonObject jObject) {
        JsonElement jElement = getJElement(jObject, "success");
        if (jElement != null) {
            mIsSuccess = (jElement.getAsInt() == 1);
        } else {
            return false;
        }
        return mIsSuccess;
    }

    private void setTime(JsonObject jObject) {
        JsonElement jElement = getJElement(jObject, "time");
        if (jElement != null) {
            mTime = jElement.getAsLong();
        }
    }

    /**
     * Entries without a "sku" key are skipped; a non-object entry or a non-array "result" throws,
     * and processRespondData catches it, keeping the SKUs added so far.
     */
    private void setResult(JsonObject jObject) {
        JsonElement jElement = getJElement(jObject, "result");
        if (jElement != null) {
            JsonArray jArray = jElement.getAsJsonArray();
            if (jArray != null) {
                for (int i = 0; i < jArray.size(); ++i) {
                    JsonElement tempEle = jArray.get(i);
                    if (tempEle != null) {
                        JsonObject tempObj = tempEle.getAsJsonObject();
                        JsonElement he = getJElement(tempObj, "sku");
                        if (he != null) {
                            String sku = he.getAsString();
                            mSkuList.add(sku);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null object, for an empty key, or for a key the object lacks.
     */
    private JsonElement getJElement(JsonObject jObject, String key) {
        return jObject != null && !TextUtils.isEmpty(key) ? jObject.get(key) : null;
    }
}
