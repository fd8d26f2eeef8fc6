/*
 * Models one banner entry read from JSON (id, sample path, link path, support type) and turns its
 * relative paths into usable locations. After Gson fills the mapped fields, setServerUrl builds
 * the absolute link and sample URLs. setSampleLocalPath builds a cache location for the sample and
 * keeps it only if its canonical form stays inside the cache folder. The Parcel constructor and
 * writeToParcel move the same eight values in the same fixed order.
 */
package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltario.lib.cv.utils.CVUtils;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;

public class ContentDataBanner implements Parcelable {
    /**
     * Values to compare with getSupportedType(); the field below falls back to ALL (2) when it is
     * not overwritten.
     */
    public static class SupportedType {
        public static int FREE = 0;
        public static int PAID = 1;
        public static int ALL = 2;
    }
    @SerializedName("id")
    private String mID = "";

    @SerializedName("sample")
    private String mSamplePath = "";
    @SerializedName("link")
    private String mLinkPath = "";
    @SerializedName("support_type")
    private int mSupportedType = SupportedType.ALL;

    private String mType = "";
    private String mSampleUrl = "";
    private String mSampleLocalPath = "";
    private String mLinkUrl = "";
    public static final Creator<ContentDataBanner> CREATOR = new Creator<ContentDataBanner>() {
        @Override
        public ContentDataBanner createFromParcel(Parcel source) {
            return new ContentDataBanner(source);
        }

        @Override
        public ContentDataBanner[] newArray(int size) {
            return new ContentDataBanner[size];
        }
    };

    public ContentDataBanner() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, link path, link URL, sample path,
     * sample URL, sample local path, type, supported type; reordering either side shifts every
     * later value.
     */
    public ContentDataBanner(Parcel in) {
        mID = in.readString();
        mLinkPath = in.readString();
        mLinkUrl = in.readString();
        mSamplePath = in.readString();
        mSampleUrl = in.readString();
        mSampleLocalPath = in.readString();
        mType = in.readString();
        mSupportedType = in.readInt();
    }

    public int getSupportedType() {
        return mSupportedType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public String getID() {
        return mID;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public String getSampleUrl() {
        return mSampleUrl;
    }

    /**
     * The path is cachePath/storePathKey/banner/<id>/<name CVUtils.getFileNameFromPath takes from
     * mSamplePath>; if the id holds ".." segments that climb out of cachePath, the check fails and
     * mSampleLocalPath keeps its earlier value (empty by default).
     */
    public void setSampleLocalPath(String cachePath, String storePathKey) {
        String localPath = cachePath + "/" +
                storePathKey + "/"
                + "banner" + "/"
                + getID() + "/" + CVUtils.getFileNameFromPath(mSamplePath);
        if (isInsideFolder(cachePath, localPath)) {
            mSampleLocalPath = localPath;
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The trailing separator stops
     * "/data/cache2/x" from passing for base "/data/cache", and a target equal to the base itself
     * returns false. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(String baseFolder, String path) {
        try {
            String base = new File(baseFolder + "/").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public String getLocalPath() {
        return mSampleLocalPath;
    }

    public void setServerUrl(String serverURL) {
        if(!TextUtils.isEmpty(mLinkPath)) {
            mLinkUrl = mLinkPath.contains("://") ? mLinkPath : serverURL + "/" + mLinkPath;
            mSampleUrl = serverURL + "/" + mSamplePath;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror the Parcel constructor's read order field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mID);
        dest.writeString(mLinkPath);
        dest.writeString(mLinkUrl);
        dest.writeString(mSamplePath);
        dest.writeString(mSampleUrl);
        dest.writeString(mSampleLocalPath);
        dest.writeString(mType);
        dest.writeInt(mSupportedType);
    }
}
