package com.teltario.lite.facebook.paser;

import com.teltario.lite.facebook.data.Album;
import com.teltario.lite.facebook.data.Photo;
import com.teltario.lite.facebook.data.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns Graph API answers into Album, Photo and User objects. Times come as
 * "2015-03-01T10:20:30+0000".
 */
public class JacksonParserWithGraphApi {

    /** The "id" of a post or upload answer, "" when there is none. */
    public String getKeyValue(JSONObject object) {
        return object.optString("id", "");
    }

    /** Albums with their cover's media id only; fetch the cover with getCover. */
    public List<Album> getAlbums(JSONArray array) throws JSONException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        List<Album> albums = new ArrayList<Album>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Album album = new Album();
            album.setAlbumId(o.getString("id"));
            album.setAlbumName(o.optString("name"));
            album.setAlbumPhotoCount(o.optInt("count"));
            if (o.has("created_time")) {
                album.setCreatedTime(format.parse(o.getString("created_time")));
            }
            Object cover = o.opt("cover_photo");
            if (cover != null) {
                Photo photo = new Photo();
                photo.setMediaId(cover instanceof JSONObject ? ((JSONObject) cover).getString("id") : cover.toString());
                photo.setAlbumId(album.getAlbumId());
                album.setCover(photo);
            }
            albums.add(album);
        }
        return albums;
    }

    public Photo getCover(JSONObject object) throws JSONException {
        return getPhotoDetail(object);
    }

    /** One photo: id, its album's id when given, the "picture" thumbnail and the "source" image. */
    public Photo getPhotoDetail(JSONObject object) throws JSONException {
        Photo photo = new Photo();
        photo.setMediaId(object.getString("id"));
        JSONObject album = object.optJSONObject("album");
        if (album != null) {
            photo.setAlbumId(album.optString("id"));
        }
        photo.setThumbnailUrl(object.optString("picture"));
        photo.setSourceUrl(object.optString("source"));
        return photo;
    }

    /**
     * Photos of a list; inAlbum tells that they come from one album's listing, whose photos may
     * leave out their album. Others (tagged photos) get their album set by the caller.
     */
    public List<Photo> getPhotoDetail(JSONArray array, boolean inAlbum) throws JSONException {
        List<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < array.length(); i++) {
            Photo photo = getPhotoDetail(array.getJSONObject(i));
            if (!inAlbum) {
                photo.setAlbumId("");
            }
            photos.add(photo);
        }
        return photos;
    }

    public User getUser(JSONObject object) throws JSONException {
        User user = new User();
        user.setUserId(object.getString("id"));
        user.setUserName(object.optString("name"));
        return user;
    }
}
