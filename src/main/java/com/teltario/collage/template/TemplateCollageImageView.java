/*
 * Shapes a collage photo view with an optional alpha mask that is loaded from a template path,
 * either by a background task or on the calling thread. While mMaskBitmap is set, onDraw goes
 * through drawSpecialShape, which masks the photo in an offscreen layer, and isInRegion rejects
 * touches on fully transparent mask pixels. When mMaskBitmap is null, both defer to the
 * superclass. Each mask setter first recycles the current bitmap and cancels any pending load, and
 * detaching from the window recycles the mask as well.
 */
package com.teltario.collage.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.util.AsyncTaskUtil;

public class TemplateCollageImageView extends CollageImageView {
    /**
     * Pending load started by setMaskPath; it is cleared when it posts its bitmap or when a newer
     * load replaces it.
     */
    private LoadBitmapTask mLoadBitmapTask;

    /**
     * Null means the view is unmasked; the bitmap is owned here and recycled when it is replaced
     * or when the view is detached.
     */
    private Bitmap mMaskBitmap;

    public TemplateCollageImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TemplateCollageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TemplateCollageImageView(Context context) {
        super(context);
    }

    @Override
    public boolean isInRegion(MotionEvent ev) {
        // Raw screen coordinates minus the view's screen position give view-local ones: a view at
        // (100, 200) touched at raw (150, 260) tests mask pixel (50, 60). Points beyond the mask's
        // pixel size count as misses.
        boolean result = true;
        if (mMaskBitmap != null) {
            final int location[] = new int[] { 0, 0 };
            getLocationOnScreen(location);
            final int x = ((int)ev.getRawX() - location[0]);
            final int y = ((int)ev.getRawY() - location[1]);
            if (x >= 0 && x < mMaskBitmap.getWidth() && y >= 0 && y < mMaskBitmap.getHeight()) {
                int pixel = mMaskBitmap.getPixel(x, y);
                // The signed shift leaves only the alpha, which is 0 just for fully transparent
                // pixels; alpha 0x80 gives -128 and still counts as a hit.
                if ((pixel >> 24) == 0) {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = super.isInRegion(ev);
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMaskBitmap != null) {
            drawSpecialShape(canvas);
        } else {
            superOnDraw(canvas);
        }

        if (FACE_DETECTION_DEBUG) {
            drawFaceRect(canvas);
        }
    }

    @Override
    protected void drawSpecialShape(Canvas canvas) {
        final Drawable drawable = getDrawable();
        final Paint paint = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getPaint() : new Paint();
        // The photo is drawn into a cleared layer bounded by mBoundsRectF, then the shape is drawn
        // with DST_IN, which keeps each photo pixel scaled by the shape's alpha. Restoring the
        // layer composites the result onto the view.
        final int count = canvas.saveLayer(mBoundsRectF, null, Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG |
                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG
        );
        canvas.drawARGB(0, 0, 0, 0);
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);

        superOnDraw(canvas);

        // The paint may be the drawable's own, so its transfer mode is restored afterwards;
        // otherwise the drawable would keep drawing with DST_IN.
        Xfermode xf = paint.getXfermode();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // mPath takes priority over the mask bitmap, which is stretched to mBoundsRectF; with
        // neither, the full bounds rectangle keeps the whole photo.
        if (mPath != null) {
            canvas.drawPath(mPath, paint);
        } else {
            if (mMaskBitmap != null) {
                canvas.drawBitmap(mMaskBitmap, null, mBoundsRectF, paint);
            } else {
                Path path = new Path();
                path.moveTo(mBoundsRectF.left, mBoundsRectF.top);
                path.lineTo(mBoundsRectF.right, mBoundsRectF.top);
                path.lineTo(mBoundsRectF.right, mBoundsRectF.bottom);
                path.lineTo(mBoundsRectF.left, mBoundsRectF.bottom);
                path.close();

                canvas.drawPath(path, paint);
            }
        }

        paint.setXfermode(xf);
        canvas.restoreToCount(count);
    }

    /**
     * The view draws and hit tests unmasked until the task posts its bitmap; a null or empty path
     * makes the task return null, so the view stays unmasked.
     */
    public void setMaskPath(final String maskImagePath, final String resType, int reqWidth, int reqHeight) {
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
        if (mLoadBitmapTask != null) {
            mLoadBitmapTask.cancel(true);
            mLoadBitmapTask = null;
        }
        mLoadBitmapTask = new LoadBitmapTask(maskImagePath, resType, reqWidth, reqHeight);
        AsyncTaskUtil.executeInParallel(mLoadBitmapTask);
    }

    /**
     * Decodes on the calling thread, so the call blocks for the whole load.
     */
    public void setMaskPathSync(final String maskImagePath, final String resType, int reqWidth, int reqHeight) {
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
        if (mLoadBitmapTask != null) {
            mLoadBitmapTask.cancel(true);
            mLoadBitmapTask = null;
        }
        if (maskImagePath != null && maskImagePath.length() > 0) {
            mMaskBitmap = TemplateJSONParser.createBitmapByPath(mActivity, maskImagePath, resType, reqWidth, reqHeight);
        }
    }

    /**
     * Blocks until the pending load ends, swallowing failure, cancellation and interruption;
     * mMaskBitmap itself is set only when onPostExecute runs on the main thread.
     */
    public void getLoadBitmapTask() {
        if (mLoadBitmapTask != null) {
            try {
                mLoadBitmapTask.get();
            } catch (Exception e) {
            }
        }
    }

    public void cancelLoadBitmapTask() {
        if (mLoadBitmapTask != null) {
            try {
                mLoadBitmapTask.cancel(true);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After re-attachment the view stays unmasked until a mask path is set again.
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
    }

    private final class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private String path;
        private String resType;
        private int reqWidth;
        private int reqHeight;

        public LoadBitmapTask(final String path, final String resType, final int reqWidth, final int reqHeight) {
            this.path = path;
            this.resType = resType;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return (!isCancelled() && path != null && path.length() > 0) ? TemplateJSONParser
                    .createBitmapByPath(mActivity, path, resType,
                            reqWidth, reqHeight) : null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // AsyncTask skips this step for cancelled tasks, so a superseded load cannot overwrite
            // a newer mask; invalidate then redraws with the mask.
            mMaskBitmap = result;
            mLoadBitmapTask = null;
            invalidate();
        }

    }

}
