/*
 * Data holder for one sticker, with public fields for its title, categories, resource type, image
 * paths, background color and content item. The id is private and set only in the constructor. It
 * is readable only through getStickerId.
 */
package com.teltario.collage.stickerpicker;

import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;

public class StickerInfo implements ComparableStickerInfo {
    public String title;
    public ArrayList<Integer> category;
    public String resType;
    public String thumbnailPath;
    public String preview;
    public String path;
    public int backgroundColor;
    public ContentDataItem contentDataItem;
    private String id;

    public StickerInfo(String id, String title, ArrayList<Integer> category, String resType, String thumbnailPath,
            String preview, String path, ContentDataItem contentDataItem, int backgroundColor) {
        this.id = id;
        this.title = title;
        // The category list is stored by reference, so later changes to the caller's list show up
        // here.
        this.category = category;
        this.resType = resType;
        this.thumbnailPath = thumbnailPath;
        this.preview = preview;
        this.path = path;
        this.contentDataItem = contentDataItem;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public String getStickerId() {
        return this.id;
    }
}
