/*
 * Holds the data for one mask layout: background and foreground image paths or colours, the mask
 * image path, two rectangles and a rotation. toString writes each field on its own line and calls
 * toString on both rectangles, so both must be set before it is called.
 */
package com.teltario.camerafx.object.PipObjects;

import android.graphics.Rect;

public class Mask {
    public String mBackgroundImagePath;
    public String mBackgroundColor;
    public String mForegroundImagePath;
    public String mForegroundColor;
    public String mMaskImagePath;
    public Rect mBackgroundRect;
    public Rect mInnerRect;
    public double mRotation;

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mBackgroundImagePath: " + mBackgroundImagePath + "\n");
        builder.append("mBackgroundColor: " + mBackgroundColor + "\n");
        builder.append("mForegroundImagePath: " + mForegroundImagePath + "\n");
        builder.append("mForegroundColor: " + mForegroundColor + "\n");
        builder.append("mMaskImagePath: " + mMaskImagePath + "\n");
        builder.append("mRotation: " + mRotation + "\n");
        builder.append("mBackgroundRect: " + mBackgroundRect.toString() + "\n");
        builder.append("mInnerRect: " + mInnerRect.toString() + "\n");
        return builder.toString();
    }
}
