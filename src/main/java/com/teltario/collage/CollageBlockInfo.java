/*
 * Keeps one collage block's position array and its outline as a closed Path. setBlockShape builds
 * the outline from a comma-separated list of coordinates, adjusts those points for the
 * aspect-ratio name, and records which sides of the bounding box more than one point lies on.
 * getBlockShape hands out copies of that Path, so callers can transform the copy without changing
 * the stored outline.
 */
package com.teltario.collage;

import android.graphics.Path;

public class CollageBlockInfo {

    public static final String RECTANGLE_SHAPE = "none";

    /**
     * setBlockPosition stores the caller's array itself, not a copy, so later changes by the
     * caller show through getBlockPosition.
     */
    float[] mBlockPosition = new float[10];

    Path mPath = null;

    /**
     * Set by setBlockShape; a flag ends true only when at least two points share the final extreme
     * x or y on that side.
     */
    public boolean mIsLeftStraight = false;
    public boolean mIsRightStraight = false;
    public boolean mIsTopStraight = false;
    public boolean mIsBottomStraight = false;


    public void setBlockPosition(float[] flPostion) {
        mBlockPosition = flPostion;
    }

    /**
     * Reads sBlockShape as alternating x,y values. An odd count makes the last x read past the
     * array, and a non-number throws NumberFormatException.
     */
    public void setBlockShape(String sBlockShape, String sRatio) {
        mIsLeftStraight = false;
        mIsRightStraight = false;
        mIsTopStraight = false;
        mIsBottomStraight = false;

        final String sPointSep = ",";
        String[] tempBlockPoint = sBlockShape.split(sPointSep);

        mPath = new Path();

        float fRectMinY = Float.POSITIVE_INFINITY;
        float fRectMaxY = Float.NEGATIVE_INFINITY;
        float fRectMinX = Float.POSITIVE_INFINITY;
        float fRectMaxX = Float.NEGATIVE_INFINITY;

        for (int i = 0; i < tempBlockPoint.length; ++i) {

            if (0 == i % 2) {
                float flX = Float.valueOf(tempBlockPoint[i]);
                float flY = Float.valueOf(tempBlockPoint[i + 1]);

                // String.matches tests the whole string as a regex, so other ratio names leave
                // points unchanged; 4:3 scales y to three quarters and 3:4 scales x, e.g. y 100
                // becomes 75.
                if (sRatio.matches("collage_4_3")) {
                    flY *= 0.75f;
                } else if (sRatio.matches("collage_3_4")) {
                    flX *= 0.75f;
                }

                if (0 == i) {
                    mPath.moveTo(flX, flY);
                } else {
                    mPath.lineTo(flX, flY);
                }

                // Equality is tested before the extremes move, so a point marks a side only if an
                // earlier point already set that extreme; for the square 0,0,1,0,1,1,0,1 all four
                // flags end true.
                if (flX == fRectMaxX) {
                    mIsRightStraight = true;
                }
                if (flX == fRectMinX) {
                    mIsLeftStraight = true;
                }
                if (flY == fRectMaxY) {
                    mIsBottomStraight = true;
                }
                if (flY == fRectMinY) {
                    mIsTopStraight = true;
                }

                // A new extreme clears its side's flag, since the points that matched the old
                // boundary no longer lie on the edge.
                if (flX < fRectMinX) {
                    fRectMinX = flX;
                    mIsLeftStraight = false;
                }
                if (flX > fRectMaxX) {
                    fRectMaxX = flX;
                    mIsRightStraight = false;
                }
                if (flY < fRectMinY) {
                    fRectMinY = flY;
                    mIsTopStraight = false;
                }
                if (flY > fRectMaxY) {
                    fRectMaxY = flY;
                    mIsBottomStraight = false;
                }
            }
        }
        // Closing joins the last point back to the first.
        mPath.close();
    }

    /**
     * Returns a copy, or null before setBlockShape has run.
     */
    public Path getBlockShape() {
        if (null == mPath) {
            return null;
        } else {
            return new Path(mPath);
        }
    }

    public float[] getBlockPosition() {
        return mBlockPosition;
    }
}
