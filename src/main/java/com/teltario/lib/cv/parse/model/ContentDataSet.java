/*
 * Holds one parsed content set: its type, its items, categories, banners and on-sale regions, with
 * the id and version from ContentVersion. Two helpers manage the set's JSON files in the folder
 * CVUtils.getFilePath(context)/type/id. setOld keeps default.json as old.json and removes the
 * other JSON files. removeOldJSON then removes old.json.
 */
package com.teltario.lib.cv.parse.model;

import android.content.Context;

import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;

public class ContentDataSet extends ContentVersion {

    @SerializedName("type")
    private String mType = "";
    @SerializedName("data")
    private ArrayList<ContentDataItem> mItems = new ArrayList<>();
    @SerializedName("category")
    private ArrayList<ContentDataCategory> mCategories = new ArrayList<>();
    @SerializedName("banner")
    private ArrayList<ContentDataBanner> mBanner = new ArrayList<>();
    @SerializedName("onsale_regions")
    private ArrayList<String> mOnsaleRegions = new ArrayList<>();

    public ContentDataSet() {
    }

    public String getType() {
        return mType;
    }

    public ArrayList<ContentDataItem> getItems() {
        return mItems;
    }

    public ArrayList<ContentDataBanner> getBanners() {
        return mBanner;
    }

    public ArrayList<ContentDataCategory> getCategories() {
        return mCategories;
    }

    public ArrayList<String> getOnsaleRegions() {
        return mOnsaleRegions;
    }

    /**
     * Returns quietly when listFiles gives null, such as when the folder does not exist.
     * default.json is renamed to old.json. Every other name containing ".json", except old.json,
     * is first renamed with the current time in seconds appended and then deleted.
     */
    public void setOld(Context context){

        LogUtils.w("ContentDataSet", "Set JSON to old version");
        File folder = new File(CVUtils.getFilePath(context) + "/" + mType + "/" + getID());

        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }

        for(File file : files){
            LogUtils.i("ContentDataSet", "##file " + file.getName());
            if(file.getName().equals("default.json")){
                file.renameTo(new File(folder + "/old.json"));
            }
            else if(file.getName().contains(".json") && !file.getName().equals("old.json")){
                File deprecate = new File(file.getAbsolutePath() + System.currentTimeMillis() / 1000);
                file.renameTo(deprecate);
                deprecate.delete();
                LogUtils.i("ContentDataSet", "remove " + deprecate.getName());
            }
        }

    }

    /**
     * The File object is never null, so the branch depends only on isDirectory. When the path is
     * not a directory, the file is renamed with a seconds suffix and deleted; a directory only
     * logs the failure.
     */
    public void removeOldJSON(Context context){
        File oldJSON = new File(CVUtils.getFilePath(context) + "/" + mType + "/" + getID() + "/old.json");

        if(oldJSON != null && !oldJSON.isDirectory()) {
            File deprecate = new File(oldJSON.getAbsolutePath() + System.currentTimeMillis() / 1000);
            oldJSON.renameTo(deprecate);
            deprecate.delete();
            LogUtils.i("ContentSet", "remove old json:" + deprecate.getName());
        }
        else {
            LogUtils.i("ContentSet", "Find old json fail");
        }
    }
}
