/*
 * Turns an OpenCV Mat into a black mask bitmap sized to an original image. It then composites an
 * original with such a mask, keeping either the area the mask covers or the area it leaves clear.
 * getWatershedMaskByMat produces the mask and getWatershedWholeBitmap consumes it. Both images are
 * drawn at the top-left without scaling, so the mask must share the original's size to line up.
 */
package com.teltario.camerafx.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class WatershedUtility {
    private static final String TAG = "WatershedUtility";

    public static Bitmap getWatershedMaskByMat(Bitmap originBitmap, Mat watershedMat){

        // The bitmap is sized to the Mat because Utils.matToBitmap needs matching dimensions. It
        // is then resized through FxUtility.resizeImage with the original's width and height.
        Bitmap maskBitmap = Bitmap.createBitmap(watershedMat.width(), watershedMat.height(), Bitmap.Config.ARGB_8888);
        maskBitmap.eraseColor(Color.TRANSPARENT);
        Utils.matToBitmap(watershedMat, maskBitmap);
        maskBitmap = FxUtility.resizeImage(maskBitmap, originBitmap.getWidth(), originBitmap.getHeight());

        int w = maskBitmap.getWidth();
        int h = maskBitmap.getHeight();
        Log.d(TAG, "getWatershedMaskByMat: " + w + " x " + h);

        int pixels[] = new int[w * h];
        maskBitmap.getPixels(pixels, 0, w, 0, 0, w , h);
        // Pixels are stored row by row, so index k * w + j addresses column j, row k, while the
        // loops walk column by column.
        for(int j = 0; j < w; j++){
            for(int k = 0; k < h; k++) {
                final int index = k * w + j;
                int color = pixels[index];

                // Only a pixel whose packed ARGB is exactly 0 stays as it is; every other pixel
                // becomes opaque black. The colour is discarded and only coverage remains.
                if(color != 0) {
                    pixels[index] = Color.argb(255, 0, 0, 0);
                }
            }
        }
        // A new bitmap is built from the edited array, because getPixels fills a copy and writing
        // the array leaves maskBitmap unchanged.
        maskBitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);

        return maskBitmap;
    }

    public static Bitmap getWatershedWholeBitmap(Bitmap originBitmap, Bitmap maskBitmap, int watershedView){

        Bitmap wholeMaskBitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        wholeMaskBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(wholeMaskBitmap);
        RectF rect = new RectF(0, 0, wholeMaskBitmap.getWidth(), wholeMaskBitmap.getHeight());
        canvas.drawColor(Color.TRANSPARENT);

        Paint paintLevel1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        Paint paintErase = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        // Saves the canvas state onto a stack
        int sc = canvas.saveLayer(rect.left, rect.top, rect.right, rect.bottom, null, Canvas.ALL_SAVE_FLAG);
        // Drawing the original into its own layer lets the mask's Porter-Duff mode act only on the
        // original's pixels. restoreToCount then composites the layer onto wholeMaskBitmap.
        canvas.drawBitmap(originBitmap, new Matrix(), paintLevel1);

        // 1: keep the masked area, 2: XOR with the mask
        if (watershedView == 1) {

            // DST_ATOP keeps the original's colour only where the mask has alpha. Opaque mask
            // pixels leave the original visible, and transparent ones clear it.
            paintErase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            canvas.drawBitmap(maskBitmap, new Matrix(), paintErase);

        } else if (watershedView == 2) {

            // XOR clears pixels where both the original and the mask are opaque, so the original
            // survives only where the mask is transparent. Any other watershedView leaves the
            // original unchanged.
            paintErase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
            canvas.drawBitmap(maskBitmap, new Matrix(), paintErase);
        }

        // Removes last Xfermode, so next draw will be normal
        paintErase.setXfermode(null);
        canvas.restoreToCount(sc);

        return wholeMaskBitmap;
    }
}
