/*
 * Holds the layout data for one animated picture-in-picture item identified by a magazine id:
 * image count, size, background and foreground image paths and colors, plus lists of masks and
 * sticker texts. The lists are created in the constructor, and toString writes each scalar field
 * on its own line, then the masks and the sticker texts between separator lines.
 */
package com.teltario.camerafx.object;

import com.teltario.camerafx.object.PipObjects.Mask;
import com.teltario.camerafx.object.PipObjects.StickerText;

import java.util.ArrayList;

public class AnimationPIPObject {
    public int mMagazineId;
    public int mImageCount;
    public int mWidth;
    public int mHeight;
    public String mBackgroundImagePath;
    public String mBackgroundColor;
    public String mForegroundImagePath;
    public String mForeForegroundImagePath;
    public ArrayList<Mask> mMasks;
    public ArrayList<StickerText> mStickerText;
    public String mForegroundColor;

    /**
     * Both lists start empty and non-null, so toString can loop over them without null checks.
     */
    public AnimationPIPObject(int magazineId) {
        mMagazineId = magazineId;
        mMasks = new ArrayList<Mask>();
        mMasks.clear();
        mStickerText = new ArrayList<StickerText>();
        mStickerText.clear();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mMagazineId: ").append(mMagazineId).append("\n");
        builder.append("mImageCount: ").append(mImageCount).append("\n");
        builder.append("mWidth: ").append(mWidth).append("\n");
        builder.append("mHeight: ").append(mHeight).append("\n");
        builder.append("mBackgroundImagePath: ").append(mBackgroundImagePath).append("\n");
        builder.append("mBackgroundColor: ").append(mBackgroundColor).append("\n");
        builder.append("mForeForegroundImagePath: ").append(mForeForegroundImagePath).append("\n");
        builder.append("mForegroundImagePath: ").append(mForegroundImagePath).append("\n");
        builder.append("mForegroundColor: ").append(mForegroundColor).append("\n");
        builder.append("+++++++++++++++++++++++++++++++").append("\n");
        for (Mask mask : mMasks) {
            builder.append(mask.toString());
        }
        builder.append("\n");
        for (StickerText stickerText : mStickerText) {
            builder.append(stickerText.toString());
        }
        builder.append("-------------------------------").append("\n");
        return builder.toString();
    }

}
