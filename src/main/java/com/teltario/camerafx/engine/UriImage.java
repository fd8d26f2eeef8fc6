/*
 * Collects an image Uri's path, MIME type, display name, pixel size and file length at
 * construction, then decodes a downscaled bitmap on request. For content Uris the constructor
 * first queries the provider for the file path and metadata. decodeBoundsInfo then reads width and
 * height from the stream without decoding pixels and takes the byte size from that path.
 * Construction throws IllegalArgumentException when the provider query returns null, or when the
 * bounds can't be read and no file exists. getResizedImage uses the stored width and height to
 * pick a power-of-two sample factor from calculateInSampleSize that keeps the result near
 * 1920x1080.
 */
package com.teltario.camerafx.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UriImage {
    private static final String TAG = "AsusFX";
    private static final int PICASA_URI_MATCH_NODE = 1;
    private static final int LIMIT_WIDTH = 1920;
    private static final int LIMIT_HEIGHT = 1080;
    public static final String[] PICASA_PROJECTION = new String[] {
        MediaStore.Images.ImageColumns.DISPLAY_NAME,
        MediaStore.Images.ImageColumns.SIZE,
        MediaStore.Images.ImageColumns.MIME_TYPE,
    };

    private final Context mContext;
    private final Uri mUri;

    private int mWidth;
    private int mHeight;
    private String mPath;
    private String mSrc;
    private long mSize;
    private String mContentType;

    public UriImage(Context context, Uri uri) {
        if (context == null || uri == null) {
            throw new IllegalArgumentException();
        }

        // initFromContentUri runs before mContext is set, so it uses the context parameter. Other
        // schemes leave mPath null.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            initFromContentUri(context, uri);
        }

        mContext = context;
        mUri = uri;
        decodeBoundsInfo();
        Log.v(TAG, "UriImage uri: " + uri + " mPath: "+ mPath
                + " mWidth: " + mWidth + " mHeight: " + mHeight);
    }

    private void decodeBoundsInfo() {
        InputStream is = null;
        File file = null;
        try {
            is = mContext.getContentResolver().openInputStream(mUri);
            BitmapFactory.Options justBoundsOptions = new BitmapFactory.Options();
            // Only outWidth and outHeight are filled and no pixel memory is allocated; a stream
            // the decoder can't read leaves them at -1.
            justBoundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, justBoundsOptions);
            // With no path an empty File is used, which has length 0 and does not exist.
            file = new File(mPath != null ? mPath : "");
            mWidth = justBoundsOptions.outWidth;
            mHeight = justBoundsOptions.outHeight;
            mSize = file.length();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "IOException caught while opening stream", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException caught while closing stream", e);
                }
            }
        }

        // The isPicasaUri case is tested first so that it gets its own message; the next check
        // throws for any other Uri under the same conditions.
        if ((mWidth == -1 || mHeight == -1) && isPicasaUri(mUri) && mSize == 0 &&
                !file.exists()) {
            Log.w(TAG, "Wrong mWidth/mHeight Picasa Photo needs network to fetch remote data!");
            throw new IllegalArgumentException("Picasa Photo needs network to fetch remote data!");
        }
        if ((mWidth == -1 || mHeight == -1) && mSize == 0 && !file.exists()) {
            Log.w(TAG, "Illegal width and height");
            throw new IllegalArgumentException("Illegal width and height");
        }

        // A zero size only logs, so a readable stream with no local file still constructs.
        if (mSize == 0) {
            Log.w(TAG, "mSize == 0, this file may not existed");
        }
    }

    private void initFromContentUri(Context context, Uri uri) {

        Cursor cursor = null;

        // This projection has no DATA column, so the DATA read below throws and the catch falls
        // back to the Uri path.
        if (isPicasaUri(uri)) {
            cursor = context.getContentResolver().query(
                    uri, PICASA_PROJECTION, null, null, null);
        } else {
            // The uri here can be {content://media/external/images/media/416}
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        }
        mSrc = null;

        if (cursor == null) {
            throw new IllegalArgumentException(
                "Query on " + uri + " returns null result.");
        }
        try {
            // require exactly one row and move the cursor onto it
            if ((cursor.getCount() != 1) || !cursor.moveToFirst()) {
                // This throw is inside the try, so the catch below handles it and the object falls
                // back to uri.getPath() instead of failing.
                throw new IllegalArgumentException(
                    "Query on " + uri + " returns 0 or multiple rows.");
            }
            String path = cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            // The MIME type lookup tries the standard column, then a column named "mimetype", then
            // the resolver's getType.
            try{
                mContentType = cursor.getString(
                                     cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
            }
            catch(IllegalArgumentException e){
                try {
                    mContentType = cursor.getString(
                                       cursor.getColumnIndexOrThrow("mimetype"));
                }
                catch(IllegalArgumentException e1){
                    mContentType = context.getContentResolver().getType(uri);
                    Log.v(TAG, "initFromContentUri: " + uri + ", getType => " + mContentType);
                }
            }

            int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            if (nameIndex != -1) {
                mSrc = cursor.getString(nameIndex);
                // Spaces become underscores; an empty name is stored as null.
                if (!TextUtils.isEmpty(mSrc)) {
                    mSrc = mSrc.replace(' ', '_');
                } else {
                    mSrc = null;
                }
            }
            mPath = path;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "initFromContentUri couldn't load image uri: " + uri, e);
            if (uri != null) {
                mPath = uri.getPath();
            } else {
                Log.w(TAG, "initFromContentUri, uri is null");
            }
        } finally {
            cursor.close();
        }
    }

    public Bitmap getResizedImage() {
        // Relies on mWidth and mHeight as set at construction.
        int sample = calculateInSampleSize(mWidth, mHeight, LIMIT_WIDTH, LIMIT_HEIGHT);
        Bitmap bitmap = null;
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try {
            is = mContext.getContentResolver().openInputStream(mUri);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        // Null when the stream can't be opened or the data can't be decoded.
        return bitmap;
    }

    public static int calculateInSampleSize(int width, int height,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int originalHeight = height;
        final int originalWidth = width;
        long totalPixels = originalWidth * originalHeight;
        // An image within the requested size in both dimensions keeps factor 1.
        int inSampleSize = 1;

        // Example with 4000x3000 and 1920x1080: the halves are 2000 and 1500, and the first loop
        // stops at 2 because 1500/2 = 750 is not above 1080. totalPixels becomes 12,000,000/2 =
        // 6,000,000, which is above the cap of 4,147,200. The second loop doubles the factor to 4
        // and quarters the count to 1,500,000, so 4 is returned.
        if (originalHeight > reqHeight || originalWidth > reqWidth) {

            final int halfHeight = originalHeight / 2;
            final int halfWidth = originalWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            totalPixels = totalPixels / inSampleSize;

            final long totalReqPixelsCap = reqWidth * reqHeight * 2;

            Log.d(TAG, "+inSampleSize: "+inSampleSize);
            // Each doubling of the factor halves both dimensions, so the pixel count is divided by
            // 4.
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 4;
            }
            Log.d(TAG, "-inSampleSize: "+inSampleSize);

        }
        return inSampleSize;
    }

    public static boolean isPicasaUri(Uri uri) {
        // A new matcher is built on every call; only Uris with this authority and a numeric
        // segment after picasa/item match.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("com.android.gallery3d.provider", "picasa/item/#", PICASA_URI_MATCH_NODE);
        return matcher.match(uri) == PICASA_URI_MATCH_NODE;
    }
}
