package com.teltario.lite.facebook.data;

import com.teltario.lite.facebook.snsdata.SNSPhoto;

/** A Facebook photo: thumbnail and full-size urls besides the ids. */
public class Photo extends SNSPhoto {
    private String thumbnailUrl;
    private String sourceUrl;

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }
}
