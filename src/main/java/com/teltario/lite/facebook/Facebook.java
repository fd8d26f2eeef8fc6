/*
 * Wraps Facebook login, album and photo queries, and picture and video posting behind one object
 * bound to a host Activity. Each public request first runs the network-permission check and then
 * checks the login state. When logged in, it acts directly: a Request for reads, or a posting
 * activity for uploads. Otherwise loginFacebook launches single sign-on with an action code (1
 * video, 2 picture, 3 albums, 4 photos) and the callback that handles that code, mGetListener or
 * mPostListener. An upload runs on a worker thread while a second thread drives a progress
 * notification; the two share mBuilder, a volatile result id and a failure flag.
 */
package com.teltario.lite.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltario.lite.facebook.Listener.GetAlbumsListener;
import com.teltario.lite.facebook.Listener.GetPhotosListener;
import com.teltario.lite.facebook.Listener.LoginCallback;
import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.Listener.PicturePostListener;
import com.teltario.lite.facebook.Listener.VideoPostListener;
import com.teltario.lite.facebook.api.FacebookGraphApi;
import com.teltario.lite.facebook.exception.CloudException;
import com.teltario.lite.facebook.ui.FBSSOActivity;
import com.teltario.lite.facebook.ui.FBSimpleLoginActivity;
import com.teltario.lite.facebook.ui.PostPictureActivity;
import com.teltario.lite.facebook.ui.PostVideoActivity;
import com.teltario.lite.facebook.util.AccountUtils;
import com.teltario.lite.facebook.util.DialogUtils;
import com.teltario.lite.facebook.util.FacebookUtils;
import com.teltario.lite.facebook.util.LogUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Session;
import com.facebook.applinks.AppLinkData;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Provides Facebook API functions for login, logout, getting albums and photos,
 * and posting pictures and videos.
 */
public class Facebook {

    /**
     * Set by the video worker thread when the upload throws, and read by the notification thread
     * to stop its updates; it is volatile so the change is seen across threads.
     */
    private volatile boolean isUploadVideoFail;
    /**
     * Host activity used for every intent, system service, string resource and toast; it is also
     * handed to FacebookGraphApi and Request.
     */
    Activity mActivity;
    FacebookGraphApi fbapi;
    /**
     * One builder shared by the video and picture flows and by both threads of each, so settings
     * made for one upload (title, icon, auto-cancel) remain on it for the next.
     */
    Notification.Builder mBuilder;
    NotificationManager mNotificationManager;
    /**
     * Kept so the video worker can interrupt this thread's sleep when the upload fails.
     */
    Thread mNotificationThread;
    private Thread mPostThread;
    /**
     * Holds the uploaded video's id. Empty means not finished yet, and the notification thread
     * sets it back to empty when it ends.
     */
    volatile String id = "";
    private static final String TAG = "Facebook";
    /**
     * Created lazily by getRequest and then reused by every album and photo query.
     */
    Request request = null;
    private volatile boolean isUploadPhotoFail;
    /**
     * Picture counterpart of id: written by mPicPostThread, polled by mPicNotificationThread, and
     * reset to empty at the end.
     */
    private volatile String mPicId = "";
    Thread mPicPostThread;
    Thread mPicNotificationThread;
    
    public Facebook(Activity context, String appId) {
        this.mActivity = context;
        this.fbapi = FacebookGraphApi.getInstance(mActivity);
        // The app id is stored only when it is non-empty, so passing null or "" keeps whatever
        // FacebookUtils stored earlier.
        setAppID(mActivity, appId);
        // for notification
        mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Built once here and reused for every upload notification; each upload gets its own
        // notification id from getIndex.
        mBuilder = new Notification.Builder(mActivity);       
    }

    private void setAppID(Context context, String appID) {
        if (!TextUtils.isEmpty(appID)) {
            FacebookUtils.storeAppID(context, appID);
        }
    }
    
