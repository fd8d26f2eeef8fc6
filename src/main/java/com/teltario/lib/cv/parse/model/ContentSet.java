package com.teltario.lib.cv.parse.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;
import com.google.gson.annotations.SerializedName;

/**
 * One set entry from a type's item list. Its files live under files/<type>/<id>, and the server
 * copy is at <service url>/<path>.
 */
public class ContentSet extends ContentVersion implements Parcelable {
    /**
     * <b>type:</b>
     * <br/>* The type of this content set.
     */
    @SerializedName("type")
    private String mType = "";

    /**
     * <b>path:</b>
     * <br/>* The path of set json file.
     */
    @SerializedName("path")
    private String mPath = "";

    public static final Creator<ContentSet> CREATOR = new Creator<ContentSet>() {
        @Override
        public ContentSet createFromParcel(Parcel source) {
            return new ContentSet(source);
        }

        @Override
        public ContentSet[] newArray(int size) {
            return new ContentSet[size];
        }
    };

    /**
     * The parent's id and version are read first, then type and path. This order must match
     * writeToParcel.
     */
    public ContentSet(Parcel in) {
        super(in);
        mType = in.readString();
        mPath = in.readString();
    }

    /**
     * Returns the type of this ContentSet.
     *
     * @return type name
     */
    public String getType() {
        return mType;
    }

    /**
     * Get default JSON file url.
     *
     * @param server
     *            ServerDispatcher
     * @return Default JSON file url
     */
    public String getDefaultUrl(ContentVendor.ServerDispatcher server) {
        // For example, path "sets/a.json" gives "<service url>/sets/a.json".
        return server.getServiceUrl() + "/" + mPath;
    }

    /**
     * Get local JSON file url.
     *
     * @param server
     *            ServerDispatcher
     * @param local
     *            locale infomation
     * @return Local JSON file url
     */
    public String getLocalUrl(ContentVendor.ServerDispatcher server, String local) {
        // An empty locale returns "" rather than a URL, so callers must check for it.
        if (TextUtils.isEmpty(local)) {
            LogUtils.e(ContentSet.class.getSimpleName(), "local is empty");
            return "";
        }
        // Every ".json" in the path becomes "-<locale>.json". For example, "sets/a.json" with
        // "zh_TW" gives "sets/a-zh_TW.json". A path without ".json" yields the default URL
        // unchanged.
        String localJSON = "-" + local + ".json";
        return server.getServiceUrl() + "/" + mPath.replace(".json", localJSON);
    }

    /**
     * Get the path of downloaded default JSON file.
     *
     * @param context
     *            Context
     * @return default JSON path
     */
    public String getDefualtPath(Context context) {
        if (context == null) {
            return "";
        }
        // The downloaded default file always sits in the set folder as "default.json".
        // CVUtils.isDefaultJSONFile matches this name.
        return getFolder(context) + "/default.json";
    }

    /**
     * Get the path of downloaded local JSON file.
     *
     * @param context
     *            Context
     * @param local
     *            locale infomation
     * @return local JSON path
     */
    public String getLocalPath(Context context, String local) {
        if (context == null || TextUtils.isEmpty(local)) {
            return "";
        }
        // The file is named "<locale>.json", for example "zh_TW.json". CVUtils.isLocaleJSONFile
        // matches this name.
        return getFolder(context) + "/" + local + ".json";
    }

    /**
     * Get the path of previous JSON file.
     *
     * @param context
     *            Context
     * @return old JSON path
     */
    public String getOldJSONPath(Context context) {
        if (context == null) {
            return "";
        }
        return getFolder(context) + "/old.json";

    }

    /**
     * Get the path of this set folder.
     *
     * @param context
     *            Context
     * @return Files path
     */
    public String getFolder(Context context) {
        if (context == null) {
            return "";
        }
        // With a null context this returns "", so the path helpers above return "" too. The folder
        // is files/<type>/<id>, which is the layout CVUtils.getItemFolderByType walks.
        return CVUtils.getFilePath(context) + "/" + mType + "/" + getID();
    }

    /**
     * Check the ID value of ContentSet.
     *
     * @param o
     *            ContentSet
     * @return Check the equal ID of ContentSet
     */
    @Override
    public boolean equals(Object o) {
        // Equality uses only the ID, against either a ContentSet or a ContentDataSet. Type, path
        // and version are ignored.
        if (o instanceof ContentSet) {
            ContentSet set = (ContentSet) o;
            return set.getID().equals(this.getID());
        } else if (o instanceof ContentDataSet) {
            ContentDataSet set = (ContentDataSet) o;
            return set.getID().equals(this.getID());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        String id = getID();
        return id == null ? 0 : id.hashCode();
    }

    // Parcelable
    @Override public void writeToParcel(Parcel out, int flags) {
        // Parent fields are written first, so the Parcel constructor can call super(in) before
        // reading type and path.
        super.writeToParcel(out, flags);
        out.writeString(mType);
        out.writeString(mPath);
    }
}
