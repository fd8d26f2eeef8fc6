/*
 * Shows a small popup of photo actions (effect, mirror, replace, filter, lock) for the selected
 * grid cell or floating photo, and runs the chosen action on that view. One shared instance lives
 * in a static field: getInstance creates it, and dismissPopWindow or any dismissal clears it.
 * checkXAndShow works out the screen position from the activity's layout, syncs the lock state,
 * and shows the window. Each button press sends a tracking event. Filter, effect, mirror and
 * replace then run only while the photo is unlocked; lock runs every time. The filter button swaps
 * this popup for the separate PopMenu.
 */
package com.teltario.collage.popmenu.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.teltario.collage.R;
import com.teltario.collage.app.AbstractCollageActivity;
import com.teltario.collage.app.CollageActivity;
import com.teltario.collage.app.CollageFloatingViewInfo;
import com.teltario.collage.data.FaceDetectedBitmapDrawable;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.ga.AsusTracker;
import com.teltario.collage.template.TemplateActivity;
import com.teltario.collage.ui.CollageImageView;
import com.teltario.collage.ui.FloatingImageView;
import com.teltario.collage.util.Utils;

import java.util.ArrayList;

public class PhotoEditingPopupWindow extends PopupWindow {
    private final String TAG = "PhotoEditingPopupWindow";

    /**
     * The single shared popup. It is null whenever no popup exists, because both dismissPopWindow
     * and the dismiss listener reset it.
     */
    private static PhotoEditingPopupWindow mPhotoEditingPopupWindow = null;
    private ImageView mImageViewUnPick_FX;
    private ImageView mImageViewUnPick_Mirror;
    private ImageView mImageViewUnPick_Replace;
    private ImageView mImageViewUnPick_Filter;
    private ImageView mImageViewUnPick_Lock;
    private Activity mActivity;
    private Context mContext;
    private View mPopupWindowView;
    /**
     * Static, so the last computed show position outlives the instance. A new popup created after
     * a dismissal can still be reopened at the same spot when checkXAndShow is called with isBack
     * set.
     */
    private static int mPrevScreenX = 0, mPrevScreenY = 0;
    /**
     * Horizontal position given to checkXAndShow. It does not place this window (the x offset is
     * fixed), but it is passed on to PopMenu when the filter popup opens.
     */
    private float mShowPositionX = 0;
    /**
     * Whether the target photo is locked. While true, the filter, effect, mirror and replace
     * buttons do nothing.
     */
    private boolean mIsLocked = false;

    private CollageImageView mCollageImageView;
    private FloatingImageView mFloatingImageView;
    private FloatingView mFloatingView;

    /**
     * Height in dp of the menu's drop shadow. It is added back when the menu is placed above the
     * photo, so the shadow overlaps the photo edge.
     */
    private int POP_MENU_UNDER_SHADOW_HEIGHT = 3;

