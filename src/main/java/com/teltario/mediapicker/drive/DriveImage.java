package com.teltario.mediapicker.drive;

/** One image file of Google Drive: its file id, Drive's thumbnail and its download url. */
public class DriveImage {
    private final String id;
    private final String thumbnailUrl;
    private final String sourceUrl;

    public DriveImage(String id, String thumbnailUrl) {
        this.id = id;
        this.thumbnailUrl = thumbnailUrl;
        this.sourceUrl = "https://docs.google.com/uc?export=download&id=" + id;
    }

    public String getId() {
        return id;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }
}
