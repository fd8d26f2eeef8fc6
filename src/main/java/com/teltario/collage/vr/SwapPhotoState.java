/*
 * Drag-to-swap mode on top of the 2×2 navigation view. The dragged frame follows the finger, the
 * frame under the finger gets a red outline, and on release the two frames exchange cube tag and
 * corners before the view returns to the single-face state. A long press also returns. Frame
 * corners are read as x,y values from 0 to 1 within a face.
 */
package com.teltario.collage.vr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.collage.vr.element.FrameElement;

import java.util.ArrayList;

public class SwapPhotoState extends NaviState {

    private Paint mPaint = new Paint();
    /**
     * Last touch point in view pixels, reset to 0,0 on release.
     */
    private PointF mCurrPoint = new PointF();
    
    /**
     * Recomputed on every draw and read on ACTION_UP, so the swap target is whatever the latest
     * draw found under the finger.
     */
    private FrameElement mFocusedFrame = null;

    public SwapPhotoState(VrView vrView) {
        super(vrView);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3.0f);
        mPaint.setColor(Color.RED);
    }

    @Override
    protected GestureDetector generateGestureDetector() {

        return new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                mVrView.setVrCurrentState(mVrView.getCubefaceState());
                super.onLongPress(e);
            }

        });
    }

    @Override
    public void draw(Canvas canvas) {
        // Canvas will be divided into four parts as cube faces.
        super.draw(canvas);

        final float unitWidth = canvas.getWidth() / 2.0f; 
        final float unitHeight = canvas.getHeight() / 2.0f; 

        // Cleared first so that a miss leaves no stale target.
        mFocusedFrame = null;
        
        // draw lines on the corners of the focused frame
        final ArrayList<FrameElement> frames = mVrView.getFrameElements();
        
        float[] corners = null;
        float minX, maxX, minY, maxY;

        for (FrameElement frame : frames) {
            corners = frame.getCorners();
            // The box starts inverted (min 1, max 0), so any corner inside 0 to 1 replaces it.
            minX = minY = 1;
            maxX = maxY = 0;
            for (int i = 0; i < corners.length; i += 2) {
                if (minX > corners[i])
                    minX = corners[i];
                if (maxX < corners[i])
                    maxX = corners[i];

                if (minY > corners[i + 1])
                    minY = corners[i + 1];
                if (maxY < corners[i + 1])
                    maxY = corners[i + 1];
            }

            // Same grid as NaviState: tag 1 is cell (0,0), 2 is (1,0), 3 is (0,1) and 4 is (1,1).
            // The rect is measured in cell units.
            int shiftX = (frame.getCubeTag() - 1) % 2;
            int shiftY = (frame.getCubeTag() - 1) / 2;
            RectF rectF = new RectF(shiftX + minX, shiftY + minY, shiftX + maxX, shiftY + maxY);
            // The touch is converted to cell units. For example, unitWidth 500 and x 700 give 1.4,
            // which hits a tag-2 frame spanning 0.3 to 0.6 (shifted to 1.3 to 1.6).
            if (rectF.contains(mCurrPoint.x / unitWidth, mCurrPoint.y / unitHeight)) {
                Path path = new Path();
                // Starts at the fourth x,y pair so the loop over all four pairs ends back where it
                // began, closing the outline.
                path.moveTo((corners[6] + shiftX) * unitWidth, (corners[7] + shiftY) * unitHeight);
                for (int i = 0; i < corners.length; i += 2) {
                    path.lineTo((corners[i] + shiftX) * unitWidth, (corners[i + 1] + shiftY) * unitHeight);
                }
                canvas.drawPath(path, mPaint);

                mFocusedFrame = frame;
                // The first frame containing the point wins.
                break;
            }
        }

        final FrameElement draggingFrame = mVrView.getDraggingFrame();
        // This state needs a dragging frame set before it is shown; it is cleared only on release.
        draggingFrame.drawSwapDraggingPhoto(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        final FrameElement draggingFrame = mVrView.getDraggingFrame();

        boolean handled = true;
        // The raw action is not masked, so pointer events reach default and return false.
        final int act = event.getAction();
        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                 // Both DOWN and MOVE move the dragged image and redraw, which refreshes
                 // mFocusedFrame.
                 draggingFrame.setLocation(event.getX(), event.getY());
                 mCurrPoint.set(event.getX(), event.getY());
                 mVrView.invalidate();
                 break;
            case MotionEvent.ACTION_UP:

                // Dropping on the same frame or on empty space skips the swap.
                if (mFocusedFrame != null && mFocusedFrame != draggingFrame) {
                    // swap focused frame to dragging frame
                    int tmpCubeTag = draggingFrame.getCubeTag();
                    // Saved before the dragging frame's values are overwritten next.
                    float[] tmpCorners = draggingFrame.getCorners();
                    
                    draggingFrame.setCubeTag(mFocusedFrame.getCubeTag());
                    draggingFrame.setCorners(mFocusedFrame.getCorners());
                    
                    mFocusedFrame.setCubeTag(tmpCubeTag);
                    mFocusedFrame.setCorners(tmpCorners);

                    // Shows the face where the dragged photo landed.
                    mVrView.setCubefaceTag(draggingFrame.getCubeTag());

                    if (mVrCubeFaceTagListener != null)
                        mVrCubeFaceTagListener.onCubeFaceTagChanged(draggingFrame.getCubeTag());
                }

                mCurrPoint.set(0 ,0);
                mFocusedFrame = null;

                // Every release ends the mode, with or without a swap, by clearing the dragging
                // frame and going back to the single-face state.
                mVrView.setDraggingFrame(null);
                mVrView.setVrCurrentState(mVrView.getCubefaceState());
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

}
