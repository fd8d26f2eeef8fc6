package com.teltario.camerafx;
import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.teltario.camerafx.view.FxDrosteControlView;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxRotationBar;
import com.teltario.camerafx.view.FxSeekBar;
import com.teltario.camerafx.view.FxStrokeButton;
import com.teltario.camerafx.view.watershed.imagecontainer.ImageContainer;

/**
 * Editor screen for the camera effects. findViews binds every control once, and processCancelStep
 * carries out one cancel step for the selected effect. Most fields hold views from the layout, so
 * they stay null until findViews runs.
 */
public class FxEditorActivityV15 extends Activity implements View.OnClickListener {
    
    private RelativeLayout mMainLayout;
    private ImageView mColorDropper;
    private GridView mColorGridView;
    private ImageView mColorDropperMask;
    private FxDrosteControlView mFxDrosteControlView;
    private FxSeekBar mFxDrosteControlSeekbar;
    private FxSeekBar mFxDrosteZoomControlSeekbar;
    private ImageView mDrosteAnimationView;
    private ImageView[] mDrosteFrameImageViews;
    private ImageView[] mDrosteFrameImageViewsSelectors;
    
    private ImageView mOutofBound_BackColor;
    private ImageView mOutofBound_Frame;
    private ImageView mPhotoInPhotoFrameColor;
    
    private GridView mGridView;
    
    private View mEffectSelector;
    private View mColorSelector;
    private View mHorizontalGridview;
    
    private ImageView mEffectSwitch;
    private ImageButton mColorSwitch;
    private ImageButton mColorColor;
    private ImageButton mColorGray;
    private ImageButton mColorStroke;
    private ImageButton mColorReset;
    private ImageButton mMaskSwitch;
    private ImageButton mMaskStroke;
    private ImageButton mMaskReset;
    @SuppressWarnings("unused")
	private ImageButton mMaskSpread;
    
    @SuppressWarnings("unused")
	private GridView mEffectGridView;
    private GridView mColorSquareGridView;
    
    private LinearLayout mMenu_polorpanorama;
    private LinearLayout mMenu_whirlpool;
    private LinearLayout mMenu_mask;
    private LinearLayout mMenu_miniature;
    private LinearLayout mMenu_outofbound;
    private LinearLayout mMenu_cartoon;
    private LinearLayout mMenu_colorlab;
    private LinearLayout mMenu_watershed;
    private LinearLayout mMenu_watershed_unfolded;
    private LinearLayout mMenu_photoinphoto;
    private LinearLayout mMenu_dispersion;
    private LinearLayout mMenu_double_exposure;
    private LinearLayout mMenu_comic;
    private LinearLayout mMenu_motionblur;
    private LinearLayout mMenu_sparkle;
    private LinearLayout mMenu_bokeh;
    private LinearLayout mMenu_mono;
    private LinearLayout mMenu_light_painting;
    private LinearLayout mMenu_firwork;
    private LinearLayout mMenu_dehaze;
    private LinearLayout mMenu_oldphoto;
    private ImageButton mChangeMiniatureMode;
    
    private ImageButton mMoveLensFlareCenter;
    private ImageButton mDrosteShapeSwitch;
    private ImageButton mDrosteAnimationControl;
    @SuppressWarnings("unused")
	private ImageButton mDispersionDirectionButton;
    @SuppressWarnings("unused")
	private ImageButton mDispersionRecoverButton;
    @SuppressWarnings("unused")
	private ImageButton mDispersionReset;
    @SuppressWarnings("unused")
	private ImageButton mDispersionEnableButton;
    private ImageButton mMaskCommon;
    private ImageButton mMaskErase;
    private ImageButton mDrawEdge;
    private ImageButton mOutofBound_Stroke;
    private ImageButton mOutofBound_Switch;
    private ImageButton mOutOfBound_Adjust;
    private ImageButton mOutOfBound_Preview;
    private ImageButton mOutofBound_Reset;
    
    private ImageButton mPhotoInPhotoRotateX;
    private ImageButton mPhotoInPhotoRotateY;
    private ImageButton mPhotoInPhotoFrameSize;
    
    private ImageButton mDoubleExposureChoose;
    private ImageButton mDoubleExposurePreview;
    private ImageButton mDoubleExposureAlpha;
    private ImageButton mDoubleExposureReset;
    
