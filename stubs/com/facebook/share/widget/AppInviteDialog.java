// Stand-in for the Facebook Android SDK 4.x (com.facebook.share.widget.AppInviteDialog). Invites need
// a signed-in Facebook user, which this build never has: show() answers the callback with an error.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static final int DEFAULT_REQUEST_CODE = 0xface + 5;

    private FacebookCallback<Result> callback;

    public AppInviteDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(AppInviteContent content) {
        if (callback != null) {
            callback.onError(new FacebookException("Not signed in: cannot invite to " + content.getApplinkUrl()));
        }
    }

    public static final class Result {
    }
}
