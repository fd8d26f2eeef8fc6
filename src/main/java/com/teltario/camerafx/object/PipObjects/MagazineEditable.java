/*
 * Base class for layout items that can be drawn and picked by touch. It holds a context, an
 * optional asset image path, a fill colour and a flag that turns selection on or off, plus a
 * stroke paint for the selection border. Subclasses decide hit-testing through canSelected, and
 * onTouch reports a hit only while selection is enabled. createPureBitmap and parseHex2Color are
 * helpers for plain-colour fills.
 */
package com.teltario.camerafx.object.PipObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.teltario.camerafx.R;

public abstract class MagazineEditable {
    private Context mContext;
    private String mImagePath;
    private int mDefaultColor;
    private boolean mEnableSelect = true;
    public Paint mSelectedPaint;

    public MagazineEditable(Context context) {
        this(context, null, 0, true);
    }

    public MagazineEditable(Context context, String imagePath) {
        this(context, imagePath, 0, true);
    }

    /**
     * The shorter constructors pass a null path, colour 0 and selection on. The context must be
     * non-null because the border colour is read from its resources here.
     */
    public MagazineEditable(Context context, String imagePath, int defaultColor, boolean enableSelect) {
        mContext = context;
        mImagePath = imagePath;
        mDefaultColor = defaultColor;
        mEnableSelect = enableSelect;

        //border
        mSelectedPaint = new Paint();
        // A 5-pixel stroke-only paint, so drawSelectRegion outlines the region without filling it.
        mSelectedPaint.setStrokeWidth(5);
        mSelectedPaint.setColor(mContext.getResources().getColor(R.color.color_9));
        mSelectedPaint.setStyle(Paint.Style.STROKE);
    }

    public Context getContext() {
        return mContext;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public int getDefaultColor() {
        return mDefaultColor;
    }

    public void enableSelect(boolean enableSelect) {
        mEnableSelect = enableSelect;
    }

    public boolean isEnableSelect() {
        return mEnableSelect;
    }

    /**
     * Draws nothing while selection is disabled, so items that can't be picked never show a
     * border.
     */
    public void drawSelectRegion(Canvas canvas, RectF SelectRegion) {
        if (mEnableSelect) {
            canvas.drawRect(SelectRegion, mSelectedPaint);
        }
    }

    public Bitmap createPureBitmap(int width, int height, int color) {
        Bitmap previewReturnBitmap = null;
        // A colour of 0 (fully transparent black) yields null rather than a bitmap, so callers
        // must handle null. Any other value fills a width×height ARGB_8888 bitmap; for example,
        // 0xFF0000FF gives opaque blue.
        if (color == 0) {
            return previewReturnBitmap;
        } else {
            previewReturnBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            previewReturnBitmap.eraseColor(color);
        }
        return previewReturnBitmap;
    }

    public boolean onTouch(MotionEvent event, float[] pos) {
        // Coordinates are truncated to int before hit-testing, so (10.9, 3.2) is tested as (10,
        // 3).
        return mEnableSelect && canSelected((int) pos[0], (int) pos[1]);
    }

    public abstract boolean canSelected(int x, int y);

    public static int parseHex2Color(String hex) {
        // Parsed as a long so that eight hex digits with a leading byte above 7F still fit, then
        // the cast keeps the low 32 bits: "FFFF0000" becomes opaque red, while six digits such as
        // "FF0000" leave alpha at 0.
        return (int) Long.parseLong(hex, 16);
    }

}
