/*
 * Scatters one star bitmap near each new point. addPoint queues the point with a StarParams
 * holding a random bitmap, offset and scale. draw stamps each queued star with screen blending and
 * then empties the queue. Passing a returned StarParams back into addPoint reuses its choices
 * instead of random ones.
 */
package com.teltario.camerafx.engine.lightpainting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/* Star painter for light painting */
public class StarPainter extends Painter {
    private static final Random sRandom = new Random();
    private List<Bitmap> mStarBitmaps;
    private List<PointInfo> mPoint7Fs;
    private Paint mScreenPaint;

    private Canvas mCanvas;
    private Matrix mMatrix;

    private PointInfo mOldP;


    public StarPainter(List<Bitmap> starBitmaps) {
        mStarBitmaps = starBitmaps;
        mPoint7Fs = new ArrayList<>();
        mScreenPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        mScreenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        mCanvas = new Canvas();
        mMatrix = new Matrix();
    }

    //a point is a x, y, size tuple
    @Override
    public Object addPoint(float x, float y, float size, Object params) {
        // Only position is compared, since the size argument plays no part here.
        if (mOldP != null && mOldP.x == x && mOldP.y == y)
            return null;

        StarParams myParams = (StarParams) params;
        // dx and dy fall in (-1, 1] and the scale falls in (0.3, 1], because nextFloat returns
        // values in [0, 1).
        if (myParams == null)
            myParams = new StarParams(sRandom.nextInt(mStarBitmaps.size()),
                    1 - 2 * sRandom.nextFloat(),
                    1 - 2 * sRandom.nextFloat(),
                    1 - 0.7f * sRandom.nextFloat());

        mOldP = new PointInfo(x, y, myParams);
        mPoint7Fs.add(mOldP);
        return myParams;
    }

    @Override
    public void draw(Bitmap bitmap) {

        if (mPoint7Fs.size() == 0) return;
        mCanvas.setBitmap(bitmap);
        for (PointInfo p : mPoint7Fs) {
            Bitmap bmp = mStarBitmaps.get(p.param.bmpIndex);
            mMatrix.reset();
            // Stars are offset up to 3 stroke widths on each axis. They are drawn
            // 5*strokeWidth*starScale wide, e.g. width 10 and scale 0.5 give 25 px, and centred on
            // the offset point.
            float r = getStrokeWidth() * 3;
            mMatrix.setTranslate(p.x + p.param.dx * r, p.y + p.param.dy * r);
            float s = (p.param.starScale * getStrokeWidth() * 5) / bmp.getWidth();
            mMatrix.preScale(s, s);
            mMatrix.preTranslate(-bmp.getWidth() / 2f, -bmp.getHeight() / 2f);
            mCanvas.drawBitmap(bmp, mMatrix, mScreenPaint);
        }
        mPoint7Fs.clear();
    }

    @Override
    public void reset() {
        mPoint7Fs.clear();
        // Forgetting the last point means the next point is never treated as a repeat.
        mOldP = null;
    }

    private class PointInfo {
        float x, y;
        StarParams param;

        public PointInfo(float x, float y, StarParams param) {
            this.x = x;
            this.y = y;
            this.param = param;
        }
    }

    @Override
    public float getPathLength() {
        // No path is kept, so the length is always 0.
        return 0;
    }
}
