/*
 * An ImageView that draws a white, anti-aliased rectangular border over its image, inset by a
 * fixed padding. The one- and two-argument constructors also set that padding on the view, so the
 * image sits inside the border; the three-argument constructor does not set it.
 */
package com.teltario.collage.MultiTouch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class FreeView extends ImageView {
	private Paint mBorderPaint;
    private static final String TAG = "FreeView";
	private static final  float STROKE_WIDTH = 8;
	private static final int PADDING = 8;
	
	public FreeView(Context context) {
		this(context, null);
	}
	
	public FreeView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
		setPadding(PADDING, PADDING, PADDING, PADDING);
	}
	
	public FreeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    initBorderPaint();
	}

	private void initBorderPaint() {
		mBorderPaint = new Paint();
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStrokeWidth(STROKE_WIDTH);
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i(TAG,"width = "+getWidth());
        Log.i(TAG,"height = "+getHeight());
        // The stroke is centred on the rectangle's edge, so with width 8 and inset 8 the line
        // covers 4 to 12 pixels in from each side.
        canvas.drawRect(PADDING, PADDING, getWidth()-PADDING, getHeight()-PADDING, mBorderPaint);
    }
}
