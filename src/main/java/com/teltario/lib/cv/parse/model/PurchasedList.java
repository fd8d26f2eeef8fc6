/*
 * Wraps a purchase query response: a success value, a list of Purchase entries under the JSON key
 * result, and a PurchaseError under error. All three fields are parcelled in a fixed order, and
 * the reading constructor mirrors writeToParcel step by step.
 */
package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PurchasedList implements Parcelable {
    /**
     * <b>success:</b>
     * <br/>* The value of result which purchased item.
     */
    @SerializedName("success")
    private int mSuccess = -1;
    /**
     * <b>PurchasedList:</b>
     * <br/>* The list of purchase.
     */
    @SerializedName("result")
    private ArrayList<Purchase> mPurchases = new ArrayList<>();
    /**
     * <b>PurchasedError:</b>
     * <br/>* The error detail of purchase.
     */
    @SerializedName("error")
    private PurchaseError mError = new PurchaseError();

    public static final Creator<PurchasedList> CREATOR = new Creator<PurchasedList>() {

        @Override
        public PurchasedList createFromParcel(Parcel source) {
            return new PurchasedList(source);
        }

        @Override public PurchasedList[] newArray(int size) {
            return new PurchasedList[size];
        }
    };

    /**
     * Leaves the defaults: success -1, an empty list and a default PurchaseError.
     */
    public PurchasedList() {
    }

    /**
     * Reads in write order: the int, then the typed list, then the nested error. The list is
     * appended into the empty ArrayList the field already holds, and the error uses
     * PurchaseError's class loader.
     */
    public PurchasedList(Parcel in) {
        mSuccess = in.readInt();
        in.readTypedList(mPurchases, Purchase.CREATOR);
        mError = in.readParcelable(PurchaseError.class.getClassLoader());
    }

    // parcelable part
    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mSuccess);
        out.writeTypedList(mPurchases);
        out.writeParcelable(mError, flags);
    }
}
