/*
 * Turns touches on an FxImageView into panning and pinch-zooming of its display matrix, or
 * forwards them to a TouchEventCallback while editing. handleMultipleTouch branches on the action.
 * A first-pointer down snapshots the display matrix and the image rectangle under the initial
 * display matrix, then picks a mode. A second-pointer down starts a pinch, each move rebuilds the
 * matrix from the snapshot, and a pointer going up recentres or resets a pinched image. The mode,
 * snapshots and start coordinates are fields kept across calls, so events must arrive in gesture
 * order. calculateMoveDistance clamps each pan so the edges of a zoomed image stop at the canvas
 * edges.
 */
package com.teltario.camerafx.viewcontrollmodule;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxImageView;

public class MultipleTouchModule {

    /**
     * Upper limit on the displayed width divided by the width under the initial display matrix;
     * pinch scaling is trimmed so this ratio does not pass it.
     */
    private final float MAX_SCALING_LEVEL = 3.0f;

    private FxImageView mFxImageView;
    private TouchEventCallback mTouchEventCallback;
    /**
     * Working matrix: each move rebuilds it from savedMatrix, applies scale and translation, and
     * hands it to the view.
     */
    private Matrix matrix = new Matrix();
    /**
     * Captured at first-pointer down and again at pinch start; moves always restart from it, so
     * offsets are measured from the gesture start rather than added up event by event.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * Pointer spacing at pinch start; the current spacing is divided by it to get the scale
     * factor.
     */
    private float mPointersDist = 1;
    /**
     * Pinch focus, filled at pinch start and used as the pivot of postScale for the whole pinch.
     */
    private PointF midPoint = new PointF();
    /**
     * Pointer coordinates at pinch start in the order x0, x1, y0, y1; cleared on first-pointer
     * down and on pointer up.
     */
    private float[] lastEvent = null;
    private float mStartRotateDegree;
    /**
     * Image bounds mapped through the view's initial display matrix: the reference for the scale
     * ratio and for deciding whether the image counts as enlarged.
     */
    private RectF mInitalImage;
    /**
     * Raw, untranslated coordinates of pointer 0 at gesture or pinch start; pan offsets are
     * measured from here.
     */
    private float mMX, mMY;
    private int mMultitouchMode = 0; //0 for None 1 for drag 2 for zoom 3 for editing mode
    /**
     * Displayed width over initial width, e.g. 600 shown against 400 initially gives 1.5;
     * refreshed at pinch start and pointer up, not during moves.
     */
    private float mScaleRatio = 1.0f;

    public MultipleTouchModule(FxImageView imageView, TouchEventCallback callback) {
        mFxImageView = imageView;
        mTouchEventCallback = callback;
    }

    public float getScaleRatio() {
        return mScaleRatio;
    }

