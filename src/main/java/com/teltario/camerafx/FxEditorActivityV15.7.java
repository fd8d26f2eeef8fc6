package com.teltario.camerafx;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.teltario.camerafx.object.FxSelectedPoint;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.FxStrokeButton;
import com.teltario.camerafx.view.watershed.imagecontainer.ImageContainer;
import java.util.Map;

/**
 * Editor screen that switches the active effect and shows the tool menu matching that effect and
 * the current mState.
 */
public class FxEditorActivityV15 extends Activity implements View.OnClickListener {
    private boolean mIsWatershedLocked;
    private boolean mIsUsingWatershed;
    private Bitmap mResizedOriginBitmap;
    // 1: picking a region or color, 2: editing; bit 4 enables the watershed container
    private int mState;
    // UI resources
    private TextView mHint;
    private FxImageView mDisplayView;
    private View mEffectSelector;
    private LinearLayout mMenu_miniature;
    private LinearLayout mMenu_motionblur;
    private LinearLayout mMenu_colorlab;
    private LinearLayout mMenu_cartoon;
    private LinearLayout mMenu_whirlpool;
    private LinearLayout mMenu_mask;
    private LinearLayout mMenu_lens_flare;
    private LinearLayout mHorizontalGridViewLayout;
    private LinearLayout mMenu_polorpanorama;
    private LinearLayout mMenu_outofbound;
    private LinearLayout mMenu_rainbow;
    private LinearLayout mMenu_double_exposure;
    private LinearLayout mMenu_dispersion;
    private LinearLayout mMenu_comic;
    private LinearLayout mMenu_sparkle;
    private LinearLayout mMenu_watershed;
    private LinearLayout mMenu_watershed_unfolded;
    private LinearLayout mMenu_photoinphoto;
    private LinearLayout mMenu_bokeh;
    private LinearLayout mMenu_mono;
    private LinearLayout mMenu_light_painting;
    private LinearLayout mMenu_firwork;
    private LinearLayout mMenu_dehaze;
    private LinearLayout mMenu_oldphoto;
    private ImageButton mRotateFree;
    private ImageButton mChangeMiniatureMode;
    private ImageButton mMoveLensFlareCenter;
    private ImageButton mDrosteAnimationControl;
    private ImageButton mDrosteShapeSwitch;
    private ImageButton mShowDrosteControl;
    private ImageButton mMaskSwitch;
    private ImageButton mMaskCommon;
    private ImageButton mMaskSpread;
    private ImageButton mMaskErase;
    private ImageButton mColorColor;
    private ImageButton mColorGray;
    private ImageButton mColorSwitch;
    private ImageButton mDrawEdge;
    private ImageButton mSparkleStroke;
    private ImageView mColorDropperMask;
    private ImageView mOutofBound_BackColor;
    private ImageView mPhotoInPhotoFrameColor;
    private ImageButton mMotionBlurModeButton;
    private ImageButton mMotionBlurLinearButton;
    private ImageButton mMotionBlurRadialButton;
    private ImageButton mComicBrightBtn;
    private ImageButton mComicContrastBtn;
    private ImageButton mComicEdgeBtn;
    private ImageButton mLightPaintingEraser;
    private FxStrokeButton mLightPaintingColor;
    private ImageButton mFireworkErase;

    private ImageButton mWatershedLock;
    private ImageButton mWatershedEraser;
    private ImageButton mWatershedDraw;
    private ImageButton mWatershedSwitch;

    private ImageButton mDispersionDirectionButton;
    private ImageButton mDispersionReset;
    private ImageButton mDispersionRecoverButton;

    private RectF mCropRect;
    private RectF mImageRect;
    private ImageContainer mImageContainer;

    private int mSelectedEffectID;

    // Selected points of Color Accent
    private Map<Integer, FxSelectedPoint> mSelectedPoints; 
    private int mLightPaintingModeSaver;
    // To check if seekbar is showed after effect switches
    private boolean mFxSeekbarEverLaunched;
    // Watershed menu flags; bit 1 shows the folded menu
    private int mWatershedSettings;

