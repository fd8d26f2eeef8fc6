/*
 * Serializable holder for the details shown by RecommendInfoActivity, passed between activities as
 * the INFO_ITEM extra; every field is set in the constructor and read through getters.
 */
package com.teltario.collage.draft.recommand;

import java.io.Serializable;

public class RecommendInfoItem implements Serializable{
    /**
     * The activity reads only element 0, as the source photo for generation and editing.
     */
    private String[] mOriFilePath = null;
    /**
     * Used as the base file name, with .jpg appended, when the photo is saved.
     */
    private String mName = null;
    private String mTitle = null;
    private String mDate = null;
    /**
     * The path where the generated image is written; a scaled copy's path is derived from it, and
     * an empty value means there is nothing to load.
     */
    private String mThumbnail = null;
    /**
     * Styles 0 to 3 all map to the same icon in the activity.
     */
    private int mStyle;
    private String mStyleDescription = null;
    private String mBlockDescription = null;

    public RecommendInfoItem(String[] oriFilePath, String name, String title,
                             String date, String thumbnail, int style,
                             String styleDescription, String blockDescription) {
        mOriFilePath = oriFilePath;
        mName = name;
        mTitle = title;
        mDate = date;
        mThumbnail = thumbnail;
        mStyle = style;
        mStyleDescription = styleDescription;
        mBlockDescription = blockDescription;
    }

    public String[] getOriFilePath() {
        return mOriFilePath;
    }

    public String getName() {
        return mName;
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

    public String getStyleDescription() {
        return mStyleDescription;
    }

    public String getBlockDescription() {
        return mBlockDescription;
    }
}
