package com.teltario.lite.facebook.data;

import com.teltario.lite.facebook.snsdata.SNSPhoto;

import java.util.Date;

/** A Facebook album; its cover first holds only the cover's media id until the cover is fetched. */
public class Album {
    private String albumId = "";
    private String albumName = "";
    private int albumPhotoCount;
    private SNSPhoto cover;
    private Date createdTime;

    public Album() {
    }

    /** The album of the photos a user is tagged in, named by the user's id. */
    public Album(String uid) {
        albumId = uid;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setAlbumPhotoCount(int albumPhotoCount) {
        this.albumPhotoCount = albumPhotoCount;
    }

    public SNSPhoto getCover() {
        return cover;
    }

    public void setCover(SNSPhoto cover) {
        this.cover = cover;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }
}