    private boolean mActionBarReady;

    private FxDrosteControlView mFxDrosteControlView;

    private long mStartTime;

    private FxRotationBar mRotationBar;

    /**
     * Resets per-effect state for the effect index, then rebuilds menus, grids and crop rects.
     * mDisplayView, mResizedOriginBitmap and, for states with bit 4, mImageContainer must be set;
     * a null mDisplayView only logs and returns.
     */
    private void switchImageEffect(final int index) {
        if (mDisplayView == null) {
            Log.e("FxEditorActivity", "switchImageEffect fail because mDisplayView is null");
            return;
        }

        mStartTime = System.currentTimeMillis();
        // EFFECT_NONE uses state 0, so no watershed container and no effect-specific menu.
        if (index == FxEffectConst.EFFECT_NONE) {
            mState = 0;
        } else {
            // Droste starts in picking state unless only UI_SETTINGS[5] is set. The trailing else
            // below binds to this outer index check, not to the settings chain.
            if (index == FxEffectConst.EFFECT_DROSTE)
                if (FxConstants.UI_SETTINGS[4]) {
                    mState = 1;
                } else if (FxConstants.UI_SETTINGS[5]) {
                    mState = 2;
                }else{
                    mState = 1;
                }
            else if (index == FxEffectConst.EFFECT_COLOR_ACCENT)
                mState = 1;
            else if (index == FxEffectConst.EFFECT_OUTOFBOUND) {
                // State 6 is editing (2) plus the watershed container (4). Out-of-bound and motion
                // blur start with the folded flag clear and watershed unused.
                mState = 6;
                mWatershedSettings = 0;
                mIsUsingWatershed = false;
            } else if (index == FxEffectConst.EFFECT_DOUBLE_EXPOSURE)
                mState = 6;
            else if (index == FxEffectConst.EFFECT_DISPERSION) {
                mState = 1;
            } else if (index == FxEffectConst.EFFECT_MOTIONBLUR) {
                mState = 6;
                mWatershedSettings = 0;
                mIsUsingWatershed = false;
            } else if (index == FxEffectConst.EFFECT_BOKEH) {
                // Bokeh starts with watershed in use. Value 2 leaves bit 1 clear, so the unfolded
                // watershed menu is shown.
                mState = 6;
                mWatershedSettings = 2;
                mIsUsingWatershed = true;
            } else {
                mState = 2;
            }
        }
        // Dereferences mResizedOriginBitmap unconditionally, so it must not be null here.
        Log.e("FxEditorActivity",
                "switchImageEffect index: "
                        + (String) FxEffectConst.sEffectsIDToName.get(Integer.valueOf(index))
                        + ", image: ["
                        + mResizedOriginBitmap.getWidth()
                        + ", "
                        + mResizedOriginBitmap.getHeight()
                        + "], mState: "
                        + mState
                        + ", Recycled: "
                        + mResizedOriginBitmap.isRecycled());

        // Clears any rotation left by the previous effect before the new one is applied.
        mDisplayView.setRotation(0.0f);
        // The container gets the result of copyBitmap rather than the bitmap reference passed to
        // changeEffect below.
        if ((mState & 4) != 0) {
            Bitmap test = FxUtility.copyBitmap(mResizedOriginBitmap);
            mImageContainer.setImage(test);
            mImageContainer.setVisibility(View.VISIBLE);
        }
        // Menus are rebuilt after changeEffect because updateEffectMenu reads modes, stroke sizes
        // and colors from mDisplayView.
        mDisplayView.changeEffect(getImageUri(), index, mResizedOriginBitmap);
        // Menus and grids follow mSelectedEffectID, which this method does not update, not the
        // index argument.
        updateEffectMenu(mSelectedEffectID);
        initGridView(mSelectedEffectID);
        initColorGridView();
        initPreviewGridView(-1, 0);
        initColorSquareGridView(mSelectedEffectID);
        // The Droste controller opens only in picking state with UI_SETTINGS[4]. The same
        // condition also makes updateEffectMenu keep mShowDrosteControl enabled.
        if (index == FxEffectConst.EFFECT_DROSTE
                && (mState == 1 && FxConstants.UI_SETTINGS[4])) {
            openDrosteController(mResizedOriginBitmap, true);
        }
        // init crop rect
        mImageRect = new RectF(mDisplayView.getImageBounds());
        mCropRect = new RectF(mDisplayView.getCrop());
    }