    /**
     * Starts single sign on through the official Facebook app
     * @param callbackListener
     * @param clientListener
     * @param appName
     * @param videoPath
     * @param thumbnail
     * @param messageTag
     * @param action
     */
    public void singleSignOn(LoginListener callbackListener, LoginListener clientListener,
            String appName, String videoPath, String thumbnail, String messageTag, int action) {
        // Listeners cannot travel in an intent, so they are handed to FBSSOActivity through static
        // setters before it starts, and only the strings and the action code go as extras. For
        // actions 3 and 4 the app-name extra carries the user or album id instead.
        LogUtils.i(TAG, "<API> singleSignOn(LoginListener listener)");
        FBSSOActivity.setLoginListener(clientListener, callbackListener);
        FBSSOActivity.setLoginCallback(mloginCallback);
        final Intent intent = new Intent(mActivity, FBSSOActivity.class);
        intent.putExtra("com.light.facebook.action", action);
        intent.putExtra("com.light.facebook.action.data.app_name", appName);
        intent.putExtra("com.light.facebook.action.data.data_path", videoPath);
        intent.putExtra("com.light.facebook.action.data.thumbnail_path", thumbnail);
        intent.putExtra("com.light.facebook.action.data.message_tag", messageTag);
        mActivity.startActivity(intent);
    }

    /**
     * If the network-permission check fails, nothing happens and the listener is never called.
     * When logged in, the query runs at once through the shared Request. Otherwise login starts
     * with action 3, with userId passed in the appName slot and mGetListener as the callback whose
     * onGet runs the same query.
     */
    public void getAlbums(String userId, GetAlbumsListener clientLoginListener) {
        LogUtils.i(TAG, "<API> getAlbums()");
        if (FacebookUtils.checkCTANetworkPermission(mActivity)) {
            if (isLogin("")) {
                LogUtils.d(TAG, "FB is already login!");
                getRequest();
                request.getAlbums(userId, clientLoginListener);
            } else {
                loginFacebook(userId, "", "", "", mGetListener, clientLoginListener,
                        3);
            }
        }
    }

    /**
     * Same flow as getAlbums, but with action 4 and the album id passed in the appName slot.
     */
    public void getPhotos(String albumId, GetPhotosListener clientLoginListener) {
        LogUtils.i(TAG, "<API> getPhotos()");
        if (FacebookUtils.checkCTANetworkPermission(mActivity)) {
            if (isLogin("")) {
                LogUtils.d(TAG, "FB is already login!");
                getRequest();
                request.getPhotos(albumId, clientLoginListener);
            } else {
                loginFacebook(albumId, "", "", "", mGetListener, clientLoginListener,
                        4);
            }
        }
    }
    
    /**
     * Post Picture
     * @param appName
     * @param imagePath
     * @param thumbnail
     * @param loginListener
     */
    public void postPicture(String appName, String imagePath, String thumbnail,
            PicturePostListener loginListener) {

        LogUtils.i(TAG, "<API> login(String accountName, LoginListener loginListener)");

        // check CTA permission
        if (FacebookUtils.checkCTANetworkPermission(mActivity)) {
            // When logged in, the client listener is registered on PostPictureActivity together
            // with mPostListener, whose onPost starts the background upload, and the activity is
            // launched with an empty message tag. Otherwise login runs with action 2 and carries
            // the same data.
            if (isLogin("")) {
                LogUtils.d(TAG, "FB is already login!");
                PostPictureActivity.setLoginListener(mPostListener, loginListener);
                Intent intent = new Intent();
                intent.setClass(mActivity.getApplicationContext(), PostPictureActivity.class);
                intent.putExtra("com.light.facebook.action.data.app_name", appName);
                intent.putExtra("com.light.facebook.action.data.data_path", imagePath);
                intent.putExtra("com.light.facebook.action.data.thumbnail_path", thumbnail);
                intent.putExtra("com.light.facebook.action.data.message_tag", "");
                mActivity.startActivity(intent);
            } else {
                loginFacebook(appName, imagePath, thumbnail, "", mPostListener, loginListener,
                        2);
            }
        }

    }
    