    private LinearLayout mHorizontalGridViewLayout;    
    private LinearLayout mDrosteController;
    private LinearLayout mColorSquareLayout;
    private LinearLayout mSeekbarLayout;

    private LinearLayout mMenu_rainbow;
    private LinearLayout mMenu_lens_flare;
    
    private FxImageView mDisplayView;
    private TextView mHint;

    private ImageButton mLensFlare_Selector;
    private ImageButton mLensFlareColorButton;
    
    private ImageButton mComicBrightBtn;
    private ImageButton mComicContrastBtn;
    private ImageButton mComicEdgeBtn;
    
    private ImageButton mBokehResetButton;
    private ImageButton mBokehMaskButton;
    private ImageButton mBokehScaleButton;
    private ImageButton mBokehHightlightButton;
    
    private ImageButton mMonoOverlayButton;
    private ImageButton mMonoGaussianButton;
    
    private ImageButton mFireworkErase;
    private ImageButton mFireworkSelector;
    
    private ImageButton mLightPaintingBrightness;
    private ImageButton mLightPaintingMode;
    private FxStrokeButton mLightPaintingColor;
    private ImageButton mLightPaintingEraser;
    
    private ImageButton mDehazeFactorButton;
    private ImageButton mOldPhotoStyleButton;
    
    private ImageButton mMotionBlurFilterButton;
	private ImageButton mMotionBlurRadialButton;
	private ImageButton mMotionBlurLinearButton;
	private ImageButton mMotionBlurModeButton;
    
    
    private ImageContainer mImageContainer;
    /**
     * Read both as exact values (1, 2, 5) and as bit flags 1, 2 and 4. The value 5 is 4|1, so it
     * counts as both "bit 4 set" and "bit 1 set".
     */
    private int mState;
    /**
     * Holds one of the FxEffectConst effect IDs and picks which branch of processCancelStep runs.
     */
    private int mSelectedEffectID;
    
    /**
     * Must be assigned before findViews runs, because findViews passes its value at that moment to
     * the droste control view.
     */
    private Handler mDrostePlayerHandler;
    
