/*
 * Static helpers for the collage app: decoding images downscaled and turned upright from their
 * EXIF data, moving between file paths, content uris and media store rows, checking storage,
 * network, permissions and installed apps, and launching the picker, effect, account and
 * no-network screens. The decode path runs decodeBitmap twice: first a bounds-only pass, then
 * calculateInSampleSize picks a power-of-two reduction using readPictureDegree's rotation, and
 * then the real decode runs and the result is rotated. needToReload repeats that same size
 * calculation to decide whether a bitmap already on screen still matches a new request. The only
 * state is one boolean in a private SharedPreferences file, which setUpdateStickerTabFlag raises
 * and clearUpdateStickerTabFlag reads and lowers.
 */
package com.teltario.collage.util;

import android.app.Activity;
import android.Manifest;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import com.teltario.collage.store.NoNetworkAlertActivity;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltario.camerafx.CameraEffectEntry;
import com.teltario.collage.R;
import com.teltario.mediapicker.PickerActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

public class Utils {
    /**
     * getReEditThumbnailDir passes this name to Context.getDir, so it names a private app
     * directory, not a path on external storage.
     */
    public static final String REEDIT_THUMBNAIL_DIR = ".ReEditThumbnail";

    /**
     * A fresh Options object is used, so the caller never sees the sample size or bounds that were
     * chosen.
     */
    public static Bitmap decodeSampledBitmapFromResource(Context context, Object imageId, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromResource(context, imageId, reqWidth, reqHeight , new BitmapFactory.Options());
    }

