/*
 * Draws the normal image and, while setDownloadVisibility(true) holds, a filled circle near the
 * top-right corner; the setter stores the flag and invalidates so onDraw repaints with it.
 */
package com.teltario.collage.template.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A template thumbnail that marks, with a dot in its corner, a template still to download.
 */
public class FrameImageView extends ImageView {
    private boolean mShowDownload;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FrameImageView(Context context) {
        super(context);
    }

    public FrameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDownloadVisibility(boolean visible) {
        mShowDownload = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowDownload) {
            mPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
            // The radius is an eighth of the shorter side: a 160×120 view gets r = 15, centred
            // 22.5 px in from the right and top edges, so the dot lies fully inside.
            float r = Math.min(getWidth(), getHeight()) / 8f;
            canvas.drawCircle(getWidth() - r * 1.5f, r * 1.5f, r, mPaint);
        }
    }
}
