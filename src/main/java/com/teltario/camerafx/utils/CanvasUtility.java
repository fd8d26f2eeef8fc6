/*
 * Fills everything on a canvas outside a given rectangle with one solid color by painting four
 * bands around it, leaving the rectangle's own area untouched.
 */
package com.teltario.camerafx.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class CanvasUtility {
	public static void drawImageOutside(Canvas canvas, RectF drawingRect, int color) {
		RectF canvasScreenRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
		
		// Top and bottom bands span the full width and left and right the full height, so a
		// 100x100 canvas with drawingRect (20,30,80,70) gets bands ending at y=30 and x=20 and
		// starting at x=80 and y=70.
		RectF topRect = new RectF(canvasScreenRect.left, canvasScreenRect.top, canvasScreenRect.right, drawingRect.top);
		RectF leftRect = new RectF(canvasScreenRect.left, canvasScreenRect.top, drawingRect.left, canvasScreenRect.bottom);
		RectF rightRect = new RectF(drawingRect.right, canvasScreenRect.top, canvasScreenRect.right, canvasScreenRect.bottom);
		RectF bottomRect = new RectF(canvasScreenRect.left, drawingRect.bottom, canvasScreenRect.right, canvasScreenRect.bottom);
		
		Paint paint = new Paint();
		paint.setColor(color);
		canvas.drawRect(topRect, paint);
		canvas.drawRect(leftRect, paint);
		canvas.drawRect(rightRect, paint);
		canvas.drawRect(bottomRect, paint);
	}
}