    /**
     * Hides every effect menu, including both watershed variants and the lens-flare center button,
     * so updateEffectMenu shows at most one. mHint and mWatershedLock are not touched here.
     */
    private void hideAllMenu() {
        mMenu_polorpanorama.setVisibility(View.GONE);
        mMenu_whirlpool.setVisibility(View.GONE);
        mMenu_colorlab.setVisibility(View.GONE);
        mMenu_mask.setVisibility(View.GONE);
        mMenu_cartoon.setVisibility(View.GONE);
        mMenu_outofbound.setVisibility(View.GONE);
        mMenu_watershed.setVisibility(View.GONE);
        mMenu_watershed_unfolded.setVisibility(View.GONE);
        mMenu_photoinphoto.setVisibility(View.GONE);
        mMenu_lens_flare.setVisibility(View.GONE);
        mMenu_miniature.setVisibility(View.GONE);
        mMoveLensFlareCenter.setVisibility(View.GONE);
        mMenu_rainbow.setVisibility(View.GONE);

        mMenu_double_exposure.setVisibility(View.GONE);
        mMenu_dispersion.setVisibility(View.GONE);
        mMenu_motionblur.setVisibility(View.GONE);
        mMenu_comic.setVisibility(View.GONE);
        mMenu_sparkle.setVisibility(View.GONE);
        mMenu_bokeh.setVisibility(View.GONE);
        mMenu_mono.setVisibility(View.GONE);
        mMenu_light_painting.setVisibility(View.GONE);
        mMenu_firwork.setVisibility(View.GONE);
        mMenu_dehaze.setVisibility(View.GONE);
        mMenu_oldphoto.setVisibility(View.GONE);
    }

    private void resetSelectColor(int newSelect) {
    }