    public PhotoEditingPopupWindow(Activity activity, View contentView, CollageImageView collageImageView, FloatingImageView floatingImageView, FloatingView floatingView) {
        // The last argument makes the window focusable, so it takes input and can be closed by
        // touches outside it.
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setTouchable(true);

        this.mActivity = activity;
        // Tracking events are sent with the application context, not the activity.
        this.mContext = activity.getApplicationContext();
        this.mPopupWindowView = contentView;
        this.mCollageImageView = collageImageView;
        this.mFloatingImageView = floatingImageView;

        setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.list_menu_point2));
        findViews(contentView);
        setListener();
        setOnDismissListener(new DismissListener());
        mFloatingView = floatingView;
    }

    /**
     * Returns the existing instance untouched when one is alive. The activity and views passed in
     * only matter when a new popup is created, so a caller must dismiss first to retarget the
     * menu.
     */
    public static PhotoEditingPopupWindow getInstance(Activity activity, CollageImageView collageImageView, FloatingImageView floatingImageView, FloatingView floatingView) {
        if (mPhotoEditingPopupWindow == null) {
            View contentView = activity.getLayoutInflater().inflate(R.layout.photo_editing_popupwindow_type1, null);

            synchronized (PhotoEditingPopupWindow.class) {
                mPhotoEditingPopupWindow = new PhotoEditingPopupWindow(activity, contentView, collageImageView, floatingImageView, floatingView);
            }
        }
        return mPhotoEditingPopupWindow;
    }

    /**
     * Returns true only if a popup existed and was dismissed here. showFilterPopupWindow uses this
     * same pattern on PopMenu to toggle between the two menus. The field is checked again inside
     * the lock before it is used.
     */
    public static boolean dismissPopWindow() {
        if (mPhotoEditingPopupWindow != null) {
            synchronized (PhotoEditingPopupWindow.class) {
                if (mPhotoEditingPopupWindow != null) {
                    mPhotoEditingPopupWindow.dismiss();
                    mPhotoEditingPopupWindow = null;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the shared field on every dismissal, including outside touches and back presses, so
     * the next getInstance builds a fresh window.
     */
    private class DismissListener implements OnDismissListener {
        @Override
        public void onDismiss() {
            mPhotoEditingPopupWindow = null;
        }
    }

    private void findViews(View contentView) {
        mImageViewUnPick_FX = (ImageView) contentView.findViewById(R.id.imageView_unpick_FX);
        mImageViewUnPick_Mirror = (ImageView) contentView.findViewById(R.id.imageView_unpick_mirror);
        mImageViewUnPick_Replace = (ImageView) contentView.findViewById(R.id.imageView_unpick_replace);
        mImageViewUnPick_Filter = (ImageView) contentView.findViewById(R.id.imageView_unpick_filter);
        mImageViewUnPick_Lock = (ImageView) contentView.findViewById(R.id.imageView_unpick_lock);
    }

    private void setListener() {
        mImageViewUnPick_FX.setOnClickListener(mOnClickListener);
        mImageViewUnPick_Mirror.setOnClickListener(mOnClickListener);
        mImageViewUnPick_Replace.setOnClickListener(mOnClickListener);
        mImageViewUnPick_Filter.setOnClickListener(mOnClickListener);
        mImageViewUnPick_Lock.setOnClickListener(mOnClickListener);
    }

    /**
     * One listener serves all five buttons and branches on the view id. Each branch logs a
     * tracking event labelled by activity type: Grid for CollageActivity, Magazine for
     * TemplateActivity. Any other activity sends no event, but the action still runs.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.imageView_unpick_filter:
                    // A locked photo ignores the filter button entirely, and no event is sent.
                    if (!mIsLocked) {
                        if (mActivity instanceof CollageActivity) {
                            AsusTracker.sendEvents(mContext,
                                    "PopMenuFilter Select",
                                    "Action at Grid",
                                    "Select: Filter Function", null);
                        } else if (mActivity instanceof TemplateActivity) {
                            AsusTracker.sendEvents(mContext,
                                    "PopMenuFilter Select",
                                    "Action at Magazine",
                                    "Select: Filter Function", null);
                        }
                        showFilterPopupWindow();
                    }
                    break;

                case R.id.imageView_unpick_FX:

                    if (!mIsLocked) {
                        if (mActivity instanceof CollageActivity) {
                            AsusTracker.sendEvents(mContext,
                                    "PopMenuFilter Select",
                                    "Action at Grid",
                                    "Select: Effect Function", null);
                        } else if (mActivity instanceof TemplateActivity) {
                            AsusTracker.sendEvents(mContext,
                                    "PopMenuFilter Select",
                                    "Action at Magazine",
                                    "Select: Effect Function", null);
                        }
                        startPhotoFX();
                    }
                    break;

                case R.id.imageView_unpick_mirror:
                    if (!mIsLocked) {
                        if (mActivity instanceof CollageActivity) {
                            AsusTracker.sendEvents(mContext,
                                    "PopMenuFilter Select",
                                    "Action at Grid",
                                    "Select: Mirror Function", null);
                        } else if (mActivity instanceof TemplateActivity) {
                            AsusTracker.sendEvents(mContext,
                                    "PopMenuFilter Select",
                                    "Action at Magazine",
                                    "Select: Mirror Function", null);
                        }
                        startFlip();
                    }
                    break;

                case R.id.imageView_unpick_replace:
                    if (!mIsLocked) {
                        if (mActivity instanceof CollageActivity) {
                            AsusTracker.sendEvents(mContext,
                                    "PopMenuFilter Select",
                                    "Action at Grid",
                                    "Select: Replace Function", null);
                        } else if (mActivity instanceof TemplateActivity) {
                            AsusTracker.sendEvents(mContext,
                                    "PopMenuFilter Select",
                                    "Action at Magazine",
                                    "Select: Replace Function", null);
                        }
                        startReplace();
                    }
                    break;

                // Lock is the only button not guarded by mIsLocked, so it can always toggle the
                // lock back off.
                case R.id.imageView_unpick_lock:
                    if(mActivity instanceof CollageActivity) {
                        AsusTracker.sendEvents(mContext,
                                "PopMenuFilter Select",
                                "Action at Grid",
                                "Select: Lock Function", null);
                    } else if(mActivity instanceof  TemplateActivity){
                        AsusTracker.sendEvents(mContext,
                                "PopMenuFilter Select",
                                "Action at Magazine",
                                "Select: Lock Function", null);
                    }

                    // Passing the current state flips it. false gives locked and true gives
                    // unlocked (see startLock).
                    startLock(mIsLocked);
                    break;
            }
        }
    };

    /**
     * Computes the popup's screen position from the root view's layout. The popup goes under the
     * parent of parentView if it fits above the bottom limit, otherwise above it, and then the
     * window is shown. The activity must be an AbstractCollageActivity, because it is cast to one
     * here.
     */
    public void checkXAndShow(float showPositionX, float y, boolean isBack, View parentView) {
        this.mShowPositionX = showPositionX;
        int Xoffset = 0, Yoffset = 0;
        // Coming back: show again at the last stored position
        if (isBack) {
            // The stored position is not overwritten below, because that only happens when isBack
            // is false.
            showAtLocation(parentView, Gravity.NO_GRAVITY, mPrevScreenX, mPrevScreenY);
        }
        /*
        mainCollageLayout top offset should be top layout height.
        For the top layout height always changed, find the view after that.
        */
        ViewGroup parent = (ViewGroup) parentView.getRootView();
        // Without the activity content frame no layout bounds can be worked out, so the popup is
        // dismissed instead of shown.
        View contentView = parent.findViewById(android.R.id.content);
        if (contentView == null) {
            Log.w(TAG, "checkXAndShow contentView is null");
            dismissPopWindow();
            return;
        }
        int popmenu_top, popmenu_bot;
        //Not in full screen mode
        if((parent.findViewById(R.id.main_collage_layout_with_full_screen)) == null) {
            View view_progress = parent.findViewById(R.id.main_collage_layout_with_progress);
            View view_parentLayout = parent.findViewById(R.id.main_collage_layout);
            // The top limit adds the offsets of the nested layouts to the content frame's top. The
            // bottom limit is the bottom tool bar's bottom edge, shifted by the same content top.
            popmenu_top = contentView.getTop() + view_progress.getTop() + view_parentLayout.getTop();
            popmenu_bot = contentView.getTop() + parent.findViewById(R.id.bottom_tool_bar).getBottom();
            // The first choice places the menu just below the parent of the tapped view, offset by
            // the top limit.
            Yoffset = popmenu_top + ((ViewGroup)parentView.getParent()).getBottom();
        } else {
            View view_fullscreen = parent.findViewById(R.id.main_collage_layout_with_full_screen);
            // In full screen the full-screen layout alone gives both the top and bottom limits.
            popmenu_top = contentView.getTop() + view_fullscreen.getTop();
            popmenu_bot = contentView.getTop() + view_fullscreen.getBottom();
            Yoffset = popmenu_top + ((ViewGroup)parentView.getParent()).getBottom();
        }

        // Converts the 3 dp shadow to pixels. At a density of 2.0 this gives 6 px.
        int mPopMenuUnderShadowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, POP_MENU_UNDER_SHADOW_HEIGHT, parentView.getContext().getResources().getDisplayMetrics());

        // The window has not been laid out yet, so it is measured with UNSPECIFIED specs to get
        // its natural height before choosing a side.
        mPopupWindowView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popHeight = mPopupWindowView.getMeasuredHeight();
        // Example: top limit 100, parent bottom 900, menu height 150, bottom limit 1000. The first
        // Yoffset is 1000, and 1000 + 150 overflows. With a parent top of 400 and a 6 px shadow,
        // the menu moves above to 100 + 400 - 150 + 6 = 356.
        if(Yoffset + popHeight > popmenu_bot) {
            Yoffset = popmenu_top + ((ViewGroup)parentView.getParent()).getTop() - popHeight + mPopMenuUnderShadowHeight;

            // If placing the menu above would start above the content frame, it is placed so its
            // bottom lines up with the parent's bottom edge (plus the shadow), overlapping the
            // lower part of the photo.
            if(Yoffset < contentView.getTop()){
                Yoffset = popmenu_top + ((ViewGroup)parentView.getParent()).getBottom() - popHeight + mPopMenuUnderShadowHeight;
            }
        }

        // The x position is always a fixed 13 dp from the left, for example 39 px at density 3.0.
        // The passed showPositionX is not used here.
        Xoffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, mActivity.getResources().getDisplayMetrics());

        // When the activity reports a return id length of 1, every vertical choice above is
        // replaced by the bottom limit minus the content top.
        if (((AbstractCollageActivity) mActivity).getReturnIdLength() == 1) {
            Yoffset = popmenu_bot - contentView.getTop();
        }

        // Only a fresh placement is remembered. A reopen keeps the earlier position.
        if (!isBack) {
            mPrevScreenX = Xoffset;
            mPrevScreenY = Yoffset;
        }

        // Syncs the popup with a view that is already locked: startLock(false) sets mIsLocked and
        // selects the lock icon. An unlocked view leaves mIsLocked as it was.
        if (mCollageImageView != null) {
            if (mCollageImageView.getLockTag())
                startLock(false);
        } else if (mFloatingImageView != null) {
            if (mFloatingImageView.getlock())
                startLock(false);
        }

        showAtLocation(parentView, Gravity.NO_GRAVITY, Xoffset, Yoffset);
    }

    /**
     * A grid cell wins over a floating photo. If the cell's filters are blocked by
     * blockFiltersForGIF, the floating branch is still tried. Only the grid path sets mPlacePhoto
     * on the activity, and it passes the image id where the floating path passes the file path.
     */
    private void startPhotoFX() {
        if (mCollageImageView != null
                && !((AbstractCollageActivity) mActivity).blockFiltersForGIF(mCollageImageView, null)) {
            if(mImageViewUnPick_FX.getContext() instanceof AbstractCollageActivity){
                ((AbstractCollageActivity) mImageViewUnPick_FX.getContext()).mPlacePhoto = true;
            }
            Utils.startFxActivityForResult(mActivity, "ALL", (String) mCollageImageView.getDrawable().getImageId(), null);
        } else if (mFloatingImageView != null
                && !((AbstractCollageActivity) mActivity).blockFiltersForGIF(null, mFloatingImageView)) {
            Utils.startFxActivityForResult(mActivity, "ALL", mFloatingImageView.getImagePath(), null);
        }
    }

    private void startFlip() {
        AbstractCollageActivity mTempActivity = (AbstractCollageActivity) mActivity;
        // Looks up the info record of the selected floating view. It is only updated in the
        // floating branch and may be null.
        CollageFloatingViewInfo cfv = mTempActivity.getFloatingViewInfoById(mTempActivity.getCurrentSelectedFloatingViewId(mTempActivity.getFloatingViewInfoList()));
        int flipDegree = 0;
        if (mCollageImageView != null) { //Flip Collage image view
            Bitmap mBitmap = mCollageImageView.getDrawable().getBitmap();
            String imageId = (String)mCollageImageView.getDrawable().getImageId();
            Log.i(TAG, "imageId is " + imageId);
            Matrix matrix = new Matrix();
            // A scale of -1 on x mirrors the bitmap left to right. createBitmap then builds a new
            // bitmap with filtering, which replaces the drawable while keeping its face info and
            // size.
            matrix.preScale(-1, 1);
            mCollageImageView.setImageBitmapWithOldFaceInfoNoSizeChange(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true), mCollageImageView.getDrawable(), false);

            // Flip state toggles on each press. An unflipped image becomes flipped with degree
            // 180, and a second press returns it to 0.
            if (mCollageImageView.getFlipFlag()) {
                mCollageImageView.setFlipFlag(false);
                flipDegree = 0;
            } else {
                mCollageImageView.setFlipFlag(true);
                flipDegree = 180;
            }
        } else if (mFloatingImageView != null) {
            FaceDetectedBitmapDrawable fbBitmapDrawable = ((FaceDetectedBitmapDrawable) mFloatingImageView
                    .getDrawable());

            String imageId = (String) ((FaceDetectedBitmapDrawable) mFloatingImageView.getDrawable()).getImageId();
            Log.i(TAG, "imageDrawable: " + imageId);
            // Floating photos are mirrored by the view's own flipBitmap. createBitmap without a
            // matrix then copies the result before it is set.
            Bitmap mBitmap = mFloatingImageView.flipBitmap(
                    fbBitmapDrawable.getBitmap());
            mFloatingImageView.setImageBitmapWithOldFaceInfoNoSizeChange(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight()), (FaceDetectedBitmapDrawable) mFloatingImageView.getDrawable(), false);

            if (mFloatingImageView.getFlipFlag()) {
                if (cfv != null)
                    cfv.setIsFlip(false);
                mFloatingImageView.setFlipFlag(false);
                flipDegree = 0;
            } else {
                if (cfv != null)
                    cfv.setIsFlip(true);
                mFloatingImageView.setFlipFlag(true);
                flipDegree = 180;
            }
        }

        // The resulting degree, 0 or 180, is recorded against the new drawable through the
        // activity's static store.
        if (mCollageImageView != null) {
            AbstractCollageActivity.putImageFlipDegree(
                    mCollageImageView.getDrawable(), flipDegree);
        } else if (mFloatingImageView != null) {
            AbstractCollageActivity.putImageFlipDegree(
                    mFloatingImageView.getDrawable(), flipDegree);
        }
    }

    /**
     * Opens the photo picker for one image and passes the current image in the FilePath list.
     * Request code 50 means a grid cell and 51 a floating photo, so the two can be told apart in
     * the activity's result. If neither view is set, nothing is started.
     */
    private void startReplace() {
        Intent mPickPhotoIntent = Utils.getBasePickerIntent(mImageViewUnPick_Replace.getContext(), 1);
        if (mCollageImageView != null) {
            final String imageID = (String) mCollageImageView.getDrawable().getImageId();
            mPickPhotoIntent.putStringArrayListExtra("FilePath", new ArrayList<String>() {{
                add(imageID);
            }});
            mActivity.startActivityForResult(mPickPhotoIntent, 50);
        } else if (mFloatingImageView != null) {
            final String imageID = mFloatingImageView.getImagePath();
            mPickPhotoIntent.putStringArrayListExtra("FilePath", new ArrayList<String>() {{
                add(imageID);
            }});
            mActivity.startActivityForResult(mPickPhotoIntent, 51);
        }
    }

    private void startLock(boolean Locked) {
        // The new state is the inverse of the argument. The lock icon is selected exactly when the
        // photo ends up locked, and the state is pushed to whichever view is set, the grid cell
        // first.
        mIsLocked = !Locked;
        if (mCollageImageView != null) {
            Log.i(TAG, "mCollageImageView.setLockTag " + mIsLocked);
            mCollageImageView.setLockTag(mIsLocked);
        } else if (mFloatingImageView != null) {
            Log.i(TAG, "mIsLocked " + mIsLocked);
            mFloatingImageView.setlock(mIsLocked);
        }
        mImageViewUnPick_Lock.setSelected(Locked ? false : true);

    }

    /**
     * Swaps this popup for PopMenu, the filter menu. The photo must have a live, unrecycled bitmap
     * first; otherwise any PopMenu is closed and this popup stays open.
     */
    private void showFilterPopupWindow() {
        FaceDetectedBitmapDrawable bitmapDrawble = null;
        if (mCollageImageView != null)
            bitmapDrawble = mCollageImageView.getDrawable();
        else if (mFloatingImageView != null)
            bitmapDrawble = (FaceDetectedBitmapDrawable) mFloatingImageView.getDrawable();

        if ( bitmapDrawble == null || bitmapDrawble.getBitmap() == null || bitmapDrawble.getBitmap().isRecycled() ) {
            Log.w(TAG, "[showFilterPopupWindow] no bitmap can be shown");
            PopMenu.dismissPopWindow();
            return;
        }

        if (mCollageImageView != null) {
            // If a PopMenu was already open, closing it is the whole action, so the button toggles
            // the filter menu. Otherwise, unless filters are blocked for the image, this popup
            // closes and PopMenu opens at the stored x on the same view.
            if (PopMenu.dismissPopWindow() == false) {
                if ( !((AbstractCollageActivity) mActivity).blockFiltersForGIF(mCollageImageView, null) ){
                    dismissPopWindow();
                    PopMenu.getInstance(mActivity, mCollageImageView, null).checkXAndShow(mShowPositionX, mCollageImageView);
                }
            }
        } else if (mFloatingImageView != null) {
            if (PopMenu.dismissPopWindow() == false) {
                if ( !((AbstractCollageActivity) mActivity).blockFiltersForGIF(null, mFloatingImageView) ) {
                    dismissPopWindow();
                    PopMenu.getInstance(mActivity, null, mFloatingImageView).checkXAndShow(mShowPositionX, mFloatingImageView);
                }
            }
        }
    }
}
