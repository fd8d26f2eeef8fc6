/*
 * Hooks for adapting to new drawing bounds and painting each current frame bitmap onto a canvas.
 */
package com.teltario.camerafx.gif.decoder.transforms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public interface Transform {

    void onBoundsChange(Rect bounds);

    void onDraw(Canvas canvas, Paint paint, Bitmap currentBitmap);

}
