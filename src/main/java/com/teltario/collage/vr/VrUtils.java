/*
 * Static helpers for a VR collage feature. They map cube-face tags to indices and grid cells, read
 * JSON lists, templates and thumbnails from app assets, and open the panorama viewer. They also
 * save a bitmap as a JPEG with panorama XMP properties, keep draft text in private app storage,
 * and check device RAM. All asset JSON loaders go through loadAsset, which returns an empty string
 * on failure, so the JSON parse then throws and the caller falls back to an empty array or object.
 * Only the constant lookup tables are shared.
 */
package com.teltario.collage.vr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.teltario.camerafx.utils.FxImageLoader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VrUtils {
    private static final String TAG = VrUtils.class.getSimpleName();
    /**
     * The position of a tag in this array is its cube index, and that same index picks a column
     * from sCubeIndexX and a row from sCubeIndexY. This gives a cross on a 4x3 grid: "U" at (1,0),
     * "1" to "4" along row 1, and "D" at (1,2). For example, index 3 ("3") maps to column 2, row
     * 1.
     */
    private static final String[] sCubeTags = {"U", "1", "2", "3", "4", "D"};
    protected static final int[] sCubeIndexX = {1, 0, 1, 2, 3, 1};
    protected static final int[] sCubeIndexY = {0, 1, 1, 1, 1, 2};

    /**
     * Scans the tags in order and ignores case, so "u" and "U" both give 0. A null or unknown tag
     * never matches and ends in the exception.
     */
    public static int mappingCubefaceTagToCubeIndex(String cubeTag) throws VrException {
        int idx = 0;
        int len = sCubeTags.length;
        while (idx < len) {
            if (sCubeTags[idx].equalsIgnoreCase(cubeTag)) {
                return idx;
            }
            idx++;
        }
        throw new VrException("Tag Not Found");
    }

    /**
     * Rejects indexes outside 0 to 5 before the array access, so the caller gets a VrException
     * instead of an index error.
     */
    public static String mappingCubeIndexToCubeTag(int faceIdx) throws VrException {
        if (faceIdx < 0 || faceIdx >= sCubeTags.length) {
            throw new VrException("Tag Not Found");
        }
        return sCubeTags[faceIdx];
    }

    public static JSONArray loadAssetVrList(Context context) {
        try {
            return new JSONArray(loadAsset(context, "vr/thumbnails"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    public static JSONObject loadAssetVr(Context context, int idx) {
        try {
            return new JSONObject(loadAsset(context, String.format(Locale.ROOT,
                    "vr/template_%d/template", idx)));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public static JSONArray loadAssetSticker(Context context) {
        try {
            return new JSONArray(loadAsset(context, "stickers/stickers"));
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    /**
     * Reads in 5 KB chunks, and each chunk creates a new array holding everything read so far. The
     * loop stops when read returns -1 (or 0). The bytes are decoded with the platform default
     * charset. A missing asset, a read error or an empty file all return "".
     */
    private static String loadAsset(Context context, String assetPath) {
        try (InputStream inputStream = context.getAssets().open(assetPath)) {
            byte[] result = new byte[0];
            byte[] buffer = new byte[5 * 1024];
            int size = inputStream.read(buffer);
            while (size > 0) {
                byte[] tempResult = new byte[result.length + size];
                System.arraycopy(result, 0, tempResult, 0, result.length);
                System.arraycopy(buffer, 0, tempResult, result.length, size);
                result = tempResult;
                size = inputStream.read(buffer);
            }
            if (result.length > 0) {
                return new String(result);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return "";
    }

    public static Bitmap loadVrTemplateThumbnail(Context context, String path) {
        return loadVrTemplateThumbnail(context, path, 1);
    }

    /**
     * Passes reduceSize to inSampleSize, so a value of 2 decodes at half the width and half the
     * height. The result is null when the asset can't be opened or decoded.
     */
    public static Bitmap loadVrTemplateThumbnail(Context context, String path, int reduceSize) {
        Bitmap bitmap = null;
        try (InputStream inputStream = context.getAssets().open(path)) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = reduceSize;
            bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * The path and the asset flag travel as intent extras under the keys "IsAsset" and
     * "ImagePath".
     */
    public static void showAsPanorama(Context context, String path, boolean isAsset) {
        Intent intent = new Intent();
        intent.setClass(context, VrPanoramaActivity.class);
        intent.putExtra("IsAsset", isAsset);
        intent.putExtra("ImagePath", path);
        intent.setAction(Intent.ACTION_VIEW);
        context.startActivity(intent);
    }

    /**
     * The return value reflects only the JPEG compression; an XMP failure is just printed. The
     * bitmap is recycled even when compression fails, so callers must not use it after this call.
     */
    public static boolean saveBitmapWithVrExif(String path, Bitmap bitmap) {
        boolean result = false;
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(path)) {
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception ex) {
                Log.e(TAG, "FileOutputStream: " + ex.toString());
            }
            // Width and height are captured first because a recycled bitmap can no longer be
            // queried.
            String w = String.format(Locale.ROOT,"%d", bitmap.getWidth());
            String h = String.format(Locale.ROOT,"%d", bitmap.getHeight());
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            try {
                final XMPMeta xmpMeta = XMPUtil.extractOrCreateXMPMeta(path);
                // Marks the whole image as the full panorama with no crop. A 4096x2048 bitmap
                // writes 4096 for both width properties and 2048 for both height properties.
                final String nsPanorama = "http://ns.google.com/photos/1.0/panorama/";
                xmpMeta.setProperty(nsPanorama, "Mime", "image/jpg");
                xmpMeta.setProperty(nsPanorama, "CroppedAreaLeftPixels", "0");
                xmpMeta.setProperty(nsPanorama, "CroppedAreaTopPixels", "0");
                xmpMeta.setProperty(nsPanorama, "CroppedAreaImageWidthPixels", w);
                xmpMeta.setProperty(nsPanorama, "CroppedAreaImageHeightPixels", h);
                xmpMeta.setProperty(nsPanorama, "FullPanoWidthPixels", w);
                xmpMeta.setProperty(nsPanorama, "FullPanoHeightPixels", h);
                XMPUtil.writeXMPMeta(path, xmpMeta);
            } catch (XMPException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static int readMetadataOrientation(Context context, Uri uri) {
        return FxImageLoader.getMetadataOrientation(context, uri);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        return FxImageLoader.orientBitmap(bitmap, orientation);
    }

    /**
     * Joins lines with no separator and drops blank lines, so the JSON drafts lose their line
     * breaks. Any failure, including a missing file, returns "{}".
     */
    public static String loadDraftContent(Context context, String filePath) {
        String data = "{}";
        try (FileInputStream fin = context.openFileInput(filePath);
             BufferedReader br = new BufferedReader(new InputStreamReader(fin, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                if (line.length() > 0) {
                    sb.append(line);
                }
            }
            data = sb.toString();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            data = "{}";
        }
        return data;
    }

    /**
     * MODE_PRIVATE replaces any existing file with the same name. The writer uses the platform
     * default charset, while loadDraftContent reads as UTF-8. Write errors are only printed.
     */
    public static void saveDraftContent(Context context, String filePath, String content) {
        try (OutputStream os = context.openFileOutput(filePath, Context.MODE_PRIVATE);
             OutputStreamWriter writer = new OutputStreamWriter(os)) {
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean checkIsRamAdequate(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        // Converts totalMem from bytes to GiB and requires strictly more than 2. Exactly
        // 2147483648 bytes gives false, while 3221225472 bytes (3.0) gives true.
        return memoryInfo.totalMem / (1024.0f * 1024.0f * 1024.0f) > 2.0f;
    }
}
