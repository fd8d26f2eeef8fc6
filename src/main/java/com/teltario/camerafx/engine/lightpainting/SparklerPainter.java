/*
 * Draws a sparkler trail. Each new point extends a smoothed path and queues randomly chosen,
 * randomly rotated sparkle bitmaps along the new part, while a FlashlightPainter fed the same
 * points draws a thin bright core line. draw stamps the queue with screen blending and then lets
 * the line painter draw on the same bitmap. Color is passed on to the line painter, stroke width
 * at 0.2 times, and brightness at 3 times. Passing a returned SparklerParams back repeats the same
 * choices.
 */
package com.teltario.camerafx.engine.lightpainting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.teltario.camerafx.engine.AsusFxEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/* Sparkler painter for light painting */
public class SparklerPainter extends Painter {
    private static final Random sRandom = new Random();
    private List<Bitmap> mSourceBitmaps;
    private List<Bitmap> mRenderedBitmaps;
    private List<Point5F> mPoint5Fs;
    /**
     * Last accepted point and size, used to drop exact repeats and as the next curve's control
     * point.
     */
    private float oldx, oldy, prevSize;

    private Canvas mCanvas;
    private Matrix mMatrix;
    private Paint mSparklerPaint;

    /**
     * Draws the core line. addPoint, draw and reset are forwarded to it.
     */
    private FlashlightPainter mLinePainter;

    private Path mPath;
    private PathMeasure mMeasure;
    private float prevLen;

    public SparklerPainter(Context context, List<Bitmap> sparklerBmps) {
        mSourceBitmaps = sparklerBmps;
        mRenderedBitmaps = new ArrayList<>();
        for (Bitmap bmp : mSourceBitmaps) {
            mRenderedBitmaps.add(Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888));
        }

        mSparklerPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mSparklerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        mSparklerPaint.setAlpha(192);


        mCanvas = new Canvas();
        mMatrix = new Matrix();
        mPoint5Fs = new ArrayList<>();

        mLinePainter = new FlashlightPainter(context);
        mLinePainter.setColor(getColor());
        // Starts at 3.0, the value setBrightnessScale(1) would give.
        mLinePainter.setBrightnessScale(3.0f);

        mPath = new Path();
        mMeasure = new PathMeasure();

