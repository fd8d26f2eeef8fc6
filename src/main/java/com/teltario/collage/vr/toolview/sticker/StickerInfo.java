/*
 * Describes one sticker pack, built from one of three sources: the DIY collection, a downloaded
 * content item, or a JSON object. The resType field (0 asset, 1 download, 2 DIY) decides how
 * getImageCount counts images and how the sticker adapters load thumbnails and images. A
 * downloaded pack gets its image list by recursively scanning its folder into a sorted path list.
 * A DIY pack takes its list from StickerDIYUtils in reversed order. getFilePaths returns the field
 * itself, so callers that remove entries also change the count a DIY pack reports.
 */
package com.teltario.collage.vr.toolview.sticker;

import android.content.Context;
import android.graphics.Color;

import com.teltario.collage.R;
import com.teltario.collage.stickerdiy.StickerDIYUtils;
import com.teltario.collage.stickerpicker.ComparableStickerInfo;
import com.teltario.collage.util.Utils;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerInfo implements ComparableStickerInfo{
    private String id = "";
    private String name = "";
    private ArrayList<Integer> categories = new ArrayList<>();
    // 0: asset, 1: download, 2: DIY
    private int resType = 0;
    private String thumbnailPath = "";
    private String path = "";
    private int backColor = 0;
    private int imageCount = 0;
    private ArrayList<String> filePaths = new ArrayList<>();

    /**
     * DIY pack: resType 2 with a fixed "diy" id, name and thumbnail marker. imageCount is set once
     * here, but getImageCount for DIY reads the live list size instead.
     */
    public StickerInfo(Context context) {
        this.resType = 2;
        this.id = "diy";
        this.name = "diy";
        this.thumbnailPath = "diy";
        this.path = Utils.getStickerDIYPath(context);
        this.filePaths = StickerDIYUtils.getRemainingList(context);
        // reverse order
        Collections.reverse(filePaths);
        this.imageCount = filePaths.size();
        this.backColor = context.getResources().getColor(R.color.sticker_back_color);
    }

    /**
     * Downloaded pack: resType 1, with image files found by scanning the item's folder.
     */
    public StickerInfo(Context context, ContentDataItem item) {
        this.id = item.getID();
        this.name = item.getName();
        this.categories = item.getCategory();
        this.resType = 1;
        this.thumbnailPath = item.getThumbnail().getLocalPath();
        this.path = item.getFileFolder();
        this.filePaths = scanDownloadFolder(path);
        this.imageCount = filePaths.size();
        // Only the RGB of the item's "bgcolor" is kept; alpha comes from the sticker_back_color
        // resource. For example, "#FF0000" with a resource alpha of 0x80 gives 0x80FF0000. A
        // string that Color.parseColor cannot read throws IllegalArgumentException out of this
        // constructor.
        JsonElement bgColorElement = item.getJSON().get("bgcolor");
        if(bgColorElement != null && !bgColorElement.isJsonNull()) {
            String color = bgColorElement.getAsString();
            int inputBackColor = Color.parseColor(color);
            int r = Color.red(inputBackColor);
            int g = Color.green(inputBackColor);
            int b = Color.blue(inputBackColor);
            int a = Color.alpha(context.getResources().getColor(R.color.sticker_back_color));

            this.backColor = Color.argb(a, r, g, b);
        } else {
            this.backColor = context.getResources().getColor(R.color.sticker_back_color);
        }
    }

    /**
     * JSON-described pack: resType stays 0 (asset), and categories and filePaths stay empty. If a
     * key is missing, the JSONException is caught and the later fields keep their defaults,
     * including backColor 0 when the failure comes before the color is read.
     */
    public StickerInfo(Context context, JSONObject jObj) {
        try {
            this.id = jObj.getString("id");
            this.name = jObj.getString("name");
            this.thumbnailPath = jObj.getString("thumbnail");
            this.path = jObj.getString("path");
            this.imageCount = jObj.getInt("imageCount");
            this.backColor = context.getResources().getColor(R.color.sticker_back_color);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public int getResType() {
        return resType;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getPath() {
        return path;
    }

    public int getBackColor() {
        return backColor;
    }

    /**
     * Counting depends on the type. DIY uses the current list size, so deletions show at once. A
     * download rescans its folder on every call. An asset uses the stored imageCount.
     */
    public int getImageCount() {
        int count;
        if(resType == 2) {
            count = filePaths.size();
        } else if(resType == 1) {
            // The rescan replaces filePaths with a new list, so a list obtained earlier from
            // getFilePaths is no longer the one this object holds.
            filePaths = scanDownloadFolder(path);
            imageCount = filePaths.size();
            count = imageCount;
        } else {
            count = imageCount;
        }
        return count;
    }

    public ArrayList<String> getFilePaths() {
        return filePaths;
    }

    @Override
    public String getStickerId() {
        return getId();
    }

    @Override
    public String toString() {
        // Builds a JSON string for logging, keyed by the simple class name plus the fields.
        // imageCount and filePaths are left out, and any resType other than 0 or 1 prints as
        // "DIY".
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(StickerInfo.class.getSimpleName(), super.toString());
            jObj.put("id", id);
            jObj.put("name", name);
            JSONArray jArray = new JSONArray();
            for (Integer category : categories) {
                jArray.put(category);
            }
            jObj.put("categories", jArray);
            jObj.put("resType", resType == 0 ? "ASSET" : resType == 1 ? "DOWNLOAD" : "DIY");
            jObj.put("thumbnailPath", thumbnailPath);
            jObj.put("path", path);
            jObj.put("backColor", backColor);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return jObj.toString();
    }

    /**
     * Walks the folder depth-first, adding each subdirectory's files to the same list. A missing
     * folder or a null listing gives an empty list.
     */
    private ArrayList<String> scanDownloadFolder(String path) {
        ArrayList<String> retval = new ArrayList<>();
        File dir = new File(path);
        if (dir.exists()) {
            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file.isDirectory()) {
                        retval.addAll(scanDownloadFolder(file.getPath()));
                    } else {
                        retval.add(file.getPath());
                    }
                }
            }
            // Sorts by full path string, so files in a subfolder are ordered by their folder name
            // along with the others; for example, "a/x.png" comes before "b.png".
            if (retval.size() > 1) {
                Collections.sort(retval);
            }
        }
        return retval;
    }
}
