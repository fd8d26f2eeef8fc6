/*
 * Runs the dispersion effect from start to finish. init() fills a new DispersionData, creates the
 * modes, blurs the background in place and derives the output size and image-to-screen matrix. It
 * also creates the output bitmap and canvas and hands that canvas to the erosion, brush and
 * selection modes. apply() clears the modes that are rebuilt each run, passes the caller's paths
 * to the selection mode in screen space, sets the direction, then applies the modes in a fixed
 * order. Only the last mode applied draws into the output, and every call returns the same mOutput
 * bitmap.
 */
package com.teltario.camerafx.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class DispersionEffect {
  private final String TAG = "AsusEngine";
  private DispersionData mData;

  private DispersionMode mDispersionMode;
  private DispersionMode mBrushDispersionMode;
  private DispersionMode mDispersionBase1Mode;
  private DispersionMode mDispersionBase2Mode;
  private DispersionMode mMotionBlurMode;
  private DispersionMode mSelectDispersionAreaMode;
  private DispersionMode mErosionMode;
  private RectF mImageBounds = new RectF();
  private Canvas mCanvas;
  private Bitmap mOutput;

  public void init(Context context, Bitmap input, Bitmap bg, RectF objectScreenBounds) {
    Log.d(TAG, "DispersionEffect init");
    // initData must come first: initDisplay reads mData.mBitmap and calls init() on the mode
    // objects it creates.
    initData(context, input, bg);
    initDisplay(bg, objectScreenBounds);
  }

  private void initData(Context context, Bitmap input, Bitmap bg) {
    mData = new DispersionData();
    // The modes are built after mData exists because each one keeps that reference.
    createAllMode(context);
    mData.setModes(mBrushDispersionMode, mDispersionBase1Mode, mDispersionBase2Mode, mErosionMode, mMotionBlurMode, mSelectDispersionAreaMode);

    mData.mBitmapPaint.setAntiAlias(true);
    mData.mBitmapPaint.setFilterBitmap(true);

    mData.mBitmap = input;
    mData.mSrcWidth = mData.mBitmap.getWidth();
    mData.mSrcHeight = mData.mBitmap.getHeight();

    // Blurs the caller's background bitmap in place with a 15x15 box filter.
    if (bg != null) {
      Mat tmepMat = new Mat();
      Utils.bitmapToMat(bg, tmepMat);
      Imgproc.blur(tmepMat, tmepMat, new org.opencv.core.Size(15, 15));
      Utils.matToBitmap(tmepMat, bg);
      tmepMat.release();
      mData.mBg = bg;
    }

    // The matrices stay null until initDisplay computes them.
    clearDisplay();
  }

  private void initDisplay(Bitmap bg, RectF objectScreenBounds) {
    mImageBounds = new RectF(0f, 0f, mData.mBitmap.getWidth(), mData.mBitmap.getHeight());

    // With no background, the output is 1.6x the image width and 1.2x its height, with the object
    // centred. Example: a 1000x800 image gives a 1600x960 output and object bounds of
    // (300,80,1300,880). Both aspect ratios are only logged.
    if (bg == null) {
      float mOriginalAspectRatio = mImageBounds.width() / mImageBounds.height();
      float mXaxisRatio = 1.6f;
      float mYaxisRatio = 1.2f;

      float mMaxAspectRatio = (mImageBounds.width() * mXaxisRatio) / (mImageBounds.height() * mYaxisRatio);
      Log.d(TAG, "mImageBounds: " + mImageBounds + ", ratio: " + mOriginalAspectRatio + ", outputRatio: " + mMaxAspectRatio);
      float outputW = mImageBounds.width() * mXaxisRatio;
      float outputH = mImageBounds.height() * mYaxisRatio;
      mData.mOutputScreenBounds.set(0f, 0f, outputW, outputH);
      float centerX = mData.mOutputScreenBounds.centerX();
      float centerY = mData.mOutputScreenBounds.centerY();
      mData.mObjectScreenBounds.set(centerX - 0.5f * mImageBounds.width(), centerY - 0.5f * mImageBounds.height(), centerX + 0.5f * mImageBounds.width(), centerY + 0.5f * mImageBounds.height());
      Log.d(TAG, "mOutputScreenBounds: " + mData.mOutputScreenBounds);
      Log.d(TAG, "mObjectScreenBounds: " + mData.mObjectScreenBounds);
    } else {
      // With a background, the output matches its size and the caller sets the object's placement.
      mData.mOutputScreenBounds.set(0, 0, bg.getWidth(), bg.getHeight());
      mData.mObjectScreenBounds.set(objectScreenBounds);
    }

    mData.mDisplayMatrix = new Matrix();
    mData.mDisplayMatrix.reset();
    // If either the matrix or its inverse fails, mOutput and mCanvas stay null.
    if (!Utility.setImageToScreenMatrix(mData.mDisplayMatrix, mImageBounds, mData.mObjectScreenBounds, 0)) {
      Log.w(TAG, "failed to get screen matrix");
      mData.mDisplayMatrix = null;
    } else {
      mData.mDisplayMatrixInverse = new Matrix();
      mData.mDisplayMatrixInverse.reset();
      if (mData.mDisplayMatrix.invert(mData.mDisplayMatrixInverse) == false) {
        Log.w(TAG, "could not invert display matrix");
        mData.mDisplayMatrixInverse = null;
      } else {
        // The output size is truncated to int from the float bounds.
        mOutput = Bitmap.createBitmap((int) mData.mOutputScreenBounds.width(), (int) mData.mOutputScreenBounds.height(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mOutput);
        // Only these three modes get init(); both base modes throw from it.
        mErosionMode.init(mCanvas);
        mBrushDispersionMode.init(mCanvas);
        mSelectDispersionAreaMode.init(mCanvas);
      }
    }
  }
  
  public Bitmap apply(ArrayList<Path> paths, int direction) {
    Log.d(TAG, "DispersionEffect apply");

    // Clearing the layer modes first makes the base layers rebuild for the new direction. The
    // erosion and brush modes are not cleared here.
    mDispersionBase1Mode.clean();
    mDispersionBase2Mode.clean();
    mMotionBlurMode.clean();
    mSelectDispersionAreaMode.clean();
    // Each caller path is mapped through the display matrix into a new Path and appended to the
    // selection mode's own list, so the caller's paths stay unchanged.
    ArrayList<Path> screenPaths = ((SelectDispersionAreaMode)mSelectDispersionAreaMode).mPaths;
    for(Path path : paths) {
      Path tPath = new Path();
      path.transform(mData.mDisplayMatrix, tPath);
      screenPaths.add(tPath);
    }

    // The direction must be set before applyAllMode, because the base modes branch on it.
    mData.setDirection(direction);
    applyAllMode();

    // The same bitmap instance is returned every time, and the next apply() draws over it.
    return mOutput;
  }

  private void applyMode(DispersionMode dm) {
    // Records the mode so applyAllMode can draw the last one applied.
    mDispersionMode = dm;
    dm.apply();
  }

  private void applyAllMode() {
    applyMode(mErosionMode);
    // Base 1 must run before base 2, which takes its bitmap.
    applyMode(mDispersionBase1Mode);
    applyMode(mDispersionBase2Mode);
    applyMode(mMotionBlurMode);
    applyMode(mBrushDispersionMode);

    // Only the brush mode, applied last, is drawn onto the output canvas.
    mDispersionMode.draw(mCanvas);
  }

  private void clearDisplay() {
    mData.mDisplayMatrix = null;
    mData.mDisplayMatrixInverse = null;
  }

  private void createAllMode(Context context) {
    mErosionMode = new ErosionMode(context, mData);
    mSelectDispersionAreaMode = new SelectDispersionAreaMode(context, mData);
    mDispersionBase1Mode = new DispersionBase1Mode(context, mData);
    mDispersionBase2Mode = new DispersionBase2Mode(context, mData);
    mBrushDispersionMode = new BrushDispersionMode(context, mData);
    mMotionBlurMode = new MotionBlurMode(context, mData);
  }

  public void reset() {
    Log.d(TAG, "DispersionEffect reset");
    // The null checks let reset() run before init().
    if(mData != null) {
      mData.reset();
    }
    if(mBrushDispersionMode != null) {
      mBrushDispersionMode.clean();
    }
    if(mDispersionBase1Mode != null) {
      mDispersionBase1Mode.clean();
    }
    if(mDispersionBase2Mode != null) {
      mDispersionBase2Mode.clean();
    }
    if(mMotionBlurMode != null) {
      mMotionBlurMode.clean();
    }
    if(mSelectDispersionAreaMode != null) {
      mSelectDispersionAreaMode.clean();
    }
    if(mErosionMode != null) {
      mErosionMode.clean();
    }
  }

  public void clean() {
    Log.d(TAG, "DispersionEffect clean");
    this.reset();
    // This recycles the source bitmap, so init() is needed again before another apply().
    mData.clean();
  }
}
