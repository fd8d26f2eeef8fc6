/*
 * An ImageView that always stretches its image with FIT_XY and sets its height from its width at a
 * 12:7 ratio.
 */
package com.teltario.collage.ui.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

class BannerImageView extends ImageView {
    public BannerImageView(Context context) {
        this(context, null);
    }

    public BannerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        if(w > 0) {
            // A width of 1200 gives a height of 700, using integer arithmetic.
            super.setMeasuredDimension(w, w * 7 / 12);
        }
        else {
            // With a zero width spec, normal measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Any requested scale type is replaced by FIT_XY.
        super.setScaleType(ScaleType.FIT_XY);
    }
}
