/*
 * Records finger strokes as screen-space paths and draws them as a wide, half-transparent orange
 * line. A touch down starts a new path, each move extends it, and up or cancel ends it. The
 * strokes are shared through the package-visible list, and clean() empties it.
 */
package com.teltario.camerafx.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.teltario.camerafx.utils.FxRotationGestureDetector;

import java.util.ArrayList;

/**
 * The user strokes, in screen coordinates, over the part of the object that disperses; the brush
 * mode scatters fragments along these paths.
 */
public class SelectDispersionAreaMode implements DispersionMode {
    /**
     * Package-visible. Holds one Path per stroke, in drawing order and in the view's touch
     * coordinates.
     */
    final ArrayList<Path> mPaths = new ArrayList<Path>();
    private final DispersionData mDispersionData;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mCurrent;

    public SelectDispersionAreaMode(Context context, DispersionData data) {
        mDispersionData = data;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(20);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.argb(128, 255, 136, 20));
    }

    @Override
    public void draw(Canvas canvas) {
        for (Path path : mPaths) {
            canvas.drawPath(path, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, ScaleGestureDetector detector, FxRotationGestureDetector rotateDetector) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The path joins the list at once, so draw() shows the stroke while it is still
                // being made.
                mCurrent = new Path();
                mCurrent.moveTo(x, y);
                mPaths.add(mCurrent);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrent != null) {
                    // Only the latest position of each move event is added. A move with no open
                    // stroke, after up or clean(), is ignored.
                    mCurrent.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mCurrent = null;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void apply() {
    }

    @Override
    public void init(Canvas dc) {
    }

    @Override
    public void clean() {
        mPaths.clear();
        mCurrent = null;
    }
}
