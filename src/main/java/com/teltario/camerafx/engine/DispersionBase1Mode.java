/*
 * Builds a blurred, smeared copy of the source bitmap and draws it over the source as a stretched,
 * slightly rotated layer. apply() creates the layer once per clean() cycle by stacking shifted
 * copies of the source and box-blurring them along one axis. It then sizes and places the layer's
 * bounds in image coordinates from the direction in DispersionData. draw() maps those bounds to
 * the screen through the shared display matrix each frame, and onTouchEvent drags them.
 * DispersionBase2Mode reads mLayer1DispersionBase directly, so this mode's apply() must run first.
 */
package com.teltario.camerafx.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.teltario.camerafx.utils.FxRotationGestureDetector;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class DispersionBase1Mode implements DispersionMode {
  private DispersionData mDispersionData;

  /**
   * Package-private because DispersionBase2Mode reads it; null until apply() and again after
   * clean().
   */
  Bitmap mLayer1DispersionBase;
  /**
   * Holds the larger of the two axis factors last passed to setBaseWorkingBounds1; clean() resets
   * it to 1.
   */
  float mLayer1DispersionBaseScale = 1;
  float mLayer1DispersionBaseRotate = 0;
  private boolean lockMove = false;

  /**
   * Source rect covering the whole layer bitmap, in its own pixels.
   */
  Rect mLayer1DBaseOriginalImageBounds = new Rect();
  /**
   * Destination rect in image coordinates; set by apply() and shifted by drags.
   */
  RectF mLayer1DBaseWorkingImageBounds = new RectF();
  /**
   * Scratch rect that draw() refills from the working bounds on every call.
   */
  RectF mLayer1DBaseScreenBounds = new RectF();

  DispersionBase1Mode(Context context, DispersionData d) {
    mDispersionData = d;
  }

  @Override
  public void init(Canvas canvas) {
    // DispersionEffect calls init() only on the erosion, brush and selection modes, so reaching
    // this is a usage error.
    throw new IllegalStateException("DispersionBase1Mode can not do onViewReadyToShow");
  }

  /**
   * Last touch point in image coordinates, used as the origin of the next drag delta.
   */
  private float mPrevX, mPrevY;

  @Override
  public void draw(Canvas canvas) {
    // The source goes down first so that the layer is painted on top of it.
    canvas.drawBitmap(mDispersionData.mBitmap, mDispersionData.mDisplayMatrix, mDispersionData.mBitmapPaint);

    if (mLayer1DispersionBase != null) {
      // Works on a copy so that the working bounds stay in image space.
      mLayer1DBaseScreenBounds.set(mLayer1DBaseWorkingImageBounds);
      // mapRect returns false when the mapped rect is no longer axis-aligned, as under a rotating
      // or skewing matrix; the layer is then skipped for this frame.
      boolean result = mDispersionData.mDisplayMatrix.mapRect(mLayer1DBaseScreenBounds);
      if (result) {
        // Rotates about the layer's screen centre, and the matching negative rotate afterwards
        // restores the shared canvas for later draws.
        canvas.rotate(mLayer1DispersionBaseRotate, mLayer1DBaseScreenBounds.centerX(), mLayer1DBaseScreenBounds.centerY());
        canvas.drawBitmap(mLayer1DispersionBase, mLayer1DBaseOriginalImageBounds, mLayer1DBaseScreenBounds, mDispersionData.mBitmapPaint);
        canvas.rotate(-mLayer1DispersionBaseRotate, mLayer1DBaseScreenBounds.centerX(), mLayer1DBaseScreenBounds.centerY());
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event, ScaleGestureDetector scaleDetector, FxRotationGestureDetector rotateDetector) {
    // Deltas are taken after mapping through the inverse matrix, so a drag moves the layer in
    // image pixels whatever the display zoom is.
    float x = event.getX();
    float y = event.getY();
    // Once a second finger appears, dragging is blocked until ACTION_UP or ACTION_CANCEL, so a
    // pinch or twist does not also move the layer.
    if(event.getPointerCount() > 1) {
      lockMove = true;
    }
    // convert from screen coordinates to image coordinates
    float[] p = new float[]{x, y};
    mDispersionData.mDisplayMatrixInverse.mapPoints(p);
    x = p[0];
    y = p[1];

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: {
        // Starts a drag from the touched point.
        mPrevX = x;
        mPrevY = y;
        break;
      }
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP: {
        // Resets the drag origin and releases the multi-touch lock for the next gesture.
        mPrevX = x;
        mPrevY = y;
        lockMove = false;
        break;
      }

      case MotionEvent.ACTION_MOVE: {
        if(!lockMove) {
          // Example: a move from (100,50) to (110,45) in image space shifts the bounds by (10,-5).
          float dx = x - mPrevX;
          float dy = y - mPrevY;
          mLayer1DBaseWorkingImageBounds.offset(dx, dy);
          mPrevX = x;
          mPrevY = y;
        }
        break;
      }
    }

    // Allow ScaleGestureDetector to inspect all events.
    scaleDetector.onTouchEvent(event);
    // Allow RotateGestureDetector to inspect all events.
    rotateDetector.onTouchEvent(event);

    // Returns false for every event; the detectors still see each event.
    return false;
  }

  @Override
  public void apply() {
    // Builds the layer only if none exists. DispersionEffect.apply() calls clean() first, so each
    // effect run rebuilds it.
    if (mLayer1DispersionBase == null) {
      mLayer1DispersionBase = calDispersionBase();
      mLayer1DBaseOriginalImageBounds.set(0, 0, mLayer1DispersionBase.getWidth(), mLayer1DispersionBase.getHeight());
      mLayer1DBaseWorkingImageBounds.set(mLayer1DBaseOriginalImageBounds);
    }

    // The offsets are fractions of the layer size: x gets none, y gets 5%, e.g. 40 px for an 800
    // px tall layer.
    float rateX = 0.0f;
    float rateY = 0.05f;

    rateX *= mLayer1DBaseOriginalImageBounds.width();
    rateY *= mLayer1DBaseOriginalImageBounds.height();

    // Directions 1 and 2 stretch the layer wide (2.3x by 1.1x) and shift it up or down. Directions
    // 3 and 4 stretch it tall (1.1x by 1.5x) with the same shifts. Any other value leaves the
    // bounds as they were, which right after creation is the unscaled bitmap rect.
    if(mDispersionData.mDirection == 1) {
      setBaseWorkingBounds1(2.3f, 1.1f, 2f, -rateX, -rateY);
    }
    else if(mDispersionData.mDirection == 2){
      setBaseWorkingBounds1(2.3f, 1.1f, 2f, rateX, rateY);
    }
    else if(mDispersionData.mDirection == 3){
      setBaseWorkingBounds1(1.1f, 1.5f, 2f, -rateX, -rateY);
    }
    else if(mDispersionData.mDirection == 4){
      setBaseWorkingBounds1(1.1f, 1.5f, 2f, rateX, rateY);
    }
  }

  private Bitmap calDispersionBase() {
    // The layer has the source's size, so shifted copies are clipped at its edges.
    Bitmap output = Bitmap.createBitmap(mDispersionData.mSrcWidth, mDispersionData.mSrcHeight, Bitmap.Config.ARGB_8888);
    Canvas cOutput = new Canvas(output);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setFilterBitmap(true);

    if(mDispersionData.mDirection == 1 || mDispersionData.mDirection == 2) {
      // Each copy is offset by a quarter of the source size with integer division, e.g. ±200 px
      // for an 800 px height. The unshifted original is drawn last so it sits on top.
      cOutput.drawBitmap(mDispersionData.mBitmap, 0, mDispersionData.mSrcHeight / 4, paint);
      cOutput.drawBitmap(mDispersionData.mBitmap, 0, -mDispersionData.mSrcHeight / 4, paint);
      cOutput.drawBitmap(mDispersionData.mBitmap, mDispersionData.mSrcWidth / 4, 0, paint);
      cOutput.drawBitmap(mDispersionData.mBitmap, -mDispersionData.mSrcWidth / 4, 0, paint);
      cOutput.drawBitmap(mDispersionData.mBitmap, 0, 0, paint);
    }
    else if(mDispersionData.mDirection == 3 || mDispersionData.mDirection == 4){
      cOutput.drawBitmap(mDispersionData.mBitmap, mDispersionData.mSrcWidth / 4, 0, paint);
      cOutput.drawBitmap(mDispersionData.mBitmap, -mDispersionData.mSrcWidth / 4, 0, paint);
      cOutput.drawBitmap(mDispersionData.mBitmap, 0, mDispersionData.mSrcHeight / 4, paint);
      cOutput.drawBitmap(mDispersionData.mBitmap, 0, -mDispersionData.mSrcHeight / 4, paint);
      cOutput.drawBitmap(mDispersionData.mBitmap, 0, 0, paint);

    }

    /* Blur the base bitmap ( OpenCV ) */
    Mat mOutput = new Mat();

    Utils.bitmapToMat(output, mOutput);
    // A 39x1 kernel smears horizontally for directions 1 and 2. A 1x39 kernel smears vertically
    // for every other value.
    if(mDispersionData.mDirection == 1 || mDispersionData.mDirection == 2) {
      Imgproc.blur(mOutput, mOutput, new org.opencv.core.Size(39, 1));
    }
    else {
      Imgproc.blur(mOutput, mOutput, new org.opencv.core.Size(1, 39));
    }
    Utils.matToBitmap(mOutput, output);

    // Frees the Mat's native memory; the result already lives in the output bitmap.
    mOutput.release();

    return output;
  }

  /**
   * Scales about the original centre, then offsets. Example: a 1000x800 layer with scales of 2.3
   * and 1.1 becomes (-650,-40,1650,840). With dy of -40 for direction 1, it becomes
   * (-650,-80,1650,800). The degree value is in degrees, as canvas.rotate expects.
   */
  private void setBaseWorkingBounds1(float scaleX, float scaleY, float degree, float dx, float dy) {
    mLayer1DispersionBaseScale = Math.max(scaleX, scaleY);
    float w = mLayer1DBaseOriginalImageBounds.width();
    float h = mLayer1DBaseOriginalImageBounds.height();

    w *= scaleX;
    h *= scaleY;

    float centerX = mLayer1DBaseOriginalImageBounds.centerX();
    float centerY = mLayer1DBaseOriginalImageBounds.centerY();

    mLayer1DBaseWorkingImageBounds.set(centerX - w * 0.5f, centerY - h * 0.5f, centerX + w * 0.5f, centerY + h * 0.5f);
    mLayer1DBaseWorkingImageBounds.offset(dx, dy);

    mLayer1DispersionBaseRotate = degree;
  }

  @Override
  public void clean() {
    // Recycling and bound clearing happen only if a layer exists, while scale and rotation are
    // reset unconditionally.
    if(mLayer1DispersionBase != null) {
      mLayer1DispersionBase.recycle();
      mLayer1DispersionBase = null;
      mLayer1DBaseScreenBounds.setEmpty();
      mLayer1DBaseOriginalImageBounds.setEmpty();
      mLayer1DBaseWorkingImageBounds.setEmpty();
    }
    mLayer1DispersionBaseScale = 1;
    mLayer1DispersionBaseRotate = 0;
  }
}
