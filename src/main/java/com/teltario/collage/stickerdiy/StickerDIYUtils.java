/*
 * Keeps DIY sticker PNGs and builds stickers from a cut mask. Deletion has two steps:
 * saveToDeleteSet records absolute paths in private preferences so getRemainingList hides them at
 * once, and commitDeleteSet later removes the files. Building a sticker starts from a mask made on
 * a screen-sized copy. getContour turns that mask into a Path, getRealSizeSticker applies mask and
 * path to the full-size original and crops it, and squareCompensation pads the result to a square.
 */
package com.teltario.collage.stickerdiy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltario.collage.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * The DIY sticker folder (PNG files, deleted through a pending delete set), the final sticker
 * made from the cut mask, and small view helpers of the cut-out screen.
 */
public class StickerDIYUtils {
    public static boolean LOG = false;

    private static final String TAG = "StickerDIYUtils";
    private static final String PREFS = "sticker_diy";
    private static final String KEY_DELETE_SET = "delete_set";

    /**
     * The folder is created on first use; on later calls it already exists and mkdirs does
     * nothing.
     */
    public static File getStickDir(Context context) {
        File dir = new File(Utils.getStickerDIYPath(context));
        dir.mkdirs();
        return dir;
    }

    /**
     * Returns a bare file name built from the current time down to milliseconds in Locale.US
     * digits, so names sort by creation time. Two calls within the same millisecond give the same
     * name.
     */
    public static String generateStickFilePath(Context context) {
        return "StickerDIY_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
                + ".png";
    }

