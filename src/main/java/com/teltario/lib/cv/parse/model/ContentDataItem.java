/*
 * Models one downloadable content item parsed by Gson: remote paths, pricing, country lists, tags
 * and time windows, on top of the id and parcel data that ContentVersion handles.
 * setServerUrlAndLocalPath must run once the item is parsed: it builds URLs for the thumbnail,
 * preview, zip and samples and places their local files under per-item cache and file folders.
 * Folders that would escape their base are refused. Status checks such as isNew, getHotTag and
 * isLimitedFree compare the current time against stored bounds, using the server time when one has
 * been set. Items are equal by id and sort by featured value, then by name.
 */
package com.teltario.lib.cv.parse.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltario.lib.cv.utils.LogUtils;
import com.teltario.lib.cv.utils.CVUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ContentDataItem extends ContentVersion implements Parcelable, Comparable<ContentDataItem> {

    private static final String TAG = ContentDataItem.class.getSimpleName();

    /**
     * Raw JSON for the item, kept through setJSON and carried through the parcel as its string
     * form.
     */
    private JsonObject mJson;

    @SerializedName("name")
    private String mName = "";
    @SerializedName("description")
    private String mDescription = "";
    @SerializedName("thumbnail")
    private String mRemoteThumbPath = "";
    @SerializedName("preview")
    private String mRemotePreviewPath = "";
    @SerializedName("path")
    private String mRemoteZipPath = "";
    @SerializedName("price")
    private boolean mPrice = false;
    @SerializedName("size")
    private float mSize = -1;
    @SerializedName("enable")
    private boolean mEnable = false;
    @SerializedName("categories")
    private ArrayList<Integer> mCategories = new ArrayList<>();
    /**
     * Sort key for compareTo; lower values come first, and -1 is the default when the JSON lacks
     * it.
     */
    @SerializedName("feature")
    private int mFeatured = -1;
    @SerializedName("restrict_country")
    private ArrayList<String> mRestrictCountry = new ArrayList<>();
    @SerializedName("available_country")
    private ArrayList<String> mAvailableCountry = new ArrayList<>();
    @SerializedName("publishDate")
    private long mPublishDate = 0;
    @SerializedName("support_device")
    private int mSupportDevice = 0;
    @SerializedName("vendor")
    private int mVendor = 0;
    @SerializedName("vendor_feedback")
    private String mVendorFeedback = "";
    @SerializedName("discount")
    private int mDiscount;
    @SerializedName("samples")
    private ArrayList<String> mSamplePaths = new ArrayList<>();
    @SerializedName("author")
    private String mAuthor = "";
    @SerializedName("resource_vendor")
    private String mResourceVendor = "";
    /**
     * Indexed by Price enum ordinal in getOriginalPrice, so entry positions must follow that
     * enum's declaration order.
     */
    @SerializedName("originalPrices")
    private ArrayList<String> mOriginalPrice = new ArrayList<>();
    @SerializedName("valid_time")
    private long mValidTime = -1;
    @SerializedName("defaultPrice")
    private String mDefaultPrice = "";
    @SerializedName("newTag")
    private boolean mNewTag = false;
    @SerializedName("newDueDate")
    private long mNewDueDate = 0;
    /**
     * Treated as a [start, end] window in milliseconds only when it has exactly two entries; any
     * other length makes getHotTag false.
     */
    @SerializedName("hottag_duration")
    private long[] mHotTagDuration = new long[0];
    /**
     * Same two-entry [start, end] rule as mHotTagDuration, read by isLimitedFree.
     */
    @SerializedName("limited_free")
    private long[] mLimitedFree = new long[0];
    @SerializedName("app_version")
    private int mAppVersion = 0;

    /**
     * These folders hold the resolved per-item cache and file paths; setServerUrlAndLocalPath
     * fills them and the parcel carries them.
     */
    private String mType = "";
    private String mCacheFolder = "";
    private String mFileFolder = "";

    /**
     * Rebuilt from mSamplePaths by setServerUrlAndLocalPath, with one image per path in the same
     * order.
     */
    private ArrayList<ContentDataImage> mSamples = new ArrayList<>();
    private String mIABPrice = "";
    private String mPriceCode = "";
    private boolean mIsPurchase = false;
    /**
     * 0 means no server time is known, so the time checks fall back to the device clock.
     */
    private long mServerTime = 0;

    private ContentDataImage mThumbnail = new ContentDataImage();
    private ContentDataImage mPreview = new ContentDataImage();
    private ContentDataZip mContent = new ContentDataZip();

    public ContentDataItem() {

    }

    /**
     * super(in) must come first, since writeToParcel writes the ContentVersion data before
     * anything else. If the JSON string parses to null or JSON null (the writer sends "" when
     * mJson was null), mJson becomes an empty object instead.
     */
    public ContentDataItem(Parcel in) {
        super(in);

        JsonElement parse = new JsonParser().parse(in.readString());

        if(parse == null) {
            mJson = new JsonObject();
        } else {
            mJson = parse.isJsonNull() ? new JsonObject() : parse.getAsJsonObject();
        }

        mName = in.readString();
        mDescription = in.readString();
        mRemoteThumbPath = in.readString();
        mRemotePreviewPath = in.readString();
        mRemoteZipPath = in.readString();
        mPrice = in.readByte() != 0;
        mSize = in.readFloat();
        mEnable = in.readByte() != 0;
        mIABPrice = in.readString();
        mPriceCode = in.readString();
        mIsPurchase = in.readByte() != 0;

        mThumbnail = in.readParcelable(ContentDataImage.class.getClassLoader());
        mPreview = in.readParcelable(ContentDataImage.class.getClassLoader());
        mContent = in.readParcelable(ContentDataZip.class.getClassLoader());

        mCacheFolder = in.readString();
        mFileFolder = in.readString();


        mCategories = (ArrayList<Integer>) in.readSerializable();
        mFeatured = in.readInt();
        mDiscount = in.readInt();
        // readStringList fills the lists the field initializers already created, so they are never
        // null here.
        in.readStringList(mRestrictCountry);
        in.readStringList(mAvailableCountry);
        mPublishDate = in.readLong();
        mSupportDevice = in.readInt();
        mVendor = in.readInt();
        mVendorFeedback = in.readString();
        in.readTypedList(mSamples, ContentDataImage.CREATOR);
        mAuthor = in.readString();
        mResourceVendor = in.readString();
        mType = in.readString();
        in.readStringList(mOriginalPrice);
        mValidTime = in.readLong();
        mDefaultPrice = in.readString();
        // The byte goes back to the boolean that writeToParcel stored as 1 or 0.
        mNewTag = in.readByte() == 0 ? false : true;
        mNewDueDate = in.readLong();
        mHotTagDuration = in.createLongArray();
        mLimitedFree = in.createLongArray();
        mAppVersion = in.readInt();

        // Read last, matching its position at the end of writeToParcel.
        mServerTime = in.readLong();
    }

    /**
     * Builds base/type/setID/id for both folders, e.g. "/c", "sticker", "s1" and id "42" give
     * "/c/sticker/s1/42". If either folder escapes its base, the method logs and returns before
     * any URL or path is set. The folders must be assigned before setLocalPath, which reads
     * mCacheFolder and mFileFolder.
     */
    public void setServerUrlAndLocalPath(String serverUrl, String cacheFolder, String fileFolder,
                                         String type, String setID) {
        String itemCacheFolder = cacheFolder + "/" + type + "/" + setID + "/" + getID();
        String itemFileFolder = fileFolder + "/" + type + "/" + setID + "/" + getID();
        if (!isInsideFolder(cacheFolder, itemCacheFolder) || !isInsideFolder(fileFolder, itemFileFolder)) {
            LogUtils.e(TAG, "Invalid content path for item " + getID());
            return;
        }
        mCacheFolder = itemCacheFolder;
        mFileFolder = itemFileFolder;

        setServerUrl(serverUrl);
        setLocalPath(cacheFolder, fileFolder, type, setID);

        // With no sample paths, the existing mSamples (for example, ones restored from a parcel)
        // stay untouched. Otherwise each sample's local file is numbered from 1 in list order:
        // "/c/sticker/s1/42/sample1", then "sample2" and so on.
        if(!mSamplePaths.isEmpty()) {
            mSamples.clear();
            int cnt = 1;
            for (String samplePath : mSamplePaths) {
                ContentDataImage sample = new ContentDataImage();
                sample.setUrl(serverUrl + "/" + samplePath);
                sample.setLocalPath(mCacheFolder + "/" + "sample" + cnt++);
                mSamples.add(sample);
            }
        }
    }

    /**
     * The thumbnail and preview URLs are set only when their remote path is non-empty, while the
     * zip URL is always joined, even from an empty path.
     */
    private void setServerUrl(String serverURL) {
        if(isHasThumbnail()) {
            mThumbnail.setUrl(serverURL + "/" + mRemoteThumbPath);
        }

        if(isHasPreview()) {
            mPreview.setUrl(serverURL + "/" + mRemotePreviewPath);
        }
        mContent.setUrl(serverURL + "/" + mRemoteZipPath);
    }

    /**
     * The thumbnail and preview use fixed file names in the item cache folder. The zip first keeps
     * its remote subfolders, e.g. "packs/a.zip" becomes ".../42/packs/a.zip". If that escapes the
     * folder, only the file name is used. If that too fails, the zip path stays unset and an error
     * is logged. The extract folder is always set to mFileFolder.
     */
    private void setLocalPath(String cacheFolder, String fileFolder, String type, String setID) {
        mThumbnail.setLocalPath(mCacheFolder + "/" + "thumbnail");
        mPreview.setLocalPath(mCacheFolder + "/" + "preview");
        String zipPath = mCacheFolder + "/" + mRemoteZipPath;
        if (!isInsideFolder(mCacheFolder, zipPath)) {
            zipPath = mCacheFolder + "/" + CVUtils.getFileNameFromPath(mRemoteZipPath);
        }
        if (isInsideFolder(mCacheFolder, zipPath)) {
            mContent.setLocalZipPath(zipPath);
        } else {
            LogUtils.e(TAG, "Invalid zip path for item " + getID());
        }

        mContent.setExtractFolder(mFileFolder);
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling such as "/c2" is not inside
     * "/c", and the base itself does not count as inside; an IOException returns false.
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

    public String getFileFolder() {
        return mFileFolder;
    }

    public boolean isHasThumbnail() {
        return ( !( TextUtils.isEmpty( mRemoteThumbPath )) );
    }

    public boolean isHasPreview() {
        return ( !( TextUtils.isEmpty( mRemotePreviewPath )) );
    }

    public boolean isHasSamples() {
        return (mSamples != null && !mSamples.isEmpty());
    }
    public ContentDataImage getThumbnail() {
        return mThumbnail;
    }
    public ContentDataImage getPreview() {
        return mPreview;
    }
    public ContentDataZip getContentZip(){ return mContent;}

    public void setJSON(JsonObject json) {
        mJson = json;
    }

    public JsonObject getJSON() {
        return mJson;
    }

    public String getName() {
        return mName;
    }

    public boolean getPrice() {
        return mPrice;
    }

    public boolean getEnable() {
        return mEnable;
    }

    public ArrayList<Integer> getCategory() {
        return mCategories;
    }

    public int getFeatured() {
        return mFeatured;
    }

    public ArrayList<String> getRestrictCountry() {
        return mRestrictCountry;
    }

    public ArrayList<String> getAvailableCountry() {
        return mAvailableCountry;
    }

    /**
     * New when the tag is on and either no due date (0) is set or the device clock is still before
     * it; unlike the hot and limited-free checks, this ignores mServerTime.
     */
    public boolean isNew() {
        if (mNewTag) {
            if (mNewDueDate == 0 || System.currentTimeMillis() < mNewDueDate) {
                return true;
            }
        }
        return false;
    }

    public void setIABPrice(String price) {
        mIABPrice = price;
    }
    public String getIABPrice() { return mIABPrice; }

    public void setIABPriceCode(String priceCode) {
        mPriceCode = priceCode;
    }

    public void setIsPurchase(boolean isPurchase) {
        mIsPurchase = isPurchase;
    }

    public boolean getIsPurchase() {
        return mIsPurchase;
    }

    public boolean isContentFileExist(){
        if ( mContent == null ){
            LogUtils.e("ContentItem", "Check content fail cause by content is null.");
            return false;
        }
        else
            return mContent.isContentFileExist();
    }

    public ArrayList<ContentDataImage> getSamples() {
        return mSamples;
    }

    /**
     * Returns a price only for paid items that have a price list. With an empty price code, it
     * uses the entry at Price.USD's ordinal. With a code that names a Price constant, it uses that
     * constant's entry, or "" when the entry equals mIABPrice. With a code no constant matches,
     * valueOf throws IllegalArgumentException and mIABPrice is returned.
     */
    public String getOriginalPrice() {
        if (mPrice && !mOriginalPrice.isEmpty()) {
            if (mPriceCode.isEmpty()) {
                LogUtils.e(TAG, "Price Code is empty.");
                return mOriginalPrice.get(Price.USD.ordinal());
            } else {
                try {
                    Price price = Price.valueOf(mPriceCode);
                    String originalPrice = mOriginalPrice.get(price.ordinal());
                    return originalPrice.equals(mIABPrice) ? "" : originalPrice;
                } catch (IllegalArgumentException e) {
                    LogUtils.e(TAG, "Price mismatch with " + mPriceCode);
                    return mIABPrice;
                }
            }
        } else {
            LogUtils.e(TAG, "Price is false, OriginalPrice is empty.");
            return "";
        }
    }

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public long getValidTime() {
        return mValidTime;
    }
    public String getDefaultPrice() {
        return mDefaultPrice;
    }

    /**
     * Both bounds are exclusive: with a window of [1000, 2000], time 1500 is hot, but 1000 and
     * 2000 are not.
     */
    public boolean getHotTag() {
        long currentTime = mServerTime == 0 ? System.currentTimeMillis() : mServerTime;
        return mHotTagDuration.length == 2 && currentTime > mHotTagDuration[0] && currentTime < mHotTagDuration[1];
    }

    /**
     * Uses the same exclusive-window rule as getHotTag, applied to mLimitedFree.
     */
    public boolean isLimitedFree(){
        long currentTime = mServerTime == 0 ? System.currentTimeMillis() : mServerTime;
        return mLimitedFree.length == 2 && currentTime > mLimitedFree[0] && currentTime < mLimitedFree[1];
    }

    public void setServerTime(long time) {
        mServerTime = time;
    }

    public int getAppVersion() { return mAppVersion; }

    /**
     * Only the ids are compared, so two items with the same id but different data count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof ContentDataItem)) {
            return false;
        }

        String currentID = getID();
        String tempID = ((ContentDataItem)obj).getID();

        return currentID.equals(tempID);
    }

    /**
     * 37 * 1 + id hash, which depends only on the id and so stays consistent with equals.
     */
    @Override
    public int hashCode() {
        int res = 1;
        res = 37 * res + getID().hashCode();
        return res;
    }

    /**
     * Featured values are subtracted, e.g. -1 against 3 gives -4, so the item with -1 sorts first.
     * Equal values fall back to a case-insensitive name comparison.
     */
    @Override
    public int compareTo(ContentDataItem another) {
        int result = this.getFeatured() - another.getFeatured();
        if (result == 0) {
            result = this.getName().compareToIgnoreCase(another.getName());
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the ContentVersion data first and then this class's fields, in the exact order the
     * Parcel constructor reads them; a null mJson is sent as "".
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        super.writeToParcel(dest, flags);

        String json = mJson != null ? mJson.toString() : "";

        dest.writeString(json);

        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mRemoteThumbPath);
        dest.writeString(mRemotePreviewPath);
        dest.writeString(mRemoteZipPath);
        dest.writeByte((byte) (mPrice ? 1 : 0));
        dest.writeFloat(mSize);
        dest.writeByte((byte) (mEnable ? 1 : 0));
        dest.writeString(mIABPrice);
        dest.writeString(mPriceCode);
        dest.writeByte((byte) (mIsPurchase ? 1 : 0));

        dest.writeParcelable(mThumbnail, flags);
        dest.writeParcelable(mPreview, flags);
        dest.writeParcelable(mContent, flags);
        dest.writeString(mCacheFolder);
        dest.writeString(mFileFolder);


        dest.writeSerializable(mCategories);
        dest.writeInt(mFeatured);
        dest.writeInt(mDiscount);
        dest.writeStringList(mRestrictCountry);
        dest.writeStringList(mAvailableCountry);
        dest.writeLong(mPublishDate);
        dest.writeInt(mSupportDevice);
        dest.writeInt(mVendor);
        dest.writeString(mVendorFeedback);
        dest.writeTypedList(mSamples);
        dest.writeString(mAuthor);
        dest.writeString(mResourceVendor);
        dest.writeString(mType);
        dest.writeStringList(mOriginalPrice);
        dest.writeLong(mValidTime);
        dest.writeString(mDefaultPrice);
        dest.writeByte((byte) (mNewTag ? 1 : 0));
        dest.writeLong(mNewDueDate);
        dest.writeLongArray(mHotTagDuration);
        dest.writeLongArray(mLimitedFree);
        dest.writeInt(mAppVersion);

        dest.writeLong(mServerTime);
    }

    public static final Creator<ContentDataItem> CREATOR = new Creator<ContentDataItem>() {
        @Override
        public ContentDataItem createFromParcel(Parcel source) {
            return new ContentDataItem(source);
        }

        @Override
        public ContentDataItem[] newArray(int size) {
            return new ContentDataItem[size];
        }
    };
}