    /**
     * Shows the menu and button states for the effect index and mState. Most branches compare
     * mState with == 1 or == 2, so state 6 matches only the bitmask checks.
     */
    private void updateEffectMenu(final int index) {
        if (FxConstants.DEBUG)
            Log.e("FxEditorActivity", "updateEffectMenu: "
                    + (String) FxEffectConst.sEffectsIDToName.get(Integer.valueOf(index)));

        // Returns before hiding anything, so the previous menus stay visible until the action bar
        // is ready.
        if (mActionBarReady == false) {
            Log.e("FxEditorActivity", "ActionBar is not ready!!");
            return;
        }
        // Switch UI menu
        hideAllMenu();
        // Rotation stays unselected when no rotation bar exists.
        mRotateFree.setSelected(mRotationBar != null ? mRotationBar.isShowingIndicator()
                : false);
        if (FxConstants.DEBUG)
            Log.e("FxEditorActivity", "updateEffectMenu: "
                    + (String) FxEffectConst.sEffectsIDToName.get(Integer.valueOf(index)) + ", mState: "
                    + mState);
        if (index == FxEffectConst.EFFECT_NONE) {
            // Enables the effect switch only if the selector is not already on screen.
            if (!mEffectSelector.isShown()) {
                enableEffectSwitch();
            }
        } else if (index == FxEffectConst.EFFECT_POLAR_PANORAMA || index == FxEffectConst.EFFECT_WORMHOLE) {
            if (mState == 2) {
                mMenu_polorpanorama.setVisibility(View.VISIBLE);
            }
        } else if (index == FxEffectConst.EFFECT_DROSTE) {

            mMenu_whirlpool.setVisibility(View.VISIBLE);
            if (mState == 1) {
                if (!FxConstants.UI_SETTINGS[5]) {
                    mHint.setVisibility(View.VISIBLE);
                    mHint.setText(R.string.asus_camerafx_selectrect);
                }
                mShowDrosteControl.setEnabled(true);
                mDrosteAnimationControl.setEnabled(true);
            } else if (mState == 2) {
                mHint.setVisibility(View.INVISIBLE);
                // With UI_SETTINGS[4] the controller opens in picking state, so it cannot be
                // reopened while editing.
                if (FxConstants.UI_SETTINGS[4]) {
                    mShowDrosteControl.setEnabled(false);
                } else {
                    mShowDrosteControl.setEnabled(true);
                }
                mDrosteAnimationControl.setEnabled(false);
            }

            // With UI_SETTINGS[5] the shape comes from the Droste control view. Shape 1 sets the
            // circle icon and 2 the square; any other value leaves the icon as it was.
            int shape = mDisplayView.getSelectionShape();
            if (FxConstants.UI_SETTINGS[5])
                shape = mFxDrosteControlView.getSelectionShape();
            if (shape == 1) {
                mDrosteShapeSwitch.setImageResource(R.drawable.ic_asus_fx_btn_circle_n);
            } else if (shape == 2)
                mDrosteShapeSwitch.setImageResource(R.drawable.asus_fx_btn_square_p);
        } else if (index == FxEffectConst.EFFECT_LENS_FLARE) {
            if (mState == 2) {
                mMenu_lens_flare.setVisibility(View.VISIBLE);
                mMoveLensFlareCenter.setVisibility(View.VISIBLE);
            } else if (mState == 1) {
                mMenu_lens_flare.setVisibility(View.VISIBLE);
                mMoveLensFlareCenter.setVisibility(View.VISIBLE);
            }
        } else if (index == FxEffectConst.EFFECT_MINIATURE) {
            if (mState == 1) {
                mMenu_miniature.setVisibility(View.VISIBLE);
            } else if (mState == 2) {
                mMenu_miniature.setVisibility(View.VISIBLE);
                final int type = mDisplayView.getMiniatureMode();
                if (type == 1) {
                    mChangeMiniatureMode.setImageResource(R.drawable.ic_asus_fx_btn_linerblur);
                } else if (type == 2) {
                    mChangeMiniatureMode.setImageResource(R.drawable.ic_asus_fx_btn_stroke);
                }
            }
        } else if (index == FxEffectConst.EFFECT_COLOR_ACCENT) {
            // Picking a color clears the dropper icon and keeps the color menu's space in the
            // layout (INVISIBLE) but hides it.
            if (mState == 1) {
                mHint.setVisibility(View.VISIBLE);
                mHint.setText(R.string.asus_camerafx_selectcolor);
                mColorDropperMask.setImageBitmap(null);
                resetSelectColor(0);
                mMenu_colorlab.setVisibility(View.INVISIBLE);

            } else if (mState == 2) {
                mHint.setVisibility(View.INVISIBLE);
                if (!FxConstants.UI_SETTINGS[0]) {
                    // Only the point under key 0 colors the dropper icon. With no point there, the
                    // icon keeps its previous bitmap.
                    FxSelectedPoint point = mSelectedPoints.get(Integer.valueOf(0));
                    if (point != null)
                    {
                        Bitmap bitmap = FxUtility.convertDrawableColor(getApplicationContext(),
    							R.drawable.asus_fx_btn_magic_mask,
    							0,
    							point.color,
    							false,
    							false);
                        mColorDropperMask.setImageBitmap(bitmap);
                    }
                }
                if (FxConstants.UI_SETTINGS[1]) {
                    // Touch mode 4 is shown as the color tool; other modes are shown as the
                    // gray/eraser tool.
                    if (mDisplayView.getTouchMode() == 4) {
                        if (FxConstants.UI_SETTINGS[7]) {
                            mColorSwitch.setImageResource(R.drawable.ic_asus_fx_btn_brush);
                        } else {
                            mColorColor.setSelected(true);
                            mColorGray.setSelected(false);
                        }
                    } else {
                        if (FxConstants.UI_SETTINGS[7]) {
                            mColorSwitch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
                        } else {
                            mColorColor.setSelected(false);
                            mColorGray.setSelected(true);
                        }
                    }
                    mColorSwitch.setImageTintList(getResources()
                            .getColorStateList(R.color.asus_camerafx_editor_hint));
                    // The seekbar is shown only while mFxSeekbarEverLaunched is false. This method
                    // never sets that flag.
                    if (!mFxSeekbarEverLaunched) {
                        showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
                    }
                }
                mMenu_colorlab.setVisibility(View.VISIBLE);
            }
        } else if (index == FxEffectConst.EFFECT_STEAM || index == FxEffectConst.EFFECT_PIXELIZATION) {
            if (mState == 1) {
            } else if (mState == 2) {
                mHint.setVisibility(View.INVISIBLE);
                if (index == FxEffectConst.EFFECT_STEAM) {
                    mMaskCommon.setImageResource(R.drawable.ic_asus_fx_btn_rain);
                    mMaskSpread.setImageResource(R.drawable.ic_asus_fx_btn_finger);
                    mMaskErase.setImageResource(R.drawable.ic_asus_fx_btn_spray);
                } else if (index == FxEffectConst.EFFECT_PIXELIZATION) {
                    mMaskCommon.setImageResource(R.drawable.ic_asus_fx_pixel_high);
                    mMaskSpread.setImageResource(R.drawable.ic_asus_fx_btn_brush);
                    mMaskErase.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
                }
                if (mDisplayView.isEraseMode()) {
                    if (FxConstants.UI_SETTINGS[7]) {
                        if (index == FxEffectConst.EFFECT_STEAM) {
                            mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_spray);
                        } else {
                            mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
                        }
                    } else {
                        mMaskSpread.setSelected(false);
                        mMaskErase.setSelected(true);
                    }
                } else {
                    if (FxConstants.UI_SETTINGS[7]) {
                        if (index == FxEffectConst.EFFECT_STEAM) {
                            mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_finger);
                        } else {
                            mMaskSwitch.setImageResource(R.drawable.ic_asus_fx_btn_brush);
                        }
                    } else {
                        mMaskSpread.setSelected(true);
                        mMaskErase.setSelected(false);
                    }
                }
            }

