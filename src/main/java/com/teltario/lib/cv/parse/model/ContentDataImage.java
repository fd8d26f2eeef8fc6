/*
 * Holds two strings that both start empty and carries them across a Parcel; the Parcel constructor
 * reads them in the order writeToParcel writes them, url first and local path second, and CREATOR
 * is the hook the platform uses to rebuild an instance.
 */
package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of an item (thumbnail, preview or sample): where it lies on the server and where it
 * is cached on the device.
 */
public class ContentDataImage implements Parcelable {
    private String mUrl = "";
    private String mLocalPath = "";

    public static final Creator<ContentDataImage> CREATOR = new Creator<ContentDataImage>() {
        @Override
        public ContentDataImage createFromParcel(Parcel source) {
            return new ContentDataImage(source);
        }

        @Override
        public ContentDataImage[] newArray(int size) {
            return new ContentDataImage[size];
        }
    };

    public ContentDataImage() {
    }

    /**
     * The read order must match writeToParcel; swapping one side would swap the url and the local
     * path.
     */
    public ContentDataImage(Parcel in) {
        mUrl = in.readString();
        mLocalPath = in.readString();
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath) {
        mLocalPath = localPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeString(mLocalPath);
    }
}