        colorRender();
    }

    private void colorRender() {
        int rArray[] = AsusFxEngine.getParabolaProjArr(Color.red(getColor()) / 128f - 1);
        int gArray[] = AsusFxEngine.getParabolaProjArr(Color.green(getColor()) / 128f - 1);
        int bArray[] = AsusFxEngine.getParabolaProjArr(Color.blue(getColor()) / 128f - 1);

        for (int i = 0; i < mSourceBitmaps.size(); i++)
            AsusFxEngine.colorProjectionNative(mSourceBitmaps.get(i), mRenderedBitmaps.get(i),
                    mSourceBitmaps.get(i).getWidth(), mSourceBitmaps.get(i).getHeight(), rArray, gArray, bArray);
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        colorRender();
        mLinePainter.setColor(color);
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        super.setStrokeWidth(strokeWidth);
        mLinePainter.setStrokeWidth(0.2f * strokeWidth);
    }

    @Override
    public void setBrightnessScale(float brightnessScale) {
        // Only the line painter's brightness changes; the sparkle stamps keep their fixed alpha.
        mLinePainter.setBrightnessScale(3.0f * brightnessScale);
    }

    //a point is a x, y, size tuple
    @Override
    public Object addPoint(float x, float y, float size, Object params) {
        // Exact repeats of position and size return null and are not passed to the line painter.
        if (oldx == x && oldy == y && prevSize == size)
            return null;
        SparklerParams myParams = null;

        // The line painter receives every accepted point, including the first one, which starts
        // the path here.
        mLinePainter.addPoint(x, y, size, null);
        if (mPath.isEmpty()) {
            mPath.moveTo(x, y);
            oldx = x;
            oldy = y;
            prevSize = size;
        } else {
            mPath.quadTo(oldx, oldy, (oldx + x) / 2, (oldy + y) / 2);

            myParams = (SparklerParams) params;
            // The count is 10 times the screen scale, truncated (e.g. scale 2.5 gives 25). With
            // given params the count is taken from their array length, so a replay stamps the same
            // number.
            int sparklerN = 10;
            if (myParams == null) {
                sparklerN = (int) (sparklerN * getScreenScale());
                // Bitmap indices are uniform over the rendered bitmaps, and rotations are uniform
                // in [0, 360) degrees.
                myParams = new SparklerParams(randomIntArray(sparklerN, mRenderedBitmaps.size()),
                        randomFloatArray(sparklerN, 360));
            } else {
                sparklerN = myParams.bmpIndexs.length;
            }

            float posxy[] = new float[2];

            mMeasure.setPath(mPath, false);
            float len = mMeasure.getLength();
            // Only the newly added length is split into equal steps, and the last sample lands on
            // the current path end.
            float lenStep = (len - prevLen) / sparklerN;
            for (int i = 0; i < sparklerN; i++) {
                mMeasure.getPosTan(prevLen + lenStep * (i + 1), posxy, null);
                // Size is interpolated linearly from prevSize to size across the stamps.
                float tmpSize = (prevSize * (sparklerN - i - 1) + size * (i + 1)) / sparklerN;
                mPoint5Fs.add(new Point5F(posxy[0], posxy[1], tmpSize,
                        myParams.bmpIndexs[i],
                        myParams.rotations[i]));
            }
            oldx = x;
            oldy = y;
            prevSize = size;
            prevLen = len;
        }
        return myParams;
    }

    @Override
    public void draw(Bitmap bitmap) {

        if (mPoint5Fs.size() == 0) return;
        mCanvas.setBitmap(bitmap);
        for (Point5F p : mPoint5Fs) {
            Bitmap bmp = mRenderedBitmaps.get((int) p.bmpIndex);
            float bx = bmp.getWidth() / 2f;
            mMatrix.reset();
            mMatrix.setTranslate(p.x, p.y);
            // Half the bitmap width normalizes the scale. For example, stroke width 10, size 1 and
            // a 100 px bitmap give s = 1, so the stamp spans 10 stroke widths. The offset of -bx
            // on both axes centres a bitmap as tall as it is wide.
            float s =(5 * getStrokeWidth() * p.size) / bx;
            mMatrix.preScale(s, s);
            mMatrix.preRotate(p.rotation);
            mMatrix.preTranslate(-bx, -bx);
            mCanvas.drawBitmap(bmp, mMatrix, mSparklerPaint);
        }
        // The line is drawn after the sparkles, so it sits on top of them.
        mPoint5Fs.clear();
        mLinePainter.draw(bitmap);
    }

    @Override
    public void reset() {
        mPath.reset();
        mPoint5Fs.clear();
        mLinePainter.reset();
        prevLen = Float.MIN_VALUE;
        oldx = Float.MIN_VALUE;
        oldy = Float.MIN_VALUE;
    }

    /**
     * Returns n values uniform in [0, range).
     */
    private static float[] randomFloatArray(int n, float range) {
        float dst[] = new float[n];
        for (int i = 0; i < n; i++) {
            dst[i] = sRandom.nextFloat() * range;
        }
        return dst;
    }

    /**
     * Returns n values uniform in [0, range); range must be positive.
     */
    private static int[] randomIntArray(int n, int range) {
        int dst[] = new int[n];
        for (int i = 0; i < n; i++) {
            dst[i] = sRandom.nextInt(range);
        }
        return dst;
    }

    private class Point5F {
        float x;
        float y;
        float size;
        float bmpIndex;
        float rotation;

        public Point5F(float x, float y, float size, float bmpIndex, float rotation) {
            set(x, y, size, bmpIndex, rotation);
        }

        void set(float x, float y, float size, float bmpIndex, float rotation) {
            this.x = x;
            this.y = y;
            this.size = size;
            this.bmpIndex = bmpIndex;
            this.rotation = rotation;
        }
    }

    @Override
    public float getPathLength() {
        if (mMeasure != null) {
            return mMeasure.getLength();
        }
        return 0;
    }
}
