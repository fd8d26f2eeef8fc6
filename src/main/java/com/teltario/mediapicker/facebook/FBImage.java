package com.teltario.mediapicker.facebook;

import java.io.Serializable;

/** One photo of a Facebook album: its id, the smallest image as thumbnail, the full source. */
public class FBImage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String thumbnailUrl;
    private final String sourceUrl;

    public FBImage(String id, String thumbnailUrl, String sourceUrl) {
        this.id = id;
        this.thumbnailUrl = thumbnailUrl;
        this.sourceUrl = sourceUrl;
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
