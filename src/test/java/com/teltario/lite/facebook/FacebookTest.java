/*
 * Exercises the Facebook client's failure paths under Robolectric, where no Facebook app is
 * installed and no one is signed in. One LoginListener is shared by the tests and records the
 * latest outcome in failure, so each test drives a login and then reads that field. The tests
 * cover three cases. App-based login fails at once and shows an install prompt. The SDK login
 * screen shows a dialog, finishes, and reports the failure. A picture post fails on background
 * threads and leaves an upload-failed notification.
 */
package com.teltario.lite.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.ui.FBSimpleLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Holds the latest outcome: 0 before any callback, -1 after a success, and otherwise the error
     * code passed to onLoginFail.
     */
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

        // The failure is asserted without idling the looper, so login must report it and show the
        // dialog before it returns.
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
        // loginWithSDK does not log in itself; it starts FBSimpleLoginActivity, and the intent is
        // captured so that screen can be built from it.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(FBSimpleLoginActivity.class.getName(), login.getComponent().getClassName());

        // The refusal dialog appears during setup, which runs create, start and resume.
        ActivityController<FBSimpleLoginActivity> controller = Robolectric.buildActivity(FBSimpleLoginActivity.class, login).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_again_later), shadowOf(dialog).getMessage());
        // The positive button makes the screen finish, and idling the looper lets the posted
        // finish run before isFinishing is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.destroy();

        // The failure is checked only after destroy, because the screen reports it to the listener
        // when it closes.
        assertEquals(CloudStateCode.ERROR.LOGIN_FAIL, failure);
    }

    @Test
    public void aFailedPictureUploadLeavesTheFailureNotificationShown() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Facebook facebook = new Facebook(activity, "app-id");
        // A real 8x8 PNG in the cache directory gives the upload path a readable image file.
        File picture = new File(activity.getCacheDir(), "post.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The post screen's callback, as PostPictureActivity calls it; not signed in, the upload fails.
        facebook.mPostListener.onPost("Collage", "", picture.getPath(), "Collage", 2, null);
        // The post and the notification run on the client's own threads. Each join waits up to 15
        // s, and a timeout returns quietly, so a stuck thread shows up as a failed notification
        // assertion.
        facebook.mPicPostThread.join(15000);
        facebook.mPicNotificationThread.join(15000);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is expected to carry the upload_failed title.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.upload_failed), shadowOf(shown).getContentTitle());
    }
}
