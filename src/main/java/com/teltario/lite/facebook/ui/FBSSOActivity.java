/*
 * Runs a Facebook single-sign-on flow and reports its outcome to static listeners. onCreate shows
 * a progress dialog and starts GetTokenClient on a worker thread, which posts 1 or 0 to mHandler
 * on the main thread. A token bundle from the service that already holds every permission in
 * Constants.PERMISSIONS_ALL goes straight to checkAccount. Otherwise the base and publish
 * permission dialogs are launched through startActivityForResult and chained in onActivityResult.
 * The success, error and cancel paths set mState and call finish(), and onDestroy turns that state
 * into one listener callback through handleState.
 */
package com.teltario.lite.facebook.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.teltario.lite.facebook.CloudStateCode;
import com.teltario.lite.facebook.Constants;
import com.teltario.lite.facebook.Listener.LoginCallback;
import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.R;
import com.teltario.lite.facebook.Request;
import com.teltario.lite.facebook.api.FacebookGraphApi;
import com.teltario.lite.facebook.data.User;
import com.teltario.lite.facebook.exception.CloudException;
import com.teltario.lite.facebook.util.DialogUtils;
import com.teltario.lite.facebook.util.FacebookUtils;
import com.teltario.lite.facebook.util.LogUtils;
import com.facebook.GetTokenClient;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.internal.NativeProtocol;
import com.facebook.internal.PlatformServiceClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class FBSSOActivity extends Activity {

    private static final String TAG = FBSSOActivity.class.getSimpleName();

    private FacebookGraphApi mFBapi;
    /**
     * Copied from the launching intent in onCreate and put unchanged into the next screen's intent
     * by handleState on success.
     */
    private String mAppName;
    private String mDataUrl;
    private String mDataThumbUrl;
    private String mDataTag;
    /**
     * Defaults to -1 when the extra is absent: 1 leads to the video screen, 2 to the picture
     * screen, 3 or 4 to an onGet callback, and any other value to no follow-up.
     */
    private int mAction;

    /**
     * Written on the worker thread in checkAccount when the user fetch succeeds.
     */
    private String uid = null;

    /**
     * Read only in onDestroy by handleState; if nothing sets it, the starting NONE is reported as
     * LOGIN_CANCEL.
     */
    private LOGIN_STATE mState = LOGIN_STATE.NONE;
    /**
     * SERVCIE while waiting for the token service, DIALOG once a permission dialog is used; reset
     * to NONE in onDestroy.
     */
    private LOGIN_PHASE mPhase = LOGIN_PHASE.NONE;

    /**
     * Returned by getFBAppMainVersion when the Facebook package is not installed.
     */
    private static final int NONE_FB_VERSION = -1;
    /**
     * Major-version threshold: after a failed bind, only an installed version below this gets the
     * update dialog.
     */
    private static final int FB_ACCESS_VERSION = 20;
    /**
     * Tell checkAccount which session-creation method to call for the bundle it receives.
     */
    private static final int AUTHORIZATION_FROM_SERVICE = 0;
    private static final int AUTHORIZATION_FROM_DIALOG = 1;

    /**
     * Let onActivityResult tell which permission dialog returned; any other request code just
     * finishes.
     */
    private static final int REQUEST_CODE_BASE = 64206;
    private static final int REQUEST_CODE_PUBLISH = 45056;

    /**
     * Static, so they outlive this activity and must be set before it starts, because handleState
     * reads them in onDestroy.
     */
    private static LoginListener mClientListener = null;
    private static LoginCallback mLoginCallback = null;
    private static LoginListener mCallbackListener = null;

    /**
     * Set to null once its result arrives, so onDestroy cancels only a request still pending.
     */
    private GetTokenClient mGetTokenClient;

    private ProgressDialog mProgressDailog;

    /**
     * Both listeners are later handed on, in reversed argument order, to the post activities on
     * success.
     */
    public static void setLoginListener(LoginListener clientListener, LoginListener callbackListener) {
        mClientListener = clientListener;
        mCallbackListener = callbackListener;
    }

    /**
     * Receives the prepared follow-up intent when login succeeds.
     */
    public static void setLoginCallback(LoginCallback callback) {
        mLoginCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);

        mFBapi = FacebookGraphApi.getInstance(this);
        Intent intent = getIntent();
        mAppName = intent.getStringExtra("com.light.facebook.action.data.app_name");
        mDataUrl = intent.getStringExtra("com.light.facebook.action.data.data_path");
        mDataThumbUrl = intent.getStringExtra("com.light.facebook.action.data.thumbnail_path");
        mDataTag = intent.getStringExtra("com.light.facebook.action.data.message_tag");
        // The -1 default makes handleState skip the follow-up screens.
        mAction = intent.getIntExtra("com.light.facebook.action", -1);

        ActionBar actionBar = getActionBar();

        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(mAppName);
        }

        // The dialog is shown before the bind starts and is dismissed by the error dialogs or by
        // onDestroy.
        initDialog();
        mGetTokenClient = new GetTokenClient(this, FacebookUtils.getAppID(this));

        // start() runs off the main thread; its result goes through mHandler so the follow-up
        // dialogs and activity launches run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isServiceStart = mGetTokenClient.start();
                Message msg = new Message();
                if (isServiceStart) {
                    msg.what = 1;
                } else {
                    msg.what = 0;
                }
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Non-cancelable, so Back cannot dismiss it while the login is running.
     */
    private void initDialog() {
        mProgressDailog = new ProgressDialog(this);
        mProgressDailog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mProgressDailog.setCancelable(false);
        mProgressDailog.setMessage(getString(R.string.action_loading));
        mProgressDailog.show();
    }

    /**
     * Created during activity construction, so it runs on the main thread: 0 means the bind
     * failed, 1 means it started, and other values are ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    bindServiceFail();
                    break;
                case 1:
                    signOnService();
                    break;
                default:
                    break;
            }
        }
    };

    private void bindServiceFail() {
        LogUtils.d(TAG, "Fail bind service");
        this.mState = LOGIN_STATE.FAIL;

        // Only an installed Facebook app older than the required version asks for an update.
        int fbVersion = getFBAppMainVersion();
        // Example: versionName "19.2" gives 19, which is below 20, so the update dialog is shown;
        // -1 (not installed) or 45 gets the retry-later error dialog.
        if ((fbVersion == NONE_FB_VERSION) || (fbVersion >= FB_ACCESS_VERSION)) {
            this.showErrorDialog("", R.string.login_again_later);
        } else {
            this.showUpdateDialog("", R.string.update_fb_app);
        }
    }

    /**
     * The client was started in onCreate; registering this listener sends its later token bundle
     * to getTokenCompleted.
     */
    private void signOnService() {
        LogUtils.d(TAG, "## Login sign on with service");
        this.mPhase = LOGIN_PHASE.SERVCIE;

        PlatformServiceClient.CompletedListener callback = new PlatformServiceClient.CompletedListener() {
            @Override
            public void completed(Bundle result) {
                getTokenCompleted(result);
            }
        };

        mGetTokenClient.setCompletedListener(callback);
    }

    private void getTokenCompleted(Bundle result) {
        LogUtils.d(TAG, "From service get token completed.");
        // Clean up the Platform Service client
        this.mGetTokenClient = null;

        if (result != null) {
            ArrayList<String> currentPermissions = result
                    .getStringArrayList("com.facebook.platform.extra.PERMISSIONS");

            List<String> permissions = Arrays.asList(Constants.PERMISSIONS_ALL);

            // Example: a bundle with the base permissions but not the publish ones opens only the
            // publish dialog; a null list or one missing base permissions starts from the base
            // dialog, which then chains to publish.
            if (currentPermissions == null || (permissions != null && !currentPermissions.containsAll(permissions))) {
                LogUtils.d(TAG, "The permission of token get from FB official service is scanty!");
                this.mPhase = LOGIN_PHASE.DIALOG;
                if (currentPermissions != null
                        && currentPermissions.containsAll(Arrays.asList(Constants.PERMISSIONS_BASE))) {
                    signOnPublishPermission();
                } else {
                    signOnBasePermission();
                }
            } else {
                // All of the permissions are included
                checkAccount(AUTHORIZATION_FROM_SERVICE, result);
            }
        } else {// no result from the service
            // With no bundle at all, the full dialog chain starts from the base permissions.
            this.mPhase = LOGIN_PHASE.DIALOG;
            signOnBasePermission();
        }
    }

    private void signOnBasePermission() {
        LogUtils.d(TAG, "## Login sign on with base permission dialog");
        // The result comes back in onActivityResult under REQUEST_CODE_BASE.
        Intent intent = initSingOnIntent(Constants.PERMISSIONS_BASE);
        startActivityForResult(intent, REQUEST_CODE_BASE);
    }

    private void signOnPublishPermission() {
        LogUtils.d(TAG, "## Login sign on with publish permission dialog");
        // The result comes back in onActivityResult under REQUEST_CODE_PUBLISH, whose success
        // leads to checkAccount.
        Intent intent = initSingOnIntent(Constants.PERMISSIONS_PUBLISH);
        startActivityForResult(intent, REQUEST_CODE_PUBLISH);
    }

    private Intent initSingOnIntent(String[] permission) {
        // Builds the SDK's proxy-auth intent for the app ID from FacebookUtils and the given
        // permission array, with the FRIENDS default audience.
        return NativeProtocol.createProxyAuthIntent(this, FacebookUtils.getAppID(this), Arrays.asList(permission), null, true, SessionDefaultAudience.FRIENDS);
    }

    @Override
    public void onResume() {
        LogUtils.d(TAG, "onResume() Login Phase = " + mPhase.name());
        super.onResume();

        if (this.mPhase.equals(LOGIN_PHASE.SERVCIE)) {
        } else if (!this.mPhase.equals(LOGIN_PHASE.DIALOG)) {
        }
    }

    @Override
    public void onPause() {
        LogUtils.d(TAG, "onPause() Login Phase = %s | State = %s", this.mPhase.name(), this.mState.name());
        super.onPause();

        if (this.mPhase.equals(LOGIN_PHASE.SERVCIE)) {
        } else if (!this.mPhase.equals(LOGIN_PHASE.DIALOG)) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        LogUtils.d(TAG, "[onActivityResult] "+"requestCode = "+requestCode+" resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Base OK moves on to the publish dialog, publish OK goes to checkAccount with the result
        // extras, and any non-OK result goes to handleError, which decides between cancel and
        // failure.
        if(requestCode == REQUEST_CODE_BASE){
            if(resultCode == RESULT_OK){
                // sign on with publish permission dialog
                signOnPublishPermission();
            } else if(resultCode == RESULT_CANCELED){
                handleError(data, resultCode);
            } else {
                LogUtils.d(TAG, "Unexpected resultCode from authorization.");
                handleError(data, resultCode);
            }
        } else if(requestCode == REQUEST_CODE_PUBLISH){
            if(resultCode == RESULT_OK){
                checkAccount(AUTHORIZATION_FROM_DIALOG, data.getExtras());
            } else if(resultCode == RESULT_CANCELED){
                handleError(data, resultCode);
            } else {
                LogUtils.d(TAG, "Unexpected resultCode from authorization.");
                handleError(data, resultCode);
            }
        } else {
            // An unknown request code finishes without changing mState, so onDestroy reports
            // whatever state was already set.
            finish();
        }

    }

    private void checkAccount(int from, Bundle result) {
        // check if we have an account.
        AccountManager accountManager = AccountManager.get(this);
        // Login continues only if the device has at least one account of this type; otherwise the
        // login fails with the missing-account dialog.
        Account[] accounts = accountManager.getAccountsByType("com.facebook.auth.login");
        if (accounts != null && accounts.length > 0) {
            if (from == AUTHORIZATION_FROM_SERVICE) {
                // Both branches set up the SDK session that getUser relies on.
                mFBapi.createSessionTokenFromService(result);
            } else {
                mFBapi.createSessionTokenFromDialog(result);
                LogUtils.d(TAG, "Get permission size = " + Session.getActiveSession().getPermissions().size());
            }

            // getUser is a network call, so it runs off the UI thread. mState becomes SUCCESS only
            // when the call returns a user. On any caught exception it becomes FAIL, which
            // handleState reports as a failure code.
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        User u = mFBapi.getUser("me()");
                        LogUtils.d(TAG, "User name = " + u.getUserName());
                        LogUtils.d(TAG, "User id = " + u.getUserId());
                        mState = LOGIN_STATE.SUCCESS;
                        uid = u.getUserId();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        mState = LOGIN_STATE.FAIL;
                    } catch (IOException e) {
                        e.printStackTrace();
                        mState = LOGIN_STATE.FAIL;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mState = LOGIN_STATE.FAIL;
                    } catch (CloudException e) {
                        e.printStackTrace();
                        mState = LOGIN_STATE.FAIL;
                    }
                    // finish is posted only after mState and uid are written, so the handleState
                    // call in onDestroy sees the outcome.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });
            thread.start();
        } else {
            LogUtils.d(TAG, "account is null, we can't set syncAdapter");
            this.mState = LOGIN_STATE.FAIL;
            // The dialog's OK and cancel both finish, so onDestroy reports FAIL.
            this.showErrorDialog("", R.string.login_account_miss);
        }
    }

    private void handleError(Intent data, int resultCode) {
        String s = "";
        if(resultCode == Activity.RESULT_CANCELED){
            s += "RESULT CANCELED\n";
        } else {
            s += "RESULT OTHER\n";
        }

        // Example: data is null, or the description is one of the two denial strings, gives
        // CANCEL; a null description or any other text gives FAIL with the error dialog.
        if(data != null && ((data.getStringExtra("com.facebook.platform.status.ERROR_DESCRIPTION") == null)
                || !(data.getStringExtra("com.facebook.platform.status.ERROR_DESCRIPTION").equals("The user denied the app"))
                && !(data.getStringExtra("com.facebook.platform.status.ERROR_DESCRIPTION").equals("User canceled login")))){
            String errorType = data.getStringExtra("com.facebook.platform.status.ERROR_TYPE");
            String errorDescription = data.getStringExtra("com.facebook.platform.status.ERROR_DESCRIPTION");
            s += "Error type:" +errorType +"\n";
            s += "Error description:"+ errorDescription;
            LogUtils.d(TAG, s);

            // The error dialog finishes on close, so this FAIL is reported from onDestroy.
            this.mState = LOGIN_STATE.FAIL;
            this.showErrorDialog(s, R.string.login_again_later);
        } else {
            LogUtils.d(TAG, "Activity result is null");

            s += "User canceled operation.";
            this.mState = LOGIN_STATE.CANCEL;
            // Finishes at once with no dialog, so onDestroy reports LOGIN_CANCEL.
            finish();
        }
    }

    @SuppressLint("InlinedApi")
    private void showErrorDialog(String error, int msg) {
        if(mProgressDailog != null && mProgressDailog.isShowing()){
            mProgressDailog.dismiss();
        }

        AlertDialog ad = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.facebook)
                .setMessage(msg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ad.show();
    }

    @SuppressLint("InlinedApi")
    private void showUpdateDialog(String error, int msg) {
        if(mProgressDailog != null && mProgressDailog.isShowing()){
            mProgressDailog.dismiss();
        }

        AlertDialog ad = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.facebook)
                .setMessage(msg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Chooses between FacebookUtils.triggerGooglePlay and
                        // DialogUtils.sendActivity, depending on what
                        // FacebookUtils.isExistGoogleAccount reports for this device.
                        if (FacebookUtils.isExistGoogleAccount(FBSSOActivity.this)) {
                            FacebookUtils.triggerGooglePlay(FBSSOActivity.this);
                        } else {
                            DialogUtils diaUtils = new DialogUtils();
                            diaUtils.sendActivity(FBSSOActivity.this, 0);
                        }
                        finish();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create();
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ad.show();
    }

    private enum LOGIN_PHASE {
        NONE, SERVCIE, DIALOG, CHECKING;
    }

    /**
     * Each value except SUCCESS maps to a CloudStateCode error in handleState, and NONE is
     * reported as a cancel.
     */
    private enum LOGIN_STATE {
        NONE, SUCCESS, FAIL, PERMISSION_DENY, ACCOUNT_ERROR, CANCEL;
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "onDestroy() Phase:"+mPhase.name());
        this.mPhase = LOGIN_PHASE.NONE;
        if (mGetTokenClient != null) {
            // The listener is cleared before the cancel, so a late token result cannot reach
            // getTokenCompleted on a destroyed activity.
            mGetTokenClient.setCompletedListener(null);
            mGetTokenClient.cancel();
        }
        if(mProgressDailog != null && mProgressDailog.isShowing()){
            mProgressDailog.dismiss();
        }
        // Runs last, so the listener hears the final mState once for each destroyed instance.
        this.handleState();
        super.onDestroy();
    }

    Handler handle2 = new Handler();

    /**
     * Fetches and logs the current user on a worker thread; errors are only printed, and mState
     * and uid stay unchanged.
     */
    private void getUser_2() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    User u = mFBapi.getUser("me()");
                    LogUtils.d(TAG, "User name = " + u.getUserName());
                    LogUtils.d(TAG, "User id = " + u.getUserId());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (CloudException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private void handleState() {
        switch (mState) {
            case SUCCESS:
                LogUtils.d(TAG, "LOGIN_SUCCESS");
                if(mClientListener != null){
                    // The client is told of success first; the follow-up screen or callback is
                    // chosen from mAction after that.
                    mClientListener.onLoginSuccess(0);
                }

                Intent i = new Intent();
                Bundle data = null;

                if(this.mAction == 1){
                    PostVideoActivity.setLoginListener(mCallbackListener, mClientListener);
                    i = new Intent(this, PostVideoActivity.class);
                } else if(this.mAction == 2){
                    PostPictureActivity.setLoginListener(mCallbackListener, mClientListener);
                    i = new Intent(this, PostPictureActivity.class);
                } else {
                    // Actions 3 and 4 hand control back through the callback listener, cast to
                    // Request.OnGetCallback, and do not build an intent.
                    if((this.mAction == 3 || this.mAction == 4) && mCallbackListener != null){
                        ((Request.OnGetCallback) mCallbackListener).onGet(mAppName, mAction, mClientListener);
                    }
                    break;
                }

                data = new Bundle();
                i.putExtra("com.light.facebook.action.data.app_name", mAppName);
                i.putExtra("com.light.facebook.action.data.data_path", mDataUrl);
                i.putExtra("com.light.facebook.action.data.thumbnail_path", mDataThumbUrl);
                i.putExtra("com.light.facebook.action.data.message_tag", mDataTag);

                // The prepared intent is handed to the callback instead of being started here.
                mLoginCallback.onLoginSuccessCallback(i);
                break;

            case PERMISSION_DENY:
                LogUtils.d(TAG, "MSG_PERMISSION_DENY");
                this.callBackFail(false, CloudStateCode.ERROR.PERMISSION_DENY);
                break;
            case FAIL:
                LogUtils.d(TAG, "MSG_LOGIN_FAIL");
                this.callBackFail(false, CloudStateCode.ERROR.LOGIN_FAIL);
                break;
            case ACCOUNT_ERROR:
                LogUtils.d(TAG, "MSG_LOGIN_ACCOUNT_ERROR");
                this.callBackFail(false, CloudStateCode.ERROR.LOGIN_ACCOUNT_ERROR);
                break;
            case CANCEL:
                LogUtils.d(TAG, "MSG_LOGIN_CANCEL");
                this.callBackFail(false, CloudStateCode.ERROR.LOGIN_CANCEL);
                break;
            case NONE:
                LogUtils.d(TAG, "MSG_LOGIN_NONE");
                this.callBackFail(false, CloudStateCode.ERROR.LOGIN_CANCEL);
                break;
            default:
                break;
        }
    }

    /**
     * Reports the error code with request code 0 and an empty message, then closes the active
     * session and clears its token, so a failed login leaves no stored token.
     */
    private void callBackFail(boolean isSucess, int error){
        if(mClientListener != null){
            mClientListener.onLoginFail(0, error, "");
        } else {
            LogUtils.d(TAG, "Login listener is null.");
        }
        if(Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
    }

    private int getFBAppMainVersion() {
        int version = NONE_FB_VERSION;
        PackageManager packageManager = this.getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_SIGNATURES);
            int splitIndex = pi.versionName.indexOf(".");
            String sub = pi.versionName.substring(0, splitIndex);
            version = Integer.valueOf(sub);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
