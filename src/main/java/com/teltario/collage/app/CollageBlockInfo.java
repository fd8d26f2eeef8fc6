/*
 * Holds per-block layout data: a position array, flip and lock flags, and a shape stored both as
 * its source text and as a closed Path built from that text. setBlockShape parses the text, scales
 * it, and at the same time records which outermost edges are straight. The two-float overload
 * rebuilds the path with new factors from the stored text. getBlockShape hands out a copy of the
 * path.
 */
package com.teltario.collage.app;

import android.graphics.Path;

public class CollageBlockInfo {

    /**
     * Defaults to ten zeros. setBlockPosition replaces it with the caller's array itself, and
     * getBlockPosition returns that same array, so changes made through either are shared.
     */
    private float mBlockPosition[] = new float[10];

    private String mShapeInfo;
    private Path mPath = null ;

    private boolean mIsFlip = false;
    private boolean mIsLock = false;

    public boolean mIsLeftStraight = false;     // is block's most left edge straight?
    public boolean mIsRightStraight =false;     // is block's most right edge straight?
    public boolean mIsTopStraight = false;      // is block's most top edge straight?
    public boolean mIsBottomStraight = false;   // is block's most bottom edge straight?

    public void setBlockPosition(float[] position) {
        mBlockPosition = position;
    }

    /**
     * Does nothing until a shape string has been set once.
     */
    public void setBlockShape(float xFactor, float yFactor) {
        if (mShapeInfo != null)
            setBlockShape(mShapeInfo, xFactor, yFactor);
    }

    /**
     * shape is alternating x,y numbers separated by commas. An odd count throws on the last x's
     * missing y, and a non-number throws NumberFormatException. An edge counts as straight when a
     * later vertex lands exactly on the current extreme; finding a new extreme resets the flag.
     * Example with factors 1 and "0,0,1,0,1,1,0,1": (1,0) matches top 0, (1,1) matches right 1 and
     * moves bottom to 1, and (0,1) matches left 0 and bottom 1, so all four flags end true.
     */
    public void setBlockShape(String shape, float xFactor, float yFactor) {
        mShapeInfo = shape;

        // Cleared first so that flags from an earlier shape never carry over.
        mIsLeftStraight = false;
        mIsRightStraight =false;
        mIsTopStraight = false;
        mIsBottomStraight = false;

        String[] coordinates = shape.split(",");
        mPath = new Path();
        float edgeLeft = Float.POSITIVE_INFINITY;
        float edgeRight = Float.NEGATIVE_INFINITY;
        float edgeTop = Float.POSITIVE_INFINITY;
        float edgeBottom = Float.NEGATIVE_INFINITY;

        for (int i = 0; i < coordinates.length; ++i) {
            if (i%2 == 0) {
                float x = Float.valueOf(coordinates[i]);
                float y = Float.valueOf(coordinates[i+1]);
                x *= xFactor;
                y *= yFactor;
                if (i == 0)
                    mPath.moveTo(x, y);
                else
                    mPath.lineTo(x, y);

                // Equality is exact, so scaled vertices that differ only by rounding do not count
                // as the same edge.
                if (x == edgeLeft)
                    mIsLeftStraight = true;

                if (x == edgeRight)
                    mIsRightStraight = true;

                if (x < edgeLeft) {
                    edgeLeft = x;
                    mIsLeftStraight = false;
                }

                if (x > edgeRight) {
                    edgeRight = x;
                    mIsRightStraight = false;
                }

                if (y == edgeTop)
                    mIsTopStraight = true;

                if (y == edgeBottom)
                    mIsBottomStraight = true;

                if (y < edgeTop) {
                    edgeTop = y;
                    mIsTopStraight = false;
                }

                if (y > edgeBottom) {
                    edgeBottom = y;
                    mIsBottomStraight = false;
                }
            }
        }
        mPath.close();
    }

    public Path getBlockShape(){
        // Returns a copy, so callers may transform the result without changing the stored path;
        // returns null before any shape is set.
        return (mPath == null) ? null : new Path(mPath);
    }

    public float[] getBlockPosition() {
        return mBlockPosition;
    }

    public void setIsFlip(boolean isFlip) {
        mIsFlip = isFlip;
    }

    public boolean getIsFlip() {
        return mIsFlip;
    }

    public void setIsLock(boolean isLock) {
        mIsLock = isLock;
    }

    public boolean getIsLock() {
        return mIsLock;
    }

}
