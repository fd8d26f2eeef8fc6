/*
 * Turns a stream of touch points into sparkle bitmap stamps laid along a smoothed path. addPoint
 * extends a quadratic Path, measures only the newly added length, and queues 50 stamps along it.
 * Each stamp gets an interpolated size, an angle taken from the path tangent plus a random offset,
 * and a random vertical stretch. draw stamps the queue onto the target bitmap with screen blending
 * and then empties it. Passing a returned Sparkler2Params back into addPoint reuses its choices
 * instead of drawing new random ones, and a color change re-tints the source bitmaps into the
 * rendered copies.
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
public class Sparkler2Painter extends Painter {
    private static final Random sRandom = new Random();
    private List<Bitmap> mSourceBitmaps;
    private List<Bitmap> mRenderedBitmaps;
    private List<Point6F> mPoint6Fs;
    /**
     * Last accepted point and size. They are used to drop exact repeats and serve as the control
     * point of the next curve segment.
     */
    private float oldX, oldY, prevSize;

    private Canvas mCanvas;
    private Matrix mMatrix;
    private Paint mSparklerPaint;

    private Path mPath;
    private PathMeasure mMeasure;
    /**
     * Path length already stamped, so each call stamps only from here to the new end. reset sets
     * it to Float.MIN_VALUE, the smallest positive float, so stamping restarts at the path start.
     */
    private float prevLen;
    /**
     * System.nanoTime of the last accepted point, used to estimate stroke speed.
     */
    private long prevTime;

    public Sparkler2Painter(Context context, List<Bitmap> sparklerBmps) {
        mSourceBitmaps = sparklerBmps;
        mRenderedBitmaps = new ArrayList<>();
        for (Bitmap bmp : mSourceBitmaps) {
            mRenderedBitmaps.add(Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888));
        }

        mSparklerPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mSparklerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        // Low alpha (64 of 255) because each segment lays 50 overlapping stamps, and SCREEN
        // blending only lightens.
        mSparklerPaint.setAlpha(64);


        mCanvas = new Canvas();
        mMatrix = new Matrix();
        mPoint6Fs = new ArrayList<>();

        mPath = new Path();
        mMeasure = new PathMeasure();

        colorRender();
    }

    /**
     * Maps each channel of the current color from 0..255 to roughly -1..1 (channel/128 - 1, e.g. 0
     * gives -1 and 255 gives 0.992). It then writes a tinted copy of each source bitmap into the
     * rendered bitmap at the same index. The two lists stay index-aligned.
     */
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
    }

    //a point is a x, y, size tuple
    @Override
    public Object addPoint(float x, float y, float size, Object params) {
        // A point identical in x, y and size to the last one is ignored and yields null. The
        // fields start at 0, so a first point at (0,0) with size 0 is also dropped.
        if (oldX == x && oldY == y && prevSize == size)
            return null;
        Sparkler2Params myParams = null;
        long currentTime = System.nanoTime();
        // The first point after construction or reset only starts the path and records state.
        // Nothing is stamped and null is returned.
        if (mPath.isEmpty()) {
            mPath.moveTo(x, y);
            prevTime = currentTime;
            oldX = x;
            oldY = y;
            prevSize = size;
        } else {
            // The previous point is the control point and the midpoint is the end, so the path
            // stops halfway to the latest point. For example, old (0,0) and new (10,0) end the
            // segment at (5,0).
            mPath.quadTo(oldX, oldY, (oldX + x) / 2, (oldY + y) / 2);

            myParams = (Sparkler2Params) params;
            int sparklerN = 50;
            if (myParams == null) {
                // Speed is pixels per millisecond divided by the screen scale. For example, 20 px
                // in 16 ms at scale 1 gives 1.25, so the rotation spread is 180*0.5^12.5, about
                // 0.03 degrees, while a near-still stroke keeps close to 180.
                long duration = currentTime - prevTime;

                float distance = dist(x, y, oldX, oldY);

                float speed = distance * 1000000 / duration / getScreenScale();

                float maxSpeed = 0.1f;

                float rotationRandomRange = 180 * (float) Math.pow(0.5, speed / maxSpeed);

                // Builds 50 bitmap indices uniform over the rendered bitmaps, rotation offsets
                // that are Gaussian with mean 0 and standard deviation equal to the spread, and
                // stretch factors that are Gaussian with mean 1 and standard deviation 0.5. Params
                // passed in need at least 50 entries per array.
                myParams = new Sparkler2Params(randomIntArray(sparklerN, mRenderedBitmaps.size()),
                        randomGaussianArray(sparklerN, rotationRandomRange, 0),
                        randomGaussianArray(sparklerN, 0.5f, 1f));
            }

            float tanxy[] = new float[2];
            float posxy[] = new float[2];

            // setPath re-measures the whole path, so the length is cumulative. Only the new part
            // (len - prevLen) is split into 50 steps, and sample i sits at prevLen + step*(i+1),
            // so the last sample lands on the current path end.
            mMeasure.setPath(mPath, false);
            float len = mMeasure.getLength();
            float lenStep = (len - prevLen) / sparklerN;
            for (int i = 0; i < sparklerN; i++) {
                mMeasure.getPosTan(prevLen + lenStep * (i + 1), posxy, tanxy);
                // Size moves linearly from prevSize toward size; i = 49 gives exactly size.
                float tmpSize = (prevSize * (sparklerN - i - 1) + size * (i + 1)) / sparklerN;
                // atan2 of the tangent gives the stroke direction in degrees. Adding 270 turns the
                // bitmap relative to that direction before the random offset is added.
                float tmpAngle = (float) Math.toDegrees(Math.atan2(tanxy[1], tanxy[0])) + 270 + myParams.rotations[i];
                mPoint6Fs.add(new Point6F(posxy[0], posxy[1], tmpSize,
                    myParams.bmpIndexs[i],
                    tmpAngle,
                    myParams.distScales[i]));
            }
            prevTime = currentTime;
            prevLen = len;
            oldX = x;
            oldY = y;
            prevSize = size;
        }
        return myParams;
    }

    @Override
    public void draw(Bitmap bitmap) {

        // With nothing queued the canvas is not rebound to the bitmap.
        if (mPoint6Fs.size() == 0) return;
        mCanvas.setBitmap(bitmap);
        for (Point6F p : mPoint6Fs) {
            Bitmap bmp = mRenderedBitmaps.get((int)p.bmpIndex);
            mMatrix.reset();
            mMatrix.setTranslate(p.x, p.y);
            // Scale factor, e.g. stroke width 30 and size 1 give 30*8/120 = 2. Because the
            // pre-operations apply first, the bitmap point (width/2, 20) is moved to the origin,
            // then scaled, with distScale stretching only y, then rotated and finally placed at
            // the point.
            float s = (getStrokeWidth() * p.size) * 8 / 120;
            mMatrix.preRotate(p.rotation);
            mMatrix.preScale(s, p.distScale*s);
            /* anchor horizontally centered, slightly below the top edge */
            mMatrix.preTranslate(-bmp.getWidth() / 2f, -20);
            mCanvas.drawBitmap(bmp, mMatrix, mSparklerPaint);
        }
        // Clearing means each stamp is painted once. Later draws add onto whatever the target
        // bitmap already holds.
        mPoint6Fs.clear();
    }

    @Override
    public void reset() {
        // prevSize and prevTime are left as they were.
        mPoint6Fs.clear();
        mPath.reset();
        prevLen = Float.MIN_VALUE;
        oldX = Float.MIN_VALUE;
        oldY = Float.MIN_VALUE;
    }

    private static int[] randomIntArray(int n, int range) {
        int dst[] = new int[n];
        for (int i = 0; i < n; i++) {
            dst[i] = sRandom.nextInt(range);
        }
        return dst;
    }

    private static float[] randomGaussianArray(int n, float std, float avg) {
        float dst[] = new float[n];
        for (int i = 0; i < n; i++) {
            dst[i] = (float) sRandom.nextGaussian() * std + avg;
        }
        return dst;
    }

    /**
     * return the distance of two point
     *
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     * @return the distance from (x0, y0) to (x1, y1)
     */
    private static float dist(float x0, float y0, float x1, float y1) {
        return (float) Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
    }

    /**
     * One queued stamp. bmpIndex is stored as a float and cast back to int in draw.
     */
    private class Point6F {
        float x;
        float y;
        float size;
        float bmpIndex;
        float rotation;
        float distScale;

        public Point6F(float x, float y, float size, float bmpIndex, float rotation, float distScale) {
            set(x, y, size, bmpIndex, rotation, distScale);
        }

        void set(float x, float y, float size, float bmpIndex, float rotation, float distScale) {
            this.x = x;
            this.y = y;
            this.size = size;
            this.bmpIndex = bmpIndex;
            this.rotation = rotation;
            this.distScale = distScale;
        }
    }

    @Override
    public float getPathLength() {
        // Reports the length of the path as last handed to setPath in addPoint.
        if (mMeasure != null) {
            return mMeasure.getLength();
        }
        return 0;
    }
}
