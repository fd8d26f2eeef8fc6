/*
 * Shared bitmap steps for thumbnail generators. They decode a photo file, turning it by the angle
 * from Utils.readPictureDegree and retrying at lower sample sizes when memory runs out. They then
 * centre-crop it to a target size, clip it to rounded corners with a border stroke, and stamp a
 * watermark in the bottom-right corner. Subclasses chain these steps in that order, each taking
 * the previous step's result. The context given to the constructor is kept for resource lookups by
 * the watermark step.
 */
package com.teltario.collage.draft.recommand.Template.Thumbnail.GridThumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.TypedValue;

import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.util.Utils;

public class AbstractGridThumbnail {
    
    protected Context mContext;
    public AbstractGridThumbnail(Context context) {
        super();
        mContext = context;
    }
    
    /**
     * Decodes at inSampleSize 1 first; each OutOfMemoryError doubles it and retries. If decoding
     * succeeds but the rotation step runs out of memory on the last try, the unrotated decode is
     * what gets returned.
     */
    protected Bitmap rotateBitmap(Context context, String filePath) {
        int degree = Utils.readPictureDegree(context, filePath);
        
        Bitmap bitmap = null;
        int outOfMemoryRetry = 1;
        

        while (true) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = outOfMemoryRetry;
                bitmap = BitmapFactory.decodeFile(filePath, options);
                
                if (bitmap != null && degree != 0) {
                    Log.d("AbstractGridThumbnail", "decode");
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                                            
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    Log.d("AbstractGridThumbnail", "rotate");
                }
                if (bitmap == null) {
                    // The file path is only logged when the UserTracker flag is false.
                    if (!AsusTracker.UserTracker) {
                        Log.d("AbstractGridThumbnail", "filePath = " + filePath);
                    }
                    Log.d("AbstractGridThumbnail", "bitmap == null");
                }
            } catch (OutOfMemoryError e) {
                Log.e("AbstractGridThumbnail", "OutOfMemoryError = " + e.getMessage());
                // The sample sizes tried are 1, 2, 4, 8, 16 and 32, so there are at most six
                // attempts. An error at 32 falls through to the break instead of continuing.
                if (outOfMemoryRetry < 32) {
                    outOfMemoryRetry *= 2;
                    continue;
                }
            }         
            break;
        }
        
        return bitmap;
    }
    
    protected Bitmap getCropScaledBitmap(Bitmap bitmap, int width, int height) {
        Bitmap croppedBitmap = null;
        if (bitmap != null) {
            // The larger ratio makes the image cover the whole target, and the overflow is split
            // evenly. For example, 4000x3000 into 1280x1280 gives max(0.32, 0.4267) = 0.4267, so
            // the scaled size is 1706.7x1280 and x shifts by (1280 - 1706.7) / 2 = -213.3. A null
            // input returns null.
            float scale = Math.max((float) width / bitmap.getWidth(), (float) height
                    / bitmap.getHeight());

            try {
                croppedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(croppedBitmap);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate((width - bitmap.getWidth() * scale) / 2,
                        (height - bitmap.getHeight() * scale) / 2);
                canvas.drawBitmap(bitmap, matrix, paint);
            } catch (OutOfMemoryError e) {
                Log.e("AbstractGridThumbnail", "getCropScaledBitmap:" + e.toString());
                e.printStackTrace();
            }
        }

        return croppedBitmap;
    }
    
    /**
     * Only OutOfMemoryError is caught here, so a null bitmap throws to the caller. Corner and
     * border sizes are converted from dp to pixels, so 15 dp at density 3 is 45 px.
     */
    protected Bitmap getRoundedCornerBitmap(Bitmap bitmap, int color, int cornerDips, int borderDips,
            Context context) {
        Bitmap roundedCornerBitmap = null;

        try {
            roundedCornerBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            roundedCornerBitmap.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(roundedCornerBitmap);

            int borderSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    borderDips, context.getResources().getDisplayMetrics());

            int cornerSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    cornerDips, context.getResources().getDisplayMetrics());
            Paint paint = new Paint();
      
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final Path pathForBound = new Path();
            pathForBound.addRoundRect(rectF, cornerSizePx, cornerSizePx,
                    Path.Direction.CCW);
            // Saving and restoring around clipPath limits the clip to the photo draw, so the
            // border stroke below is not clipped by it.
            canvas.save();
            canvas.clipPath(pathForBound);

            canvas.drawBitmap(bitmap, rect, rect, null);
            canvas.restore();

            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // A stroke is centred on the path, so the outer half of the border falls outside the
            // bitmap. Only about half the border width shows.
            paint.setStrokeWidth(borderSizePx);
            canvas.drawPath(pathForBound, paint); 
        } catch (OutOfMemoryError e) {
            Log.e("AbstractGridThumbnail", "getRoundedCornerBitmap:" + e.toString());
            e.printStackTrace();
        }

        return roundedCornerBitmap;
    }
    
    /**
     * Draws onto the given bitmap itself, so it must be mutable. The watermark is 1/4 of the width
     * and is scaled uniformly to that width. For 1280 wide that gives 320 wide and 320 / 4.14 =
     * 77.3 tall, placed at (960, 1202.7). The height is only used for placement.
     */
    protected Bitmap addWaterMark(Bitmap bitmap) {
        float targetWidth = bitmap.getWidth() >> 2;
        float targetHeight = targetWidth / 4.14f;
        // watermark drawable resource
        Bitmap waterMark = BitmapFactory.decodeResource(mContext.getResources(), 2130838857);
        float scale = targetWidth / waterMark.getWidth();
        
        Matrix matrix = new Matrix();
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        matrix.setScale(scale, scale);
        matrix.postTranslate(bitmap.getWidth() - targetWidth,
                bitmap.getHeight() - targetHeight);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(waterMark, matrix, paint);
        
        if (waterMark != null) {
            waterMark.recycle();
        }
      
        return bitmap;
    }

}
