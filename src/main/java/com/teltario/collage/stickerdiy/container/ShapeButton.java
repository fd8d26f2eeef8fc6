/*
 * Draws a shape button from a path whose coordinates lie roughly between -1 and 1, scaled to fill
 * the view. Two bitmaps are rendered and cached: one for the pressed or selected state and one for
 * the normal state. They are built lazily, either when a path effect is set or on the first draw
 * after a size change. Each size change recycles the old bitmaps so they are rebuilt at the new
 * size.
 */
package com.teltario.collage.stickerdiy.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.TypedValue;
import android.view.View;

public class ShapeButton extends View {
    private Bitmap mBmpN;
    private Bitmap mBmpP;
    private Path mOriginPath;
    private PathEffect mEffect;

    private float mPathWidth = 1;
    private int w, h;

    public ShapeButton(Context context, Path path) {
        super(context);
        mOriginPath = path;
        // Stroke width is one density-independent pixel, converted to pixels for this display.
        mPathWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    }

    public void setPathEffect(PathEffect pe) {
        mEffect = pe;
        // If the size is not known yet, createBitmap returns without bitmaps, and onDraw builds
        // them once the size is set.
        createBitmap();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.w = w;
        this.h = h;
        // Old bitmaps no longer match the size; clearing them makes the next onDraw rebuild them.
        if (mBmpP != null) {
            mBmpP.recycle();
            mBmpP = null;
        }
        if (mBmpN != null) {
            mBmpN.recycle();
            mBmpN = null;
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed state picks a different cached bitmap, so a redraw is needed.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBmpP == null || mBmpN == null) {
            createBitmap();
        }
        // createBitmap leaves the bitmaps null when width or height is zero, so there is nothing
        // to draw yet.
        if (mBmpP == null || mBmpN == null) {
            return;
        }

        canvas.drawBitmap((isPressed() || isSelected()) ? mBmpP : mBmpN, 0, 0, null);
    }

    private void createBitmap() {
        if ((w * h) == 0) {
            return;
        }

        // The pressed and normal outline colors are looked up from resources by numeric id.
        int colorPres = getContext().getResources().getColor(2131689771);
        int colorNorm = getContext().getResources().getColor(2131689770);

        Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        pen.setStrokeWidth(mPathWidth);
        pen.setStyle(Paint.Style.STROKE);
        pen.setPathEffect(mEffect);
        Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
        brush.setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas();

        Path path = new Path(mOriginPath);
        Matrix matrix = new Matrix();
        // Scaling by half the size and then moving to the centre maps -1..1 onto 0..w and 0..h;
        // with w = 100, x = -0.8 becomes -40 + 50 = 10 and x = 0.8 becomes 90.
        matrix.postScale(w / 2F, h / 2F);
        matrix.postTranslate(w / 2F, h / 2F);
        path.transform(matrix);

        // Pressed bitmap gets a white fill first, then the outline in the pressed color drawn on
        // top.
        mBmpP = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(mBmpP);
        brush.setColor(Color.WHITE);
        canvas.drawPath(path, brush);
        pen.setColor(colorPres);
        canvas.drawPath(path, pen);


        // Normal bitmap uses the same white fill with the normal outline color; the transformed
        // path is reused.
        mBmpN = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(mBmpN);
        brush.setColor(Color.WHITE);
        canvas.drawPath(path, brush);
        pen.setColor(colorNorm);
        canvas.drawPath(path, pen);
    }
}
