// Stand-in for the Facebook Android SDK 4.x (com.facebook.login.LoginManager). Sign-in is a service
// this build can't reach: every login answers the registered callback with an error, "not signed in".
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        answerNotSignedIn();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        answerNotSignedIn();
    }

    private void answerNotSignedIn() {
        if (callback != null) {
            callback.onError(new FacebookException("Not signed in: Facebook login is not available"));
        }
    }
}