    /**
     * Post Picture
     * @param appName
     * @param imagePath
     * @param thumbnail
     * @param messageTag
     * @param loginListener
     */
    public void postPicture(String appName, String imagePath, String thumbnail, String messageTag,
            PicturePostListener loginListener) {

        LogUtils.i(TAG, "<API> login(String accountName, LoginListener loginListener)");

        // check CTA permission
        if (FacebookUtils.checkCTANetworkPermission(mActivity)) {
            // Same as the other postPicture overload, except that the caller's messageTag is
            // passed on both to the activity and to the login.
            if (isLogin("")) {
                LogUtils.d(TAG, "FB is already login!");
                PostPictureActivity.setLoginListener(mPostListener, loginListener);
                Intent intent = new Intent();
                intent.setClass(mActivity.getApplicationContext(), PostPictureActivity.class);
                intent.putExtra("com.light.facebook.action.data.app_name", appName);
                intent.putExtra("com.light.facebook.action.data.data_path", imagePath);
                intent.putExtra("com.light.facebook.action.data.thumbnail_path", thumbnail);
                intent.putExtra("com.light.facebook.action.data.message_tag", messageTag);
                mActivity.startActivity(intent);
            } else {
                loginFacebook(appName, imagePath, thumbnail, messageTag, mPostListener,
                        loginListener, 2);
            }
        }

    }
    
    /**
     * Post video
     * @param appName
     * @param videoPath
     * @param thumbnail
     * @param loginListener
     */
    public void postVideo(String appName, String videoPath, String thumbnail,
            LoginListener loginListener) {
        // Delegates with an empty message tag.
        postVideo(appName, videoPath, thumbnail, "", loginListener);
    }

    /**
     * Post video
     * @param appName
     * @param videoPath
     * @param thumbnail
     * @param messageTag
     * @param loginListener
     */
    public void postVideo(String appName, String videoPath, String thumbnail, String messageTag,
            LoginListener loginListener) {

        LogUtils.i(TAG, "<API> login(String accountName, LoginListener loginListener)");

        // check CTA permission
        if (FacebookUtils.checkCTANetworkPermission(mActivity)) {

            // Same pattern as postPicture, but using PostVideoActivity and action code 1 for the
            // login path.
            if (isLogin("")) {
                LogUtils.d(TAG, "FB is already login!");
                PostVideoActivity.setLoginListener(mPostListener, loginListener);
                Intent intent = new Intent(mActivity, PostVideoActivity.class);
                intent.putExtra("com.light.facebook.action.data.app_name", appName);
                intent.putExtra("com.light.facebook.action.data.data_path", videoPath);
                intent.putExtra("com.light.facebook.action.data.thumbnail_path", thumbnail);
                intent.putExtra("com.light.facebook.action.data.message_tag", messageTag);
                mActivity.startActivity(intent);
            } else {
                loginFacebook(appName, videoPath, thumbnail, messageTag, mPostListener,
                        loginListener, 1);
            }
        }
    }

    private void loginFacebook(String appName, String filePath, String thumbnailPath,
            String tags, LoginListener callbackListener, LoginListener clientListener, int action) {
        // Three outcomes. If the official app is installed and enabled, single sign-on carries the
        // pending request. If it is installed but disabled, the app's settings page opens and the
        // client gets a failure. If it is missing, the client also gets a failure.
        if (FacebookUtils.isFBOfficialInstalled(mActivity)) {
            if (FacebookUtils.isFBOfficialEnable(mActivity)) {
                singleSignOn(callbackListener, clientListener, appName, filePath,
                        thumbnailPath, tags, action);
            } else {
                // show facebook app settings info page
                showInstalledFBAppDetails();
                // The client hears of the failure at once, while the settings page is shown;
                // callbakcFail also logs the API session out.
                callbakcFail(clientListener);
            }
        } else {
            if (FacebookUtils.isExistGoogleAccount(mActivity)) {
                // Without the official app, the user is sent to Google Play when a Google account
                // exists; otherwise DialogUtils shows its activity with mode 0. Both paths end in
                // a failure callback.
                FacebookUtils.triggerGooglePlay(mActivity);
            } else {
                DialogUtils diaUtils = new DialogUtils();
                diaUtils.sendActivity(mActivity, 0);
            }
            callbakcFail(clientListener);
        }
    }

