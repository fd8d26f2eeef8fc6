/*
 * Loads collage template descriptions stored as JSON, both from the app's bundled assets under
 * Magazine and from the private downloadedtemplates folder, and answers counts, ids, thumbnails
 * and full template objects from them. Template lists are grouped either per photo count (folders
 * named templates_<n>pics) or per festival folder. Callers address a template by one combined
 * index in which bundled entries come first and downloaded entries follow. Parsed lists pass
 * through an LRU cache keyed by source and path, and full templates pass through a small shared
 * cache. The id-to-folder mapping files are kept in static fields, and clear() empties the caches
 * and the plain mapping. Most readers log I/O and JSON errors and return null, "", 0 or -1 instead
 * of throwing.
 */
package com.teltario.collage.template;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;

import com.teltario.collage.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateJSONParser {

    private static final boolean DEBUG = true;

    /**
     * Holds up to TEMPLATE_CACHE_SIZE parsed single templates. Keys are plain template ids (below
     * 1000000), -2 - id for FX templates, or getCacheKey values (1000000 and up), so the kinds
     * never collide.
     */
    private static SparseArray<JSONObject> sCachedSingleTemplateSparseArray = new SparseArray<JSONObject>(2);
    /**
     * Festival whose templates the festival entries in sCachedSingleTemplateSparseArray belong to.
     */
    private static String sCachedFestival;
    /**
     * Parsed template list arrays, keyed by "a" or "d" plus the file path so that a bundled list
     * and a downloaded list at the same path stay apart. With LruCache's default size of one per
     * entry, it holds 20 lists and evicts the least recently used. Cached arrays are handed to
     * every caller as the same instances, so changing one changes what later calls see.
     */
    private static LruCache<String, JSONArray> sCachedTemplatesSparseArray = new LruCache<String, JSONArray>(20);

    /**
     * Root folder both in the assets and inside the download folder; every template path built
     * here starts with it.
     */
    public static final String TOP_FOLDER = "Magazine";

    /**
     * Photo-count folders are named prefix + count + suffix, for example templates_3pics for three
     * photos.
     */
    public static final String TEMPLATES_DIR_PREFIX = "templates_";
    public static final String TEMPLATES_DIR_SUFFIX = "pics";
    public static final String TEMPLATES_FILE = "templates";
    public static final String TEMPLATES_FX_FILE = "fx_templates";
    public static final String SINGLE_TEMPLATE_FILE = "template";
    public static final String SINGLE_TEMPLATE_FILE_PREFIX = "template_";
    /**
     * Appended after template_<id>, so a single template lives at template_<id>/template inside
     * its list folder.
     */
    public static final String SINGLE_TEMPLATE_FILE_SUFFIX = "/" + SINGLE_TEMPLATE_FILE;

    /**
     * Gives pics/templates, which is meant to follow templates_<n> directly, forming
     * templates_<n>pics/templates.
     */
    public static final String TEMPLATES_FILE_SUFFIX = TEMPLATES_DIR_SUFFIX + "/" + TEMPLATES_FILE;

    /**
     * Name passed to Context.getDir; downloaded files sit below that private app folder and mirror
     * the asset layout from Magazine down.
     */
    public static final String DOWNLOAD_TEMPLATES_FILE = "downloadedtemplates";

    private static final int TEMPLATES_CACHE_SIZE = 20;
    /**
     * Number of full templates kept in sCachedSingleTemplateSparseArray; the parse methods remove
     * one entry when the count reaches this value, before adding another.
     */
    private static final int TEMPLATE_CACHE_SIZE = 2;

    /**
     * Reads the stream to its end in 5 KB chunks and grows the result by copying into a new array
     * for each chunk, so a 12 KB file takes three reads and three copies. The stream is left open
     * for the caller to close. An empty stream gives a zero-length array, which callers treat as
     * no data.
     */
    private static byte[] readFile(InputStream in) throws IOException {
        // read file
        byte[] bData = new byte[0];
        byte[] bTemData = new byte[5 * 1024];
        int nRead = in.read(bTemData);
        // read returns -1 at the end of the stream; it can't return 0 here because the buffer is
        // never empty.
        while (nRead > 0) {
            byte[] bTemp = new byte[bData.length + nRead];
            System.arraycopy(bData, 0, bTemp, 0, bData.length);
            System.arraycopy(bTemData, 0, bTemp, bData.length, nRead);
            bData = bTemp;
            nRead = in.read(bTemData);
        }
        return bData;
    }

    /**
     * Same as the AssetManager overload, going through the shared list cache.
     */
    public static JSONArray readAssetFile(Context context, String filePath) {
        return readAssetFile(context.getAssets(), filePath);
    }

    /**
     * A folder of that name in the app's external files folder, which then takes the place of
     * the built-in one; null when there is none.
     */
    public static File getExternalMagazine(Context context, String name) {
        // getExternalFilesDir can return null when shared storage is unavailable, and then no
        // folder is reported.
        File dir = context.getExternalFilesDir(null);
        File magazine = dir == null ? null : new File(dir, name);
        return magazine != null && magazine.isDirectory() ? magazine : null;
    }

    /**
     * Parses an asset file holding a JSON array, consulting and filling the list cache under "a" +
     * path. A missing asset, unreadable data or text that isn't a JSON array is logged and gives
     * null. Null and empty results are not cached, so the file is tried again on the next call.
     */
    public static JSONArray readAssetFile(AssetManager assetManager, String filePath) {
        JSONArray templateJSONArray = sCachedTemplatesSparseArray.get("a" + filePath);
        if (templateJSONArray == null) {
            try {
                InputStream in = assetManager.open(filePath);
                // read file
                byte[] bData = readFile(in);
                in.close();
                if (bData.length > 0) {
                    // Bytes are decoded with the platform default charset, not a fixed one.
                    templateJSONArray = new JSONArray(new String(bData, Charset.defaultCharset()));
                    sCachedTemplatesSparseArray.put("a" + filePath, templateJSONArray);
                }
            } catch (Exception e) {
                Log.d("TEST", e.toString(), e);
            }
        }
        return templateJSONArray;
    }

    /**
     * Reads one asset holding a JSON object, with no caching; the full-template parse methods keep
     * their own cache of results. A missing or malformed file gives null.
     */
    public static JSONObject readAssetSingleFile(AssetManager assetManager, String filePath) {
        try {
            InputStream in = assetManager.open(filePath);
            // read file
            byte[] bData = readFile(in);
            in.close();
            if (bData.length > 0) {
                return new JSONObject(new String(bData, Charset.defaultCharset()));
            }
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }
        return null;
    }

    /**
     * Reads a JSON array from the private download folder, cached under "d" + path. getDir creates
     * the download folder if it is absent. A file that doesn't exist leaves bData empty and gives
     * null without an exception.
     */
    public static JSONArray readDownloadFile(Context context, String filePath) {
        JSONArray templatesJSONArray = sCachedTemplatesSparseArray.get("d" + filePath);
        if (templatesJSONArray == null) {
            try {
                byte[] bData = new byte[0];
                String dirPath = context.getDir(TemplateJSONParser.DOWNLOAD_TEMPLATES_FILE, Context.MODE_PRIVATE)
                        .getAbsolutePath();
                File f = new File(dirPath + "/" + filePath);
                if (f.exists()) {
                    InputStream in = context.getContentResolver().openInputStream(Uri.parse("file://" + dirPath + "/" + filePath));
                    // read file
                    bData = readFile(in);
                    in.close();
                }
                if (bData.length > 0) {
                    templatesJSONArray = new JSONArray(new String(bData, Charset.defaultCharset()));
                    sCachedTemplatesSparseArray.put("d" + filePath, templatesJSONArray);
                }
            } catch (Exception e) {
                Log.d("TEST", e.toString(), e);
            }
        }
        return templatesJSONArray;
    }

    /**
     * Unlike readDownloadFile, this does no existence check, so a missing file surfaces as an
     * exception from openInputStream; that exception is logged and null is returned. Results are
     * not cached.
     */
    public static JSONObject readDownloadSingleFile(Context context, String filePath) {
        try {
            String dirPath = context.getDir(TemplateJSONParser.DOWNLOAD_TEMPLATES_FILE, Context.MODE_PRIVATE).getAbsolutePath();
            InputStream in = context.getContentResolver().openInputStream(Uri.parse("file://" + dirPath + "/" + filePath));
            // read file
            byte[] bData = readFile(in);
            in.close();
            if (bData.length > 0) {
                return new JSONObject(new String(bData, Charset.defaultCharset()));
            }
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }
        return null;
    }

    /**
     * For 3 photos this gives Magazine/templates_3pics/templates.
     */
    public static String getTemplatesFilePath(int nImageNum) {
        return TOP_FOLDER + "/" + TEMPLATES_DIR_PREFIX + nImageNum + TEMPLATES_FILE_SUFFIX;
    }

    /**
     * Festival lists sit directly in a folder named after the festival:
     * Magazine/<festival>/templates.
     */
    public static String getTemplatesFilePath(String festival) {
        return TOP_FOLDER + "/" + festival + "/" + TEMPLATES_FILE;
    }

    /**
     * Number of entries in the bundled list, read through the list cache; 0 when the list is
     * missing or unreadable.
     */
    public static int parseAssetTemplateNum(AssetManager assetManager, int nImageNum) {
        JSONArray templatesJSONArray = readAssetFile(assetManager, getTemplatesFilePath(nImageNum));
        return templatesJSONArray != null ? templatesJSONArray.length() : 0;
    }

    public static int parseAssetTemplateNum(AssetManager assetManager, String festival) {
        JSONArray templatesJSONArray = readAssetFile(assetManager, getTemplatesFilePath(festival));
        return templatesJSONArray != null ? templatesJSONArray.length() : 0;
    }

    /**
     * Number of entries in the downloaded list; 0 when no file was downloaded for that photo
     * count.
     */
    public static int parseDownloadTemplateNum(Context context, int nImageNum) {
        JSONArray templatesJSONArray = readDownloadFile(context, getTemplatesFilePath(nImageNum));
        return templatesJSONArray != null ? templatesJSONArray.length() : 0;
    }

    public static int parseDownloadTemplateNum(Context context, String festival) {
        JSONArray templatesJSONArray = readDownloadFile(context, getTemplatesFilePath(festival));
        return templatesJSONArray != null ? templatesJSONArray.length() : 0;
    }

    /**
     * Size of the combined index space used by parseId, parseThumbnailPath and the parse
     * overloads, with bundled entries first and downloaded ones after. With 5 bundled and 2
     * downloaded templates this gives 7, so valid indexes run from 0 to 6.
     */
    public static int parseTemplateNum(Context context, int nImageNum) {
        return parseAssetTemplateNum(context.getAssets(), nImageNum)
                + parseDownloadTemplateNum(context, nImageNum);
    }

    public static int parseTemplateNum(Context context, String festival) {
        return parseAssetTemplateNum(context.getAssets(), festival)
                + parseDownloadTemplateNum(context, festival);
    }

    /**
     * Maps a combined index to a template id. If the index lies past the bundled list, the bundled
     * length is subtracted and the rest is looked up in the downloaded list: with 5 bundled
     * entries, index 7 becomes download index 2. Out-of-range indexes, entries without an integer
     * id and errors give 0.
     */
    private static int parseIdByPath(Context context, String templateFilePath, int nIndex) {
        try {
            JSONArray templatesJSONArray = readAssetFile(context.getAssets(), templateFilePath);
            if (templatesJSONArray != null) {
                if (templatesJSONArray.length() > nIndex) {
                    return templatesJSONArray.getJSONObject(nIndex).getInt("id");
                } else {
                    // Rebases the index so the download lookup below counts from the start of its
                    // own list; with no bundled list, the index is used unchanged.
                    nIndex -= templatesJSONArray.length();
                }
            }
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }
        try {
            JSONArray templatesJSONArray = readDownloadFile(context, templateFilePath);
            if (templatesJSONArray != null) {
                if (templatesJSONArray.length() > nIndex) {
                    return templatesJSONArray.getJSONObject(nIndex).getInt("id");
                }
            }
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }
        return 0;
    }

    public static int parseId(Context context, int nImageNum, int nIndex) {
        return parseIdByPath(context, getTemplatesFilePath(nImageNum), nIndex);
    }

    public static int parseId(Context context, String festival, int nIndex) {
        return parseIdByPath(context, getTemplatesFilePath(festival), nIndex);
    }

    /**
     * Returns the thumbnail path stored in the bundled entry at nIndex, counted within the bundled
     * list only. Gives "" when the list, the entry or its thumbnail key is missing.
     */
    private static String parseThumbnailAssetPathByPath(AssetManager assetManager, String templateFilePath, int nIndex) {
        try {
            JSONArray templatesJSONArray = readAssetFile(assetManager, templateFilePath);
            if (templatesJSONArray != null) {
                if (nIndex < templatesJSONArray.length()) {
                    return templatesJSONArray.getJSONObject(nIndex).getString("thumbnail");
                }
            }
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }
        return "";
    }

    public static String parseThumbnailAssetPath(AssetManager assetManager, int nImageNum, int nIndex) {
        return parseThumbnailAssetPathByPath(assetManager, getTemplatesFilePath(nImageNum), nIndex);
    }

    public static String parseThumbnailAssetPath(AssetManager assetManager, String festival, int nIndex) {
        return parseThumbnailAssetPathByPath(assetManager, getTemplatesFilePath(festival), nIndex);
    }

    /**
     * Same as the asset lookup but for the downloaded list; nIndex here counts within that list
     * alone.
     */
    private static String parseThumbnailDownloadPathByPath(Context context, String templateFilePath, int nIndex) {
        try {
            JSONArray templatesJSONArray = readDownloadFile(context, templateFilePath);
            if (templatesJSONArray != null) {
                if (nIndex < templatesJSONArray.length()) {
                    return templatesJSONArray.getJSONObject(nIndex).getString("thumbnail");
                }
            }
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }
        return "";
    }

    public static String parseThumbnailDownloadPath(Context context, int nImageNum, int nIndex) {
        return parseThumbnailDownloadPathByPath(context, getTemplatesFilePath(nImageNum), nIndex);
    }

    public static String parseThumbnailDownloadPath(Context context, String festival, int nIndex) {
        return parseThumbnailDownloadPathByPath(context, getTemplatesFilePath(festival), nIndex);
    }

    /**
     * Thumbnail lookup by combined index. An empty asset result sends the search to the downloaded
     * list with the bundled count subtracted, so with 4 bundled templates, index 6 reads download
     * entry 2. A bundled entry whose thumbnail is empty also falls through; its download index is
     * then negative, which ends in "".
     */
    public static String parseThumbnailPath(Context context, int nImageNum, int nIndex) {
        String path = parseThumbnailAssetPath(context.getAssets(), nImageNum, nIndex);
        if (path.length() <= 0) {
            path = parseThumbnailDownloadPath(context, nImageNum, nIndex
                    - parseAssetTemplateNum(context.getAssets(), nImageNum));
        }
        return path;
    }

    public static String parseThumbnailPath(Context context, String festival, int nIndex) {
        String path = parseThumbnailAssetPath(context.getAssets(), festival, nIndex);
        if (path.length() <= 0) {
            path = parseThumbnailDownloadPath(context, festival, nIndex
                    - parseAssetTemplateNum(context.getAssets(), festival));
        }
        return path;
    }

    /**
     * Opens a thumbnail by its relative path. It tries the download folder first and falls back to
     * the assets only if that open throws, so a downloaded file shadows a bundled one with the
     * same path. Returns null when both fail; the caller owns the stream and must close it.
     */
    public static InputStream openThumbnailPath(Context context, String thumbnail) {
        InputStream in = null;
        String dirPath = context.getDir(TemplateJSONParser.DOWNLOAD_TEMPLATES_FILE, Context.MODE_PRIVATE).getAbsolutePath();
        try {
            in = context.getContentResolver().openInputStream(Uri.parse("file://" + dirPath + "/" + thumbnail));
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
            try {
                in = context.getAssets().open(thumbnail);
            } catch (IOException e1) {
                Log.d("TEST", e1.toString(), e1);
            }
        }
        return in;
    }

    /**
     * Linear scan that returns the position of the first entry whose id equals nId. Returns -1
     * when there is no match, when the array is null, or when an entry without an integer id stops
     * the scan.
     */
    private static int parseIndexByJSONArray(JSONArray templatesJSONArray, int nId) {
        try {
            if (templatesJSONArray != null) {
                for (int i = 0, nLen = templatesJSONArray.length(); i < nLen; ++i) {
                    if (templatesJSONArray.getJSONObject(i).getInt("id") == nId) {
                        return i;
                    }
                }
            }
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }
        return -1;
    }

    private static int parseAssetIndexByPath(AssetManager assetManager, String templateFilePath, int nId) {
        int nIndex = -1;
        try {
            nIndex = parseIndexByJSONArray(readAssetFile(assetManager, templateFilePath), nId);
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }
        return nIndex;
    }

    public static int parseAssetIndex(AssetManager assetManager, int nImageNum, int nId) {
        return parseAssetIndexByPath(assetManager, getTemplatesFilePath(nImageNum), nId);
    }

    public static int parseAssetIndex(AssetManager assetManager, String festival, int nId) {
        return parseAssetIndexByPath(assetManager, getTemplatesFilePath(festival), nId);
    }

    private static int parseDownloadIndexByPath(Context context, String templateFilePath, int nId) {
        int nIndex = -1;
        try {
            nIndex = parseIndexByJSONArray(readDownloadFile(context, templateFilePath), nId);
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }
        return nIndex;
    }

    public static int parseDownloadIndex(Context context, int nImageNum, int nId) {
        return parseDownloadIndexByPath(context, getTemplatesFilePath(nImageNum), nId);
    }

    public static int parseDownloadIndex(Context context, String festival, int nId) {
        return parseDownloadIndexByPath(context, getTemplatesFilePath(festival), nId);
    }

    /**
     * Position of the id in the bundled list, or, failing that, in the downloaded list. The result
     * counts within whichever list held the id, and is -1 when neither list has it.
     */
    public static int parseIndex(Context context, int nImageNum, int nId) {
        int nIndex = parseAssetIndex(context.getAssets(), nImageNum, nId);
        if (nIndex < 0) {
            nIndex = parseDownloadIndex(context, nImageNum, nId);
        }
        return nIndex;
    }

    public static int parseIndex(Context context, String festival, int nId) {
        int nIndex = parseAssetIndex(context.getAssets(), festival, nId);
        if (nIndex < 0) {
            nIndex = parseDownloadIndex(context, festival, nId);
        }
        return nIndex;
    }

    /**
     * Parsed asset id-mapping objects, one for plain templates and one for FX templates. Each is
     * loaded on first use and reused afterwards; clear() resets only the plain one.
     */
    private static JSONObject sAssetIdMappingObject;
    private static JSONObject sAssetFXIdMappingObject;

    /**
     * Loads Magazine/templates or Magazine/fx_templates from the assets as a JSON object that maps
     * id strings to the folder part used by parse(Context, int, boolean). The result is cached in
     * the matching static field. A failed or empty read caches nothing and returns null, so the
     * next call reads the file again.
     */
    public static JSONObject readAssetIdMappingFile(AssetManager assetManager, boolean useFX) {
        if (!useFX) {
            if (sAssetIdMappingObject != null) {
                return sAssetIdMappingObject;
            }
        } else {
            if (sAssetFXIdMappingObject != null) {
                return sAssetFXIdMappingObject;
            }
        }
        try {
            byte[] bData = new byte[0];
            InputStream in = assetManager.open(TOP_FOLDER + "/" + (useFX ? TEMPLATES_FX_FILE : TEMPLATES_FILE));
            // read file
            byte[] bTemData = new byte[5 * 1024];
            int nRead = in.read(bTemData);
            // Same chunked read as readFile, written out inline.
            while (nRead > 0) {
                byte[] bTemp = new byte[bData.length + nRead];
                System.arraycopy(bData, 0, bTemp, 0, bData.length);
                System.arraycopy(bTemData, 0, bTemp, bData.length, nRead);
                bData = bTemp;
                nRead = in.read(bTemData);
            }
            in.close();
            if (bData.length > 0) {
                if (useFX) {
                    sAssetFXIdMappingObject = new JSONObject(new String(bData, Charset.defaultCharset()));
                    return sAssetFXIdMappingObject;
                } else {
                    sAssetIdMappingObject = new JSONObject(new String(bData, Charset.defaultCharset()));
                    return sAssetIdMappingObject;
                }
            }
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }
        return null;
    }

    /**
     * Download-folder counterpart of the mapping read, with no caching, so every call reopens and
     * parses the file. A missing file makes openInputStream throw; that exception is logged and
     * null is returned.
     */
    public static JSONObject readDownloadIdMappingFile(Context context, boolean useFX) {
        try {
            byte[] bData = new byte[0];
            String dirPath = context.getDir(TemplateJSONParser.DOWNLOAD_TEMPLATES_FILE, Context.MODE_PRIVATE).getAbsolutePath();
            InputStream in = context.getContentResolver().openInputStream(Uri.parse("file://" + dirPath + "/" + TOP_FOLDER + "/" + (useFX ? TEMPLATES_FX_FILE : TEMPLATES_FILE)));
            // read file
            byte[] bTemData = new byte[5 * 1024];
            int nRead = in.read(bTemData);
            while (nRead > 0) {
                byte[] bTemp = new byte[bData.length + nRead];
                System.arraycopy(bData, 0, bTemp, 0, bData.length);
                System.arraycopy(bTemData, 0, bTemp, bData.length, nRead);
                bData = bTemp;
                nRead = in.read(bTemData);
            }
            in.close();
            if (bData.length > 0) {
                return new JSONObject(new String(bData, Charset.defaultCharset()));
            }
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }
        return null;
    }

    /**
     * Loads a full template by id. The asset mapping is checked first, and the downloaded mapping
     * only when the asset one lacks the id, so a bundled entry wins for an id present in both.
     * Whatever the outcome, null included, the result is stored in the single-template cache, with
     * one entry evicted first when the cache already holds TEMPLATE_CACHE_SIZE.
     */
    public static JSONObject parse(Context context, int id, boolean useFX) {
        // Only ids below 1000000 are looked up in the cache, because keys from getCacheKey start
        // at 1000000 and share the same array. An FX template is kept under -2 - id, apart from
        // the plain template with the same id and from the -1 that getCacheKey can give.
        int cacheKey = useFX ? -2 - id : id;
        if (id < 1000000) {
            JSONObject templateJSONObject = sCachedSingleTemplateSparseArray.get(cacheKey);
            if (templateJSONObject != null) {
                sCachedSingleTemplateSparseArray.remove(cacheKey);
                sCachedSingleTemplateSparseArray.append(cacheKey, templateJSONObject);
                return templateJSONObject;
            }
        }
        JSONObject templateJSONObject = null;
        try {
            // If the asset mapping can't be read, this is null and has() throws; the catch below
            // turns that into a null result.
            JSONObject templatesJSONObject = readAssetIdMappingFile(context.getAssets(), useFX);
            String sId = String.valueOf(id);
            if (templatesJSONObject.has(sId)) {
                String templateFilePath = TOP_FOLDER + "/";
                if (useFX) {
                    // FX path: Magazine/<mapped folder>/template_<id>/template.
                    templateFilePath += templatesJSONObject.getString(sId) + "/" + SINGLE_TEMPLATE_FILE_PREFIX + id + SINGLE_TEMPLATE_FILE_SUFFIX;
                } else {
                    // Plain path: the mapped value fills the templates_<n>pics slot, so id 12
                    // mapped to "3" gives Magazine/templates_3pics/template_12/template.
                    templateFilePath += TEMPLATES_DIR_PREFIX + templatesJSONObject.getString(sId) + TEMPLATES_DIR_SUFFIX + "/" + SINGLE_TEMPLATE_FILE_PREFIX + id + SINGLE_TEMPLATE_FILE_SUFFIX;
                }
                templateJSONObject = readAssetSingleFile(context.getAssets(), templateFilePath);
            } else {
                // Only ids absent from the bundled mapping reach the downloaded mapping; a null
                // mapping here also ends in the catch.
                templatesJSONObject = readDownloadIdMappingFile(context, useFX);
                if (templatesJSONObject.has(sId)) {
                    String templateFilePath = TOP_FOLDER + "/";
                    if (useFX) {
                        templateFilePath += templatesJSONObject.getString(sId) + "/" + SINGLE_TEMPLATE_FILE_PREFIX + id + SINGLE_TEMPLATE_FILE_SUFFIX;
                    } else {
                        templateFilePath += TEMPLATES_DIR_PREFIX + templatesJSONObject.getString(sId) + TEMPLATES_DIR_SUFFIX + "/" + SINGLE_TEMPLATE_FILE_PREFIX + id + SINGLE_TEMPLATE_FILE_SUFFIX;
                    }
                    templateJSONObject = readDownloadSingleFile(context, templateFilePath);
                }
            }
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }
        if (sCachedSingleTemplateSparseArray.size() == TEMPLATE_CACHE_SIZE) {
            // SparseArray keeps its keys in ascending order, so removeAt(0) drops the entry with
            // the smallest key. An FX key, -2 - id, is negative and sorts before every plain key.
            sCachedSingleTemplateSparseArray.removeAt(0);
        }
        // A null result is stored too; a later get reads it back as null, which counts as a miss
        // and loads the template again. append falls back to a sorted insert, or to a replacement
        // when the key is already held.
        sCachedSingleTemplateSparseArray.append(cacheKey, templateJSONObject);
        return templateJSONObject;
    }

    /**
     * Packs the image count and the index into one key: (3, 4, false) gives 3000004 and (3, 4,
     * true) gives 3700004. An image count of 0 lands below 1000000 and yields -1. Keys stay
     * distinct only while nIndex is below 300000 and the product doesn't overflow int.
     */
    public static int getCacheKey(int nImageNum, int nIndex, boolean useFX) {
        int cacheKey = nImageNum * 1000000 + nIndex;
        if (useFX)
            cacheKey += 700000;
        return cacheKey < 1000000 ? -1 : cacheKey;
    }

    /**
     * Loads the full template at a combined index within the photo-count list for nImageNum. When
     * nIndex is in range, the bundled entry gives the id; otherwise the downloaded list is read at
     * nIndex minus the bundled length, so with 5 bundled entries, index 6 reads download entry 1.
     * The id then names templates_<n>pics/template_<id>/template in the same source. The result
     * goes into the single-template cache under getCacheKey, even when that key is -1.
     */
    public static JSONObject parse(Context context, int nImageNum, int nIndex) {
        int cacheKey = getCacheKey(nImageNum, nIndex, false);
        JSONObject templateJSONObject = null;
        // With a key of -1 the lookup is skipped, but the loaded result is still stored under -1
        // below.
        if (cacheKey >= 0)
            templateJSONObject = sCachedSingleTemplateSparseArray.get(cacheKey);
        if (templateJSONObject != null) {
            sCachedSingleTemplateSparseArray.remove(cacheKey);
            sCachedSingleTemplateSparseArray.append(cacheKey, templateJSONObject);
        } else {
            try {
                String top = TOP_FOLDER + "/" + TEMPLATES_DIR_PREFIX + nImageNum;
                JSONArray templatesJSONArray = readAssetFile(context.getAssets(), top + TEMPLATES_FILE_SUFFIX);
                if (templatesJSONArray != null && nIndex < templatesJSONArray.length()) {
                    JSONObject templateIdObject = templatesJSONArray.getJSONObject(nIndex);
                    if (templateIdObject != null) {
                        int id = templateIdObject.getInt("id");
                        // Negative ids are skipped, leaving a null result.
                        if (id >= 0) {
                            templateJSONObject = readAssetSingleFile(context.getAssets(), top + TEMPLATES_DIR_SUFFIX + "/" + SINGLE_TEMPLATE_FILE_PREFIX + id + SINGLE_TEMPLATE_FILE_SUFFIX);
                        }
                    }
                } else {
                    // Past the bundled list, or with no bundled list, the index is rebased onto
                    // the downloaded list. If that list is missing, its length call throws and the
                    // result ends up null.
                    nIndex -= templatesJSONArray != null ? templatesJSONArray.length() : 0;
                    templatesJSONArray = readDownloadFile(context, top + TEMPLATES_FILE_SUFFIX);
                    if (nIndex < templatesJSONArray.length()) {
                        JSONObject templateIdObject = templatesJSONArray.getJSONObject(nIndex);
                        if (templateIdObject != null) {
                            int id = templateIdObject.getInt("id");
                            if (id >= 0) {
                                templateJSONObject = readDownloadSingleFile(context, top + TEMPLATES_DIR_SUFFIX + "/" + SINGLE_TEMPLATE_FILE_PREFIX + id + SINGLE_TEMPLATE_FILE_SUFFIX);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("TEST", e.toString(), e);
            }
            if (sCachedSingleTemplateSparseArray.size() == TEMPLATE_CACHE_SIZE) {
                sCachedSingleTemplateSparseArray.removeAt(0);
            }
            sCachedSingleTemplateSparseArray.append(cacheKey, templateJSONObject);
        }
        return templateJSONObject;
    }

    /**
     * Festival variant: the list and the template files come from Magazine/<festival>, and
     * nImageNum only feeds the cache key, which is built with the FX offset. A null festival falls
     * back to the photo-count overload. Because the key doesn't contain the festival name,
     * switching to a different festival empties the whole single-template cache, id-keyed entries
     * included, so one festival's entry never answers for another.
     */
    public static JSONObject parse(Context context, int nImageNum, String festival, int nIndex) {
        if (festival == null) {
            return parse(context, nImageNum, nIndex);
        }

        JSONObject templateJSONObject = null;
        if (!festival.equals(sCachedFestival)) {
            sCachedSingleTemplateSparseArray.clear();
            // Records the festival the cache now belongs to.
            sCachedFestival = festival;
        }
        int cacheKey = getCacheKey(nImageNum, nIndex, true);
        if (cacheKey >= 0)
            templateJSONObject = sCachedSingleTemplateSparseArray.get(cacheKey);
        if (templateJSONObject != null) {
            sCachedSingleTemplateSparseArray.remove(cacheKey);
            sCachedSingleTemplateSparseArray.append(cacheKey, templateJSONObject);
        } else {
            try {
                String top = TOP_FOLDER + "/" + festival;
                JSONArray templatesJSONArray = readAssetFile(context.getAssets(), top + "/" + TEMPLATES_FILE);
                if (templatesJSONArray != null && nIndex < templatesJSONArray.length()) {
                    JSONObject templateIdObject = templatesJSONArray.getJSONObject(nIndex);
                    if (templateIdObject != null) {
                        int id = templateIdObject.getInt("id");
                        if (id >= 0) {
                            // Single template path: Magazine/<festival>/template_<id>/template,
                            // with no pics segment.
                            templateJSONObject = readAssetSingleFile(context.getAssets(), top + "/" + SINGLE_TEMPLATE_FILE_PREFIX + id + SINGLE_TEMPLATE_FILE_SUFFIX);
                        }
                    }
                } else {
                    // Same rebase onto the downloaded list as the photo-count overload, and
                    // likewise a missing downloaded list ends in a null result.
                    nIndex -= templatesJSONArray != null ? templatesJSONArray.length() : 0;
                    templatesJSONArray = readDownloadFile(context, top + "/" + TEMPLATES_FILE);
                    if (nIndex < templatesJSONArray.length()) {
                        JSONObject templateIdObject = templatesJSONArray.getJSONObject(nIndex);
                        if (templateIdObject != null) {
                            int id = templateIdObject.getInt("id");
                            if (id >= 0) {
                                templateJSONObject = readDownloadSingleFile(context, top + "/" + SINGLE_TEMPLATE_FILE_PREFIX + id + SINGLE_TEMPLATE_FILE_SUFFIX);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("TEST", e.toString(), e);
            }
            if (sCachedSingleTemplateSparseArray.size() == TEMPLATE_CACHE_SIZE) {
                sCachedSingleTemplateSparseArray.removeAt(0);
            }
            sCachedSingleTemplateSparseArray.append(cacheKey, templateJSONObject);
        }
        return templateJSONObject;
    }

    /**
     * Collects every photo count that has a list folder, from the assets and from the download
     * folder, merged without duplicates and sorted ascending. A folder named templates_3pics
     * yields 3: the text between the 10-character prefix and the 4-character suffix is parsed.
     * Each matching name must hold an integer there, since only IOException from listing the
     * assets is caught here.
     */
    public static Integer[] getAllKindsNumOfPhotos(Context context) {
        ArrayList<Integer> numOfPhotosList = new ArrayList<Integer>();
        AssetManager assets = context.getAssets();
        try {
            String[] fileList = assets.list(TemplateJSONParser.TOP_FOLDER);
            for (int i = 0; i < fileList.length; ++i) {
                String name = fileList[i];
                if (name.startsWith(TemplateJSONParser.TEMPLATES_DIR_PREFIX) && name.endsWith(TEMPLATES_DIR_SUFFIX)) {
                        int numOfPhotos = Integer.parseInt(name.substring(TEMPLATES_DIR_PREFIX.length(), name.length() - TEMPLATES_DIR_SUFFIX.length()));
                        numOfPhotosList.add(numOfPhotos);
                }
            }
        } catch (IOException e) {
            Log.d("TEST", e.toString(), e);
        }

        File dir = context.getDir(DOWNLOAD_TEMPLATES_FILE, Context.MODE_PRIVATE);
        File fileDir = new File(dir.getAbsolutePath() + "/" + TOP_FOLDER);
        // File.list gives null when the folder doesn't exist yet, that is, when nothing has been
        // downloaded.
        String[] fileList = fileDir.list();
        if (fileList != null) {
            for (String name : fileList) {
                if (name.startsWith(TEMPLATES_DIR_PREFIX) && name.endsWith(TEMPLATES_DIR_SUFFIX)) {
                    int numOfPhotos = Integer.parseInt(name.substring(TEMPLATES_DIR_PREFIX.length(), name.length() - TEMPLATES_DIR_SUFFIX.length()));
                    // Counts already found in the assets are not added twice.
                    if (!numOfPhotosList.contains(numOfPhotos))
                        numOfPhotosList.add(numOfPhotos);
                }
            }
        }

        // Ascending numeric order; equal values compare as 0.
        Collections.sort(numOfPhotosList, new Comparator<Integer>() {
            public int compare(final Integer object1, final Integer object2) {
                return object1 < object2 ? -1 : (object1 > object2 ? 1 : 0);
            }
        });
        return numOfPhotosList.toArray(new Integer[numOfPhotosList.size()]);
    }

    /**
     * Builds a TemplateInfo for each list entry with a non-empty useFX string across all
     * photo-count folders, tagging bundled entries "asset" and downloaded ones "download". The
     * last constructor argument is true when the entry's festival string is non-empty. The bundled
     * list paths equal getTemplatesFilePath results, so they share the list cache with the other
     * lookups.
     */
    public static TemplateInfo[] parseAllFXTemplateIds(Context context) {
        ArrayList<TemplateInfo> templateInfoList = new ArrayList<TemplateInfo>();
        AssetManager assetManager = context.getAssets();
        try {
            String[] dirs = assetManager.list(TOP_FOLDER);
            for (int i = 0; i < dirs.length; i++) {
                if (dirs[i].startsWith(TEMPLATES_DIR_PREFIX) && dirs[i].endsWith(TEMPLATES_DIR_SUFFIX)) {
                    JSONArray templateJSONArray = readAssetFile(assetManager, TOP_FOLDER + "/" + dirs[i] + "/" + TEMPLATES_FILE);
                    // An unreadable list, or an entry lacking useFX, festival, id, imageCount or
                    // thumbnail, throws to the outer catch, which ends the whole asset scan.
                    // Entries collected so far are kept, and the download scan still runs.
                    int nCount = templateJSONArray.length();
                    for (int nIndex = 0; nIndex < nCount; nIndex++) {
                        JSONObject singleTemplateJSONObject = templateJSONArray.getJSONObject(nIndex);
                        String festivalName = singleTemplateJSONObject.getString("useFX");
                        if (festivalName != null && festivalName.length() > 0) {
                            String festival = singleTemplateJSONObject.getString("festival");
                            TemplateInfo pair = new TemplateInfo(singleTemplateJSONObject.getInt("id"),
                                    singleTemplateJSONObject.getString("useFX"), festival,
                                    singleTemplateJSONObject.getInt("imageCount"), "asset",
                                    singleTemplateJSONObject.getString("thumbnail"),
                                    (festival != null && festival.length() > 0));
                            templateInfoList.add(pair);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("TEST", e.toString(), e);
        }

        File dir = context.getDir(DOWNLOAD_TEMPLATES_FILE, Context.MODE_PRIVATE);
        File fileDir = new File(dir.getAbsolutePath() + "/" + TOP_FOLDER);
        String[] fileList = fileDir.list();
        if (fileList != null) {
            for (String name : fileList) {
                if (name.startsWith(TEMPLATES_DIR_PREFIX) && name.endsWith(TEMPLATES_DIR_SUFFIX)) {
                    JSONArray templateJSONArray = readDownloadFile(context, TOP_FOLDER + "/" + name + "/" + TEMPLATES_FILE);
                    int nCount = templateJSONArray != null ? templateJSONArray.length() : 0;
                    for (int nIndex = 0; nIndex < nCount; nIndex++) {
                        try {
                            JSONObject singleTemplateJSONObject = templateJSONArray.getJSONObject(nIndex);
                            String festivalName = singleTemplateJSONObject.getString("useFX");
                            if (festivalName != null && festivalName.length() > 0) {
                                String festival = singleTemplateJSONObject.getString("festival");
                                TemplateInfo pair = new TemplateInfo(singleTemplateJSONObject.getInt("id"),
                                        singleTemplateJSONObject.getString("useFX"), festival,
                                        singleTemplateJSONObject.getInt("imageCount"), "download",
                                        singleTemplateJSONObject.getString("thumbnail"),
                                        (festival != null && festival.length() > 0));
                                templateInfoList.add(pair);
                            }
                        } catch (Exception e) {
                            Log.d("TEST", e.toString(), e);
                            // Here a bad entry stops only the rest of its own folder; other
                            // downloaded folders are still scanned.
                            break;
                        }
                    }
                }
            }
        }

        return templateInfoList.toArray(new TemplateInfo[templateInfoList.size()]);
    }

    /**
     * Decodes an image from the assets when resType is "asset", or from the download folder when
     * it is "download", matching the tags set by parseAllFXTemplateIds. The image is then passed
     * to Utils.getScaledBitmap with the target size. Any other tag, a missing download file or a
     * failed open leaves bitmap null before that call, and decodeStream also gives null for data
     * it can't decode.
     */
    public static Bitmap createBitmapByPath(Context context, String path, String resType, int targetWidth, int targetHeight) {
        InputStream in = null;
        Bitmap bitmap = null;
        if ("asset".equals(resType)) {
            try {
                in = context.getAssets().open(path);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                Log.d("TEST", e.toString(), e);
            }
        } else if ("download".equals(resType)) {
            try {
                String dirPath = context.getDir(DOWNLOAD_TEMPLATES_FILE, Context.MODE_PRIVATE).getAbsolutePath();
                File f = new File(dirPath + "/" + path);
                if (f.exists()) {
                    in = context.getContentResolver().openInputStream(Uri.parse("file://" + dirPath + "/" + path));
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } catch (Exception e) {
                Log.d("TEST", e.toString(), e);
            }
        }
        return Utils.getScaledBitmap(bitmap, targetWidth, targetHeight, true);
    }

    /**
     * Empties the full-template cache and the list cache and forgets the parsed plain id mapping,
     * so later calls read those files again. sCachedFestival is kept, so the next festival parse
     * only clears when the festival differs.
     */
    public static void clear() {
        sCachedSingleTemplateSparseArray.clear();
        sCachedTemplatesSparseArray.evictAll();
        sAssetIdMappingObject = null;
    }
}
