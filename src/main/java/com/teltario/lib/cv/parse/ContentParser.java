/*
 * Reads encrypted JSON content files from app storage and turns them into model objects with Gson.
 * Each file is decrypted with CVCryptoManager.decryptNonNative and then parsed. The index path
 * comes from CVUtils, while data sets and banners come from per-set folders under the files
 * directory, grouped by data type. Three finders choose which JSON to read in each set folder: the
 * locale match with a default fallback, every default file, or the default of sets with no locale
 * match. Full parsing then gives each item and banner its type, server URL and local paths. The
 * one instance keeps the context and server from the first get() until releae() drops it.
 */
package com.teltario.lib.cv.parse;

import android.content.Context;
import android.text.TextUtils;

import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.crypto.CVCryptoManager;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentDataSet;
import com.teltario.lib.cv.parse.model.ContentSet;
import com.teltario.lib.cv.parse.model.ContentSetIndex;
import com.teltario.lib.cv.parse.model.ContentSetType;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ContentParser {
    private static final String TAG = ContentParser.class.getSimpleName();

    /**
     * Holds the instance until releae(). While it is set, get() ignores its arguments.
     */
    private volatile static ContentParser mContentParser;
    private Context mContext;
    private ContentVendor.ServerDispatcher mServer;

    private ContentParser(Context context, ContentVendor.ServerDispatcher server) {
        mContext = context;
        mServer = server;
    }

    public static synchronized ContentParser get(Context context, ContentVendor.ServerDispatcher server) {
        if (mContentParser == null) {
            mContentParser = new ContentParser(context, server);
        }
        return mContentParser;
    }

    public ContentSetIndex getIndex() {
        String indexPath = CVUtils.getIndexPath(mContext, mServer);
        return getIndexByPath(indexPath);
    }

    /**
     * Returns null when the file is missing, decrypts to an empty string, or fails to decrypt or
     * parse. Every exception is caught and printed here, so callers only ever see null.
     */
    private ContentSetIndex getIndexByPath(String indexPath) {
        LogUtils.d(TAG, "Parse json index path = " + indexPath);
        Gson gson = new Gson();
        ContentSetIndex index = null;

        File indexFile = new File(indexPath);
        if (!indexFile.exists()) {
            LogUtils.w(TAG, "Index json is not exist.");
            return index;
        }

        try {
            CVCryptoManager cm = new CVCryptoManager();
            String indexString = cm.decryptNonNative(mContext, indexPath);
            if(TextUtils.isEmpty(indexString)){
                LogUtils.e(TAG, "#Index is empty..");
            } else {
                index = gson.fromJson(indexString, ContentSetIndex.class);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return index;
    }

    /**
     * Parses JSON text that is already decrypted, with no file or decryption step. Any parse
     * failure gives null.
     */
    public ContentSetIndex getIndexByString(String indexString) {
        Gson gson = new Gson();
        ContentSetIndex index = null;
        try {
            index = gson.fromJson(indexString, ContentSetIndex.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return index;
    }

    public ContentDataSet getDataSet(String setPath) {
        return parseDataSet(new File(setPath));
    }

    public ContentDataSet getDataSet(File setFile) {
        return parseDataSet(setFile);
    }

    /**
     * Fully parses one JSON per set folder, chosen by the current locale. Sets that fail to parse
     * are left out, so the list can be shorter than the number of set folders.
     */
    public ArrayList<ContentDataSet> getDataSets(String dataType) {
        ArrayList<File> setFiles = findSetFilesByLocale(dataType);
        ArrayList<ContentDataSet> dataSets = new ArrayList<>();
        for (File file : setFiles) {
            ContentDataSet set = parseDataSet(file);
            if (set != null) {
                dataSets.add(set);
            }
        }
        return dataSets;
    }

    /**
     * Reads every default JSON in each set folder and parses it without the wiring that
     * parseDataSet adds. Items therefore have no type, server URL, paths or raw JSON.
     */
    public ArrayList<ContentDataSet> getDataSetLite(String dataType) {
        ArrayList<ContentDataSet> dataSets = new ArrayList<>();
        ArrayList<File> setFiles = findSetFilesByDefault(dataType);
        for (File file : setFiles) {
            ContentDataSet set = parseDataSetLite(file);
            if (set != null) {
                dataSets.add(set);
            }
        }
        return dataSets;
    }

    /**
     * Returns, in lite form, only sets whose folder has a default JSON but no file matching the
     * current locale. As with getDataSetLite, nothing is wired.
     */
    public ArrayList<ContentDataSet> getDataSetLostLocale(String dataType) {
        ArrayList<ContentDataSet> dataSets = new ArrayList<>();
        ArrayList<File> setFileLostLocales = findSetFilesLostLoclae(dataType);

        for (File file : setFileLostLocales) {
            ContentDataSet set = parseDataSetLite(file);
            if (set != null) {
                dataSets.add(set);
            }
        }
        return dataSets;
    }

    /**
     * Expects the layout files directory / dataType / one folder per set / JSON files. Plain files
     * directly under the type folder are skipped.
     */
    private ArrayList<File> findSetFilesByLocale(String dataType) {
        String locale = CVUtils.getLocale();
        File typeFolder = new File(CVUtils.getFilePath(mContext) + "/" + dataType);
        LogUtils.d(TAG, "Find out type set with folder:" + typeFolder);
        if (typeFolder == null || !typeFolder.exists()) {
            LogUtils.w(TAG, "Folder is not exist or it's path incorrect.");
            return new ArrayList<File>();
        }

        ArrayList<File> files = new ArrayList<File>();
        File[] setIdFolders = typeFolder.listFiles();
        for (File setIdFolder : setIdFolders) {
            if (setIdFolder.isDirectory()) {
                boolean isLocaleFind = false;
                File[] jsons = setIdFolder.listFiles();
                // Stops at the first locale match, so at most one locale JSON is taken per set
                // even if several match.
                for (File json : jsons) {
                    if (CVUtils.isLocaleJSONFile(json, locale)) {
                        LogUtils.d(TAG, "JSON is find by " + locale);
                        files.add(json);
                        isLocaleFind = true;
                        break;
                    }
                }

                // Falls back to a file named exactly default.json. A set with neither file is
                // logged and left out.
                if (!isLocaleFind) {
                    LogUtils.d(TAG, "JSON is not find by " + locale);
                    File defaultJSON = new File(setIdFolder.getAbsolutePath() + "/default.json");
                    if (defaultJSON.exists())
                        files.add(defaultJSON);
                    else
                        LogUtils.e(TAG, "Default JSON not found at set:" + setIdFolder.getName());
                }
            }
        }
        return files;
    }

    private ArrayList<File> findSetFilesByDefault(String dataType) {
        File typeFolder = new File(CVUtils.getFilePath(mContext) + "/" + dataType);
        LogUtils.d(TAG, "typeFolder=" + typeFolder);
        if (typeFolder == null || !typeFolder.exists()) {
            LogUtils.w(TAG, "Find set with type is fail cause by folder is null, incorrect or not exist.");
            return new ArrayList<File>();
        }

        ArrayList<File> files = new ArrayList<File>();
        File[] setIdFolders = typeFolder.listFiles();
        for (File setIdFolder : setIdFolders) {
            if (setIdFolder.isDirectory()) {

                File[] jsons = setIdFolder.listFiles();
                // Unlike the locale finder, this keeps scanning, so a folder holding several files
                // that CVUtils counts as default adds each of them.
                for (File json : jsons) {
                    if (CVUtils.isDefaultJSONFile(json)) {
                        files.add(json);
                    }
                }

            }
        }
        return files;
    }

    private ArrayList<File> findSetFilesLostLoclae(String dataType) {
        File typeFolder = new File(CVUtils.getFilePath(mContext) + "/" + dataType);
        LogUtils.d(TAG, "typeFolder=" + typeFolder);
        if (typeFolder == null || !typeFolder.exists()) {
            LogUtils.w(TAG, "Find set with type is fail cause by folder is null, incorrect or not exist.");
            return new ArrayList<File>();
        }

        String locale = CVUtils.getLocale();
        ArrayList<File> files = new ArrayList<File>();
        File[] setIdFolders = typeFolder.listFiles();
        for (File setIdFolder : setIdFolders) {
            if (setIdFolder.isDirectory()) {

                // need2Download keeps the last default file seen. It is used only when the whole
                // folder was scanned without a locale match.
                boolean isNoLocale = true;
                File need2Download = null;
                File[] jsons = setIdFolder.listFiles();
                for (File json : jsons) {
                    if (CVUtils.isDefaultJSONFile(json)) {
                        need2Download = json.getAbsoluteFile();
                    }
                    // Breaking on a locale match ends the scan, and the set is excluded whether
                    // its default came before or after that match. For example, a folder with a
                    // default file and a locale file gives nothing, while a folder with only a
                    // default file gives that file.
                    if (CVUtils.isLocaleJSONFile(json, locale)) {
                        isNoLocale = false;
                        break;
                    }
                }

                if (isNoLocale && need2Download != null) {
                    files.add(need2Download);
                }

            }
        }
        return files;
    }

    private ContentDataSet parseDataSet(File file) {
        ContentDataSet set = null;
        if (file != null && file.exists()) {
            LogUtils.d(TAG, "Parse set json path = " + file.toString());
            Gson gson = new Gson();
            try {
                CVCryptoManager cm = new CVCryptoManager();
                String setString = cm.decryptNonNative(mContext, file.getAbsolutePath());

                // An empty decryption result deletes the source file, so later scans no longer
                // find that set.
                if(TextUtils.isEmpty(setString)) {
                    LogUtils.e(TAG, "# Decrypt set fail..");
                    file.delete();
                } else {
                    set = gson.fromJson(setString, ContentDataSet.class);
                }

                if (set == null) {
                    LogUtils.w(TAG, "JSON data set is null or empty.");
                } else {
                    // Runs only on a set that parsed. If it throws, the catch blocks below still
                    // return the set: items before the failing index are wired, and the rest stay
                    // as Gson built them.
                    wrapPathAndJSON(set, file);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            LogUtils.w(TAG, "Parse set json file is null or not exist.");
        }
        return set;
    }

    private ContentDataSet parseDataSetLite(File file) {
        // Callers pass only files just returned by folder listing. Unlike parseDataSet, this keeps
        // the file when decryption gives nothing, and returns null.
        LogUtils.d(TAG, "Parse set json path = " + file.toString());
        ContentDataSet set = null;
        Gson gson = new Gson();
        try {
            CVCryptoManager cm = new CVCryptoManager();
            String setString = cm.decryptNonNative(mContext, file.getAbsolutePath());
            if(TextUtils.isEmpty(setString)) {
                LogUtils.e(TAG, "#Decrypt set fail..");
            } else {
                set = gson.fromJson(setString, ContentDataSet.class);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return set;
    }

    private void wrapPathAndJSON(ContentDataSet set, File path)
            throws JsonIOException, JsonSyntaxException, FileNotFoundException {
        LogUtils.d(TAG, "Wrap item by path & json.");
        ArrayList<ContentDataItem> items = set.getItems();
        if (items != null) {
            CVCryptoManager cm = new CVCryptoManager();
            // The file is decrypted a second time to read it as a raw JsonObject, so each item can
            // keep its own untyped JSON next to the fields Gson mapped.
            String decryotData = cm.decryptNonNative(mContext, path.getAbsolutePath());

            if(TextUtils.isEmpty(decryotData)){
                LogUtils.e(TAG, "#Decrypt set fail..");
                items = new ArrayList<>();
                return;
            }

            JsonParser parser = new JsonParser();
            JsonElement data = parser.parse(decryotData);
            if (data != null && !data.isJsonNull()) {
                JsonObject object = data.getAsJsonObject();
                if (object != null) {
                    String cache = CVUtils.getCachePath(mContext);
                    String file = CVUtils.getFilePath(mContext);
                    String type = set.getType();
                    String setID = set.getID();
                    // Items are matched to the data array by position: item i gets element i. If
                    // the array is missing or shorter than the item list, the exception stops the
                    // loop and reaches parseDataSet's catch, leaving later items unwired.
                    JsonArray array = object.getAsJsonArray("data");
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setType(set.getType());
                        // With no server dispatcher, as after releae(), items still get their type
                        // and JSON but no server URL or local paths.
                        if(mServer != null) {
                            items.get(i).setServerUrlAndLocalPath(mServer.getServiceUrl(), cache, file, type, setID);
                        }
                        items.get(i).setJSON(array.get(i).getAsJsonObject());
                    }
                } else {
                    LogUtils.e(TAG, "JSON object is null.");
                    items = new ArrayList<>();
                }
            } else {
                LogUtils.e(TAG, "JSON data is null.");
                items = new ArrayList<>();
            }
        } else {
            LogUtils.e(TAG, "Items is null.");
            items = new ArrayList<>();
        }


        // Banners are wired after the items, so the early return on empty decryption, or an
        // exception in the item loop, leaves them unwired. Each banner gets the set's type, a
        // sample path under the cache directory and, when a server is set, its URL.
        ArrayList<ContentDataBanner> banners = set.getBanners();
        if (banners != null) {
            for (ContentDataBanner banner : banners) {
                String cache = CVUtils.getCachePath(mContext);
                banner.setType(set.getType());
                banner.setSampleLocalPath(cache, set.getType());
                if(mServer != null) {
                    banner.setServerUrl(mServer.getServiceUrl());
                }
            }
        } else {
            banners = new ArrayList<ContentDataBanner>();
        }

    }

    /**
     * Returns an empty list for a null index or for a data type the index does not contain.
     * Otherwise the list comes straight from that type's entry in the index.
     */
    public ArrayList<ContentSet> getSetsFromIndex(ContentSetIndex index, String dataType) {
        if (index == null) {
            LogUtils.e(TAG, "Index is null.");
            return new ArrayList<ContentSet>();
        }

        ContentSetType type = index.getContentType(dataType);
        if (type == null) {
            LogUtils.e(TAG, "Type is null.");
            return new ArrayList<ContentSet>();
        }
        return type.getSets();
    }

    /**
     * Chooses files the same way as getDataSets (locale first, default.json as fallback) but reads
     * only the banners. They are wired with the type argument, not each set's own type.
     */
    public ArrayList<ContentDataBanner> getBanner(String type) {
        ArrayList<ContentDataBanner> banners = new ArrayList<>();

        ArrayList<File> setFiles = findSetFilesByLocale(type);
        for (File file : setFiles) {
            ArrayList<ContentDataBanner> bs = parseBannerLite(file);
            if (bs != null) {
                banners.addAll(bs);
            }
        }

        for (ContentDataBanner banner : banners) {
            String cache = CVUtils.getCachePath(mContext);
            banner.setType(type);
            banner.setSampleLocalPath(cache, type);
            if(mServer != null) {
                banner.setServerUrl(mServer.getServiceUrl());
            }
        }
        return banners;
    }

    /**
     * Returns null when the file is missing, cannot be decrypted or parsed, or getBanners()
     * returns null, and getBanner skips those nulls. An empty decryption also deletes the file, as
     * in parseDataSet.
     */
    private ArrayList<ContentDataBanner> parseBannerLite(File file) {
        ArrayList<ContentDataBanner> list = null;
        if (file != null && file.exists()) {
            LogUtils.d(TAG, "Parse banner json path = " + file.toString());
            ContentDataSet set = null;
            Gson gson = new Gson();
            try {
                CVCryptoManager cm = new CVCryptoManager();
                String setString = cm.decryptNonNative(mContext, file.getAbsolutePath());

                if(TextUtils.isEmpty(setString)) {
                    LogUtils.e(TAG, "# Decrypt set fail..");
                    file.delete();
                } else {
                    set = gson.fromJson(setString, ContentDataSet.class);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (set == null)
                LogUtils.w(TAG, "JSON data set is null or empty.");
            else
                list = set.getBanners();
        } else {
            LogUtils.w(TAG, "Parse banner file is null or not exist.");
        }
        return list;
    }

    /**
     * Clears the singleton, so the next get() builds a new parser from its arguments. This
     * instance can still be used but has lost its server, so wrapPathAndJSON and getBanner skip
     * server URLs and paths.
     */
    public void releae() {
        mContentParser = null;
        mServer = null;
    }
}
