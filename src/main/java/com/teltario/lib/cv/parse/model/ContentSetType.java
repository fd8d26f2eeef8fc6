package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One content type with its version, new-arrival timestamp and set list.
 */
public class ContentSetType implements Parcelable {
    /**
     * <b>type:</b>
     * <br/>* The type of this content set.
     */
    @SerializedName("type")
    private String mType = "";

    /**
     * <b>version:</b>
     * <br/>* The content set version of this set.
     */
    @SerializedName("version")
    private String mVersion = "";

    /**
     * <b>new_arrival:</b>
     * <br/>* The date for tag NEW in getNewArrival() of the item set. (timestamp)
     */
    @SerializedName("new_arrival")
    private String mNewArrival = "";

    /**
     * <b>items:</b>
     * <br/>* The list of set.
     */
    @SerializedName("items")
    private ArrayList<ContentSet> mSets = new ArrayList<>();

    public static final Creator<ContentSetType> CREATOR = new Creator<ContentSetType>() {
        @Override
        public ContentSetType createFromParcel(Parcel source) {
            return new ContentSetType(source);
        }

        @Override
        public ContentSetType[] newArray(int size) {
            return new ContentSetType[size];
        }
    };

    public ContentSetType() {}

    /**
     * Parcel order is type, sets, version, new arrival, which differs from field order. It must
     * stay identical to writeToParcel.
     */
    public ContentSetType(Parcel in) {
        mType = in.readString();
        in.readTypedList(mSets, ContentSet.CREATOR);
        mVersion = in.readString();
        mNewArrival = in.readString();
    }

    /**
     * Returns the type of this ContentSetType.
     *
     * @return type name
     */
    public String getType() {
        return mType;
    }

    /**
     * Returns the ArrayList of set.
     *
     * @return list of set
     */
    public ArrayList<ContentSet> getSets() {
        // Returns the live list, not a copy.
        return mSets;
    }

    /**
     * Returns the date for tag NEW in getNewArrival() of the item set.
     *
     * @return timestamp the date for tag NEW
     */
    public String getNewArrival() {
        return mNewArrival;
    }

    // Parcelable
    @Override public int describeContents() {
        return 0;
    }

    /**
     * Same order as the Parcel constructor. Reordering either side corrupts every field that
     * follows.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeTypedList(mSets);
        dest.writeString(mVersion);
        dest.writeString(mNewArrival);
    }
}
