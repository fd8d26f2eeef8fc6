package com.teltario.lite.facebook.api;

import android.os.Bundle;

/** The Graph API calls FacebookGraphApi makes: the path for an id and the fields asked for. */
public enum GRAPH_METHOD {
    ALBUMS("/%s/albums", "id,name,count,cover_photo,created_time"),
    ALBUM_COVER("/%s", "id,album,picture,source"),
    PHOTOS("/%s/photos", "id,album,picture,source"),
    TAGGEDPHOTOS("/%s/photos", "id,album,picture,source"),
    USER("/%s", "id,name");

    private final String path;
    private final String fields;

    GRAPH_METHOD(String path, String fields) {
        this.path = path;
        this.fields = fields;
    }

    public String getPath(String id) {
        return String.format(path, id);
    }

    /** Tagged photos are the user's photos of type "tagged"; the others list up to 100 items. */
    public Bundle getParams() {
        Bundle params = new Bundle();
        params.putString("fields", fields);
        if (this == TAGGEDPHOTOS) {
            params.putString("type", "tagged");
        } else if (this == ALBUMS || this == PHOTOS) {
            params.putString("limit", "100");
        }
        return params;
    }
}
