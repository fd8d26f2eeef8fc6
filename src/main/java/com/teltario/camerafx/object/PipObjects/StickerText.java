/*
 * Holds the data for one sticker or text item: the asset path, the text and its styling, a
 * rectangle, a rotation, and flags for editing and moving. MagazineSticker reads the path, the
 * rectangle and the rotation from it.
 */
package com.teltario.camerafx.object.PipObjects;

import android.graphics.Rect;

public class StickerText {
    public String mPath;
    public String mText;
    public double mStickerTextRotation;
    public String mGravity;
    /**
     * Source-space bounds; MagazineSticker copies this rect before mapping it into preview space,
     * so the mapping leaves it unchanged.
     */
    public Rect mRect;
    public String mTextFont;
    public double mTextSize;
    public String mTextColor;
    public String mBackgroundColor;
    public boolean mTextItalic;
    public boolean mTextBold;
    public boolean mIsEditable;
    public boolean mIsMovable;
    public double mLineSpacingExtra;
    public double mLineSpacingMultipiler;
    public double mStrokeWidth;
    public double mStrokeColor;



    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("mText: " + mText + "\n");
        builder.append("mPath: " + mPath+ "\n");
        builder.append("mTextFont: " + mTextFont+ "\n");
        builder.append("mTextSize: " + mTextSize+ "\n");
        // mRect must be non-null or this call throws NullPointerException; the other fields are
        // concatenated, so a null string prints as "null".
        builder.append("mRect: " + mRect.toString() + "\n");
        builder.append("mStickerTextRotation: " + mStickerTextRotation + "\n");
        builder.append("mTextColor: " + mTextColor + "\n");
        builder.append("mBackgroundColor: " + mBackgroundColor + "\n");
        builder.append("mTextItalic: " + mTextItalic + "\n");
        builder.append("mTextBold: " + mTextBold + "\n");
        builder.append("mGravity: " + mGravity + "\n");
        builder.append("mIsMovable: " + mIsMovable + "\n");
        builder.append("mIsEditable: " + mIsEditable + "\n");
        builder.append("mLineSpacingExtra: " + mLineSpacingExtra + "\n");
        builder.append("mLineSpacingMultipiler: " + mLineSpacingMultipiler + "\n");
        builder.append("mStrokeWidth: " + mStrokeWidth + "\n");
        builder.append("mStrokeColor: " + mStrokeColor + "\n");

        return builder.toString();
    }
}
