/*
 * Fans one stroke out into several flashlight trails. Each FlashlightPainter gets the touch point
 * shifted by its own factor times the current spread and the stroke width. The spread follows the
 * size argument and eases to each new value over five calls. Color, brightness, stroke width and
 * screen scale are passed on to every child, some of them rescaled.
 */
package com.teltario.camerafx.engine.lightpainting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.teltario.camerafx.FxConstants;

public class MultiLightPainter extends Painter {
    private FlashlightPainter[] mPainters;
    private PointF[] mShiftScales;
    private int mSpreadDelayStep = 0;
    private float mSpreadFrom = Float.MIN_VALUE;
    private float mSpreadTo = Float.MIN_VALUE;
    private float mSpreadTmp = Float.MIN_VALUE;

    public MultiLightPainter(Context context, float[][] scales) {
        mShiftScales = new PointF[scales.length];
        mPainters = new FlashlightPainter[scales.length];
        for (int i = 0; i < mShiftScales.length; i++) {
            // The factor is twice scales[i][0] and is used for both x and y, so each offset lies
            // on the diagonal.
            mShiftScales[i] = new PointF(scales[i][0] * 2.0f, scales[i][0] * 2.0f);
            mPainters[i] = new FlashlightPainter(context);
            mPainters[i].setColor(getColor());
        }
    }

    @Override
    public void setScreenScale(float scale) {
        super.setScreenScale(scale);
        for (FlashlightPainter mPainter : mPainters) {
            mPainter.setScreenScale(scale);
        }
    }

    @Override
    public void setBrightnessScale(float scale) {
        super.setBrightnessScale(scale);
        for (FlashlightPainter mPainter : mPainters) {
            mPainter.setBrightnessScale(3.0f * scale);
        }
    }

    public int getPainterSize() {
        return mPainters.length;
    }

    public void setColorIndex(int colorIndex) {
        try {
            for (int i = 0; i < mPainters.length; i++) {
                // The table is chosen by painter count, then by color index, and holds one color
                // per painter. If any lookup throws, the fallback sets every painter to the first
                // entry, or to the current base color if that lookup also fails.
                mPainters[i].setColor(FxConstants.LIGHTPAINTING_COLORS[mPainters.length - 1][colorIndex][i]);
            }
        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
            try {
                setColor(FxConstants.LIGHTPAINTING_COLORS[mPainters.length - 1][colorIndex][0]);
            } catch (java.lang.ArrayIndexOutOfBoundsException ee) {
                setColor(getColor());
            }
        }
    }

    public int[] getColors() {
        int[] colors = new int[mPainters.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = mPainters[i].getColor();
        }
        return colors;
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        for (FlashlightPainter painter : mPainters) {
            painter.setColor(color);
        }
    }

    @Override
    public void setStrokeWidth(float width) {
        super.setStrokeWidth(width);
        for (FlashlightPainter painter : mPainters) {
            // Children draw at 30 percent of the width, so 12 becomes 3.6, while the offsets in
            // addPoint use the full width.
            painter.setStrokeWidth(width * 0.3f);
        }
    }

    @Override
    public Object addPoint(float x, float y, float size, Object extra) {
        // Float.MIN_VALUE means no point since construction or reset, so the spread starts at the
        // current size without easing.
        if (mSpreadTmp == Float.MIN_VALUE || mSpreadFrom == Float.MIN_VALUE) { // for first cycle only
            mSpreadTmp = size;
            mSpreadFrom = size;
        }
        if (mSpreadTo != size) {
            mSpreadFrom = mSpreadTmp;
            mSpreadTo = size;
            mSpreadDelayStep = 5;
        }
        if (mSpreadDelayStep > 0) {
            mSpreadDelayStep--;
            // Blends linearly from mSpreadFrom to mSpreadTo; example: a change from 1 to 2 yields
            // 1.2, 1.4, 1.6, 1.8 and 2.0 over the next five calls.
            mSpreadTmp = ((5 - mSpreadDelayStep) * mSpreadTo + mSpreadDelayStep * mSpreadFrom) / (float) 5;
        }
        Object ret = null;
        for (int i = 0; i < mPainters.length; i++) {
            ret = mPainters[i].addPoint(
                    x + mShiftScales[i].x * mSpreadTmp * getStrokeWidth(),
                    y + mShiftScales[i].y * mSpreadTmp * getStrokeWidth(),
                    size,
                    extra);
        }
        // Returns the last painter's magnitude, or null when there are no painters.
        return ret;
    }

    @Override
    public void draw(Bitmap bitmap) {
        for (FlashlightPainter mPainter : mPainters) {
            mPainter.draw(bitmap);
        }
    }

    @Override
    public void reset() {
        for (FlashlightPainter mPainter : mPainters) {
            mPainter.reset();
        }
        mSpreadFrom = Float.MIN_VALUE;
        mSpreadTmp = Float.MIN_VALUE;
        mSpreadTo = Float.MIN_VALUE;
        mSpreadDelayStep = 0;
    }

    @Override
    public void destroy() {
        super.destroy();
        for (FlashlightPainter mPainter : mPainters) {
            mPainter.destroy();
        }
    }

    @Override
    public float getPathLength() {
        // The first painter's length stands for all of them.
        return mPainters[0] != null ? mPainters[0].getPathLength() : 0;
    }
}
