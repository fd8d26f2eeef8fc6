/*
 * Defines the contract each effect stage follows: init() on the output canvas, apply() to compute
 * state, draw(), touch handling, and clean() to release resources.
 */
package com.teltario.camerafx.engine;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.teltario.camerafx.utils.FxRotationGestureDetector;

public interface DispersionMode {
  public void draw(Canvas canvas);
  public boolean onTouchEvent(MotionEvent event, ScaleGestureDetector detector, FxRotationGestureDetector rotateDetector);
  public void apply();
  public void init(Canvas dc);
  public void clean();
}
