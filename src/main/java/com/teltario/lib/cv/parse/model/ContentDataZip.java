/*
 * Three strings, each starting empty, travel through a Parcel in the fixed order url, zip path,
 * extract folder, and the Parcel constructor and writeToParcel must both keep that order.
 * isContentFileExist judges presence by the folder on disk, not by the zip.
 */
package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

/**
 * The content zip of an item: its server url, where it is downloaded to and the folder it is
 * extracted into.
 */
public class ContentDataZip implements Parcelable {
    private String mUrl = "";
    private String mLocalZipPath = "";
    private String mExtractFolder = "";

    public static final Creator<ContentDataZip> CREATOR = new Creator<ContentDataZip>() {
        @Override
        public ContentDataZip createFromParcel(Parcel source) {
            return new ContentDataZip(source);
        }

        @Override
        public ContentDataZip[] newArray(int size) {
            return new ContentDataZip[size];
        }
    };

    public ContentDataZip() {
    }

    /**
     * Reads in the order writeToParcel writes; a new field must go in the same position on both
     * sides.
     */
    public ContentDataZip(Parcel in) {
        mUrl = in.readString();
        mLocalZipPath = in.readString();
        mExtractFolder = in.readString();
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getLocalZipPath() {
        return mLocalZipPath;
    }

    public void setLocalZipPath(String localZipPath) {
        mLocalZipPath = localZipPath;
    }

    public String getExtractFolder() {
        return mExtractFolder;
    }

    public void setExtractFolder(String extractFolder) {
        mExtractFolder = extractFolder;
    }

    /**
     * The content is there once its extract folder holds the unzipped files.
     */
    public boolean isContentFileExist() {
        // An unset folder counts as missing content.
        if (TextUtils.isEmpty(mExtractFolder)) {
            return false;
        }
        // list() returns null when the path is missing or not a directory, and an empty array for
        // an empty folder; either means nothing is extracted. A single file in the folder counts
        // as present.
        String[] files = new File(mExtractFolder).list();
        return files != null && files.length > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeString(mLocalZipPath);
        dest.writeString(mExtractFolder);
    }
}
