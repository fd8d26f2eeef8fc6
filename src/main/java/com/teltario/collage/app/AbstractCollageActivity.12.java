package com.teltario.collage.app;
import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.teltario.collage.R;
import com.teltario.collage.cv.ContentDownloadErrorHelper;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.messenger.FbMessengerActivity;
import com.teltario.collage.stickerpicker.StickerJSONParser;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.FloatingImageView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.CheckPermissionHelper;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.purchase.PurchaseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class AbstractCollageActivity extends AppCompatActivity implements View.OnClickListener, MenuHelper.UpdateListener,
        StickerTabContainerLayout.OnClickStickerTabListener, TemplatesContainerLayout.OnClickTemplateListener,
        FloatingViewBuilder, FloatingViewRootLayoutContainer, WeakReferenceHandler.MessageHandler,
        ContentVendor.OnVendorCallback, PurchaseManager.OnIabRestore {

    /**Content vendor's helper implement {@link ContentVendor.OnVendorCallback}*/
    protected ContentVendor mContentVendor;
    /**The message handler*/
    protected WeakReferenceHandler mHandler;
    protected ArrayList<String> mOriginalReturnIds;

    protected CollageImageView[] mImageViews = null;
    protected FloatingView[] mFloatingViews = null;

    protected String[] mReturnIds = null;

    protected HorizontalScrollView mStickerHorizontalScrollView;
    protected StickerTabContainerLayout mStickerTabContainerLayout;

    protected boolean mFirstTimeVisible = true;
    protected ArrayList<ContentDataItem> mAllCDNStickerList = null;
    protected ProgressDialog mProgressDialog;
    /**Tips variable*/
    protected boolean TipsCreate = false;
    public int stickerDIYBtnIndex = 0;
    private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<CollageFloatingViewInfo>();
    /**
     * Tips define parameter
     */
    private Handler tipsHandler;
    private TextView content_text;
    private ImageButton cancel_button;
    private LinearLayout tips_layout;
    private Integer tipsTextNum;
    private int mCurrentStickerTabCount;
    String selectId = "-1";

    /**
     * This is the overlay added by lockPhotos; a click on it clears every floating-view selection.
     */
    protected static class LockingView extends View {
        public LockingView(AbstractCollageActivity activity) {
            super(activity);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posted so the clear runs after the current click has been dispatched. The
                    // view's context must be the activity.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            AbstractCollageActivity activity = (AbstractCollageActivity) getContext();
                            if (activity != null) {
                                activity.getFloatingViewUtils().clearAllSelected();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Keeps items that are downloaded or still being processed. Once the vendor is live and its
     * restore is done, an item must also be purchased or have getPrice() false; before that,
     * purchase state is not checked. Null or empty input gives an empty list.
     */
    private ArrayList<ContentDataItem> getDownloadStickerList(ArrayList<ContentDataItem> allList) {
        ArrayList<ContentDataItem> downloadStickerList = new ArrayList<>();
        if (allList != null && !allList.isEmpty()) {
            if (mContentVendor != null && !mContentVendor.isDeinited() && mContentVendor.isRestoreDone()) {
                for (ContentDataItem item : allList) {
                    if (item != null && (item.getIsPurchase() || !item.getPrice())
                            && (ContentVendorHelper.isContentInProcessing(mContentVendor, item) || item.isContentFileExist())) {
                        downloadStickerList.add(item);
                    }
                }
            } else {
                for (ContentDataItem item : allList) {
                    if (item != null && (ContentVendorHelper.isContentInProcessing(mContentVendor, item) || item.isContentFileExist())) {
                        downloadStickerList.add(item);
                    }
                }
            }
        }

        return downloadStickerList;
    }

    private void updateStickerTabCount() {
        // Only get local stickers
        mCurrentStickerTabCount = StickerJSONParser.parseLocalStickerNum(
                this, mContentVendor, mAllCDNStickerList) + 2 + stickerDIYBtnIndex;
    }

    private void updateStickerList(){
        updateStickerList("-1");
    }

    /**
     * A null or empty id becomes "-1". onUpdateContentList treats any non-empty selectId as a
     * pending selection and resets it to "" afterwards, so only the list result after this call
     * applies it.
     */
    private void updateStickerList(String id) {
        if(!TextUtils.isEmpty(id)){
            selectId = id;
        }else{
            selectId = "-1";
        }
        // mContentVendor must already exist. The result arrives later through onUpdateContentList
        // or onErrorOfList.
        mContentVendor.getList("sticker", this, false);
    }

    /**
     * new Photo View Add into RootView by CollageFloatingViewInfo
     *
     * @param floatingViewInfo
     * : CollageFloatingViewInfo information
     * @param scale
     * : screen ratio
     * @return : A new FloatingView instance for add to root view
     */
    public FloatingView newPhotoByInfo(CollageFloatingViewInfo floatingViewInfo,
                                       float scale, FloatingImageView floatingImageView, boolean isSave)
            throws IOException {
        // create a new FloatingView for add to RootView later
        FloatingView stickerView = new FloatingView(this, 77, floatingViewInfo.getIsMovable(),
                floatingViewInfo.getIsEditable(), false);
        stickerView.setId(floatingViewInfo.getId());

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        stickerView.setLayoutParams(frameParams);

        int fWidth = 0;
        int fHeight = 0;
        FloatingImageView imageView = stickerView.getImageView();
        if (imageView != null) {
            int width = floatingViewInfo.getWidth();
            int height = floatingViewInfo.getHeight();
            FaceDetectedBitmapDrawable oldDrawable = null;
            if (floatingImageView != null) {
                // The existing drawable must be a FaceDetectedBitmapDrawable; its face data is
                // carried onto the new bitmap.
                oldDrawable = (FaceDetectedBitmapDrawable) floatingImageView.getDrawable();
            }

            Bitmap freebm = Utils.decodeSampledBitmapFromResource(AbstractCollageActivity.this,
                    floatingViewInfo.getImagePath(), width, height);
            int flipDegree = 0;
            // When an existing view is passed, its flip flag wins over the flag stored in the
            // info. The bitmap is mirrored horizontally and 180 is recorded as its flip degree;
            // decoding must have returned a bitmap for this step.
            if (floatingImageView != null) {
                if (floatingImageView.getFlipFlag()) {
                    Matrix matrix = new Matrix();
                    matrix.preScale(-1f, 1f);
                    freebm = Bitmap.createBitmap(freebm, 0, 0, freebm.getWidth(), freebm.getHeight(), matrix, true);
                    flipDegree = 180;
                }
            } else {
                if (floatingViewInfo.getIsFlip()) {
                    Matrix matrix = new Matrix();
                    matrix.preScale(-1f, 1f);
                    freebm = Bitmap.createBitmap(freebm, 0, 0, freebm.getWidth(), freebm.getHeight(), matrix, true);
                    flipDegree = 180;
                }
            }

            imageView.setImageBitmapWithOldFaceInfo(freebm, oldDrawable, false);
            imageView.setImagePath(floatingViewInfo.getImagePath());
            putImageFlipDegree(imageView.getDrawable(), flipDegree);
            imageView.setAlpha(1f);

            // Without a bitmap the view keeps a 0 by 0 size.
            if (freebm != null) {
                fWidth = freebm.getWidth();
                fHeight = freebm.getHeight();
            }

            // scale the image size when saving
            if (isSave)
            {
                if (freebm != null)
                {
                    // The same params object is installed first and then scaled, so the view gets
                    // the scaled size; e.g. a 400 by 300 bitmap with scale 0.5 is laid out at 200
                    // by 150.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            freebm.getWidth(), freebm.getHeight());
                    imageView.setLayoutParams(lp);
                    lp.width = (int) (lp.width * scale);
                    lp.height = (int) (lp.height * scale);
                    fWidth = lp.width;
                    fHeight = lp.height;
                }

                imageView.restoreFilterType(floatingViewInfo, true);
            }
            else
            {
                imageView.restoreFilterType(floatingViewInfo, false);
            }
        }

        // The outer view takes the image size computed above, replacing the wrap-content params
        // set earlier.
        FrameLayout.LayoutParams sViewParams = new FrameLayout.LayoutParams(
                fWidth, fHeight);
        stickerView.setLayoutParams(sViewParams);
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(5, 5, 5, 5);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        RelativeLayout rl = stickerView.getBackgroundView();
        if (rl != null) {
            rl.setBackgroundResource(R.drawable.freephoto_selected_bg);
        }

        // Each info is recorded once; contains() relies on CollageFloatingViewInfo equality.
        if (mFloatingViewInfoList != null && !mFloatingViewInfoList.contains(floatingViewInfo)) {
            mFloatingViewInfoList.add(floatingViewInfo);
        }

        if (isSave) {
            float[] deltaVector = new float[2];
            // The 5 subtracted is the same as the image padding set above, so keep the two in
            // step; e.g. dx 100 with scale 0.5 gives 45.
            deltaVector[0] = floatingViewInfo.getDx() * scale - 5.0f;
            deltaVector[1] = floatingViewInfo.getDy() * scale - 5.0f;
            // mapVectors runs the offset through the view's current matrix, ignoring its
            // translation part.
            stickerView.getMatrix().mapVectors(deltaVector);

            stickerView.setTranslationX(deltaVector[0]);
            stickerView.setTranslationY(deltaVector[1]);
            // Scale and rotation are set after the offset is mapped, so the mapping sees the
            // matrix from before these values.
            stickerView.setScaleX(floatingViewInfo.getScaleX());
            stickerView.setScaleY(floatingViewInfo.getScaleY());
            stickerView.setRotation(floatingViewInfo.getRotate());
        }
        return stickerView;
    }

    private boolean isFreePhoto(int id) {
        return id > 1000;
    }

    public int getFloatingViewIndexByImageId(int id) {
        int findIndex = -1;
        // Returns -1 when no view has the id. mFloatingViews and each of its entries must be
        // non-null.
        for (int i = 0; i < mFloatingViews.length; i++) {
            if (mFloatingViews[i].getId() == id) {
                findIndex = i;
                break;
            }
        }
        return findIndex;
    }

    public void removeFreePhotoInfo(ArrayList<CollageFloatingViewInfo> list) {
        if (list != null && !list.isEmpty()) {
            // Iterates from the end so that remove(i) does not shift entries still to be checked.
            for (int i = list.size() - 1; i >= 0; i--) {
                CollageFloatingViewInfo info = list.get(i);
                if (info.getType() == 77) {
                    list.remove(i);
                }
            }
        }
    }

    /**
     * iPath must be non-null; the result is -1 when no entry has that path.
     */
    public int getFloatingInfoIndexByImagePath(ArrayList<CollageFloatingViewInfo> list, String iPath) {
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                CollageFloatingViewInfo info = list.get(i);
                if (iPath.equals(info.getImagePath())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the list index of the number-th entry of type 77, counting from 0; e.g. types [77,
     * 5, 77] with number 1 give 2. When there is no such entry the result is 0, not -1.
     */
    public int getFloatingInfoByOrder(ArrayList<CollageFloatingViewInfo> list, int number) {
        int fIndex = 0;
        if (list != null && !list.isEmpty()) {
            int count = 0;
            for (int z = 0; z < list.size(); z++) {
                CollageFloatingViewInfo fInfo = list.get(z);
                if (fInfo.getType() == 77) {
                    if (number == count) {
                        fIndex = z;
                    }
                    count++;
                }
            }
        }
        return fIndex;
    }

    /**
     * Moves every entry whose type is not 77 to the end, keeping the relative order on both sides;
     * e.g. [A77, B, C77, D] becomes [A77, C77, B, D].
     */
    public void reOrderFloatingInfoforSticker(ArrayList<CollageFloatingViewInfo> list) {
        if (list != null && !list.isEmpty()) {
            ArrayList<CollageFloatingViewInfo> stickerList = new ArrayList<>();
            // Walking backwards and inserting at index 0 keeps the moved entries in their original
            // order.
            for (int i = list.size() - 1; i >= 0; i--) {
                CollageFloatingViewInfo fInfo = list.get(i);
                if (fInfo.getType() != 77) {
                    list.remove(fInfo);
                    stickerList.add(0, fInfo);
                }
            }
            for (int j = 0; j < stickerList.size(); j++) {
                CollageFloatingViewInfo sInfo = stickerList.get(j);
                list.add(sInfo);
            }
        }
    }

    /**
     * Removing and re-adding a view puts it last among its siblings. After the loop the drawing
     * order follows the list order, with the last entry on top. Entries with no matching view are
     * skipped.
     */
    public void reOrderRootViewByFloatingInfo(ArrayList<CollageFloatingViewInfo> list, FrameLayout rootLayout) {
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                CollageFloatingViewInfo fInfo = list.get(i);
                int viewId = fInfo.getId();
                View v = rootLayout.findViewById(viewId);
                if (v != null) {
                    rootLayout.removeView(v);
                    rootLayout.addView(v);
                }
            }
        }
    }

    /***********************************************************************
     * ==================== sticker tips part =============================
     ***********************************************************************/
    private boolean isMessengerMode() {
        // Messenger mode means this activity runs in the task recorded by FbMessengerActivity.
        return FbMessengerActivity.getTaskId(this) == getTaskId();
    }

    public void requestUpdateStickerThumbnail(ContentDataItem item) {
        String path = null;
        if (item != null && item.getThumbnail() != null) {
            path = item.getThumbnail().getLocalPath();
        }

        // A thumbnail already on disk goes to the handler as message 6 after 3000 ms. Otherwise
        // the vendor is asked to fetch it, which needs mContentVendor.
        if (mStickerTabContainerLayout != null && !TextUtils.isEmpty(path) && new File(path).exists()) {
            if (mHandler != null) {
                Message message = Message.obtain(mHandler,
                        6, item);
                mHandler.sendMessageDelayed(message, 3000L);
            }
        } else {
            mContentVendor.updateThumbnail(item, AbstractCollageActivity.this);
        }
    }

    public void check_tips() {
        // Each tip stays eligible while its state flag, true by default, is set and its open
        // counter is below 3.
        SharedPreferences sharedPreferences = getSharedPreferences("tipsData", Activity.MODE_PRIVATE);
        ArrayList<Integer> arr = new ArrayList<>();
        if (getContentViewId() == R.layout.collage_tab_layout_test) {
            Boolean case1 = sharedPreferences.getBoolean("tipsState_collage_activity", true);
            if (case1) {
                int tipsOpenTimes_collage_activity_text1 = sharedPreferences.getInt("tipsOpenTimes_collage_activity_text1", 0);
                if (tipsOpenTimes_collage_activity_text1 < 3) {
                    arr.add(0);
                }

                int tipsOpenTimes_collage_activity_text2 = sharedPreferences.getInt("tipsOpenTimes_collage_activity_text2", 0);
                if (tipsOpenTimes_collage_activity_text2 < 3) {
                    arr.add(1);
                }
            }
            if (arr.size() > 0) {
                initTips(arr);
            }
        } else {
            Boolean case4 = sharedPreferences.getBoolean("tipsState_template_activity", true);
            if (case4) {
                int tipsOpenTimes_template_activity = sharedPreferences.getInt("tipsOpenTimes_template_activity", 0);
                if (tipsOpenTimes_template_activity < 3) {
                    // The template layout does not read the list, so an empty one is passed.
                    initTips(arr);
                }
            }
        }
    }

    public void initTips(ArrayList<Integer> randomArray) {
        String tips_content_text;
        if (getContentViewId() == R.layout.collage_tab_layout_test) {
            // On the collage layout the list must hold at least one entry; with two, one is picked
            // at random.
            if (randomArray.size() == 2) {
                // random()*10 lies in [0, 10); modulo 2 and the int cast then yield 0 or 1, e.g.
                // 7.3 gives 1.3 and then 1.
                tipsTextNum = randomArray.get((int) ((Math.random() * 10) % 2));
            } else {
                tipsTextNum = randomArray.get(0);
            }
            if (0 == tipsTextNum) {
                tips_content_text = getResources().getString(R.string.tips_content_collage);
            } else {
                tips_content_text = getResources().getString(R.string.tips_content_collage2);
            }
        } else {
            tips_content_text = getResources().getString(R.string.tips_content_templates);
        }

        LayoutInflater inflater;
        View view;
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.disable_tips_block, null);

        tips_layout = (LinearLayout) view.findViewById(R.id.disable_tips_linear_layout);
        content_text = (TextView) view.findViewById(R.id.disable_tips_blok_text);
        cancel_button = (ImageButton) view.findViewById(R.id.disable_tips_blok_button);
        cancel_button.setOnClickListener(onClickListener);
        content_text.setText(tips_content_text);
        RelativeLayout layout;
        RelativeLayout.LayoutParams layoutparams;
        if (getContentViewId() == R.layout.collage_tab_layout_test) {
            layout = (RelativeLayout) findViewById(R.id.collage_tab_layout_root_frame);
        } else {
            layout = (RelativeLayout) findViewById(R.id.templates_tab_layout_root_frame);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        layoutparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutparams.leftMargin = 40;
        layoutparams.rightMargin = 40;
        // The integer division runs first; e.g. a 1920-pixel height gives 147 * 7.4 = 1087.8,
        // truncated to 1087.
        layoutparams.topMargin = (int) ((dm.heightPixels / 13) * 7.4);
        layout.addView(tips_layout, layoutparams);
        tipsHandler = new Handler();
        tipsHandler.removeCallbacks(runTimerStop);
        // runTimerStop is queued for 3000 ms after the tip is added.
        tipsHandler.postDelayed(runTimerStop, 3000L);
    }

    public void disableTips() {
        // Nothing is hidden unless initTips has run and created the handler.
        if (tipsHandler != null) {
            tipsHandler.removeCallbacks(runTimerStop);
            if (tips_layout != null)
                tips_layout.setVisibility(View.GONE);
        }
    }

    /**
     * mReturnIds is indexed in step with mImageViews and mFloatingViews, so it must be at least as
     * long as whichever array is scanned. A grid view is checked before a floating one, and the
     * scan stops at the first matching view. Returns true, after a toast, only for a GIF.
     */
    public boolean blockFiltersForGIF(CollageImageView collageImageView, FloatingImageView floatingImageView) {
        if (mReturnIds != null) {
            if (collageImageView != null && mImageViews != null) {
                for (int i = 0; i < mImageViews.length; i++) {
                    if (collageImageView == mImageViews[i]) {
                        if (mReturnIds[i] != null && (mReturnIds[i].endsWith(".gif") || collageImageView.isGif()) ) {
                            Toast.makeText(AbstractCollageActivity.this, getResources().getString(R.string.no_use_filters), Toast.LENGTH_SHORT).show();
                            return true;
                        } else {
                            break;
                        }
                    }
                }
            } else if (floatingImageView != null && mFloatingViews != null) {
                for (int i = 0; i < mFloatingViews.length; i++) {
                    if (floatingImageView == mFloatingViews[i].getImageView()) {
                        if (mReturnIds[i] != null && (mReturnIds[i].endsWith(".gif") || floatingImageView.isGif())) {
                            Toast.makeText(AbstractCollageActivity.this, getResources().getString(R.string.no_use_filters), Toast.LENGTH_SHORT).show();
                            return true;
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (requestCode == 2) {
                    // On Android 6.0 and later, a denied read permission with no rationale to show
                    // sends the user to CheckPermissionActivity and finishes. The grant check
                    // below still runs.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                        if (!Utils.hasReadExternalStoragePermission(this)) {
                            if(!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), CheckPermissionActivity.class);
                                intent.putExtra("NeedStoragePermission", true);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                    // A grant resets mFirstTimeVisible. The activity leaves if any edited image is
                    // missing or the grant failed.
                    if (CheckPermissionHelper.isGrantResultExist(grantResults) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mFirstTimeVisible = true;
                        if (!isAllEditImageExisted()) {
                            Toast.makeText(getApplicationContext(), R.string.failed_to_create_some_pictures,
                                    Toast.LENGTH_SHORT).show();
                            onBackPressed();
                            finish();
                        }
                    } else {
                        onBackPressed();
                        finish();
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void OnIabRestoreDone(boolean isSuccess) {
        // The list is requested whatever isSuccess is, so the filtering in getDownloadStickerList
        // can use the restored purchase state.
        mContentVendor.getList("sticker", AbstractCollageActivity.this,
                Utils.checkCTAPermission(this));
    }

    private void getPromotionDate() {
        // Only the first path is looked up in practice. The break ends the loop after any query
        // that does not throw, and a later path is tried only when an earlier query threw.
        for (int i=0; i < mOriginalReturnIds.size(); i++) {
            Cursor cursor = null;
            try {
                // This matches the MediaStore row whose DATA column equals the stored string, so
                // each entry has to be a file path.
                cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, MediaStore.MediaColumns.DATA + " = ?",
                        new String[]{String.valueOf(mOriginalReturnIds.get(i))}, null);

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    int dateindex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                    getDate(cursor.getLong(dateindex));
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                break;
            } catch (SQLiteException e) {
                Log.e("AbstractCollageActivity","getPromotionDate, SQLiteException = " + e.toString());
            } catch (Exception e) {
                Log.e("AbstractCollageActivity","getPromotionDate, Exception = " + e.toString());
            }
        }
    }

    @Override
    public void onUpdateContentList(Bundle result) {
        Log.d("AbstractCollageActivity", "onUpdateContentList");
        ArrayList<ContentDataItem> items = result
                .getParcelableArrayList("KEY_ITEMS_DATA");

        if (items != null) {
            // The progress dialog closes only once the image views are ready. TipsCreate makes the
            // tips check run a single time. onErrorOfList repeats this so that a failed list also
            // releases the dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing() && checkImageViewsOK()) {
                mProgressDialog.dismiss();
                if (TipsCreate) {
                    check_tips();
                    TipsCreate = false;
                }
            }
            // Replaces the cached list that updateStickerTabCount reads.
            mAllCDNStickerList = items;
            if(selectId != null && selectId.length() > 0){
                updateStickerTabContainerLayout(selectId);
                setCurrentStickerTabScrollPosition(mStickerTabContainerLayout, mStickerHorizontalScrollView);
                selectId = "";
            }
        }
    }

    @Override
    public void onUpdateThumbnail(ContentDataItem item) {
        if (mStickerTabContainerLayout != null) {
            mStickerTabContainerLayout.updateTumbnail(item);
        }
    }

    @Override
    public void onUpdatePreview(ContentDataItem item) {

    }

    @Override
    public void onUpdateIndexFinish() {

    }

    @Override
    public void onUpdateBanner(ContentDataBanner item) {

    }

    @Override
    public void onUpdateSample(ContentDataItem item, int sampleIndex) {

    }

    @Override
    public void onErrorOfSample(ContentDataItem item, Bundle error, int sampleIndex) {

    }

    @Override
    public void onErrorOfList(Bundle error) {
        ContentDownloadErrorHelper.getInstance().onErrorOfList(
                error, AbstractCollageActivity.this, mContentVendor, "sticker",
                AbstractCollageActivity.this);

        // -999 is logged when the bundle holds no error code.
        final int errCode = error.getInt("KEY_ERROR_CODE", -999);
        Log.e("AbstractCollageActivity" , "onErrorOfList: " + errCode);
        if (mProgressDialog != null && mProgressDialog.isShowing() && checkImageViewsOK()) {
            mProgressDialog.dismiss();
            if (TipsCreate) {
                check_tips();
                TipsCreate = false;
            }
        }
    }

    @Override
    public void onErrorOfThumbnail(ContentDataItem item, Bundle error) {
        ContentDownloadErrorHelper.getInstance().onErrorOfThumbnail(
                item, error, AbstractCollageActivity.this, mContentVendor, "sticker",
                AbstractCollageActivity.this);
    }

    @Override
    public void onErrorOfPreview(ContentDataItem item, Bundle error) {

    }

    @Override
    public void onErrorOfBanner(ContentDataBanner item, Bundle error) {

    }

    public void lockPhotos() {
        FrameLayout blockContainer = getBlockContainer();
        if (blockContainer != null) {
            // The fixed id 123480 keeps a single overlay in place; unlockPhotos uses the same id
            // to find and remove it.
            View vv = blockContainer.findViewById(123480);
            if (vv == null) {
                vv = new LockingView(this);
                vv.setId(123480);
                // Before layout the container width or height is 0, so MATCH_PARENT is used. After
                // layout the overlay covers the area inside the padding.
                blockContainer.addView(vv, blockContainer.getWidth() == 0 ? ViewGroup.LayoutParams.MATCH_PARENT :
                        (blockContainer.getWidth() - blockContainer.getPaddingStart() - blockContainer.getPaddingEnd()),
                        blockContainer.getHeight() == 0 ? ViewGroup.LayoutParams.MATCH_PARENT :
                                (blockContainer.getHeight() - blockContainer.getPaddingTop() - blockContainer.getPaddingBottom()));
            }
        }
    }
    public void unlockPhotos() {
        FrameLayout blockContainer = getBlockContainer();
        if (blockContainer != null) {
            View vv = blockContainer.findViewById(123480);
            if (vv != null) {
                blockContainer.removeView(vv);
            }
        }
    }
}
