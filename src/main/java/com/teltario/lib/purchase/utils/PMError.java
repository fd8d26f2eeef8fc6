/*
 * Carries an error code and message, which Gson maps to and from the JSON keys errorCode and
 * message.
 */
package com.teltario.lib.purchase.utils;

import com.google.gson.annotations.SerializedName;

public class PMError {

    @SerializedName("errorCode")
    public int mErrorCode = -1;

    @SerializedName("message")
    public String mMessage = null;

    public PMError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

}
