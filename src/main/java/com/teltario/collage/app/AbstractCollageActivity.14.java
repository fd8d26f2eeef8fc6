package com.teltario.collage.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.teltario.collage.R;
import com.teltario.collage.draft.mywork.MyWorkItem;
import com.teltario.collage.draft.recommand.RecommendDatabaseHelper;
import com.teltario.collage.draft.recommand.RecommendItem;
import com.teltario.collage.draft.recommand.Template.AbstractTemplate;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.stickerpicker.StickerAdapter;
import com.teltario.collage.stickerpicker.StickerTabContainerLayout;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.DragView;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.FloatingViewRootLayoutContainer;
import com.teltario.collage.util.Utils;
import com.teltario.collage.util.WeakReferenceHandler;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.purchase.PurchaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractCollageActivity extends AppCompatActivity implements View.OnClickListener,
        MenuHelper.UpdateListener, StickerTabContainerLayout.OnClickStickerTabListener,
        TemplatesContainerLayout.OnClickTemplateListener,
        FloatingViewBuilder, FloatingViewRootLayoutContainer,
        WeakReferenceHandler.MessageHandler, ContentVendor.OnVendorCallback, PurchaseManager.OnIabRestore {
    private static final String TAG = "AbstractCollageActivity";

    /**
     * Shared by all instances and keyed by the string form of the drawable's hashCode. Two
     * drawables with equal hash codes share one entry.
     */
    public static HashMap mMapImageFlipDegree = new HashMap();
    protected CollageImageView[] mImageViews = null;
    protected WeakReferenceHandler mHandler;

    private boolean mFromGallery = false;
    private boolean mFromFileManager = false;
    public boolean mHaveDraftFilter = false;
    private ListPopupWindow mListPopupWindow = null;

    private boolean mHasContentWidth = false;
    private int mContentWidth;

    private boolean mFromEditIntent = false;
    private boolean mFromSendIntent = false;
    private boolean mFromGalleryEdit = false;
    private boolean mFromGalleryFAB = false;
    protected boolean mFromThemeDiy = false;
    private boolean mFromSendMultipleIntent = false;
    private boolean mFromCustomEditIntent = false;

    private boolean mForceFinish = false;

    private boolean mDraftClick = true;
    private StickerAdapter mStickerAdapter = null;
    private int mSavingResolution;

    /**
     * fileName is resolved against the app's files directory; thumbnailName and the image name
     * derived from it are used as given. Failed file deletions are only logged. The result is
     * false only when a recommended item (listType 1) has no database row removed.
     */
    private boolean deleteItem(int index, String fileName, String thumbnailName, int listType) {
        boolean isDeleteThumbnail = false;
        boolean isDeleteBackGroundImage = false;
        boolean result = true;

        isDeleteThumbnail = deleteFile(fileName, true);
        Log.d(TAG, "delFile = " + isDeleteThumbnail);
        isDeleteBackGroundImage = deleteFile(thumbnailName, false);
        Log.d(TAG, "delThumb = " + isDeleteBackGroundImage);
        isDeleteBackGroundImage = deleteFile(AbstractTemplate.getImageName(getApplicationContext(), thumbnailName), false);
        Log.d(TAG, "delImage = " + isDeleteBackGroundImage);

        // Recommended items are also removed from the database
        if (listType == 1) {
            RecommendDatabaseHelper mDbHelper = RecommendDatabaseHelper.getInstance(getApplicationContext());

            // The where clause matches the first column returned by getColumn() against the index.
            String whereClause = mDbHelper.getColumn()[0] + " = "
                    + index;
            int deleteCount = mDbHelper.delete(whereClause, null);
            if (deleteCount <= 0) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Relative paths are taken under getFilesDir(). The result is false when the file could not be
     * deleted, including when it does not exist.
     */
    private boolean deleteFile(String path, boolean isRelativelyPath) {
        boolean result = false;
        File file;
        if (isRelativelyPath) {
            file = new File(getFilesDir(), path);
        } else {
            file = new File(path);
        }

        if (file != null) {
            result = file.delete();
        }

        return result;
    }

    /**
     * Without read permission, or with no original paths, this reports true without checking. A
     * null path counts as missing.
     */
    private boolean isAllEditImageExisted() {
        boolean result = true;
        if (Utils.hasReadExternalStoragePermission(this)) {
            if (mOriginalReturnIds != null && mOriginalReturnIds.size() > 0) {
                for (String path : mOriginalReturnIds) {
                    if (path == null) {
                        result = false;
                        break;
                    }
                    File file = new File(path);
                    if (!file.exists()) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * One view with neither a drawable nor a background finishes the screen through onBackPressed.
     * The break keeps that to a single call. The toast appears only when read permission is
     * granted.
     */
    public void isAllImageviewHasDrawable() {
        if (mImageViews != null && mImageViews.length > 0) {
            for (ImageView imageview : mImageViews) {
                if (imageview != null && imageview.getDrawable() == null
                        && imageview.getBackground() == null) {
                    if (Utils.hasReadExternalStoragePermission(this)) {
                        Toast.makeText(this, R.string.image_not_ready_msg,
                                Toast.LENGTH_SHORT).show();
                    }
                    mForceFinish = true;
                    onBackPressed();
                    break;
                }
            }
        }
    }

    private void trackGaOfThemeDiy(String category, String label) {
        if (mFromThemeDiy) {
            AsusTracker.sendEvents(getApplicationContext(), "From Theme DIY", category, label, null);
        }
    }

    protected boolean isFrom3rdParty() {
        Log.d(TAG, "Gallery: " + mFromGallery +
                "\nGalleryEdit: " + mFromGalleryEdit +
                "\nGalleryFAB: " + mFromGalleryFAB +
                "\nFileManager: " + mFromFileManager +
                "\nSendIntent: " + mFromSendIntent +
                "\nSendMultipleIntent: " + mFromSendMultipleIntent +
                "\nEditIntent: " + mFromEditIntent +
                "\nCustomEditIntent: " + mFromCustomEditIntent);
        // mFromThemeDiy is not counted as a third-party source.
        return mFromGallery || mFromGalleryFAB || mFromGalleryEdit
                || mFromFileManager || mFromSendIntent || mFromSendMultipleIntent
                || mFromEditIntent || mFromCustomEditIntent;
    }

    protected static class LockingView extends View {
        public LockingView(AbstractCollageActivity activity) {
            super(activity);
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Handler is bound to the looper of the thread that runs the click, so
                    // clearing the selection runs after the current click has been dispatched.
                    new android.os.Handler().post(new Runnable() {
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

    public static void putImageFlipDegree(Drawable drawable, int degree) {
        if (drawable != null) {
            mMapImageFlipDegree.put(String.valueOf(drawable.hashCode()), degree);
        }
    }

    /**
     * A drawable with no stored entry, or null, reads as 0 degrees.
     */
    public static int getImageFlipDegree(Drawable drawable) {
        int result = 0;

        if (drawable != null
                && mMapImageFlipDegree.containsKey(String.valueOf(drawable.hashCode()))) {
            result = (Integer) mMapImageFlipDegree.get(String.valueOf(drawable.hashCode()));
        }

        return result;
    }

    protected abstract boolean checkImageViewsOK();

    public abstract FrameLayout getBlockContainer();

    protected abstract int getContentViewId();

    public abstract int getCorrespondingSide(int side);

    protected abstract FrameLayout getImageBackgroundLayout();

    protected abstract int getMaxPhotoLimit();

    public abstract float getReAddFloatingViewScale();

    protected abstract Bitmap getScaledDrawingCache(int resolution) throws OutOfMemoryError;

    protected abstract TemplatesContainerLayout getTemplatesContainerLayout(int type);

    public abstract void reEdit(Intent intent);

    protected abstract void setClickedTemplate(int type, int index);

    protected DragView dragview;
    protected int actionBarHeight;

    public Toolbar mToolbar;

    protected ArrayList<String> mOriginalReturnIds;

    protected MenuHelper mMenuHelper;
    int preViewId = -1;
    int postViewId = -1;

    boolean isMove = false;
    boolean isScale = false;
    int[] dragImageCenterXY = new int[2];
    Rect thumbnailRect = null;
    Rect frameRect = null;

    public class MyOnTouchListener implements View.OnTouchListener {
        float[] preXY = new float[2];
        float predx = 0, predy = 0, dx = 0, dy = 0;
        int tempId = -1;

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(final View view, MotionEvent event) {
            // While a draft filter is shown, every touch is consumed so no image can be dragged or
            // long clicked.
            if (mHaveDraftFilter) {
                return true;
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    if (view instanceof CollageImageView) {
                        CollageImageView collageImageView = (CollageImageView) view;
                        if (!collageImageView.isInRegion(event)) {
                            return false;
                        }
                    }
                    // The raw touch-down point is shared with the long click listener, which
                    // centres the drag thumbnail on it.
                    dragImageCenterXY[0] = (int) event.getRawX();
                    dragImageCenterXY[1] = (int) event.getRawY();
                    preViewId = getImageViewIndex(view);

                    preXY[0] = event.getRawX();
                    preXY[1] = event.getRawY();
                    predx = predy = dx = dy = 0;
                    tempId = -1;

                    isMove = false;
                    isScale = false;

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger marks the gesture as a scale until the next ACTION_DOWN
                    // resets it.
                    isScale = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int threshold = 10;
                    // isMove is measured against preXY. Before a long click that is the touch-down
                    // point; during a drag preXY follows each event, so the 10 px threshold then
                    // compares consecutive moves.
                    if (Math.abs(preXY[0] - event.getRawX()) > threshold
                            || Math.abs(preXY[1] - event.getRawY()) > threshold) {
                        isMove = true;
                    } else {
                        isMove = false;
                    }

                    // While dragging after a long click, move the thumbnail and highlight the target frame
                    if (CollageImageView.isLongClick) {
                        predx = event.getRawX() - preXY[0];
                        predy = event.getRawY() - preXY[1];
                        dx += predx;
                        dy += predy;
                        preXY[0] = event.getRawX();
                        preXY[1] = event.getRawY();
                        if (thumbnailRect == null) {
                            thumbnailRect = new Rect();
                        }
                        // The thumbnail is two thirds of the view's size, centred on the
                        // touch-down point and moved by the drag so far. It is shifted up by
                        // actionBarHeight into the drag view's coordinates. For example, a 300x240
                        // view, down at (500,800), dx=40, dy=-20, actionBarHeight=56 gives left
                        // 440, top 644, right 640, bottom 804.
                        thumbnailRect.set(dragImageCenterXY[0] - view.getWidth() / 3 + (int) dx,
                                dragImageCenterXY[1] - view.getHeight() / 3 + (int) dy - actionBarHeight,
                                dragImageCenterXY[0] + view.getWidth() / 3 + (int) dx,
                                dragImageCenterXY[1] + view.getHeight() / 3 + (int) dy - actionBarHeight);

                        dragview.setThumbnailRect(thumbnailRect);

                        tempId = getImageViewIndex(event);
                        if (tempId != -1) {
                            // frameRect must already exist here. It is created in the long click
                            // listener, which is also the only place that sets isLongClick. When
                            // no frame is under the finger, frameRect keeps the last highlighted
                            // frame.
                            mImageViews[tempId].getGlobalVisibleRect(frameRect);
                            frameRect.top = frameRect.top - actionBarHeight;
                            frameRect.bottom = frameRect.bottom - actionBarHeight;
                        }
                        dragview.setFrameRect(frameRect);
                        dragview.postInvalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (CollageImageView.isLongClick) {
                        postViewId = getImageViewIndex(event);
                        if (thumbnailRect != null) {
                            thumbnailRect.setEmpty();
                        }
                        if (frameRect != null) {
                            frameRect.setEmpty();
                        }
                        if (dragview != null) {
                            dragview.postInvalidate();
                            dragview.setVisibility(View.GONE);
                            dragview.recycleBitmap();
                        }

                        // postViewId is -1 when the finger is released outside every frame. The
                        // drag view is hidden and its bitmap recycled before the swap.
                        swapPhotos(preViewId, postViewId);
                        mHandler.sendEmptyMessage(1);
                    }
                    preViewId = -1;
                    postViewId = -1;
                    isMove = false;
                    // isLongClick is static on CollageImageView, so it is reset here and on
                    // cancel. Otherwise the next gesture on any view would start in drag mode.
                    CollageImageView.isLongClick = false;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_CANCEL:
                    preViewId = -1;
                    postViewId = -1;
                    isMove = false;
                    CollageImageView.isLongClick = false;
                    break;
            }

            // Returning false leaves the event to the view's own handling, which the long click
            // listener relies on.
            return false;
        }
    }

    public class MyOnLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(final View v) {
            boolean result = true;
            PopMenu.dismissPopWindow();
            if (getCurrentSelectedFloatingViewId(getFloatingViewInfoList()) != -1) {
                getFloatingViewUtils().clearAllSelected();
            }

            // A move past the threshold or a second finger since ACTION_DOWN cancels the long
            // click. Returning false lets the framework treat the press as unhandled.
            if (isMove || isScale) {
                result = false;
            } else {
                if (thumbnailRect == null) {
                    thumbnailRect = new Rect();
                }

                if (frameRect == null) {
                    frameRect = new Rect();
                }

                frameRect.set(thumbnailRect);
                frameRect.top = frameRect.top - actionBarHeight;
                frameRect.bottom = frameRect.bottom - actionBarHeight;

                // The first thumbnail has no drag offset yet: two thirds of the view, centred on
                // the down point.
                thumbnailRect.set(dragImageCenterXY[0] - v.getWidth() / 3,
                        dragImageCenterXY[1] - v.getHeight() / 3,
                        dragImageCenterXY[0] + v.getWidth() / 3,
                        dragImageCenterXY[1] + v.getHeight() / 3);
                thumbnailRect.top = thumbnailRect.top - actionBarHeight;
                thumbnailRect.bottom = thumbnailRect.bottom - actionBarHeight;

                // Without a recorded source view the drag view stays hidden, but isLongClick is
                // still set.
                if (dragview != null && preViewId != -1) {
                    Bitmap bitmap = getThumbnailBitmap(v);
                    dragview.setThumbnailRect(thumbnailRect);
                    dragview.setFrameRect(frameRect);
                    dragview.setThumbnail(bitmap);
                    dragview.setVisibility(View.VISIBLE);
                    dragview.postInvalidate();
                }
                CollageImageView.isLongClick = true;
            }
            return result;
        }

    }

    // Throws any throwable without declaring it as a checked exception
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast is erased at runtime, so a checked exception passes out without being
        // declared. The method never returns normally. The RuntimeException return type only lets
        // callers write "throw rethrow(t)".
        throw (T) throwable;
    }

    protected class OnPicturePathCheckedListener implements AdapterView.OnItemSelectedListener {
        public int path = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            path = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    protected class OnPictureResolutionCheckedListener implements AdapterView.OnItemSelectedListener {
        public int resolution = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            // position indexes picture_resolution_values directly, so the spinner entries must
            // line up with that array. The value is also kept in mSavingResolution.
            int[] reses = getResources().getIntArray(R.array.picture_resolution_values);
            resolution = reses[position];
            mSavingResolution = resolution;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!mHaveDraftFilter) {
                // A new popup is built on every click, and mListPopupWindow always refers to the
                // latest one.
                mListPopupWindow = new ListPopupWindow(AbstractCollageActivity.this);
                mListPopupWindow.setAdapter(mMenuHelper.getAdapter());
                mMenuHelper.setListMenu(mListPopupWindow);
                mListPopupWindow.setAnchorView(v);
                // The negative offset of the toolbar height places the popup over the toolbar.
                mListPopupWindow.setVerticalOffset(-mToolbar.getHeight());
                mListPopupWindow.setModal(true);
                // The content width is measured once per activity; later changes to the menu
                // adapter do not resize the popup.
                if (!mHasContentWidth) {
                    mContentWidth = Utils.measureContentWidth(AbstractCollageActivity.this, mMenuHelper.getAdapter());
                    mHasContentWidth = true;
                }
                mListPopupWindow.setContentWidth(mContentWidth);
                mListPopupWindow.setOnItemClickListener(mMenuHelper.getMenuItemClickLister());
                mListPopupWindow.show();
            }
        }
    }

    private class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!mHaveDraftFilter) {
                // For these launch sources mDraftClick is cleared before saving.
                if (isFromCustomEdit() || isFromEditIntent() || isFromGalleryEdit() || isFromGallery()) {
                    mDraftClick = false;
                }

                saveImage(0);
            }

            // The tracking event is sent even when a draft filter blocks the save.
            AsusTracker.sendEvents(getApplicationContext(), "Edit Page Button",
                    "Action Save", "Label: Click Save from img_forward_arrow", null);
        }
    }

    public class UpdateListTask extends AsyncTask<Integer, String, ArrayList<String>> {
        String path = "";
        int type = -1;
        ProgressBar progressBar = null;
        int bgColor = 0xE5F5F5F5;
        boolean showDelete = false;

        public UpdateListTask(String _path, int listType, ProgressBar _progressBar, int color) {
            path = _path;
            type = listType;
            progressBar = _progressBar;
            bgColor = color;
        }

        public void showDelete(boolean showDeleteOnGridItem) {
            // The delete marker is allowed only for list type 3. Call this after construction,
            // since it reads the type set there.
            showDelete = showDeleteOnGridItem && (type == 3);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected ArrayList<String> doInBackground(Integer... params) {
            ArrayList<String> result = null;
            // A cancelled task or destroyed activity yields null, which onPostExecute skips apart
            // from hiding the progress bar.
            if (!isCancelled() && !isDestroyed()) {
                result = getImageList(type, path);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            progressBar.setVisibility(View.GONE);
            if (result != null) {
                if (isCancelled() || isDestroyed()) {
                    Log.w(TAG, "UpdateListTask onPostExecute " + (isCancelled() ? "Cancelled" : "Destroyed"));
                    return;
                }
                // An existing adapter is released with bye() and reinitialised rather than
                // replaced, so the grid keeps one adapter instance.
                if (mStickerAdapter != null) {
                    mStickerAdapter.bye();
                    mStickerAdapter.init(AbstractCollageActivity.this, result, type);
                } else {
                    mStickerAdapter = new StickerAdapter(AbstractCollageActivity.this, result, type);
                }
                mStickerAdapter.showDelete(showDelete);
                View rootView = findViewById(R.id.sticker_views_root);
                rootView.setBackgroundColor(bgColor);
                GridView gridview = (GridView) findViewById(R.id.sticker_picker_gridview);
                gridview.setAdapter(mStickerAdapter);
                gridview.setOnItemClickListener(OICL);
                gridview.setOnItemLongClickListener(OILCL);
            }
            super.onPostExecute(result);
        }
    }

    public interface UpdateListListener {
        void onUpdateList(int type, MyWorkItem myworkitem, RecommendItem recommenditem, boolean module);
    }
}
