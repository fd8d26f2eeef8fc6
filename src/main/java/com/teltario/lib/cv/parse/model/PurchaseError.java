/*
 * Holds an error code and message for a purchase result, filled from JSON through the serialized
 * names and passed between components as a Parcelable. The parcel constructor reads the int and
 * then the string in the same order that writeToParcel writes them, so the two must change
 * together.
 */
package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PurchaseError implements Parcelable {

    public static String[] ERROR = {"Server error", "Purchase exist", "Invalid",
            "Query data fail", "Google auth fail",
            "Online verify fail, can not pass google verify",
            "Online verify fail, please check detail message",
            "Update purchase fail", "refresh_token update fail", "Not get refresh_token"};

    /**
     * <b>errorCode:</b>
     * <br/>* The error code of a specific error message.
     */
    @SerializedName("errorCode")
    private int mErrorCode = -1;

    /**
     * <b>message:</b>
     * <br/>* The message of a specific error code.
     */
    @SerializedName("message")
    private String mErrorMessage = "";

    public static final Creator<PurchaseError> CREATOR = new Creator<PurchaseError>() {

        @Override
        public PurchaseError createFromParcel(Parcel source) {
            return new PurchaseError(source);
        }

        @Override public PurchaseError[] newArray(int size) {
            return new PurchaseError[size];
        }
    };

    /**
     * Keeps the defaults, code -1 and an empty message; PurchasedList starts with an instance
     * built this way.
     */
    public PurchaseError() {
    }

    /**
     * Reads in write order: int first, then string.
     */
    public PurchaseError(Parcel in) {
        mErrorCode = in.readInt();
        mErrorMessage = in.readString();
    }

    // parcelable part
    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mErrorCode);
        out.writeString(mErrorMessage);
    }
}
