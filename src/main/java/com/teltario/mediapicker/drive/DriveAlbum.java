/*
 * Holds one Drive folder's id, name and images. Callers fill the album by adding to the list
 * getImages returns, since it hands out the live list.
 */
package com.teltario.mediapicker.drive;

import java.util.ArrayList;

/** The images of one Drive folder; the first image is the cover. */
public class DriveAlbum {
    private final String id;
    private final String name;
    private final ArrayList<DriveImage> images = new ArrayList<DriveImage>();

    public DriveAlbum(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<DriveImage> getImages() {
        return images;
    }

    public int getCount() {
        return images.size();
    }

    /**
     * Null when the album has no images.
     */
    public String getCoverPhotoUrl() {
        return images.isEmpty() ? null : images.get(0).getThumbnailUrl();
    }
}
