package com.teltario.collage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * A picker thumbnail that never draws a recycled bitmap. While the pickers evict their thumbnail
 * caches (sShouldDraw false), or while no bitmap is ready, it fills itself with the waiting colour;
 * startAnimation() fades a freshly loaded bitmap in.
 */
public class BitmapRecycledProtectedImageViewForTemplatePicker extends ImageView {
    public static boolean sShouldDraw = true;
    private int mWaitingColor = 0;

    public BitmapRecycledProtectedImageViewForTemplatePicker(Context context) {
        super(context);
    }

    public BitmapRecycledProtectedImageViewForTemplatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWaitingColor(int color) {
        mWaitingColor = color;
        invalidate();
    }

    public void startAnimation() {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        startAnimation(fadeIn);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (!sShouldDraw || drawable == null || (bitmap != null && bitmap.isRecycled())) {
            canvas.drawColor(mWaitingColor);
            return;
        }
        super.onDraw(canvas);
    }
}
