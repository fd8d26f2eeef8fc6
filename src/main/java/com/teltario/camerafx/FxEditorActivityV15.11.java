package com.teltario.camerafx;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.teltario.camerafx.adapter.ColorSquareAdapter;
import com.teltario.camerafx.adapter.CommonAdapter;
import com.teltario.camerafx.adapter.EffectAdapter;
import com.teltario.camerafx.adapter.ImageAdapter;
import com.teltario.camerafx.adapter.PreviewAdapter;
import com.teltario.camerafx.adapter.ThumbnailAdapter;
import com.teltario.camerafx.colorpicker.ColorMaskChooserDialog;
import com.teltario.camerafx.utils.FxOpenCVUtility;
import com.teltario.camerafx.utils.FxUtility;
import com.teltario.camerafx.utils.WatershedUtility;
import com.teltario.camerafx.view.FxImageView;
import com.teltario.camerafx.view.FxSeekBar;
import com.teltario.camerafx.view.watershed.imagecontainer.ImageContainer;
import com.teltario.camerafx.viewcontroller.CommonController2;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class FxEditorActivityV15 extends Activity implements
				View.OnClickListener
{

	private SharedPreferences mSharedPreferences;
	private FxImageView mDisplayView;
	private LinearLayout mHorizontalGridViewLayout;
	private LinearLayout mSeekbarLayout;
	private GridView mColorSquareGridView;
	private LinearLayout mColorSquareLayout;
	private View mEffectSelector;
	private GridView mEffectGridView;
	private EffectAdapter mEffectAdapter;
	private View mColorSelector;
	private ImageAdapter mColorAdapter;
	private GridView mColorGridView;
	private int[] mColors;
	private ColorSquareAdapter mColorSquareAdapter;
	
	private CommonAdapter mGridViewAdapter;
	private GridView mGridView;
	private ImageButton mPhotoInPhotoRotateX;
	private ImageButton mPhotoInPhotoRotateY;
	private ImageButton mPhotoInPhotoRotateZ;
	private ImageButton mMotionBlurFilterButton;
	private ImageButton mBokehMaskButton;

	private int mDoubleExposureMenuType;
	private int mDoubleExposureSelectedBackground;

	private int mScreenWidth;
	private int mMotionBlurFilterIndex;

	private Sensor mSensor;
	private SensorManager mSensorManager;
	private boolean mSwitchingEffect;

	private int mSelectedEffectID;
	private FxSeekBar mPrimarySeekbar;
	private FxSeekBar mFireworkAlphaSeekbar;

	private int mState;
	private ImageContainer mImageContainer;
	private Bitmap mResizedOriginBitmap;

	private ImageView mEffectSwitch;

	private ColorMaskChooserDialog mColorMaskChooserDialog;
	private ColorMaskChooserDialog.ColorMaskChooserDialogCallback mColorMaskChooserDialogCallback;

	private SensorEventListener mSensorListener;

	/**
	 * Switches to state 6 and edit mode 1 even when no foreground was found. In that case the view
	 * gets a null mask and a null rect.
	 */
	private void applyWatershedMask() {
		Mat mask = mImageContainer.getWatershedMask();
		Rect maskRoi = mImageContainer.getWatershedMaskRect();
		mState = 6;
		mDisplayView.setEditMode(1);

		RectF rect = null;
		Bitmap maskBmp = null;
		if (mask != null && maskRoi != null) {
			// The mask can differ in size from mResizedOriginBitmap, so its ROI is scaled into
			// bitmap coordinates. Example: bitmap 1200x900 with mask 600x450 gives a scale of 2,
			// so ROI (10,20,100x50) maps to (20,40)-(220,140).
			Matrix matrix = new Matrix();
			matrix.setScale((float) mResizedOriginBitmap.getWidth() / mask.width(),
							(float) mResizedOriginBitmap.getHeight() / mask.height());

			rect = new RectF(maskRoi.x, maskRoi.y, maskRoi.x + maskRoi.width,
								maskRoi.y + maskRoi.height);
			matrix.mapRect(rect);

			maskBmp = WatershedUtility.getWatershedMaskByMat(mResizedOriginBitmap, mask);
			maskBmp = FxOpenCVUtility.blurImage(maskBmp, 7);
		} else {
			Log.w("FxEditorActivity", "applyWatershedMask no foreground target is found!");
		}

		mDisplayView.setWatershedMask(maskBmp, rect);
		updateEffectMenu(mSelectedEffectID);
	}

	private void resetWatershedMask() {
		if (mImageContainer != null) {
			mImageContainer.resetWatershed(FxUtility.copyBitmap(mResizedOriginBitmap));
		}
		// Re-enables the effect switch only while the selector is visible.
		if (mEffectSelector.isShown()) {
			enableEffectSwitch();
		}
	}

	private void switchPhotoInPhotoRotation(int direction) {
		int d = mDisplayView.getPhotoInPhotoRotateDirection();
		if (d == direction) {
			// Tapping the active axis clears the rotation (-1). It hides the seekbar only when
			// that seekbar is the rotation one (type 8).
			mDisplayView.switchPhotoInPhotoRotateDirection(-1);
			if (mSeekbarLayout.isShown() && mPrimarySeekbar.getSeekbarType() == 8) {
				hideFxSeekbar(false);
			}
		} else {
			mDisplayView.switchPhotoInPhotoRotateDirection(direction);
			showFxSeekbar(FxConstants.APPCOLOR, 8, mDisplayView.getPhotoInPhotoRotateDegree());
		}

		mPhotoInPhotoRotateX.setSelected(false);
		mPhotoInPhotoRotateY.setSelected(false);
		mPhotoInPhotoRotateZ.setSelected(false);
		// The buttons follow the direction read back from the view: 3, 4 and 5 select X, Y and Z.
		// Any other value, including -1, leaves all three unselected.
		d = mDisplayView.getPhotoInPhotoRotateDirection();
		if (d == 3) {
			mPhotoInPhotoRotateX.setSelected(true);
		} else if (d == 4) {
			mPhotoInPhotoRotateY.setSelected(true);
		} else if (d == 5) {
			mPhotoInPhotoRotateZ.setSelected(true);
		}
	}

	private void enableColorSelector() {
		if (mColorSelector.isShown()) {
			close2ndLayerMenu(10);
		} else {
			open2ndLayerMenu(10);
			mColorSelector.setVisibility(View.VISIBLE);
		}
	}

	private void updateColorIcon(ImageView iv, int color) {
		try {
			Bitmap toneColor = FxUtility.convertDrawableColor(getApplicationContext(), R.drawable.colormask, Color.TRANSPARENT, color, false, false);
			iv.setImageBitmap(toneColor);
		} catch (OutOfMemoryError e) {
			Log.e("FxEditorActivity", "[updateColorIcon] " + e);
		}
	}

	private void handleDoubleExposureBackgroundChoose(int position) {
		if (mDoubleExposureMenuType > 0) {
			// inside a background category: the first item goes back to the category list
			if (position == 0) {
				mDoubleExposureMenuType = 0;
				resetGridViews();
				initDoubleExposureGridView(mDoubleExposureMenuType, 0);
			} else {
				// Encodes the choice as category * 100 + position, e.g. category 2, item 5 gives
				// 205. This only decodes correctly while position stays below 100.
				mDoubleExposureSelectedBackground = mDoubleExposureMenuType * 100 + position;
				mDisplayView.setDoubleExposureBackground(FxConstants.BLENDING_BG_IDS[mDoubleExposureMenuType][position]);
				mDisplayView.applyDoubleExposure();
			}
		} else if (mDoubleExposureMenuType == 0) {
			// At the top level the tapped position becomes the category. Position 0 keeps the type
			// at 0 and launches an image picker instead.
			mDoubleExposureMenuType = position;
			if (mDoubleExposureMenuType == 0) {
				// the first category imports a picture chosen by the user
				boolean canStartPicker = false;
				Intent intent;
				try {
					// The picker class is looked up by name, so a missing class is handled and not
					// fatal.
					Class pickerClass = Class.forName("com.teltario.mediapicker.PickerActivity");
					intent = new Intent(this, pickerClass);
					List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					canStartPicker = list.size() > 0;
				} catch (ClassNotFoundException e) {
					intent = null;
					e.printStackTrace();
					Log.e("FxEditorActivity", "Picker ClassNotFoundException");
				}
				// Falls back to the generic ACTION_PICK, under a different request code, when the
				// picker class is missing or no activity resolves it.
				if (canStartPicker && intent != null) {
					Log.d("FxEditorActivity", "can start Picker");
					intent.putExtra("MaxLimit", 1);
					intent.putExtra("AllowMultiSelect", false);
					startActivityForResult(intent, 9527);
				} else {
					Intent pickIntent = new Intent(Intent.ACTION_PICK);
					pickIntent.setType("image/*");
					startActivityForResult(pickIntent, 9528);
				}
			} else {
				resetGridViews();
				initDoubleExposureGridView(position, mDoubleExposureSelectedBackground);
			}
		}
	}

	private void updateRainbowSelection() {
	}

	private void enableRainbowSelector() {
		if (mHorizontalGridViewLayout.isShown()) {
			close2ndLayerMenu(9);
		} else {
			open2ndLayerMenu(9);
		}
	}

	private void enableMotionBlurSelector() {
		if (mHorizontalGridViewLayout.isShown()) {
			close2ndLayerMenu(13);
		} else {
			mMotionBlurFilterButton.setSelected(true);
			initPreviewGridView(0, mMotionBlurFilterIndex);
			open2ndLayerMenu(13);
		}
	}

	private void enableBokehSelector() {
		if (mHorizontalGridViewLayout.isShown()) {
			close2ndLayerMenu(16);
		} else {
			// Fewer than two children means the bokeh scale seekbar is not below the grid yet.
			if (mHorizontalGridViewLayout.getChildCount() < 2) {
				addSeekbarBelowHorizontalGridView(FxConstants.APPCOLOR, 13, mDisplayView.getBokehScaleProgress());
			}

			mBokehMaskButton.setSelected(true);
			open2ndLayerMenu(16);
		}
	}

	private void enableLightPaintingSelector() {
		if (mHorizontalGridViewLayout.isShown()) {
			close2ndLayerMenu(18);
		} else {
			open2ndLayerMenu(18);
		}
	}

	private int[][] getLightPaintingColorArray() {
		// The painter size is 1-based and must lie within 1..LIGHTPAINTING_COLORS.length.
		int[][] array = FxConstants.LIGHTPAINTING_COLORS[mDisplayView.getLightPaintingPainterSize() - 1];
		// A null or empty row for this size falls back to the same row of the size-1 set. A fully
		// empty set falls back to the size-1 set as a whole.
		if (array != null && array.length > 0) {
			int[][] colors = new int[array.length][];
			for (int i = 0; i < array.length; i++) {
				if (array[i] != null && array[i].length > 0) {
					colors[i] = array[i];
				} else {
					colors[i] = FxConstants.LIGHTPAINTING_COLORS[0][i];
				}
			}
			return colors;
		}
		return FxConstants.LIGHTPAINTING_COLORS[0];
	}

	private void enableOldPhotoSelector() {
		if (mHorizontalGridViewLayout.isShown()) {
			close2ndLayerMenu(21);
		} else {
			open2ndLayerMenu(21);
		}
	}

	private void showColorPicker() {
		Log.d("FxEditorActivity", "[showColorPicker]");
		// Returns early so that a second dialog never opens over a visible one.
		if (mColorMaskChooserDialog != null && mColorMaskChooserDialog.isVisible()) {
			Log.w("FxEditorActivity", "[showColorPicker] ColorMaskChooserDialog is showing");
			return;
		}
		mColorMaskChooserDialog = new ColorMaskChooserDialog(getBaseContext(), mColorMaskChooserDialogCallback);

		// Reads two entries, so getFireworkColors must return at least two.
		int[] selections = mDisplayView.getFireworkColors();
		mColorMaskChooserDialog.setShowTwoColors( mColorSquareAdapter.isShowDoubleColor(), selections[0], selections[1]);
		mColorMaskChooserDialog.show(getFragmentManager(), "ColorMaskChooserDialog");
	}

	private void enableFireworkSelector(){
		if (mHorizontalGridViewLayout.isShown()) {
			close2ndLayerMenu(20);
		} else {
			open2ndLayerMenu(20);
		}
	}

	private void onFireworkSelected(int lastAlpha, int maxAlpha, boolean isDouble){
		visibleFireworkOptionPanel(true, lastAlpha, maxAlpha);
		if ( mColorSquareAdapter != null ) mColorSquareAdapter.enableShowDoubleColor(isDouble);
	}

	private void onFireworkUnSelected() {
		mDisplayView.unSelectFirework(true);
		visibleFireworkOptionPanel(false, 0, 0);
	}

	private void visibleFireworkOptionPanel(boolean visable, int lastAlpha, int maxAlpha){

		// Fewer than two children means the alpha seekbar has not been added yet, so it is created
		// only once.
		if( mColorSquareLayout.getChildCount() < 2){
			mFireworkAlphaSeekbar = addSeekbarAboveColorSquare(FxConstants.APPCOLOR, 20, lastAlpha);
		}
		if( visable ){
			if ( !mColorSquareLayout.isShown()){
				showColorSquare();
			}
			if ( mFireworkAlphaSeekbar != null){
				mFireworkAlphaSeekbar.setProgressTypeAndColor(20, FxConstants.APPCOLOR, lastAlpha, maxAlpha, 0);

				int[] colors = mDisplayView.getFireworkColors();
				// -1 in the first slot means no firework color is set, and the selection is left
				// alone.
				if( colors[0] != -1){
					int index = mColorSquareAdapter.getColorPosition(colors[0]);

					// A color not in the palette is stored as the user color. The code then
					// selects the adapter's last position.
					if(index < 0){
						mColorSquareAdapter.setUserColor(colors[0]);
						mColorSquareAdapter.setUserBottomColor(colors[1]);
						index = mColorSquareAdapter.getCount() - 1;
						mColorSquareAdapter.setSelectionIndex(index);
					} else {
						mColorSquareAdapter.setSelectionIndex(index);
					}
					mColorSquareAdapter.notifyDataSetChanged();
				}
			 } else {
				Log.e("FxEditorActivity", "mFireworkAlphaSeekbar is null");
			}

		} else {
			hideColorSquare(false);
		}
	}

	private void changeFireworkAlpha(int alpha){
		mDisplayView.changeAlpha(alpha);
	}

	private void showEffectSelector() {
		mEffectSwitch.setSelected(true);
		mEffectSelector.setVisibility(View.VISIBLE);
	}


	private void hideEffectSelector() {
		mEffectSwitch.setSelected(false);
		mEffectSelector.setVisibility(View.GONE);
		disableShakeEffect();
	}

	private void enableShakeEffect() {
		// The null check stops a second listener registration. disableShakeEffect nulls the
		// manager so that this can register again.
		if (FxConstants.UI_SETTINGS[8] && mSensorManager == null) {
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	private void disableShakeEffect() {
		// Does nothing unless shake support is enabled in UI_SETTINGS, matching enableShakeEffect.
		if (FxConstants.UI_SETTINGS[8]) {
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(mSensorListener);
			}
			mSensorManager = null;
			mSensor = null;
		}
	}

	private void onStartShake() {
		Log.d("FxEditorActivity", "[onStartShake]: " + mEffectSelector.isShown());
		if (mEffectSelector.isShown()) {
			mSwitchingEffect = true;
		}
	}

	private void onStopShake(){
		Log.d("FxEditorActivity","[onStopShake]: " + mEffectSelector.isShown());
		if (mEffectSelector.isShown()) {
			int selectedID = mSelectedEffectID;
			// pick a random effect other than the current one
			while (selectedID == mSelectedEffectID) {
				int count = mEffectAdapter.getCount();
				Random rand = new Random();
				int index = rand.nextInt(count);
				selectedID = (Integer) mEffectAdapter.getItem(index);
				if (selectedID != mSelectedEffectID) {
					scrollGridView(mEffectGridView, index);
					Log.d("FxEditorActivity","[onStopShake] select: " + FxEffectConst.sEffectsIDToName.get(Integer.valueOf(selectedID)));
					mSwitchingEffect = false;
					onEffectClicked(selectedID, index);
					break;
				}
			}
		}
	}

	private void initEffectGridView() {
		TypedArray titleArray = getResources().obtainTypedArray(R.array.effect_titles);
		TypedArray iconArray = getResources().obtainTypedArray(R.array.effect_icons);
		ArrayList<Integer> effectIds = new ArrayList<Integer>();
		ArrayList<Drawable> icons = new ArrayList<Drawable>();
		ArrayList<Boolean> isNew = new ArrayList<Boolean>();
		// Titles and icons are parallel arrays read by the same index. Disabled ids are skipped in
		// every list, so the lists stay aligned.
		for (int index = 0; index < titleArray.length(); index++) {
			int effectID = titleArray.getResourceId(index, 0);
			int iconID = iconArray.getResourceId(index, 0);
			if (!FxEffectConst.DISABLE_EFFECTSID.contains(effectID)) {
				effectIds.add(effectID);
				icons.add(getResources().getDrawable(iconID));
				isNew.add(FxEffectConst.isEffectNew(effectID, mSharedPreferences));
			}
		}
		// TypedArrays have to be recycled once read.
		titleArray.recycle();
		iconArray.recycle();

		// Stays -1 when the current effect is disabled and so missing from the grid.
		int selected = -1;
		if (effectIds.contains(mSelectedEffectID)) {
			selected = effectIds.indexOf(mSelectedEffectID);
		}

		mEffectAdapter = new EffectAdapter(this, selected, effectIds, icons, isNew, (int) getResources().getDimension(R.dimen.effect_iconW));
		initGridViewLayout(mEffectGridView, mEffectAdapter.getCount(), (int) getResources().getDimension(R.dimen.effect_iconW), (int) getResources().getDimension(R.dimen.effect_icon_margin));

		mEffectGridView.setAdapter(mEffectAdapter);
		mEffectGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	private void initColorGridView() {
		mColors = getResources().getIntArray(R.array.colors);
		initGridViewLayout(mColorGridView, mColors.length, (int) getResources().getDimension(R.dimen.effect_iconW), 0);
		mColorAdapter = new ImageAdapter(this, mSelectedEffectID, mColors, 0);
		mColorGridView.setAdapter(mColorAdapter);
	}

	private void initPreviewGridView(int previewMode, int selectedIndex) {
		// Only controllers that ask for previews rebuild the grid. Otherwise the grid is left as
		// it is.
		if (mDisplayView.getController() instanceof CommonController2 && ((CommonController2) mDisplayView.getController()).isNeedPreview()) {
			resetGridViews();
			mDisplayView.setPreviewMode(previewMode);
			int length = mDisplayView.getPreviewLength();
			mGridViewAdapter = new PreviewAdapter(this, (CommonController2) mDisplayView.getController(), mSelectedEffectID, selectedIndex, length);
			initGridViewLayout(mGridView, length, (int) getResources().getDimension(R.dimen.effect_iconW), 0);
			mGridView.setAdapter(mGridViewAdapter);
		}
	}

	private void initColorSquareGridView(int effect) {

		if ( effect == FxEffectConst.EFFECT_LIGHTPAINTING )
			mColorSquareAdapter = new ColorSquareAdapter(this, mSelectedEffectID, 0, getLightPaintingColorArray(), true);
		else if ( effect == FxEffectConst.EFFECT_FIREWORK )
			mColorSquareAdapter = new ColorSquareAdapter(this, mSelectedEffectID, 0, R.array.colors_firework_top, R.array.colors_firework_bottom, true);
		else {
			// Only light painting and firework use color squares. Any other effect clears the
			// adapter.
			mColorSquareAdapter = null;
			mColorSquareGridView.setAdapter(null);
			return;
		}

		int colorLength = mColorSquareAdapter.getCount();

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mColorSquareGridView
						.getLayoutParams();

		// spread the squares evenly over the screen width
		final float previewW = getResources().getDimension(R.dimen.colorsquare_frame_width);
		// Spaces the squares evenly, with equal margins at both ends. Example: width 1080 with 6
		// squares of 120 gives (1080-720)/7 = 51. The gap goes negative if the squares are wider
		// than the screen.
		int gap = (int) ((mScreenWidth - (colorLength * previewW)) / (colorLength + 1));
		mColorSquareGridView.setStretchMode(GridView.NO_STRETCH);
		mColorSquareGridView.setColumnWidth((int) previewW);
		mColorSquareGridView.setHorizontalSpacing(gap);
		mColorSquareGridView.setNumColumns(colorLength);
		params.leftMargin = gap;
		params.rightMargin = gap;

		mColorSquareGridView.setLayoutParams(params);
		mColorSquareGridView.setAdapter(mColorSquareAdapter);
	}

	private void refreshPreview() {
		if (mGridViewAdapter != null) {
			mGridViewAdapter.notifyDataSetChanged();
			mGridView.invalidate();
		}
	}

	private void initGridView(int effect) {

		if ((effect == FxEffectConst.EFFECT_STEAM)
						|| (effect == FxEffectConst.EFFECT_LENS_FLARE)
						|| (effect == FxEffectConst.EFFECT_RAINBOW)
						|| (effect == FxEffectConst.EFFECT_OUTOFBOUND)
						|| (effect == FxEffectConst.EFFECT_BOKEH)
						|| (effect == FxEffectConst.EFFECT_LIGHTPAINTING)
						|| (effect == FxEffectConst.EFFECT_FIREWORK)
						|| (effect == FxEffectConst.EFFECT_OLDPHOTO)) {
			// Other effects leave the grid untouched. initAdapter may leave the adapter null,
			// which is why it is checked before use.
			int length = initAdapter(effect);

			initGridViewLayout(mGridView, length, (int) getResources().getDimension(R.dimen.effect_iconW), 0);
			if (mGridViewAdapter != null) {
				mGridView.setAdapter(mGridViewAdapter);
			}
		}
	}

	// selected item is encoded as menuType * 100 + index in that menu
	private void initDoubleExposureGridView(int menuType, int item) {
		if (mSelectedEffectID == FxEffectConst.EFFECT_DOUBLE_EXPOSURE) {
			int selectedIndex = -1;
			int[] imageIds;
			if (menuType > 0) {
				if (item / 100 == menuType) {
					selectedIndex = item % 100;
				}
				imageIds = FxConstants.BLENDING_BG_IDS[menuType];
				mGridViewAdapter = new ThumbnailAdapter(this, mSelectedEffectID, imageIds, selectedIndex);
			} else {
				imageIds = new int[FxConstants.BLENDING_BG_IDS.length];
				for(int i = 0; i < FxConstants.BLENDING_BG_IDS.length; i++) {
					imageIds[i] = FxConstants.BLENDING_BG_IDS[i][0];
				}
				mGridViewAdapter = new ThumbnailAdapter(this, mSelectedEffectID, imageIds, -1);
			}

			initGridViewLayout(mGridView, imageIds.length, (int) getResources().getDimension(R.dimen.effect_iconW), 0);
			mGridView.setAdapter(mGridViewAdapter);
		}
	}
}
