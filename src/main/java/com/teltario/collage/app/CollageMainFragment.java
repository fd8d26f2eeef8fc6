/*
 * Runs the app's home screen: it inflates one of two layouts, wires the feature buttons, banner
 * and date-driven home button to their target activities, and records each choice as an analytics
 * event. onCreateView builds the views and then calls checkCTA. Only when that check passes does
 * ctaPassRunnable set the ad festival locks, start the asynchronous region lookup and GTM sync
 * (which ends in an ad reload), and ask the content vendor which sections have new content. The
 * "new" badges are driven by flags in the "SHARE_PREF" preferences: launching a feature clears its
 * flag, and onResume reads the flags again. Image picks come back under request code 100 and go to
 * the sticker DIY or collage editor depending on mSelectedStickerDIY.
 */
package com.teltario.collage.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.ad.GoogleAdHelper;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.fx.FxPickerActivity;
import com.teltario.collage.ga.AnalyticsSettings;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.gtm.GtmContainerCallBack;
import com.teltario.collage.gtm.GtmHelper;
import com.teltario.collage.messenger.FbMessengerActivity;
import com.teltario.collage.stickerdiy.StickerDIYActivity;
import com.teltario.collage.store.StickerStoreMainActivity;
import com.teltario.collage.template.FestivalTemplatesUtils;
import com.teltario.collage.template.TemplateMultiPickerActivity;
import com.teltario.collage.ui.banner.BannerView;
import com.teltario.collage.ui.banner.IBannerViewListener;
import com.teltario.collage.util.CheckCTAHelper;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.GeoInfo;
import com.teltario.collage.util.Utils;
import com.teltario.collage.vr.VrActivity;
import com.teltario.collage.store.NoNetworkAlertActivity;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lite.facebook.Facebook;
import com.facebook.CallbackManager;
import com.facebook.applinks.AppLinkData;
import com.facebook.share.widget.AppInviteDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Acts as the click listener for every feature button, and as the tab activity's page-select
 * listener between onActivityCreated and onDestroy.
 */
