/*
 * Runs a Facebook login and passes the outcome to listeners that callers register statically
 * before starting the activity. onCreate reads the action code and content extras. When the
 * Facebook app's major version reads as -1 it offers an update dialog; otherwise it registers
 * loginCallback and either starts a login with publish or read permissions or, if already logged
 * in, checks the extra permission the action needs. The login callback and the dialogs close the
 * activity with finish(), and the result is reported only from onDestroy through handleState.
 * handleState maps mState to a failure code, or on success notifies the client listener and either
 * builds a post intent (actions 1 and 2) or calls onGet (actions 3 and 4).
 */
package com.teltario.lite.facebook.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.teltario.lite.facebook.CloudStateCode;
import com.teltario.lite.facebook.Constants;
import com.teltario.lite.facebook.Listener.LoginCallback;
import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.R;
import com.teltario.lite.facebook.Request;
import com.teltario.lite.facebook.api.FacebookGraphApi;
import com.teltario.lite.facebook.util.DialogUtils;
import com.teltario.lite.facebook.util.FacebookUtils;
import com.teltario.lite.facebook.util.LogUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FBLoginActivity extends Activity {
    private final String TAG = FBLoginActivity.class.getSimpleName();
    /**
     * Content extras copied from the launch intent in onCreate and copied again into the post
     * intent on success.
     */
    private String mAppName, mDataUrl, mDataThumbUrl, mDataTag, mDescription;
    /**
     * Action code from the launch intent. Actions 1 and 2 need publish permission and lead to
     * video and picture posting, 3 and 4 need user_photos and go to onGet, and any other value
     * needs only the base login.
     */
    private int mAction;

    private final int REQUEST_CODE_BASE = 0xfACE;
    private final int REQUEST_CODE_PUBLISH = 0xb000;

    /**
     * Created only when the Facebook app check passes; it stays null after the update dialog path,
     * so onActivityResult checks it.
     */
    private CallbackManager callbackManager;
    private ProgressDialog mProgressDailog;

    /**
     * Static, so these outlive this instance and are shared by every FBLoginActivity.
     * setLoginListener must run before the activity starts, and a later call replaces both.
     */
    private static LoginListener mClientListener = null ;
    /**
     * Receives the post intent built on success; handleState skips the call while this is null.
     */
    private static LoginCallback mLoginCallback = null ;
    private static LoginListener mCallbackListener = null ;
    private FacebookGraphApi mFBapi;

    private enum LOGIN_STATE{
        NONE,
        SUCCESS,
        FAIL,
        PERMISSION_DENY,
        ACCOUNT_ERROR,
        CANCEL,
    }
    /**
     * Stays NONE if the activity closes before any login outcome, for example through the update
     * dialog, and handleState then reports LOGIN_CANCEL.
     */
    private LOGIN_STATE mState = LOGIN_STATE.NONE ;

    /**
     * Facebook login results arrive here through callbackManager. Success and cancel set mState
     * and finish at once, while an error shows a dialog whose buttons finish the activity; in each
     * case the state is reported from onDestroy.
     */
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            AccessToken.getCurrentAccessToken();
            mState = LOGIN_STATE.SUCCESS;
            finish();
        }

        @Override
        public void onCancel() {
            mState = LOGIN_STATE.CANCEL;
            finish();
        }

        @Override
        public void onError(FacebookException exception) {
            // Set before the dialog is shown, so closing it leads to a LOGIN_FAIL report.
            mState = LOGIN_STATE.FAIL;
            String error = exception.getMessage();
            showErrorDialog(error, R.string.login_again_later);
        }

    };


    /**
     * Stores both listeners statically. Call this before starting the activity, since handleState
     * reads them when it closes.
     */
    public static void setLoginListener(LoginListener clientListener, LoginListener callbackListener) {
        mClientListener = clientListener;
        mCallbackListener = callbackListener;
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
        mDescription = intent.getStringExtra("com.light.facebook.action.data.description");

        // Defaults to -1 when the extra is absent; that takes the read-permission login and, on
        // success, only notifies the client listener.
        mAction = intent.getIntExtra("com.light.facebook.action", -1);



        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(mAppName);
        }
        // Only -1 shows the update dialog; -2 from a failed lookup goes on to the login path.
        int fbVersion = getFBAppMainVersion();
        if (fbVersion == -1) {
            showUpdateDialog("", R.string.update_fb_app);
        } else {
            // The callback is registered before any login starts, because results come back
            // through onActivityResult into callbackManager.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
            if(!mFBapi.isLogin()) {
                // actions 1 and 2 post content and need publish permission
                if(mAction == 1 || mAction == 2){
                    LoginManager.getInstance().logInWithPublishPermissions(
                            this,
                            Arrays.asList(Constants.PERMISSIONS_PUBLISH));
                }else {
                    LoginManager.getInstance().logInWithReadPermissions(
                            this,
                            Arrays.asList(Constants.PERMISSIONS_BASE));

                }
            } else {
                // Already logged in: the base login is skipped and only a permission the action
                // still lacks is requested.
                getPermission();
            }
        }
    }

    /**
     * For actions other than 1 to 4 the base login already held is enough, so it finishes with
     * state SUCCESS.
     */
    private void getPermission(){
        // A permission request reports back through loginCallback, whose onSuccess sets SUCCESS;
        // when the permission is already held the activity finishes directly.
        if(mAction == 1 || mAction == 2) {
            if (!mFBapi.hasPublishPermission()) {
                LoginManager.getInstance().logInWithPublishPermissions(
                        this,
                        Arrays.asList(new String[]{"publish_actions"}));
            } else {
                mState = LOGIN_STATE.SUCCESS;
                finish();
            }
        }else if(mAction == 3 || mAction == 4){
            if(!mFBapi.hasReadPermission("user_photos")) {
                LoginManager.getInstance().logInWithReadPermissions(
                        this,
                        Arrays.asList(new String[]{"user_photos"}));
            }else {
                mState = LOGIN_STATE.SUCCESS;
                finish();
            }
        } else {
            mState = LOGIN_STATE.SUCCESS;
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards login results so loginCallback fires; callbackManager is null when onCreate
        // took the update dialog path.
        if(callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Dismisses any progress dialog, then shows a fixed message. OK and cancel both finish, so
     * onDestroy reports mState as the caller left it.
     */
    private void showErrorDialog(String error, int msg) {
        if (mProgressDailog != null && mProgressDailog.isShowing()) {
            mProgressDailog.dismiss();
        }
        AlertDialog ad = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.facebook)
                .setMessage(msg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                )
                .create();
        // Clearing the dim flag leaves the screen behind the dialog undimmed; the window is
        // reached only after create().
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ad.show();
    }

    /**
     * Runs from onDestroy and turns mState into listener calls. Each failure state goes to
     * callBackFail with its own error code, and NONE is reported as a cancel.
     */
    private void handleState(){
        switch(mState){
            case PERMISSION_DENY:
                LogUtils.d(TAG, "MSG_PERMISSION_DENY");
                callBackFail(false, CloudStateCode.ERROR.PERMISSION_DENY);
                break;
            case FAIL:
                LogUtils.d(TAG, "MSG_LOGIN_FAIL");
                callBackFail(false, CloudStateCode.ERROR.LOGIN_FAIL);
                break;
            case ACCOUNT_ERROR:
                LogUtils.d(TAG, "MSG_LOGIN_ACCOUNT_ERROR");
                callBackFail(false, CloudStateCode.ERROR.LOGIN_ACCOUNT_ERROR);
                break;
            case CANCEL:
                LogUtils.d(TAG, "MSG_LOGIN_CANCEL");
                callBackFail(false, CloudStateCode.ERROR.LOGIN_CANCEL);
                break;
            case SUCCESS:
                LogUtils.d(TAG, "LOGIN_SUCCESS");
                // The client listener hears of success before any follow-up screen is prepared.
                if(mClientListener != null) {
                    mClientListener.onLoginSuccess(0);
                }
                Intent i = new Intent();
                // Actions 1 and 2 pass both listeners, in swapped order, to the post screen and
                // build its intent. Actions 3 and 4 hand off to onGet and break before an intent
                // is built, and other actions break right after the success call.
                if (mAction == 1) {
                    PostVideoActivity.setLoginListener(mCallbackListener, mClientListener);
                    i = new Intent(this, PostVideoActivity.class);
                } else if (mAction == 2) {
					PostPictureActivity.setLoginListener(mCallbackListener, mClientListener);
                    i = new Intent(this, PostPictureActivity.class);
                } else if(mAction == 3 || mAction == 4){
                    // For actions 3 and 4, mCallbackListener must implement Request.OnGetCallback,
                    // or the cast below throws.
                    if(mCallbackListener != null) {
                        ((Request.OnGetCallback)mCallbackListener).onGet(mAppName, mAction, mClientListener);
                    }
                    break ;
                } else {
                    break ;
                }

                // Uses the same extra keys as the launch intent, so the post screen reads the
                // content exactly as this activity received it.
                i.putExtra("com.light.facebook.action.data.app_name", mAppName);
                i.putExtra("com.light.facebook.action.data.data_path", mDataUrl);
                i.putExtra("com.light.facebook.action.data.thumbnail_path", mDataThumbUrl);
                i.putExtra("com.light.facebook.action.data.message_tag", mDataTag);
                i.putExtra("com.light.facebook.action.data.description", mDescription);

                // The intent is handed over here rather than started.
                if(mLoginCallback != null){
                    mLoginCallback.onLoginSuccessCallback(i);
                }


                break ;
            case NONE:
                LogUtils.d(TAG, "MSG_LOGIN_NONE");
                callBackFail(false, CloudStateCode.ERROR.LOGIN_CANCEL);
                break ;
        }
    }
    /**
     * Reports a failure to the client listener with 0 and an empty message, and does nothing when
     * no client listener is set.
     */
    private void callBackFail(boolean isSucess, int error) {
        if (mClientListener != null){
            mClientListener.onLoginFail(0, error, "");
        }
    }


    // Returns the major version of the Facebook app, -1 if it has none, -2 on lookup failure
    private int getFBAppMainVersion() {
        // Stays -1 when versionName has no dot or the part before the first dot is not all digits;
        // "123.0.1" gives 123.
        int fbAppVersion = -1;
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo pi = packageManager.getPackageInfo(
                    "com.facebook.katana", PackageManager.GET_SIGNATURES);
            if (pi.versionName.contains(".")) {
                int splitIndex = pi.versionName.indexOf(".");
                String version = pi.versionName.substring(0, splitIndex);
                // "[0-9]*" also matches an empty prefix, so ".5" reaches Integer.valueOf(""),
                // which throws and lands in the catch, returning -2.
                Pattern pattern = Pattern.compile("[0-9]*");
                Matcher isNum = pattern.matcher(version);
                if( isNum.matches() ){
                    fbAppVersion = Integer.valueOf(version);
                }
            }
            return fbAppVersion;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached from either catch, for example when the package is not installed or versionName
        // is null.
        return -2;
    }

    @Override
    public void onDestroy() {
        if (mProgressDailog != null && mProgressDailog.isShowing()) {
            mProgressDailog.dismiss();
        }
        // handleState runs here so the outcome is reported however the activity closes: through
        // the login callback, a dialog button or back.
        handleState();
        super.onDestroy();
    }


    /**
     * Offers an update of the Facebook app. mState stays NONE, so each way of closing this dialog
     * ends in a LOGIN_CANCEL report from onDestroy.
     */
    private void showUpdateDialog(String error, int msg) {
        if (mProgressDailog != null && mProgressDailog.isShowing()) {
            mProgressDailog.dismiss();
        }
        AlertDialog ad = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.facebook)
                .setMessage(msg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.update,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Opens Google Play when a Google account exists and otherwise
                                // goes through DialogUtils; both paths then finish.
                                if (FacebookUtils.isExistGoogleAccount(FBLoginActivity.this)) {
                                    FacebookUtils.triggerGooglePlay(FBLoginActivity.this);
                                } else {
                                    DialogUtils diaUtils = new DialogUtils();
                                    diaUtils.sendActivity(FBLoginActivity.this, 0) ;
                                }
                                finish();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                )
                .create();
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ad.show();
    }

}
