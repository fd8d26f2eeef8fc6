package com.teltario.lite.facebook.snsdata;

/** A photo of a social network: its media id and the album it belongs to. */
public class SNSPhoto {
    private String mediaId = "";
    private String albumId = "";

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }
}
