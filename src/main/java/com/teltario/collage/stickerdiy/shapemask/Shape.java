/*
 * An ImageView with a transparent drawable that hands its drawing to an outside listener. The
 * listener receives the canvas, the view width and a shared path and paint with which to draw the
 * shape. The path and paint are released on detach and rebuilt on attach, so a reattached view can
 * draw again.
 */
package com.teltario.collage.stickerdiy.shapemask;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltario.collage.R;

public class Shape extends ImageView {

    protected Path mPath;
    protected Paint mPaint;
    public ShapeMask.OnShapeDrawListener mOnShpaeDrawListener;

    public Shape(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initConfigure();
        this.initView();
    }

    public Shape(Context context) {
        super(context);
        this.initConfigure();
        this.initView();
    }

    public void initConfigure() {
        mPath = new Path();
        // Uses the non-zero winding rule, so overlapping subpaths drawn in the same direction fill
        // as one area.
        mPath.setFillType(Path.FillType.WINDING);
        mPaint = new Paint();
        mPaint.setColor(this.getResources().getColor(R.color.color_purple));
    }

    public void setListener(ShapeMask.OnShapeDrawListener listener) {
        mOnShpaeDrawListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a listener, only the transparent drawable is drawn.
        if (mOnShpaeDrawListener != null) {
            mOnShpaeDrawListener.OnShapeDraw(canvas, getWidth(), mPath, mPaint);
        }
    }

    public void initView() {
        this.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mPath == null || mPaint == null) {
            initConfigure();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mPath = null;
        mPaint = null;
        super.onDetachedFromWindow();
    }
}
