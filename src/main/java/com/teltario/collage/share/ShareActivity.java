package com.teltario.collage.share;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.camerafx.gif.decoder.GifDrawable;
import com.teltario.collage.R;
import com.teltario.collage.animation.HudToastAnimation;
import com.teltario.collage.app.CollageMainTabActivity;
import com.teltario.collage.app.MenuHelper;
import com.teltario.collage.draft.model.DraftUtils;
import com.teltario.collage.draft.mywork.MyWorkDatabaseHelper;
import com.teltario.collage.fx.FxPickerActivity;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.template.TemplateMultiPickerActivity;
import com.teltario.collage.ui.slidinguppanel.SlidingUpPanelLayout;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.FileUtil;
import com.teltario.collage.util.GeoInfo;
import com.teltario.collage.util.Utils;
import com.teltario.collage.vr.VrActivity;
import com.teltario.collage.vr.VrUtils;
import com.teltario.collage.vr.ui.VrPickerImageView;
import com.teltario.mediapicker.DetailActivity;
import com.teltario.mediapicker.Tool;
import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.widget.AppInviteDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements shareAppListenerAction so the share-app adapter can report a tapped row through
 * sendToActivity.
 */
public class ShareActivity extends AppCompatActivity implements ShareAppRecyclerAdapter.shareAppListenerAction {
    private static final String TAG = "ShareActivity";

    /**
     * Path of the image that is shown and shared. It starts from the extras; saveToGallery
     * replaces it with the copied file and actionInstagram may replace it again, so each later
     * share uses the latest value.
     */
    private String mImagePath;
    private CallbackManager mCallbackManager;
    private ShareHistory mShareHistory;
    /**
     * Rows for the share strip. Each map holds IMAGE, TEXT, PKG_NAME and INFO_NAME, and the last
     * row always has empty package and activity names, which sendToActivity treats as the general
     * share-to entry.
     */
    private List<Map<String, Object>> mShareAppItems;
    /**
     * Package names of the apps shown as rows, handed to AppShareDialog by actionShare, which can
     * append to this same list.
     */
    private List<String> mShareAppName;
    /**
     * Length of the slot arrays in prepareShareAppItems; it equals the eleven entries of the apps
     * table in getIconPosition, so every slot returned there fits.
     */
    private final int SHARE_APP_COUNT = 11;
    /**
     * Cap on app rows before the share-to row is appended, so the strip holds at most eight items.
     */
    private final int SHARE_SHOW_APP_COUNT = 7;
    private ShareRecyclerView mShareAppRecyclerView;
    private ShareAppItemDecor mShareAppItemDecor;
    private RecyclerView.LayoutManager mLayoutManager;
    private ShareAppRecyclerAdapter mShareAppAdapter;
    private EditText mShareTitleText;
    private EditText mShareDescriptionText;
    /**
     * Set once mContentWidth holds the measured popup width, so the menu adapter is measured only
     * once per activity instance.
     */
    private boolean mHasContentWidth = false;
    /**
     * Whether the text scroll view is scrolled past the top block; invalidateOptionsMenu runs only
     * when this value flips.
     */
    private boolean mShowMenuItem = false;
    /**
     * Orientation and smallest width recorded by getConfigurationSetting; onConfigurationChanged
     * recreates the activity only when one of them differs.
     */
    private int mOldOrientation;
    private int mOldSmallestScreenWidthDp;
    private int mContentWidth;
    private MenuHelper mMenuHelper;
    /**
     * Template drawables for the collage try-new grid, obtained in setTryNowLayout from the array
     * chosen by picture count.
     */
    private TypedArray mItemsDrawableId = null;
    /**
     * Overflow menu popup. onKeyDown builds it lazily and reuses it; onPause dismisses it and sets
     * it to null so the next open builds a new one.
     */
    private ListPopupWindow mListPopupWindow = null;
    private SlidingUpPanelLayout mSlidingUpLayout;
    private ShareScrollView mSlidingUpScrollview;

    /**
     * Flags describing where the image came from; they choose the result codes in backToMainPage,
     * onBackPressed and the permission-denied path.
     */
    private boolean mFromGallery = false;
    private boolean mFromFileManager = false;
    private boolean mFromSendAction = false;
    private boolean mFromEditAction = false;
    private boolean mFromSendMultipleAction = false;

    // For saving collage image.
    private String[] mReturnIds = null;
    // For saving magazine image.
    private String[] tempImages;
    /**
     * Parallel to tempImages: an entry equal to asset, ignoring case, makes setTryNowLayout load
     * the path from the app assets, any other entry is handed to Glide unchanged.
     */
    private String[] resTypes;
    /**
     * Row id in the MyWork table, or -1 when none was passed, in which case every query matches by
     * mMyWorksName in column 1 instead.
     */
    private int mMyWorksId;
    /**
     * Name used to find the MyWork row when mMyWorksId is -1; on API 22 and lower updateFileName
     * replaces it with the saved title.
     */
    private String mMyWorksName;
    private String mDraftTitleName;
    // For saving VR image.
    private ArrayList<Integer> mVrIds = new ArrayList<>();
    /**
     * Parallel to mVrIds: index i of each list describes the same VR template, and
     * generateVrTryNew reads both at the same index.
     */
    private ArrayList<String> mVrPaths = new ArrayList<>();
    // For saving animation effects image.
    private ArrayList<String> mAniEffectNames = new ArrayList<>();
    /**
     * Parallel to mAniEffectNames: generateAniEffectTryNew loads entry i as a drawable and tags it
     * with the name at index i.
     */
    private ArrayList<Integer> mAniEffectDrawables = new ArrayList<>();
    // Activity constant and member.
    private static final int COLLAGE_NAME = 0;
    private static final int MAGAZINE_NAME = 1;
    private static final int STICKER_NAME = 2;
    private static final int STICKER_FROM_MAIN_PAGE = 3;
    private static final int DEFAULT_LAYOUT_NAME = 4;
    private static final int VR_NAME = 5;
    private static final int ANI_EFFECT_NAME = 6;

    /**
     * Result code sent by backToEditPage in the collage flow; it differs from RESULT_OK (-1) and
     * RESULT_CANCELED (0), so the caller can tell it apart.
     */
    private static final int RESULT_RESTART_ACTIVITY = 2;
    /**
     * Stays 0, which equals COLLAGE_NAME, when the launching intent has no
     * INTENT_EXTRA_ACTIVIT_NAME extra.
     */
    private int mLastActivityName;
    /**
     * When true, backToMainPage adds the BackFromPhotoCollageDraft and INTENT_FROM_DRAFT_PAGE
     * extras to the main-tab intent.
     */
    private boolean mTabIndex = false;
    /**
     * When true, initViews clears both text fields, and modifyMyWorksName in the VR flow falls
     * back to mMyWorksName for an empty title.
     */
    private boolean mIsFirstTimeSaveVr = false;
    /**
     * Template arrays indexed by picture count minus two: index 0 holds the two-picture array and
     * index 9 the eleven-picture array.
     */
    private final int[] mTemplateArrayResIds = {R.array.two_picture, R.array.three_picture, R.array.four_picture,
            R.array.five_picture, R.array.six_picture, R.array.seven_picture, R.array.eight_picture, R.array.nine_picture,
            R.array.ten_picture, R.array.eleven_picture
    };

    /**
     * Callback for code that lists MyWork entries and has to refresh after this screen writes a
     * new title or description.
     */
    public interface UpdateAdapterListener {
        void onUpdateAdapter();
    }

    /**
     * Static, so shared by every instance of this activity and guarded by synchronizing on the set
     * itself; a listener added twice is kept once because it is a HashSet.
     */
    private static final HashSet<UpdateAdapterListener> mUpdateAdapterListListeners = new HashSet<>();

    /**
     * Entries stay registered until removeListener is called, since the set outlives any single
     * activity.
     */
    public static void addListener(UpdateAdapterListener mListener) {
        synchronized (mUpdateAdapterListListeners) {
            mUpdateAdapterListListeners.add(mListener);
        }
    }

    public static void removeListener(UpdateAdapterListener mListener) {
        synchronized (mUpdateAdapterListListeners) {
            mUpdateAdapterListListeners.remove(mListener);
        }
    }

