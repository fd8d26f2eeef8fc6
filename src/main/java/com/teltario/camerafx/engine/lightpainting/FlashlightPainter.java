/*
 * Draws a glowing light trail whose brightness falls as the stroke moves faster. addPoint smooths
 * the touch points into a quadratic path. For every unit of new path length, it queues a stamp
 * whose position, brightness and size are interpolated from the previous event. draw stamps a
 * center bitmap and a tinted edge bitmap at each queued point with screen blending, then clears
 * the queue; reset starts a new stroke and destroy recycles the bitmaps.
 */
package com.teltario.camerafx.engine.lightpainting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.teltario.camerafx.R;

import java.util.ArrayList;
import java.util.List;

public class FlashlightPainter extends Painter {
    private Resources mResources;
    private Bitmap mCenterBitmap;
    private Bitmap mEdgeBitmap;
    private float mCenterBmpSizeHalf;
    private float mEdgeBmpSizeHalf;
    private Path mPath;
    private Canvas mCanvas;
    private Paint mPaint;
    private Matrix mMatrix;
    private PathMeasure mMeasure;
    private List<Point4F> mPoint4Fs;
    /**
     * State carried from the previous addPoint call; tmpLen is the path length of the next stamp,
     * so stamps stay one unit apart across calls.
     */
    private float oldX, oldY, prevLen, prevMag, prevSize, tmpLen;
    private long prevTime;
    private float mBrightness = 1.0f;

    public FlashlightPainter(Context context) {
        mResources = context.getResources();
        mPath = new Path();
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mCanvas = new Canvas();
        mMatrix = new Matrix();
        mPoint4Fs = new ArrayList<Point4F>();
        mMeasure = new PathMeasure(mPath, false);
        colorRender();
    }

