/*
 * Holds a category id and name taken from the JSON keys "id" and "name". It moves between
 * components as a Parcel: writeToParcel writes the id and then the name, and the Parcel
 * constructor reads them back in that same order.
 */
package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ContentDataCategory implements Parcelable {
    @SerializedName("id")
    private String mID = "";
    @SerializedName("name")
    private String mName = "";
    public static final Creator<ContentDataCategory> CREATOR = new Creator<ContentDataCategory>() {
        @Override
        public ContentDataCategory createFromParcel(Parcel source) {
            return new ContentDataCategory(source);
        }

        @Override
        public ContentDataCategory[] newArray(int size) {
            return new ContentDataCategory[size];
        }
    };


    public ContentDataCategory() {
    }

    /**
     * The read order (id, then name) must match writeToParcel, or the two values swap.
     */
    public ContentDataCategory(Parcel in) {
        mID = in.readString();
        mName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mID);
        dest.writeString(mName);
    }
}
