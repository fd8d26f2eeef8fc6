package com.teltario.collage.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.Toast;
import com.teltario.collage.R;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.floatingview.FontAdapter;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.popmenu.filter.PopMenuFilter;
import com.teltario.collage.popmenu.ui.PhotoEditingPopupWindow;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.template.TemplateActivity;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.GeoInfo;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.purchase.PurchaseManager;
import com.facebook.CallbackManager;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Base activity for the collage editors. It routes activity results, manages floating stickers and
 * text on the image background, and runs the save flow.
 */
public abstract class AbstractCollageActivity extends AppCompatActivity
        implements View.OnClickListener, MenuHelper.UpdateListener, StickerTabContainerLayout.OnClickStickerTabListener,
        TemplatesContainerLayout.OnClickTemplateListener, FloatingViewBuilder, FloatingViewRootLayoutContainer,
        WeakReferenceHandler.MessageHandler, ContentVendor.OnVendorCallback, PurchaseManager.OnIabRestore {

    /**
     * This flag is static, so it is shared by every instance. onStop sets it and the next onStart
     * clears it after dismissing the photo-editing popup once.
     */
    protected static boolean mIsPressBack = false;

    private CallbackManager callbackManager;
    private GoogleApiClient client;
    private String mCallingPackageName;
    protected WeakReferenceHandler mHandler;
    private FrameLayout mImageBackgroundLayout;
    protected int mTapImageIndex;
    protected ArrayList<String> mOriginalReturnIds;
    protected CollageImageView[] mImageViews = null;
    protected boolean mFromPromotion = false;
    public boolean mHaveDraftFilter = false;
    public boolean mPlacePhoto = false;
    protected MenuHelper mMenuHelper;
    protected ImageButton mMenu, mSave;
    protected ImageButton mResolution;
    protected ArrayList<String> mUsedFxList = new ArrayList<>();
    protected ArrayList<ContentDataItem> mAllCDNStickerList = null;
    protected StickerTabContainerLayout mStickerTabContainerLayout;
    protected HorizontalScrollView mStickerHorizontalScrollView;
    private AlertDialog mSavingDialog;
    private ProgressDialog mSavingProgressDialog;
    private int mSavingResolution;
    /**
     * Holds results that arrived before the image views were ready. Each one is also posted to
     * mHandler.
     */
    private ArrayList<Message> mOnActivityResultMessageArray = new ArrayList<>();
    private boolean mFromGalleryFAB = false;
    private boolean mSavingDialogueFromResolution = false;
    private boolean mHasContactPermission = true;
    private boolean mDraftClick = true;
    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<>();
    private int mCurrentSelectStickerTabIndex = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is checked before the request code and does not return. After opening the store,
        // the same result still runs through the checks and switch below.
        if (resultCode == 5566) {
            openStore();
        } else if (!GeoInfo.isCNSku() && !GeoInfo.isCTA() && requestCode == AppInviteDialog.DEFAULT_REQUEST_CODE) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // This case closes the activity before the readiness check, so it is never deferred.
        if (requestCode == 6 && resultCode == RESULT_OK) {
            finish();
            return;
        } else if (!checkImageViewsOK() && mHandler != null) {
            // Views are not ready yet, so handle this result again later
            Message msg = Message.obtain(mHandler, 2);
            msg.arg1 = requestCode;
            msg.arg2 = resultCode;
            msg.obj = data;

            // arg1 and arg2 carry the request and result codes, and obj carries the intent, so the
            // handler can replay this result. With a null mHandler, the result is handled
            // immediately even if the views are not ready.
            mOnActivityResultMessageArray.add(msg);

            // A 1 ms delay moves handling to a later pass of the message loop.
            mHandler.sendMessageDelayed(msg, 1);
            return;
        }

        // Only results not consumed above reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 4:
                if (resultCode ==  Activity.RESULT_OK) {
                    requestAddText(data);
                }
                break;
            case 5:
                if (resultCode ==  Activity.RESULT_OK) {
                    requestEditText(data);
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    requestAddSticker(data);
                }
                break;
            case 8:
                if (resultCode == Activity.RESULT_OK && mStickerTabContainerLayout != null) {
                    boolean permission_changed = false;
                    // The contact permission is rechecked only on M and later. Below that,
                    // mHasContactPermission stays true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (mHasContactPermission != Utils.hasGetAccountsPermission(AbstractCollageActivity.this)) {
                            permission_changed = true;
                            mHasContactPermission = Utils.hasGetAccountsPermission(AbstractCollageActivity.this);
                            Log.d("AbstractCollageActivity", "Contact permission changed: " + mHasContactPermission);
                        }
                    }
                    // The cached CDN list is reused only when it is non-empty and the permission
                    // did not change. Otherwise the sticker list is rebuilt.
                    if (mAllCDNStickerList != null && mAllCDNStickerList.size() > 0 && !permission_changed) {
                        updateStickerTabContainerLayout(mStickerTabContainerLayout.getClickedStickerTabId(mCurrentSelectStickerTabIndex));
                        setCurrentStickerTabScrollPosition(mStickerTabContainerLayout, mStickerHorizontalScrollView);
                        checkFloatingViewExist();
                    } else {
                        updateStickerList(mStickerTabContainerLayout.getClickedStickerTabId(mCurrentSelectStickerTabIndex));
                    }
                    Utils.clearUpdateStickerTabFlag(AbstractCollageActivity.this);
                }
                break;
            case 14:
                // With extras, the list reloads at the returned sticker_id. Empty extras or a
                // missing id leave the update flag set. With null data, the default list reloads.
                if (resultCode == 0xB) {
                    if (data != null) {
                        Bundle bundle =data.getExtras();
                        if (bundle != null && !bundle.isEmpty()) {

                            String id = bundle.getString("sticker_id");
                            if (id != null) {
                                updateStickerList(id);
                                Utils.clearUpdateStickerTabFlag(AbstractCollageActivity.this);
                            }
                        }
                    } else {
                        updateStickerList();
                        Utils.clearUpdateStickerTabFlag(AbstractCollageActivity.this);
                    }
                }
                break;
            case 50:
                if (resultCode == RESULT_OK) {
                    mPlacePhoto = true;
                    String[] paths = data.getStringArrayExtra("FilePath");
                    // The remembered path is updated only when the tapped slot is inside the list.
                    // The photo at line 188 is replaced either way.
                    if (mTapImageIndex < mOriginalReturnIds.size()) {
                        mOriginalReturnIds.set(mTapImageIndex, paths[0]);
                    }

                    // Clear filter when changing gif background
                    if (paths[0] != null && paths[0].endsWith(".gif")) {
                        FaceDetectedBitmapDrawable drawable = mImageViews[mTapImageIndex].getDrawable();
                        if (drawable != null) {
                            drawable.setRecentFilteType(PopMenuFilter.FILTERTYPE.DEFAULT);
                        }
                    }

                    replacePhotoAndApplyFilter(mTapImageIndex, paths[0]);
                }
                break;
            case 291:
                if (resultCode == Activity.RESULT_OK) {
                    mPlacePhoto = true;
                    String fxName = data.getStringExtra("fx_final_save_effect");
                    // Each effect name is recorded once, so mUsedFxList holds no duplicates.
                    if (!mUsedFxList.contains(fxName)) {
                        mUsedFxList.add(fxName);
                    }
                    String filePath = Utils.getMediaItemPathFromProvider(this, data.getData().toString());
                    Log.d("AbstractCollageActivity", "data: " + Utils.toFileURI(this, Uri.parse(data.getData().toString())));
                    replacePhotoAndApplyFilter(mTapImageIndex, filePath);
                } else {
                    Log.d("AbstractCollageActivity", "User cancel without finish");
                }
                break;
            case 100:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String[] paths = null;
                        // A TemplateActivity with a non-empty fx name takes the single "ImagePath"
                        // extra. Every other case reads the "FilePath" array.
                        if (this instanceof TemplateActivity) {
                            String fx = ((TemplateActivity)this).getFxName();
                            if (!TextUtils.isEmpty(fx)) {
                                String selectImage = data.getStringExtra("ImagePath");
                                paths = new String[1];
                                paths[0] = selectImage;
                            }
                        }

                        if (paths == null) {
                            paths = data.getStringArrayExtra("FilePath");
                        }

                        // The previous ids are replaced wholesale before reLoad rebuilds the
                        // collage.
                        if (mOriginalReturnIds != null) {
                            mOriginalReturnIds.clear();
                        } else {
                            mOriginalReturnIds = new ArrayList<>(paths.length);
                        }
                        Collections.addAll(mOriginalReturnIds, paths);

                        reLoad();
                    }
                } else {
                    // A cancelled or failed pick goes straight to the superclass back handling,
                    // skipping any onBackPressed override in subclasses.
                    super.onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops type-66 floating views whose image source has gone, except id 256104. Path type 1 is
     * checked as an asset, and any other type as a file. Both the view and its info entry are
     * removed.
     */
    private void checkFloatingViewExist() {
        if (mFloatingViewInfoList != null && mFloatingViewInfoList.size() > 0 && mImageBackgroundLayout != null) {
            // Deletions are collected here and applied after the loop, so the list is not changed
            // while it is indexed.
            ArrayList<CollageFloatingViewInfo> tempList = new ArrayList<>();
            for (int i = 0; i < mFloatingViewInfoList.size(); i++) {
                CollageFloatingViewInfo info = mFloatingViewInfoList.get(i);
                Log.d("AbstractCollageActivity", "mFloatingViewInfoList id[" + i + "] = " + info.getId());
                if (info != null && info.getType() == 66 && info.getId() != 256104) {
                    String path = info.getImagePath();
                    int id = info.getId();

                    if (path != null) {
                        boolean delete = false;
                        if (info.getImagePathType() == 1) {
                            if (!Utils.assetExists(this, path)) {
                                delete = true;
                            }
                        } else if (!Utils.fileExists(path)) {
                            delete = true;
                        }

                        if (delete) {
                            View view = mImageBackgroundLayout.findViewById(id);
                            if (view != null) {
                                mImageBackgroundLayout.removeView(view);
                                // The control buttons are removed only when a matching view was
                                // found in the layout.
                                FloatingView.removeControlBtns(mImageBackgroundLayout);
                            }
                            tempList.add(info);
                        }
                    }
                }
            }

            for (CollageFloatingViewInfo info : tempList) {
                if (mFloatingViewInfoList.contains(info)) {
                    mFloatingViewInfoList.remove(info);
                }
            }
        }
    }

    private void requestAddSticker(Intent data) {
        if (data != null) {
            int count = getFloatingViewUtils().getStickersCount();
            // At most 15 stickers are allowed. Reaching the limit shows a toast and adds nothing.
            if (count >= 15) {
                String s = getString(2131231173, 15);
                Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
            } else {
                Bundle bundle =data.getExtras();
                if (bundle != null && !bundle.isEmpty()) {

                    String imagePath = bundle.getString("imagePath", "");
                    int pathType = bundle.getInt("pathType");
                    // A non-empty path and a non-zero pathType are both required. Only types 1 to
                    // 3 create a sticker.
                    if (!imagePath.isEmpty() && pathType != 0) {
                        View v = null;
                        try {
                            switch (pathType) {
                                case 1:
                                    v = newSticker(imagePath, 1);
                                    break;
                                case 2:
                                    v = newSticker(imagePath, 2);
                                    break;
                                case 3:
                                    v = newSticker(imagePath, 3);
                                    break;
                            }
                            // This avoids adding a view that is already a child of the root
                            // layout.
                            if (getFloatingViewRootLayout().indexOfChild(v) == -1) {
                                getFloatingViewRootLayout().addView(v);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    protected void requestAddText(Intent data) {
        if (data != null) {
            Bundle bundle =data.getExtras();
            if (bundle != null && !bundle.isEmpty()) {
                String textContent = bundle.getString("after", "");
                if (!textContent.isEmpty()) {
                    View v = newText(textContent);
                    if (getFloatingViewRootLayout().indexOfChild(v) == -1) {
                        getFloatingViewRootLayout().addView(v);
                    }
                    // A text added from a promotion is placed unselected.
                    getFloatingViewUtils().setFloatingViewSelect(v.getId(), !mFromPromotion);

                    FloatingView fv = (FloatingView)v;

                    // The buttons are positioned 300 ms later, once the new view has had time to
                    // lay out.
                    delayUpdateControlBtns(fv);

                    if (mFromPromotion) {
                        int deltaX = bundle.getInt("posX");
                        int deltaY = bundle.getInt("posY");

                        // The offset is mapped through the view's matrix, so it follows the view's
                        // rotation and scale. For example, with a 90° rotation, (10, 0) becomes
                        // (0, 10). mapVectors ignores translation.
                        float[] deltaVector = new float[]{deltaX, deltaY};
                        fv.getMatrix().mapVectors(deltaVector);
                        fv.setTranslationX(fv.getTranslationX() + deltaVector[0]);
                        fv.setTranslationY(fv.getTranslationY() + deltaVector[1]);
                    }
                }
            }
        }
    }

    private void requestEditText(Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null && !bundle.isEmpty()) {
                String textContent = bundle.getString("after", "");
                if (!textContent.isEmpty()) {
                    int id = bundle.getInt("viewId", -1);
                    if (id != -1) {
                        FloatingView fv = (FloatingView)getFloatingViewRootLayout().findViewById(id);
                        if (fv != null) {
                            // The space for the text is the background size minus padding on both
                            // sides and one button. For example, width 1080 with padding 20 and
                            // button 60 gives 1080 - 40 - 60 = 980.
                            int outsidePadding = getResources().getDimensionPixelSize(2131361944);
                            int btnsize = getResources().getDimensionPixelSize(2131361957);

                            fv.getTextView().setText(textContent);
                            FontAdapter.update();

                            CollageFloatingViewInfo info = getFloatingViewInfoById(id);
                            // Reflected copies get the same text, but no resize and no saved info.
                            CollageFloatingViewInfo[] reflections = null;
                            if (info != null) {
                                reflections = info.getReflections();

                                // The view is resized only when its info entry exists, because the
                                // text size comes from it.
                                setCorrectViewSize(fv,
                                        mImageBackgroundLayout.getWidth() - outsidePadding * 2 - btnsize,
                                        mImageBackgroundLayout.getHeight() - outsidePadding * 2 - btnsize,
                                        info.getTextSize());
                            }

                            // The buttons are repositioned after the next layout, so they use the
                            // new size.
                            updateControlBtns(fv);

                            ArrayList<CollageFloatingViewInfo> floatingViewInfoList = getFloatingViewInfoList();
                            // The edited text is written back into the info entry at the view's
                            // index.
                            FloatingViewUtils.saveTextInfo(fv, floatingViewInfoList, getFloatingViewInfoListIndexById(id));

                            if (reflections != null) {
                                for (CollageFloatingViewInfo reflection : reflections) {
                                    id = reflection.getId();
                                    fv = (FloatingView)getFloatingViewRootLayout().findViewById(id);
                                    fv.getTextView().setText(textContent);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void delayUpdateControlBtns(final FloatingView fv) {
        if (fv != null) {
            // The Handler binds to the calling thread's looper, so the update runs on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fv.updateControlBtnPosition(AbstractCollageActivity.this, getFloatingViewRootLayout());
                }
            }, 300);
        }
    }

    /**
     * This listener is one-shot: it repositions the buttons on the first layout pass, then removes
     * itself.
     */
    private void updateControlBtns(final FloatingView fv) {
        ViewTreeObserver viewTreeObserver = fv.getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fv.updateControlBtnPosition(AbstractCollageActivity.this, getFloatingViewRootLayout());
                // The removal method was renamed in API 16. Older releases need the old name.
                if (Build.VERSION.SDK_INT >= 16) {
                    fv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    fv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mIsPressBack) {
            PhotoEditingPopupWindow.dismissPopWindow();
            mIsPressBack = false;
        }

        // The client is connected before indexing starts. onStop ends the same view action before
        // disconnecting.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "AbstractCollage Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.teltario.collage/http/host/path"));
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsPressBack = true;
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "AbstractCollage Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.teltario.collage/http/host/path"));
        // The end call must come before disconnect, while the client is still connected.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    private class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // While a draft filter is pending, a click saves nothing, but the event is still
            // tracked.
            if (!mHaveDraftFilter) {
                if (isFromCustomEdit() || isFromEditIntent() || isFromGalleryEdit() || isFromGallery()) {
                    // For edit and gallery sources, mDraftClick is cleared before saving.
                    mDraftClick = false;
                }
                saveImage(0);
            }
            AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action Save", "Label: Click Save from img_forward_arrow", null);
        }
    }

    protected void initMenu() {
        mMenuHelper = new MenuHelper(this, callbackManager);
        initMenuItem();
        mMenu = (ImageButton) findViewById(R.id.menu_btn);
        mMenu.setOnClickListener(new MenuClickListener());
        mSave = (ImageButton) findViewById(R.id.save_btn);

        // The save button shows the calling app's icon. If that package is not found, the error is
        // only logged and the default image stays.
        if (isFromCustomEdit() || mFromGalleryFAB) {
            try {
                // Show the calling app's icon on the save button
                Drawable galleryIcon = getPackageManager().getApplicationIcon(mCallingPackageName);
                mSave.setImageDrawable(galleryIcon);
                // The padding is one eighth of the dimension on every side. For example, 96 px
                // gives 12 px.
                int padding = getResources().getDimensionPixelSize(2131362231) / 8;
                mSave.setPadding(padding, padding, padding, padding);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("AbstractCollageActivity", e.getMessage(), e);
            }
        }

        mSave.setOnClickListener(new SaveClickListener());
        // Both buttons stay disabled while a draft filter is pending.
        if (mHaveDraftFilter) {
            mMenu.setClickable(false);
            mSave.setClickable(false);
        } else {
            mMenu.setClickable(true);
            mSave.setClickable(true);
        }

        mResolution = (ImageButton) findViewById(R.id.resolution);
        // The resolution button may be absent from the layout.
        if (mResolution != null) {
            mResolution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFromCustomEdit() || isFromEditIntent() || isFromGalleryEdit() || isFromGallery()) {
                        mDraftClick = false;
                    }
                    saveImage(1);
                }
            });
        }
    }

    private void initMenuItem() {
        mMenuHelper.addMenuItemInfo(2131231129, false, 0);
        // The listener is registered through a static method on MenuHelper.
        MenuHelper.addListener(this);
        mMenuHelper.initMenuItem();
    }

    @Override
    public void onUpdateMenu(int itemId) {
        switch (itemId) {
            // This menu item behaves the same as the resolution button: it always opens the saving
            // dialog.
            case 2131231129:
                if (isFromCustomEdit() || isFromEditIntent() || isFromGalleryEdit() || isFromGallery()) {
                    mDraftClick = false;
                }
                saveImage(1);
                break;
        }
    }

    // from: 0 for the save button, 1 for choosing the resolution
    private void saveImage(int from) {
        // The permission check does not stop this call, and saving continues below.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            CheckPermissionHelper.checkPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE,3);
        }

        // Nothing happens while a save is already in progress, which avoids duplicate saves.
        if(mSavingProgressDialog == null || !mSavingProgressDialog.isShowing()) {
            AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button", "Action Select", "Edit_Page: Resolution", null);
            SharedPreferences sharedPreferences = getSharedPreferences("SHARE_PREF", Context.MODE_PRIVATE);
            // Without a stored preference, the saving path defaults to 0.
            int savingPath = sharedPreferences.getInt("PREFER_PICTURE_PATH", 0);

            // The remembered resolution is used directly only for the save button, and only when
            // it is not -1. Every other case shows the dialog.
            if (mSavingResolution != -1 && from != 1) {
                savingActions(mSavingResolution, savingPath);
            } else {
                // This flag tells the dialog whether the resolution entry opened it.
                if (from == 0) {
                    mSavingDialogueFromResolution = false;
                } else {
                    mSavingDialogueFromResolution = true;
                }
                showSavingDialog(mSavingDialogueFromResolution);
                mSavingDialog.show();
            }
        }
    }
}