    /**
     * Loads both drawables and scales the edge to the center's size. It then tints only the edge
     * by multiplying each channel by the current color's component, so with the default white the
     * matrix is the identity.
     */
    private void colorRender() {
        mCenterBitmap = BitmapFactory.decodeResource(mResources, R.drawable.flashlight_center);
        Bitmap tmpBmpE = BitmapFactory.decodeResource(mResources, R.drawable.flashlight_edge);
        tmpBmpE = Bitmap.createScaledBitmap(tmpBmpE, mCenterBitmap.getWidth(), mCenterBitmap.getHeight(), true);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(new float[] {
                Color.red(getColor()) / 255f, 0, 0, 0, 0,
                0, Color.green(getColor()) / 255f, 0, 0, 0,
                0, 0, Color.blue(getColor()) / 255f, 0, 0,
                0, 0, 0, Color.alpha(getColor()) / 255f, 0
        }));
        mEdgeBitmap = Bitmap.createBitmap(tmpBmpE.getWidth(), tmpBmpE.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mEdgeBitmap);
        canvas.drawBitmap(tmpBmpE, 0, 0, paint);
        // draw uses this half width as the pivot on both axes.
        mCenterBmpSizeHalf = (float) (mCenterBitmap.getWidth() / 2.0);
        mEdgeBmpSizeHalf = (float) (mEdgeBitmap.getWidth() / 2.0);
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        colorRender();
    }

    @Override
    public void setBrightnessScale(float scale) {
        mBrightness = scale;
    }

    @Override
    public Object addPoint(float x, float y, float size, Object extra) {
        if (mPath.isEmpty()) {
            mPath.moveTo(x, y);
        } else {
            mPath.quadTo(oldX, oldY, (oldX + x) / 2f, (oldY + y) / 2f);
        }
        // PathMeasure works on a snapshot, so it is set to the grown path again before the length
        // is read.
        mMeasure.setPath(mPath, false);
        float len = mMeasure.getLength();
        long time = System.nanoTime();
        // Speed rule example: 20 units of path in 10 ms at screen scale 1 gives 20 * 1000000 /
        // 10000000 = 2, halved to 1, so the magnitude is 0.5 times mBrightness; with no new
        // length, the previous magnitude is kept.
        float mag = prevMag;
        if (prevSize < 0f)
            prevSize = size;
        if (extra != null) {
            // A caller can supply the magnitude directly, which bypasses the speed rule.
            mag = (Float) extra;
        } else if (len != prevLen && time - prevTime > 0L) {
            // faster strokes give a dimmer light
            mag = (float) Math.pow(0.5d, ((len - prevLen) * 1000000) / ((time - prevTime) * getScreenScale()) / 2.0) * mBrightness;
        }
        // Runs only when the path grew, because tmpLen is never below prevLen after a call, so the
        // interpolation never divides by zero.
        while (tmpLen < len) {
            float[] p = new float[2];
            mMeasure.getPosTan(tmpLen, p, null);
            float tmpMag = linearInterpolate(prevLen, prevMag, len, mag, tmpLen);
            float tmpSize = linearInterpolate(prevLen, prevSize, len, size, tmpLen);
            mPoint4Fs.add(new Point4F(p[0], p[1], tmpMag, tmpSize));
            tmpLen++;
        }
        oldX = x;
        oldY = y;
        prevLen = len;
        prevMag = mag;
        prevTime = time;
        prevSize = size;
        return prevMag;
    }

    @Override
    public void draw(Bitmap bitmap) {
        mCanvas.setBitmap(bitmap);
        for (Point4F p : mPoint4Fs) {
            // Alpha rises with magnitude and falls with the stamp's radius, capped at 255;
            // example: magnitude 0.5, size 1 and a center half width of 32 give ceil(127.5 / 32) =
            // 4.
            mPaint.setAlpha((int)Math.min(Math.ceil((255.0f * p.magnitude) / (mCenterBmpSizeHalf * p.size)), 255.0));
            mMatrix.reset();
            mMatrix.setTranslate(p.x, p.y);
            float scale = getStrokeWidth() * 1.5f * p.size / mCenterBmpSizeHalf;
            mMatrix.preScale(scale, scale);
            // The steps apply in reverse: the bitmap is centered on its origin, scaled so its half
            // width becomes 1.5 times stroke width times size, then moved to the point.
            mMatrix.preTranslate(-mCenterBmpSizeHalf, -mCenterBmpSizeHalf);
            mCanvas.drawBitmap(mCenterBitmap, mMatrix, mPaint);
            mMatrix.reset();
            mMatrix.setTranslate(p.x, p.y);
            // The edge glow grows with the square root of magnitude and reaches three times the
            // center's size at magnitude 1.
            scale = getStrokeWidth() * 1.5f * p.size * (float) Math.sqrt(p.magnitude) * 3.0f / mEdgeBmpSizeHalf;
            mMatrix.preScale(scale, scale);
            mMatrix.preTranslate(-mEdgeBmpSizeHalf, -mEdgeBmpSizeHalf);
            mCanvas.drawBitmap(mEdgeBitmap, mMatrix, mPaint);
        }
        mPoint4Fs.clear();
    }

    @Override
    public void reset() {
        prevLen = 0.0f;
        prevMag = 0.0f;
        prevSize = 0.0f;
        tmpLen = 0.0f;
        mPath.reset();
        mPoint4Fs.clear();
        mMeasure.setPath(mPath, false);
    }

    @Override
    public void destroy() {
        if (mCenterBitmap != null) mCenterBitmap.recycle();
        if (mEdgeBitmap != null) mEdgeBitmap.recycle();
    }

    private static float linearInterpolate(float x1, float y1, float x2, float y2, float x) {
        return (x - x1) * (y2 - y1) / (x2 - x1) + y1;
    }

    private class Point4F {
        public float x;
        public float y;
        public float magnitude;
        public float size;

        public Point4F(float x, float y, float magnitude, float size) {
            this.x = x;
            this.y = y;
            this.magnitude = magnitude;
            this.size = size;
        }
    }

    @Override
    public float getPathLength() {
        return mMeasure != null ? mMeasure.getLength() : 0;
    }
}
