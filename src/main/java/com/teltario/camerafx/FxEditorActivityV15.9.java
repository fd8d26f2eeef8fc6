package com.teltario.camerafx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.teltario.camerafx.animation.CommonAnimationController;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.FxSeekBar;
import java.util.Iterator;
import java.util.Map;

public class FxEditorActivityV15 extends Activity implements View.OnClickListener{
    private ImageView mEffectSwitch;
    private ImageView mColorDropper;
    private ImageButton mSetMiniatureBlur;
    private ImageButton mLensFlare_Selector;
    private ImageButton mMaskCommon;
    private ImageButton mDoubleExposureChoose;
    private ImageButton mDoubleExposurePreview;
    private ImageButton mShowDrosteControl;
    private ImageButton mRainbowSelector;
    private ImageButton mColorStroke;
    private ImageButton mMaskStroke;
    private ImageButton mOutofBound_Stroke;
    private ImageButton mDoubleExposureAlpha;
    private ImageButton mSparklePixel;
    private ImageButton mSparkleStroke;
    private ImageButton mComicBrightBtn; // Brightness button in comic mode
    private ImageButton mComicContrastBtn; // ImageButton for adjusting contrast in comic mode
    private ImageButton mZoom;
    private ImageButton mPhotoInPhotoFrameSize; // PhotoFrameSize button in pip mode
    private ImageButton mBokehScaleButton; // The scale factor of bokeh circle button
    private ImageButton mBokehHightlightButton; // The menu button for bokeh highlight
    private ImageButton mMotionBlurFilterButton;
    private ImageButton mDehazeFactorButton;
    private ImageButton mMonoGaussianButton; // Gaussian Blur button in mono effect
    private ImageButton mMonoOverlayButton; // The ImageButton for toggling overlay Mat in mono mode
    private ImageButton mBokehMaskButton;
    private ImageButton mOldPhotoStyleButton;
    private ImageButton mFireworkSelector;
    private ImageButton mLightPaintingEraser;
    private ImageButton mLightPaintingBrightness;
    private ImageButton mLightPaintingMode;

    private LinearLayout mDrosteController;
    private LinearLayout mColorSquareLayout;
    private View mColorSelector;
    private View mEffectSelector;

    private FxSeekBar mFireworkAlphaSeekbar;

    private ImageButton mPrimarySeekbarPlus;
    private ImageButton mPrimarySeekbarLess;

    private FxSeekBar mPrimarySeekbar;
    private FxRotationBar mRotationBar;

    private LinearLayout mHorizontalGridViewLayout;

    private FxImageView mDisplayView;

    private CommonAnimationController mCommonAnimationController;

    private LinearLayout mSeekbarLayout;
    private View mPrimarySeekbarView;

    private Map<Integer, FxSelectedPoint> mSelectedPoints;

    private boolean mFxSeekbarEverLaunched;

    private int mSelectedEffectID;

    private int mState;

    private Bitmap mResizedOriginBitmap;

    private View.OnClickListener mSeekbarButtonListener;

    private Handler mSeekbarCallback;