    /**
     * Returns true in every case, including when the view has no display matrix yet and the event
     * is ignored. Only the pinch path replaces a null canvasScreen with the view's screen bounds.
     */
    public boolean handleMultipleTouch(MotionEvent event, RectF canvasScreen) {
        if (mFxImageView.getDisplayMatrix() == null) {
            return true;
        }

        float touchX = event.getX();
        float touchY = event.getY();
        // Callbacks receive these translated coordinates, while pan offsets use the raw event
        // coordinates.
        float[] xy = mFxImageView.translateXY(touchX, touchY);
        touchX = xy[0];
        touchY = xy[1];

        // ACTION_MASK strips the pointer index bits, so secondary-pointer actions match their
        // constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                matrix.set(mFxImageView.getDisplayMatrix());
                savedMatrix.set(matrix);

                // mapRect maps in place, so it works on a copy of the bounds.
                mInitalImage = new RectF(mFxImageView.getImageBounds());
                mFxImageView.getInitalDisplayMatrix().mapRect(mInitalImage);

                mMX = event.getX();
                mMY = event.getY();

                // choose drag or editing mode
                if (mFxImageView.isAdjustMode() || mFxImageView.isPreview()) {
                    // Adjust and preview take precedence over editing; if neither check holds, the
                    // mode keeps its previous value, which is 0 after an up or cancel.
                    mMultitouchMode = 1;

                } else if (mFxImageView.isEditing()) {
                    mMultitouchMode = 3;
                    mTouchEventCallback.touchDown(touchX, touchY);
                }

                lastEvent = null;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                mPointersDist = FxUtility.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));

                // if zoom, init
                if (mPointersDist > 10f) {
                    // Re-snapshot so the pinch starts from the current matrix, including any drag
                    // already applied.
                    savedMatrix.set(matrix);
                    // event.getX() reads pointer index 0, so panning during the pinch follows the
                    // first finger.
                    mMX = event.getX();
                    mMY = event.getY();
                    FxUtility.midPoint(midPoint, event);

                    mMultitouchMode = 2;
                }
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                mStartRotateDegree = FxUtility.CalculateRotation(event);

                RectF movedimage = new RectF(mFxImageView.getImageBounds());
                mFxImageView.getDisplayMatrix().mapRect(movedimage);
                // Taken before any move of this pinch, so the MAX_SCALING_LEVEL check during the
                // pinch compares against the ratio at its start.
                mScaleRatio = movedimage.width() / mInitalImage.width();
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cancel is treated like up, and touchUp is sent in every mode, not only editing.
                mTouchEventCallback.touchUp(touchX, touchY);
                mMultitouchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only a pinch is settled here. Mode then drops to 0 in every case, so the
                // remaining finger's moves do nothing but notify the callback until the next down.
                if (mMultitouchMode == 2) {
                    RectF image = new RectF(mFxImageView.getImageBounds());
                    mFxImageView.getDisplayMatrix().mapRect(image);
                    float dx = 0, dy = 0;
                    // Rebuilt the same way as on first-pointer down when no down was seen.
                    if (mInitalImage == null) {
                        Log.w("MultipleTouchModule", "ACTION_POINTER_UP mInitalImage is null");
                        mInitalImage = new RectF(mFxImageView.getImageBounds());
                        mFxImageView.getInitalDisplayMatrix().mapRect(mInitalImage);
                    }
                    float sr = image.width() / mInitalImage.width();
                    mScaleRatio = sr;

                    // keep the zoomed image within the screen
                    if (sr > 1) {
                        // For a landscape start image the vertical axis is handled first: centred
                        // if shorter than the canvas, otherwise a gap at top or bottom is closed.
                        // Example: canvas top 0 with image top 50 gives dy = -50. Horizontally,
                        // gaps close only when wider than the canvas; otherwise the image is
                        // centred once wider than its start. Portrait images mirror this.
                        if (mInitalImage.width() >= mInitalImage.height()) {
                            // fix height
                            if (image.height() < canvasScreen.height()) {
                                dy = canvasScreen.centerY() - image.centerY();

                            } else if (image.top > canvasScreen.top) {
                                dy = canvasScreen.top - image.top;

                            } else if (image.bottom < canvasScreen.bottom) {
                                dy = canvasScreen.bottom - image.bottom;
                            }

                            // fix width or keep center
                            if (image.width() > canvasScreen.width()) {
                                if (image.left > canvasScreen.left) {
                                    dx = canvasScreen.left - image.left;

                                } else if (image.right < canvasScreen.right) {
                                    dx = canvasScreen.right - image.right;
                                }

                            } else if (image.width() > mInitalImage.width()) {
                                dx = canvasScreen.centerX() - image.centerX();
                            }

                        } else {
                            // fix width
                            if (image.width() < canvasScreen.width()) {
                                dx = canvasScreen.centerX() - image.centerX();

                            } else if (image.left > canvasScreen.left) {
                                dx = canvasScreen.left - image.left;

                            } else if (image.right < canvasScreen.right) {
                                dx = canvasScreen.right - image.right;
                            }

                            // fix height or keep center
                            if (image.height() > canvasScreen.height()) {
                                if (image.top > canvasScreen.top) {
                                    dy = canvasScreen.top - image.top;
                                } else if (image.bottom < canvasScreen.bottom) {
                                    dy = canvasScreen.bottom - image.bottom;
                                }
                            } else if (image.height() > mInitalImage.height()) {
                                dy = canvasScreen.centerY() - image.centerY();
                            }
                        }

                        // Builds on the view's current display matrix, because the pinch result
                        // lives there and not in savedMatrix.
                        if (dx != 0 || dy != 0) {
                            matrix.set(mFxImageView.getDisplayMatrix());
                            matrix.postTranslate(dx, dy);
                            mFxImageView.setDisplayMatrix(matrix);
                            mFxImageView.invalidate();
                        }

                    } else {
                        mFxImageView.setDisplayMatrix(mFxImageView.getInitalDisplayMatrix());
                        mFxImageView.invalidate();
                    }
                }
                mMultitouchMode = 0;
                lastEvent = null;
                break;

            case MotionEvent.ACTION_MOVE:
                // 3 for editing mode
                if (mMultitouchMode != 3) {
                    // Outside editing the callback still hears of every move, with -1, -1 in place
                    // of coordinates.
                    mTouchEventCallback.touchMove(event, -1, -1);

                }
                if (mMultitouchMode == 3) {
                    mTouchEventCallback.touchMove(event, touchX, touchY);

                } else if (mMultitouchMode == 1) {
                    // Uses the down-time matrix plus the total offset from the down point, so
                    // clamping works on the whole displacement.
                    matrix.set(savedMatrix);
                    RectF image = new RectF(mFxImageView.getImageBounds());
                    matrix.mapRect(image);

                    // calculate
                    float dx = event.getX() - mMX, dy = event.getY() - mMY;
                    float[] moves = calculateMoveDistance(canvasScreen, image, dx, dy);
                    if (moves[0] != 0 || moves[1] != 0) {
                        matrix.postTranslate(moves[0], moves[1]);
                        mFxImageView.setDisplayMatrix(matrix);
                        mFxImageView.invalidate();
                    }

                } else if ((mMultitouchMode == 2) && (event.getPointerCount() >= 2)) {
                    RectF image;
                    matrix.set(savedMatrix);

                    // calculate scaling
                    float newDist = FxUtility.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    // At a spacing of 10 or less, scaling is skipped but panning below still runs.
                    if (newDist > 10f) {
                        float scale = newDist / mPointersDist;
                        // Example: a start ratio of 2.5 and scale 1.5 would give 3.75, so scale
                        // becomes 3 / 2.5 = 1.2. At a ratio of 3 or more, growth is frozen but
                        // shrinking is still allowed.
                        if ((getScaleRatio() >= MAX_SCALING_LEVEL) && (scale > 1f)) {
                            scale = 1f;

                        } else if ((getScaleRatio() * scale) > MAX_SCALING_LEVEL) {
                            scale = MAX_SCALING_LEVEL / getScaleRatio();
                        }
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        float[] v = new float[9];
                        matrix.getValues(v);
                    }

                    // calculate move
                    if (mFxImageView.getImageBounds() == null) {
                        image = new RectF(0, 0, mFxImageView.getBackgroundBitmap().getWidth(), mFxImageView.getBackgroundBitmap().getHeight());

                    } else {
                        image = new RectF(mFxImageView.getImageBounds());
                    }
                    RectF finalScreen;
                    if (canvasScreen == null) {
                        finalScreen = mFxImageView.getmScreenBounds();

                    } else {
                        finalScreen = canvasScreen;
                    }
                    matrix.mapRect(image);
                    // Pans by the first pointer's offset from its position at pinch start, clamped
                    // like a drag.
                    float[] moves = calculateMoveDistance(finalScreen, image, event.getX() - mMX, event.getY() - mMY);
                    if (moves[0] != 0 || moves[1] != 0) {
                        matrix.postTranslate(moves[0], moves[1]);
                    }

                    // save matrix to FxImageView
                    if ((newDist > 10f) || (moves[0] != 0) || (moves[1] != 0)) {
                        mFxImageView.setDisplayMatrix(matrix);
                        mFxImageView.invalidate();
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Returns the {x, y} translation for an image already placed by the start matrix, given a
     * desired offset. The image moves only when it is larger than its start size in both
     * dimensions and exceeds the canvas in at least one; otherwise the result is {0, 0}. Each
     * direction either passes the offset through or stops the edge at the canvas edge. Example:
     * canvas left 0, image left -30, dx 50 gives -30 + 50 = 20 > 0, so xDistance = 30 and the left
     * edge lands on 0.
     */
    private float[] calculateMoveDistance(RectF canvasScreen, RectF image, float dx, float dy) {
        // constrain canvas to screen
        RectF originImage;
        float xDistance = 0, yDistance = 0;
        // Lazily rebuilt when no first-pointer down has set it.
        if (mInitalImage == null) {
            Log.w("MultipleTouchModule", "calculateMoveDistance mInitalImage is null");
            mInitalImage = new RectF(mFxImageView.getImageBounds());
            mFxImageView.getInitalDisplayMatrix().mapRect(mInitalImage);
        }
        originImage = mInitalImage;

        if (image.width() > originImage.width() && image.height() > originImage.height() // larger than ImageView
                && (image.width() > canvasScreen.width() || image.height() > canvasScreen.height())) {   // layout larger than canvas screen

            // keep left or right
            if (dx > 0) {
                // over scroll on left
                if ((image.left + dx) <= canvasScreen.left) {
                    xDistance = dx;

                } else {
                    xDistance = canvasScreen.left - image.left;
                }
            }

            if (dx < 0) {
                // over scroll on right
                if ((image.right + dx) >= canvasScreen.right) {
                    xDistance = dx;
                } else {
                    xDistance = canvasScreen.right - image.right;
                }
            }

            // keep top or bottom
            if (dy > 0) {
                // over scroll on top
                if ((image.top + dy) <= canvasScreen.top) {
                    yDistance = dy;

                } else {
                    yDistance = canvasScreen.top - image.top;
                }
            }

            if (dy < 0) {
                // over scroll on bottom
                if ((image.bottom + dy) >= canvasScreen.bottom) {
                    yDistance = dy;

                } else {
                    yDistance = canvasScreen.bottom - image.bottom;
                }
            }

            // keep center
            if (originImage.width() >= originImage.height()) {
                if (image.height() < canvasScreen.height()) {
                    yDistance = 0;
                }

            } else {
                if (image.width() < canvasScreen.width()) {
                    xDistance = 0;
                }
            }

        } else {
            Log.w("MultipleTouchModule", "calculateMoveDistance out of range!!!!!");
        }

        return new float[]{xDistance, yDistance};
    }
}
