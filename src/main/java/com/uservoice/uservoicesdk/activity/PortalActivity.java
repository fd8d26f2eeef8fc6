/*
 * Hosts the feedback and help screens in one container view and picks the first fragment from the
 * type string of the launching Intent. onCreate chooses a theme from the configured action bar
 * color and requires a searchable declaration for this activity. It then colors the action bar
 * and, on a fresh start only, shows the requested fragment. A global error handler registered here
 * shows one reused connection-error dialog, gated by a flag that onResume turns on and the
 * dialog's negative button turns off. The contact screen waits on an asynchronous client config
 * fetch, and mDestroyed keeps late results from touching a destroyed activity.
 */
package com.uservoice.uservoicesdk.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.ClientConfig;
import com.uservoice.uservoicesdk.encourageus.RecommandDialogFragment;
import com.uservoice.uservoicesdk.fragment.ArticleFragment;
import com.uservoice.uservoicesdk.fragment.BaseFragment;
import com.uservoice.uservoicesdk.fragment.ContactFragment;
import com.uservoice.uservoicesdk.fragment.FAQFragment;
import com.uservoice.uservoicesdk.fragment.IndexSearchFragment;
import com.uservoice.uservoicesdk.fragment.TabPortalCardFragment;
import com.uservoice.uservoicesdk.ga.GAManager;
import com.uservoice.uservoicesdk.service.ClientConfigService;
import com.uservoice.uservoicesdk.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements OnRatedListener so the rating dialog can report back through onRated.
 */
public class PortalActivity extends FragmentActivity implements RecommandDialogFragment.OnRatedListener {

    /**
     * Keys for the token and secret kept in the default shared preferences; clearToken removes
     * both.
     */
    protected static final String TOKEN = "token";
    protected static final String SECRET = "secret";
    private static final int REQUEST_READ_EXTERNAL_PERMISSIONS = 1;
    /**
     * When false, onCreate skips startUserVoice, so no error handler is registered and no fragment
     * is added.
     */
    protected boolean mDoUserVoice = true;
    /**
     * Intent type values that startUserVoice recognises; any other type opens no fragment.
     */
    public static final String CROSS_SEARCH = "cross_search";
    public static final String PORTAL = "portal";
    public static final String ARTICLE_LIST = "article_list";
    public static final String ARTICLE = "article";
    public static final String CONTACTS_US = "contacts_us";

    /**
     * Built on the first network error and reused for every later one.
     */
    private Dialog mDefaultErrorDialog;
    /**
     * True between onStart and onStop.
     */
    private boolean mActive = false;
    /**
     * Set at the start of onDestroy and read by the client config callbacks to drop results that
     * arrive late.
     */
    private boolean mDestroyed = false;
    /**
     * Intent type, or an empty string when the Intent carries none, so the equals checks never see
     * null.
     */
    private String mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Receives the saved bundle, which may be null, before anything below reads
        // UserVoice.getConfig().
        UserVoice.onRestoreInstanceState(this, savedInstanceState);