    // Clears the selected state of the 2nd layer menu buttons and hides the given menu
    private void close2ndLayerMenu(int menuId) {
        mEffectSwitch.setSelected(false);
        mMaskCommon.setSelected(false);
        mShowDrosteControl.setSelected(false);

        mDoubleExposureChoose.setSelected(false);
        mDoubleExposurePreview.setSelected(false);
        mLensFlare_Selector.setSelected(false);
        mMotionBlurFilterButton.setSelected(false);

        mRainbowSelector.setSelected(false);
        mBokehMaskButton.setSelected(false);  // Release the status of bokeh mask selector button
        mLightPaintingMode.setSelected(false);
        mFireworkSelector.setSelected(false);
        mOldPhotoStyleButton.setSelected(false);

        // Without an animation controller the menu views are hidden directly. Menus 3, 8, 9, 11,
        // 12, 13, 16, 17, 18, 20 and 21 all share mHorizontalGridViewLayout.
        if (mCommonAnimationController != null) {
            mCommonAnimationController.hideMenu(menuId);
        } else {
            if (menuId == 1) {
                showEffectSelector();
            } else if (menuId == 3 || menuId == 8 || menuId == 9 || menuId == 12 || menuId == 13
                    || menuId == 16 || menuId == 11 || menuId == 17 || menuId == 18
                    || menuId == 20 || menuId == 21) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            } else if (menuId == 2) {
                mDrosteController.setVisibility(View.GONE);
            } else if (menuId == 10 && mColorSelector != null) {
                mColorSelector.setVisibility(View.GONE);
            }
        }
    }

    private void closePreviousMenu(int menuType) {
        Log.d("FxEditorActivity", "closePreviousMenu " + menuType);

        if (menuType != 1) {
            mEffectSwitch.setSelected(false);
            if (mEffectSelector.isShown()) {
                hideEffectSelector();
            }
        }

        if (menuType != 2) {
            closeDrosteController(false, true);
        }

        if (menuType != 3) {
            mMaskCommon.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 8) {
            mLensFlare_Selector.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 12) {
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 4 && mDisplayView.isCroping()) {
            closeCrop();
        }

        if (menuType != 5 && // Close rotation
            mDisplayView.isRotating()) {
            closeRotation();
        }

        // Close Seekbar
        if (mSeekbarLayout.isShown()) {
            // Type 9 is driven by the mask button, so that button is released along with the
            // seekbar.
            if (mPrimarySeekbar.getSeekbarType() == 9) {
                mMaskCommon.setSelected(false);
            }
            hideFxSeekbar(true);
        }

        if (menuType != 11) {
            mDoubleExposureChoose.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 17) {
            mDoubleExposurePreview.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 9) {
            mRainbowSelector.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 10 && mColorSelector.isShown()) {
            mColorSelector.setVisibility(View.GONE);
        }

        if (menuType != 13) { // Close motion blur filter menu
            mMotionBlurFilterButton.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 16) { // Close Bokeh Mask menu
            mBokehMaskButton.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }
        if (menuType != 18) { // Close Light Painting Mode menu
            mLightPaintingMode.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }

        if (menuType != 19) { // Close color square
            hideColorSquare(true);
        }

        if (menuType != 20) { // Close Firework button
            mFireworkSelector.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }

            // The firework selection on the image is cleared only when opening menu 1 or 4. Other
            // menus keep it.
            if (menuType == 1 || menuType == 4) {
                mDisplayView.unSelectFirework(false);
            }
        }

        if (menuType != 21) { // Close old photo style menu
            mOldPhotoStyleButton.setSelected(false);
            if (mHorizontalGridViewLayout.isShown()) {
                mHorizontalGridViewLayout.setVisibility(View.GONE);
            }
        }
    }

    private void addSeekbarBelowHorizontalGridView(int color, int type, int progress) {
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        View seekbarLayout = mInflater.inflate(R.layout.asusfx_submenu_seekbar_v15, mHorizontalGridViewLayout, false);
        // removeSeekbarBelowHorizontalGridView finds this view by its tag, and only as the last
        // child, so it must stay appended at the end.
        seekbarLayout.setTag("SeekbarBelowGridView");

        FxSeekBar seekbar = (FxSeekBar) seekbarLayout.findViewById(R.id.seekbar);
        seekbar.setProgressTypeAndColor(type, color, progress);

        ImageButton plusButton = (ImageButton) seekbarLayout.findViewById(R.id.seekbar_plus);
        ImageButton lessButton = (ImageButton) seekbarLayout.findViewById(R.id.seekbar_less);
        seekbar.setCallback(mSeekbarCallback);

        plusButton.setOnClickListener(mSeekbarButtonListener);
        lessButton.setOnClickListener(mSeekbarButtonListener);

        Log.d("FxEditorActivity", "add seekbar below horizontal gridview.");
        mHorizontalGridViewLayout.addView(seekbarLayout);
    }

    private void removeSeekbarBelowHorizontalGridView() {
        int count = mHorizontalGridViewLayout.getChildCount();
        if (count > 0) {
            // Only the last child is checked, because addSeekbarBelowHorizontalGridView appends to
            // the end. A missing or different tag leaves the layout untouched.
            View seekbarLayout = mHorizontalGridViewLayout.getChildAt(count - 1);
            if (seekbarLayout != null && seekbarLayout.getTag() != null
                    && seekbarLayout.getTag().equals("SeekbarBelowGridView")) {
                Log.d("FxEditorActivity", "remove seekbar below horizontal gridview.");
                mHorizontalGridViewLayout.removeView(seekbarLayout);
            }
        }
    }

    private FxSeekBar addSeekbarAboveColorSquare(int color, int type, int progress) {
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        View seekbarLayout = mInflater.inflate(R.layout.asusfx_submenu_seekbar_v15, mColorSquareLayout, false);
        seekbarLayout.setBackgroundColor(Color.TRANSPARENT);
        seekbarLayout.setTag("SeekbarAboveColorSquare");
        FxSeekBar seekbar = (FxSeekBar) seekbarLayout.findViewById(R.id.seekbar);
        seekbar.setProgressTypeAndColor(type, color, progress);

        ImageButton plusButton = (ImageButton) seekbarLayout.findViewById(R.id.seekbar_plus);
        ImageButton lessButton = (ImageButton) seekbarLayout.findViewById(R.id.seekbar_less);

        // Type 20 uses the alpha icons, other types the stroke icons
        if (type == 20) {
            plusButton.setBackgroundResource(R.drawable.asus_camerafx_alpha_add);
            lessButton.setBackgroundResource(R.drawable.asus_camerafx_alpha_reduce);
        } else {
            plusButton.setBackgroundResource(R.drawable.ic_asus_fx_stroke_max);
            lessButton.setBackgroundResource(R.drawable.ic_asus_fx_stroke_min);
        }

        seekbar.setCallback(mSeekbarCallback);

        plusButton.setOnClickListener(mSeekbarButtonListener);
        lessButton.setOnClickListener(mSeekbarButtonListener);

        Log.d("FxEditorActivity", "add seekbar above colorsquare picker.");
        // Inserted at index 0 so that removeSeekbarAboveColorSquare, which only checks child 0,
        // can find it by tag.
        mColorSquareLayout.addView(seekbarLayout, 0);

        // Returned so the caller can keep a reference. removeSeekbarAboveColorSquare drops
        // mFireworkAlphaSeekbar along with the view.
        return seekbar;
    }

    private void removeSeekbarAboveColorSquare() {
        int count = mColorSquareLayout.getChildCount();
        if (count > 0) {
            View seekbarLayout = mColorSquareLayout.getChildAt(0);
            if (seekbarLayout != null && seekbarLayout.getTag() != null
                    && seekbarLayout.getTag().equals("SeekbarAboveColorSquare")) {
                Log.d("FxEditorActivity", "remove seekbar above colorsquare picker.");
                mColorSquareLayout.removeView(seekbarLayout);
            }
        }
        // Release the firework alpha seekbar reference
        if (mFireworkAlphaSeekbar != null) {
            mFireworkAlphaSeekbar = null;
        }
    }

    private void setupSeekbarLayout() {
        // Iterate backwards so removing a child does not skip the next one
        for (int i = mSeekbarLayout.getChildCount() - 1; i >= 0; i--) {
            View ChildView = mSeekbarLayout.getChildAt(i);
            if (!ChildView.equals(mPrimarySeekbarView)) {
                mSeekbarLayout.removeViewAt(i);
            }
        }

        // Resets the primary's index tag to 0, matching a layout that now holds only the primary
        // seekbar.
        mPrimarySeekbarPlus.setTag(R.id.seekbar, 0);
        mPrimarySeekbarLess.setTag(R.id.seekbar, 0);
    }

    private void addSecondSeekbar(int color, int type, int progress) {
        int primaryTag = 0;
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
        View seekbarLayout = mInflater.inflate(R.layout.asusfx_submenu_seekbar_v15, mSeekbarLayout, false);

        FxSeekBar seekbar = (FxSeekBar) seekbarLayout.findViewById(R.id.seekbar);
        seekbar.setProgressTypeAndColor(type, color, progress);

        ImageButton plusButton = (ImageButton) seekbarLayout.findViewById(R.id.seekbar_plus);
        ImageButton lessButton = (ImageButton) seekbarLayout.findViewById(R.id.seekbar_less);

        // Type 9 deliberately puts the "high" icon on the less button and the "low" icon on the
        // plus button, the same swap showFxSeekbar makes for the primary seekbar.
        if (type == 9) {
            lessButton.setBackgroundResource(R.drawable.ic_asus_fx_pixel_high);
            plusButton.setBackgroundResource(R.drawable.ic_asus_fx_pixel_low);
        }
        seekbar.setCallback(mSeekbarCallback);

        plusButton.setOnClickListener(mSeekbarButtonListener);
        lessButton.setOnClickListener(mSeekbarButtonListener);

        mSeekbarLayout.addView(seekbarLayout, 0);

        plusButton.setTag(R.id.seekbar, primaryTag);
        lessButton.setTag(R.id.seekbar, primaryTag);
        // The cast unboxes the primary buttons' tag, so setupSeekbarLayout must have run first.
        // Otherwise the tag is null and this throws. The tag tracks the primary seekbar's child
        // index: new seekbars go in at index 0, so the primary shifts down by one. For example,
        // after setup it is 0, and after one addSecondSeekbar the new buttons hold 0 and the
        // primary holds 1.
        primaryTag = (int) mPrimarySeekbarPlus.getTag(R.id.seekbar);
        mPrimarySeekbarPlus.setTag(R.id.seekbar, ++primaryTag);
        mPrimarySeekbarLess.setTag(R.id.seekbar, primaryTag);
    }

    private void showSecondSeekbar() {
        // Child 0 is either the second seekbar (addSecondSeekbar inserts at index 0) or the
        // primary itself when none was added. The layout must hold at least one child, or
        // getChildAt returns null and equals throws.
        View seekBarLayout = mSeekbarLayout.getChildAt(0);
        if (!seekBarLayout.equals(mPrimarySeekbarView)) {
            seekBarLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideSecondSeekbar() {
        // Same layout rule as showSecondSeekbar: only a non-primary child 0 is hidden, so the
        // primary is never hidden here.
        View seekBarLayout = mSeekbarLayout.getChildAt(0);
        if (!seekBarLayout.equals(mPrimarySeekbarView)) {
            seekBarLayout.setVisibility(View.GONE);
        }
    }

    private void switchFxSeeker(int color, int type, int progress, View view) {

        // hide seekbar if seekbar already shown and seekbar type matches, otherwise show it
        if (mSeekbarLayout.isShown() && mPrimarySeekbar.getSeekbarType() == type) {
            hideFxSeekbar(false);

            if (view != null) {
               view.setSelected(false);
            }
        } else {
            showFxSeekbar(color, type, progress);

            if (view != null) {
                view.setSelected(true);
            }
        }
    }

    private void showFxSeekbar(int color, int type, int progress) {
        // Opening the seekbar first closes every other menu, then clears all seekbar buttons, so
        // exactly one is left selected below.
        closePreviousMenu(6);
        mZoom.setSelected(false);
        mColorDropper.setSelected(false);
        mSetMiniatureBlur.setSelected(false);
        mColorStroke.setSelected(false);
        mMaskStroke.setSelected(false);
        mOutofBound_Stroke.setSelected(false);
        mDoubleExposureAlpha.setSelected(false);
        mComicBrightBtn.setSelected(false);
        mComicContrastBtn.setSelected(false);
        mPhotoInPhotoFrameSize.setSelected(false);
        mSparklePixel.setSelected(false);
        mSparkleStroke.setSelected(false);
        mBokehScaleButton.setSelected(false);
        mBokehHightlightButton.setSelected(false);
        mMonoGaussianButton.setSelected(false);
        mMonoOverlayButton.setSelected(false);
        mLightPaintingBrightness.setSelected(false);
        mDehazeFactorButton.setSelected(false);

        // Clears any tint left by the firework or eraser layout. Without this, the reset tint
        // would stay on the less button when switching to another seekbar type.
        mPrimarySeekbarLess.setBackgroundTintList(null);

        // Show plus button
        if(!mPrimarySeekbarPlus.isShown()){
            mPrimarySeekbarPlus.setVisibility(View.VISIBLE);
        }
        // Show less button
        if(!mPrimarySeekbarLess.isShown()){
            mPrimarySeekbarLess.setVisibility(View.VISIBLE);
        }

        if (type == 4) {
            if (mSelectedEffectID == FxEffectConst.EFFECT_FIREWORK) {
                // Remove the plus button
                mPrimarySeekbarPlus.setVisibility(View.GONE);
                mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_mask_reset);
                // The themed getColorStateList overload exists only from API 23, so older releases
                // use the theme-less call.
                if (Build.VERSION.SDK_INT > 22) {
                    mPrimarySeekbarLess.setBackgroundTintList(getResources()
                            .getColorStateList(R.color.asus_fx_click_button_selector, getTheme()));
                } else {
                    mPrimarySeekbarLess.setBackgroundTintList(getResources()
                            .getColorStateList(R.color.asus_fx_click_button_selector));
                }
            } else {
                mPrimarySeekbarPlus.setBackgroundResource(R.drawable.ic_asus_fx_stroke_max);
                mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_fx_stroke_min);
            }
            // The stroke seekbar type is shared by three buttons, so all of them are marked as
            // selected.
            mColorStroke.setSelected(true);
            mMaskStroke.setSelected(true);
            mOutofBound_Stroke.setSelected(true);
        } else if (type == 9) {
            mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_fx_pixel_high);
            mPrimarySeekbarPlus.setBackgroundResource(R.drawable.ic_asus_fx_pixel_low);
        }else if (type == 18) {
            // Mark the eraser button as selected
            mLightPaintingEraser.setSelected(true);
            // Remove the plus button
            mPrimarySeekbarPlus.setVisibility(View.GONE);
            mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_mask_reset);
            if(Build.VERSION.SDK_INT > 22) {
                mPrimarySeekbarLess.setBackgroundTintList(getResources()
                        .getColorStateList(R.color.asus_fx_click_button_selector,getTheme()));
            } else {
                mPrimarySeekbarLess.setBackgroundTintList(getResources()
                        .getColorStateList(R.color.asus_fx_click_button_selector));
            }
        } else {
            mPrimarySeekbarPlus.setBackgroundResource(R.drawable.ic_asus_fx_resize_add);
            mPrimarySeekbarLess.setBackgroundResource(R.drawable.ic_asus_fx_resize_reduce);
            if (type == 1) {
                mZoom.setSelected(true);
            } else if (type == 2) {
                mColorDropper.setSelected(true);
            } else if (type == 7) {
                mSetMiniatureBlur.setSelected(true);
            } else if (type == 10) {
                mDoubleExposureAlpha.setSelected(true);
            } else if (type == 11) {
                mComicBrightBtn.setSelected(true);
            } else if (type == 17) {
                mComicContrastBtn.setSelected(true);
            } else if (type == 12) {
                mPhotoInPhotoFrameSize.setSelected(true);
            } else if (type == 13) {
                mBokehScaleButton.setSelected(true);
            } else if (type == 14) {
                mBokehHightlightButton.setSelected(true);
            } else if (type == 15) { // Turn Mono blur status to true
                mMonoGaussianButton.setSelected(true);
            } else if (type == 16) { // Turn Mono mask status to true
                mMonoOverlayButton.setSelected(true);
            } else if(type == 21) {
                mLightPaintingBrightness.setSelected(true);
            } else if(type == 22) {
                mDehazeFactorButton.setSelected(true);
            }
        }


        // A hidden layout is opened through the animation controller with the new colour and type.
        // A visible one is retyped in place. With no controller, a hidden layout stays hidden but
        // its progress is still set below.
        if (!mSeekbarLayout.isShown()) {
            if (mCommonAnimationController != null) {
                mCommonAnimationController.showMenu(6, color, type);
            }
        } else {
            mPrimarySeekbar.setProgressTypeAndColor(type, color);
        }

        mPrimarySeekbar.setProgress(progress);
        // Set on every call, even when the layout could not be shown for lack of an animation
        // controller.
        mFxSeekbarEverLaunched = true;
    }

    private void hideFxSeekbar(boolean simple) {
        mZoom.setSelected(false);
        mColorDropper.setSelected(false);
        mSetMiniatureBlur.setSelected(false);
        mColorStroke.setSelected(false);
        mMaskStroke.setSelected(false);
        mOutofBound_Stroke.setSelected(false);
        mDoubleExposureAlpha.setSelected(false);
        mComicBrightBtn.setSelected(false);
        mComicContrastBtn.setSelected(false);
        mPhotoInPhotoFrameSize.setSelected(false);
        mSparklePixel.setSelected(false);
        mBokehScaleButton.setSelected(false);
        mBokehHightlightButton.setSelected(false);
        mMonoGaussianButton.setSelected(false);
        mMonoOverlayButton.setSelected(false);
        mLightPaintingBrightness.setSelected(false);
        mDehazeFactorButton.setSelected(false);

        // Passing simple, or having no animation controller, hides the layout at once without
        // animation.
        if(!simple && mCommonAnimationController != null) {
            mCommonAnimationController.hideMenu(6);
        }else{
            mSeekbarLayout.setVisibility(View.GONE);
        }
    }

    private void showColorSquare() {
        closePreviousMenu(19);
        if (mCommonAnimationController != null) {
            mCommonAnimationController.showMenu(19, 0, 0);
        }
    }

    private void hideColorSquare(boolean simple) {
        if(!simple && mCommonAnimationController != null) {
            mCommonAnimationController.hideMenu(19);
        } else {
            mColorSquareLayout.setVisibility(View.GONE);
        }
    }

    private void applyZoomSize(int square_size) {
        // The seekbar value is centred on 50. For example, 80 becomes 30, 50 becomes 0 and 0
        // becomes -50.
        square_size = square_size - 50;
        if (mDisplayView != null) {
            mDisplayView.onZoomSizeChanged(square_size);
        }
    }

    private void applyRotation(int degree) {
        // Rotation is applied only in state 2, which applyColorPoints enters.
        if (mState == 2) {
            // Since degree is an int, any non-zero value passes. 0 resets both the view and the
            // rotation bar to exactly 0.
            if (Math.abs(degree) > 0.5) {
                mDisplayView.onDegreeChanged(degree);
            } else {
                mDisplayView.setRotation(0);
                mRotationBar.setDegree(0);
            }
        }
    }

    private void applyColorPoints() {
        // State 1 advances to 2 on the first apply. Any other state is left as it is.
        if (mState == 1) {
            mState = 2;
        }

        mDisplayView.setEditMode(1);
        mDisplayView.applyColors(mSelectedPoints);
    }

    private void addColor(int x, int y) {
        // Negative coordinates are ignored entirely, including the menu update.
        if (x >= 0 && y >= 0) {

            Point p = new Point(x, y);
            int color = 0;

            try {
                // getPixel throws for coordinates outside the bitmap. The colour then stays 0
                // (transparent black), and that point is still stored.
                color = mResizedOriginBitmap.getPixel(x, y);
            } catch (Exception e) {
                Log.e("FxEditorActivity","[addColor]: can't get pixel rgb on [" + x + ", " + y + "] " + e);
            }

            // Only when this setting is false is the point stored, always under key 0, so each
            // pick replaces the previous one.
            if (!FxConstants.UI_SETTINGS[0]) {
                FxSelectedPoint point = new FxSelectedPoint(p, color, 1000);
                mSelectedPoints.put(0, point);
            }

            // Runs whether or not a point was stored.
            updateMenuItems(mSelectedEffectID);
        }
    }

    /**
     * Returns the first point whose ARGB value matches exactly, in map iteration order, or null
     * when none does.
     */
    private FxSelectedPoint findSelectedPointByColor(int color){
        FxSelectedPoint selectedPoint = null;
        for(Iterator<Map.Entry<Integer, FxSelectedPoint>> it = mSelectedPoints.entrySet().iterator(); it.hasNext();){
            Map.Entry<Integer, FxSelectedPoint> e = it.next();
            FxSelectedPoint p = e.getValue();
            if(p.color == color) {
                selectedPoint = p;
                break;
            }
        }
        return selectedPoint;
    }
}