    /**
     * Takes one cancel step in two parts. First comes an effect-specific step. Second, any open
     * second-layer menu is closed. Both parts run on every call, even after finishWithOutResult.
     */
    private void processCancelStep()
    {
        {
            if(mSelectedEffectID == FxEffectConst.EFFECT_POLAR_PANORAMA || mSelectedEffectID == FxEffectConst.EFFECT_WORMHOLE)
            {
                // These two effects have no inner steps, so cancel leaves the editor with no
                // result.
                finishWithOutResult();
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_DROSTE || mSelectedEffectID == FxEffectConst.EFFECT_COLOR_ACCENT )
            {
                // Only state 2 is stepped back here. In every other state these effects go
                // straight to the menu closing below.
                if (mState == 2)
                {
                    changeEffect(mSelectedEffectID);
                    if(mSelectedEffectID == FxEffectConst.EFFECT_DROSTE && FxConstants.UI_SETTINGS[5])
                    {
                        // Removing before sending leaves at most one message 114 queued from this
                        // path, so repeated cancels don't stack them. This only happens when
                        // UI_SETTINGS[5] is true.
                        mDrostePlayerHandler.removeMessages(114);
                        mDrostePlayerHandler.sendEmptyMessage(114);
                    }
                }
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_STEAM || mSelectedEffectID == FxEffectConst.EFFECT_PIXELIZATION || mSelectedEffectID == FxEffectConst.EFFECT_SPARKLE)
            {
                mDisplayView.resetTopEraseBitmap(null);
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_DOUBLE_EXPOSURE)
            {
                // If bit 4 is set, cancel resets the mask. Otherwise open panels close and mState
                // becomes 5, which sets bit 4, so the next cancel takes the mask branch.
                if((mState & 4) != 0){
                	resetWatershedMask();
                }
                else{
                	if(mHorizontalGridViewLayout.isShown())
                        close2ndLayerMenu(11);
                    if(mSeekbarLayout.isShown())
                        hideFxSeekbar(false);
                    mState = 5;
                    updateEffectMenu(mSelectedEffectID);
                }
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_DISPERSION)
            {
            	// Dispersion steps back 2 → 1 → 5, switching the display to dispersion mode 0 when
            	// leaving state 2. From 5 on, bit 4 sends cancel to resetWatershedMask. Any other
            	// state without bit 4 does nothing here.
            	if ((mState & 4) != 0) {
            		resetWatershedMask();
            	}
            	else{
            		if(mState == 1)
                    {
                        mState = 5;
                        updateEffectMenu(mSelectedEffectID);
                    }
                    else if(mState == 2)
                    {
                        mDisplayView.switchDispersionMode(0);
                        mState = 1;
                        updateEffectMenu(mSelectedEffectID);
                    }
            	}
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_MOTIONBLUR)
            {
            	// Same order as double exposure with menu code 13. The seekbar is not touched
            	// here.
            	if ((mState & 4) != 0) {
            		resetWatershedMask();
            	}
            	else{
            		if(mHorizontalGridViewLayout.isShown())
                        close2ndLayerMenu(13);
                    mState = 5;
                    updateEffectMenu(mSelectedEffectID);
            	}
            }
            else if ( mSelectedEffectID == FxEffectConst.EFFECT_BOKEH )
            {
            	// Same order as double exposure with menu code 16: close the grid, hide the
            	// seekbar, then move to state 5.
            	if ((mState & 4) != 0) {
            		resetWatershedMask();
            	}
            	else{
            		if ( mHorizontalGridViewLayout.isShown() )
            		{
                        close2ndLayerMenu(16);
            		}
                    if ( mSeekbarLayout.isShown() )
                        hideFxSeekbar(false);
                    mState = 5;
                    updateEffectMenu(mSelectedEffectID);
            	}
            }
            else
            {
            	// All other effects only act when bit 4 is set, and bit 1 is checked before bit 2.
            	// If bit 4 is set with neither of them, or bit 4 is clear, this part does nothing.
            	if ((mState & 4) != 0) {
            		if ((mState & 1) != 0)
            			resetWatershedMask();
            		else if ((mState & 2) != 0) {
            			// State 5 keeps bit 4 and swaps bit 2 for bit 1, so the next cancel resets
            			// the mask. Before the menu refresh, the view goes back to edit mode 0 and
            			// the container goes back to its reset matrix in the FG state.
            			mState = 5;
                        mDisplayView.setEditMode(0);
                        // findViews calls initView on this field without a check, so this null
                        // check only matters if cancel runs before findViews.
                        if (mImageContainer != null)
                        {
                            mImageContainer.resetMatrix();
                            mImageContainer.setState(ImageContainer.STATE.FG);
                        }
                        updateEffectMenu(mSelectedEffectID);
            		}
            	}
            }
        }

        // The color selector takes priority over the horizontal grid, and only one second-layer
        // menu closes per call. For effects not listed below, the horizontal grid stays open.
        // mColorSelector is null-checked but mHorizontalGridViewLayout is not, so findViews must
        // have run first.
        if (mColorSelector != null && mColorSelector.isShown())
            close2ndLayerMenu(10);
        else if(mHorizontalGridViewLayout.isShown())
        {
            if(mSelectedEffectID == FxEffectConst.EFFECT_STEAM)
                close2ndLayerMenu(3);
            else if(mSelectedEffectID == FxEffectConst.EFFECT_LENS_FLARE) {
                close2ndLayerMenu(8);
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_RAINBOW) {
                close2ndLayerMenu(9);
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_OUTOFBOUND) {
                close2ndLayerMenu(12);
            }
            else if(mSelectedEffectID == FxEffectConst.EFFECT_FIREWORK) {
                close2ndLayerMenu(20);
            }
        }
    }
    
