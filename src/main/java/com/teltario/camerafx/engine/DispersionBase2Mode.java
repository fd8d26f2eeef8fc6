/*
 * Adds a second layer that reuses the first layer's blurred bitmap and draws it enlarged about its
 * centre, without rotation, over the source. apply() takes that bitmap from DispersionBase1Mode
 * through DispersionData, so layer 1 must be applied first; DispersionEffect.applyAllMode keeps
 * that order. Drawing, dragging and the multi-touch lock work the same way as in layer 1, through
 * the shared display matrix and its inverse.
 */
package com.teltario.camerafx.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.teltario.camerafx.utils.FxRotationGestureDetector;

public class DispersionBase2Mode implements DispersionMode {
  private DispersionData mDispersionData;
  /**
   * Last touch point in image coordinates, the origin for the next drag delta.
   */
  private float mPrevX;
  private float mPrevY;

  /**
   * This is the same bitmap object as layer 1's, so recycling it in either mode's clean() affects
   * both layers.
   */
  Bitmap mLayer2DispersionBase;
  float mLayer2DispersionBaseScale = 1;
  float mLayer2DispersionBaseRotate = 0;
  /**
   * The source rect within the shared bitmap, one pixel short on each axis.
   */
  Rect mLayer2DBaseOriginalImageBounds = new Rect();
  /**
   * Destination rect in image coordinates, set by apply() and moved by drags.
   */
  RectF mLayer2DBaseWorkingImageBounds = new RectF();
  RectF mLayer2DBaseScreenBounds = new RectF();
  private boolean lockMove = false;

  DispersionBase2Mode(Context context, DispersionData d) {
    mDispersionData = d;
  }

  @Override
  public void init(Canvas dc) {
    // DispersionEffect never calls init() on this mode, so reaching this is a usage error.
    throw new IllegalStateException("DispersionBase2Mode can not do onViewReadyToShow");
  }

  @Override
  public void clean() {
    // Only the bitmap and bounds depend on a layer existing; scale and rotation reset
    // unconditionally.
    if(mLayer2DispersionBase != null) {
      mLayer2DispersionBase.recycle();
      mLayer2DispersionBase = null;
      mLayer2DBaseScreenBounds.setEmpty();
      mLayer2DBaseOriginalImageBounds.setEmpty();
      mLayer2DBaseWorkingImageBounds.setEmpty();
    }
    mLayer2DispersionBaseScale = 1;
    mLayer2DispersionBaseRotate = 0;
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.drawBitmap(mDispersionData.mBitmap, mDispersionData.mDisplayMatrix, mDispersionData.mBitmapPaint);

    if (mLayer2DispersionBase != null) {
      mLayer2DBaseScreenBounds.set(mLayer2DBaseWorkingImageBounds);
      // When mapRect returns false (a non-axis-aligned result), the layer is skipped.
      boolean result = mDispersionData.mDisplayMatrix.mapRect(mLayer2DBaseScreenBounds);
      if (result) {
        // The rotate is undone right after the draw so later draws on the shared canvas are
        // unaffected.
        canvas.rotate(mLayer2DispersionBaseRotate, mLayer2DBaseScreenBounds.centerX(), mLayer2DBaseScreenBounds.centerY());
        canvas.drawBitmap(mLayer2DispersionBase, mLayer2DBaseOriginalImageBounds, mLayer2DBaseScreenBounds, mDispersionData.mBitmapPaint);
        canvas.rotate(-mLayer2DispersionBaseRotate, mLayer2DBaseScreenBounds.centerX(), mLayer2DBaseScreenBounds.centerY());
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event, ScaleGestureDetector scaleDetector, FxRotationGestureDetector rotateDetector) {
    float x = event.getX();
    float y = event.getY();
    // Dragging stays blocked from the first multi-pointer event until ACTION_UP or ACTION_CANCEL.
    if(event.getPointerCount() > 1) {
      lockMove = true;
    }
    // convert from screen coordinates to image coordinates
    float[] p = new float[]{x, y};
    // Maps the touch point to image space so drag deltas match the working bounds' units.
    mDispersionData.mDisplayMatrixInverse.mapPoints(p);
    x = p[0];
    y = p[1];

    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: {
        mPrevX = x;
        mPrevY = y;
        break;
      }
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP: {
        mPrevX = x;
        mPrevY = y;
        lockMove = false;
        break;
      }

      case MotionEvent.ACTION_MOVE: {
        if(!lockMove) {
          float dx = x - mPrevX;
          float dy = y - mPrevY;
          mLayer2DBaseWorkingImageBounds.offset(dx, dy);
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
    // Always returns false; the detectors still receive every event.
    return false;
  }

  @Override
  public void apply() {
    // The layer is set up only once per clean() cycle.
    if (mLayer2DispersionBase == null) {
      mLayer2DispersionBase = calDispersionBase();
      // Unlike layer 1, this uses width-1 and height-1. A 1000x800 bitmap gives (0,0,999,799), so
      // the last row and column are left out of the source rect.
      mLayer2DBaseOriginalImageBounds.set(0, 0, mLayer2DispersionBase.getWidth() - 1, mLayer2DispersionBase.getHeight() - 1);
      mLayer2DBaseWorkingImageBounds.set(mLayer2DBaseOriginalImageBounds);

      // Rect.centerX/centerY halve with integer math, so for (0,0,999,799) the centre is
      // (499,399). The 2.46x bounds are then about 2457.5 by 1965.5 around that point.
      setBaseWorkingBounds(2.46f, 0f, 0f, 0f);
    }
  }

  private void setBaseWorkingBounds(float scale, float degree, float dx, float dy) {
    mLayer2DispersionBaseScale = scale;
    float w = mLayer2DBaseOriginalImageBounds.width();
    float h = mLayer2DBaseOriginalImageBounds.height();

    w *= scale;
    h *= scale;

    float centerX = mLayer2DBaseOriginalImageBounds.centerX();
    float centerY = mLayer2DBaseOriginalImageBounds.centerY();

    mLayer2DBaseWorkingImageBounds.set(centerX - w * 0.5f, centerY - h * 0.5f, centerX + w * 0.5f, centerY + h * 0.5f);
    mLayer2DBaseWorkingImageBounds.offset(dx, dy);

    mLayer2DispersionBaseRotate = degree;
  }

  // Shares the base bitmap already computed by the first layer.
  private Bitmap calDispersionBase() {
    // Returns the reference itself, not a copy. It is null if layer 1 has not been applied since
    // its last clean(), and apply() would then fail on getWidth().
    return ((DispersionBase1Mode) mDispersionData.mDispersionBase1Mode).mLayer1DispersionBase;
  }
}