    public static Bitmap decodeBitmap(Context context, Object imageId, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        if (imageId instanceof Integer) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), (Integer) imageId, options);
        } else if (imageId instanceof String) {
            if (imageId != null) {
                if (((String) imageId).startsWith("content://")) {
                    try {
                        Uri uri = Uri.parse((String) imageId);
                        InputStream is = context.getContentResolver().openInputStream(uri);
                        if (is != null) {
                            bitmap = BitmapFactory.decodeStream(is, null, options);
                            is.close();
                        }
                    } catch (Exception e) {}
                } else {
                    bitmap = BitmapFactory.decodeFile((String) imageId, options);
                }
            }
        }
        return bitmap;
    }

    /**
     * The options object is changed in place. After the call, its inSampleSize and out fields
     * describe the final decode, so a caller that passes its own Options can read back the chosen
     * reduction.
     */
    public static Bitmap decodeSampledBitmapFromResource(Context context, Object imageId, int reqWidth, int reqHeight
                                                            , BitmapFactory.Options options) {

        Bitmap bitmap = null;

        if (imageId instanceof Integer) {

            // The number is widened to long and looked up as a media store _ID. The path found
            // there is used only to read the EXIF rotation, and a null path gives a rotation of 0.
            String path = getMediaItemPathFromProvider(context, (Integer) imageId);

            int degree = readPictureDegree(context, path);
            // This is the bounds-only pass: it fills outWidth and outHeight without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            decodeBitmap(context, imageId, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, degree);
            // This flag must be reset, or the second decode would also return null.
            options.inJustDecodeBounds = false;

            bitmap = decodeBitmap(context, imageId, options);

            // createBitmap with a rotation matrix makes a new, upright copy, and filter=true
            // smooths it. For example, a 400x300 decode turned by 90 becomes 300x400.
            if (bitmap != null && degree != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } else if (imageId instanceof String) {
            int degree = readPictureDegree(context, (String) imageId);
            options.inJustDecodeBounds = true;
            decodeBitmap(context, imageId, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, degree);
            options.inJustDecodeBounds = false;

            bitmap = decodeBitmap(context, imageId, options);
            // Strings that are content uris are not rotated here, even though the rotation degree
            // still shaped the sample size above.
            if (bitmap != null && ((String) imageId).startsWith("content://") == false) {
                if (degree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns true when the bitmap shown is missing or recycled, when no path is given, or when
     * its size differs by more than 5 pixels on either side from what a fresh decode of imagePath
     * at the new request would produce. The 5-pixel slack absorbs small rounding differences.
     */
    public static boolean needToReload(Context context, BitmapDrawable bitmapDrawable, String imagePath, int newRequiredWidth, int newRequiredHeight) {
        Bitmap bitmap = null;
        boolean needReload = false;

        if (bitmapDrawable != null && imagePath != null) {
            bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                decodeBitmap(context, imagePath, options);
                int degree = readPictureDegree(context, imagePath);
                // Example: a 4000x3000 image with no rotation and a 1000x1000 request gives
                // inSampleSize 2, so the expected size is 2000x1500. A 1000x750 bitmap is then
                // 1000 pixels off and is reloaded, while a 2000x1500 bitmap is kept.
                int inSampleSize = calculateInSampleSize(options, newRequiredWidth, newRequiredHeight, degree);
                int newHeight = options.outHeight;
                int newWidth = options.outWidth;
                // For a quarter turn the expected sides are swapped, to match the rotated copy
                // that decodeSampledBitmapFromResource returns.
                if (degree == 90 || degree == 270) {
                    newHeight = options.outWidth;
                    newWidth = options.outHeight;
                }

                int offsetWidth =  bitmap.getWidth() - (newWidth / inSampleSize);
                int offsetHeigh = bitmap.getHeight() - (newHeight / inSampleSize);

                needReload = offsetWidth > 5 || offsetWidth < -5 || offsetHeigh > 5 || offsetHeigh < -5 ;

            } else {
                needReload = true;
            }
        } else {
            needReload = true;
        }
        return needReload;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees: 0, 90, 180 or 270. A null path gives 0.
     */
    public static int readPictureDegree(Context context, String path) {
        int degree = 0;
        ExifInterface exifInterface;
        if (path != null) {
            try {
                exifInterface = new ExifInterface(path);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                // Mirrored and transposed orientations, as well as unknown values, fall through to
                // 0, so mirroring is never corrected.
                default :
                    degree = 0;
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return degree;
    }

    /**
     * Treats the image as unrotated.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        return calculateInSampleSize(options, reqWidth, reqHeight, 0);
    }

    /**
     * Returns a power-of-two divisor for BitmapFactory, computed from bounds already decoded into
     * options. The rotation is applied first, so the request is compared against the upright
     * sides.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int degree) {
        // Raw height and width of image
        final int height;
        final int width;
        // For a quarter turn, the stored width becomes the upright height and the stored height
        // becomes the upright width.
        if (degree == 90 || degree == 270) {
            height = options.outWidth;
            width = options.outHeight;
        } else {
            height = options.outHeight;
            width = options.outWidth;
        }
        int inSampleSize = 1;

        // When both sides already fit, including when they equal the request exactly, the divisor
        // stays 1.
        if (height > reqHeight || width > reqWidth) {
            // The expression 31 - numberOfLeadingZeros(n) is floor(log2 n), so each ratio becomes
            // the largest power of two not above the rounded size ratio. For example, 3000/1000 =
            // 3 gives 2, and 4000/1000 = 4 gives 4. A ratio that rounds to 0 gives -1, which is
            // clamped to 2^0 = 1. A zero request makes the ratio infinite, Math.round turns that
            // into Integer.MAX_VALUE, and the result is 2^30.
            final int heightRatioSample = (int) Math.pow(2, Math.max(0, 31 - Integer.numberOfLeadingZeros(Math.round((float) height / reqHeight))));
            final int widthRatioSample = (int) Math.pow(2, Math.max(0, 31 - Integer.numberOfLeadingZeros(Math.round((float) width / reqWidth))));

            // Normally the smaller of the two ratios wins, so the less-reduced side still meets
            // its request. Example: a 3000x4000 (width x height) image with a 1000x1000 request
            // gives ratios of 2 (width) and 4 (height), and the result is 2, leaving 1500x2000.
            if (heightRatioSample > widthRatioSample) {
                int sampledWidth = (int) ((float) width / widthRatioSample);
                int sampledHeigh = (int) ((float) height / widthRatioSample);
                // If the smaller ratio would leave a side wider than 4096, the code starts instead
                // from the larger ratio and halves it while both sides stay under 2048 and the
                // value is still at least twice the smaller ratio.
                if (sampledWidth > 4096 || sampledHeigh > 4096) {
                    inSampleSize = heightRatioSample;
                    sampledWidth = (int) ((float) width / inSampleSize);
                    sampledHeigh = (int) ((float) height / inSampleSize);

                    while (sampledWidth < 2048 && sampledHeigh < 2048 && inSampleSize / widthRatioSample >= 2) {
                        inSampleSize = inSampleSize / 2;
                        sampledWidth = sampledWidth * 2;
                        sampledHeigh = sampledHeigh * 2;
                    }
                } else {
                    inSampleSize = widthRatioSample;
                }
            } else if (heightRatioSample < widthRatioSample) {
                int sampledWidth = (int) ((float) width / heightRatioSample);
                int sampledHeigh = (int) ((float) height / heightRatioSample);
                // Example: a 20000x2000 (width x height) image with a 1000x1000 request gives
                // ratios of 16 (width) and 2 (height). Dividing by 2 would leave a 10000-wide
                // image, so the code starts at 16 (1250x125), halves once to 8 (2500x250), and
                // stops because 2500 is not under 2048. The result is 8.
                if (sampledWidth > 4096 || sampledHeigh > 4096) {
                    inSampleSize = widthRatioSample;
                    sampledWidth = (int) ((float) width / inSampleSize);
                    sampledHeigh = (int) ((float) height / inSampleSize);

                    while (sampledWidth < 2048 && sampledHeigh < 2048 && inSampleSize / heightRatioSample >= 2) {
                        inSampleSize = inSampleSize / 2;
                        sampledWidth = sampledWidth * 2;
                        sampledHeigh = sampledHeigh * 2;
                    }
                } else {
                    inSampleSize = heightRatioSample;
                }
            } else {
                inSampleSize = heightRatioSample;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns the source itself when the size already matches, and then never recycles it.
     * Otherwise the scaled copy is always made without filtering. bFilter only decides whether the
     * source is recycled, so after a true value the caller must not use srcBitmap again.
     */
    public static Bitmap getScaledBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight, boolean bFilter) {
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();

        if (w == dstWidth && h == dstHeight)
            return srcBitmap;

        Bitmap dstbMap = Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, false);
        if (bFilter)
            srcBitmap.recycle();

        return dstbMap;
    }

    public static File getReEditThumbnailDir(Context context) {
        return context.getDir(REEDIT_THUMBNAIL_DIR, Context.MODE_PRIVATE);
    }

    /**
     * sizeNeed is in megabytes of free space on external storage. For example, 1,572,864 free
     * bytes is 1.5, which satisfies a need of 1.5. The result is a boxed Boolean.
     */
    public static Boolean isEnoughAvalibleStorage(float sizeNeed) {
        StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long availableBlocks = statfs.getAvailableBytes();
        float availableSize = (float) availableBlocks / 1024f / 1024f;

        if (availableSize >= sizeNeed) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A stick counts as moved once either offset reaches 10 pixels in magnitude; smaller jitter is
     * ignored.
     */
    public static boolean isStickGetMove(int offsetX, int offsetY) {
        if (Math.abs(offsetX) >= 10 || Math.abs(offsetY) >= 10)
            return true;
        else
            return false;
    }

    /**
     * Looks for an asset under fonts/ whose file name, without its extension, equals fontName. The
     * first match in listing order wins.
     */
    public static Typeface getTypefaceByFontName(Context context, String fontName) {
        String[] fontList = null;
        try {
            fontList = context.getAssets().list("fonts");
            for (String existFont : fontList) {
                int pos = existFont.lastIndexOf(".");
                // pos > 0 skips names that have no dot, or whose only dot is the first character.
                if (pos > 0) {
                    String tempName = existFont.substring(0, pos);
                    if (tempName.equals(fontName)) {
                        return TypefaceUtil.get(context, "fonts/" + existFont);
                    }
                }
            }
        } catch (IOException e) {

        }
        // Reached when no font matches or the asset list cannot be read.
        return Typeface.DEFAULT;
    }
    /**
     * Finds the media store row whose DATA column equals the file's absolute path and builds its
     * content uri from the row's _ID.
     */
    public static Uri toContentUri(Context context, File imageFile) {
        Uri uri = null;
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    /**
     * Returns the DATA column of the first row for the uri. loadInBackground is called directly
     * here, so the query runs on the calling thread.
     */
    public static String toFileURI(Context context, Uri imageUri){
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, imageUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    /**
     * Only a BitmapDrawable is handled; any other drawable is left on the view.
     */
    public static void recycleBitmapFromImageView(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                // The view is detached before the bitmap is recycled, so it never draws a recycled
                // bitmap.
                imageView.setImageDrawable(null);
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }


    /**
     * The arguments are height first, then width. One uniform scale, the smaller of the two
     * factors, keeps the aspect ratio so the result fits inside the box. For example, 400x200 into
     * 100x100 uses 0.25 and gives 100x50.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        float scale = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
        matrix.postScale(scale, scale);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /**
     * The cast drops the fraction. For example, 3 dp at density 1.5 is 4.5 and becomes 4.
     */
    public static int dpTopx(Context context, float dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, context.getResources().getDisplayMetrics());
    }

    /**
     * Multi-select is turned off only for a limit of exactly 1; a limit of 0 or a negative limit
     * still allows it.
     */
    public static Intent getBasePickerIntent(Context context, int selectLimit) {
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), PickerActivity.class);
        intent.putExtra("AllowMultiSelect", selectLimit == 1 ? false : true);
        intent.putExtra("MaxLimit", selectLimit);
        return intent;
    }

    /**
     * Returns the DATA path of the image row with this _ID, or null when the query fails or finds
     * no row.
     */
    public static String getMediaItemPathFromProvider(Context context, long mediaId) {
        String ret = null;
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, MediaStore.Images.Media._ID + " = ? ", new String[] { String.valueOf(mediaId) }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    ret = c.getString(0);
                }
            } finally {
                c.close();
            }
        }

        return ret;
    }

    public static Uri getUriFromPath(String path){
        if(path == null){
            return null;
        }else if(path.startsWith("content://")){
            return Uri.parse(path);
        }else{
            return Uri.fromFile(new File(path));
        }
    }

    /**
     * Queries the given uri itself and returns the first row's DATA column, or null.
     */
    public static String getMediaItemPathFromProvider(Context context, String contentUriString) {
        String ret = null;
        Cursor c = context.getContentResolver().query(Uri.parse(contentUriString), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    ret = c.getString(0);
                }
            } finally {
                c.close();
            }
        }

        return ret;
    }

    public static void startFxActivityForResult(Activity activity, String fxPackageName, String imagePath, Bundle options) {
        startFxActivityForResult(activity, fxPackageName, getUriFromPath(imagePath), options);
    }

    /**
     * The result comes back to onActivityResult with request code 0x123, so callers must check for
     * that value.
     */
    public static void startFxActivityForResult(Activity activity, String fxPackageName, Uri imageUri, Bundle options) {
        Intent effectIntent = new Intent(activity.getApplicationContext(), CameraEffectEntry.class);
        effectIntent.setDataAndType(imageUri, "image/*");
        effectIntent.putExtra("request_camera_effect", fxPackageName);
        try {
            activity.startActivityForResult(effectIntent, 0x123, options);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, activity.getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Packs the set bits into an int, with bit i of the set becoming bit i of the result. For
     * example, {0, 2} gives 1 | 4 = 5.
     */
    public static int toInt(BitSet bs) {
        int result = 0;
        int pos = -1;
        while(true){
            pos = bs.nextSetBit(pos + 1);
            if(pos == -1){
                break;
            } else {
                // Only bits 0 to 31 map one to one. Java int shifts use the low five bits of the
                // count, so a set bit 33 lands on bit 1.
                result |= 1 << pos;
            }
        }
        return result;
    }

    /**
     * Returns free bytes on external storage, computed as block size times available blocks. If
     * StatFs fails, the result stays Long.MAX_VALUE, so an unknown amount reads as unlimited.
     */
    public static long getAvailableSpace() {
        long avilableSpace = Long.MAX_VALUE;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            avilableSpace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } catch (Exception e) {
            // ignorable error
        }
        return avilableSpace;
    }

    /**
     * Scales the image height to a wanted width while keeping the aspect ratio, using bounds only.
     * For example, an 800x600 image with a wanted width of 400 gives a ratio of 2.0 and a height
     * of 300.
     */
    public static int getHeightByWidth(Context c, String url, int urlType, int wantWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // 1: asset path, 2 and 3 (a DIY sticker): file path
        switch (urlType) {
        case 1:
            InputStream is;
            try {
                is = c.getAssets().open(url);
                BitmapFactory.decodeStream(is, null, options);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
        case 2:
        case 3:
            BitmapFactory.decodeFile(url, options);
            break;
        }
        // For a urlType other than 1, 2 or 3, nothing is decoded and outWidth stays 0, so the
        // ratio is 0, the division is 0/0 = NaN, and the int cast returns 0.
        float scaleRatio = ((float) options.outWidth) / ((float) wantWidth);
        return (int) ((float) options.outHeight / scaleRatio);
    }

    /**
     * The name of the private preferences file and the key of the only value this class keeps in
     * it.
     */
    private static final String SHARE_PREF = "SHARE_PREF";
    private static final String KEY_UPDATE_STICKER_TAB = "UPDATE_STICKER_TAB";

    /**
     * Checks through ContextCompat whether the permission is currently granted to the app.
     */
    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadExternalStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasWriteExternalStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean hasGetAccountsPermission(Context context) {
        return hasPermission(context, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Where the user's own stickers are kept (the same folder StickerDIYUtils writes).
     */
    public static String getStickerDIYPath(Context context) {
        return new File(context.getFilesDir(), "StickerDIY").getPath();
    }

    public static boolean hasStickerDIY(Context context) {
        // listFiles returns null when the folder does not exist, which counts as no stickers. Any
        // entry at all, including a subfolder, counts as a sticker.
        File[] files = new File(getStickerDIYPath(context)).listFiles();
        return files != null && files.length > 0;
    }

    /**
     * Marks that the sticker tabs must be rebuilt (a sticker set was downloaded or removed).
     */
    public static void setUpdateStickerTabFlag(Context context) {
        // apply() changes the in-memory preferences at once and writes to disk later, so a read in
        // this process right afterwards already sees true.
        context.getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_UPDATE_STICKER_TAB, true).apply();
    }

    /**
     * Clears the flag and returns whether it was set.
     */
    public static boolean clearUpdateStickerTabFlag(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
        boolean wasSet = pref.getBoolean(KEY_UPDATE_STICKER_TAB, false);
        // The write is skipped when the flag was not set, so a plain check costs no edit.
        if (wasSet) {
            pref.edit().putBoolean(KEY_UPDATE_STICKER_TAB, false).apply();
        }
        return wasSet;
    }

    /**
     * Opening the asset is the test. The stream is closed at once, and any IOException means the
     * asset is absent.
     */
    public static boolean assetExists(Context context, String path) {
        try {
            InputStream is = context.getAssets().open(path);
            is.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * This is a bounds-only decode, so no pixels are allocated. A file the decoder cannot read
     * leaves the width and height not positive, which gives false.
     */
    public static boolean isFileImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * Writes the bitmap as PNG when the path ends in .png, else as JPEG; returns whether the file
     * was written.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        if (path == null || bitmap == null) {
            return false;
        }
        File file = new File(path);
        // The result of mkdirs is not checked. If the folder still cannot be made, the
        // FileOutputStream fails and the method returns false.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Locale.US makes the case-insensitive extension check independent of the device
            // language.
            boolean png = path.toLowerCase(Locale.US).endsWith(".png");
            // PNG is lossless and ignores the quality value; JPEG is written at quality 95.
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 95, out);
        } catch (IOException e) {
            Log.w("Utils", "saveBitmap " + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w("Utils", "saveBitmap close", e);
                }
            }
        }
    }

    /**
     * Both lists are merged, and null lists and null entries are skipped.
     */
    public static void deleteFiles(Context context, ArrayList<String> files, ArrayList<String> thumbnails) {
        ArrayList<String> all = new ArrayList<String>();
        if (files != null) all.addAll(files);
        if (thumbnails != null) all.addAll(thumbnails);
        for (String path : all) {
            // The media store row is removed only after the file itself was deleted. A duplicate
            // path fails its second delete, so its row is removed only once.
            if (path != null && new File(path).delete()) {
                context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media.DATA + "=?", new String[]{path});
            }
        }
    }

    public static boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Same answer as hasNetwork.
     */
    public static boolean checkNetworkConnected(Context context) {
        return hasNetwork(context);
    }

    /**
     * With no network, opens the no-network screen for the request code and returns false.
     */
    public static boolean checkNetworkState(Activity activity, int requestCode) {
        if (hasNetwork(activity)) {
            return true;
        }
        // The no-network screen's result comes back to onActivityResult with this request code.
        activity.startActivityForResult(new Intent(activity, NoNetworkAlertActivity.class), requestCode);
        return false;
    }

    /**
     * As above; the screen hands the data back when the network returns, and its "action" is the
     * request code.
     */
    public static boolean checkNetworkState(Activity activity, Bundle data) {
        if (hasNetwork(activity)) {
            return true;
        }
        Intent intent = new Intent(activity, NoNetworkAlertActivity.class);
        intent.putExtras(data);
        // data is read with getInt, so it must not be null. When "action" is missing, the request
        // code is 0.
        activity.startActivityForResult(intent, data.getInt("action", 0));
        return false;
    }

    /**
     * Whether the user allowed network use where the CTA rule asks for it (see CheckCTAHelper).
     */
    public static boolean checkCTAPermission(Context context) {
        // Outside both the CN SKU and the CTA case, this is always true without reading the flag.
        // Otherwise it returns the static flag kept by CheckCTAHelper.
        return (!GeoInfo.isCNSku() && !GeoInfo.isCTA()) || CheckCTAHelper.mCTA_permission;
    }

    public static boolean deviceHasGoogleAccount(Context context) {
        // Only accounts of type com.google count.
        return AccountManager.get(context).getAccountsByType("com.google").length > 0;
    }

    /**
     * Opens the system account chooser limited to com.google accounts. The chosen account comes
     * back to onActivityResult with requestCode.
     */
    public static void goLogin(Activity activity, int requestCode) {
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                null, null, null, null);
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // True when at least one activity on the device resolves the intent.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean hasMarket(Context context) {
        return isIntentAvailable(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }

    public static boolean isPlayStoreAvailable(Context context) {
        try {
            // Presence is judged only by the package being installed: a lookup that fails with
            // NameNotFoundException means it is absent.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isUserFeedbackAvailable(Context context) {
        // True when some installed activity handles this custom uri scheme.
        return isIntentAvailable(context, new Intent(Intent.ACTION_VIEW, Uri.parse("asussupport://article")));
    }

    /**
     * Android 6 or later with at least 3 GB of memory.
     */
    public static boolean isSdkOverMAndHugeMemorySize(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // 3L keeps the arithmetic in long. 3 * 1024^3 is 3,221,225,472, which is above
        // Integer.MAX_VALUE and would overflow as an int.
        return info.totalMem >= 3L * 1024 * 1024 * 1024;
    }

    /**
     * The widest row of the adapter, for sizing a popup list.
     */
    public static int measureContentWidth(Context context, ListAdapter adapter) {
        // A throwaway FrameLayout serves as the parent, so adapters that inflate with a parent get
        // layout params.
        ViewGroup parent = new FrameLayout(context);
        View itemView = null;
        int maxWidth = 0;
        int itemType = 0;
        // UNSPECIFIED specs let each row report its natural width without limits.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            int type = adapter.getItemViewType(i);
            // A recycled row view is reused only while the view type stays the same. On a type
            // change, null is passed, so getView builds a view of the right type.
            if (type != itemType) {
                itemType = type;
                itemView = null;
            }
            itemView = adapter.getView(i, itemView, parent);
            itemView.measure(widthSpec, heightSpec);
            maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
        }
        return maxWidth;
    }

    public static Drawable getDrawableResource(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * Works for any drawable resource, not only vector drawables. It is stretched to the exact
     * bounds on a new ARGB_8888 bitmap, and the width and height must both be positive.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int resId, int width, int height) {
        Drawable drawable = getDrawableResource(context, resId);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The media store's content uri of an image file, adding the file to the store when it is
     * not there yet; a file uri when the store has no answer.
     */
    public static Uri getImageContentUri(Context context, String path) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{path}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The row's _ID is appended to the external images uri.
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
            }
        } finally {
            // The cursor is closed even on the early return above.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when no row matches the path. A new row is then inserted with the path in DATA.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            // Newer media stores refuse a given _data path.
        }
        return uri != null ? uri : Uri.fromFile(new File(path));
    }

    public static Uri getImageContentUri(Context context, File file) {
        // The absolute path is used, because that is the form matched against the DATA column.
        return getImageContentUri(context, file.getAbsolutePath());
    }

    /**
     * Other apps get a file to read through the media store, not through a file uri.
     */
    public static Uri grantFileUriPermission(Context context, Uri uri) {
        // Only file uris are converted. Content uris, other schemes and null are returned
        // unchanged.
        if (uri != null && "file".equals(uri.getScheme())) {
            return getImageContentUri(context, uri.getPath());
        }
        return uri;
    }

    /**
     * Instagram takes square pictures: a picture that is not square is centred on a white square
     * in the cache folder, and that file's path is returned.
     */
    public static String applyToInstagram(Context context, String imagePath) {
        Bitmap source = BitmapFactory.decodeFile(imagePath);
        if (source == null || source.getWidth() == source.getHeight()) {
            return imagePath;
        }
        // Example: a 1080x720 picture gives a 1080 square. The picture is drawn at (0, 180),
        // leaving white bands 180 pixels tall above and below it.
        int side = Math.max(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(square);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, (side - source.getWidth()) / 2f, (side - source.getHeight()) / 2f, null);
        // The name comes from the source file's name, so squaring a file with the same name again
        // overwrites the earlier cache file.
        String squarePath = new File(context.getCacheDir(), "instagram_" + new File(imagePath).getName()).getPath();
        // If saving fails, the original path is returned.
        return saveBitmap(squarePath, square) ? squarePath : imagePath;
    }

    /**
     * Shows the count on the launcher icon, for launchers that take the badge broadcast.
     */
    public static void updateBadge(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name is added only when this package has a launch intent with a resolved
        // component.
        if (launch != null && launch.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }

    public static void clearBadge(Context context) {
        // A count of zero clears the badge.
        updateBadge(context, 0);
    }
}
