/*
 * Reads the sticker list JSON array from assets, caching parsed arrays in a shared LRU cache keyed
 * by "a" plus the asset name. It also counts the locally available stickers. The count starts with
 * the number of asset entries and subtracts each preloaded sticker marked as deleted in shared
 * preferences. It then adds downloaded items that are present or being processed, checking
 * purchase status only when the content vendor is ready.
 */
package com.teltario.collage.stickerpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;

import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerJSONParser {

    private static SparseArray<JSONObject> sCachedSingleStickerSparseArray = new SparseArray<>(2);

    /**
     * Holds at most 20 parsed arrays, since the default size counts entries. It is static, so
     * every caller shares it.
     */
    private static LruCache<String, JSONArray> sCachedStickersSparseArray = new LruCache<>(20);

    /**
     * Reads in chunks of up to 5 KB, each time allocating a new array and copying the old bytes
     * followed by the new chunk. A 12 KB stream grows to 5120, then 10240, then 12288 bytes.
     * Reading stops when read returns 0 or -1.
     */
    private static byte[] readFile(InputStream in) throws IOException {
        byte[] result = new byte[0];
        byte[] buffer = new byte[1024 * 5];
        int readCount = in.read(buffer);
        while (readCount > 0) {
            byte[] tempResult = new byte[result.length + readCount];
            System.arraycopy(result, 0, tempResult, 0, result.length);
            System.arraycopy(buffer, 0, tempResult, result.length, readCount);
            result = tempResult;
            readCount = in.read(buffer);
        }
        return result;
    }

    public static JSONArray readAssetFile(AssetManager am, String resName) {
        // On a cache hit, every caller receives the same JSONArray instance.
        JSONArray stickerJSONArray = sCachedStickersSparseArray.get("a" + resName);
        if (stickerJSONArray == null) {
            try {
                InputStream in = am.open(resName);
                byte[] result = readFile(in);
                in.close();
                // An empty file is not cached and yields null. Read or parse failures also cache
                // nothing, so a later call tries again.
                if (result.length > 0) {
                    // Bytes are decoded with the platform default charset.
                    stickerJSONArray = new JSONArray(new String(result, Charset.defaultCharset()));
                    sCachedStickersSparseArray.put("a" + resName, stickerJSONArray);
                }
            } catch (Exception e) {
                Log.d("TEST", e.toString(), e);
            }
        }
        return stickerJSONArray;
    }

    public static String getStickerFilePath() {
        return "stickers/stickers";
    }

    public static int parseAssetStickerNum(AssetManager am) {
        JSONArray stickersJSONArray = readAssetFile(am, getStickerFilePath());
        if (stickersJSONArray != null) {
            return stickersJSONArray.length();
        }
        // Missing, empty or unparsable asset lists count as zero stickers.
        return 0;
    }

    public static int parseLocalStickerNum(Context context, ContentVendor contentVendor,
            ArrayList<ContentDataItem> downloadStickers) {

        final AssetManager am = context.getAssets();
        int assetStickerNum = parseAssetStickerNum(am);
        // Ids of the preloaded asset stickers; each one marked deleted lowers the asset count by
        // one.
        String[] preloadIdList = new String[]{
                "st02092315010",
                "st02092315009",
                "st02092315005",
                "st02092315007",
                "st02092415001"};

        for (String aPreloadIdList : preloadIdList) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "SHARE_PREF_PRELOAD_STICKERS", Context.MODE_PRIVATE
            );
            // The key is the fixed prefix plus the sticker id; a missing key counts as not
            // deleted.
            boolean isPreloadBeDeleted = sharedPreferences.getBoolean(
                    "SHARE_PREF_KEY_STICKER_DELETED" + aPreloadIdList,
                    false
            );
            if (isPreloadBeDeleted) {
                assetStickerNum--;
            }
        }

        int sum = assetStickerNum;
        // A downloaded item counts only if it is non-null and either being processed or has its
        // content file present.
        if (downloadStickers != null) {
            // When the vendor exists, is not deinitialised and has finished restoring, an item
            // must also be purchased or have getPrice false. For example, 30 asset entries with 2
            // deleted preloads give 28. Adding three downloads, one of them neither present nor
            // processing, gives 30.
            if (contentVendor != null &&
                    !contentVendor.isDeinited() &&
                    contentVendor.isRestoreDone()) {
                for (ContentDataItem downloadSticker : downloadStickers) {
                    if (downloadSticker != null &&
                            (ContentVendorHelper.isContentInProcessing(contentVendor, downloadSticker)
                                    || downloadSticker.isContentFileExist())
                            && (downloadSticker.getIsPurchase() || !downloadSticker.getPrice())) {
                        sum++;
                    }
                }
            } else {
                // When the vendor is not ready, purchase and price are not checked.
                for (ContentDataItem downloadSticker : downloadStickers) {
                    if (downloadSticker != null &&
                            (ContentVendorHelper.isContentInProcessing(contentVendor, downloadSticker)
                                    || downloadSticker.isContentFileExist())) {
                        sum++;
                    }
                }
            }
        }
        return sum;
    }
}