    /**
     * Copies the set under the lock and calls each listener outside it, so a listener may add or
     * remove listeners during its callback without a ConcurrentModificationException and without
     * holding the lock while it runs.
     */
    public static void notifyUpdate() {
        HashSet<UpdateAdapterListener> listeners;
        synchronized (mUpdateAdapterListListeners) {
            listeners = (HashSet<UpdateAdapterListener>) mUpdateAdapterListListeners.clone();
        }
        for (UpdateAdapterListener l : listeners) {
            l.onUpdateAdapter();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Records the baseline configuration and sets the fullscreen flag before the content view
        // is inflated.
        getConfigurationSetting();
        setContentView(R.layout.activity_share);
        initActionBar();
        // Must run before initIcons and setShareLayout, because both branch on mLastActivityName
        // and the list fields read here.
        initSavedInstanceState(savedInstanceState);

        // Builds the share rows before setShareLayout hands them to the recycler view in
        // setShareAppLayout.
        initIcons();
        initThumbnails();
        setShareLayout();
        mShareHistory = new ShareHistory(this);
        // On API 21 and lower the soft keyboard neither resizes nor pans the window, so the
        // computed layout sizes stay as they are.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recreating rebuilds the weights, panel height and thumbnail sizes, which are all
        // computed from display metrics at creation; other configuration changes keep the current
        // layout.
        if (mOldSmallestScreenWidthDp != newConfig.smallestScreenWidthDp || mOldOrientation != newConfig.orientation) {
            recreate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: {
                if (mListPopupWindow == null) {
                    View imgMenuView = findViewById(R.id.img_menu);
                    mListPopupWindow = new ListPopupWindow(this);
                    mListPopupWindow.setAdapter(mMenuHelper.getAdapter());
                    mMenuHelper.setListMenu(mListPopupWindow);
                    mListPopupWindow.setAnchorView(imgMenuView);
                    // A negative offset equal to the toolbar height lifts the popup by that amount
                    // relative to the anchor.
                    mListPopupWindow.setVerticalOffset(-findViewById(R.id.toolbar).getHeight());
                    mListPopupWindow.setModal(true);
                    if (!mHasContentWidth) {
                        // Measured once and cached, since the adapter content does not change
                        // between openings within this instance.
                        mContentWidth = Utils.measureContentWidth(this, mMenuHelper.getAdapter());
                        mHasContentWidth = true;
                    }
                    mListPopupWindow.setContentWidth(mContentWidth);
                    mListPopupWindow.setOnItemClickListener(mMenuHelper.getMenuItemClickLister());
                }
                mListPopupWindow.show();

                break;
            }
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // On API 23 and later the storage permission is checked on each resume with request code
        // 2, the same code handled in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CheckPermissionHelper.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 2);
        }

        // Runs on every resume, so the CallbackManager and MenuHelper are rebuilt each time and
        // the new-item badge reflects the current menu state.
        initMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        AsusTracker.sendView(getApplicationContext(), getLocalClassName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // A dismissed popup is dropped so that the next menu key press builds a fresh one against
        // the current views.
        if (mListPopupWindow != null) {
            mListPopupWindow.dismiss();
            mListPopupWindow = null;
        }
        // On API 22 and lower the texts are written here, on newer versions in onDestroy, so on a
        // given device only one of the two callbacks writes them; here it may run several times
        // per instance.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            modifyMyWorksName();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        // Writes the title and description once, at destruction, on API 23 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            modifyMyWorksName();
        }
        // Clears the panel reference handed over in setShareAppLayout.
        if (mShareAppRecyclerView != null) {
            mShareAppRecyclerView.setSlidingUpPanelLayout(null);
        }

        // Frees the try-new thumbnails in the left and right columns before the activity is torn
        // down.
        releaseTryNewLayout(R.id.left_column_layout);
        releaseTryNewLayout(R.id.right_column_layout);

        super.onDestroy();
        Log.d(TAG, "onDestroy");

    }

    /**
     * For each ImageView child, recycles the bitmap of a BitmapDrawable or detaches the callback
     * of any other drawable, then removes all children so no view still draws a recycled bitmap.
     * Does nothing when the id does not resolve to a LinearLayout.
     */
    private void releaseTryNewLayout(int linearLayout) {

        if (findViewById(linearLayout) instanceof LinearLayout) {
            LinearLayout aLayout = ((LinearLayout) findViewById(linearLayout));
            int cnt = aLayout.getChildCount();
            for (int i = 0; i < cnt; i++) {
                if (aLayout.getChildAt(i) instanceof ImageView) {
                    ImageView imageView = (ImageView) aLayout.getChildAt(i);
                    // Only bitmap drawables are recycled; other drawables just have their callback
                    // cleared so they stop invalidating the view.
                    if (imageView.getDrawable() instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = ((BitmapDrawable) imageView.getDrawable());
                        if (bitmapDrawable.getBitmap() != null) {
                            bitmapDrawable.getBitmap().recycle();
                        }
                    } else if (imageView.getDrawable() != null) {
                        ((ImageView) aLayout.getChildAt(i)).getDrawable().setCallback(null);
                    }
                }
            }
            // Removing the children after recycling keeps the recycled bitmaps from being drawn
            // again.
            aLayout.removeAllViews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("INTENT_EXTRA_IMAGE_PATH", mImagePath);
        outState.putBoolean("INTENT_EXTRA_IMAGE_FROM", mFromGallery);
        outState.putBoolean("INTENT_EXTRA_IMAGE_FROM_FILEMANAGER", mFromFileManager);
        outState.putBoolean("INTENT_EXTRA_IMAGE_FROM_SEND_MULTIPLE", mFromSendMultipleAction);
        outState.putBoolean("INTENT_EXTRA_IMAGE_FROM_SEND", mFromSendAction);
        outState.putBoolean("INTENT_EXTRA_IMAGE_FROM_EDIT", mFromEditAction);

        outState.putInt("INTENT_EXTRA_ACTIVIT_NAME", mLastActivityName);
        outState.putString("INTENT_EXTRA_MY_WORKS_NAME", mMyWorksName);
        outState.putInt("INTENT_EXTRA_MY_WORKS_ID", mMyWorksId);
        outState.putString("title", mDraftTitleName);
        outState.putBoolean("tab_index_key", mTabIndex);
        outState.putBoolean("INTENT_EXTRA_VR_FIRST_SAVE", mIsFirstTimeSaveVr);

        if (mLastActivityName == COLLAGE_NAME) {
            outState.putStringArray("INTENT_EXTRA_PHOTO_ID", mReturnIds);
        } else if (mLastActivityName == MAGAZINE_NAME || mLastActivityName == STICKER_NAME) {
            outState.putStringArray("INTENT_EXTRA_MAGAZINE_PATH_LIST", tempImages);
            outState.putStringArray("INTENT_EXTRA_MAGAZINE_RESTYPE_LIST", resTypes);
        } else if (mLastActivityName == VR_NAME) {
            outState.putIntegerArrayList("INTENT_EXTRA_VR_ID_LIST", mVrIds);
            outState.putStringArrayList("INTENT_EXTRA_VR_PATH_LIST", mVrPaths);
        } else if (mLastActivityName == ANI_EFFECT_NAME) {
            outState.putStringArrayList("INTENT_EXTRA_ANI_EFFECT_NAME_LIST", mAniEffectNames);
            outState.putIntegerArrayList("INTENT_EXTRA_ANI_EFFECT_DRAWABLE_LIST", mAniEffectDrawables);
        }
    }

    @Override
    public void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
        super.onActivityResult(_requestCode, _resultCode, _intent);
        if (!GeoInfo.isCNDevice()) {
            if (_requestCode == AppInviteDialog.DEFAULT_REQUEST_CODE) {
                mCallbackManager.onActivityResult(_requestCode, _resultCode, _intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (requestCode == 2) {
                    if (CheckPermissionHelper.isGrantResultExist(grantResults)) {
                        // If request is cancelled, the result arrays are empty.
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setLayout();
                            break;
                        }
                    }
                    // Same result codes as onBackPressed, so the caller sees a refused permission
                    // the same way as a back press.
                    if (mFromSendAction || mFromEditAction || mFromSendMultipleAction) {
                        setResult(Activity.RESULT_OK);
                    } else if (mLastActivityName == ANI_EFFECT_NAME) {
                        setResult(Activity.RESULT_CANCELED);
                    }
                    finish();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar up arrow behaves like the back key, including the result codes set in
        // onBackPressed.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stores the orientation and smallest width so onConfigurationChanged can tell a real layout
     * change from other changes, then hides the status bar.
     */
    private void getConfigurationSetting() {
        Configuration configuration = getResources().getConfiguration();
        mOldOrientation = configuration.orientation;
        mOldSmallestScreenWidthDp = configuration.smallestScreenWidthDp;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Installs the toolbar as the support action bar with a tinted back arrow and an empty title;
     * the icon is skipped when either view is missing.
     */
    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null && toolbar != null) {
            Drawable actionBarBack = Utils.getDrawableResource(this, R.drawable.ic_arrow_back_24dp);
            actionBarBack.setColorFilter(getResources().getColor(R.color.action_bar_back_icon_color), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationIcon(actionBarBack);
            actionbar.setTitle("");
        }
    }

    /**
     * On first launch state comes from the intent; after recreation the same keys come from the
     * bundle written by onSaveInstanceState. List fields are set only in the branch matching
     * mLastActivityName, so the other lists keep their initial values.
     */
    private void initSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Intent intent = this.getIntent();
            Log.e(TAG, "intent data is " + intent.getDataString());
            mImagePath = intent.getStringExtra("INTENT_EXTRA_IMAGE_PATH");
            mFromGallery = intent.getBooleanExtra("INTENT_EXTRA_IMAGE_FROM", false);
            mFromFileManager = intent.getBooleanExtra("INTENT_EXTRA_IMAGE_FROM_FILEMANAGER", false);
            mFromSendAction = intent.getBooleanExtra("INTENT_EXTRA_IMAGE_FROM_SEND", false);
            mFromEditAction = intent.getBooleanExtra("INTENT_EXTRA_IMAGE_FROM_EDIT", false);
            mFromSendMultipleAction = intent.getBooleanExtra("INTENT_EXTRA_IMAGE_FROM_SEND_MULTIPLE", false);

            // Without this extra mLastActivityName keeps its default 0, and none of the list
            // extras is read.
            if (intent.hasExtra("INTENT_EXTRA_ACTIVIT_NAME")) {
                mLastActivityName = intent.getIntExtra("INTENT_EXTRA_ACTIVIT_NAME", -1);
                Log.e(TAG, "mLastActivityName is " + mLastActivityName);
                if (mLastActivityName == COLLAGE_NAME) {
                    // return from photo collage page choosing photo
                    mReturnIds = intent.getStringArrayExtra("INTENT_EXTRA_PHOTO_ID");

                } else if (mLastActivityName == MAGAZINE_NAME || mLastActivityName == STICKER_NAME) {
                    tempImages = intent.getStringArrayExtra("INTENT_EXTRA_MAGAZINE_PATH_LIST");
                    resTypes = intent.getStringArrayExtra("INTENT_EXTRA_MAGAZINE_RESTYPE_LIST");
                } else if (mLastActivityName == VR_NAME) {
                    // These getters return null when the extra is absent, replacing the empty
                    // lists the fields start with.
                    mVrIds = intent.getIntegerArrayListExtra("INTENT_EXTRA_VR_ID_LIST");
                    mVrPaths = intent.getStringArrayListExtra("INTENT_EXTRA_VR_PATH_LIST");
                } else if (mLastActivityName == ANI_EFFECT_NAME) {
                    mAniEffectNames = intent.getStringArrayListExtra("INTENT_EXTRA_ANI_EFFECT_NAME_LIST");
                    mAniEffectDrawables = intent.getIntegerArrayListExtra("INTENT_EXTRA_ANI_EFFECT_DRAWABLE_LIST");
                }

            }
            mMyWorksName = intent.getStringExtra("INTENT_EXTRA_MY_WORKS_NAME");
            // -1 means no row id, which switches getMyWorksInfo, getThumbnailName and
            // updateFileName to matching by name.
            mMyWorksId = intent.getIntExtra("INTENT_EXTRA_MY_WORKS_ID", -1);
            mDraftTitleName = intent.getStringExtra("title");
            mTabIndex = intent.getBooleanExtra("tab_index_key", false);
            mIsFirstTimeSaveVr = intent.getBooleanExtra("INTENT_EXTRA_VR_FIRST_SAVE", false);
        } else {
            mImagePath = savedInstanceState.getString("INTENT_EXTRA_IMAGE_PATH");
            mFromGallery = savedInstanceState.getBoolean("INTENT_EXTRA_IMAGE_FROM", false);
            mFromFileManager = savedInstanceState.getBoolean("INTENT_EXTRA_IMAGE_FROM_FILEMANAGER", false);
            mFromSendAction = savedInstanceState.getBoolean("INTENT_EXTRA_IMAGE_FROM_SEND", false);
            mFromEditAction = savedInstanceState.getBoolean("INTENT_EXTRA_IMAGE_FROM_EDIT", false);
            mFromSendMultipleAction = savedInstanceState.getBoolean("INTENT_EXTRA_IMAGE_FROM_SEND_MULTIPLE", false);

            // getInt without a default returns 0 when the key is missing.
            mLastActivityName = savedInstanceState.getInt("INTENT_EXTRA_ACTIVIT_NAME");
            if (mLastActivityName == COLLAGE_NAME) {
                // return from photo collage page choosing photo
                mReturnIds = savedInstanceState.getStringArray("INTENT_EXTRA_PHOTO_ID");

            } else if (mLastActivityName == MAGAZINE_NAME || mLastActivityName == STICKER_NAME) {
                tempImages = savedInstanceState.getStringArray("INTENT_EXTRA_MAGAZINE_PATH_LIST");
                resTypes = savedInstanceState.getStringArray("INTENT_EXTRA_MAGAZINE_RESTYPE_LIST");
            } else if (mLastActivityName == VR_NAME) {
                mVrIds = savedInstanceState.getIntegerArrayList("INTENT_EXTRA_VR_ID_LIST");
                mVrPaths = savedInstanceState.getStringArrayList("INTENT_EXTRA_VR_PATH_LIST");
            } else if (mLastActivityName == ANI_EFFECT_NAME) {
                mAniEffectNames = savedInstanceState.getStringArrayList("INTENT_EXTRA_ANI_EFFECT_NAME_LIST");
                mAniEffectDrawables = savedInstanceState.getIntegerArrayList("INTENT_EXTRA_ANI_EFFECT_DRAWABLE_LIST");
            }

            mMyWorksName = savedInstanceState.getString("INTENT_EXTRA_MY_WORKS_NAME");
            mMyWorksId = savedInstanceState.getInt("INTENT_EXTRA_MY_WORKS_ID", -1);
            mDraftTitleName = savedInstanceState.getString("title");
            mTabIndex = savedInstanceState.getBoolean("tab_index_key", false);
            mIsFirstTimeSaveVr = savedInstanceState.getBoolean("INTENT_EXTRA_VR_FIRST_SAVE", false);
        }
    }

    /**
     * mShareAppName must be a new list before prepareShareAppItems runs, because that method
     * appends the package of every row it builds.
     */
    private void initIcons() {
        mShareAppName = new ArrayList<>();
        mShareAppItems = prepareShareAppItems();
    }

    private void initThumbnails() {
        ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);
        thumbnail.setOnClickListener(new ThumbnailClickListener());
    }

    /**
     * Opens a full view of mImagePath: VR results open as a panorama through VrUtils, every other
     * result opens in DetailActivity with the path as both thumbnail and source data.
     */
    private class ThumbnailClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mLastActivityName == VR_NAME) {
                VrUtils.showAsPanorama(ShareActivity.this, mImagePath, false);
            } else {
                Intent intent = new Intent();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Tool receives the current display metrics before DetailActivity is started.
                Tool.setDisplayMetrics(dm);
                intent.setClass(ShareActivity.this, DetailActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("THUMBNAIL_DATA", mImagePath);
                bundle.putString("SOURCE_DATA", mImagePath);
                bundle.putBoolean("IS_IN_CANDIDATE", false);

                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Builds the image layout only if write permission is already held; otherwise the permission
     * callback builds it later. setSlidingUpLayout must precede setShareAppLayout, which hands
     * mSlidingUpLayout to the recycler view, and initViews, which enables or disables touch on
     * that panel.
     */
    private void setShareLayout() {
        if (Utils.hasWriteExternalStoragePermission(this)) {
            setLayout();
        }
        setTryNowLayout();
        setSlidingUpLayout();
        setSlidingUpView();

        setShareAppLayout(mShareAppItems);
        initViews();

    }

    private void initMenu() {
        // A new CallbackManager and MenuHelper are made on each call, and onActivityResult uses
        // whichever CallbackManager was made last.
        mCallbackManager = CallbackManager.Factory.create();
        mMenuHelper = new MenuHelper(this, mCallbackManager);
        mMenuHelper.initMenuItem();
        ImageButton menu = (ImageButton) findViewById(R.id.img_menu);
        menu.setOnClickListener(new MenuClickListener());
        // The helper's value selects the badge state; see showNewIcon for the meaning of each
        // value.
        showNewIcon(mMenuHelper.isShowMenuNew());
    }

    @Override
    public void sendToActivity(int pos) {
        Log.d(TAG, "position = " + pos);

        final String pkgName = mShareAppItems.get(pos).get("PKG_NAME").toString();
        final String infoName = mShareAppItems.get(pos).get("INFO_NAME").toString();
        Log.d(TAG, "pkgName = " + pkgName + " infoName = " + infoName);


        if (mLastActivityName != STICKER_FROM_MAIN_PAGE && mLastActivityName != ANI_EFFECT_NAME) {
            // With false no scan starts here and the already-saved toast is shown, because the
            // scan branch in saveToGallery needs showToast to be true.
            saveToGallery(false);
        }

        Log.d(TAG, "mImagePath = " + mImagePath);
        // The instagram package may get a different file, so the File and Uri below are built from
        // the returned path.
        mImagePath = actionInstagram(pkgName, mImagePath);

        final File imageFileToShare = new File(mImagePath);
        Uri uri = Uri.fromFile(imageFileToShare);

        // Both names empty marks the trailing share-to row appended by prepareShareAppItems.
        if (pkgName.equalsIgnoreCase("") && infoName.equalsIgnoreCase("")) {
            actionShare(uri, mShareAppName);

        } else if (pkgName.equals("com.facebook.orca")) {
            startToShare(pkgName, infoName, uri, imageFileToShare);
        } else {
            // Null means the media store has no row for the file yet, so it has to be scanned
            // before a content Uri exists.
            final Uri u = isUriExist(imageFileToShare);
            if (u == null) {
                // The scan callback arrives off the UI thread, so the share is posted back with
                // runOnUiThread; it uses the Uri the scanner assigned, which shadows the outer
                // file Uri.
                MediaScannerConnection.scanFile(ShareActivity.this,
                        new String[]{mImagePath}, new String[]{"image/*"},
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, final Uri uri) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        startToShare(pkgName, infoName, uri, imageFileToShare);
                                    }
                                });
                            }
                        });
            } else {
                startToShare(pkgName, infoName, u, imageFileToShare);
            }
        }

    }

    /**
     * Returns the media store content Uri that Utils finds for the file, or null when it finds
     * none.
     */
    private Uri isUriExist(File imageFileToShare) {
        Uri u = Utils.getImageContentUri(this, imageFileToShare);
        return u != null ? u : null;
    }

    /**
     * Sends the tracker event, puts the title and the description joined by a newline on the
     * clipboard, then launches the target. For example, title Trip and description Beach become
     * the text Trip, a newline, then Beach.
     */
    private void startToShare(String pkgName, String infoName, Uri uri, final File imageFileToShare) {
        sendGATracker(pkgName);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        String textToCopy = mShareTitleText.getText().toString() + "\n" + mShareDescriptionText.getText().toString();
        ClipData clip = ClipData.newPlainText(TAG, textToCopy);
        clipboard.setPrimaryClip(clip);

        // The clipboard is written in every case, but the copied-text toast shows only while the
        // title field is not GONE.
        if (mShareTitleText.getVisibility() != View.GONE) {
            Toast toast = Toast.makeText(ShareActivity.this, getResources().getString(R.string.share_text_to_clipboard), Toast.LENGTH_SHORT);
            toast.show();
        }
        shareAction(pkgName, infoName, uri, imageFileToShare);
    }

    /**
     * 0 makes the badge invisible, 1 shows the main-page variant, and any other value shows the
     * default variant before making it visible.
     */
    private void showNewIcon(int isShow) {
        ImageView menuNew = (ImageView) findViewById(R.id.menu_new);
        if (isShow == 0) {
            menuNew.setVisibility(View.INVISIBLE);
        } else {
            if (isShow == 1) {
                menuNew.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_menu_new_in_main));
            } else {
                menuNew.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_menu_new));
            }
            menuNew.setVisibility(View.VISIBLE);
        }
    }

    private List<Map<String, Object>> prepareShareAppItems() {
        // Excludes this app's own package, so it is never offered as a share target of itself.
        final List<String> blockPackageName = Collections.singletonList("com.teltario.collage");

        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*");
        List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);

        HashSet<String> packageNames = new HashSet<>(0);
        List<ResolveInfo> appInfos = new ArrayList<>(0);
        ResolveInfo info;

        Map<String, Drawable> appIcons = new HashMap<>(0);

        for (ResolveInfo tempInfo : infos) {
            if (!packageNames.contains(tempInfo.activityInfo.packageName)
                    &&
                    !blockPackageName.contains(tempInfo.activityInfo.packageName)
                    ) {
                packageNames.add(tempInfo.activityInfo.packageName);
                // The application icon is used only when GeoInfo.isCNSku() is true; otherwise
                // getIconDrawable supplies a bundled one.
                appIcons.put(tempInfo.activityInfo.packageName, packageManager.getApplicationIcon(tempInfo.activityInfo.applicationInfo));
                appInfos.add(tempInfo);
            }
        }

        // Indexed by slot, not by query order; a slot left null is skipped when the rows are
        // built.
        Drawable[] appIcon = new Drawable[SHARE_APP_COUNT];
        String[] appName = new String[SHARE_APP_COUNT];
        String[] pkgName = new String[SHARE_APP_COUNT];
        String[] infoName = new String[SHARE_APP_COUNT];

        int pos = -1;

        Iterator<ResolveInfo> iterator = appInfos.iterator();
        while (iterator.hasNext()) {
            info = iterator.next();
            pos = getIconPosition(info.activityInfo.packageName);
            // Skips packages without a slot, the two activity names checked by isGooglePlusPhotos
            // and isLineSave, and slot 9 when GeoInfo.isCNSku() is false and isUserLogin() returns
            // false.
            if (pos == -1 || isGooglePlusPhotos(info.activityInfo.name) || isLineSave(info.activityInfo.name)
                    || (!GeoInfo.isCNSku() && pos == 9 && !isUserLogin())
                    ) {
                continue;
            }
            Drawable tempDrawable;
            if (GeoInfo.isCNSku()) {
                tempDrawable = appIcons.get(info.activityInfo.packageName);
            } else {
                tempDrawable = getIconDrawable(pos);
            }

            // The label comes from the resolved activity, so it follows the device language.
            String tempName = info.loadLabel(packageManager).toString();

            appIcon[pos] = tempDrawable;
            appName[pos] = tempName;
            pkgName[pos] = info.activityInfo.packageName;
            infoName[pos] = info.activityInfo.name;
            Log.d(TAG, "pos = " + pos + ", icon = " + tempDrawable.toString()
                            + ", label = " + tempName + ", pkgName = " + pkgName[pos]
                            + ", infoName = " + infoName[pos]
            );
        }

        List<Map<String, Object>> items = new ArrayList<>();
        // Walks slots in order, so the first seven filled slots become rows; with slots 0, 1, 3,
        // 4, 5, 6, 7 and 8 filled, slot 8 is dropped and its package never reaches mShareAppName.
        for (int i = 0; i < SHARE_APP_COUNT; ++i) {
            if (appIcon[i] != null && appName[i] != null && items.size() < SHARE_SHOW_APP_COUNT) {
                Map<String, Object> item = new HashMap<>();
                item.put("IMAGE", appIcon[i]);
                // The katana package gets a fixed label instead of the one loaded from its
                // activity.
                if (pkgName[i].contentEquals("com.facebook.katana")) {
                    item.put("TEXT", "Facebook");
                } else {
                    item.put("TEXT", appName[i]);
                }
                item.put("PKG_NAME", pkgName[i]);
                item.put("INFO_NAME", infoName[i]);
                items.add(item);
                // add all app_pkg_name
                mShareAppName.add(pkgName[i]);
            }
        }

        // The share-to row is appended after the cap check, so it is present even when all seven
        // app rows are filled.
        Map<String, Object> shareToOtherItem = new HashMap<>();
        shareToOtherItem.put("IMAGE", getResources().getDrawable(R.drawable.ic_share_share));
        shareToOtherItem.put("TEXT", getResources().getString(R.string.share_to));
        shareToOtherItem.put("PKG_NAME", "");
        shareToOtherItem.put("INFO_NAME", "");
        items.add(shareToOtherItem);

        return items;
    }

    /**
     * Builds a horizontal list of share rows; the adapter receives this activity as its listener,
     * which routes taps to sendToActivity, and ShareAppItemDecor is built with 15 for the spacing
     * between items.
     */
    private void setShareAppLayout(List<Map<String, Object>> items) {
        mShareAppRecyclerView = (ShareRecyclerView) findViewById(R.id.share_app_recycle_view);
        mShareAppRecyclerView.setHasFixedSize(false);

        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mShareAppRecyclerView.setLayoutManager(mLayoutManager);

        mShareAppAdapter = new ShareAppRecyclerAdapter(items, this);
        mShareAppRecyclerView.setAdapter(mShareAppAdapter);

        mShareAppItemDecor = new ShareAppItemDecor(15);
        mShareAppRecyclerView.addItemDecoration(mShareAppItemDecor);
        // onDestroy sets this panel reference back to null.
        mShareAppRecyclerView.setSlidingUpPanelLayout(mSlidingUpLayout);

    }

    /**
     * Maps a package name, ignoring case, to a slot in one of three tables: appsCN when
     * GeoInfo.isCNDevice() is true, the gif table in the ANI_EFFECT_NAME flow, otherwise the
     * eleven-entry apps table; -1 means no slot. The slot also indexes the arrays in
     * getIconDrawable. For example, the whatsapp package gets 3 normally and 1 in the animation
     * flow.
     */
    private int getIconPosition(String pkgName) {
        String[] apps = {
                "com.teltario.zencircle",
                "com.facebook.katana",
                "com.instagram.android",
                "com.whatsapp",
                "jp.naver.line.android",
                "com.facebook.orca",
                "com.google.android.apps.docs",
                "com.google.android.gm",
                "com.google.android.talk",
                "com.google.android.apps.plus",
                "com.teltario.gallery"
        };
        // Same order as apps without its first and third entries, matching
        // apps_icon_support_gif_name entry by entry.
        String[] apps_support_gif = {
                "com.facebook.katana",
                "com.whatsapp",
                "jp.naver.line.android",
                "com.facebook.orca",
                "com.google.android.apps.docs",
                "com.google.android.gm",
                "com.google.android.talk",
                "com.google.android.apps.plus",
                "com.teltario.gallery"
        };
        String[] appsCN = {
                "com.sina.weibo",
                "com.tencent.mm",
                "com.tencent.mobileqq"
        };
        // Selects the table length that matches the device check made just below.
        int apps_cnt = GeoInfo.isCNDevice() ? appsCN.length : apps.length;
        if (GeoInfo.isCNDevice()) {
            for (int i = 0; i < apps_cnt; i++) {
                if (pkgName.equalsIgnoreCase(appsCN[i])) {
                    return i;
                }
            }
        } else {
            // In the animation flow the regular table is never consulted, so packages outside the
            // gif table get -1 and are left out.
            if (mLastActivityName == ANI_EFFECT_NAME) {
                apps_cnt = apps_support_gif.length;
                for (int i = 0; i < apps_cnt; i++) {
                    if (pkgName.equalsIgnoreCase(apps_support_gif[i])) {
                        return i;
                    }
                }
                return -1;
            }

            for (int i = 0; i < apps_cnt; i++) {
                if (pkgName.equalsIgnoreCase(apps[i])) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the bundled icon for a slot from getIconPosition, choosing the gif array in the
     * ANI_EFFECT_NAME flow so the index lines up with that table; the slot must be below the
     * chosen array's length of 11 or 9.
     */
    private Drawable getIconDrawable(int postion) {
        int[] apps_icon_name = {
                R.drawable.ic_share_app_zencircle,
                R.drawable.ic_share_app_facebook,
                R.drawable.ic_share_app_instagram,
                R.drawable.ic_share_app_whatsapp,
                R.drawable.ic_share_app_line,
                R.drawable.ic_share_app_messenger,
                R.drawable.ic_share_app_drive,
                R.drawable.ic_share_app_gmail,
                R.drawable.ic_share_app_hangout,
                R.drawable.ic_share_app_gplus,
                R.drawable.ic_share_app_gallery,
        };

        int[] apps_icon_support_gif_name = {
                R.drawable.ic_share_app_facebook,
                R.drawable.ic_share_app_whatsapp,
                R.drawable.ic_share_app_line,
                R.drawable.ic_share_app_messenger,
                R.drawable.ic_share_app_drive,
                R.drawable.ic_share_app_gmail,
                R.drawable.ic_share_app_hangout,
                R.drawable.ic_share_app_gplus,
                R.drawable.ic_share_app_gallery
        };

        return mLastActivityName == ANI_EFFECT_NAME ? getResources().getDrawable(apps_icon_support_gif_name[postion]) :
                getResources().getDrawable(apps_icon_name[postion]);
    }

    /**
     * Reads the isLoggedIn flag from another package's UserStatus preferences through a restricted
     * package context; returns false when that package is missing or the key is absent.
     */
    private boolean isUserLogin() {
        boolean data = false;
        try {
            Context con = createPackageContext("com.teltario.zencircle",
                    Context.CONTEXT_RESTRICTED);
            SharedPreferences prf = con
                    .getSharedPreferences("UserStatus",
                            Context.MODE_MULTI_PROCESS);
            data = prf.getBoolean("isLoggedIn", false);
            Log.d(TAG, "data " + data);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        return data;
    }

    /**
     * Returns true only on the first call after the app's data is created or cleared: that call
     * stores false under SHARE_PREF_SLIDE_ANIMATION, and every later call reads back that false.
     */
    private boolean isFirstTimeVisit() {
        SharedPreferences firstTimeVisitShare = getSharedPreferences("SHARE_PREF", MODE_PRIVATE);
        Boolean isFirstTime = firstTimeVisitShare.getBoolean("SHARE_PREF_SLIDE_ANIMATION", true);
        if (isFirstTime == true) {
            // commit writes the change before returning, so the tutorial shows only once even if
            // the screen is recreated right away.
            firstTimeVisitShare.edit().putBoolean("SHARE_PREF_SLIDE_ANIMATION", false).commit();
            Log.d(TAG, "FIRST TIME VISIT SharePage");
        } else {
            Log.d(TAG, "NOT first time visit SharePage");
        }

        return isFirstTime;
    }

    /**
     * Matches this one activity alias by exact name, so prepareShareAppItems skips it even though
     * its package may have a slot.
     */
    private boolean isGooglePlusPhotos(String name) {
        return name.equals("com.google.android.apps.photos.phone.SendContentActivityAlias");
    }

    /**
     * Matches this one activity by exact name, so prepareShareAppItems skips it while other
     * activities of the same package can still fill the slot.
     */
    private boolean isLineSave(String name) {
        return name.equals("com.linecorp.linekeep.ui.KeepSaveActivity");
    }

    /**
     * Only for the instagram package and outside the VR flow, replaces the path with the one
     * Utils.applyToInstagram returns; every other case returns the path unchanged.
     */
    private String actionInstagram(String pkgName, String imagePath) {

        if (mLastActivityName != VR_NAME) {
            if (pkgName.equals("com.instagram.android")) {
                imagePath = Utils.applyToInstagram(this, imagePath);
            }

        }
        return imagePath;

    }

    /**
     * Opens AppShareDialog with the granted Uri and the list of packages; in the animation flow
     * two more package names join that list first.
     */
    private void actionShare(Uri uri, List<String> app) {
        uri = Utils.grantFileUriPermission(this, uri);
        if (mLastActivityName == ANI_EFFECT_NAME) {
            app.add("com.teltario.zencircle");
            app.add("com.instagram.android");
        }
        AppShareDialog appShareDialog = new AppShareDialog(this, uri, app);
        appShareDialog.show();
    }

    /**
     * Maps each known package name to a label for the tracker event; an unknown package sends the
     * event with a null label.
     */
    private void sendGATracker(String pkgName) {
        // send google analytics
        String sharePkgName = null;
        switch (pkgName) {
            case "com.teltario.zencircle":
                sharePkgName = "Share Page: ZenCircle";
                break;
            case "com.facebook.katana":
                sharePkgName = "Share Page: Facebook";
                break;
            case "com.instagram.android":
                sharePkgName = "Share Page: Instagram";
                break;
            case "com.facebook.orca":
                sharePkgName = "Share Page: Messager";
                break;
            case "com.google.android.apps.plus":
                sharePkgName = "Share Page: Google Plus";
                break;
            case "jp.naver.line.android":
                sharePkgName = "Share Page: Line";
                break;
            case "com.google.android.talk":
                sharePkgName = "Share Page: Hangout";
                break;
            case "com.google.android.apps.docs":
                sharePkgName = "Share Page: Drive";
                break;
            case "com.google.android.gm":
                sharePkgName = "Share Page: Gmail";
                break;
            case "com.teltario.gallery":
                sharePkgName = "Share Page: Gallery";
                break;
            default:
                break;
        }
        AsusTracker.sendEvents(getApplicationContext(), "Share Page", "Action Share Button", sharePkgName, null);
    }

    /**
     * The orca package goes through MessengerUtils with request code 10 and a JPEG type; every
     * other target gets an explicit ACTION_SEND intent for its package and activity with the Uri
     * as EXTRA_STREAM, or a toast when that activity does not resolve.
     */
    private void shareAction(String pkgName, String infoName, Uri uri, final File imageFileToShare) {

        // Both paths use the Uri returned by Utils.grantFileUriPermission, not the one passed in.
        uri = Utils.grantFileUriPermission(this, uri);
        if (pkgName.equals("com.facebook.orca")) {
            ShareToMessengerParams shareToMessengerParams =
                    ShareToMessengerParams.newBuilder(uri, "image/jpeg")
                            .setMetaData("{ \"image\" : \"photocollage\" }")
                            .build();
            MessengerUtils.shareToMessenger(this, 10, shareToMessengerParams);
        } else {
            Intent intent = new Intent();
            ComponentName name = new ComponentName(pkgName, infoName);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_SEND);
            intent.setComponent(name);

            if (Utils.isIntentAvailable(this, intent)) {
                startActivity(intent);
            } else {
                Toast.makeText(this, getResources().getString(R.string.share_not_exist), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a new popup on every click, anchored to the tapped button, and assigns it to
     * mListPopupWindow so onPause can dismiss it.
     */
    private class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mListPopupWindow = new ListPopupWindow(ShareActivity.this);
            mListPopupWindow.setAdapter(mMenuHelper.getAdapter());
            mMenuHelper.setListMenu(mListPopupWindow);
            mListPopupWindow.setAnchorView(v);
            mListPopupWindow.setVerticalOffset(-findViewById(R.id.toolbar).getHeight());
            mListPopupWindow.setModal(true);
            if (!mHasContentWidth) {
                mContentWidth = Utils.measureContentWidth(ShareActivity.this, mMenuHelper.getAdapter());
                mHasContentWidth = true;
            }
            mListPopupWindow.setContentWidth(mContentWidth);
            mListPopupWindow.setOnItemClickListener(mMenuHelper.getMenuItemClickLister());
            mListPopupWindow.show();
        }
    }

    /**
     * Sizes the image area and the thumbnail. Each flow hides some sections and picks weights, and
     * the image area takes wt_image out of the sum of all three weights. Its width is the real
     * screen width minus padding and the background drawable's width; its height is the screen
     * height minus one or two action bar heights, times that share. The image is fitted into that
     * box keeping its aspect ratio.
     */
    private void setLayout() {
        float wt_image = 0.0f;
        float wt_app = 0.0f;
        float wt_fb = 0.0f;

        // The app weight is folded into the image weight and wt_app stays 0, so the image area
        // takes image plus app weight out of the total.
        if (mLastActivityName == STICKER_FROM_MAIN_PAGE) {
            findViewById(2131755739).setVisibility(View.GONE);
            findViewById(R.id.facebook_layout).setVisibility(View.GONE);
            findViewById(2131755737).setVisibility(View.GONE);
            findViewById(2131755755).setVisibility(View.GONE);
            wt_image = this.getResources().getInteger(R.integer.share_image_layout_weight) +
                    this.getResources().getInteger(R.integer.share_app_content_weight);
            wt_fb = this.getResources().getInteger(R.integer.feedback_content_weight);

            findViewById(R.id.tutorial_layout).setVisibility(View.GONE);
        } else if (mLastActivityName == DEFAULT_LAYOUT_NAME) {
            findViewById(2131755755).setVisibility(View.GONE);
            findViewById(R.id.facebook_layout).setVisibility(View.GONE);
            wt_image = this.getResources().getInteger(R.integer.share_image_layout_weight) +
                    this.getResources().getInteger(R.integer.feedback_content_weight);
            wt_app = this.getResources().getInteger(R.integer.share_app_content_weight);
            findViewById(R.id.tutorial_layout).setVisibility(View.GONE);
        } else {
            wt_image = this.getResources().getInteger(R.integer.share_image_layout_weight);
            wt_app = this.getResources().getInteger(R.integer.share_app_content_weight);
            wt_fb = this.getResources().getInteger(R.integer.feedback_content_weight);
            // The animation flow hides the title and description fields as well as the
            // facebook_layout section.
            if (mLastActivityName == ANI_EFFECT_NAME) {
                findViewById(R.id.layout_title).setVisibility(View.GONE);
                findViewById(R.id.draft_title).setVisibility(View.GONE);
                findViewById(R.id.draft_description).setVisibility(View.GONE);
                findViewById(R.id.facebook_layout).setVisibility(View.GONE);
            }

            // On the first visit the tutorial overlay blocks touches through banTouchListener, a
            // HudToastAnimation starts after 17 ms, and the overlay is hidden after 6500 ms.
            if (isFirstTimeVisit()) {
                findViewById(R.id.tutorial_layout).setOnTouchListener(new banTouchListener());

                Handler handler = new Handler();
                handler.postDelayed(new HudToastAnimation(this, "", Color.argb(0, 0, 0, 0)), 17);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.tutorial_layout).setVisibility(View.GONE);
                    }
                }, 6500);

                Log.d(TAG, "First time using Share Page");
            } else {
                findViewById(R.id.tutorial_layout).setVisibility(View.GONE);
            }
        }

        // For example, weights 4, 4 and 2 give the image area 4 / 10 = 0.4 of the usable height.
        float ratio_image_layout = wt_image / (wt_image + wt_app + wt_fb);
        int layout_width = 0;
        int layout_height = 0;
        DisplayMetrics dm = new DisplayMetrics();

        // Real metrics give the full display size, without subtracting system bars.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        layout_width = dm.widthPixels;
        layout_height = dm.heightPixels;

        Log.e(TAG, " layout_width 01 is " + layout_width);
        Log.e(TAG, " layout_height 01 is " + layout_height);
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // Falls back to 0 when the theme does not resolve actionBarSize.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // With both hardware back and menu keys one action bar height is subtracted, otherwise
        // two; e.g. 1920 pixels with a 168-pixel bar leaves 1752 or 1584.
        if (hasBackKey && hasMenuKey) {
            layout_height = layout_height - actionBarHeight;
        } else {
            layout_height = layout_height - (actionBarHeight * 2);
        }

        LinearLayout share_image_layout = (LinearLayout) findViewById(R.id.share_image_layout);
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(0, 0);
        // For example, a 1080-pixel width, 48 pixels of padding and a 24-pixel-wide background
        // drawable leave 1008.
        shareParams.width = (layout_width - (int) this.getResources().getDimension(R.dimen.share_image_layout_padding)) - getResources().getDrawable(R.drawable.single_share_image_background).getIntrinsicWidth();
        shareParams.height = Math.round(layout_height * ratio_image_layout);
        share_image_layout.setLayoutParams(shareParams);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        Bitmap bitmap;
        int reqW, reqH;
        Utils.decodeBitmap(this, mImagePath, options);

        // Compares aspect ratios: a relatively wider image fills the box width and a taller one
        // fills the height. A 2000x1000 image in a 1000x800 box has 2.0 > 1.25, so reqW is 1000
        // and reqH is 500.
        if (((float) options.outWidth / options.outHeight) > ((float) shareParams.width / shareParams.height)) {
            reqW = shareParams.width;
            reqH = Math.round(shareParams.width * ((float) options.outHeight / options.outWidth));
        } else {
            reqH = shareParams.height;
            reqW = Math.round(shareParams.height * ((float) options.outWidth / options.outHeight));
        }
        ImageView thumbnail = (ImageView) findViewById(R.id.thumbnail);

        //special effect.
        if (mLastActivityName == ANI_EFFECT_NAME) {
            // An animated result is shown as a GifDrawable; on IOException the drawable stays null
            // and the thumbnail is cleared.
            GifDrawable resultGif = null;
            try {
                resultGif = new GifDrawable(mImagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            thumbnail.setImageDrawable(resultGif);
        } else {
            options.inJustDecodeBounds = false;
            bitmap = Utils.decodeSampledBitmapFromResource(this, mImagePath, reqW, reqH, options);
            // A failed decode returns before the thumbnail's layout params are changed, so it
            // keeps its size from the layout file.
            if (bitmap == null) {
                return;
            }
            thumbnail.setImageBitmap(bitmap);
        }

        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) thumbnail.getLayoutParams();
        // Thumbnails in the sticker-from-main flow use two thirds of the fitted box, e.g. 1000x500
        // becomes 666x333 by integer division.
        if (mLastActivityName == STICKER_FROM_MAIN_PAGE) {
            imageParams.width = reqW * 2 / 3;
            imageParams.height = reqH * 2 / 3;
        } else {
            imageParams.width = reqW;
            imageParams.height = reqH;
        }
        thumbnail.setLayoutParams(imageParams);
    }

    /**
     * Fills the try-new columns with other layouts to switch to; tapping one finishes this screen
     * with the chosen index. Collage templates use four columns, magazine and sticker pages three,
     * VR and animation effects two.
     */
    private void setTryNowLayout() {

        LinearLayout left_layout = (LinearLayout) findViewById(R.id.left_column_layout);
        LinearLayout right_layout = (LinearLayout) findViewById(R.id.right_column_layout);
        LinearLayout third_column_layout = (LinearLayout) findViewById(R.id.third_column_layout);
        LinearLayout fourth_column_layout = (LinearLayout) findViewById(R.id.fourth_column_layout);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Log.e(TAG, "dm height is " + dm.heightPixels);
        Log.e(TAG, "dm width is " + dm.widthPixels / 1080);
        Log.e(TAG, "dm width is " + (dm.widthPixels * 400 / 1080));
        Log.e(TAG, "width is " + (dm.widthPixels * 400 / 1080));

        ImageView image;
        View.OnClickListener layoutClickListener = new LayoutClickListener();
        if (mLastActivityName == COLLAGE_NAME) {
            // The template array is picked by the number of entries in mReturnIds, so mReturnIds
            // must be non-null and hold one to eleven entries. For example, three ids select
            // R.array.three_picture, and one id takes R.array.two_picture.
            mItemsDrawableId = this.getResources().obtainTypedArray(mTemplateArrayResIds[Math.max(mReturnIds.length - 2, 0)]);
            int imageID = 0;
            // Index 0 of each template array is skipped, so tag values start at 1.
            for (int j = 1; j < mItemsDrawableId.length(); j++) {
                try {

                    imageID = mItemsDrawableId.getResourceId(j, 0);
                } catch (Resources.NotFoundException e) {
                    Log.e(TAG, "Resources.NotFoundException " + e);
                    imageID = 0;
                }

                // Entries whose resource id resolves to 0 are left out, and no index is reused for
                // them.
                if (imageID != 0) {
                    image = new ImageView(this);
                    image.setBackgroundResource(imageID);
                    // The square side scales with screen width against a 1080-pixel base: 200
                    // pixels on a 1080-wide screen, 266 on a 1440-wide one.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dm.widthPixels * 200 / 1080, dm.widthPixels * 200 / 1080);
                    layoutParams.setMargins(0, 30, 0, 30);
                    image.setLayoutParams(layoutParams);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // Tag key holding the template index.
                    image.setTag(53724942, j);
                    image.setOnClickListener(layoutClickListener);
                    third_column_layout.setVisibility(View.VISIBLE);
                    fourth_column_layout.setVisibility(View.VISIBLE);
                    // Round-robin over four columns: j = 1 goes left, 2 right, 3 third, 4 fourth,
                    // and 5 left again.
                    if (j % 4 == 1) {
                        left_layout.addView(image);
                    } else if (j % 4 == 2) {
                        right_layout.addView(image);
                    } else if (j % 4 == 3) {
                        third_column_layout.addView(image);
                    } else {
                        fourth_column_layout.addView(image);
                    }
                }
            }
        } else if (mLastActivityName == MAGAZINE_NAME || mLastActivityName == STICKER_NAME) {

            // Index j is the tag here and starts at 0, unlike the collage grid. Each image is 333
            // by 444 pixels at a 1080 width, a 3:4 shape, and tempImages must hold at least as
            // many entries as resTypes.
            for (int j = 0; j < resTypes.length; j++) {
                image = new ImageView(this);
                image.setTag(53724942, j);
                image.setOnClickListener(layoutClickListener);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dm.widthPixels * 333 / 1080, dm.widthPixels * 444 / 1080);
                layoutParams.setMargins(0, 15, 0, 15);
                image.setLayoutParams(layoutParams);
                // Asset entries are turned into a file URI under android_asset so Glide can read
                // them from the app package.
                if ("asset".equalsIgnoreCase(resTypes[j])) {
                    Glide.with(this)
                            .load(Uri.parse("file:///android_asset/" + tempImages[j]))
                            .fitCenter()
                            .into(image);
                } else {
                    Glide.with(this)
                            .load(tempImages[j])
                            .fitCenter()
                            .into(image);
                }
                third_column_layout.setVisibility(View.VISIBLE);
                // Round-robin over three columns: j = 0 left, 1 right, 2 third, 3 left again.
                if (j % 3 == 0) {
                    left_layout.addView(image);
                } else if (j % 3 == 1) {
                    right_layout.addView(image);
                } else {
                    third_column_layout.addView(image);
                }
            }

        } else if (mLastActivityName == VR_NAME) {
            generateVrTryNew(left_layout, right_layout);
        } else if (mLastActivityName == ANI_EFFECT_NAME) {
            generateAniEffectTryNew(left_layout, right_layout);
        }


    }

    /**
     * Loads VR template thumbnails on the thread pool and adds each one on the UI thread as it is
     * published; even indices go left, odd ones right. Each view's tag is its id from mVrIds, and
     * a tap finishes with RESULT_OK carrying that id as the new template index.
     */
    private void generateVrTryNew(final LinearLayout left_layout, final LinearLayout right_layout) {

        new AsyncTask<Void, Object, Void>() {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            View.OnClickListener vrClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The tag here is set without a key and holds an Integer id, unlike the keyed
                    // tag read by LayoutClickListener.
                    intent.putExtra("INTENT_EXTRA_NEWLY_SELECTED_TEMPLATE_INDEX", ((Integer) v.getTag()).intValue());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            };

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before loading starts, clearing both columns so thumbnails
                // are not added twice.
                left_layout.removeAllViews();
                right_layout.removeAllViews();
                lp.setMargins(0, 15, 0, 15);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // mVrIds must hold at least as many entries as mVrPaths, since both are read at
                // index i.
                int size = mVrPaths.size();
                for (int i = 0; i < size; ++i) {
                    Bitmap bm = VrUtils.loadVrTemplateThumbnail(ShareActivity.this, mVrPaths.get(i), 4);
                    // Passes index, bitmap and id in that order; onProgressUpdate casts values[0],
                    // values[1] and values[2] back in the same order.
                    publishProgress(i, bm, mVrIds.get(i));
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                VrPickerImageView image = new VrPickerImageView(ShareActivity.this);
                image.setImageBitmap((Bitmap) values[1]);
                image.setTag(values[2]);
                image.setOnClickListener(vrClick);
                if ((int) values[0] % 2 == 0) {
                    left_layout.addView(image, lp);
                } else {
                    right_layout.addView(image, lp);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the animation try-new grid on the UI thread, with Glide loading each drawable
     * resource id; even indices go left, odd ones right. Each view's tag is the effect name at the
     * same index, and a tap finishes with RESULT_CANCELED plus that name, so mAniEffectNames needs
     * at least as many entries as mAniEffectDrawables.
     */
    private void generateAniEffectTryNew(final LinearLayout left_layout, final LinearLayout right_layout) {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        VrPickerImageView image;
        left_layout.removeAllViews();
        right_layout.removeAllViews();
        lp.setMargins(0, 15, 0, 15);

        View.OnClickListener aniEffectClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_EXTRA_IS_EFFECT_TRY_NEW_SELECTED_ANIMATE", true);
                intent.putExtra("INTENT_EXTRA_ANI_EFFECT_TRY_NEW_SELECTED", (String) v.getTag());
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        };

        int size = mAniEffectDrawables.size();
        for (int i = 0; i < size; ++i) {
            image = new VrPickerImageView(ShareActivity.this);
            // Glide is bound to the application context here, so these loads are not tied to this
            // activity's lifecycle.
            Glide.with(getApplicationContext())
                    .load(mAniEffectDrawables.get(i))
                    .into(image);
            image.setTag(mAniEffectNames.get(i));
            image.setOnClickListener(aniEffectClick);
            if (i % 2 == 0) {
                left_layout.addView(image, lp);
            } else {
                right_layout.addView(image, lp);
            }
        }
    }

    /**
     * Sets the collapsed panel height as a share of screen height per flow: on a 1920-pixel-tall
     * screen 0.15 gives 288, 0.4 gives 768, 0.53 gives 1017 and 0.5 gives 960 after truncation.
     */
    private void setSlidingUpLayout() {
        mSlidingUpLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mSlidingUpLayout.setPanelSlideListener(new PanelSlideListener());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (mLastActivityName == STICKER_FROM_MAIN_PAGE) {
            mSlidingUpLayout.setPanelHeight((int) (dm.heightPixels * 0.15));
        } else if (mLastActivityName == DEFAULT_LAYOUT_NAME) {
            mSlidingUpLayout.setPanelHeight((int) (dm.heightPixels * 0.4));
        } else if (hasBackKey && hasMenuKey) {
            mSlidingUpLayout.setPanelHeight((int) (dm.heightPixels * 0.53));
        } else {
            mSlidingUpLayout.setPanelHeight((int) (dm.heightPixels * 0.5));
        }
    }

    /**
     * When the vertical scroll passes the height of the top block, mShowMenuItem flips and the
     * options menu is rebuilt; scrolling within the same side of that line does nothing.
     */
    private void setSlidingUpView() {
        mSlidingUpScrollview = (ShareScrollView) findViewById(R.id.text_scroll_view);
        mSlidingUpScrollview.setOnScrollViewListener(new ShareScrollView.OnScrollViewListener() {
            @Override
            public void onScrollChanged(ShareScrollView v, int l, int t, int oldl, int oldt) {
                LinearLayout top = (LinearLayout) findViewById(2131755738);
                final boolean lastValue = mShowMenuItem;
                if (t > top.getHeight()) {
                    mShowMenuItem = true;
                } else {
                    mShowMenuItem = false;
                }

                if (lastValue != mShowMenuItem) {
                    invalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Above a slide offset of 0.9 the toolbar hides and the inner scroll view is enabled and
     * registered as the panel's scrollable view; at or below it the reverse applies, so only a
     * nearly open panel lets its content scroll.
     */
    private class PanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            Log.i(TAG, "onPanelSlide, offset " + slideOffset);
            if (slideOffset > 0.9) {
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                toolbar.setVisibility(View.GONE);
                mSlidingUpScrollview.setEnableScrolling(true);
                mSlidingUpLayout.setScrollableView(mSlidingUpScrollview);
            } else {
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                toolbar.setVisibility(View.VISIBLE);
                mSlidingUpScrollview.setEnableScrolling(false);
                mSlidingUpLayout.setScrollableView(null);
            }
        }

        @Override
        public void onPanelExpanded(View panel) {
            Log.i(TAG, "onPanelExpanded");
        }

        @Override
        public void onPanelCollapsed(View panel) {
        }

        @Override
        public void onPanelAnchored(View panel) {
        }

        @Override
        public void onPanelHidden(View panel) {
        }
    }

    /**
     * Wires the three buttons to OCL, fills the text fields from the MyWork row when an id exists
     * or from the draft title otherwise, then sets the back-to-edit label and icon per flow; the
     * first VR save clears both fields after they were filled.
     */
    private void initViews() {
        findViewById(R.id.back_main_page).setOnClickListener(OCL);
        findViewById(R.id.back_edit_page).setOnClickListener(OCL);
        findViewById(R.id.save_image).setOnClickListener(OCL);
        mShareTitleText = (EditText) findViewById(R.id.draft_title);
        mShareTitleText.addTextChangedListener(mTitleWatcher);
        mShareDescriptionText = (EditText) findViewById(R.id.draft_description);
        // Entries of info stay null when no row matched, and setText(null) shows empty text.
        if (mMyWorksId != -1) {
            String[] info = getMyWorksInfo(mMyWorksId, mMyWorksName);
            mShareTitleText.setText(info[0]);
            mShareDescriptionText.setText(info[1]);
        } else if (!TextUtils.isEmpty(mDraftTitleName)){
            mShareTitleText.setText(mDraftTitleName);
        }
        if (mIsFirstTimeSaveVr) {
            mShareTitleText.setText("");
            mShareDescriptionText.setText("");
        }

        TextView text = (TextView) findViewById(R.id.back_edit_page_text);
        ImageView image = (ImageView) findViewById(R.id.back_edit_page_img);
        if (mLastActivityName == VR_NAME) {
            text.setText(getResources().getString(R.string.back_to_vr));
            image.setImageResource(R.drawable.ic_vr_share);
        } else if (mLastActivityName == COLLAGE_NAME) {
            text.setText(getResources().getString(R.string.back_to_photo_collage));
            image.setImageResource(R.drawable.ic_back_collage_share);
        } else if (mLastActivityName == MAGAZINE_NAME) {
            text.setText(getResources().getString(R.string.back_to_magazine_style));
            image.setImageResource(R.drawable.ic_back_magazine_share);
        } else if (mLastActivityName == STICKER_NAME) {
            text.setText(getResources().getString(R.string.back_to_sticker));
            image.setImageResource(R.drawable.ic_back_sticker_share);
        } else if (mLastActivityName == STICKER_FROM_MAIN_PAGE) {
            // Touch on the panel is turned off, so it stays at the height set in
            // setSlidingUpLayout.
            mSlidingUpLayout.setTouchEnabled(false);
            text.setText(getResources().getString(R.string.back_to_main_page));
            image.setImageResource(R.drawable.ic_back_mainpage_share);
            findViewById(R.id.save).setVisibility(View.GONE);
            findViewById(R.id.save_image).setVisibility(View.GONE);
        } else if (mLastActivityName == DEFAULT_LAYOUT_NAME) {
            mSlidingUpLayout.setTouchEnabled(false);
            text.setText(getResources().getString(R.string.back_to_sticker));
            image.setImageResource(R.drawable.ic_back_sticker_share);
            findViewById(R.id.save).setVisibility(View.GONE);
            findViewById(R.id.layout_title).setVisibility(View.GONE);
            findViewById(R.id.draft_title).setVisibility(View.GONE);
            findViewById(R.id.draft_description).setVisibility(View.GONE);
        } else if (mLastActivityName == ANI_EFFECT_NAME) {
            mSlidingUpLayout.setTouchEnabled(true);
            text.setText(getResources().getString(R.string.back_to_sticker));
            image.setImageResource(R.drawable.ic_back_sticker_share);
        }
    }

    /**
     * Routes the three buttons wired in initViews by view id; any other id does nothing.
     */
    private View.OnClickListener OCL = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_main_page:
                    backToMainPage();
                    break;
                case R.id.back_edit_page:
                    backToEditPage();
                    break;
                case R.id.save_image:
                    saveToGallery(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Gallery or file-manager launches return RESULT_OK and go back. Send and edit launches return
     * RESULT_OK and bring CollageMainTabActivity to the front, clearing activities above it; other
     * launches do the same without setting a result. mTabIndex adds the draft-page extras in both
     * cases.
     */
    private void backToMainPage() {
        if (mFromGallery || mFromFileManager) {
            setResult(Activity.RESULT_OK);
            this.onBackPressed();
        } else if (mFromSendAction || mFromEditAction || mFromSendMultipleAction) {
            setResult(Activity.RESULT_OK);
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClass(ShareActivity.this, CollageMainTabActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (mTabIndex) {
                i.putExtra("BackFromPhotoCollageDraft", true);
                i.putExtra("INTENT_FROM_DRAFT_PAGE", 2);
            }
            startActivity(i);
            finish();
        } else {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClass(ShareActivity.this, CollageMainTabActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (mTabIndex) {
                i.putExtra("BackFromPhotoCollageDraft", true);
                i.putExtra("INTENT_FROM_DRAFT_PAGE", 2);
            }
            startActivity(i);
            finish();
        }
    }

    /**
     * The collage flow finishes with RESULT_RESTART_ACTIVITY and starts nothing itself; the
     * sticker-from-main flow returns a restart flag; the other flows start their editor explicitly
     * and then finish.
     */
    private void backToEditPage() {
        if (mLastActivityName == COLLAGE_NAME) {
            setResult(RESULT_RESTART_ACTIVITY);
            finish();
        } else if (mLastActivityName == STICKER_FROM_MAIN_PAGE) {
            Intent i = new Intent();
            i.putExtra("RESTART_STICKER_DIY_LEBAL", true);
            setResult(Activity.RESULT_OK, i);
            finish();
        } else if (mLastActivityName == STICKER_NAME || mLastActivityName == DEFAULT_LAYOUT_NAME) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClass(ShareActivity.this, FxPickerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The same intent serves as the result data and as the intent of the started activity.
            setResult(Activity.RESULT_OK, i);
            startActivity(i);
            finish();
        } else if (mLastActivityName == VR_NAME) {
            setResult(Activity.RESULT_OK, new Intent());
            Intent intent = new Intent(this, VrActivity.class);
            startActivity(intent);
            finish();
        } else if (mLastActivityName == ANI_EFFECT_NAME) {
            setResult(Activity.RESULT_OK, new Intent());
            Intent intent = new Intent(this, FxPickerActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClass(ShareActivity.this, TemplateMultiPickerActivity.class);
            if (mMyWorksId != -1) {
                i.putExtra("BackFromPhotoCollageDraft", true);
                i.putExtra("INTENT_FROM_DRAFT_PAGE", 2);
            }
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setResult(Activity.RESULT_OK, i);
            startActivity(i);
            finish();
        }
    }

    /**
     * Only warns: from 30 characters on, a toast shows after each edit, and the text itself is
     * left unchanged.
     */
    private TextWatcher mTitleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s.toString())) {
                if (s.length() >= 30) {
                    Toast.makeText(ShareActivity.this, R.string.share_title_limit, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Looks up the row's thumbnail path, copies it under its last path segment through
     * DraftUtils.copyToPhotoCollage, and points mImagePath at the copy, so a/b/c.jpg is saved as
     * c.jpg. A media scan with a save-done toast runs only when the copy is not yet in the media
     * store and showToast is true; otherwise the already-saved message is shown.
     */
    private void saveToGallery(boolean showToast) {
        String thumbnailName = getThumbnailName(mMyWorksId, mMyWorksName);

        String temp[] = thumbnailName.split("/");
        String fileName = DraftUtils.copyToPhotoCollage(thumbnailName, temp[temp.length - 1]);
        if(!AsusTracker.UserTracker){
            Log.d(TAG, "thumbnailName = " + thumbnailName + ", fileName = " + fileName);
        }
        mImagePath = fileName;
        boolean isScan = !FileUtil.isFileExistInDB(getApplicationContext(), fileName) && showToast;
        if (isScan) {
            MediaScannerConnection.scanFile(this, new String[]{fileName},
                    new String[]{"image/*"},
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            ShareActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ShareActivity.this, getResources().getString(R.string.save_done), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
        } else {
            Toast.makeText(this, getResources().getString(R.string.share_exist_in_savepath_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the index stored under the keyed tag and finishes with RESULT_CANCELED, carrying it as
     * the newly selected template index.
     */
    private class LayoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent;
            AsusTracker.sendEvents(ShareActivity.this.getApplicationContext(), "Share Page", "Action Try a Style", "Share Page: Style Select", null);
            // Only views built by setTryNowLayout carry this keyed tag, so this listener must stay
            // on those views alone.
            int index = (int) v.getTag(53724942);
            intent = new Intent();
            intent.putExtra("INTENT_EXTRA_NEWLY_SELECTED_TEMPLATE_INDEX", index);
            setResult(Activity.RESULT_CANCELED, intent);

            finish();
        }
    }

    /**
     * Consumes every touch, so the tutorial overlay blocks input to the views beneath it while it
     * is visible.
     */
    private class banTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    /**
     * Writes the current title and description to the MyWork row and notifies listeners. An empty
     * title is replaced by mMyWorksName when there is no row id or on the first VR save; in every
     * other case an empty title is written as it is.
     */
    private void modifyMyWorksName() {
        String name = mShareTitleText.getText().toString();
        String description = mShareDescriptionText.getText().toString();
        if (TextUtils.isEmpty(name) && (mIsFirstTimeSaveVr && mLastActivityName == VR_NAME || mMyWorksId == -1)) {
            name = mMyWorksName;
        }
        updateFileName(mMyWorksId, mMyWorksName, name, description);
        notifyUpdate();
    }

    /**
     * Queries by id in column 0, or by the escaped name in column 1 when id is -1, and returns
     * columns 1 and 11 of the first row; both entries stay null when nothing matches or the read
     * throws. A null name is matched as the text null.
     */
    private String[] getMyWorksInfo(int id, String name) {
        String field[] = new String[2];
        MyWorkDatabaseHelper dbHelper = MyWorkDatabaseHelper.getInstance(getApplicationContext());
        String[] columns = dbHelper.getColumn();
        String selection = null;

        if (id == -1) {
            selection = columns[1] + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(name));
        } else {
            selection = columns[0] + " = " + id;
        }
        Cursor cursor = dbHelper.query(null, selection, null, null);

        try {
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    field[0] = cursor.getString(cursor.getColumnIndex(columns[1]));
                    field[1] = cursor.getString(cursor.getColumnIndex(columns[11]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, so an exception while reading still releases it.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }

        return field;
    }

    /**
     * Same lookup as getMyWorksInfo, returning column 3 of the first row, or an empty string when
     * nothing matches or the read fails.
     */
    private String getThumbnailName(int id, String name) {
        String field = "";
        MyWorkDatabaseHelper dbHelper = MyWorkDatabaseHelper.getInstance(getApplicationContext());
        String[] columns = dbHelper.getColumn();
        String selection = null;

        if (id == -1) {
            selection = columns[1] + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(name));
        } else {
            selection = columns[0] + " = " + id;
        }
        Cursor cursor = dbHelper.query(null, selection, null, null);

        try {
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    field = cursor.getString(cursor.getColumnIndex(columns[3]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                cursor = null;
            }
        }
        return field;
    }

    /**
     * Updates columns 1 and 11 of the matching row and returns true when at least one row changed.
     * On API 22 and lower mMyWorksName follows the new title, because onPause can run this several
     * times and a by-name match must find the renamed row the next time.
     */
    private boolean updateFileName(int id, String name, String title, String description) {
        boolean result = true;
        MyWorkDatabaseHelper dbHelper = MyWorkDatabaseHelper.getInstance(getApplicationContext());
        String[] columns = dbHelper.getColumn();

        ContentValues values = new ContentValues();
        values.put(columns[1], title);
        values.put(columns[11], description);

        int update = -1;
        String selection = null;

        if (id == -1) {
            selection = columns[1] + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(name));
        } else {
            selection = columns[0] + " = " + id;
        }
        update = dbHelper.update(values, selection, null);
        if (update > 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mMyWorksName = title;
        }
        Log.d(TAG, "update = " + update);
        result = update <= 0 ? false : true;
        return result;
    }

    /**
     * Send and edit launches report RESULT_OK and the animation flow RESULT_CANCELED before the
     * default back handling finishes the activity; other flows keep whatever result was set
     * earlier.
     */
    @Override
    public void onBackPressed() {
        if (mFromSendAction || mFromEditAction || mFromSendMultipleAction) {
            setResult(Activity.RESULT_OK);
        } else if (mLastActivityName == ANI_EFFECT_NAME) {
            setResult(Activity.RESULT_CANCELED);
        }
        super.onBackPressed();
    }
}
