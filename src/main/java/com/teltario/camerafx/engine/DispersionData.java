/*
 * Holds the state every dispersion mode shares: the source bitmap and its size, the blurred
 * background, the drawing paint, the image-to-screen matrix and its inverse, the output and object
 * bounds, and the chosen direction. It also keeps references to every mode, so one mode can reach
 * another's results.
 */
package com.teltario.camerafx.engine;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

public class DispersionData {
  DispersionMode mBrushDispersionMode;
  DispersionMode mDispersionBase1Mode;
  DispersionMode mDispersionBase2Mode;
  DispersionMode mErosionMode;
  DispersionMode mMotionBlurMode;
  DispersionMode mSelectDispersionAreaMode;
  Bitmap mBitmap;
  Bitmap mBg;
  int mSrcWidth;
  int mSrcHeight;
  Paint mBitmapPaint = new Paint();

  /**
   * Null until DispersionEffect.initDisplay succeeds; reset() sets it and its inverse back to
   * null.
   */
  Matrix mDisplayMatrix = null;
  Matrix mDisplayMatrixInverse = null;
  RectF mObjectScreenBounds = new RectF();
  RectF mOutputScreenBounds = new RectF();

  /**
   * The base modes branch on values 1 to 4.
   */
  int mDirection = 1;
  boolean m3dDispersion = true;

  void setModes(DispersionMode brush,
                DispersionMode base1,
                DispersionMode base2,
                DispersionMode erosion,
                DispersionMode motionBlur,
                DispersionMode select) {
    mBrushDispersionMode = brush;
    mDispersionBase1Mode = base1;
    mDispersionBase2Mode = base2;
    mErosionMode = erosion;
    mMotionBlurMode = motionBlur;
    mSelectDispersionAreaMode = select;
  }

  void reset() {
    Log.w("AsusEngine", "reset()");
    mDisplayMatrix = null;
    mDisplayMatrixInverse = null;
  }

  void clean() {
    // Recycles the source bitmap but keeps the reference.
    if(mBitmap != null) {
      mBitmap.recycle();
    }
  }

  void setDirection(int direction){
    mDirection = direction;
  }

  class DispersionMask {
    Bitmap mBitmap;
    RectF mScreenBounds;
    Rect mImageBounds;
    float mScale;
    float mRotate;
  }
}
