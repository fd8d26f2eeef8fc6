package com.teltario.collage.app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.teltario.collage.arcsoft.ArcSoftFace;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.draft.mywork.RestoreMyWork;
import com.teltario.collage.draft.recommand.RestoreRecommend;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.template.TemplateActivity;
import com.teltario.collage.ui.DragView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.ViewController;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.purchase.PurchaseManager;
import com.facebook.CallbackManager;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

abstract public class AbstractCollageActivity extends AppCompatActivity
        implements View.OnClickListener, MenuHelper.UpdateListener,
        StickerTabContainerLayout.OnClickStickerTabListener, TemplatesContainerLayout.OnClickTemplateListener,
        FloatingViewBuilder, FloatingViewRootLayoutContainer, WeakReferenceHandler.MessageHandler,
        ContentVendor.OnVendorCallback, PurchaseManager.OnIabRestore {

    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener controlListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };


    protected static File SAVE_PATH = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES).getPath() + "/PhotoCollage");

    protected WeakReferenceHandler mHandler;

    // template path
    protected String[] mReturnIds = null;
    protected ArrayList<String> mOriginalReturnIds;

    // re-edit flag
    protected boolean mIsReEditing = false;

    // 3rd party lib
    protected ContentVendor mContentVendor;

    private CallbackManager callbackManager;
    private GoogleApiClient client;
    private ProgressDialog mSavingProgressDialog;
    protected MenuHelper mMenuHelper;

    protected Bundle mSavedInstanceState;
    private FrameLayout mImageBackgroundLayout;
    protected StickerTabContainerLayout mStickerTabContainerLayout;
    protected TemplatesContainerLayout mTemplatesContainerLayout;
    protected DisplayMetrics mDisplayMetrics;
    private int mOldOrientation;
    private int mOldSmallestScreenWidthDp;
    // Function Menu Buttons
    public LinearLayout mFunctionMenuLayout;
    // Template Layout
    protected View mTemplateLayout;
    protected LinearLayout mBackgroundShadowLayout;
    protected HorizontalScrollView mHorizontalScrollView;
    protected HorizontalScrollView mStickerHorizontalScrollView;
    protected RecyclerView mRecyclerView;

    protected DragView dragview;
    protected GridView list_font;
    public HorizontalScrollView mTextColorHorizontalScrollView;

    public LinearLayout mTextLayout;
    public LinearLayout mStickerLayout;
    public LinearLayout mStickerTabLayout;
    protected LinearLayout text_align_layout, text_font_layout, text_shadow_layout, text_textcolor_layout,
            text_textbackground_layout;

    public LinearLayout mTextFunctionMenuLayout;
    public RelativeLayout mFunctionDetailLayout;

    private String mCallingPackageName;
    private String mRequestFilename;
    private int mSavingResolution;
    private ArrayList<Message> mOnActivityResultMessageArray = new ArrayList<Message>();
    private boolean mFromGallery = false;
    private boolean mFromFileManager = false;
    protected boolean mFromPromotion = false;
    protected int mPromotionNotifyID = -1;
    protected long mPromotionDebugTime = 0;

    public boolean mFromDraft = false;
    protected boolean mFromDraftFirstTime = false;
    public int mDraftFromPage = -1;
    private boolean mFromDraftBundle = false;
    private String mDraftTitle;

    private int mPromotionId = -1, mDraftId = -1;
    protected int mDraftCategory = -1;
    private int mId = -1;

    public boolean mHaveDraftFilter = false;
    protected boolean mDraftFilter = false;
    private boolean mFromEditIntent = false;
    private boolean mFromSendIntent = false;
    private boolean mFromGalleryEdit = false;
    private boolean mFromGalleryFAB = false;
    protected boolean mFromThemeDiy = false;
    private boolean mFromSendMultipleIntent = false;
    private boolean mExitAfterSave = false;
    private boolean mFromCustomEditIntent = false;
    private boolean mHasContactPermission = true;
    protected String mFromDraftThumbnail;


    protected HorizontalScrollView mTextShadowColorHorizontalScrollView;
    protected HorizontalScrollView mTextBackgroundColorHorizontalScrollView;


    public boolean hasStickerDIYBtn = false;
    public int stickerDIYBtnIndex = 0;

    protected void resetImagePaths(String[] paths) {
        mReturnIds = new String[paths.length];
        System.arraycopy(paths, 0, mReturnIds, 0, paths.length);
    }

    /**
     * Handle message, such as onActivityResult().
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:

                System.gc();
                break;
            case 5:
                Toast.makeText(this, "Compressing bitmap failed, may be caused by low memory.", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                if (!mExitAfterSave) {
                    Toast.makeText(this,
                            (getResources().getString(2131231140)
                                    + " " + getResources().getString(2131231019)),
                            Toast.LENGTH_SHORT).show();
                }
                if (isMessengerMode() || mExitAfterSave) {
                    finish();
                }

                break;
            case 4:
                Toast.makeText(this, 2131231180, Toast.LENGTH_SHORT).show();
                break;
            case 6:
                Log.e("test tag", " call back");
                if (mStickerTabContainerLayout != null) {
                    mStickerTabContainerLayout.updateTumbnail((ContentDataItem) msg.obj);
                }
                break;
            case 7:
                Toast.makeText(this, 2131230903, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                onActivityResult(msg.arg1, msg.arg2, (Intent) msg.obj);
                int i = 0;
                while (mOnActivityResultMessageArray.size() > 0) {
                    if (msg == mOnActivityResultMessageArray.get(i)) {
                        mOnActivityResultMessageArray.remove(i);
                        break;
                    } else {
                        mOnActivityResultMessageArray.remove(i);
                        i--;
                    }
                    i++;
                }
                break;
        }
        if (mSavingProgressDialog != null && mSavingProgressDialog.isShowing()) {
            mSavingProgressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle restore_bundle = savedInstanceState;
        Log.d("AbstractCollageActivity", "onCreate");
        super.onCreate(savedInstanceState);

        Configuration config = getResources().getConfiguration();
        mOldOrientation = config.orientation;
        mOldSmallestScreenWidthDp = config.smallestScreenWidthDp;

        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);


        setContentView(getContentViewId());

        initActionBar();


        if (getWindowManager().getDefaultDisplay().getDisplayId() != Display.DEFAULT_DISPLAY) {
            setButtonsLayoutParams();
        }

        // Show DIY button in sticker tab if available.
        hasStickerDIYBtn = Utils.hasStickerDIY(this);
        stickerDIYBtnIndex = hasStickerDIYBtn ? 1 : 0;

        initTextColorList();

        init();

        mHandler = new WeakReferenceHandler(this);

        // init arcsoft face api
        ArcSoftFace.ArcSoftInit();

        recoverPathFromIntent(getIntent());

        Intent i = getIntent();
        if (i.getAction() != null) {
            mFromEditIntent = i.getAction().equals(Intent.ACTION_EDIT);
            if (mFromEditIntent) {
                i.putExtra("FromActionEdit", true);
            }

            mFromSendIntent = i.getAction().equals(Intent.ACTION_SEND);
            if (mFromSendIntent) {
                i.putExtra("FromActionSend", true);
            }

            mFromSendMultipleIntent = i.getAction().equals(Intent.ACTION_SEND_MULTIPLE);
            if (mFromSendMultipleIntent) {
                i.putExtra("FromActionSendMultiple", true);
            }
        }

        mExitAfterSave = i.getBooleanExtra("INTENT_EXIT_AFTER_SAVE", false);

        mCallingPackageName = i.getStringExtra("CallingPackageName");
        mFromCustomEditIntent = (mCallingPackageName != null);
        mFromGalleryEdit = "com.teltario.gallery".equals(mCallingPackageName);

        mFromThemeDiy = i.getBooleanExtra("FromThemeDiy", false);

        SharedPreferences prefs = getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
        mSavingResolution = prefs.getInt("PREFER_PICTURE_RESOLUTION", -1);

        if (i.hasExtra("CollageStringPathArray")) {
            mFromGallery = getIntent().getBooleanExtra("AsusGallery", false);
            String act = getIntent().getAction();
            if (Intent.ACTION_MAIN.equalsIgnoreCase(act)) {
                mCallingPackageName = "com.teltario.gallery";
                mFromGalleryFAB = true;
            }
            mFromFileManager = getIntent().getBooleanExtra("AsusFileManager", false);

            mFromPromotion = getIntent().getBooleanExtra("PhotoCollagePromotion", false);
            mPromotionNotifyID = getIntent().getIntExtra("PhotoCollageNotifyID", -1);
            mPromotionDebugTime = getIntent().getLongExtra("PhotoCollageDebugTime", 0);

            ArrayList<String> TempOrIds = getIntent().getStringArrayListExtra("CollageStringPathArray");
            if (TempOrIds == null) {
                TempOrIds = new ArrayList<String>();
            }
            // at most 9 images are used
            if (TempOrIds.size() > 9) {
                mOriginalReturnIds = new ArrayList<String>(TempOrIds.subList(0, 9));
            } else {
                mOriginalReturnIds = TempOrIds;
            }

            if (mFromPromotion) {
                getPromotionDate();
                if (i.hasExtra("db_id")) {
                    mPromotionId = i.getIntExtra("db_id", -1);
                    updateDB(mPromotionId);
                }
            }
            resetImagePaths(mOriginalReturnIds.toArray(new String[mOriginalReturnIds.size()]));

        } else if (i.hasExtra("REEDIT")) {
            mIsReEditing = true;
            reEdit(i);
            if (mOriginalReturnIds == null) {
                mOriginalReturnIds = new ArrayList<String>(mReturnIds.length);
            }
            Collections.addAll(mOriginalReturnIds, mReturnIds);
        } else if (i.hasExtra("draft")) {
            mFromDraft = true;
            mFromDraftFirstTime = mFromDraft;
            mDraftFromPage = getIntent().getIntExtra("draft", -1);
            if (mFromDraft) {
                String draft = getIntent().getStringExtra("draft_bundle");
                if (draft.equalsIgnoreCase("mywork"))
                    restore_bundle = RestoreMyWork.getRestoreBundle();
                else
                    restore_bundle = RestoreRecommend.getRestoreBundle();

                mDraftId = getIntent().getIntExtra("draft_id", -1);
                mDraftCategory = restore_bundle.getInt("DRAFT_CATEGORY", -1);
                mFromDraftBundle = restore_bundle.getBoolean("FROM_DRAFT_BUNDLE", false);
                mFromDraftThumbnail = restore_bundle.getString("DRAFT_THUMBNAIL");
                mHaveDraftFilter = restore_bundle.getBoolean("filter", false);
                mId = restore_bundle.getInt("INTENT_EXTRA_MY_WORKS_ID", -1);
                mDraftTitle = restore_bundle.getString("title");
                if (mHaveDraftFilter)
                    mDraftFilter = true;
                Log.d("AbstractCollageActivity", "mHaveDraftFilter = " + mHaveDraftFilter);
            }
        }

        if (i.hasExtra("request_save_location")) {
            SAVE_PATH = new File(i.getStringExtra("request_save_location"));
        }
        if (i.hasExtra("request_save_filename")) {
            mRequestFilename = i.getStringExtra("request_save_filename");
        }

        setSelectButton(true, false, false);
        // hide unused panel
        setLayoutState(View.VISIBLE, View.GONE, View.GONE);

        if (restore_bundle != null) {
            mSavedInstanceState = restore_bundle;

            restoreSavedInstanceState(restore_bundle);
        }

        if (mFromDraft && mDraftCategory != -1) {
            getPromotionDate();
        }

        if (mReturnIds == null) {
            mReturnIds = new String[0];
            super.onBackPressed();
        } else if (mReturnIds.length == 0) {
            super.onBackPressed();
        }


        if (!isAllEditImageExisted()) {
            Toast.makeText(getApplicationContext(), 2131230901, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        callbackManager = CallbackManager.Factory.create();
        mMenuHelper = new MenuHelper(this, callbackManager);
        mContentVendor = ContentVendorHelper.getInstance(this, null);

        // Google AppIndex
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        if (isFromSendIntent() || isFromEditIntent() || isFromCustomEdit() || isFromSendMultipleIntent()) {
            String action = "Action Open";
            String label = (this instanceof CollageActivity) ? "Grid" : "Magazine";
            String from;
            if (isFromSendIntent()) {
                from = "From Send";
            } else if (isFromEditIntent()) {
                from = "From Edit";
            } else if (isFromSendMultipleIntent()) {
                from = "From Send Multiple";
            } else if (isFromGalleryEdit()) {
                from = "From Gallery Edit";
            } else {
                from = mCallingPackageName;
            }
            if (from != null) {
                AsusTracker.sendEvents(getApplicationContext(), from, action, label, null);
            }
        }
        trackGaOfThemeDiy("Action Open", "Magazine");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mHasContactPermission = Utils.hasGetAccountsPermission(this);
        }
    }

    protected void init() {
        ImageButton btn = (ImageButton) findViewById(2131755347);
        btn.setOnClickListener(this);
        btn.setSelected(false);

        btn = (ImageButton) findViewById(2131755349);
        btn.setOnClickListener(this);
        btn.setSelected(false);

        btn = (ImageButton) findViewById(2131755350);
        btn.setOnClickListener(this);
        btn.setSelected(false);

        btn = (AppCompatImageButton) findViewById(2131755864);
        btn.setOnClickListener(text_style_OCL);
        btn.setSelected(false);
        btn = (ImageButton) findViewById(2131755865);
        btn.setOnClickListener(text_style_OCL);
        btn.setSelected(false);
        btn = (ImageButton) findViewById(2131755866);
        btn.setOnClickListener(text_style_OCL);
        btn.setSelected(false);
        btn = (ImageButton) findViewById(2131755867);
        btn.setOnClickListener(text_style_OCL);
        btn.setSelected(false);
        btn = (ImageButton) findViewById(2131755868);
        btn.setOnClickListener(text_style_OCL);
        btn.setSelected(false);


        btn = (ImageButton) findViewById(2131755856);
        btn.setOnClickListener(text_style_OCL);
        btn.setSelected(false);
        btn = (ImageButton) findViewById(2131755857);
        btn.setOnClickListener(text_style_OCL);
        btn.setSelected(false);
        btn = (ImageButton) findViewById(2131755858);
        btn.setOnClickListener(text_style_OCL);
        btn.setSelected(false);
        btn = (ImageButton) findViewById(2131755860);
        btn.setOnClickListener(text_style_OCL);
        btn.setSelected(false);

        Button text_apply = (Button) findViewById(2131755889);
        text_apply.setOnClickListener(text_style_OCL);
        text_apply.setSelected(false);
        text_apply = (Button) findViewById(2131755871);
        text_apply.setOnClickListener(text_style_OCL);
        text_apply.setSelected(true);


        mFunctionMenuLayout = (LinearLayout) findViewById(2131755346);
        mFunctionDetailLayout = (RelativeLayout) findViewById(2131755341);
        mTextFunctionMenuLayout = (LinearLayout) findViewById(2131755351);
        mTextFunctionMenuLayout.setVisibility(View.GONE);

        mTemplateLayout = findViewById(2131755342);
        mHorizontalScrollView = (HorizontalScrollView) findViewById(2131755429);
        mHorizontalScrollView.setVisibility(View.VISIBLE);
        mRecyclerView = (RecyclerView) mTemplateLayout.findViewById(2131755430);

        mTextColorHorizontalScrollView = (HorizontalScrollView) findViewById(2131755896);
        mTextColorHorizontalScrollView.removeAllViews();

        mTextBackgroundColorHorizontalScrollView = (HorizontalScrollView) findViewById(2131755890);
        mTextBackgroundColorHorizontalScrollView.removeAllViews();

        mTextShadowColorHorizontalScrollView = (HorizontalScrollView) findViewById(2131755875);
        mTextShadowColorHorizontalScrollView.removeAllViews();

        mStickerHorizontalScrollView = (HorizontalScrollView) findViewById(2131755808);
        mStickerHorizontalScrollView.removeAllViews();

        try {
            // touch logging only for builds whose version code ends in 1
            if ((getPackageManager().getPackageInfo(getPackageName(), 0).versionCode % 10) == 1) {
                mStickerHorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                Log.d("AbstractCollageActivity", "HorizontalScrollView ACTION_DOWN");
                                Log.d("AbstractCollageActivity", "HorizontalScrollView down : X position: " + event.getX() + " Y position: " + event.getY());
                                break;
                            }
                            case MotionEvent.ACTION_UP: {
                                Log.d("AbstractCollageActivity", "HorizontalScrollView ACTION_UP");
                                Log.d("AbstractCollageActivity", "HorizontalScrollView up : X position: " + event.getX() + " Y position: " + event.getY());
                                break;
                            }
                        }
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mTextLayout = (LinearLayout) findViewById(2131755344);
        mTextLayout.setVisibility(View.GONE);

        mStickerLayout = (LinearLayout) findViewById(2131755345);
        mStickerLayout.setVisibility(View.GONE);
        mStickerTabLayout = (LinearLayout) findViewById(2131755352);
        mStickerTabLayout.setVisibility(View.GONE);

        findViewById(2131755809).setOnClickListener(this);

        mImageBackgroundLayout = getImageBackgroundLayout();

        mBackgroundShadowLayout = (LinearLayout) findViewById(2131755334);

        dragview = (DragView) findViewById(2131755339);

        ((ImageButton) findViewById(2131755350)).setOnClickListener(this);

        list_font = (GridView) findViewById(2131755863);

        text_font_layout = (LinearLayout) findViewById(2131755876);
        text_textcolor_layout = (LinearLayout) findViewById(2131755877);
        text_shadow_layout = (LinearLayout) findViewById(2131755878);
        text_align_layout = (LinearLayout) findViewById(2131755879);
        text_textbackground_layout = (LinearLayout) findViewById(2131755880);


        list_font.setOnItemClickListener(font_OICL);

        SeekBar bg_seekbar = (SeekBar) findViewById(2131755895);
        bg_seekbar.setOnSeekBarChangeListener(alpha_OSBCL);

        SeekBar text_seekbar = (SeekBar) findViewById(2131755888);
        text_seekbar.setOnSeekBarChangeListener(alpha_OSBCL);

        SeekBar text_shadow_seekbar = (SeekBar) findViewById(2131755874);
        text_shadow_seekbar.setOnSeekBarChangeListener(shadow_OSBCL);

        initFontList();

        findViewById(2131755340).setOnTouchListener(new ViewController(this));

        findViewById(2131755891).setOnTouchListener(controlListener);
        findViewById(2131755869).setOnTouchListener(controlListener);
        findViewById(2131755855).setOnTouchListener(controlListener);
        findViewById(2131755885).setOnTouchListener(controlListener);
    }

    protected void reLoadTemplatesContainerLayout() {
        mTemplatesContainerLayout = (TemplatesContainerLayout) getTemplatesContainerLayout(1);
        mTemplatesContainerLayout.updateImages();
        mHorizontalScrollView.removeAllViews();
        if (mTemplatesContainerLayout != null) {
            mHorizontalScrollView.addView(mTemplatesContainerLayout);
        }
        setCurrentScrollPosition(mTemplatesContainerLayout, mHorizontalScrollView);
        if (this instanceof TemplateActivity)
            mHorizontalScrollView.setVisibility(View.GONE);
    }

}
