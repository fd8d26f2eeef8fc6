package com.teltario.camerafx.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Drawing and mapping helpers shared by the crop and rotation views.
 */
public class CropDrawingUtils {

    /**
     * Sets dst to the matrix that turns the image by rotation degrees about its centre and fits it,
     * centred and with its aspect kept, into screen. False when either rectangle is empty.
     */
    public static boolean setImageToScreenMatrix(Matrix dst, RectF image, RectF screen, int rotation) {
        if (image.width() <= 0 || image.height() <= 0 || screen.width() <= 0 || screen.height() <= 0) {
            return false;
        }
        RectF rotated = new RectF();
        Matrix m = new Matrix();
        m.setRotate(rotation, image.centerX(), image.centerY());
        m.mapRect(rotated, image);
        float scale = Math.min(screen.width() / rotated.width(), screen.height() / rotated.height());
        dst.set(m);
        dst.postTranslate(-rotated.centerX(), -rotated.centerY());
        dst.postScale(scale, scale);
        dst.postTranslate(screen.centerX(), screen.centerY());
        return true;
    }

    /** Darkens the parts of bounds that lie outside crop. */
    public static void drawShadows(Canvas canvas, Paint p, RectF crop, RectF bounds) {
        canvas.drawRect(bounds.left, bounds.top, bounds.right, crop.top, p);
        canvas.drawRect(bounds.left, crop.bottom, bounds.right, bounds.bottom, p);
        canvas.drawRect(bounds.left, crop.top, crop.left, crop.bottom, p);
        canvas.drawRect(crop.right, crop.top, bounds.right, crop.bottom, p);
    }

    /** Outlines the crop rectangle. */
    public static void drawCropRect(Canvas canvas, RectF crop) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(3);
        canvas.drawRect(crop, p);
    }
}
