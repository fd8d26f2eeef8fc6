package com.teltario.lite.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.ui.FBSimpleLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private int failure;

    private final LoginListener listener = new LoginListener() {
        @Override
        public void onLoginSuccess(int lastCallAPI) {
            failure = -1;
        }

        @Override
        public void onLoginFail(int lastCallAPI, int error, String msg) {
            failure = error;
        }
    };

    @Test
    public void signInWithoutTheFacebookAppFailsAndAsksToInstallIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Facebook facebook = new Facebook(activity, "app-id");

        facebook.login(listener, "Collage");

        assertFalse(facebook.isLogin(""));
        assertEquals(CloudStateCode.ERROR.LOGIN_FAIL, failure);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.install_fb_app), shadowOf(dialog).getMessage());
    }

    @Test
    public void theSdkLoginScreenReportsTheRefusedSignInWhenItCloses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        new Facebook(activity, "app-id").loginWithSDK(listener, "Collage");
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(FBSimpleLoginActivity.class.getName(), login.getComponent().getClassName());

        ActivityController<FBSimpleLoginActivity> controller = Robolectric.buildActivity(FBSimpleLoginActivity.class, login).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_again_later), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.destroy();

        assertEquals(CloudStateCode.ERROR.LOGIN_FAIL, failure);
    }
}
