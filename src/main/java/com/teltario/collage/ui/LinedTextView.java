/*
 * A TextView that can draw a horizontal line through its vertical middle, using the text colour it
 * had when constructed.
 */
package com.teltario.collage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltario.collage.R;

public class LinedTextView extends TextView {
    private Paint mPaint = new Paint();
    public boolean isDrawLine = false;

    public LinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(getCurrentTextColor());
        int strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.lined_height);
        // Stroke is 1.8 times the dimension, so 2 px gives 3.6.
        mPaint.setStrokeWidth(1.8f * strokeWidth);
    }

    public void setDrawLineFlag(boolean flag) {
        // Does not invalidate, so the change shows on the next redraw.
        isDrawLine = flag;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isDrawLine)
            canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, mPaint);
    }
}
