package com.teltario.collage.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import com.teltario.collage.R;
import com.teltario.collage.cv.ContentDownloadErrorHelper;
import com.teltario.collage.cv.ContentVendorHelper;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.stickerdiy.StickerDIYUtils;
import com.teltario.collage.stickerpicker.StickerAdapter;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.store.StickerStoreMainActivity;
import com.teltario.collage.store.settings.StickerOrderHelper;
import com.teltario.collage.store.settings.StickerSettingsActivity;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.DragView;
import com.teltario.collage.ui.FloatingImageView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.purchase.PurchaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractCollageActivity extends AppCompatActivity implements View.OnClickListener,
        MenuHelper.UpdateListener,
        StickerTabContainerLayout.OnClickStickerTabListener, TemplatesContainerLayout.OnClickTemplateListener,
        FloatingViewBuilder,
        FloatingViewRootLayoutContainer,
        WeakReferenceHandler.MessageHandler,
        ContentVendor.OnVendorCallback,
        PurchaseManager.OnIabRestore {

    // layout
    public RelativeLayout mFunctionDetailLayout;
    public LinearLayout mFunctionMenuLayout;
    protected CollageImageView[] mImageViews = null;
    protected FloatingView[] mFloatingViews = null;

    // flag
    protected int mTapImageIndex;
    private int mRatioType = 0;
    protected int mCurrentPagerState = 1;

    /**
     * Indexed by image view position, like mImageViews, mWidthList and mHeightList.
     */
    protected String[] mReturnIds = null;
    protected int[] mWidthList = null;
    protected int[] mHeightList = null;

    //sticker
    protected ContentVendor mContentVendor;
    protected StickerTabContainerLayout mStickerTabContainerLayout;
    protected HorizontalScrollView mStickerHorizontalScrollView;
    protected ArrayList<ContentDataItem> mAllCDNStickerList = null;
    public boolean hasStickerDIYBtn = false;
    public int stickerDIYBtnIndex = 0;

    /**
     * Shared counter behind getFloatingViewIdStart; it is atomic so concurrent callers never
     * receive the same id.
     */
    protected AtomicInteger floatingViewIdStart = new AtomicInteger(256105);

    private StickerAdapter mStickerAdapter = null;
    private UpdateListTask mUpdateListTask = null;
    Rect thumbnailRect = null;
    Rect frameRect = null;

    //sticker tab
    private int mCurrentSelectStickerTabIndex = 1;


    /**
     * Tab 0 opens the store (only when the network check passes), and the last tab opens the
     * settings. The results come back with request codes 14 and 8.
     */
    public void setClickedStickerTab(int index) {
        if (index == 0) {
            // store icon
            if (Utils.checkNetworkState(this, 2)) {
                openStore();
            }
        } else if (index == mCurrentStickerTabCount - 1) {
            Intent it = new Intent(getApplicationContext(), StickerSettingsActivity.class);
            startActivityForResult(it, 8);
        } else if (mStickerTabContainerLayout.getProgressBar(index).getVisibility() != View.VISIBLE) {
            setCurrentSelectStickerTabIndex(index);
            openCurrentSelectSticker(index);
        }
    }

    // opens the selected tab and downloads sticker packs whose content is missing
    public void updateStickerTab() {
        openCurrentSelectSticker(getCurrentSelectStickerTabIndex());
        // Skips the store tab, the DIY tab (when present) and the settings tab, which is the last
        // entry. For example, with 6 items and stickerDIYBtnIndex 1, only tabs 2 to 4 are checked.
        for (int i = stickerDIYBtnIndex + 1; i < mStickerTabContainerLayout.mStickerItems.length - 1; i++) {
            ContentDataItem item = mStickerTabContainerLayout.mStickerItems[i];
            if (item != null && !item.isContentFileExist()) {
                // The loop index is copied into a final so the callback can hide the progress bar
                // of its own tab.
                final int index = i;
                mContentVendor.getContent(item, new ContentVendor.OnContentCallback() {

                    @Override
                    public void onDownloadProgress(ContentDataItem item, int percentage) {
                    }

                    @Override
                    public void onUpdateContent(ContentDataItem item) {
                        if (mStickerTabContainerLayout != null) {
                            mStickerTabContainerLayout.getProgressBar(index).setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(ContentDataItem item, Bundle error) {
                        ContentDownloadErrorHelper.getInstance().onError(item, error,
                                getApplicationContext(), ContentVendorHelper.getInstanceButNotCount(
                                        getApplicationContext(), null),
                                "sticker",
                                AbstractCollageActivity.this,
                                this);
                    }
                });
                // A visible progress bar marks a pack as downloading. setClickedStickerTab ignores
                // clicks on such tabs until onUpdateContent hides it.
                mStickerTabContainerLayout.getProgressBar(i).setVisibility(View.VISIBLE);
            } else {
                mStickerTabContainerLayout.getProgressBar(i).setVisibility(View.GONE);
            }
        }
    }

    private void openCurrentSelectSticker(int index) {
        // Tab 0 (the store) has no list, so any running task and the adapter are released and the
        // grid is emptied.
        if (index == 0) {
            if (mUpdateListTask != null) {
                mUpdateListTask.cancel(true);
                mUpdateListTask.progressBar.setVisibility(View.GONE);
                mUpdateListTask = null;
            }
            if (mStickerAdapter != null) {
                mStickerAdapter.bye();
                mStickerAdapter = null;
            }
            final GridView stickerList = (GridView) findViewById(R.id.girdview_sticker);
            stickerList.setAdapter(null);
        } else {

            String stickerPath;
            int stickerType;
            int stickerBgColor;
            ProgressBar progressBar;
            // type 1: asset, 2: download folder, 3: sticker DIY
            if (hasStickerDIYBtn && index == 1) {
                stickerPath = Utils.getStickerDIYPath(this);
                stickerType = 3;
                stickerBgColor = getResources().getColor(R.color.theme_selected_color);
                progressBar = mStickerTabContainerLayout.getProgressBar(index);
            } else {
                stickerPath = mStickerTabContainerLayout.mStickerPaths[index];
                stickerType = "asset".equalsIgnoreCase(mStickerTabContainerLayout.mStickerTypes[index]) ?
                        1 : 2;
                stickerBgColor = mStickerTabContainerLayout.mStickerBgColor[index];
                progressBar = mStickerTabContainerLayout.getProgressBar(index);
            }


            // Only one list task runs at a time. The previous one is cancelled and its progress
            // bar hidden before the new one starts.
            if (mUpdateListTask != null) {
                mUpdateListTask.cancel(true);
                mUpdateListTask.progressBar.setVisibility(View.GONE);
                mUpdateListTask = null;
            }

            mUpdateListTask = new UpdateListTask(stickerPath, stickerType, progressBar, stickerBgColor);
            mUpdateListTask.execute(index);
        }
    }


    private void openStore() {
        Intent intent = new Intent();
        intent.setClass(this, StickerStoreMainActivity.class);
        startActivityForResult(intent, 14);
    }

    private void updateStickerTabContainerLayout(String newId) {

        updateStickerTabCount();
        ArrayList<StickerOrderHelper.StickerOrderObject> allStickers = new ArrayList<StickerOrderHelper.StickerOrderObject>();
        ArrayList<ContentDataItem> downloaded = getDownloadStickerList(mAllCDNStickerList);
        int selectedIndex = 0;
        if (downloaded != null) {

            for (int i = 0; i < downloaded.size(); i++) {
                ContentDataItem contentDataItem = downloaded.get(i);
                allStickers.add(new StickerOrderHelper.StickerOrderObject(contentDataItem.getID(), Boolean.valueOf(contentDataItem.isContentFileExist())));
            }
        }
        // Preloaded pack ids. Each one counts unless its deleted flag is set in
        // SHARE_PREF_PRELOAD_STICKERS.
        String[] names = {"st02092315010", "st02092315009", "st02092315005", "st02092315007", "st02092415001"};

        for (String name : names) {
            SharedPreferences sharedPref = AbstractCollageActivity.this.getSharedPreferences("SHARE_PREF_PRELOAD_STICKERS", MODE_PRIVATE);
            final boolean isPreloadBeDeleted = sharedPref.getBoolean("SHARE_PREF_KEY_STICKER_DELETED" + name, false);
            if (!isPreloadBeDeleted) {
                allStickers.add(new StickerOrderHelper.StickerOrderObject(name, Boolean.valueOf(true)));
            }
        }
        // The tab order follows the stored user order, so indexes are computed after sorting.
        StickerOrderHelper.sortById(this, allStickers);
        for (int i = 0; i < allStickers.size(); i++) {
            StickerOrderHelper.StickerOrderObject sticker = allStickers.get(i);
            if (newId != null) {
                if (newId.equalsIgnoreCase(sticker.id) && (Boolean) sticker.object) {
                    // With a new id, the tab index is shifted past the DIY tab. Without one, the
                    // first pack with content is chosen at i + 1.
                    selectedIndex = i + 1 + stickerDIYBtnIndex;
                    break;
                }
            } else {
                if ((Boolean) sticker.object) {
                    selectedIndex = i + 1;
                    break;
                }
            }
        }


        // Index 0 is the store tab. If no pack matched, DIY images win over the first sticker
        // pack, and index 0 stays only when there is nothing to show.
        if (selectedIndex == 0) {
            if (StickerDIYUtils.getRemainingList(this).size() > 0) {
                selectedIndex = 1;
            } else if (allStickers.size() > 0) {
                selectedIndex = stickerDIYBtnIndex + 1;
            }

        }

        mCurrentSelectStickerTabIndex = selectedIndex;
        // The runnable swaps the new layout into the scroll view. It then starts downloads through
        // updateStickerTab, which needs the new mStickerItems.
        mStickerTabContainerLayout = new StickerTabContainerLayout(this, mCurrentStickerTabCount, downloaded, this, new Runnable() {
            @Override
            public void run() {

                if (StickerDIYUtils.getRemainingList(AbstractCollageActivity.this).size() == 0) {
                    mStickerTabContainerLayout.showStickerDiy(false);
                }
                mStickerHorizontalScrollView.removeAllViews();
                mStickerHorizontalScrollView.addView(mStickerTabContainerLayout);
                updateStickerTab();
            }
        });
    }

    /**
     * Returns null for a null or empty path, or when an asset listing throws. Type 1 yields sorted
     * asset paths, type 2 the scanned download folder, and type 3 the DIY images newest name
     * first.
     */
    private ArrayList<String> getImageList(int type, String filePath) {
        ArrayList<String> result = null;
        if (filePath == null || filePath.isEmpty())
            return result;
        String[] tempString;
        switch (type) {
            case 1:
                try {
                    AssetManager asset = getAssets();
                    if (asset != null) {
                        tempString = asset.list(filePath);
                        if (tempString != null) {
                            Arrays.sort(tempString);
                        }
                        for (int i = 0; i < tempString.length; i++) {
                            tempString[i] = filePath + File.separator + tempString[i];
                        }
                        if (tempString != null) {
                            result = new ArrayList<String>(Arrays.asList(tempString));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                result = scanDownloadFolder(filePath);
                break;

            case 3:
                result = StickerDIYUtils.getRemainingList(this);
                // An empty DIY list also hides the DIY tab.
                if (result.size() == 0) {
                    mStickerTabContainerLayout.showStickerDiy(false);
                }
                Comparator<String> cmp = Collections.reverseOrder();
                Collections.sort(result, cmp);
                break;
        }
        return result;
    }

    /**
     * Collects every file under path recursively, except sticker.json matched without case.
     * Returns null when path does not exist and an empty list when it cannot be listed. The result
     * is sorted as full path strings, so "a/10.png" comes before "a/2.png".
     */
    @SuppressLint("DefaultLocale")
    public static ArrayList<String> scanDownloadFolder(String path) {
        String jsonFileName = "sticker.json";
        ArrayList<String> pathList = new ArrayList<String>();
        File file = new File(path);
        if (!file.exists()) {
            pathList = null;
        } else {
            File[] listFile = file.listFiles();
            if (listFile != null) {
                for (File f : listFile) {
                    // A subdirectory exists by definition, so the recursive call does not return
                    // null here.
                    if (f.isDirectory()) {
                        pathList.addAll(scanDownloadFolder(f.getPath()));
                    } else {
                        if (!f.getName().equalsIgnoreCase(jsonFileName)) {
                            pathList.add(f.getPath());
                        }
                    }
                }
            }
            if (pathList != null) {
                Collections.sort(pathList);
            }
        }
        return pathList;
    }

    @Override
    public void onClickStickerTab(int tabPosition, String name) {
        onClickStickerTab(tabPosition);
    }


    @Override
    public final void onClickTemplate(int templateContainerTab, int templateType, int id) {
        if (!AsusTracker.UserTracker)
            Log.d("AbstractCollageActivity", "AbstractCollageActivity@ onClickTemplate @ id: " + id);

        // Container tabs 3, 4 and 5 carry text effects, and every other tab carries templates.
        // This method is final so the dispatch cannot be bypassed.
        if (templateContainerTab == 3 || templateContainerTab == 4
                || templateContainerTab == 5) {
            onClickTextEffect(templateContainerTab, templateType);
        } else {
            onClickTemplateStateTemplate(templateContainerTab, templateType, id);
        }
    }

    public void onClickTextEffect(int templateContainerTab, int templateType) {
        mCurrentPagerState = templateContainerTab;
        setClickedTextEffect(templateContainerTab, templateType);
    }

    public void onClickStickerTab(int tabPosition) {
        setClickedStickerTab(tabPosition);
    }

    public void onClickTemplateStateTemplate(int templateContainerTab, int templateType, int id) {
        if (!AsusTracker.UserTracker)
            Log.d("AbstractCollageActivity", "onClickTemplateStateTemplate, " + templateType);
        mCurrentPagerState = templateContainerTab;

        // Control buttons of the floating views are removed before the template changes, since
        // they belong to the old layout.
        FloatingView.removeControlBtns(getFloatingViewRootLayout());

        setCurrentSelectTemplateIndex(templateType);
        setClickedTemplate(templateContainerTab, templateType);
    }

    public void swapPhotos(int srcIndex, int targetIndex) {
        // -1 is what getImageViewIndex returns for "no image view". A swap with itself would do
        // nothing, so it returns early.
        if (srcIndex == -1 || targetIndex == -1 || srcIndex == targetIndex) {
            return;
        }

        // The ids are swapped before the views are reloaded, so each view gets the id of the photo
        // it now shows.
        String srcId = mReturnIds[srcIndex];
        String targetId = mReturnIds[targetIndex];
        mReturnIds[srcIndex] = targetId;
        mReturnIds[targetIndex] = srcId;

        boolean isSwap = true;
        updatePhotoView(isSwap, srcIndex, targetIndex, targetId, srcId);
    }

    /**
     * Reloads the images of the given views, keeps their flip state and resets their matrix.
     */
    public void updatePhotoView(boolean b, int bViewId, int aViewId, String targetId, String srcId) {
        int[] viewIds;
        String[] ids;
        FaceDetectedBitmapDrawable[] defaultDrawables;
        boolean[] isflips;
        if (b) {
            viewIds = new int[2];
            ids = new String[2];
            defaultDrawables = new FaceDetectedBitmapDrawable[2];
            viewIds[0] = bViewId;
            viewIds[1] = aViewId;
            ids[0] = targetId;
            ids[1] = srcId;
            defaultDrawables[0] = mImageViews[aViewId].getDrawable();
            defaultDrawables[1] = mImageViews[bViewId].getDrawable();
            isflips = new boolean[]{mImageViews[aViewId].getFlipFlag(), mImageViews[bViewId].getFlipFlag()};

        } else {
            viewIds = new int[1];
            ids = new String[1];
            defaultDrawables = new FaceDetectedBitmapDrawable[1];
            viewIds[0] = bViewId;
            ids[0] = targetId;
            defaultDrawables[0] = mImageViews[bViewId].getDrawable();
            isflips = new boolean[]{mImageViews[aViewId].getFlipFlag()};
        }


        for (int i = 0; i < ids.length; i++) {
            int imageViewId = viewIds[i];

            FaceDetectedBitmapDrawable defaultDrawable = defaultDrawables[i];

            int requiredWidth = mImageViews[imageViewId].getWidth();
            int requiredHeigth = mImageViews[imageViewId].getHeight();

            // A reload decodes targetId at the size stored for that view in
            // mWidthList/mHeightList. Otherwise the other view's bitmap is reused as is, without a
            // size change.
            if (Utils.needToReload(this, defaultDrawable, ids[i], requiredWidth, requiredHeigth)) {
                if (ids[i] != null) {
                    //update image
                    Bitmap bitmap = Utils.decodeSampledBitmapFromResource(this, ids[i], mWidthList[imageViewId], mHeightList[imageViewId]);
                    int degree = 0;
                    if (isflips[i]) {
                        Matrix m = new Matrix();
                        // Mirrors the image horizontally. The flip is recorded as 180 degrees so
                        // later steps can tell the image is mirrored.
                        m.setScale(-1, 1);//hor -1
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
                                .getHeight(), m, false);
                        degree = 180;
                    }

                    mImageViews[imageViewId].setFlipFlag(isflips[i]);
                    mImageViews[imageViewId].setImageBitmapWithOldFaceInfo(bitmap, defaultDrawable, false);
                    mImageViews[imageViewId].appliFilterInDrawable(false);
                    putImageFlipDegree(mImageViews[imageViewId].getDrawable(), degree);
                } else {
                    mImageViews[imageViewId].setImageBitmap(null);
                }
                // The old drawable is recycled only after the view holds its replacement, so the
                // view never draws a recycled bitmap.
                if (defaultDrawable != null) {
                    defaultDrawable.recycle();
                }

            } else {
                mImageViews[imageViewId].setFlipFlag(isflips[i]);
                mImageViews[imageViewId].setImageBitmapWithOldFaceInfoNoSizeChange(defaultDrawable.getBitmap(),
                        defaultDrawable, false);
            }
            // Both paths end with a reset matrix and a visible view. Touch mode 0 restores the
            // menus and full alpha.
            mImageViews[imageViewId].resetMatrix(true);
            mImageViews[imageViewId].setScaleType(ImageView.ScaleType.MATRIX);
            mImageViews[imageViewId].setVisibility(View.VISIBLE);
            mImageViews[imageViewId].resetMatrixValue();
            setCurrentTouchMode(0);
        }
    }

    private int mCurrentStickerTabCount;

    public void setTapImageIndex(int j) {
        mTapImageIndex = j;
    }

    public void setCurrentTouchMode(int mode) {
        mTouchMode = mode;
        // Mode 2 leaves the menus and view alpha as they are. Every other mode shows both menu
        // layouts and makes the first mReturnIds.length image views opaque again.
        if (mode != 2) {
            mFunctionMenuLayout.setVisibility(View.VISIBLE);
            mFunctionDetailLayout.setVisibility(View.VISIBLE);
            if (mReturnIds != null && mImageViews != null) {
                for (int k = 0; k < mReturnIds.length; k++) {
                    if (mImageViews[k] != null) {
                        mImageViews[k].setAlpha(1f);
                    }
                }
            }
        }
    }

    public int getCurrentTouchMode() {
        return mTouchMode;
    }

    /**
     * @param v View
     * @return >=0: index of the image view, -1: not an image view
     */
    public int getImageViewIndex(View v) {
        if (v != null && mImageViews != null) {
            int length = mImageViews.length;
            for (int i = 0; i < length; i++) {
                if (v == mImageViews[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first view whose region contains the event, so with overlapping views the lower
     * index wins. Every entry of mImageViews must be non-null.
     */
    public int getImageViewIndex(MotionEvent event) {
        if (mImageViews != null) {
            int length = mImageViews.length;
            for (int i = 0; i < length; i++) {
                if (mImageViews[i].isInRegion(event)) {
                    return i;
                }
            }
        }
        return -1;
    }

    protected Bitmap getThumbnailBitmap(View view) {
        if (view == null) {
            return null;
        }

        // The cache is destroyed first so the thumbnail shows the current content. The returned
        // bitmap belongs to the view's cache and changes with it.
        view.destroyDrawingCache();
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    protected int mTouchMode = 0;
    protected DragView dragview;

    private void hideDragView() {
        if (dragview != null) {
            // INVISIBLE rather than GONE keeps the drag view's place in the layout. The emptied
            // rects mark that no drag is in progress.
            dragview.setVisibility(View.INVISIBLE);
        }
        if (thumbnailRect != null) {
            thumbnailRect.setEmpty();
        }
        if (frameRect != null) {
            frameRect.setEmpty();
        }
    }

    @Override
    public AtomicInteger getFloatingViewIdStart() {
        return floatingViewIdStart;
    }

    public void setRatioType(int type) {
        mRatioType = type;
    }

    /**
     * Replaces the image at the given index with the image at the given path.
     *
     * @return true if the new image was loaded
     */
    public boolean replacePhoto(int imageViewIndex, String imagePath, boolean isFreeMode) {
        // Returns false, leaving everything unchanged, for an index outside mReturnIds, an empty
        // path or a failed decode.
        boolean result = false;
        if (imageViewIndex < 0 || imageViewIndex >= mReturnIds.length || imagePath == null || imagePath.length() == 0) {
            return false;
        }

        if (!isFreeMode) {
            CollageImageView imageView = mImageViews[imageViewIndex];
            Bitmap bitmap = Utils.decodeSampledBitmapFromResource(this, imagePath, imageView.getWidth(), imageView
                    .getHeight());
            if (bitmap != null) {
                FaceDetectedBitmapDrawable drawableBeforeUpdate = (FaceDetectedBitmapDrawable) imageView.getDrawable();
                // A newly picked photo is never mirrored, so its flip degree starts at 0.
                int degree = 0;

                // The matrix is reset before the new bitmap is set, so the old pan and zoom are
                // not applied to the new image.
                imageView.resetMatrix(true);
                imageView.setImageBitmap(bitmap);

                if (drawableBeforeUpdate != null) {
                    drawableBeforeUpdate.recycle();
                }

                ((FaceDetectedBitmapDrawable) imageView.getDrawable()).setImageId(imagePath);

                //update returnids
                mReturnIds[imageViewIndex] = imagePath;

                //flip degree
                putImageFlipDegree(imageView.getDrawable(), degree);
                result = true;
            }
        } else {
            // In free mode, the floating view at the same index is updated and decoding targets
            // the floating view's size.
            FloatingView floatingView = mFloatingViews[imageViewIndex];
            FloatingImageView imageView = floatingView.getImageView();

            //read source image size
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, opt);
            int srcHeight = opt.outHeight;
            int srcWidth = opt.outWidth;

            Bitmap bitmap = Utils.decodeSampledBitmapFromResource(this, imagePath, floatingView.getWidth(), floatingView
                    .getHeight());
            if (bitmap != null) {
                FaceDetectedBitmapDrawable drawableBeforeUpdate = (FaceDetectedBitmapDrawable) imageView.getDrawable();
                int degree = 0;

                imageView.setImageBitmap(bitmap);

                if (drawableBeforeUpdate != null) {
                    drawableBeforeUpdate.recycle();
                }

                ((FaceDetectedBitmapDrawable) imageView.getDrawable()).setImageId(imagePath);
                // Free-mode views keep the path on the view as well as on the drawable.
                imageView.setImagePath(imagePath);

                //update returnids
                mReturnIds[imageViewIndex] = imagePath;

                //flip degree
                putImageFlipDegree(imageView.getDrawable(), degree);
                result = true;
            }
        }
        return result;
    }

}