public class CollageMainFragment extends Fragment
        implements View.OnClickListener, CollageMainTabActivity.UpdateSelectListener  {
    /**
     * Created and registered only in the non-local branch of setGoogleAnalysis; onDestroy
     * unregisters it under the matching condition.
     */
    private AnalyticsObserver mObserver;
    /**
     * Set from getActivity() in onCreateView; the other lifecycle methods and callbacks assume it
     * is already set.
     */
    private Activity mActivity;
    /**
     * Application context taken from mActivity. It is used for preferences, intents and ad
     * helpers, so those calls don't hold a reference to the activity.
     */
    private Context mContext;
    /**
     * Found in initBanner. Auto-scroll runs between onResume and onPause and is stopped again in
     * onDestroy.
     */
    private BannerView mBannerView;
    /**
     * Started on resume or window focus and stopped on pause, focus loss or a store click; every
     * use checks it for null first.
     */
    private AnimationDrawable mAnimDrawable;

    /**
     * Drawable ids in banner display order. initBanner replaces this array with the list it passes
     * to setResources, so a clicked position indexes the same entry that was shown.
     */
    private int[] mBannerRes = new int[] {2130837680,};
    /**
     * Non-null means the pending picker result (request 100) belongs to sticker DIY. Every onClick
     * resets it, and it survives recreation through onSaveInstanceState and onCreateView.
     */
    private String mSelectedStickerDIY = null;
    /**
     * Lets the first onResume skip the new-arrival query, because ctaPassRunnable already makes
     * that first query.
     */
    private boolean mActivityJustCreated = true;
    /**
     * Position of the banner that was clicked last; written on every banner click.
     */
    public int mCurrentBannerIndex = 0;

    /**
     * Turns a banner click into an action by looking at the clicked drawable id, not the position,
     * so the order built in initBanner does not affect which action runs.
     */
    private IBannerViewListener iBannerViewListener = new IBannerViewListener() {

        @Override
        public void onBannerClicked(int pos) {
            // The label stays empty for banners that should not send a banner event; the isEmpty
            // check below skips tracking for them.
            String action = "";
            mCurrentBannerIndex = pos;
            switch (mBannerRes[pos]) {
            case R.drawable.banner_free_theme:
                action = "Banner: Default Banner";
                openStore();
                break;
            case R.drawable.banner_collage:
                action = "Banner: Join Us";
                // Tries the Facebook app's page intent first. If no activity can handle it, the
                // web page opens in a browser instead. If that fails too, the error is only
                // printed.
                Intent intentFb = getOpenFacebookIntent(mActivity);
                try {
                    startActivity(intentFb);
                } catch (ActivityNotFoundException e) {
                    try {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/collage"));
                        startActivity(mIntent);
                        e.printStackTrace();
                    } catch (ActivityNotFoundException exception) {
                        exception.printStackTrace();
                    }
                }
                break;
            // No action label is set here, so a photo-fx banner click launches the effect picker
            // without a "Banner" event.
            case R.drawable.banner_photo_fx:
                startPhotoFx();
                break;
            case R.drawable.banner_mail_icon:
                action = "Banner: Mother_day";
                startTemplateMultiPickerActivity();
                break;
            default:
                break;
            }
            if (!TextUtils.isEmpty(action)) {
                AsusTracker.sendEvents(mContext, "Banner", "Action Select", action, null);
            }
        }

        // Opens the template picker without a tab extra, unlike the home button, which passes a
        // tab number.
        private void startTemplateMultiPickerActivity() {
            if (mContext != null) {
                Intent intentM = new Intent();
                intentM.setClass(mContext, TemplateMultiPickerActivity.class);
                startActivity(intentM);
            } else {
                Log.e(TAG, "can't launch TemplateMultiPickerActivity!");
            }
        }
    };


    /**
     * Built in initLayout from today's month and day. Its label sets the home button text, and its
     * click state chooses where homeButtonOCL goes.
     */
    ButtonDateSelector mButtonDateSelector;
    /**
     * Maps the selector's click states: 1 opens photo fx, 2 the template picker on tab 3, 3 the
     * template picker on tab 0, 4 the store, and 5 VR. Any other state does nothing, and no event
     * is sent.
     */
    private View.OnClickListener homeButtonOCL = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mButtonDateSelector != null) {
                int eState = mButtonDateSelector.getmButtonClickState();
                if (eState == 1) {
                    AsusTracker.sendEvents(getContext(), "InstantPhoto","Action_MainPage", "Label: Click homeButton to Effect", null);
                    startPhotoFx();

                } else if (eState == 2) {
                    AsusTracker.sendEvents(getContext(), "InstantPhoto","Action_MainPage", "Label: Click homeButton to Birthday", null);
                    if (mContext != null) {
                        Intent intentM = new Intent();
                        intentM.setClass(mContext, TemplateMultiPickerActivity.class);
                        intentM.putExtra("EXTRA_SELECTED_TAB", 3);
                        startActivity(intentM);
                    } else {
                        Log.e(TAG, "can't launch Bitthday TemplateMultiPicker");
                    }
                } else if (eState == 3) {
                    AsusTracker.sendEvents(getContext(), "InstantPhoto","Action_MainPage", "Label: Click homeButton to SpecialDay", null);
                    if (mContext != null) {
                        Intent intentM = new Intent();
                        intentM.setClass(mActivity.getApplicationContext(), TemplateMultiPickerActivity.class);
                        intentM.putExtra("EXTRA_SELECTED_TAB", 0);
                        startActivity(intentM);
                    } else {
                        Log.e(TAG, "can't launch Special TemplateMultiPicker");
                    }
                } else if (eState == 4) {
                    AsusTracker.sendEvents(getContext(), "InstantPhoto","Action_MainPage", "Label: Click homeButton to StickShop", null);
                    openStore();
                } else if (eState == 5) {
                    AsusTracker.sendEvents(getContext(), "InstantPhoto","Action_MainPage", "Label: Click homeButton to Vr360", null);
                    startVr360Activity();
                }
            }
        }
    };


    /**
     * Receives deferred app-link data. An invite event is sent only when both the data and its
     * target URI are non-null.
     */
    private AppLinkData.CompletionHandler completionHandler = new AppLinkData.CompletionHandler() {
        @Override
        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
            if (appLinkData != null) {
                Uri targetUrl = appLinkData.getTargetUri();
                if (targetUrl != null) {
                    AsusTracker.sendEvents(mActivity, "Function Select",
                            "Action Select", "Function Select: Invite friends open from fb",
                            null);

                }

            }
        }
    };

    /**
     * Runs only after the check in checkCTA passes. It sets the festival ad locks, starts the
     * asynchronous GTM load, checks the launch intent for an app invite, then queries new
     * arrivals. The callbacks touch icon views, which is why checkCTA is called after initLayout.
     */
    private final Runnable ctaPassRunnable = new Runnable() {
        @Override
        public void run() {

            adHelperCheckFestival();
            loadGTM();
            // The activity's launch intent is checked for an app-invite target URL. That URL is
            // read synchronously; completionHandler covers the deferred case.
            Intent intent = mActivity.getIntent();
            if (intent != null) {
                Facebook facebook = new Facebook(mActivity, "YOUR_FACEBOOK_APP_ID");
                Uri targetUrl = facebook.getAppInvitesTargetUrl(intent, completionHandler);
                if (targetUrl != null) {
                    AsusTracker.sendEvents(mActivity, "Function Select", "Action Select",
                            "Function Select: Invite friends open from fb",
                            null);
                }
            }

            // The fragment keeps this vendor instance. onResume queries it again while it is not
            // deinited, and onDestroy deinits it.
            mContentVendor = ContentVendorHelper.getInstance(mActivity, null);
            // Uses the same badge rules as ContentVendorNewArrivalCallback, which later resumes
            // use.
            mContentVendor.isNew(new ContentVendor.NewArrivalCallback() {
                @Override
                public void onResult(Map<String, Boolean> isTypesNew) {
                    SharedPreferences pref = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
                    if (isTypesNew != null) {
                        // A type missing from the map counts as not new.
                        boolean isMagazineNew = false,isStoreNew = false;
                        if (isTypesNew.containsKey("Magazine")) {
                            isMagazineNew = isTypesNew.get("Magazine");
                        }
                        if (isTypesNew.containsKey("sticker")) {
                            isStoreNew = isTypesNew.get("sticker");
                        }
                        // New magazine content writes SHARE_PREF_MAGAZINE_NEW=false and shows the
                        // badge; a magazine button click writes true. Example: content arrives
                        // (flag false, badge shown); the user opens magazine (flag true); the next
                        // result without new content hides the badge. If the user never opened
                        // magazine, the flag stays false and the badge stays visible.
                        if (isMagazineNew){
                            pref.edit().putBoolean("SHARE_PREF_MAGAZINE_NEW", false).commit();
                            mMagazineNewIcon.setVisibility(View.VISIBLE);
                        } else if(mMagazineNewIcon.isShown() &&
                                pref.getBoolean("SHARE_PREF_MAGAZINE_NEW", true)){
                                    mMagazineNewIcon.setVisibility(View.GONE);
                        }

                        // The store badge mirrors the "sticker" flag directly, with no stored
                        // acknowledgement.
                        if(isStoreNew){
                            mStoreNewIcon.setVisibility(View.VISIBLE);
                        } else{
                            mStoreNewIcon.setVisibility(View.GONE);
                        }
                    } else {
                        mMagazineNewIcon.setVisibility(View.GONE);
                        mStoreNewIcon.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    /**
     * All five are found in initLayout. The VR badge is only shown or hidden when the VR layout
     * was chosen.
     */
    private View mMagazineNewIcon, mFxNewIcon, mStoreNewIcon, mStickerDIYNewIcon, mVrNewIcon;
    private ContentVendor mContentVendor;

    /**
     * mActivity and mContext must be set before anything else, because every init step uses them.
     * checkCTA comes last so its pass runnable finds the badge views and the callback manager
     * ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();
        View rootView;
        // The same Utils predicate chooses the layout here and later decides whether the VR-only
        // views and banner are used.
        if(Utils.isSdkOverMAndHugeMemorySize(mContext)){
            rootView = inflater.inflate(R.layout.collage_main_fragment_vr, container, false);
        }else {
            rootView = inflater.inflate(R.layout.collage_main_fragment, container, false);
        }
        initLayout(rootView);
        initBanner(rootView);
        setGoogleAnalysis();
        initSaveSharePreference();
        // Receives app-invite dialog results that onActivityResult forwards.
        mCallbackManager = CallbackManager.Factory.create();

        // Restores the sticker DIY marker so a picker result that arrives after recreation still
        // goes to the sticker DIY editor.
        if (savedInstanceState != null) {
            mSelectedStickerDIY = savedInstanceState.getString("SELECT_STICKER_DIY");
        }

        checkCTA();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // From here on the tab activity can call onUpdateSelect; onDestroy removes the listener.
        CollageMainTabActivity.addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (mBannerView != null) mBannerView.startAutoScroll();

        // Once a messenger share has finished, the host activity is closed.
        if (FbMessengerActivity.isFinishShare()) {
            mActivity.finish();
        }

        // startPhotoFx sets SHARE_PREF_FX_NEW to false; this check only hides the fx badge on
        // return and never shows it again.
        if (mFxNewIcon.getVisibility() == View.VISIBLE
                && !mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).getBoolean("SHARE_PREF_FX_NEW", true)){
            mFxNewIcon.setVisibility(View.GONE);
        }

        if (mStickerDIYNewIcon.getVisibility() == View.VISIBLE
                && !mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).getBoolean("SHARE_PREF_STICKER_DIY_NEW", true)){
            mStickerDIYNewIcon.setVisibility(View.GONE);
        }

        // On the VR layout the badge follows SHARE_PREF_VR_NEW (default true, so it is shown until
        // startVr360Activity clears the flag).
        if (Utils.isSdkOverMAndHugeMemorySize(mContext)) {
            if (!mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).getBoolean("SHARE_PREF_VR_NEW", true)) {
                mVrNewIcon.setVisibility(View.GONE);
            } else {
                mVrNewIcon.setVisibility(View.VISIBLE);
            }
        }

        // Later resumes refresh the badges, but only while the vendor from ctaPassRunnable exists
        // and has not been deinited.
        if (mActivityJustCreated) {
            mActivityJustCreated = false;
        } else {
            if (mContentVendor != null && !mContentVendor.isDeinited()) {
                mContentVendor.isNew(new ContentVendorNewArrivalCallback());
            }
        }

        // Festival locks are set again on every resume, since the date may have changed. Ads
        // reload here only after a GTM sync has succeeded at least once.
        adHelperCheckFestival();
        if (mGoogleAdSyncGtmDone) {
            reloadGoogleAd();
        }
        if (mAnimDrawable != null && !mAnimDrawable.isRunning()) {
            mAnimDrawable.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        AsusTracker.sendView(mContext, "CollageMainActivity");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (mBannerView != null) mBannerView.stopAutoScroll();
        if (mAnimDrawable != null && mAnimDrawable.isRunning()) {
            mAnimDrawable.stop();
        }
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (mBannerView != null) {
            mBannerView.stopAutoScroll();
        }
        // Unregisters only in the case where setGoogleAnalysis registered mObserver.
        if (!AnalyticsSettings.get("ASUS_ANALYTICS").equalsIgnoreCase("NONE_ASUS_DEVICE"))
            AnalyticsSettings.unregisterContentObserver(mActivity, mObserver);
        // Tears down the tracker and the content vendor and stops page-select callbacks; after
        // this the fragment must not react to tab changes.
        AsusTracker.Destory();
        ContentVendorHelper.deinit(mActivity, mContentVendor);
        CollageMainTabActivity.removeListener(this);
    }

    private static final String TAG = "CollageMainFragment";
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 is the image picker started by the grid, sticker DIY and onUpdateSelect
        // paths; other result codes for it are ignored.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {

            if (data == null) {
                return;
            }

            // Paths whose files no longer exist are dropped. Example: three paths, one file
            // deleted meanwhile, so two paths reach the editor.
            String[] allPath = data.getStringArrayExtra("FilePath");

            ArrayList<String> mFileList = new ArrayList<String>();

            for (String path : allPath) {
                File imageFile = new File(path);

                if (imageFile.exists()) {
                    mFileList.add(path);
                }
            }
            if (mContext != null) {
                Intent intent = new Intent();
                // The marker from the last onClick decides the destination: sticker DIY if it is
                // set, the collage editor otherwise.
                if (mSelectedStickerDIY != null) {
                    intent.setClass(mContext, StickerDIYActivity.class);
                    intent.putStringArrayListExtra("CollageStringPathArray", mFileList);
                    startActivity(intent);
                } else {
                    intent.setClass(mContext, CollageActivity.class);
                    intent.putStringArrayListExtra("CollageStringPathArray", mFileList);
                    startActivity(intent);
                }
            } else {
                Log.e(TAG, "can't launch StickerDIY or Collage");
            }
        } else if(!GeoInfo.isCNDevice()
                && requestCode == AppInviteDialog.DEFAULT_REQUEST_CODE){
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // This is checked apart from the request code, so a RESULT_NETWORK_BACK from any started
        // activity reopens the store.
        if (resultCode == NoNetworkAlertActivity.RESULT_NETWORK_BACK){
           openStore();
        }

    }

    /**
     * Saves only the sticker DIY marker; onCreateView reads it back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("SELECT_STICKER_DIY" , mSelectedStickerDIY);
    }

    /**
     * Fragment has no such callback, so this runs only when it is called explicitly. It starts or
     * stops the animation to match window focus.
     */
    public void onWindowFocusChanged(boolean hasFocus){
        if (hasFocus) {
            if (mAnimDrawable != null && !mAnimDrawable.isRunning()) {
                mAnimDrawable.start();
            }
        } else {
            if(mAnimDrawable != null && mAnimDrawable.isRunning()) {
                mAnimDrawable.stop();
            }
        }
    }

    /**
     * Only records a "BackPressed" marker with the messenger activity; it runs only when called
     * explicitly.
     */
    public void onBackPressed() {
        FbMessengerActivity.setSendedData("BackPressed");
    }

    /**
     * Sets up labels, feature buttons, badges and the date-based home button. Labels are marked
     * selected because a marquee TextView scrolls only while selected.
     */
    private void initLayout(View rootView) {
        TextView mGridTV = (TextView) rootView.findViewById(R.id.grid_tv);
        TextView mMagazineTV = (TextView) rootView.findViewById(R.id.magazine_tv);
        TextView mGridTV1 = (TextView) rootView.findViewById(R.id.grid_tv1);
        TextView mPhotoFXTV = (TextView) rootView.findViewById(R.id.PhotoFX_tv);
        TextView mStickerDIYTV = (TextView) rootView.findViewById(R.id.stickerdiy_tv);
        mGridTV.setSelected(true);
        mMagazineTV.setSelected(true);
        mGridTV1.setSelected(true);
        mPhotoFXTV.setSelected(true);
        mStickerDIYTV.setSelected(true);

        if(Utils.isSdkOverMAndHugeMemorySize(mContext)) {
            TextView vrTextView = (TextView) rootView.findViewById(R.id.vr_tv);
            vrTextView.setSelected(true);

            View mVrButton = rootView.findViewById(R.id.vr360_button);
            mVrButton.setOnClickListener(this);
        }

        // The value is width dp divided by height dp. Example: 360x640 gives 0.5625, so buttons
        // keep their size; 800x1000 gives 0.8, so they shrink. Exactly 0.75 (600x800) does not
        // shrink them.
        double screenDiagonal = (double) getResources().getConfiguration().screenWidthDp /
                (double) getResources().getConfiguration().screenHeightDp;

        // 78% of the grid_button_size dimension, in pixels, truncated to an int.
        int buttonSize = (int) ((0.78) * getResources().getDimension(R.dimen.grid_button_size));
        if (screenDiagonal > 0.75) {

            if(Utils.isSdkOverMAndHugeMemorySize(mContext)) {
                rootView.findViewById(R.id.back_ground_vr).getLayoutParams().width = buttonSize;
                rootView.findViewById(R.id.back_ground_vr).getLayoutParams().height = buttonSize;

            }

            rootView.findViewById(R.id.back_ground).getLayoutParams().width = buttonSize;
            rootView.findViewById(R.id.back_ground).getLayoutParams().height = buttonSize;
            rootView.findViewById(R.id.back_ground1).getLayoutParams().width = buttonSize;
            rootView.findViewById(R.id.back_ground1).getLayoutParams().height = buttonSize;
            rootView.findViewById(R.id.back_ground2).getLayoutParams().width = buttonSize;
            rootView.findViewById(R.id.back_ground2).getLayoutParams().height = buttonSize;
            rootView.findViewById(R.id.back_ground3).getLayoutParams().width = buttonSize;
            rootView.findViewById(R.id.back_ground3).getLayoutParams().height = buttonSize;
            rootView.findViewById(R.id.back_ground4).getLayoutParams().width = buttonSize;
            rootView.findViewById(R.id.back_ground4).getLayoutParams().height = buttonSize;
        }

        rootView.findViewById(R.id.grid_button).setOnClickListener(this);
        rootView.findViewById(R.id.magazine_button).setOnClickListener(this);
        rootView.findViewById(R.id.sticker_diy_button).setOnClickListener(this);
        View mFxButton = rootView.findViewById(R.id.photo_fx_button);
        mFxButton.setOnClickListener(this);

        rootView.findViewById(R.id.store_button).setOnClickListener(this);

        mMagazineNewIcon = rootView.findViewById(R.id.magazine_icon);
        mFxNewIcon = rootView.findViewById(R.id.fx_icon);
        mStoreNewIcon = rootView.findViewById(R.id.store_icon);
        mStickerDIYNewIcon = rootView.findViewById(R.id.sticker_diy_icon);
        mVrNewIcon = rootView.findViewById(R.id.vr_icon);
        Button mButton = (Button) rootView.findViewById(R.id.back_ground_click);
        TextView mTextView = (TextView) rootView.findViewById(R.id.time_text);

        // Calendar.MONTH is zero-based, so 1 is added to get months 1-12 for the selector.
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        mButtonDateSelector = new ButtonDateSelector(mActivity, month, day,Utils.isSdkOverMAndHugeMemorySize(mContext));
        mTextView.setText(mButtonDateSelector.getmButtonStringId());
        mButton.setOnClickListener(homeButtonOCL);
    }

    /**
     * Takes "MM-dd" strings (each needs a '-' and numeric parts, or parsing throws) and checks
     * today with both ends inclusive. Example: "04-30".."05-15" on May 10 passes the end-month
     * branch (10 <= 15), so it is true; on April 29 the start-month branch fails (30 > 29), so it
     * is false.
     */
    public boolean isDateBetween(String start, String end) {
        boolean bDateBetween = false;

        String nowTime;
        Date nowdate = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf  = new SimpleDateFormat("MM-dd");
        nowTime = sdf.format(nowdate);

        Log.d(TAG, nowTime);
        String[] nowSub = nowTime.split("-");
        int nowmonth = Integer.parseInt(nowSub[0].toString());
        int nowday = Integer.parseInt(nowSub[1].toString());

        Log.d(TAG, start);
        String[] start1 = start.split("-");
        int startmonth = Integer.parseInt(start1[0].toString());
        int startday = Integer.parseInt(start1[1].toString());

        Log.d(TAG, end);
        String[] end1 = end.split("-");
        int endmonth = Integer.parseInt(end1[0].toString());
        int endday = Integer.parseInt(end1[1].toString());

        // A range that crosses New Year moves months up to the end month forward by 12. Example:
        // "12-20".."01-10" on January 5 gives month 13, equal to the shifted end 13, and 5 <= 10,
        // so it is true. On December 25 the start branch passes because 20 <= 25.
        if (startmonth > endmonth) {
            int yearendmonth = 12;
            int yearnowmonth = (nowmonth <= endmonth) ? (nowmonth+yearendmonth) : nowmonth;
            yearendmonth+= endmonth ;
            if ((startmonth == yearnowmonth) && (yearnowmonth < yearendmonth)) {
                if (startday <= nowday) {
                    bDateBetween = true;
                }
            } else if ((yearendmonth == yearnowmonth) && (yearnowmonth > startmonth)) {
                if (nowday <= endday) {
                    bDateBetween = true;
                }
            } else if ((startmonth<yearnowmonth) && (yearnowmonth<yearendmonth)) {
                bDateBetween = true;
            }
        } else {
            // Same-year ranges. The start-month and end-month branches require different months; a
            // single-month range falls to the third branch, which checks both days.
            if ((startmonth == nowmonth) && (nowmonth < endmonth)) {
                if (startday <= nowday) {
                    bDateBetween = true;
                }
            } else if ((endmonth == nowmonth) && (nowmonth > startmonth)) {
                if (nowday <= endday) {
                    bDateBetween = true;
                }
            } else if ((startmonth == nowmonth) && (nowmonth == endmonth)) {
                if ((startday <= nowday) && (nowday <= endday)) {
                    bDateBetween = true;
                }
            } else if ((startmonth<nowmonth) && (nowmonth<endmonth)) {
                bDateBetween = true;
            }
        }
        return bDateBetween;
    }

    private void initBanner(View rootView) {
        Log.d(TAG, "initBanner");
        mBannerView = (BannerView) rootView.findViewById(R.id.collage_BannerView);

        // Both windows are computed from today's date once, when the view is created, so the
        // banner set does not change until the view is rebuilt.
        boolean isMotherDay = isDateBetween("04-30","05-15");
        boolean isPhotoFxPromotion = isDateBetween("04-01","07-30");

        // Both branches start with the fixed drawable, then add the photo-fx banner (promotion
        // window and VR layout) and the isMotherDay banner. They differ only in the last entry:
        // banner_collage here, banner_free_theme in the other branch. Example: May 1 outside CN
        // with a market on a VR layout gives four banners.
        if (!GeoInfo.isCNDevice() && Utils.hasMarket(mActivity)) {
            ArrayList<Integer> mImageRes = new ArrayList<>();
            mImageRes.add(2130837680);
            if(isPhotoFxPromotion&&Utils.isSdkOverMAndHugeMemorySize(mContext)){
                mImageRes.add(R.drawable.banner_photo_fx);
            }
            if (isMotherDay) {
                mImageRes.add(R.drawable.banner_mail_icon);
            }
            mImageRes.add(R.drawable.banner_collage);
            int len = mImageRes.size();
            mBannerRes = new int[len];
            for (int i = 0; i < len; i++) {
                mBannerRes[i] = mImageRes.get(i);
            }
            mBannerView.setResources(mBannerRes, iBannerViewListener, true);
            Log.d(TAG, "initBanner OK");
        } else {
            ArrayList<Integer> mImageRes = new ArrayList<>();
            mImageRes.add(2130837680);
            if(isPhotoFxPromotion&&Utils.isSdkOverMAndHugeMemorySize(mContext)){
                mImageRes.add(R.drawable.banner_photo_fx);
            }
            if (isMotherDay) {
                mImageRes.add(R.drawable.banner_mail_icon);
            }
            mImageRes.add(R.drawable.banner_free_theme);
            int len = mImageRes.size();
            mBannerRes = new int[len];
            for (int i = 0; i < len; i++)
                mBannerRes[i] = mImageRes.get(i);
            mBannerView.setResources(mBannerRes, iBannerViewListener, true);
            Log.d(TAG, "CN, initBanner OK");
        }
    }

    /**
     * Reads the locally stored analytics consent and defaults to enabled when it has never been
     * stored.
     */
    private boolean readInspireAsusData() {
        SharedPreferences pref = mContext.getSharedPreferences("inspire_asus", Context.MODE_PRIVATE);
        return pref.getBoolean("inspire_asus_key", true);
    }

    /**
     * Watches the analytics setting and copies its current enabled value into the tracker's
     * isEnable flag whenever the setting changes.
     */
    public class AnalyticsObserver extends ContentObserver {
        /**
         * The context given in setGoogleAnalysis (the activity); it hides the fragment's field of
         * the same name.
         */
        private Context mContext;
        public AnalyticsObserver(Handler handler, Context context) {
            super(handler);
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            boolean isEnable = AnalyticsSettings.getEnableAsusAnalytics(mContext);
            Log.d("AnalyticsObserver", "onChange - AsusAnalytics : " + isEnable);

            AsusTracker.isEnable = isEnable;
        }

    }

    /**
     * The enabled flag comes from one of two places: a local preference when the settings value
     * marks a non-matching device, or the system setting, which is then also watched for changes.
     */
    private void setGoogleAnalysis() {
        // Handler() binds to the calling thread's looper, so observer changes are delivered on the
        // thread that created the view.
        Handler handler = new Handler();
        if (AnalyticsSettings.get("ASUS_ANALYTICS").equals("NONE_ASUS_DEVICE")) {
            AsusTracker.isEnable = readInspireAsusData();
        } else {
            mObserver = new AnalyticsObserver(handler, mActivity);
            AnalyticsSettings.registerContentObserver(mActivity, mObserver);
            AsusTracker.isEnable = AnalyticsSettings.getEnableAsusAnalytics(mActivity);
        }
    }

    /**
     * Becomes true only after a successful GTM load; onResume checks it before reloading ads.
     */
    private boolean mGoogleAdSyncGtmDone;

    /**
     * On success, the GTM lock and ad counts go into the four ad helpers, the ads reload, and the
     * sync is marked done. On failure nothing changes, and later resumes do not reload.
     */
    private void adHelperSyncGtm() {
        GtmHelper.getInstance(mContext, new GtmContainerCallBack() {
            @Override
            public void onLoadFinish(boolean success) {
                if (success) {
                    GoogleAdHelper.modern(mContext).updateGtmParams(
                            GtmHelper.getGoogleAdMagazineLock(),
                            GtmHelper.getGoogleAdCountModern());
                    GoogleAdHelper.topic(mContext).updateGtmParams(
                            GtmHelper.getGoogleAdMagazineLock(),
                            GtmHelper.getGoogleAdCountTopic());
                    GoogleAdHelper.festival(mContext).updateGtmParams(
                            GtmHelper.getGoogleAdMagazineLock(),
                            GtmHelper.getGoogleAdCountFestival());
                    // The fx ad count is the number of GTM fx positions; a null array counts as
                    // zero.
                    int[] fxAdPos = GtmHelper.getGoogleAdFxLocations();
                    GoogleAdHelper.fx(mContext).updateGtmParams(
                            GtmHelper.getGoogleAdFxLock(),
                            fxAdPos != null ? fxAdPos.length : 0);
                    reloadGoogleAd();
                    mGoogleAdSyncGtmDone = true;
                }
            }
        });
    }

    /**
     * Topic and festival ads are locked in opposite ways: during a festival, topic ads are locked
     * and festival ads are unlocked, and outside a festival it is the reverse.
     */
    private void adHelperCheckFestival() {
        Calendar c = Calendar.getInstance();
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);
        int year = c.get(Calendar.YEAR);
        boolean isFestivalNow = FestivalTemplatesUtils.anyFestivalNow(
                mContext, month, day, year);
        GoogleAdHelper.topic(mContext).setLock(isFestivalNow);
        GoogleAdHelper.festival(mContext).setLock(!isFestivalNow);
    }

    /**
     * Resolves a country code before GTM sync. A cached code is used directly; otherwise the
     * content vendor is asked asynchronously, with the device locale as fallback. GTM sync starts
     * in every case, even if no code is found.
     */
    private void loadGTM() {
        String countryCode = GoogleAdHelper.getCountryCode();
        if (countryCode == null || countryCode.isEmpty()) {
            ContentVendor cv = ContentVendorHelper.getInstance(mActivity, null);
            cv.getRegion(new ContentVendor.OnRegionCallback() {
                @Override
                public void onResult(String s) {
                    String regionCode = s;
                    // Fall back to the device locale when no region is returned
                    if (regionCode == null || regionCode.isEmpty()) {
                        // getResources needs the fragment to be attached, so the locale fallback
                        // is skipped if the region callback arrives after detachment.
                        if (isAdded() && getActivity() != null) {
                            // From API N the first locale of the configuration's locale list is
                            // used; older versions use the single locale field.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                regionCode = getResources().getConfiguration().
                                        getLocales().get(0).getCountry();
                            } else {
                                regionCode = getResources().getConfiguration().locale.getCountry();
                            }
                        }
                    }
                    // A null code leaves the helper's country code unset; GTM sync still runs.
                    if (regionCode != null) {
                        GoogleAdHelper.setCountryCode(regionCode);
                    }
                    adHelperSyncGtm();
                }
            }, "PhotoCollage");
        } else {
            // countryCode is already existing.
            adHelperSyncGtm();
        }
    }

    /**
     * Handles the new-arrival queries from later resumes, with the same badge and preference rules
     * as the query in ctaPassRunnable.
     */
    private class ContentVendorNewArrivalCallback implements ContentVendor.NewArrivalCallback {
        @Override
        public void onResult(Map<String, Boolean> isTypesNew) {
            SharedPreferences pref = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
            if (isTypesNew != null) {
                boolean isMagazineNew = false,isStoreNew = false;
                if (isTypesNew.containsKey("Magazine")) {
                    isMagazineNew = isTypesNew.get("Magazine");
                }
                if (isTypesNew.containsKey("sticker")) {
                    isStoreNew = isTypesNew.get("sticker");
                }
                if (isMagazineNew){
                    pref.edit().putBoolean("SHARE_PREF_MAGAZINE_NEW", false).commit();
                    mMagazineNewIcon.setVisibility(View.VISIBLE);
                } else if(mMagazineNewIcon.isShown() &&
                        pref.getBoolean("SHARE_PREF_MAGAZINE_NEW", true)){
                            mMagazineNewIcon.setVisibility(View.GONE);
                }

                if(isStoreNew){
                    mStoreNewIcon.setVisibility(View.VISIBLE);
                } else{
                    mStoreNewIcon.setVisibility(View.GONE);
                }
            } else {
                mMagazineNewIcon.setVisibility(View.GONE);
                mStoreNewIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses a preference key to remember the result. If the check is declined, the host activity
     * closes and none of ctaPassRunnable's setup runs.
     */
    private void checkCTA() {
        new CheckCTAHelper().checkCTA(
                mActivity,
                "CTA-shareprefs-Templates",
                ctaPassRunnable,
                new Runnable() {
                    @Override
                    public void run() {
                        mActivity.finish();
                    }
                });
    }

    /**
     * Opens the sticker store for a result with request 14. Its return is acted on only through
     * the RESULT_NETWORK_BACK check, which opens the store again.
     */
    private void openStore() {
        if(mContext != null ){
            Intent intent = new Intent();
            intent.setClass(mContext, StickerStoreMainActivity.class);
            intent.putExtra("fromhome",true);
            startActivityForResult(intent,14);
        }else{
            Log.e(TAG, "can't openStore");
        }
    }
    /**
     * Created in onCreateView; app-invite results are forwarded to it.
     */
    private CallbackManager mCallbackManager;
    /**
     * Building the intent does not check whether an app can handle it. That failure shows up later
     * as ActivityNotFoundException at startActivity, which the banner listener catches.
     */
    private Intent getOpenFacebookIntent(Context context) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID"));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/collage")); // catches and opens a url to the desired page
        }
        return intent;
    }

    /**
     * Once SAVE_COUNT is above 0, the whole "SHARE_PREF" file is cleared except the three picture
     * and cloud values, which are written back (their defaults are written if missing). SAVE_COUNT
     * itself is cleared, so this runs again only after it is set again. Badge and permission flags
     * are reset as well.
     */
    private void initSaveSharePreference() {
        SharedPreferences pref = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
        int count = pref.getInt("SAVE_COUNT", 0);
        if (count > 0) {
            SharedPreferences.Editor editor = pref.edit();
            int preferResolution = pref.getInt("PREFER_PICTURE_RESOLUTION", -1);
            int preferPath = pref.getInt("PREFER_PICTURE_PATH", 0);
            int cloudVersion = pref.getInt("CLOUD_VERSION", 0);
            editor.clear();
            editor.putInt("PREFER_PICTURE_RESOLUTION", preferResolution);
            editor.putInt("PREFER_PICTURE_PATH", preferPath);
            editor.putInt("CLOUD_VERSION", cloudVersion);
            editor.apply();
        }
    }

    /**
     * The sticker DIY marker is reset on every click, so only a sticker DIY click routes the next
     * picker result to StickerDIYActivity.
     */
    @Override
    public void onClick(View view) {
        String action = "";
        mSelectedStickerDIY = null;
        SharedPreferences sp;
        switch (view.getId()) {
        case R.id.grid_button:
            action = "Main_Page: Grid";
            Intent intent;
            AsusTracker.sendEvents(mContext, "Main Page Button",
                    "Action Select", action, null);
            AsusTracker.sendStickerStoreEvents(mContext, "Main Page Button",
                    "Action Select", action, null);
            ((CollageMainTabActivity)getActivity()).mFilterTemplate = null;
            // While the grid permission prompt is enabled and storage read permission is missing,
            // ClickDIY=false is stored and permission is requested with code 2; otherwise the
            // picker opens with argument 9. onUpdateSelect reads ClickDIY later to choose the
            // picker.
            if (mActivity.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).getBoolean("ShowGridPermissionWindow", true) && !Utils.hasReadExternalStoragePermission(mActivity)){
                mActivity.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).edit().putBoolean("ClickDIY", false).apply();
                CheckPermissionHelper.checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE, 2);
            } else {
                intent = Utils.getBasePickerIntent(mActivity, 9);
                startActivityForResult(intent, 100);
            }
            break;
        case R.id.magazine_button:
            action = "Main_Page: Magazine";
            AsusTracker.sendEvents(mContext, "Main Page Button",
                    "Action Select", action, null);
            AsusTracker.sendStickerStoreEvents(mContext, "Main Page Button",
                    "Action Select", action, null);
            SharedPreferences pref = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
            pref.edit().putBoolean("SHARE_PREF_MAGAZINE_NEW", true).commit();
            if (mContext != null) {
                intent = new Intent();
                intent.setClass(mContext, TemplateMultiPickerActivity.class);
                startActivity(intent);
            } else {
                Log.e(TAG, "can't launch TemplateMultiPicker");
            }

            break;
        case R.id.photo_fx_button:

            action = "Main_Page: PhotoEffects";
            AsusTracker.sendEvents(mContext,
                    "Main Page Button",
                    "Action Select",
                    action,
                    null);
            AsusTracker.sendStickerStoreEvents(mContext, "Main Page Button",
                    "Action Select", action, null);

            startPhotoFx();

            break;
        case R.id.sticker_diy_button:

            action = "Main_Page: Sticker_DIY";
            AsusTracker.sendEvents(mContext,
                    "Main Page Button",
                    "Action Select",
                    action,
                    null);
            AsusTracker.sendStickerStoreEvents(mContext, "Main Page Button",
                    "Action Select", action, null);

            mSelectedStickerDIY = "SelectedStickerDIY";
            ((CollageMainTabActivity)getActivity()).mFilterTemplate = null;
            sp = mActivity.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
            // The same flow as grid, but it stores ClickDIY=true and opens the picker with
            // argument 1. The DIY badge flag is cleared only when the picker actually launches and
            // the badge is visible; onResume then hides the badge.
            if (sp.getBoolean("ShowDIYPermissionWindow", true) && !Utils.hasReadExternalStoragePermission(mActivity)){
                sp.edit().putBoolean("ClickDIY", true).apply();
                CheckPermissionHelper.checkPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE, 2);
            } else {
                intent = Utils.getBasePickerIntent(mContext, 1);
                startActivityForResult(intent, 100);
                if (mStickerDIYNewIcon.getVisibility() == View.VISIBLE) {
                    SharedPreferences.Editor editor = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("SHARE_PREF_STICKER_DIY_NEW", false);
                    editor.apply();
                }
            }
            break;
        // The store button runs its own check under the same key, with no decline action. The
        // local runnable sends the events, stops the animation, and opens the store only if the
        // network check with argument 1 passes.
        case R.id.store_button:
            Runnable ctaPassRunnable = new Runnable() {
                @Override
                public void run() {
                    String action = "Main_Page: Sticker store";
                    AsusTracker.sendEvents(mContext, "Main Page Button", "Action Select", action, null);
                    AsusTracker.sendStickerStoreEvents(mContext, "Main Page Button", "Action Select", action, null);
                    if (mAnimDrawable != null && mAnimDrawable.isRunning()) {
                        mAnimDrawable.stop();
                    }
                    if (Utils.checkNetworkState(mActivity, 1)) {
                        openStore();
                    }
                }
            };
            new CheckCTAHelper().checkCTA(
                    mActivity,
                    "CTA-shareprefs-Templates",
                    ctaPassRunnable,
                    null);

            break;
        case R.id.vr360_button:
            action = "Main_Page: 360 Collage";
            AsusTracker.sendEvents(mContext,
                    "Main Page Button",
                    "Action Select",
                    action,
                    null);
            AsusTracker.sendStickerStoreEvents(mContext, "Main Page Button",
                    "Action Select", action, null);
            startVr360Activity();
            break;
        default:
            break;
        }
    }

    /**
     * onResume also calls this, but only after mGoogleAdSyncGtmDone is set. For each of the four
     * ad helpers that should show ads, used ads are cleared before a fresh load.
     */
    private void reloadGoogleAd() {
        // These code will be invoked only when GtmContainerCallBack.onLoadFinish is true !

        // Modern
        if (GoogleAdHelper.modern(mContext).isShowAd()) {
            GoogleAdHelper.modern(mContext).clearUsedAds();
            GoogleAdHelper.modern(mContext).loadAds(false);
            Log.d(TAG, "modern clear & load ADs");
        }

        // Festival
        if (GoogleAdHelper.festival(mContext).isShowAd()) {
            GoogleAdHelper.festival(mContext).clearUsedAds();
            GoogleAdHelper.festival(mContext).loadAds(false);
            Log.d(TAG, "festival clear & load ADs");
        }

        // Topic
        if (GoogleAdHelper.topic(mContext).isShowAd()) {
            GoogleAdHelper.topic(mContext).clearUsedAds();
            GoogleAdHelper.topic(mContext).loadAds(false);
            Log.d(TAG, "topic clear & load ADs");
        }

        // FX
        if (GoogleAdHelper.fx(mContext).isShowAd()) {
            GoogleAdHelper.fx(mContext).clearUsedAds();
            GoogleAdHelper.fx(mContext).loadAds(false);
            Log.d(TAG, "fx clear & load ADs");
        }
    }

    /**
     * Shared by the fx button, the fx banner and home button state 1. The fx flag is cleared only
     * while the badge is visible, and the badge itself hides on the next onResume.
     */
    private void startPhotoFx() {
        if (mFxNewIcon.getVisibility() == View.VISIBLE) {
            SharedPreferences pref = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
            pref.edit().putBoolean("SHARE_PREF_FX_NEW", false).commit();
        }

        Intent intent = new Intent();
        intent.setClass(mContext, FxPickerActivity.class);
        startActivity(intent);
    }

    /**
     * Shared by the VR button and home button state 5. It clears SHARE_PREF_VR_NEW only while the
     * VR badge is visible; the next onResume hides it.
     */
    private void startVr360Activity() {
        if (mVrNewIcon.getVisibility() == View.VISIBLE) {
            SharedPreferences pref = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
            pref.edit().putBoolean("SHARE_PREF_VR_NEW", false).commit();
        }

        Intent intent = new Intent();
        intent.setClass(mContext, VrActivity.class);
        startActivity(intent);
    }

    /**
     * Only page 0 reacts. ClickDIY, stored by the last grid or sticker DIY permission request,
     * chooses picker argument 1 or 9. The result is still routed by mSelectedStickerDIY as the
     * last onClick left it.
     */
    @Override
    public void onUpdateSelect(int page) {
        if (page == 0)  {
            SharedPreferences pref = mContext.getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
            if (pref.getBoolean("ClickDIY", false)) {
                Intent intentDIY = Utils.getBasePickerIntent(getContext(), 1);
                startActivityForResult(intentDIY, 100);
            } else {
                Intent intent = Utils.getBasePickerIntent(getContext(), 9);
                startActivityForResult(intent, 100);
            }
        }
    }
}