            // Runs for steam and pixelization in any state. Pixelization adds its second seekbar
            // before the stroke seekbar is shown.
            if (!mFxSeekbarEverLaunched) {
                if (index == FxEffectConst.EFFECT_PIXELIZATION)
                    addSecondSeekbar(FxConstants.APPCOLOR, 9, mDisplayView.getPixelSize());
                showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
            }

            if (index == FxEffectConst.EFFECT_PIXELIZATION) {
                if (!FxConstants.UI_SETTINGS[6]) {
                    mMaskCommon.setVisibility(View.GONE);
                } else {
                    mMaskCommon.setVisibility(View.GONE);
                }
            } else
                mMaskCommon.setVisibility(View.VISIBLE);

            mMenu_mask.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_CARTOON) {
            if (mState == 2) {
                mMenu_cartoon.setVisibility(View.VISIBLE);
                mDrawEdge.setVisibility(View.VISIBLE);
                boolean isEdgeSelected = mDisplayView.getFinalFxImageEffect().mDrawEdge;
                mDrawEdge.setSelected(isEdgeSelected);
            }
        } else if (index == FxEffectConst.EFFECT_OUTOFBOUND) {
            // Bitmask test, so the state 6 set by switchImageEffect qualifies.
            if ((mState & 2) != 0) {
                updateOutOfBoundButton();
                updateColorIcon(mOutofBound_BackColor,
                        mDisplayView.getOutOfBoundBackColor());
                updateFrameIcon();
                mMenu_outofbound.setVisibility(View.VISIBLE);
            }
        } else if (index == FxEffectConst.EFFECT_PHOTOINPHOTO) {
            // Photo-in-photo shows its menu in every state.
            updateColorIcon(mPhotoInPhotoFrameColor,
                    mDisplayView.getPhotoInPhotoFrameColor());
            mMenu_photoinphoto.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_RAINBOW) {
            if (mState == 2)
                mMenu_rainbow.setVisibility(View.VISIBLE);
            else if (mState == 1)
                mMenu_rainbow.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_SPARKLE) {
            if (mState == 1) {
            } else if (mState == 2) {
                // The stroke button is preselected only when the seekbar is first shown.
                if (!mFxSeekbarEverLaunched) {
                    showFxSeekbar(FxConstants.APPCOLOR, 4, mDisplayView.getStrokeSize());
                    mSparkleStroke.setSelected(true);
                }

                mMenu_sparkle.setVisibility(View.VISIBLE);
            }

        } 
        else if (index == FxEffectConst.EFFECT_DOUBLE_EXPOSURE) {
            mMenu_double_exposure.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_DISPERSION) {
            mMenu_dispersion.setVisibility(View.VISIBLE);
            if (mState == 1) {
                mHint.setVisibility(View.VISIBLE);
                mHint.setText(R.string.asus_camerafx_selectdispressionedge);
                mDispersionDirectionButton.setVisibility(View.GONE);
                mDispersionRecoverButton.setVisibility(View.VISIBLE);
                mDispersionReset.setVisibility(View.GONE);
            } else if (mState == 2) {
                mHint.setVisibility(View.GONE);
                mDispersionDirectionButton.setVisibility(View.VISIBLE);
                mDispersionRecoverButton.setVisibility(View.GONE);
                mDispersionReset.setVisibility(View.VISIBLE);
            }
        } else if (index == FxEffectConst.EFFECT_MOTIONBLUR) {
            mMenu_motionblur.setVisibility(View.VISIBLE);
            mMotionBlurLinearButton
                    .setSelected(mDisplayView.isMotionBlurLinearMode());
            mMotionBlurRadialButton.setSelected(!mDisplayView
                    .isMotionBlurLinearMode());
            mMotionBlurModeButton
                    .setImageResource(mDisplayView.isMotionBlurLinearMode() ? R.drawable.ic_asus_fx_btn_motionblur
                            : R.drawable.ic_asus_fx_btn_spinblur);
        } else if (index == FxEffectConst.EFFECT_COMIC) {
            // Comic shows its menu only in editing state, with brightness and contrast hidden and
            // only edge exposed.
            if (mState == 1) {
            } else if (mState == 2) {
                mMenu_comic.setVisibility(View.VISIBLE);
                mComicBrightBtn.setVisibility(View.GONE);
                mComicContrastBtn.setVisibility(View.GONE);
                mComicEdgeBtn.setSelected(mDisplayView.getComicEdge());
            }
        } else if (index == FxEffectConst.EFFECT_BOKEH) {
            mMenu_bokeh.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_MONO) {
            mMenu_mono.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_LIGHTPAINTING) {
            mMenu_light_painting.setVisibility(View.VISIBLE);
            
            // Light-painting mode -1 is the eraser. The color button is always the opposite
            // selection.
            mLightPaintingEraser.setSelected(mDisplayView.getLightPaintingMode() == -1 ? true : false);
            mLightPaintingColor.setSelected(!mLightPaintingEraser
                    .isSelected());
            mLightPaintingColor.setColors(mDisplayView.getLightPaintingColors());
            float StrokeProgress = mDisplayView.getLightPaintingScaleProgress(mLightPaintingModeSaver);
            // Progress is on a 0-100 scale, so 50 gives a stroke size of 0.5. StrokeProgress is a
            // float, so the division is not truncated.
            mLightPaintingColor.setStrokeSize(StrokeProgress/100);
        } else if (index == FxEffectConst.EFFECT_FIREWORK) {
            if (mDisplayView.isEraseMode()) {
                mFireworkErase.setSelected(true);
            }
            else {
                mFireworkErase.setSelected(false);
                // Opens the firework selector only when editing, not erasing, and the grid is not
                // already visible.
                if (mState == 2
                        && !mHorizontalGridViewLayout.isShown())
                    enableFireworkSelector();
            }
            mMenu_firwork.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_DEHAZE) {
            mMenu_dehaze.setVisibility(View.VISIBLE);
        } else if (index == FxEffectConst.EFFECT_OLDPHOTO) {
            mMenu_oldphoto.setVisibility(View.VISIBLE);

            // Opens the selector only if the grid is not already shown, so repeated menu updates
            // do not reopen it.
            if (!mHorizontalGridViewLayout.isShown())
                enableOldPhotoSelector();
        }

        // Watershed controls apply only when mState has bit 4. Otherwise the lock button is hidden
        // and touch routing is left unchanged.
        if ((mState & 4) != 0) {
            if ((mWatershedSettings & 0x01) != 0) {
                mMenu_watershed.setVisibility(View.VISIBLE);

                // The switch uses the hint tint only while watershed is in use and the container
                // is in FG or ERASER state. Otherwise it shows the finger with color_2.
                if (mIsUsingWatershed
                        && mImageContainer.getState() == ImageContainer.STATE.FG) {
                    mWatershedSwitch.setImageResource(
                            R.drawable.ic_asus_fx_btn_finger);
                    mWatershedSwitch.setImageTintList(getResources()
                            .getColorStateList(R.color.asus_camerafx_editor_hint));

                } else if (mIsUsingWatershed
                        && mImageContainer.getState() == ImageContainer.STATE.ERASER) {
                    mWatershedSwitch.setImageResource(R.drawable.ic_asus_fx_btn_eraser);
                    mWatershedSwitch.setImageTintList(getResources()
                            .getColorStateList(R.color.asus_camerafx_editor_hint));
                } else {
                    mWatershedSwitch.setImageResource(
                            R.drawable.ic_asus_fx_btn_finger);
                    mWatershedSwitch.setImageTintList(getResources()
                            .getColorStateList(R.color.color_2));
                }
            } else
            {
                mMenu_watershed_unfolded.setVisibility(View.VISIBLE);
            
            	// With watershed unused, neither draw nor eraser is selected, whatever state the
            	// container holds.
            	if (mIsUsingWatershed) {
                    mWatershedDraw.setSelected(mImageContainer.getState() == ImageContainer.STATE.FG);
                    mWatershedEraser.setSelected(mImageContainer.getState() == ImageContainer.STATE.ERASER);
            	}
            	else {
            		mWatershedDraw.setSelected(false);
                    mWatershedEraser.setSelected(false);
            	}
            }

            // Only one of the two views takes touches. While watershed is in use and no crop is
            // active, the container does; a locked watershed also hides the display view.
            if (mIsUsingWatershed && !mDisplayView.isCroping()) {
                mDisplayView.setTouchable(false);
                mImageContainer.setTouchable(true);
                mWatershedLock.setVisibility(View.VISIBLE);
                mWatershedLock.setSelected(mIsWatershedLocked);
                mDisplayView.setVisibility(mIsWatershedLocked ? View.INVISIBLE : View.VISIBLE);
            } else {
                mDisplayView.setTouchable(true);
                mImageContainer.setTouchable(false);
                mDisplayView.setVisibility(View.VISIBLE);
                // Brought to front so it is drawn above the container when it takes touches again.
                mDisplayView.bringToFront();

                mWatershedLock.setVisibility(View.GONE);
            }
        }
        else {
            mWatershedLock.setVisibility(View.GONE);
        }

        // Runs after all effect branches, including the early-exiting cases, except when the
        // action bar is not ready.
        updateMenuItems(index);
    }
}