    /**
     * Must run after the content view is set. findViewById returns null for ids missing from the
     * current layout, and the initView and setCallback calls below would then throw
     * NullPointerException. A view whose type differs from its cast throws ClassCastException.
     */
    private void findViews()
    {
        mMainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
        mDrosteController = (LinearLayout) findViewById(R.id.drostecontroller);
        mColorSelector = findViewById(R.id.colorselector);
        mMenu_polorpanorama = (LinearLayout) findViewById(R.id.menu_polorpanorama);
        mMenu_whirlpool = (LinearLayout) findViewById(R.id.menu_whirlpool);
        mMenu_colorlab = (LinearLayout) findViewById(R.id.menu_colorlab);
        mMenu_mask = (LinearLayout) findViewById(R.id.menu_mask);
        mMenu_cartoon = (LinearLayout) findViewById(R.id.menu_cartoon);
        mMenu_lens_flare = (LinearLayout) findViewById(R.id.menu_lens_flare);
        mMenu_miniature = (LinearLayout) findViewById(R.id.menu_miniature);
        mMenu_outofbound = (LinearLayout) findViewById(R.id.menu_outofbound);
        mMenu_watershed = (LinearLayout) findViewById(R.id.menu_watershed);
        mMenu_watershed_unfolded = (LinearLayout) findViewById(R.id.menu_watershed_unfolded);
        mMenu_photoinphoto = (LinearLayout) findViewById(R.id.menu_photoinphoto);
        mMenu_double_exposure = (LinearLayout) findViewById(R.id.menu_double_exposure);
        mMenu_dispersion = (LinearLayout) findViewById(R.id.menu_dispersion);
        mMenu_motionblur = (LinearLayout) findViewById(R.id.menu_motionblur);
        mMenu_comic = (LinearLayout) findViewById(R.id.menu_comic);
        mMenu_sparkle = (LinearLayout) findViewById(R.id.menu_sparkle);
        mMenu_bokeh = (LinearLayout) findViewById(R.id.menu_bokeh);
        mMenu_mono = (LinearLayout) findViewById(R.id.menu_mono);
        mMenu_light_painting = (LinearLayout) findViewById(R.id.menu_lightpainting);
        mMenu_dehaze = (LinearLayout) findViewById(R.id.menu_dehaze);
        mMenu_oldphoto = (LinearLayout) findViewById(R.id.menu_oldphoto);
        
        mSeekbarLayout = (LinearLayout) findViewById(R.id.seekbarlayout);
        mWatershed = (RelativeLayout) findViewById(R.id.watershed);
        mImageContainer = (ImageContainer)findViewById(R.id.base_image_container);
        // The container is initialised right after lookup, before the remaining views are bound.
        mImageContainer.initView();
        mMenu_rainbow = (LinearLayout) findViewById(R.id.menu_rainbow);
        mDisplayView = (FxImageView) findViewById(R.id.displayview);
        mDisplayView.setCallback(mImageCallback);
        mMenu_firwork = (LinearLayout) findViewById(R.id.menu_firework);
        mFxDrosteControlView = (FxDrosteControlView) findViewById(R.id.drostecontrolview);
        // Passes whatever mDrostePlayerHandler holds now. If it has not been created yet, the
        // control view gets null.
        mFxDrosteControlView.setCallback(mDrostePlayerHandler);
        mFxDrosteControlSeekbar = (FxSeekBar) findViewById(R.id.drostecontrolseekbar);
        mFxDrosteZoomControlSeekbar = (FxSeekBar) findViewById(R.id.drostezoomcontrolseekbar);
        // Both arrays are sized from DROSTEFRAMES. DROSTEFRAMESELECTORS is read with the same
        // index, so it needs at least as many entries, or the loop throws
        // ArrayIndexOutOfBoundsException.
        mDrosteFrameImageViews = new ImageView[FxConstants.DROSTEFRAMES.length];
        mDrosteFrameImageViewsSelectors = new ImageView[FxConstants.DROSTEFRAMES.length];
        for(int i = 0; i < FxConstants.DROSTEFRAMES.length; i++)
        {
            mDrosteFrameImageViews[i] = (ImageView) findViewById(FxConstants.DROSTEFRAMES[i]);
            mDrosteFrameImageViewsSelectors[i] = (ImageView) findViewById(FxConstants.DROSTEFRAMESELECTORS[i]);
        }
        mRotationBar = (FxRotationBar) findViewById(R.id.rotationbar);
        mRotationBar.setCallback(mImageCallback);
        mProgressbar = (ProgressBar) findViewById(R.id.progressbar);
        mHorizontalGridViewLayout = (LinearLayout) findViewById(R.id.horizontalgridviewlayout);
        mHorizontalGridview = findViewById(R.id.horizontalgridview);
        mGridView = (GridView) findViewById(R.id.gridview);
        mEffectSelector = findViewById(R.id.effectselector);
        mEffectGridView = (GridView) findViewById(R.id.effects_gridview);
        mEffectSwitch = (ImageView) findViewById(R.id.effect_switch);
        mPrimarySeekbarView = findViewById(R.id.primary_seekbar);
        // Looked up inside mPrimarySeekbarView, so these ids resolve within that subtree even if
        // the same ids appear elsewhere in the layout.
        mPrimarySeekbar = (FxSeekBar)mPrimarySeekbarView.findViewById(R.id.seekbar);
        mPrimarySeekbarPlus = (ImageButton)mPrimarySeekbarView.findViewById(R.id.seekbar_plus);
        mPrimarySeekbarLess = (ImageButton)mPrimarySeekbarView.findViewById(R.id.seekbar_less);
        mColorSquareLayout = (LinearLayout) findViewById(R.id.colorsquarelayout);
        mColorSquareGridView = (GridView) findViewById(R.id.colorsquare_gridview);
        mZoom = (ImageButton) findViewById(R.id.zoom);
        mDrosteShapeSwitch = (ImageButton) findViewById(R.id.drosteshapeswitch);
        mDrosteAnimationView = (ImageView) findViewById(R.id.drosteanimationview);
        mHint = (TextView)findViewById(R.id.hint);
        mRotateLeft = (ImageButton) findViewById(R.id.rotate_left);
        mRotateFree = (ImageButton) findViewById(R.id.rotate_free);
        mRotateRight = (ImageButton) findViewById(R.id.rotate_right);
        mShowDrosteControl = (ImageButton) findViewById(R.id.showdrostecontrol);
        mDrosteAnimationControl = (ImageButton) findViewById(R.id.drosteanimationcontroller);
        mWhirlpoolSizePlus = (ImageButton) findViewById(R.id.whirlpool_plus);
        mWhirlpoolSizeLess = (ImageButton) findViewById(R.id.whirlpool_less);
        mMaskCommon = (ImageButton) findViewById(R.id.mask_common);
        mMaskErase = (ImageButton) findViewById(R.id.mask_erase);
        mMaskSpread = (ImageButton) findViewById(R.id.mask_spread);
        mColorDropper = (ImageView) findViewById(R.id.colordropper);
        mColorDropperMask = (ImageView) findViewById(R.id.colordroppermask);
        mColorColor = (ImageButton) findViewById(R.id.color_color);
        mColorGray = (ImageButton) findViewById(R.id.color_gray);
        mColorSwitch = (ImageButton) findViewById(R.id.color_switch);
        mColorStroke = (ImageButton) findViewById(R.id.color_stroke);
        mColorReset = (ImageButton) findViewById(R.id.color_reset);
        mMaskSwitch = (ImageButton) findViewById(R.id.mask_switch);
        mMaskStroke = (ImageButton) findViewById(R.id.mask_stroke);
        mMaskReset = (ImageButton) findViewById(R.id.mask_reset);
        mDrawEdge = (ImageButton) findViewById(R.id.drawedge);
        mMoveLensFlareCenter = (ImageButton) findViewById(R.id.move_flare_center);
        mLensFlare_Selector = (ImageButton) findViewById(R.id.lensflare_selector);
        mLensFlareColorButton = (ImageButton) findViewById(R.id.lensflare_color);
        mChangeMiniatureMode = (ImageButton) findViewById(R.id.change_miniature_mode);
        mSetMiniatureBlur = (ImageButton) findViewById(R.id.set_miniature_blur);

        // The miniature blur button starts unselected every time the views are bound.
        mSetMiniatureBlur.setSelected(false);
        
        mOutofBound_Stroke = (ImageButton) findViewById(R.id.outofbound_stroke);
        mOutofBound_Switch = (ImageButton) findViewById(R.id.outofbound_switch);
        mOutOfBound_Adjust = (ImageButton) findViewById(R.id.outofbound_adjust);
        mOutOfBound_Preview = (ImageButton) findViewById(R.id.outofbound_preview);
        mOutofBound_Reset = (ImageButton) findViewById(R.id.outofbound_reset);
        mOutofBound_BackColor = (ImageView) findViewById(R.id.outofbound_backcolor);
        mOutofBound_Frame = (ImageView) findViewById(R.id.outofbound_frame);
        
        mWatershedSwitch = (ImageButton) findViewById(R.id.watershed_switchstate);
        mWatershedDraw = (ImageButton) findViewById(R.id.watershed_draw);
        mWatershedEraser = (ImageButton) findViewById(R.id.watershed_eraser);
        mWatershedReset = (ImageButton) findViewById(R.id.watershed_reset);
        
        mPhotoInPhotoRotateX = (ImageButton) findViewById(R.id.photoinphoto_rotatex);
        mPhotoInPhotoRotateY = (ImageButton) findViewById(R.id.photoinphoto_rotatey);
        mPhotoInPhotoRotateZ = (ImageButton) findViewById(R.id.photoinphoto_rotatez);
        mPhotoInPhotoFrameSize = (ImageButton) findViewById(R.id.photoinphoto_framesize);
        mPhotoInPhotoFrameColor = (ImageView) findViewById(R.id.photoinphoto_framecolor);
        
        mColorGridView = (GridView)findViewById(R.id.colors_gridview);
        
        mDoubleExposureChoose = (ImageButton)findViewById(R.id.double_exposure_choose_button);
        mDoubleExposurePreview = (ImageButton)findViewById(R.id.double_exposure_preivew_button);
        mDoubleExposureAlpha = (ImageButton)findViewById(R.id.double_exposure_alpha_button);
        mDoubleExposureReset = (ImageButton)findViewById(R.id.double_exposure_reset);
        mRainbowSelector = (ImageButton) findViewById(R.id.rainbow_selector);
        
        mDispersionDirectionButton = (ImageButton) findViewById(R.id.dispersion_direction);
        mDispersionRecoverButton = (ImageButton) findViewById(R.id.dispersion_recover);
        mDispersionReset = (ImageButton) findViewById(R.id.dispersion_cancel);
        mDispersionEnableButton = (ImageButton) findViewById(R.id.dispersion_background);
        
        mMotionBlurFilterButton = (ImageButton) findViewById(R.id.motionblur_filter_button);
        mMotionBlurRadialButton = (ImageButton) findViewById(R.id.motionblur_radial_button);
        mMotionBlurLinearButton = (ImageButton) findViewById(R.id.motionblur_linear_button);
        mMotionBlurModeButton = (ImageButton) findViewById(R.id.motionblur_mode_button);
        
        mComicBrightBtn = (ImageButton) findViewById(R.id.comic_bright);
        mComicContrastBtn = (ImageButton) findViewById(R.id.comic_contrast);
        mComicEdgeBtn = (ImageButton) findViewById(R.id.comic_edge);
        
        mSparkleReset = (ImageButton) findViewById(R.id.sparkle_reset);
        mSparklePixel = (ImageButton) findViewById(R.id.sparkle_pixel);
        mSparkleStroke = (ImageButton) findViewById(R.id.sparkle_stroke);
        
        mBokehResetButton = (ImageButton) findViewById(R.id.bokeh_reset_button);
        mBokehMaskButton = (ImageButton) findViewById(R.id.bokeh_mask_button);
        mBokehScaleButton = (ImageButton) findViewById(R.id.bokeh_scale_button);
        mBokehHightlightButton = (ImageButton) findViewById(R.id.bokeh_highlight_button);
        
        mMonoOverlayButton = (ImageButton) findViewById(R.id.mono_overlay_button);
        mMonoGaussianButton = (ImageButton) findViewById(R.id.mono_gaussian_button);
        
        mLightPaintingMode = (ImageButton) findViewById(R.id.lightpainting_mode_button);
        mLightPaintingColor = (FxStrokeButton) findViewById(R.id.lightpainting_color_button);
        mLightPaintingEraser = (ImageButton) findViewById(R.id.lightpainting_eraser_button);
        mLightPaintingBrightness = (ImageButton) findViewById(R.id.lightpainting_brightness_button);
        
        mFireworkSelector = (ImageButton) findViewById(R.id.firework_selector);
        mFireworkErase = (ImageButton) findViewById(R.id.firework_erase);
        
        mDehazeFactorButton = (ImageButton) findViewById(R.id.dehaze_factor_button);
        mOldPhotoStyleButton = (ImageButton) findViewById(R.id.oldphoto_material_button);
    }
    
}
