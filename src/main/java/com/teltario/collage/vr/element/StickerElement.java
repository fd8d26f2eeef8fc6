/*
 * Draws a bitmap sticker on a canvas and lets the user drag, rotate, scale, stretch, mirror and
 * delete it by touch. The bitmap comes from assets or a file and is shown at a quarter of the
 * canvas width, placed by a matrix that scales, then rotates, then translates. Hit tests and
 * bounds checks rebuild that same matrix order, so touches and limits match what is drawn. onTouch
 * sends down events to handlers that record the gesture's starting values, move events to handlers
 * that update location, angle or scale, and up events to handlers that finish taps. Position is
 * kept both in pixels and as a fraction of the canvas, so it survives canvas resizes and draft
 * save and load through JSON.
 */
package com.teltario.collage.vr.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.collage.vr.VrException;
import com.teltario.collage.vr.VrUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerElement extends VrElement {
    private int mResType = 0;
    private String mPath;

    /**
     * Center of the sticker as a fraction of canvas width and height; (0.5, 0.5) centers it on the
     * first draw, and this is the position drafts save.
     */
    private PointF mLocRate = new PointF(0.5f, 0.5f);
    private float mScaleX = 1, mScaleY = 1;
    /**
     * bmScale converts bitmap pixels to on-canvas size and is recomputed on every draw; mBaseRate
     * holds the last canvas width ratio.
     */
    private float mBaseRate = 1, bmScale = 1;
    /**
     * Last accepted position, scales and angle; a move that breaks a scale limit or the canvas
     * margin reverts to these.
     */
    private PointF mPreLocation = new PointF();
    private float mPreScaleX = 1, mPreScaleY = 1, mPreAngle = 0;
    private boolean isDrag = false, isRotateScale = false, isDeleteDown = false, isMirrorDown = false;
    /**
     * Values captured on touch-down: mBaseLoc is the box center for resizing and the top-left for
     * dragging, and mStartMove is the finger position.
     */
    private PointF mBaseLoc = new PointF(), mStartMove = new PointF();
    private float mBaseAngle = 0;
    private double mStartAngle = 0;
    private float mBaseScaleX = 1, mBaseScaleY = 1;
    private double mStartDistance = 0;
    /**
     * Side handle being stretched as returned by isSideContain: 0 left, 1 top, 2 right, 3 bottom,
     * and -1 for none.
     */
    private int mSide = -1;

    private Bitmap bmMirror, bmDelete, bmRotateScale, bmSideHor, bmSideVer;

    /**
     * Top-left of the unscaled sticker box in canvas pixels; it stays null until the first draw
     * derives it from mLocRate.
     */
    private PointF mLocation;
    /**
     * Canvas size at the previous draw; zero until the first draw.
     */
    private float mCanvasWidth, mCanvasHeight;
    private Bitmap mBitmap;
    private Paint mPaint;

    public StickerElement(Context context) {
        this(context, 0, "");
    }

    public StickerElement(Context context, int restype, String path) {
        super(context);
        mResType = restype;
        mPath = path;
        this.loadImage(context, restype, path);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(context.getResources().getColor(2131689693));

        // Control icons drawn at the box corners and edge midpoints while the sticker is selected.
        bmMirror = BitmapFactory.decodeResource(context.getResources(), 2130837890);
        bmDelete = BitmapFactory.decodeResource(context.getResources(), 2130837884);
        bmRotateScale = BitmapFactory.decodeResource(context.getResources(), 2130837892);
        bmSideHor = BitmapFactory.decodeResource(context.getResources(), 2130837841);
        bmSideVer = BitmapFactory.decodeResource(context.getResources(), 2130837842);
    }

    /**
     * Type 0 opens path in the app assets; any other type decodes path as a file. On an asset
     * IOException the trace is printed and mBitmap keeps its previous value, and draw skips a null
     * bitmap.
     */
    private void loadImage(Context context, int restype, String path) {
        if (restype == 0) {
            try (InputStream is = context.getResources().getAssets().open(path)) {
                mBitmap = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            mBitmap = BitmapFactory.decodeFile(path);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }

        // sticker is drawn at a quarter of the canvas width
        float w2 = (float) canvas.getWidth() / 4;
        // Example: a 400x200 bitmap on a 1000-pixel-wide canvas gives w2 = 250 and bmScale = 1.6,
        // so bw = 250 and bh = 125; both sides divide by the same factor, which keeps the aspect
        // ratio.
        bmScale = (float) mBitmap.getWidth() / w2;

        float bw, bh;
        bw = (float) mBitmap.getWidth() / bmScale;
        bh = (float) mBitmap.getHeight() / bmScale;

        // The position is created here because the canvas size is only known at draw time;
        // mLocRate marks the center, so half the box is subtracted to get the top-left.
        if (mLocation == null) {
            mLocation = new PointF(mLocRate.x * canvas.getWidth() - bw / 2, mLocRate.y * canvas.getHeight() - bh / 2);
            mPreLocation.set(mLocation);
        }

        if (mCanvasWidth == 0) {
            mBaseRate = 1;
            mCanvasWidth = canvas.getWidth();
            mCanvasHeight = canvas.getHeight();
        }

        // On a width change, both x and y are multiplied by the width ratio (1000 to 500 pixels
        // halves them), and mLocRate is then recomputed from the new center.
        if (mCanvasWidth != canvas.getWidth()) {
            mBaseRate = canvas.getWidth() / mCanvasWidth;
            mCanvasWidth = canvas.getWidth();
            mCanvasHeight = canvas.getHeight();
            mLocation.set(mLocation.x * mBaseRate, mLocation.y * mBaseRate);
            mLocRate.set((mLocation.x + (bw / 2)) / mCanvasWidth, (mLocation.y + (bh / 2)) / mCanvasHeight);
            mPreLocation.set(mLocation);
        }

        // Scale and rotate about the box center, then move the box to mLocation.
        mMatrix.reset();
        mMatrix.postScale(mScaleX, mScaleY, bw / 2, bh / 2);
        mMatrix.postRotate(mAngle, bw / 2, bh / 2);
        mMatrix.postTranslate(mLocation.x, mLocation.y);

        canvas.save();
        canvas.concat(mMatrix);
        canvas.drawBitmap(mBitmap, null, new RectF(0, 0, bw, bh), null);

        if (isSelected) {
            // Dividing by the scale keeps the border about 5 pixels wide on screen once the canvas
            // scale applies.
            mPaint.setStrokeWidth(5 / mScaleX);
            canvas.drawRect(0, 0, bw, bh, mPaint);
            // Handles are hidden during a drag, a rotate-scale or a side stretch.
            if (!isRotateScale && !isDrag && mSide < 0) {
                // Icon half-sizes are divided by the scale so that each icon keeps about
                // mBtnRadius on screen after concat.
                float halfBroderWidth = mBtnRadius / mScaleX;
                float halfBroderHeight = mBtnRadius / mScaleY;
                RectF btnRect = new RectF();
                if (mScaleX > 0) {
                    btnRect.set(-halfBroderWidth, -halfBroderHeight, halfBroderWidth,
                            halfBroderHeight);
                    canvas.drawBitmap(bmMirror, null, btnRect, null);
                    btnRect.set(bw - halfBroderWidth, -halfBroderHeight, bw + halfBroderWidth,
                            halfBroderHeight);
                    canvas.drawBitmap(bmDelete, null, btnRect, null);
                    btnRect.set(-halfBroderWidth, bh - halfBroderHeight, halfBroderWidth,
                            bh + halfBroderHeight);
                    canvas.drawBitmap(bmRotateScale, null, btnRect, null);
                    btnRect.set(-halfBroderWidth / 2, bh / 2 - halfBroderHeight,
                            halfBroderWidth / 2, bh / 2 + halfBroderHeight);
                    canvas.drawBitmap(bmSideHor, null, btnRect, null);
                    btnRect.set(bw - halfBroderWidth / 2, bh / 2 - halfBroderHeight,
                            halfBroderWidth / 2 + bw, bh / 2 + halfBroderHeight);
                    canvas.drawBitmap(bmSideHor, null, btnRect, null);
                    btnRect.set(bw / 2 - halfBroderWidth, -halfBroderHeight / 2, bw / 2 + halfBroderWidth,
                            halfBroderHeight / 2);
                    canvas.drawBitmap(bmSideVer, null, btnRect, null);
                    btnRect.set(bw / 2 - halfBroderWidth, -halfBroderHeight / 2 + bh,
                            bw / 2 + halfBroderWidth, halfBroderHeight / 2 + bh);
                    canvas.drawBitmap(bmSideVer, null, btnRect, null);
                } else {
                    // When the sticker is mirrored, local x is flipped on screen. Mirror and
                    // delete therefore swap local corners and the rotate icon moves to local x =
                    // bw, so on screen they still sit top-left, top-right and bottom-left. The
                    // half-width was divided by a negative scale, so it is made positive.
                    halfBroderWidth = Math.abs(halfBroderWidth);
                    btnRect.set(bw - halfBroderWidth, -halfBroderHeight, bw + halfBroderWidth,
                            halfBroderHeight);
                    canvas.drawBitmap(bmMirror, null, btnRect, null);
                    btnRect.set(-halfBroderWidth, -halfBroderHeight, halfBroderWidth,
                            halfBroderHeight);
                    canvas.drawBitmap(bmDelete, null, btnRect, null);
                    btnRect.set(bw - halfBroderWidth, bh - halfBroderHeight, bw + halfBroderWidth,
                            bh + halfBroderHeight);
                    canvas.drawBitmap(bmRotateScale, null, btnRect, null);
                    btnRect.set(-halfBroderWidth / 2, bh / 2 - halfBroderHeight,
                            halfBroderWidth / 2, bh / 2 + halfBroderHeight);
                    canvas.drawBitmap(bmSideHor, null, btnRect, null);
                    btnRect.set(bw - halfBroderWidth / 2, bh / 2 - halfBroderHeight,
                            halfBroderWidth / 2 + bw, bh / 2 + halfBroderHeight);
                    canvas.drawBitmap(bmSideHor, null, btnRect, null);
                    btnRect.set(bw / 2 - halfBroderWidth, -halfBroderHeight / 2, bw / 2 + halfBroderWidth,
                            halfBroderHeight / 2);
                    canvas.drawBitmap(bmSideVer, null, btnRect, null);
                    btnRect.set(bw / 2 - halfBroderWidth, -halfBroderHeight / 2 + bh,
                            bw / 2 + halfBroderWidth, halfBroderHeight / 2 + bh);
                    canvas.drawBitmap(bmSideVer, null, btnRect, null);
                }
            }
        }

        // Undoes the sticker transform so that later drawing on the canvas is unaffected.
        canvas.restore();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // Extra-pointer and cancel actions match no case and leave handled false.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                handled = onStickerActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handled = onStickerActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
                handled = onStickerActionUp(event);
                break;
        }

        return handled;
    }

    /**
     * Controls are tested in a fixed order: mirror, delete, rotate-scale, sides, then the body, so
     * where their rectangles overlap the earlier one wins. Controls respond only while the sticker
     * is selected. Returns false when the touch misses both the sticker and its controls.
     */
    private boolean onStickerActionDown(MotionEvent event) {
        if (isSelected && isMirrorContain(event)) {
            isMirrorDown = true;
        } else if (isSelected && isDeleteContain(event)) {
            isDeleteDown = true;
        } else if (isSelected && isRotateScaleContain(event)) {
            initRotateScaleParams(event);
        } else if (isSelected && isSideContain(event) >= 0) {
            mSide = isSideContain(event);
            initSizeParams(event);
        } else if (isStickerContain(event)) {
            initStickerParams(event);
        } else {
            return false;
        }
        return true;
    }

    /**
     * A pending mirror or delete tap consumes move events without changing anything; otherwise the
     * gesture begun on down decides the update.
     */
    private boolean onStickerActionMove(MotionEvent event) {
        if (isMirrorDown || isDeleteDown) {
            return true;
        }
        if (isRotateScale) {
            doRotateScaleMove(event);
        } else if (mSide >= 0) {
            doSideMove(event);
        } else if (isDrag) {
            doDragMove(event);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Mirror and delete act only when both down and up land inside the same button, so sliding off
     * a button cancels the tap.
     */
    private boolean onStickerActionUp(MotionEvent event) {
        boolean done = true;
        // If a degree record was set while rotating, the border paint is reset through
        // setBorderPaintColor and the record goes back to -1.
        if (mStaticDegreeRecord != -1) {
            setBorderPaintColor(mContext, mPaint, false);
            mStaticDegreeRecord = -1;
        }
        if (mSide >= 0) {
            mSide = -1;
        } else {
            if (isMirrorDown) {
                isMirrorDown = false;
                if (isMirrorContain(event)) {
                    // Mirroring negates only the horizontal scale; mPreScaleX follows so that
                    // later reverts keep the flip.
                    mScaleX *= -1;
                    mPreScaleX = mScaleX;
                    return done;
                }
            }
            if (isDeleteDown) {
                isDeleteDown = false;
                if (isDeleteContain(event)) {
                    if (mVrElementListener != null) {
                        mVrElementListener.onDeletedClicked(this);
                    }
                    return done;
                }
            }
            if (isDrag || isRotateScale) {
                isDrag = false;
                isRotateScale = false;
            } else {
                // Up reports unhandled when it ends no gesture that this element started.
                done = false;
            }
        }

        return done;
    }

    /**
     * Stretches one axis by the ratio of the finger's current distance from the center line to its
     * distance at touch-down. For example, starting 100 px from center at scale 1 and moving to
     * 150 px gives scale 1.5. Even mSide values (left, right) change mScaleX; odd values change
     * mScaleY.
     */
    private void doSideMove(MotionEvent event) {
        float bw, bh;
        bw = (float) mBitmap.getWidth() / bmScale;
        bh = (float) mBitmap.getHeight() / bmScale;
        RectF dsc = new RectF(), src = new RectF(0, 0, bw, bh);
        Matrix m = new Matrix();

        if (mSide % 2 == 0) {
            double nowDistance = Math.abs(event.getX() - mBaseLoc.x);
            mScaleX = (float) (mBaseScaleX * nowDistance / mStartDistance);
            // Clamps the magnitude to 0.5..3 but keeps the sign, so a mirrored sticker stays
            // mirrored.
            if (Math.abs(mScaleX) < 0.5f) {
                if (mScaleX < 0) {
                    mScaleX = -0.5f;
                } else {
                    mScaleX = 0.5f;
                }
            } else if (Math.abs(mScaleX) > 3) {
                if (mScaleX < 0) {
                    mScaleX = -3;
                } else {
                    mScaleX = 3;
                }
            }
            m.postScale(mScaleX, mScaleY, bw / 2, bh / 2);
            m.postRotate(mAngle, bw / 2, bh / 2);
            m.postTranslate(mLocation.x, mLocation.y);
            m.mapRect(dsc, src);
            // Rejects the new scale if the transformed bounds come within mBtnRadius of any canvas
            // edge.
            if (dsc.left < mBtnRadius || dsc.right > mCanvasWidth - mBtnRadius
                    || dsc.top < mBtnRadius || dsc.bottom > mCanvasHeight - mBtnRadius) {
                mScaleX = mPreScaleX;
            }
            mPreScaleX = mScaleX;
        } else {
            double nowDistance = Math.abs(event.getY() - mBaseLoc.y);
            mScaleY = (float) (mBaseScaleY * nowDistance / mStartDistance);
            // mScaleY is clamped as a positive value; the mirror tap negates only mScaleX.
            if (mScaleY < 0.5f) {
                mScaleY = 0.5f;
            } else if (mScaleY > 3) {
                mScaleY = 3;
            }
            m.postScale(mScaleX, mScaleY, bw / 2, bh / 2);
            m.postRotate(mAngle, bw / 2, bh / 2);
            m.postTranslate(mLocation.x, mLocation.y);
            m.mapRect(dsc, src);
            if (dsc.left < mBtnRadius || dsc.right > mCanvasWidth - mBtnRadius
                    || dsc.top < mBtnRadius || dsc.bottom > mCanvasHeight - mBtnRadius) {
                mScaleY = mPreScaleY;
            }
            mPreScaleY = mScaleY;
        }
    }

    /**
     * Rotation follows the finger's angle around the box center. The atan2 from touch-down is
     * subtracted from the current atan2, and the difference in radians is converted and added to
     * the starting angle, so a quarter turn of the finger adds 90 degrees. Both axes are scaled by
     * the ratio of the current to the initial distance from the center.
     */
    private void doRotateScaleMove(MotionEvent event) {
        float bw, bh;
        bw = (float) mBitmap.getWidth() / bmScale;
        bh = (float) mBitmap.getHeight() / bmScale;
        RectF dsc = new RectF(), src = new RectF(0, 0, bw, bh);
        Matrix m = new Matrix();

        double nowAngle = Math.atan2(event.getY() - (mLocation.y + bh / 2),
                event.getX() - (mLocation.x + bw / 2));
        double distanceAngle = nowAngle - mStartAngle;
        mAngle = (float) (mBaseAngle + distanceAngle * 180 / Math.PI);
        mAbsoluteDegree = mAngle;
        autoRightAngleRotated(mPaint);

        double nowDistance = Math.sqrt(Math.pow(event.getX() - mBaseLoc.x, 2)
                + Math.pow(event.getY() - mBaseLoc.y, 2));
        double scaleRate = nowDistance / mStartDistance;
        mScaleX = (float) (mBaseScaleX * scaleRate);
        mScaleY = (float) (mBaseScaleY * scaleRate);

        // If either axis leaves the 0.5..3 magnitude range, both previous scales are restored, so
        // X and Y keep their ratio.
        if (Math.abs(mScaleX) < 0.5f || Math.abs(mScaleY) < 0.5f || Math.abs(mScaleX) > 3
                || Math.abs(mScaleY) > 3) {
            mScaleX = mPreScaleX;
            mScaleY = mPreScaleY;
        }
        m.reset();
        m.postScale(mScaleX, mScaleY, bw / 2, bh / 2);
        m.postRotate(mAngle, bw / 2, bh / 2);
        m.postTranslate(mLocation.x, mLocation.y);
        m.mapRect(dsc, src);
        // A bounds failure reverts the angle and both scales together to the last accepted state.
        if (dsc.left < mBtnRadius || dsc.right > mCanvasWidth - mBtnRadius
                || dsc.top < mBtnRadius || dsc.bottom > mCanvasHeight - mBtnRadius) {
            mAngle = mPreAngle;
            mScaleX = mPreScaleX;
            mScaleY = mPreScaleY;
        }
        // The accepted values become the revert point for the next move.
        mPreAngle = mAngle;
        mPreScaleX = mScaleX;
        mPreScaleY = mScaleY;
    }

    /**
     * Moves the box from its touch-down top-left by the finger delta. Each axis is checked on its
     * own, so if the box would cross a side margin, x stays at its last accepted value while y can
     * still follow.
     */
    private void doDragMove(MotionEvent event) {
        float dx = event.getX() - mStartMove.x;
        float dy = event.getY() - mStartMove.y;
        float bw, bh;
        bw = (float) mBitmap.getWidth() / bmScale;
        bh = (float) mBitmap.getHeight() / bmScale;

        RectF dsc = new RectF(), src = new RectF(0, 0, bw, bh);
        Matrix m = new Matrix();
        m.postScale(mScaleX, mScaleY, bw / 2, bh / 2);
        m.postRotate(mAngle, bw / 2, bh / 2);
        m.postTranslate(mBaseLoc.x + dx, mBaseLoc.y + dy);
        m.mapRect(dsc, src);
        float locX, locY;
        if (dsc.left < mBtnRadius || dsc.right > mCanvasWidth - mBtnRadius) {
            locX = mPreLocation.x;
        } else {
            locX = mBaseLoc.x + dx;
        }
        if (dsc.top < mBtnRadius || dsc.bottom > mCanvasHeight - mBtnRadius) {
            locY = mPreLocation.y;
        } else {
            locY = mBaseLoc.y + dy;
        }

        mLocation.set(locX, locY);
        // mLocRate is kept in step with the new center so that resizes and saves use the dragged
        // position.
        mLocRate.set((mLocation.x + (bw / 2)) / mCanvasWidth, (mLocation.y + (bh / 2))
                / mCanvasHeight);
        mPreLocation.set(mLocation);
    }

    /**
     * mBaseLoc becomes the box center, and the starting distance is measured only along the axis
     * being stretched.
     */
    private void initSizeParams(MotionEvent event) {
        mBaseLoc.set(mLocation.x + mBitmap.getWidth() / bmScale / 2,
                mLocation.y + mBitmap.getHeight() / bmScale / 2);
        if (mSide % 2 == 0) {
            mBaseScaleX = mScaleX;
            mStartDistance = Math.abs(event.getX() - mBaseLoc.x);
        } else {
            mBaseScaleY = mScaleY;
            mStartDistance = Math.abs(event.getY() - mBaseLoc.y);
        }
    }

    /**
     * Captures the center, angle, scales, and the finger's angle and distance from the center,
     * which doRotateScaleMove compares against.
     */
    private void initRotateScaleParams(MotionEvent event) {
        isRotateScale = true;
        mBaseLoc.set(mLocation.x + mBitmap.getWidth() / bmScale / 2,
                mLocation.y + mBitmap.getHeight() / bmScale / 2);
        mStartMove.set(event.getX(), event.getY());
        mBaseAngle = mAngle;
        mStartAngle = Math.atan2(event.getY() - mBaseLoc.y, event.getX() - mBaseLoc.x);
        mBaseScaleX = mScaleX;
        mBaseScaleY = mScaleY;
        mStartDistance = Math.sqrt(Math.pow(event.getX() - mBaseLoc.x, 2)
                + Math.pow(event.getY() - mBaseLoc.y, 2));
    }

    /**
     * mBaseLoc holds the top-left here, not the center, because doDragMove adds finger deltas to
     * it.
     */
    private void initStickerParams(MotionEvent event) {
        isDrag = true;
        mBaseLoc.set(mLocation.x, mLocation.y);
        mStartMove.set(event.getX(), event.getY());
    }

    /**
     * Rectangles are in the box's local, unscaled coordinates; isRectContain maps the touch into
     * that space.
     */
    private boolean isStickerContain(MotionEvent event) {
        return isRectContain(new RectF(0, 0, mBitmap.getWidth() / bmScale, mBitmap.getHeight()
                / bmScale), event);
    }

    private boolean isMirrorContain(MotionEvent event) {
        return isRectContain(new RectF(-mBtnRadius, -mBtnRadius, mBtnRadius, mBtnRadius), event);
    }

    private boolean isDeleteContain(MotionEvent event) {
        return isRectContain(new RectF(mBitmap.getWidth() / bmScale - mBtnRadius, -mBtnRadius,
                mBitmap.getWidth() / bmScale + mBtnRadius, mBtnRadius), event);
    }

    private boolean isRotateScaleContain(MotionEvent event) {
        return isRectContain(new RectF(-mBtnRadius, mBitmap.getHeight() / bmScale - mBtnRadius,
                mBtnRadius, mBitmap.getHeight() / bmScale + mBtnRadius), event);
    }

    /**
     * Tests an mBtnRadius square around each edge midpoint in the order left, top, right, bottom,
     * and returns the first index hit or -1.
     */
    private int isSideContain(MotionEvent event) {
        RectF side;
        float bw, bh;
        bw = (float) mBitmap.getWidth() / bmScale;
        bh = (float) mBitmap.getHeight() / bmScale;
        float[] xIndex = new float[] {
                0, 0.5f, 1, 0.5f
        }, yIndex = new float[] {
                0.5f, 0, 0.5f, 1
        };
        for (int index = 0; index < xIndex.length; ++index) {
            float x = bw * xIndex[index];
            float y = bh * yIndex[index];
            side = new RectF(x - mBtnRadius, y - mBtnRadius, x + mBtnRadius, y + mBtnRadius);
            if (isRectContain(side, event)) {
                return index;
            }
        }
        return -1;
    }

    private boolean isRectContain(RectF container, MotionEvent event) {
        return isRectContain(container, event.getX(), event.getY());
    }

    /**
     * Builds the draw transform with the absolute horizontal scale, inverts it and maps the touch
     * into local box coordinates. With the absolute value, the control rectangles stay at fixed
     * local corners that match where draw shows them on screen for either sign. Any exception,
     * such as a null bitmap or a location not yet set by the first draw, reports no hit.
     */
    private boolean isRectContain(RectF container, float x, float y) {
        boolean result = false;
        try {
            float bw, bh;
            bw = (float) mBitmap.getWidth() / bmScale;
            bh = (float) mBitmap.getHeight() / bmScale;

            Matrix m = new Matrix();
            m.postScale(Math.abs(mScaleX), mScaleY, bw / 2, bh / 2);
            m.postRotate(mAngle, bw / 2, bh / 2);
            m.postTranslate(mLocation.x, mLocation.y);
            m.invert(m);

            float[] points = new float[] {
                    x, y
            };
            m.mapPoints(points);
            result = container.contains(points[0], points[1]);
        } catch (Exception e) {
            return false;
        }

        return result;
    }

    /**
     * Numbers are stored as strings and read with Float.parseFloat, matching what saveDraftContent
     * writes. A missing res_type keeps the current type, and a missing default means false. A
     * missing required key throws JSONException, which is printed; fields already read stay
     * changed and the image is not reloaded.
     */
    @Override
    public void loadDraftContent(JSONObject jo) {
        try {
            if (jo.has("res_type")) {
                this.mResType = jo.getInt("res_type");
            }
            this.mIsDefault = jo.has("default") && jo.getBoolean("default");
            this.mPath = jo.getString("path");
            mLocRate.set(Float.parseFloat(jo.getString("location_x")),
                    Float.parseFloat(jo.getString("location_y")));
            mScaleX = Float.parseFloat(jo.getString("scale_x"));
            mScaleY = Float.parseFloat(jo.getString("scale_y"));
            mAngle = Float.parseFloat(jo.getString("angle"));
            try {
                mCubeTag = VrUtils.mappingCubefaceTagToCubeIndex(jo.getString("cube_tag"));
            } catch (VrException e) {
                e.printStackTrace();
            }
            // Reloads the bitmap for the restored type and path.
            this.loadImage(mContext, mResType, mPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject saveDraftContent() {
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("element_type", "sticker");
            jo.put("default", mIsDefault);
            jo.put("res_type", mResType);
            jo.put("path", mPath);
            // Locale.ROOT forces a period as the decimal separator so that parseFloat can read the
            // value back; %.3f rounds, so 0.12345 is saved as 0.123.
            jo.put("location_x", String.format(Locale.ROOT, "%.3f", mLocRate.x));
            jo.put("location_y", String.format(Locale.ROOT, "%.3f", mLocRate.y));
            jo.put("scale_x", String.format(Locale.ROOT, "%.3f", mScaleX));
            jo.put("scale_y", String.format(Locale.ROOT, "%.3f", mScaleY));
            jo.put("angle", String.format(Locale.ROOT, "%.3f", mAngle));
            try {
                // If the cube index can't be mapped, the trace is printed and the object is
                // returned without cube_tag.
                jo.put("cube_tag", VrUtils.mappingCubeIndexToCubeTag(mCubeTag));
            } catch (VrException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException makes the method return null.
            jo = null;
        }

        return jo;
    }

    @Override
    public String toString() {
        return saveDraftContent().toString();
    }

    /**
     * Types 1 and 2 are paths checked on disk; any other type, asset type 0 included, is reported
     * as present.
     */
    public boolean checkStickerExist() {
        if (mResType == 1 || mResType == 2) {
            File file = new File(mPath);
            return file.exists();
        } else {
            return true;
        }
    }
}
