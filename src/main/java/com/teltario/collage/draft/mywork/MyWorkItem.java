/*
 * Holds one saved work, set only through the constructor and read through getters. The adapter
 * shows the title, the date (parsed by its getDateText), the thumbnail and the draft type, which
 * decides the VR badge, and uses the id to delete the database row. Serializable, so instances can
 * be written to a stream or stored in a Bundle.
 */
package com.teltario.collage.draft.mywork;

import java.io.Serializable;

public class MyWorkItem implements Serializable {

    private int mId;
    private String mTitle;
    private String mDate;
    private int mImageCount;
    private String mThumbnail;
    private String mFxName;
    private int mMagazineName;
    private String mPath;
    private String mDescription;
    private MyWorkUtils.DraftType mDraftType;

    /**
     * The arguments come in a different order from the fields: the int after thumbnail goes to
     * mMagazineName, followed by fxName and then imageCount.
     */
    public MyWorkItem(int mId, String title, String date,
            String thumnail, int magazineName, String fxName,
            int imageCount, String path, String description, MyWorkUtils.DraftType draftType) {
        super();
        this.mId = mId;
        this.mTitle = title;
        this.mDate = date;
        this.mThumbnail = thumnail;
        this.mMagazineName = magazineName;
        this.mFxName = fxName;
        this.mImageCount = imageCount;
        this.mPath = path;
        this.mDescription = description;
        this.mDraftType = draftType;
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

    public int getMagazineName() {
        return mMagazineName;
    }

    public String getFxName() {
        return mFxName;
    }

    public int getImageCount() {
        return mImageCount;
    }

    public String getPath() {
        return mPath;
    }

    public String getDescription() {
        return mDescription;
    }

    public MyWorkUtils.DraftType getDraftType() {
        return this.mDraftType;
    }
}
