package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.lib.cv.utils.LogUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Root of the index JSON: the content types and the list of server URLs.
 */
public class ContentSetIndex implements Parcelable {
    /**
     * <b>types:</b>
     * <br/>* The list of content types.
     */
    @SerializedName("types")
    private ArrayList<ContentSetType> mTypes = new ArrayList<>();

    /**
     * <b>server_list:</b>
     * <br/>* The list of server index url
     */
    @SerializedName("server_list")
    private ArrayList<String> mServerList = new ArrayList<>();

    /**
     * Rebuilds an index written by writeToParcel.
     */
    public static final Creator<ContentSetIndex> CREATOR = new Creator<ContentSetIndex>() {
        @Override
        public ContentSetIndex createFromParcel(Parcel source) {
            return new ContentSetIndex(source);
        }

        @Override
        public ContentSetIndex[] newArray(int size) {
            return new ContentSetIndex[size];
        }
    };

    /**
     * Reads into the lists created by the field initializers. Types come before the server list,
     * matching writeToParcel.
     */
    public ContentSetIndex(Parcel in) {
        in.readTypedList(mTypes, ContentSetType.CREATOR);
        in.readStringList(mServerList);
    }

    /**
     * Returns the ArrayList of content types.
     *
     * @return list of content types.
     */
    public ArrayList<ContentSetType> getContentTypes() {
        // Returns the live list, not a copy.
        return mTypes;
    }

    /**
     * Returns all server lists of json response.
     *
     * @return All serverlist
     */
    public ArrayList<String> getServerList() {
        return mServerList;
    }

    /**
     * Get ContentType object by content type string.
     *
     * @param type
     *            The type of ContentSetType
     * @return ContentSetType The instance with given type string
     */
    public ContentSetType getContentType(String type) {
        // The match is exact and case-sensitive. Entries that are null or have a null type are
        // skipped, and the first match wins.
        if (mTypes != null && mTypes.size() > 0) {
            for (ContentSetType contentType : mTypes) {
                if (contentType != null && contentType.getType() != null &&
                        contentType.getType().equals(type)) {
                    return contentType;
                }
            }
        }
        LogUtils.w(ContentSetIndex.class.getSimpleName(), "Find type is fail.");
        // Returns null when nothing matches, including when the list is empty, so callers must
        // handle null.
        return null;
    }

    // Parcelable
    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mTypes);
        dest.writeStringList(mServerList);
    }
}
