package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Base for id/version entries. Subclasses write their own fields after these two strings.
 */
public class ContentVersion implements Parcelable {
    /**
     * <b>id:</b>
     * <br/>* The id of this ContentVersion.
     */
    @SerializedName("id")
    private String mID = "";

    /**
     * <b>version:</b>
     * <br/>* The version of this ContentVersion.
     */
    @SerializedName("version")
    private String mVersion = "";

    public static final Creator<ContentVersion> CREATOR = new Creator<ContentVersion>() {
        @Override
        public ContentVersion createFromParcel(Parcel source) {
            return new ContentVersion(source);
        }

        @Override
        public ContentVersion[] newArray(int size) {
            return new ContentVersion[size];
        }
    };

    public ContentVersion() {
    }

    /**
     * Reads id, then version. A subclass's super(in) consumes exactly these two strings.
     */
    public ContentVersion(Parcel in) {
        mID = in.readString();
        mVersion = in.readString();
    }

    /**
     * Returns the ID of this ContentVersion.
     *
     * @return ID string value
     */
    public String getID() {
        return mID;
    }

    /**
     * Returns the version of this ContentVersion.
     *
     * @return the version string value
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Check the ID value of ContentVersion.
     *
     * @param version
     *            ContentVersion
     * @return Check the equal ID of ContentVersion
     */
    public boolean asSameID(ContentVersion version) {
        // A null argument counts as a different ID.
        if (version == null) {
            return false;
        }

        // The comparison is exact and case-sensitive.
        return getID().equals(version.getID());
    }

    /**
     * Check the version value of ContentVersion.
     *
     * @param version
     *            ContentVersion
     * @return Check the equal version of ContentVersion
     */
    public boolean asSameVersion(ContentVersion version) {
        if (version == null) {
            return false;
        }

        // Plain string equality, so "1.0" and "1.00" differ.
        return getVersion().equals(version.getVersion());
    }

    // Parcelable
    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(mID);
        out.writeString(mVersion);
    }
}