    private void callbakcFail(LoginListener clientListener) {
        if (clientListener != null) {
            // The failure is reported with lastCallAPI 0 and LOGIN_FAIL. The logout below runs
            // even when the listener is null.
            clientListener.onLoginFail(0, CloudStateCode.ERROR.LOGIN_FAIL,
                    "Officail facebook error");
        }
        fbapi.Logout();
    }

    /**
     * Show App detail information
     */
    public void showInstalledFBAppDetails() {
        LogUtils.i(TAG, "<API> showInstalledFBAppDetails()");
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        // From API 9 the public details-settings action takes a package URI. Older systems open
        // the Settings class directly, and the extra key differs: "pkg" on API 8 and the longer
        // key below that.
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3 and above
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            final Uri uri = Uri.fromParts("package", "com.facebook.katana", null);
            intent.setData(uri);
        } else { // below 2.3
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg"
                    : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, "com.facebook.katana");
        }
        mActivity.startActivity(intent);
    }

    /**
     * Logout Facebook account
     * @param accountName not used
     */
    public void logout(String accountName) {
        LogUtils.i(TAG, "<API> logout(String accountName)");
        // The local session is cleared and the logout broadcast first; only then is the system
        // Facebook account removed.
        localLogout();
        logoutFBOfficial();
    }

    /**
     * Remove official facebook account
     */
    private void logoutFBOfficial() {
        final AccountManager am = AccountManager.get(mActivity);
        Account[] accounts = am.getAccountsByType("com.facebook.auth.login");

        // Only the first account of this type is removed. No callback or handler is given, and
        // AccountManager finishes the removal asynchronously.
        if (accounts != null && accounts.length > 0) {
            am.removeAccount(accounts[0], null, null);
        } else {
            LogUtils.d(TAG, "No find FB account.");
        }
    }

    /**
     * Logout Facebook Login Session
     */
    public void localLogout() {
        LogUtils.i(TAG, "<API> localLogout()");
        fbapi.Logout();
        //Send logout broadcast
        Intent intent = new Intent();
        intent.setAction("com.teltario.socialnetwork.action.FB_LOGOUT");
        // The broadcast reaches only receivers that hold the named permission.
        mActivity.sendBroadcast(intent, "com.teltario.socialnetwork.permission.FB_LOGOUT");
    }

    /**
     * @param accountName not used
     * @return Facebook is Login or not
     */
    public boolean isLogin(String accountName) {
        LogUtils.i(TAG, "<API> isLogin(String accountName)");
        isSessionExpired();
        boolean isLogin = false;
        isLogin = fbapi.isLogin(true);

        // An API-level login counts only while the system also holds a Facebook account. If that
        // account is gone, the session is logged out (which also sends the logout broadcast) and
        // false is returned, so calling isLogin can have side effects.
        if (isLogin) {
            Account account = AccountUtils.getAccount(mActivity, "com.facebook.auth.login");
            if (account == null) {
                isLogin = false;
                localLogout();
            }
        }
        return isLogin;
    }

    /**
     * @return FacebookSDK is Login or not
     */
    public boolean isLoginForSDK() {
        LogUtils.i(TAG, "<API> isLogin()");
        isSessionExpired();
        // Unlike isLogin, this does not require the system Facebook account; it asks fbapi with
        // false instead of true.
        return fbapi.isLogin(false);
    }

    /**
     * Returns true when there is no active Session, or when its expiry time is now or earlier (an
     * expiry equal to the current millisecond counts as expired); otherwise it returns false.
     */
    private boolean isSessionExpired() {
        boolean result = true;
        Session session = Session.getActiveSession();
        if (session == null) {
            LogUtils.d(TAG, "Session is null...");
            return result;
        } else {
            Date expiredTime = session.getExpirationDate();
            LogUtils.d(TAG, "expired time : " + expiredTime);
            if (expiredTime.getTime() <= System.currentTimeMillis()) {
                // Access token was expired
                return result;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Starts the upload and returns "" at once; the outcome appears only in the notification with
     * id vIndex, never as a return value. mPostThread must be assigned before mNotificationThread
     * starts, because the notification thread's run begins by starting it.
     */
    private String postVideo(final String title, final String msg, final String filePath,
            final String notificationTitle) throws CloudException {

        LogUtils.i(TAG, "<API> uploadVideo()");
        // Reset for each upload, so a failure from an earlier video does not cut short this one's
        // progress.
        isUploadVideoFail = false;
        final int vIndex = getIndex();
        mPostThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // id is the completion signal the notification thread polls. A non-empty value
                    // means the upload finished. The picture flow uses its own field.
                    id = fbapi.uploadVideo(filePath, title, msg);
                } catch (CloudException e) {
                    e.printStackTrace();
                    isUploadVideoFail = true;
                    // The interrupt ends the notification thread's current sleep early. The
                    // notification is then replaced by a failure message showing the exception
                    // text and no progress bar.
                    if (mNotificationThread != null) {
                        mNotificationThread.interrupt();
                    }
                    mBuilder.setContentTitle(mActivity.getString(R.string.upload_failed));
                    mBuilder.setContentText(e.getMessage());
                    mBuilder.setSmallIcon(R.drawable.asus_upload_ic_fail);
                    mBuilder.setContentInfo("");
                    mBuilder.setContentIntent(null);
                    mBuilder.setProgress(0, 0, false);
                    mNotificationManager.notify(vIndex, mBuilder.build());
                }

            }
        });

        mNotificationThread = new Thread(new Runnable() {

            @Override
            public void run() {
                mPostThread.start();
                // The progress is timed and not tied to bytes sent: 21 steps of 5% every 500 ms
                // take at most about 10.5 seconds from 0 to 100. The bar jumps to 100 if the id
                // arrives first, and all updates stop if the failure flag is set.
                for (int incr = 0; incr <= 100; incr += 5) {
                    // Sets the progress indicator to a max value, the
                    // current completion percentage, and "determinate"
                    // state
                    if (!TextUtils.isEmpty(id)) {
                        mBuilder.setProgress(100, 100, false);
                        mNotificationManager.notify(vIndex, mBuilder.build());
                        break;
                    }
                    if (isUploadVideoFail) {
                        return;
                    }
                    mBuilder.setProgress(100, incr, false);
                    mNotificationManager.notify(vIndex, mBuilder.build());
                    // Sleep for half a second
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LogUtils.d(TAG, "sleep failure");
                    }
                }

                // When the loop is finished, updates the notification
                if (!isUploadVideoFail) {
                    // Reached when the timed bar runs out before the id arrives, so the bar
                    // switches to indeterminate while the upload continues.
                    mBuilder.setContentTitle(mActivity.getString(R.string.uploading_video));
                    mBuilder.setProgress(0, 0, true);
                    mNotificationManager.notify(vIndex, mBuilder.build());
                }

                // After that, poll every 1.5 seconds until the id arrives or the failure flag is
                // set.
                while (TextUtils.isEmpty(id)) {
                    if (isUploadVideoFail) {
                        break;
                    }
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        LogUtils.d(TAG, "sleep failure");
                    }
                }

                if (!isUploadVideoFail) {
                    mBuilder.setContentTitle(String.format(
                            mActivity.getString(R.string.app_upload_complete), notificationTitle));
                    mBuilder.setContentText(mActivity.getString(R.string.upload_complete));
                    mBuilder.setSmallIcon(R.drawable.asus_upload_ic_done);
                    mBuilder.setContentInfo("");
                    mBuilder.setContentIntent(null);
                    mBuilder.setProgress(0, 0, false);
                    mNotificationManager.notify(vIndex, mBuilder.build());
                }
                // Cleared so the next upload starts with an empty completion signal.
                id = "";
            }
        });
        mNotificationThread.start();
        return "";
    }
    
    private String postPicture(final String title, final String msg, final String filePath,
            final String notificationTitle) throws CloudException {

        LogUtils.i(TAG, "<API> uploadPicture()");
        // Reset for each upload, as in the video flow.
        isUploadPhotoFail = false;
        final int picIndex = getIndex();
        mPicPostThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Posts to "me" with msg as the text; a non-empty mPicId marks success for the
                    // polling thread.
                    mPicId = fbapi.postPicture(msg, filePath, "me");
                } catch (CloudException e) {
                    e.printStackTrace();
                    // The notification thread checks the flag and notifies under the same lock, so
                    // no progress update lands after the failure.
                    synchronized (mBuilder) {
                        isUploadPhotoFail = true;
                        if (mPicNotificationThread != null) {
                            mPicNotificationThread.interrupt();
                        }
                        mBuilder.setContentTitle(mActivity.getString(R.string.upload_failed));
                        mBuilder.setContentText(e.getMessage());
                        mBuilder.setSmallIcon(R.drawable.asus_upload_ic_fail);
                        mBuilder.setContentInfo("");
                        mBuilder.setContentIntent(null);
                        mBuilder.setProgress(0, 0, false);
                        mNotificationManager.notify(picIndex, mBuilder.build());
                    }
                }

            }
        });

        mPicNotificationThread = new Thread(new Runnable() {

            @Override
            public void run() {
                mPicPostThread.start();
                for (int incr = 0; incr <= 100; incr += 5) {
                    // Sets the progress indicator to a max value, the
                    // current completion percentage, and "determinate"
                    // state
                    if (!TextUtils.isEmpty(mPicId)) {
                        mBuilder.setProgress(100, 100, false);
                        mNotificationManager.notify(picIndex, mBuilder.build());
                        break;
                    }
                    synchronized (mBuilder) {
                        if (isUploadPhotoFail) {
                            return;
                        }
                        mBuilder.setProgress(100, incr, false);
                        mNotificationManager.notify(picIndex, mBuilder.build());
                    }
                    // Sleep for half a second
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LogUtils.d(TAG, "sleep failure");
                    }
                }

                // When the loop is finished, updates the notification
                synchronized (mBuilder) {
                    if (!isUploadPhotoFail) {
                        mBuilder.setContentTitle(mActivity.getString(R.string.uploading_picture));
                        mBuilder.setProgress(0, 0, true);
                        mNotificationManager.notify(picIndex, mBuilder.build());
                    }
                }

                while (TextUtils.isEmpty(mPicId)) {
                    if (isUploadPhotoFail) {
                        break;
                    }
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        LogUtils.d(TAG, "sleep failure");
                    }
                }

                if (!isUploadPhotoFail) {
                    mBuilder.setContentTitle(String.format(
                            mActivity.getString(R.string.app_upload_complete), notificationTitle));
                    mBuilder.setContentText(mActivity.getString(R.string.upload_complete));
                    mBuilder.setSmallIcon(R.drawable.asus_upload_ic_done);
                    mBuilder.setContentInfo("");
                    mBuilder.setContentIntent(null);
                    mBuilder.setProgress(0, 0, false);
                    mNotificationManager.notify(picIndex, mBuilder.build());
                }
                // Cleared so the next picture upload starts with an empty completion signal.
                mPicId = "";
            }
        });
        mPicNotificationThread.start();
        return "";
    }
    
    /**
     * Get current permissions of session
     * @return Permisions lists, null if session is null
     */
    public List<String> getCurrentPermissions() {
        // Returns null when FacebookGraphApi has no session; the session is fetched twice, once
        // for the check and once for its permissions.
        return (fbapi.getFBSession() != null) ? fbapi.getFBSession().getPermissions() : null;
    }

    /**
     * Makes the notification id from wall-clock time as HHmmss: 14:03:07 gives 140307, and
     * 09:05:02 gives 90502. Uploads started in the same second share an id, and so one
     * notification.
     */
    private int getIndex() {
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss", Locale.getDefault());
        String time = formatter.format(new Date());
        return Integer.valueOf(time);
    }

    /**
     * Synchronized so that concurrent callers create at most one Request.
     */
    private synchronized void getRequest() {
        if (request == null) {
            request = new Request(mActivity);
        }
    }

    /**
     * Handed to FBSSOActivity; starts, from the host activity, the intent it reports on successful
     * login.
     */
    LoginCallback mloginCallback = new LoginCallback() {

        @Override
        public void onLoginSuccessCallback(Intent intent) {
            mActivity.startActivity(intent);
        }
    };

    /**
     * Finishes a read that waited for login. Action 3 casts the client listener to
     * GetAlbumsListener and action 4 to GetPhotosListener, so a listener of the wrong type throws
     * ClassCastException. Other actions do nothing, and the login success and failure hooks are
     * empty.
     */
    Request.OnGetCallback mGetListener = new Request.OnGetCallback() {

        @Override
        public void onGet(String id, int action, LoginListener clientLoginListener) {
            LogUtils.d(TAG, "Get Albums/Photos!");
            getRequest();
            if (action == 3) {
                request.getAlbums(id, (GetAlbumsListener) clientLoginListener);
            } else if (action == 4) {
                request.getPhotos(id, (GetPhotosListener) clientLoginListener);
            }
        }

        @Override
        public void onLoginSuccess(int lastCallAPI) {
        }

        @Override
        public void onLoginFail(int lastCallAPI, int error, String msg) {
        }
    };

    Request.OnPostCallback mPostListener = new Request.OnPostCallback() {

        @Override
        public void onPost(String title, String msg, String url, String appName,
                int action, LoginListener clientLoginListener) {
            LogUtils.d(TAG, "Post Picture/Video!");
            // The client is told of the post immediately with empty strings, before the upload
            // thread even starts, so this callback does not mean the upload succeeded.
            if (clientLoginListener != null) {
                if (clientLoginListener instanceof VideoPostListener) {
                    ((VideoPostListener) clientLoginListener).onPostVideo("", "", "");
                } else if (clientLoginListener instanceof PicturePostListener) {
                    ((PicturePostListener) clientLoginListener).onPostPicture("", "", "");
                }
            }
            if(action == 1){
                try {
                    Toast.makeText(mActivity, R.string.upload_toast, Toast.LENGTH_SHORT).show();
                    // The icon is looked up by name among the host package's mipmap resources;
                    // getIdentifier returns 0 when no such resource exists.
                    mBuilder.setContentTitle(mActivity.getString(R.string.processing_video))
                    .setSmallIcon(
                     mActivity.getResources().getIdentifier("asus_app_icon", "mipmap",
                            mActivity.getPackageName()))
                        .setContentText("");
                    // Auto-cancel is set only in the video branch, but because mBuilder is shared
                    // it stays on for later picture notifications as well.
                    mBuilder.setAutoCancel(true);
                    postVideo(title, msg, url, appName);
                } catch (CloudException e) {
                    e.printStackTrace();
                }
            } else if (action == 2) {
                try {
                    Toast.makeText(mActivity, R.string.upload_picture_toast, Toast.LENGTH_SHORT).show();
                    mBuilder.setContentTitle(mActivity.getString(R.string.processing_picture))
                    .setSmallIcon(
                     mActivity.getResources().getIdentifier("asus_app_icon", "mipmap",
                            mActivity.getPackageName()))
                        .setContentText("");
                    postPicture(title, msg, url, appName);
                } catch (CloudException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onLoginSuccess(int lastCallAPI) {
        }

        @Override
        public void onLoginFail(int lastCallAPI, int error, String msg) {
        }
    };

    /**
     * Login Facebook account
     * @param loginListener
     * @param appName
     */
    public void login(LoginListener loginListener, String appName) {

        // When already logged in, nothing happens and no listener is called. Otherwise it makes
        // the same choice as loginFacebook, but uses the two-argument singleSignOn with no action
        // code.
        if (!isLogin("")) {
            if (FacebookUtils.isFBOfficialInstalled(mActivity)) {
                if (FacebookUtils.isFBOfficialEnable(mActivity)) {
                    singleSignOn(loginListener, appName);
                } else {
                    // show facebook app settings info page
                    showInstalledFBAppDetails();
                    callbakcFail(loginListener);
                }
            } else {
                if (FacebookUtils.isExistGoogleAccount(mActivity)) {
                    FacebookUtils.triggerGooglePlay(mActivity);
                } else {
                    DialogUtils diaUtils = new DialogUtils();
                    diaUtils.sendActivity(mActivity, 0);
                }
                callbakcFail(loginListener);
            }
        }
    }
    
    /**
     * use facebook SDK login activity to login facebook account
     * 
     * @param loginListener
     * @param appName
     */
    public void loginWithSDK(LoginListener loginListener, String appName) {
        // When already logged in through the SDK, nothing is started and the listener is not
        // called.
        if (!isLoginForSDK()) {
            loginBySDK(loginListener, appName);
        }
    }

    /**
     * check if the official FB app is installed on device
     * no: use FB SDK
     * yes: use FB OFFICIAL
     * @param loginListener
     * @param appName
     */
    public void loginBySdkOrSSO(LoginListener loginListener, String appName) {
        // If the official app is installed, the SSO path is taken even when that app is disabled,
        // and the Google Play or dialog fallback is never used here. The SDK login activity is
        // used only when the official app is missing.
        if (FacebookUtils.isFBOfficialInstalled(mActivity)) {
            if (!isLogin("")) {
                    if (FacebookUtils.isFBOfficialEnable(mActivity)) {
                        singleSignOn(loginListener, appName);
                    } else {
                        // show facebook app settings info page
                        showInstalledFBAppDetails();
                        callbakcFail(loginListener);
                    }
                }
        } else {
            if (!isLoginForSDK()) {
                loginBySDK(loginListener, appName);
            }
        }
    }

    /**
     * use FB official
     * @param listener
     * @param appName
     */
    public void singleSignOn(LoginListener listener, String appName) {
        LogUtils.i(TAG, "<API> singleSignOn(LoginListener listener)");
        // mGetListener becomes the callback, and no action extra is set, so FBSSOActivity gets no
        // action code from this path.
        FBSSOActivity.setLoginListener(listener, mGetListener);
        final Intent intent = new Intent(mActivity, FBSSOActivity.class);
        intent.putExtra("com.light.facebook.action.data.app_name", appName);
        mActivity.startActivity(intent);
    }

    /**
     * use Facebook SDK for login account
     * @param listener
     * @param appName
     */
    private void loginBySDK(LoginListener listener, String appName) {
        LogUtils.i(TAG, "<API> loginBySDK(LoginListener listener)");
        // Same client and callback pair as the SSO path, handed to the SDK-based simple login
        // activity.
        FBSimpleLoginActivity.setLoginListener(listener, mGetListener);
        final Intent intent = new Intent(mActivity, FBSimpleLoginActivity.class);
        intent.putExtra("com.light.facebook.action.data.app_name", appName);
        mActivity.startActivity(intent);
    }
    
    /**
     * Invites friends to the app through Facebook's invite dialog; the outcome goes to callback.
     */
    public void appInvites(String appLinkUrl, String previewImageUrl, CallbackManager callbackManager,
            FacebookCallback<AppInviteDialog.Result> callback, Activity activity) {
        AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl(appLinkUrl)
                .setPreviewImageUrl(previewImageUrl).build();
        AppInviteDialog dialog = new AppInviteDialog(activity);
        // The result reaches callback only if the host activity forwards onActivityResult to this
        // CallbackManager, as the Facebook SDK requires.
        dialog.registerCallback(callbackManager, callback);
        dialog.show(content);
    }

    /**
     * The target of an app invite link the intent was opened with. Without one, a deferred link
     * is fetched and reported later to completionHandler, and null is returned.
     */
    public Uri getAppInvitesTargetUrl(Intent intent, AppLinkData.CompletionHandler completionHandler) {
        // The app link arrives as the "al_applink_data" bundle extra, whose "target_url" holds the
        // target. A missing bundle or a missing key both lead to the deferred fetch below.
        Bundle appLinkData = intent.getBundleExtra("al_applink_data");
        String targetUrl = appLinkData == null ? null : appLinkData.getString("target_url");
        if (targetUrl != null) {
            return Uri.parse(targetUrl);
        }
        AppLinkData.fetchDeferredAppLinkData(mActivity, completionHandler);
        return null;
    }

    /**
     * Get Facebook APIs class
     * @return FacebookGraphApi class object
     */
    public FacebookGraphApi getApi(){
        return fbapi;
    }
}
