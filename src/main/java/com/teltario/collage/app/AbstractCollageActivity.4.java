package com.teltario.collage.app;
import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.draft.mywork.RestoreMyWork;
import com.teltario.collage.draft.recommand.RestoreRecommend;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FontAdapter;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.stickerpicker.StickerAdapter;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.TypefaceUtil;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.purchase.PurchaseManager;
import java.util.ArrayList;
import java.util.HashMap;

abstract public class AbstractCollageActivity extends AppCompatActivity implements
        View.OnClickListener, MenuHelper.UpdateListener, StickerTabContainerLayout.OnClickStickerTabListener,
        TemplatesContainerLayout.OnClickTemplateListener, FloatingViewBuilder, FloatingViewRootLayoutContainer,
        WeakReferenceHandler.MessageHandler, ContentVendor.OnVendorCallback, PurchaseManager.OnIabRestore {

    public HorizontalScrollView mTextColorHorizontalScrollView;
    protected HorizontalScrollView mTextBackgroundColorHorizontalScrollView;
    protected HorizontalScrollView mTextShadowColorHorizontalScrollView;
    protected FontAdapter mFontAdapter;
    protected StickerTabContainerLayout mStickerTabContainerLayout;
    protected HorizontalScrollView mStickerHorizontalScrollView;

    protected CollageImageView[] mImageViews = null;
    protected FloatingView[] mFloatingViews = null;

    protected int mCurrentPagerState = 1;
    protected String[] mReturnIds = null;
    protected boolean isSaved = false;

    protected Bundle mSavedInstanceState;
    protected Bundle mImageViewsState;
    protected boolean mFirstTimeVisible = true;
    private boolean mFromFileManager = false;
    public int mDraftFromPage = -1;
    private boolean mFromDraftBundle = false;
    private boolean mFromDraftBundleSave = false;

    protected WeakReferenceHandler mHandler;
    protected ArrayList<String> mOriginalReturnIds;
    protected ArrayList<String> mUsedFxList = new ArrayList<>();
    private ListPopupWindow mListPopupWindow = null;

    private ArrayList<Message> mOnActivityResultMessageArray = new ArrayList<Message>();
    private boolean mForceFinish = false;

    private boolean mDraftClick = true;

    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<CollageFloatingViewInfo>();

    private StickerAdapter mStickerAdapter = null;
    private UpdateListTask mUpdateListTask = null;

    private int mCurrentFloatingTextSelectColorIndex = 0;
    private int mCurrentFloatingTextBackgroundSelectColorIndex = 0;
    private int mCurrentFloatingTextShadowSelectColorIndex = 1;

    public static HashMap mMapImageFlipDegree = new HashMap();

    protected ContentVendor mContentVendor;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Floating views are re-added on every focus gain. The selected one also gets its
            // control buttons back.
            reAddFloatingView(getFloatingViewInfoList(), getFloatingViewRootLayout());
            if (mFirstTimeVisible) {
                mFirstTimeVisible = false;
            }
            FloatingView fv = getCurrentSelectedFloatingView(getFloatingViewInfoList());
            if (null != fv) {
                fv.addControlBtns(this, getFloatingViewRootLayout());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it before reloading.
        setIntent(intent);
        reLoad();
    }

    protected void reLoad() {
        clearData();

        // Requested after clearData has recycled the old bitmaps.
        System.gc();

        if (mOriginalReturnIds != null) {
            resetImagePaths(mOriginalReturnIds.toArray(new String[mOriginalReturnIds.size()]));
        } else {
            super.onBackPressed();
        }
        // Leaves when the reset produced no images.
        if (mReturnIds == null || mReturnIds.length == 0) {
            super.onBackPressed();
        }

        setSelectButton(true, false, false);
        setLayoutState(View.VISIBLE, View.GONE, View.GONE);
        // Back to the same first pager state the field starts with.
        mCurrentPagerState = 1;
        reLoadTemplatesContainerLayout();
        mTextColorHorizontalScrollView.removeAllViews();
        mTextBackgroundColorHorizontalScrollView.removeAllViews();
        mTextShadowColorHorizontalScrollView.removeAllViews();

        isSaved = false;
        mFirstTimeVisible = true;
        mUsedFxList.clear();
    }

    protected void clearData() {
        //clear images
        if (mImageViews != null) {
            for (CollageImageView imageView : mImageViews) {
                Utils.recycleBitmapFromImageView(imageView);
            }
            mImageViews = null;
        }
        //clear floating views
        if (mFloatingViews != null) {
            for (FloatingView imageView : mFloatingViews) {
                if (imageView != null) {
                    Utils.recycleBitmapFromImageView(imageView.getImageView());
                }
            }
            mFloatingViews = null;
        }
        //clear return files
        if (mReturnIds != null) {
            mReturnIds = null;
        }

        int size = mFloatingViewInfoList.size();
        // Walks backwards because removeFloatingViews removes the entry at the given index.
        // Passing the current size each time keeps size > index true, so every entry is removed.
        for (int i = size - 1; i >= 0; i--)  {
            removeFloatingViews(i, mFloatingViewInfoList.size());
        }

        unlockPhotos();

        mCurrentFloatingTextSelectColorIndex = 0;
        mCurrentFloatingTextBackgroundSelectColorIndex = 0;
        mCurrentFloatingTextShadowSelectColorIndex = 0;

        // The map is static and shared by all instances, so it is emptied for the new collage.
        mMapImageFlipDegree.clear();
    }

    protected void saveImageViewsState(Bundle outState) {
        // Before the image views exist, the bundle the activity was created with is copied back,
        // so a save at that point keeps the earlier state.
        if (mReturnIds == null || mImageViews == null) {
            if (mSavedInstanceState != null) {
                outState.putAll(mSavedInstanceState);
            }
        } else {
            // The loop is bounded by mReturnIds but indexes mImageViews, so both arrays must be at
            // least that long. Each view saves under its own index j.
            for (int j = 0; j < mReturnIds.length; j++) {
                if (mImageViews[j] != null) {
                    mImageViews[j].onSaveInstanceState(outState, j);
                }
            }
            outState.putStringArrayList("originalreturnid", mOriginalReturnIds);
            outState.putStringArray("returnid", mReturnIds);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onDestroy fills mImageViewsState before clearData nulls the views. A save after that
        // writes this snapshot once and then drops it, so later saves read the live views again.
        if (mImageViewsState != null) {
            outState.putAll(mImageViewsState);
            mImageViewsState = null;
        } else {
            saveImageViewsState(outState);
        }

        outState.putInt("tapimageindex", mTapImageIndex);
        outState.putBoolean("template_visible", ((ImageButton) findViewById(2131755347)).isSelected());
        outState.putInt("INTENT_TEMPLATE_INDEX", getCurrentSelectTemplateIndex());

        // Save floating view info list
        if (mFloatingViewInfoList != null && mFloatingViewInfoList.size() > 0) {
            // Written only when there are floating views, so a missing key means none.
            saveFloatingViewInfoList(outState, mFloatingViewInfoList);
        }

        outState.putStringArrayList("USED_FX_LIST_KEY", mUsedFxList);
    }

    protected boolean leaveCheck() {
        // Each back press closes only one layer, in this order: popup, sticker delete mode,
        // floating view selection, then an open detail panel. Returns false only when none of them
        // was open.
        boolean shouldShowDailog = true;

        hideDragView();

        if (PopMenu.dismissPopWindow()) {
            // a popup window was open and has been dismissed
        } else if (mStickerAdapter != null && mStickerAdapter.isShowDelete()) {
            mStickerAdapter.showDelete(false);
            mStickerAdapter.notifyDataSetChanged();
        } else if (getCurrentSelectedFloatingViewId(getFloatingViewInfoList()) != -1) {
            getFloatingViewUtils().clearAllSelected();
        } else if (!isFunctionDetailLayoutVisible()) {
            shouldShowDailog = false;
        }
        return shouldShowDailog;
    }

    protected void startPicker() {
        // Without the original paths the picker cannot be preselected, so the activity leaves
        // instead.
        if (mOriginalReturnIds != null) {
            setTextFunctionMenuSelectState(false, false, false, false, false);
            Intent intent = Utils.getBasePickerIntent(this, getMaxPhotoLimit());
            intent.putStringArrayListExtra("FilePath", mOriginalReturnIds);
            startActivityForResult(intent, 100);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // A true leaveCheck means back only closed a layer. mForceFinish leaves anyway.
        if (!leaveCheck() || mForceFinish) {
            // A saved draft opened from page 1 returns to the main tab activity on draft page 2
            // instead of finishing.
            if (mFromDraftBundleSave && mDraftFromPage == 1) {
                Intent intent = new Intent();
                intent.setClass(this, CollageMainTabActivity.class);
                intent.putExtra("BackFromPhotoCollageDraft", true);
                intent.putExtra("INTENT_FROM_DRAFT_PAGE", 2);
                startActivity(intent);
            } else if (mFromFileManager || mFromDraftBundle
                    || (mFromDraftBundleSave && mDraftFromPage == 2)) {
                // An IllegalStateException from the default back handling is caught and logged so
                // the back press does not crash.
                try {
                    super.onBackPressed();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                // When started from a send, edit or gallery intent, the user is asked before
                // leaving. Otherwise back returns to the picker.
                if (isFromSendIntent() || isFromEditIntent() || isFromCustomEdit()
                        || isFromSendMultipleIntent() || isFromGallery()) {
                    showLeaveCheckDialog();
                } else {
                    startPicker();
                }
            }
        }
    }

    protected class OnPictureResolutionCheckedListener implements AdapterView.OnItemSelectedListener {

        public int resolution = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int[] imageResolution = getResources().getIntArray(2131623973);
            resolution = imageResolution[position];
            // Also stored in mSavingResolution so the next dialog preselects the same entry.
            mSavingResolution = resolution;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    protected class OnPicturePathCheckedListener implements AdapterView.OnItemSelectedListener {

        public int path = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            path = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    protected int mTapImageIndex;

    private int mSavingResolution;

    private AlertDialog mSavingDialog;
    private ProgressDialog mSavingProgressDialog;
    private HandlerThread mSavingHandlerThread;
    private Handler mSavingHandlerThreadHandler;

    private FrameLayout mImageBackgroundLayout;

    private int mCurrentSelectStickerTabIndex = 1;

    private void showSavingDialog(final boolean sendGA) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        final OnPicturePathCheckedListener optionUser = new OnPicturePathCheckedListener();
        final OnPictureResolutionCheckedListener resolution = new OnPictureResolutionCheckedListener();
        final View content = getLayoutInflater().inflate(2130968760, null, false);
        final Spinner resolutionSelector = (Spinner) content.findViewById(2131755701);
        int[] imageResolution = this.getResources().getIntArray(2131623973);
        int defaultResolution;
        String[] selectResolution = new String[imageResolution.length];
        int height = mImageBackgroundLayout.getHeight();
        int width = mImageBackgroundLayout.getWidth();
        boolean isPortrait = height > width;
        boolean isLandscape = height < width;

        // The default is the second-to-last entry unless mSavingResolution equals an entry. If
        // several entries match, the last one wins. With four entries and no match, the default
        // index is 2.
        defaultResolution = imageResolution.length - 2;
        for (int i = 0; i < imageResolution.length; i++) {
            if (mSavingResolution == imageResolution[i]) {
                defaultResolution = i;
            }
            // The label puts the given side last for portrait and first for landscape. A square
            // layout shows the value on both sides, e.g. 1024 gives "1024x1024".
            if (isPortrait) {
                selectResolution[i] = (getCorrespondingSide(imageResolution[i]) + "x" + imageResolution[i]);
            } else if (isLandscape) {
                selectResolution[i] = (imageResolution[i] + "x" +
                        getCorrespondingSide(imageResolution[i]));
            } else {
                selectResolution[i] = (imageResolution[i] + "x" + imageResolution[i]);
            }
        }

        ArrayAdapter<String> resAdapter = new ArrayAdapter<String>(this, 2130968773, selectResolution);
        // Only one saving dialog is kept. A showing one is closed before it is replaced.
        if (mSavingDialog != null && mSavingDialog.isShowing()) {
            //dismiss the old dialog
            mSavingDialog.dismiss();
        }

        mSavingDialog = dlg.setTitle(2131231139)
                .setView(content)
                .setPositiveButton(2131231137, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (sendGA) {
                            AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button",
                                    "Action Save", "Label: Click Save from Dialogue", null);
                        }

                        // Uses the last values the spinner listeners reported. Both stay 0 until a
                        // selection is made.
                        savingActions(resolution.resolution, optionUser.path);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        /* User clicked Cancel button */
                    }
                }).create();
        resolutionSelector.setAdapter(resAdapter);
        resolutionSelector.setOnItemSelectedListener(resolution);
        resolutionSelector.setSelection(defaultResolution);
    }

    private void showLeaveCheckDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(2131231032)
                .setMessage(2131231030)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(2131231029, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String category;
                        if(isFromSendMultipleIntent()){
                            category = "From Send Multiple";
                        } else if(isFromSendIntent()){
                            category = "From Send";
                        } else if(isFromEditIntent()){
                            category = "From Edit";
                        } else {
                            category = "From Gallery Edit";
                        }
                        String action = "Action Leave";
                        // The label is "Grid" for CollageActivity and "Magazine" for any other
                        // subclass.
                        String label = AbstractCollageActivity.this instanceof CollageActivity ?
                                "Grid": "Magazine";
                        AsusTracker.sendEvents(getApplicationContext(), category, action, label, null);
                        trackGaOfThemeDiy(action, "Magazine");
                        // Calls the platform back handling directly, skipping this class's
                        // onBackPressed so the leave check and dialog are not shown again.
                        AbstractCollageActivity.super.onBackPressed();
                    }
                })
                .setPositiveButton(2131231031, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // For edit, custom edit and gallery launches, mDraftClick is cleared
                        // before saving.
                        if (isFromCustomEdit() || isFromEditIntent() || isFromGalleryEdit() || isFromGallery()) {
                            mDraftClick = false;
                        }
                        saveImage(0);
                    }
                });

        dlg.show();
    }

    /**
     * Closes the first open panel it finds and returns true. At most one branch runs.
     */
    protected boolean isFunctionDetailLayoutVisible() {
        boolean ret = false;
        View view = findViewById(2131755347);
        if (view != null && view.isSelected()) {
            setLayoutState(View.GONE, View.GONE, View.GONE);
            setSelectButton(false, false, false);
            ret = true;
        } else if ((view = findViewById(2131755348)) != null &&
                view.isSelected()) {
            setLayoutState(View.GONE, View.GONE, View.GONE);
            setSelectButton(false, false, false);
            ret = true;
        } else if ((view = findViewById(2131755352)) != null &&
                view.getVisibility() == View.VISIBLE) {
            setLayoutState(View.GONE, View.GONE, View.GONE);
            setSelectButton(false, false, false);
            ret = true;
        }
        return ret;
    }

    protected void removeFloatingViews(int index, int size) {
        // An out-of-range index does nothing.
        if (size > index) {
            CollageFloatingViewInfo floatingViewInfo = mFloatingViewInfoList.get(index);

            FloatingView floatingView = (FloatingView) findViewById(floatingViewInfo.getId());

            if (floatingView != null) {
                // The view is detached only if the root layout holds it.
                if (getFloatingViewRootLayout().indexOfChild(floatingView) != -1) {
                    getFloatingViewRootLayout().removeView(floatingView);
                }
                // The view with id 256104 keeps its bitmap.
                if (floatingViewInfo.getId() != 256104) {
                    Utils.recycleBitmapFromImageView(floatingView.getImageView());
                }
            }
            // The info entry is removed before its reflections. The reflections are detached and
            // recycled but were never in the list.
            mFloatingViewInfoList.remove(index);
            CollageFloatingViewInfo[] reflections = floatingViewInfo.getReflections();
            if (reflections == null) {
                return;
            }
            for (CollageFloatingViewInfo reflection : reflections) {
                floatingView = (FloatingView) findViewById(reflection.getId());
                if (floatingView != null) {
                    getFloatingViewRootLayout().removeView(floatingView);
                    Utils.recycleBitmapFromImageView(floatingView.getImageView());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d("AbstractCollageActivity", "onResume");
        super.onResume();

        // If an edited image no longer exists, the user is told and the activity leaves.
        if (!isAllEditImageExisted()) {
            Toast.makeText(getApplicationContext(), 2131230901,
                    Toast.LENGTH_SHORT).show();
            onBackPressed();
            finish();
        } else {
            // The font list is built once. An existing adapter is rebound to this activity.
            if (FontAdapter.getInstance() == null) {
                initFontList();
            } else {
                mFontAdapter.setActivity(this);
            }

            // Runtime permission checks apply only from Android M on. 2 is the request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CheckPermissionHelper.checkPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        2);
            }

            // A cleared handler would lose posted messages, so a new one is made before anything
            // is re-sent.
            if (mHandler.isCleared()) {
                mHandler = new WeakReferenceHandler(this);
            }

            // re-post pending result messages that are not queued yet
            if (mOnActivityResultMessageArray.size() > 0) {
                for (int i = 0; i < mOnActivityResultMessageArray.size(); i++) {
                    Message msg = mOnActivityResultMessageArray.get(i);
                    if (!mHandler.hasMessages(msg.what, msg.obj)) {
                        Message newMsg = Message.obtain(mHandler, 2);
                        newMsg.obj = msg.obj;
                        mHandler.sendMessageDelayed(newMsg, 1);
                    }
                }
            }
            // The sticker tab is rebuilt only when the update flag was set. The call also clears
            // the flag.
            if (Utils.clearUpdateStickerTabFlag(this)
                    && mStickerTabContainerLayout != null) {
                updateStickerTabContainerLayout(mStickerTabContainerLayout
                        .getClickedStickerTabId(mCurrentSelectStickerTabIndex));
                setCurrentStickerTabScrollPosition(mStickerTabContainerLayout,
                        mStickerHorizontalScrollView);
            }

            // Closes a popup left open from before the pause.
            if (mListPopupWindow != null && mListPopupWindow.isShowing()) {
                mListPopupWindow.dismiss();
            }

            initMenu();
            checkFloatingViewExist();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mSavingProgressDialog != null && mSavingProgressDialog.isShowing()) {
            mSavingProgressDialog.dismiss();
        }

        if (mSavingDialog != null && mSavingDialog.isShowing()) {
            mSavingDialog.dismiss();
        }
        // State is captured before clearData releases the views.
        mImageViewsState = new Bundle();
        saveImageViewsState(mImageViewsState);
        clearData();

        FontAdapter.clear();
        mFontAdapter = null;
        mOnActivityResultMessageArray.clear();
        mHandler = null;

        if (mSavingHandlerThread != null) {
            // Stops the saving thread's looper and drops its handler.
            mSavingHandlerThread.quit();
            mSavingHandlerThread = null;
            mSavingHandlerThreadHandler = null;
        }
        TypefaceUtil.clear();
        if (mStickerAdapter != null) {
            mStickerAdapter.bye();
            mStickerAdapter = null;
        }

        if (mUpdateListTask != null) {
            mUpdateListTask.cancel(true);
            mUpdateListTask = null;
        }

        ContentVendorHelper.deinit(this, mContentVendor);

        /* for restore draft */
        RestoreMyWork.setRestoreBundle(null);
        RestoreRecommend.setRestoreBundle(null);

        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops queued what-2 messages. onResume sends them again from
        // mOnActivityResultMessageArray.
        mHandler.removeMessages(2);

        hideDragView();

        PopMenu.dismissPopWindow();

        // Unregisters this activity. onResume registers again through initMenu.
        MenuHelper.removeListener(this);
    }
}