        // Uses the dark theme only below Lollipop and only when there is no config or its action
        // bar color is not near white. Every other case, including all Lollipop and later devices,
        // gets the light theme. The theme is set before super.onCreate and setContentView so that
        // inflated views use it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (UserVoice.getConfig() == null || !Utils.isSimilarToWhite(UserVoice.getConfig().getActionBarColor()))) {
            setTheme(R.style.uf_UserVoiceSDKTheme);
        } else {
            setTheme(R.style.uf_UserVoiceSDKTheme_Light);
        }

        Utils.setupWindowTranslucentStatus(this);
        super.onCreate(savedInstanceState);
        // Throws, and so stops creation, when this activity has no searchable setup in the
        // manifest.
        checkSearchSetting();
        setContentView(R.layout.uv_activity_uservoice);
        mType = getIntent().getType() == null ? "" : getIntent().getType();

        setupActionBar();
        // Falls back to a fixed orange when no config is set.
        setupActionbarBackground(UserVoice.getConfig() != null ? UserVoice.getConfig().getActionBarColor() : Color.parseColor("#ff8400"));

        if (mDoUserVoice) {
            // Fragments are added only on a fresh start. After recreation the fragment manager
            // restores the fragment already shown, and adding again would replace it with a new
            // instance.
            startUserVoice(mType, savedInstanceState == null);
        }
        checkPermission();
    }

    /**
     * The error handler is registered on every call, even when toFragment is false.
     */
    protected void startUserVoice(String type, boolean toFragment) {
        setupUserVoice();
        if (toFragment) {
            if (type.equals(CONTACTS_US)) {
                toContactFragment();
            } else if(type.equals(PORTAL)){
                toPortalFragment();
            } else if (type.equals(ARTICLE)) {
                // A missing extra gives -1, which is passed on unchanged.
                int articleId = getIntent().getIntExtra("article_id", -1);
                ArticleFragment.startArticleFragment(this, R.id.container, articleId);
            } else if (type.equals(ARTICLE_LIST)) {
                int backendId = getIntent().getIntExtra("backend_id", -1);
                FAQFragment.startFAQFragment(this, R.id.container, backendId);
            } else if (type.equals(CROSS_SEARCH)) {
                IndexSearchFragment.startSearchFragment(this, R.id.container,IndexSearchFragment.SearchType.All);
            }
        }
    }

    /**
     * The new Intent is posted on the default EventBus for its subscribers; getIntent() still
     * returns the launching Intent because setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        EventBus.getDefault().post(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // UserVoice writes its own state into the same bundle that onCreate later hands back to
        // onRestoreInstanceState.
        UserVoice.onSaveInstanceState(outState);
    }

    /**
     * Shows the Up affordance only when the window has an action bar.
     */
    private void setupActionBar() {
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setupActionbarBackground(int color) {
        View statusView = findViewById(R.id.background);
        // The status-bar backing view is painted only when the platform defines the
        // windowTranslucentStatus attribute. A near-white color is replaced by black there, so a
        // white action bar color gives a black strip.
        if (getResources().getIdentifier("windowTranslucentStatus", "attr", "android") != 0) {
            if (Utils.isSimilarToWhite(color)) {
                statusView.setBackgroundColor(Color.BLACK);
            } else {
                statusView.setBackgroundColor(color);
            }
        }
        // Below Lollipop the action bar takes the color itself; from Lollipop on it is always
        // white.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(color));
        } else {
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        String title = null;
        if (UserVoice.getConfig() != null) {
            title = UserVoice.getConfig().getAppTitle();
        }
        // A configured app title takes precedence over the default string, except on the
        // cross-search screen, which always uses the default.
        if (title != null) {
            getActionBar().setTitle(title);
        } else {
            getActionBar().setTitle(R.string.uf_sdk_feedback_and_help);
        }

        if (mType.equals(CROSS_SEARCH)) {
            getActionBar().setTitle(R.string.uf_sdk_feedback_and_help);
        }
    }

    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void setupUserVoice() {
        // UI work is posted with runOnUiThread, so the handler can be called from any thread.
        UserVoice.setDefaultErrorHandler(new ErrorHandler() {
            @Override
            public Throwable handleError(final RetrofitError cause) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("PortalActivity",
                                "url: " + cause.getUrl() +
                                        ", response: " + cause.getResponse() +
                                        ", message: " + cause.getMessage());
                        // Created once, with the positive label chosen by Utils.isCNSku(); later
                        // errors reuse the same dialog object.
                        if (mDefaultErrorDialog == null) {
                            int positiveLabel = Utils.isCNSku() ? R.string.uf_sdk_wlan_settings : R.string.uf_sdk_wifi_settings;
                            mDefaultErrorDialog = new AlertDialog.Builder(PortalActivity.this)
                                    .setTitle(R.string.uf_sdk_connection_error_title)
                                    .setMessage(R.string.uf_sdk_connection_error_msg)
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Choosing No turns the flag off, so later errors stay
                                            // silent until onResume turns it back on.
                                            UserVoice.setShouldShowErrorDialog(false);
                                        }
                                    })
                                    .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the system Wi-Fi settings screen and leaves
                                            // the flag on.
                                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                        }
                                    })
                                    .create();
                            // The dialog's buttons exist only once it is shown, so both are
                            // stretched here to equal width, each with weight 1 and MATCH_PARENT
                            // width.
                            mDefaultErrorDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface d) {
                                    Button posButton = ((AlertDialog) mDefaultErrorDialog).getButton(DialogInterface.BUTTON_POSITIVE);
                                    Button negButton = ((AlertDialog) mDefaultErrorDialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                                    LinearLayout.LayoutParams posParams = (LinearLayout.LayoutParams) posButton.getLayoutParams();
                                    posParams.weight = 1;
                                    posParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                    LinearLayout.LayoutParams negParams = (LinearLayout.LayoutParams) negButton.getLayoutParams();
                                    negParams.weight = 1;
                                    negParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                                    posButton.setLayoutParams(posParams);
                                    negButton.setLayoutParams(negParams);
                                }
                            });
                        }
                        // Shows only when the flag is on, the dialog is not already up and the
                        // activity is not finishing. show can still throw if the window is already
                        // gone, and that exception is swallowed.
                        if (UserVoice.shouldShowErrorDialog() && !mDefaultErrorDialog.isShowing() && !isFinishing()) {
                            try {
                                mDefaultErrorDialog.show();
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    }
                });
                // Returns the original error unchanged, so Retrofit reports it as it came.
                return cause;
            }
        });
    }

    protected void clearToken() {
        // apply writes to disk in the background, while the in-memory preferences change at once.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(TOKEN);
        editor.remove(SECRET);
        editor.apply();
    }

    private void checkSearchSetting() {
        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        // getSearchableInfo returns null when this component has no searchable metadata in the
        // manifest.
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        if (searchableInfo == null) {
            throw new IllegalArgumentException("Please check more info at Confluence and add meta-data into your AndroidManifest.xml or Contact Alex Doe or Sam Roe");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Turns the error dialog back on each time the activity returns to the foreground.
        UserVoice.setShouldShowErrorDialog(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        mActive = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        mActive = false;
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }

    /**
     * App-wide default preferences, shared with any other code that uses them.
     */
    protected SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    private void toPortalFragment() {
        // Tagged with the class name so the fragment can be found later by tag.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, TabPortalCardFragment.getInstance(), TabPortalCardFragment.class.getName())
                .commit();
    }

    /**
     * A non-cancelable progress dialog covers the wait for the client config. On success the
     * contact form replaces the container content, and on failure the activity closes.
     */
    private void toContactFragment() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.uv_loading));
        progressDialog.show();
        new ClientConfigService(this).getClientConfig(new Callback<ClientConfig>() {
            @Override
            public void success(final ClientConfig clientConfig, Response response) {
                // Results that arrive after onDestroy are dropped. State loss is allowed because
                // a result may arrive after onStop, when a plain commit would throw.
                if (!mDestroyed && !isFinishing()) {
                    // The -1 default becomes null, meaning no category is preselected; an extra of
                    // 2, for example, is passed on as 2.
                    int defaultIndex = getIntent().getIntExtra("default_select_catagory_index", -1);
                    Integer selectedIndex = defaultIndex == -1 ? null : defaultIndex;
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, ContactFragment.getInstance(selectedIndex, clientConfig), ContactFragment.class.getName())
                            .commitAllowingStateLoss();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!mDestroyed && !isFinishing()) {
                    progressDialog.dismiss();
                    // A failed fetch leaves nothing to show, so the activity finishes.
                    finish();
                }
            }
        });


    }

    @Override
    public void onRated() {
        // Sends the analytics event only when the host package name equals the hard-coded one.
        if (getPackageName().equals("com.teltario.userfeedback")) {
            GAManager.sendSupportFAQGA(PortalActivity.this);
        }
    }

    /**
     * Asks for read access to external storage when it is not yet granted, using request code 1.
     */
    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            List<String> permissions = new ArrayList<String>();
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                    REQUEST_READ_EXTERNAL_PERMISSIONS);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment in the container handles the press first. If its onBackPressed returns true
        // the press is consumed; otherwise the default back behavior runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null && fragment instanceof BaseFragment) {
            boolean intercetpBack = ((BaseFragment) fragment).onBackPressed();
            if (intercetpBack) {
                return;
            }
        }
        super.onBackPressed();
    }
}
