/*
 * Applies separate red, green and blue tone curves to a bitmap. Each channel has its own
 * CurveTuner. getBitmap rebuilds the curves, turns each one into a 256-entry table, and passes all
 * three to the native color projection, which writes into a new bitmap the size of the source.
 */
package com.teltario.camerafx.engine.filter;

import android.graphics.Bitmap;

import com.teltario.camerafx.engine.AsusFxEngine;

public class RGBTuner {
    private CurveTuner[] curveTuners;
    /**
     * Bit 0, 1 or 2 is set when a red, green or blue point is added.
     */
    private int isPathUpdated;

    public RGBTuner() {
        reset();
    }

    public void reset() {
        curveTuners = new CurveTuner[3];
        for (int i = 0; i < 3; i++) {
            curveTuners[i] = new CurveTuner();
        }
        isPathUpdated = 0;
    }

    public RGBTuner addRedPoint(float x, float y) {
        curveTuners[0].addPoint(x, y);
        isPathUpdated |= 1;
        return this;
    }

    public RGBTuner addGreenPoint(float x, float y) {
        curveTuners[1].addPoint(x, y);
        isPathUpdated |= 1 << 1;
        return this;
    }

    public RGBTuner addBluePoint(float x, float y) {
        curveTuners[2].addPoint(x, y);
        isPathUpdated |= 1 << 2;
        return this;
    }

    public void updatePath(int... pathOrders) {
        for (int i : pathOrders) {
            curveTuners[i].updatePath();
            // XOR with all ones gives a mask that clears only bit i; for i = 2 it clears the value
            // 4. Indices outside 0 to 2 throw.
            isPathUpdated &= (1 << i) ^ 0xffffffff;
        }
    }

    public Bitmap getBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }
        if (isPathUpdated != 0) {
            updatePath(0, 1, 2);
            isPathUpdated = 0;
        }
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        AsusFxEngine.colorProjectionNative(src, dst, src.getWidth(), src.getHeight(),
                curveTuners[0].getLUT(), curveTuners[1].getLUT(), curveTuners[2].getLUT());
        return dst;
    }
}
