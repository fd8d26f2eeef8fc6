/*
 * Loads bitmaps in two decoding passes. The first pass reads only the size, which picks a
 * power-of-two sub-sampling, and the second decodes at that sampling. Photos from a Uri then
 * shrink to fit the bounds and turn upright by their EXIF orientation, while the resource and
 * asset loaders only sub-sample. A bound of 0 or less means no size limit.
 */
package com.teltario.camerafx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import com.teltario.camerafx.FxConstants;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the photos, resources and assets the effects work on: sub-sampled to fit a size, turned
 * upright by the photo's EXIF orientation.
 */
public class FxImageLoader {
    private static final String TAG = "FxImageLoader";

    public static Bitmap loadOriginalImage(Context context, Uri uri, int sampleSize, int maxWidth, int maxHeight) {
        Bitmap bitmap = decodeUri(context, uri, sampleSize, maxWidth, maxHeight);
        // A failed decode returns null before any orientation is read.
        if (bitmap == null) {
            return null;
        }
        int orientation = getMetadataOrientation(context, uri);
        // The bitmap is rotated after fitting, so for 90 or 270 degrees the bounds are swapped. A
        // 2000x1500 bitmap at 90 degrees with bounds 1000x600 fits into 600x1000 at scale 0.3 as
        // 600x450, then turns to 450x600.
        bitmap = orientation % 180 == 0 ? fitInside(bitmap, maxWidth, maxHeight) : fitInside(bitmap, maxHeight, maxWidth);
        return orientBitmap(bitmap, orientation);
    }

    public static Bitmap loadPreviewOriginalImage(Context context, Uri uri, int sampleSize, int maxWidth, int maxHeight) {
        return loadOriginalImage(context, uri, sampleSize, maxWidth, maxHeight);
    }

    /** The photo at the size it is saved in. */
    public static Bitmap loadSaveOriginBitmap(Context context, Uri uri, int effect) {
        int sampleSize = 1;
        // On running out of memory the sub-sampling doubles and the load is retried, as 1, 2, 4, 8
        // and 16. After five failures it returns null.
        for (int tries = 0; tries < 5; tries++) {
            try {
                return loadOriginalImage(context, uri, sampleSize, FxConstants.IMAGE_SAVE_SIZE, FxConstants.IMAGE_SAVE_SIZE);
            } catch (OutOfMemoryError e) {
                System.gc();
                sampleSize *= 2;
            }
        }
        return null;
    }

    /** The photo scaled to exactly width x height. */
    public static Bitmap loadImageWithSpecificSize(Context context, Uri uri, int sampleSize, int width, int height) {
        Bitmap bitmap = loadOriginalImage(context, uri, sampleSize, width, height);
        if (bitmap == null || width <= 0 || height <= 0
                || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        // Stretches to the exact size, so the aspect ratio can change.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap loadDownsampledBitmap(Context context, Uri uri, int sampleSize) {
        // Zero bounds leave the sampling as given and skip the fitting.
        return loadOriginalImage(context, uri, sampleSize, 0, 0);
    }

    public static Bitmap loadDownSampleBitmapFromResource(Context context, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight and returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        options.inSampleSize = sampleFor(options.outWidth, options.outHeight, 1, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    public static Bitmap loadBitmapFromAssest(Context context, String path, int sampleSize, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getAssets().open(path);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = sampleFor(options.outWidth, options.outHeight, sampleSize, width, height);
            options.inJustDecodeBounds = false;
            in = context.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "cannot open asset " + path, e);
            return null;
        }
    }

    /** The EXIF orientation of the photo in degrees (0, 90, 180 or 270). */
    public static int getMetadataOrientation(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return 0;
            }
            try {
                // Only the three plain rotations map to degrees. Normal, missing, flipped or
                // transposed orientations give 0, as does any failure to read.
                switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /** The bitmap turned clockwise by orientation degrees. */
    public static Bitmap orientBitmap(Bitmap bitmap, int orientation) {
        // Orientations of 0 or 360 return the same bitmap. Negative values turn counter-clockwise.
        if (bitmap == null || orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the source itself, which must not be recycled in that case.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    private static Bitmap decodeUri(Context context, Uri uri, int sampleSize, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = sampleFor(options.outWidth, options.outHeight, sampleSize, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            // Asks for a mutable bitmap, so callers can draw on it.
            options.inMutable = true;
            in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
            return bitmap;
        } catch (IOException | NullPointerException e) {
            Log.e(TAG, "cannot decode " + uri, e);
            return null;
        }
    }

    /** The least power-of-two sub-sampling from sampleSize up that brings the image near the bounds. */
    private static int sampleFor(int width, int height, int sampleSize, int maxWidth, int maxHeight) {
        int sample = Math.max(1, sampleSize);
        if (maxWidth <= 0 || maxHeight <= 0) {
            return sample;
        }
        int longSide = Math.max(maxWidth, maxHeight);
        // Doubles while the long side at the doubled sampling would still reach the bounds' long
        // side. For 4000x3000 with bounds 1000x600 it stops at 4, about 1000x750, and fitInside
        // does the rest.
        while (Math.max(width, height) / (sample * 2) >= longSide) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap fitInside(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // Only shrinks. An image already inside the bounds is returned as is.
        if (scale >= 1f) {
            return bitmap;
        }
        // Each side is at least 1 pixel after rounding, and the source is recycled when a new
        // bitmap was made.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
