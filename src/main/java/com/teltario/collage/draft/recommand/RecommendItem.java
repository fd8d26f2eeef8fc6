/*
 * Serializable record passed to RecommendInfoActivity as the DB_ITEM extra; all fields come from
 * the constructor and are read through getters.
 */
package com.teltario.collage.draft.recommand;

import java.io.Serializable;

public class RecommendItem implements Serializable{
    private int mId = -1;
    private String mTitle = null;
    private String mDate = null;
    private String mThumbnail = null;
    /**
     * Selects the edit branch in the activity and is turned into the style name stored in the
     * my-work row.
     */
    private int mStyle;
    private int mImageCount;
    /**
     * Stored in the my-work database row when the photo is saved.
     */
    private String mPath;

    public RecommendItem(int id, String title, String date,
                         String thumbnail, int style, int imageCount, String path) {
        mId = id;
        mTitle = title;
        mDate = date;
        mThumbnail = thumbnail;
        mStyle = style;
        mImageCount = imageCount;
        mPath = path;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDate() {
        return mDate;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public int getStyle() {
        return mStyle;
    }

    public int getImageCount() {
        return mImageCount;
    }

    public String getPath() {
        return mPath;
    }
}
