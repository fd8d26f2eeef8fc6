/*
 * An ImageView that, after the normal measure pass, trims one measured side so the view matches
 * its drawable's aspect ratio; every constructor sets CENTER_INSIDE scaling.
 */
package com.teltario.collage.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AbsoluteFitImageView extends ImageView {

    // view_width / view_height > img_width / img_height
    //   => resizing width
    // else
    //   => resizing height


    public AbsoluteFitImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public AbsoluteFitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public AbsoluteFitImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(getDrawable() == null) return;

        int dw = getDrawable().getIntrinsicWidth();
        int dh = getDrawable().getIntrinsicHeight();

        // A dimension of -1 means the drawable has no intrinsic size, so the default measurement
        // stands.
        if(dw == -1 || dh == -1) return;

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        float sy = (float)w / h;
        float sx = (float)dw / dh;
        // Example: a 400x200 view (ratio 2) holding a 300x300 drawable (ratio 1) gives width 300 *
        // 200 / 300 = 200, so 200x200. Integer division truncates the result.
        if (sy > sx) {
            // fit height
            w = dw * h / dh;

        } else {
            h = dh * w / dw;

        }
        setMeasuredDimension(w, h);
    }
}
