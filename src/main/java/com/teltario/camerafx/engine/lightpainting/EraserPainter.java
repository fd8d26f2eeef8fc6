/*
 * Erases along the user's stroke. addPoint extends a pending polyline. draw clears the pixels
 * under it with a round stroke five times the stroke width, then empties the pending path but
 * keeps the last point, so the next segment starts where the erased one ended.
 */
package com.teltario.camerafx.engine.lightpainting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class EraserPainter extends Painter {
    private float mOldX;
    private float mOldY;
    private Canvas mCanvas;
    private Paint mClearPaint;
    private Path mUnDrawnPath;

    public EraserPainter() {
        // Float.MIN_VALUE marks that no point has been seen since construction or reset.
        mOldX = Float.MIN_VALUE;
        mCanvas = new Canvas();
        mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mClearPaint.setStyle(Paint.Style.STROKE);
        mClearPaint.setStrokeCap(Paint.Cap.ROUND);
        mClearPaint.setStrokeJoin(Paint.Join.ROUND);
        mUnDrawnPath = new Path();
    }

    @Override
    public Object addPoint(float x, float y, float size, Object extra) {
        boolean isNullPath = mOldX == Float.MIN_VALUE;
        // An emptied path restarts from the last point; the first point after a reset only sets
        // the start.
        if (mUnDrawnPath.isEmpty()) {
            mUnDrawnPath.moveTo(isNullPath ? x : mOldX, isNullPath ? y : mOldY);
        }
        if (!isNullPath) {
            mUnDrawnPath.lineTo(x, y);
        }
        mOldX = x;
        mOldY = y;
        return null;
    }

    @Override
    public void draw(Bitmap bitmap) {
        mCanvas.setBitmap(bitmap);
        mClearPaint.setStrokeWidth(getStrokeWidth() * 5.0f);
        mCanvas.drawPath(mUnDrawnPath, mClearPaint);
        mUnDrawnPath.reset();
    }

    @Override
    public void reset() {
        mUnDrawnPath.reset();
        mOldX = Float.MIN_VALUE;
    }

    @Override
    public float getPathLength() {
        // Measures only the part that draw has not yet erased.
        return mUnDrawnPath != null ? new PathMeasure(mUnDrawnPath, false).getLength() : 0;
    }
}
