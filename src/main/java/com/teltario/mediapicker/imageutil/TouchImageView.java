/*
 * Keeps its own Matrix as the image matrix. fitImage resets it to a centred fit whenever the
 * drawable or the view size changes, and gestures then post scales and translations onto it. scale
 * tracks the zoom relative to that fit so each pinch step can be clamped against it. keepInside
 * runs after every change and pulls the mapped image rectangle back over the view. onTouchEvent
 * feeds every event to the ScaleGestureDetector and pans only with a single finger while no pinch
 * is in progress.
 */
package com.teltario.mediapicker.imageutil;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A full-screen image that fits the view and, while enabled, zooms with two fingers (1x to 4x)
 * and pans with one. Bytes of an animated image (GIF) play with start/stopAnimation (Android 9 on).
 */
public class TouchImageView extends SmartImageView {
    /**
     * This is the largest zoom relative to the fitted image, where 1 means the fit.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    /**
     * The finger position at the previous event; each move is applied as the difference from it.
     */
    private float lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw through the matrix passed to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped so scale stays within 1 to MAX_SCALE. At scale 3, a step of
                // 2 is cut to 4/3 and lands on 4. At scale 1, a step of 0.5 is raised to 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                // Scaling about the gesture's focus keeps the point between the fingers fixed on
                // screen.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    /** Decodes the bytes of an image, animated or not; it shows its first frame until started. */
    public void setBytes(byte[] bytes) {
        // Below Android 9 ImageDecoder is not available, so the bytes decode to a single still
        // bitmap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            return;
        }
        try {
            // For animated data ImageDecoder returns a drawable that is Animatable, which
            // startAnimation and stopAnimation check for.
            setImageDrawable(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes))));
        } catch (IOException e) {
            e.printStackTrace();
            // On a decode error the view is left empty, and the override below still resets the
            // matrix.
            setImageDrawable(null);
        }
    }

    public void startAnimation() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }

    public void stopAnimation() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Every new drawable starts again from the fit, which drops any zoom or pan.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view's size, so it is recomputed on layout and on resize.
        fitImage();
    }

    /** Scale 1 is the whole image centred in the view. */
    private void fitImage() {
        Drawable d = getDrawable();
        if (matrix == null) {
            return; // called by ImageView's constructor, before this view is set up
        }
        scale = 1f;
        matrix.reset();
        // Before layout (width 0), or for a drawable with no intrinsic width, the matrix stays
        // identity. For example, a 2000x1000 image in a 1000x1000 view maps to 1000x500 drawn from
        // y 250.
        if (d != null && getWidth() > 0 && d.getIntrinsicWidth() > 0) {
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled view returns false, so the touch goes to its parent.
            return false;
        }
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // When one of two fingers lifts, tracking continues from the finger that stays down so
            // the next move does not jump.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining);
            lastY = event.getY(remaining);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()
                && event.getPointerCount() == 1) {
            // Panning needs exactly one pointer and no active pinch, so a pinch never drags the
            // image as well.
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            keepInside();
            lastX = event.getX();
            lastY = event.getY();
        }
        // Returning true keeps the later events of the gesture coming to this view.
        return true;
    }

    /** Keeps the image over the view: no empty edge while zoomed, centred where it is smaller. */
    private void keepInside() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // mapRect gives where the image is drawn now, in view coordinates.
            matrix.mapRect(r);
            matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            // When the image fits on this axis it is centred. With start 0, end 500 and size 1000
            // the shift is 250, so the image spans 250 to 750.
            return (size - end - start) / 2;
        }
        // When the image is larger than the view, a gap at the start is closed by moving back by
        // start, and a gap at the end by moving forward by size - end. Otherwise there is no
        // shift. For example, start 100, end 1500 and size 1000 give -100.
        return start > 0 ? -start : (end < size ? size - end : 0);
    }
}
