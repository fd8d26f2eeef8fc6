/*
 * Draws a filled, anti-aliased circle centred in the view, in the colour given to setColor. Only
 * the two-argument constructor creates the paint, so views built the other ways draw nothing.
 */
package com.teltario.collage.store;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleBgView extends View {

	public Paint paint;
	public int color;

	public CircleBgView(Context context) {
		super(context);
	}

	public CircleBgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
	}

	public CircleBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public void setColor(int color) {
		// the light grey background colour is drawn as plain white
		if (Color.parseColor("#f5f5f5") == color) {
			color = Color.WHITE;
		}
		this.color = color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (paint != null) {
			int w = getWidth();
			int h = getHeight();
			// The radius comes from the width alone, so a view shorter than it is wide clips the
			// circle.
			int r = w / 2;
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(this.color);
			canvas.drawCircle(w / 2, h / 2, r, paint);
		}
	}
}
