/*
 * Shows the preview bitmap unchanged in the image view and does nothing else: it applies no
 * effect, handles no touch, draws nothing, and save returns null.
 */
package com.teltario.camerafx.viewcontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;

import com.teltario.camerafx.object.FxImageEffect;
import com.teltario.camerafx.view.FxImageView;

public class GeneralController extends CommonController {
    private final String TAG = "GeneralController";

    @Override
    public void setWatershedMask(Bitmap watershedMaskBitmap, RectF maskRectViewCoord) {
        // Not used by this controller.
    }

    public GeneralController(Context context, Handler messageTarget, FxImageView imageView) {
        super(context, messageTarget, imageView);
    }

    @Override
    public void create(Uri imageUri, Bitmap previewOriginal, FxImageEffect parameters) {
        // previewOriginal must be non-null; both rects cover the full bitmap, and rotation 0 shows
        // the whole image upright.
        RectF bitmapRect = new RectF(0, 0, previewOriginal.getWidth(), previewOriginal.getHeight());
        getFxImageView().initialize(previewOriginal, bitmapRect, bitmapRect, 0);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void applyEffect(final FxImageEffect effectParams, final int message) {
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public Bitmap save(FxImageEffect effectParams) {
        // No output is produced, so callers always get null.
        return null;
    }

    @Override
    public void handleOnDraw(Canvas canvas) {

    }
}
