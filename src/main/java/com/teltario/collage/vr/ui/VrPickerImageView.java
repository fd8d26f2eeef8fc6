/*
 * Measures normally when there is no drawable or it has no intrinsic width; otherwise it takes the
 * width the parent offers and derives the height from the drawable's aspect ratio.
 */
package com.teltario.collage.vr.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A template thumbnail in a picker column: it takes the column's width and the height that keeps
 * the picture's proportions.
 */
public class VrPickerImageView extends ImageView {

    public VrPickerImageView(Context context) {
        this(context, null);
    }

    public VrPickerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer arithmetic, truncated: a 300×200 drawable in a 450 px column gives 450 × 200 /
        // 300 = 300 px.
        int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
