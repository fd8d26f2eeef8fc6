package com.teltario.lite.facebook;

import android.content.Intent;

import com.teltario.lite.facebook.data.Album;
import com.teltario.lite.facebook.data.Photo;

import java.util.List;

/**
 * Callbacks of the Facebook calls. lastCallAPI is the action being resumed (0 for a plain login);
 * error is one of the CloudStateCode.ERROR codes.
 */
public class Listener {

    public interface LoginListener {
        void onLoginSuccess(int lastCallAPI);

        void onLoginFail(int lastCallAPI, int error, String msg);
    }

    /** Receives the intent of the screen that continues the action after login. */
    public interface LoginCallback {
        void onLoginSuccessCallback(Intent intent);
    }

    /** albums is null when errorMsg is set. */
    public interface GetAlbumsListener extends LoginListener {
        void onResult(List<Album> albums, String errorMsg);
    }

    /** photos is null when errorMsg is set. */
    public interface GetPhotosListener extends LoginListener {
        void onResult(List<Photo> photos, String errorMsg);
    }

    public interface PicturePostListener extends LoginListener {
        void onPostPicture(String title, String message, String mediaId);
    }

    public interface VideoPostListener extends LoginListener {
        void onPostVideo(String title, String message, String mediaId);
    }
}