    /**
     * Returns the file on success. When compress reports failure, opening or writing throws, or
     * closing fails, it deletes the partial file and returns null. PNG is lossless, so compress
     * ignores quality.
     */
    public static File saveBitmapAsPNGFile(File file, Bitmap bitmap, int quality) {
        FileOutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(file);
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapAsPNGFile() failed.", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "close failed.", e);
                    // A failed close can leave data unwritten, so the file is treated as not
                    // saved.
                    saved = false;
                }
            }
        }
        if (!saved) {
            file.delete();
            return null;
        }
        return file;
    }

    /** The saved DIY stickers, oldest name first, without those waiting for deletion. */
    public static ArrayList<String> getRemainingList(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        String[] names = getStickDir(context).list();
        // list() gives null when the folder cannot be read; an empty list is returned then.
        if (names == null) {
            return result;
        }
        // For names made by generateStickFilePath, alphabetical order is creation order.
        Arrays.sort(names);
        // The set holds absolute paths, so each name is turned into one before the check.
        Set<String> deleteSet = getPrefs(context).getStringSet(KEY_DELETE_SET, new HashSet<String>());
        for (String name : names) {
            String path = new File(getStickDir(context), name).getAbsolutePath();
            // Files without a .png extension are skipped; the check ignores case.
            if (name.toLowerCase(Locale.US).endsWith(".png") && !deleteSet.contains(path)) {
                result.add(path);
            }
        }
        return result;
    }

    public static void saveToDeleteSet(Context context, String path) {
        // Adds to a copy, because the set returned by SharedPreferences must not be modified, and
        // storing that same instance again may not be persisted.
        Set<String> deleteSet = new HashSet<String>(
                getPrefs(context).getStringSet(KEY_DELETE_SET, new HashSet<String>()));
        deleteSet.add(path);
        // apply() writes to disk in the background, but the in-memory preferences hold the new set
        // at once, so getRemainingList hides the path immediately.
        getPrefs(context).edit().putStringSet(KEY_DELETE_SET, deleteSet).apply();
    }

    /** Deletes the files of the delete set, and keeps only those that could not be deleted. */
    public static void commitDeleteSet(Context context) {
        Set<String> left = new HashSet<String>();
        for (String path : getPrefs(context).getStringSet(KEY_DELETE_SET, new HashSet<String>())) {
            File file = new File(path);
            // Missing files count as deleted; only a file that exists and will not delete stays in
            // the set for the next commit.
            if (file.exists() && !file.delete()) {
                left.add(path);
            }
        }
        getPrefs(context).edit().putStringSet(KEY_DELETE_SET, left).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Outlines the opaque part of the mask (alpha above half) with one closed path per outer
     * contour, in the mask's pixels.
     */
    public static Path getContour(Bitmap mask) {
        int w = mask.getWidth(), h = mask.getHeight();
        int[] pixels = new int[w * h];
        mask.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] alpha = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // Binarises alpha: above 127 becomes 255, otherwise 0, because findContours needs a
            // single-channel 8-bit image.
            alpha[i] = (byte) ((pixels[i] >>> 24) > 127 ? 255 : 0);
        }
        Mat mat = new Mat(h, w, CvType.CV_8UC1);
        mat.put(0, 0, alpha);
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL traces only outermost outlines, so holes inside the sticker get no path.
        // CHAIN_APPROX_SIMPLE keeps only the end points of straight runs, which lineTo reconnects.
        Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);
        Path path = new Path();
        for (MatOfPoint contour : contours) {
            Point[] points = contour.toArray();
            // Each contour starts a new subpath, closed back to its first point, and its native
            // Mat is released once copied.
            path.moveTo((float) points[0].x, (float) points[0].y);
            for (int i = 1; i < points.length; i++) {
                path.lineTo((float) points[i].x, (float) points[i].y);
            }
            path.close();
            contour.release();
        }
        mat.release();
        hierarchy.release();
        return path;
    }

    /**
     * Applies the mask and edge, made on img (the screen-sized copy), to the original at its own
     * size, and crops to the sticker with its border. Outside the mask the result is transparent.
     */
    public static Bitmap getRealSizeSticker(Bitmap original, Bitmap img, Bitmap mask, Path edge,
                                            float edgeWidth, int edgeColor) {
        int w = original.getWidth(), h = original.getHeight();
        // Maps img coordinates to the original's: a 3000 px original over a 750 px img gives 4.
        // The same factor serves both axes.
        float scale = (float) w / img.getWidth();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The mask is stretched to full size with filtering; SRC_IN then keeps the original only
        // where the mask has alpha.
        canvas.drawBitmap(mask, null, new Rect(0, 0, w, h), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(original, 0, 0, paint);

        RectF bounds = new RectF();
        if (edge != null) {
            // Bounds are taken in img coordinates. The canvas scale then puts the path and stroke
            // into original pixels, so edgeWidth is measured in img pixels.
            edge.computeBounds(bounds, true);
            canvas.save();
            canvas.scale(scale, scale);
            if (edgeWidth > 0) {
                Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                edgePaint.setColor(edgeColor);
                edgePaint.setStyle(Paint.Style.STROKE);
                edgePaint.setStrokeWidth(edgeWidth);
                edgePaint.setStrokeCap(Paint.Cap.ROUND);
                edgePaint.setStrokeJoin(Paint.Join.ROUND);
                canvas.drawPath(edge, edgePaint);
                // A stroke extends half its width outside the path, so edgeWidth 8 widens the
                // bounds by 4 on each side before scaling.
                bounds.inset(-edgeWidth / 2, -edgeWidth / 2);
            }
            canvas.restore();
        }
        // Floor, ceil and the extra pixel keep every scaled edge pixel inside the crop: left 10.2
        // at scale 4 gives 40, right 50.7 gives 203 + 1 = 204.
        Rect crop = new Rect((int) Math.floor(bounds.left * scale), (int) Math.floor(bounds.top * scale),
                (int) Math.ceil(bounds.right * scale) + 1, (int) Math.ceil(bounds.bottom * scale) + 1);
        // With no edge, an empty outline or a crop wholly outside the image, the uncropped
        // full-size result is returned.
        if (bounds.isEmpty() || !crop.intersect(0, 0, w, h)) {
            return result;
        }
        return Bitmap.createBitmap(result, crop.left, crop.top, crop.width(), crop.height());
    }

    /** Centres the sticker on a transparent square whose side is its longer side. */
    public static Bitmap squareCompensation(Bitmap bitmap) {
        // A 300x200 sticker goes onto a 300x300 square, drawn at (0, 50).
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        new Canvas(square).drawBitmap(bitmap, (side - bitmap.getWidth()) / 2f,
                (side - bitmap.getHeight()) / 2f, null);
        return square;
    }

    /** Empties the view and recycles the bitmap it showed. */
    public static void recycle(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        // The drawable is detached before recycling so the view never draws a recycled bitmap;
        // only BitmapDrawable bitmaps get recycled.
        imageView.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /** Cancels the toast shown before and shows the message in a new one. */
    public static Toast restart(Context context, Toast toast, int resId) {
        // toast may be null. Passing the returned toast to the next call lets that call cancel it,
        // so each message replaces the previous one.
        return restart(context, toast, context.getText(resId));
    }

    public static Toast restart(Context context, Toast toast, CharSequence text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    /** Gives other the params of the view that held params, and returns other's old ones. */
    public static ViewGroup.LayoutParams swapLayoutParam(ViewGroup.LayoutParams params, View other) {
        // other's params are read before the new ones are set, so giving the returned value to the
        // first view completes a swap.
        ViewGroup.LayoutParams otherParams = other.getLayoutParams();
        other.setLayoutParams(params);
        return otherParams;
    }

    /**
     * Each call returns a new listener with no view; initConfigure attaches one.
     */
    public static ScaledImageViewTouchListener getScaleTouchListener() {
        return new ScaledImageViewTouchListener();
    }

    /** Keeps the image view whose scale the cut-out screen follows. */
    public static class ScaledImageViewTouchListener {
        private ImageView mImageView;

        public ScaledImageViewTouchListener initConfigure(ImageView imageView) {
            mImageView = imageView;
            return this;
        }

        public void onDestroy() {
            // Dropping the reference stops the listener from holding the screen's view.
            mImageView = null;
        }
    }
}
