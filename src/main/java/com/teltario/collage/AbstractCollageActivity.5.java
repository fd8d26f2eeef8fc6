/*
 * Drives a collage editing screen. It captures a view into a bitmap, writes it with EXIF tags to a
 * uniquely named file, registers that file in the media store and opens the share screen. Toolbar
 * clicks open the template panel or launch text and sticker pickers under fixed request codes.
 * Floating text and sticker views are tracked in mFloatingViewInfoList by view id, and the
 * selected one is found by scanning that list against live views. Alpha and shadow changes are
 * applied recursively to a view's reflections. Color picking reads mColorPaletteBmp, so
 * measureImageSize must run before getPixelColor.
 */
package com.teltario.collage;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.teltario.collage.GoogleAnalytics.AsusTracker;
import com.teltario.collage.floatingview.BackgroundAdapter;
import com.teltario.collage.floatingview.ColorAdapter;
import com.teltario.collage.floatingview.EditActivity;
import com.teltario.collage.floatingview.FloatingView;
import com.teltario.collage.floatingview.FloatingViewUtils;
import com.teltario.collage.floatingview.FontAdapter;
import com.teltario.collage.floatingview.HorizontalTextView;
import com.teltario.collage.popmenu.ui.PopMenu;
import com.teltario.collage.stickerpicker.StickerPickerActivity;
import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.FloatingViewBuilder;
import com.teltario.collage.util.MessageHandler;
import com.teltario.collage.util.TypefaceUtil;
import com.teltario.collage.util.Utils;
import com.teltario.utility.exif.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for collage edit screens that handles toolbar clicks and holds the floating-view
 * state shared by the text, color, background and alpha controls.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractCollageActivity extends FragmentActivity implements
		View.OnClickListener, TemplatesContainerLayout.OnClickTemplateListener, MessageHandler, FloatingViewBuilder {
	
	/**
	 * The template button does nothing while this is null.
	 */
	protected String[] mReturnIds = null;
	private FloatingViewUtils mFloatingViewUtils = null;
	/**
	 * Sent to the share screen as INTENT_EXTRA_IMAGE_RATIO.
	 */
	private String mRatioType = "collage_1_1";
	protected int mCurrentPagerState = 1;
	/**
	 * Becomes true only after a save has reached the media store insert and launched the share
	 * screen.
	 */
	protected boolean isSaved = false;
	protected ImageView mColorPalette;
	protected ImageView mChooseIcon;
	protected GridView list_font;
	protected GridView list_color;
	protected GridView list_background;
	protected LinearLayout text_font_layout;
	protected LinearLayout text_textcolor_layout;
	protected LinearLayout text_shadow_layout;
	protected LinearLayout text_align_layout;
	protected LinearLayout text_textbackground_layout;
	protected FontAdapter mFontAdapter;
	protected ColorAdapter mColorAdapter;
	protected BackgroundAdapter mBackgroundAdapter;
	public LinearLayout mFunctionMenuLayout;
	public LinearLayout mTextFunctionMenuLayout;
	public LinearLayout mTextLayout;
	private FrameLayout mImageBackgroundLayout;
	protected TemplatesContainerLayout mTemplatesContainerLayout;
	/**
	 * Sent to the share screen as INTENT_EXTRA_IMAGE_FROM.
	 */
	private boolean mFromGallery = false;

	/**
	 * Window-coordinate box of the palette's content area, allocated on first use by
	 * initImagePosition.
	 */
	Rect colorPatetteBound = null;

	/**
	 * Snapshot of the palette image that getPixelColor samples; it stays null until
	 * measureImageSize runs.
	 */
	private Bitmap mColorPaletteBmp;
	/**
	 * One info entry per floating view, matched to live views by id; every lookup below is a
	 * linear scan.
	 */
	private ArrayList<CollageFloatingViewInfo> mFloatingViewInfoList = new ArrayList<CollageFloatingViewInfo>();

	/**
	 * Returns the saved file path, or null when free space is short or compression fails. A
	 * positive percentage uses the scaled cache; otherwise the view's own drawing cache is enabled
	 * for the capture.
	 */
	public String saveToLocal(View beCapturedView, String fileName,
			File savePath, int percentage, String fileType,
			Bitmap.CompressFormat compressFormat,List<String> tags) {
		Bitmap bitmap = null;
		// for FileOutputStream
		FileOutputStream fos = null;
		OutputStream os = null;
		boolean compressSuccessfully = false;

		try {
			if (percentage > 0) {
				bitmap = getScaledDrawingCache(percentage);
			} else {
				beCapturedView.setDrawingCacheEnabled(true);
				bitmap = beCapturedView.getDrawingCache();
			}
			
			// Keeps 1 MiB spare and compares against the uncompressed size. Example: with 5 MiB
			// free, the limit is 4,194,304 bytes, so a 1080x1080 ARGB bitmap (4,665,600 bytes) is
			// rejected.
			long availableSpaceBytes = Utils.getAvailableSpace()-1024*1024;
			int byteCount = bitmap.getByteCount();
			if(byteCount>availableSpaceBytes){
				// The drawing cache was switched on here only in the unscaled branch, so only that
				// branch turns it back off.
				if(percentage<=0){
					beCapturedView.setDrawingCacheEnabled(false);
				}
				bitmap.recycle();
				return null;
			}
			
			String savePathed = savePath + "/" + fileName + fileType;
			File file = new File(savePathed);
			if (!savePath.exists()) {
				savePath.mkdirs();
			}
			// Picks the first free name. If "collage.jpg" exists, it tries "collage(2).jpg", then
			// "collage(3).jpg", and so on.
			int number = 2;
			while (file.exists()) {
				savePathed = savePath + "/" + fileName + "(" + number
						+ ")" + fileType;

				file = new File(savePathed);
				number++;
			}
			
			ExifInterface mExifInterface;
			// The size is read now because the bitmap is recycled in the finally block below,
			// before the media store values are built.
			int mImageWidth = bitmap.getWidth();
			int mImageHeight = bitmap.getHeight();
			try {
				fos = new FileOutputStream(savePathed);
				if(bitmap!=null){
					mExifInterface = new ExifInterface();
					setZenCircleTags(tags,mExifInterface);
					// The EXIF writer wraps the file stream, so the tags set just above are
					// written ahead of the quality-100 image data.
					os = mExifInterface.getExifWriterStream(fos);
					compressSuccessfully = bitmap.compress(compressFormat, 100, os);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close(); // do not forget to close the stream
					}
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				bitmap.recycle();
			}

			if (percentage <= 0) {
				beCapturedView.setDrawingCacheEnabled(false);
			}
			
			// After a failed compression, no media store entry is made and the share screen is not
			// opened.
			if(!compressSuccessfully){
				return null;
			}
			
			// Any format other than PNG is labelled image/jpeg.
			String mimeType = compressFormat == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg";
			// write information to the media database
			long mImageTime = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			// DATE_TAKEN is stored in milliseconds, while DATE_ADDED and DATE_MODIFIED are in
			// seconds. Example: 12,345,678 ms becomes 12,345 s.
			long dateSeconds = mImageTime / 1000;
			ContentResolver resolver = getContentResolver();

			values.put(MediaStore.Images.ImageColumns.DATA, savePathed);
			values.put(MediaStore.Images.ImageColumns.TITLE, fileName);
			values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, mImageTime);
			values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateSeconds);
			values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateSeconds);
			values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
			values.put(MediaStore.Images.ImageColumns.WIDTH, mImageWidth);
			values.put(MediaStore.Images.ImageColumns.HEIGHT, mImageHeight);
			resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
			// The re-edit state is saved only after the file is written and registered.
			saveForReEdit();
			Intent intent = new Intent();
			intent.setClass(this.getApplicationContext(),ShareActivity.class);
			intent.putExtra("INTENT_EXTRA_IMAGE_PATH",savePathed);
			intent.putExtra("INTENT_EXTRA_IMAGE_RATIO",mRatioType);
			String shareMimeType = mimeType;
			intent.putExtra("INTENT_EXTRA_IMAGE_MIMETYPE",shareMimeType);
			intent.putExtra("INTENT_EXTRA_IMAGE_FROM",mFromGallery);
			// Result code 6 identifies the share screen. isSaved is set after the launch.
			startActivityForResult(intent,6);
			isSaved = true;
			return savePathed;
			
		} catch (Throwable localThrowable) {
			throw rethrow$(localThrowable);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.templateButton:
			if (mReturnIds != null) {
				PopMenu.dismissPopWindow();
				mCurrentPagerState = 1;
				// The button's selected state acts as a toggle. If it is already selected, all
				// panels are hidden; otherwise the template list is scrolled to its position and
				// only the first panel is shown.
				if (v.isSelected()) {
					setSelectButton(false, false, false);
					setLayoutState(View.GONE, View.GONE, View.GONE);
				} else {
					setCurrentScrollPosition(mTemplatesContainerLayout);
					setSelectButton(true, false, false);
					setLayoutState(View.VISIBLE, View.GONE, View.GONE);
				}
			}
			break;

		case R.id.textButton:
			AsusTracker.sendEvents(getApplicationContext(),"Edit Page Button", "Action Select", "Text Function", null);
			// The utils object is created before the picker opens, so it exists when the picker's
			// result is handled.
			initFloatingViewUtils();
			addTextIntent();
			break;

		case R.id.stickerButton:
			AsusTracker.sendEvents(getApplicationContext(),"Edit Page Button", "Action Select", "Sticker Function", null);
			initFloatingViewUtils();
			addStickerIntent();
			break;

		default:
			break;
		}
	}

	/**
	 * Starts EditActivity with an empty "before" string under request code 4.
	 */
	private void addTextIntent() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("before", "");
		intent.putExtras(bundle);
		intent.setClass(this, EditActivity.class);
		startActivityForResult(intent, 4);
	}

	private void addStickerIntent() {
		Intent intent = new Intent();
		intent.setClass(this, StickerPickerActivity.class);
		// Request code 3 marks a sticker result.
		startActivityForResult(intent, 3);
	}
	
	/**
	 * With true, it switches to the text menu only if the text layout isn't already visible. If no
	 * style tab is selected, it simulates a font-button click so that one tab is open. With false,
	 * it restores the main menu and clears every panel and selection.
	 */
	public void switchTextStyleLayout(boolean isText) {
		if (isText) {
			if (mTextLayout.getVisibility()!=View.VISIBLE) {
				mFunctionMenuLayout.setVisibility(View.GONE);
				mTextFunctionMenuLayout.setVisibility(View.VISIBLE);
				setLayoutState(View.GONE, View.VISIBLE, View.GONE);
				if (!isTextStyleBtnSelected()) {
					text_style_OCL.onClick(findViewById(R.id.fontButton));
				}
			}
		} else {
			mFunctionMenuLayout.setVisibility(View.VISIBLE);
			mTextFunctionMenuLayout.setVisibility(View.GONE);
			setLayoutState(View.GONE, View.GONE, View.GONE);
			setSelectButton(false, false, false);
		}
	}
	
	/**
	 * Returns true if any of the five text-style buttons is selected.
	 */
	private boolean isTextStyleBtnSelected() {
		View v = findViewById(R.id.fontButton);
		if (!v.isSelected() && !findViewById(R.id.textcolorButton).isSelected()
				&& !findViewById(R.id.shadowButton).isSelected()
				&& !findViewById(R.id.alignButton).isSelected()
				&& !findViewById(R.id.textbackgroundButton).isSelected()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Builds parallel typeface and name lists: DEFAULT and DEFAULT_BOLD first, then each file
	 * under assets/fonts. A name is added only when the file name contains .ttf or .otf. The index
	 * comes from the lowercased name but the cut is made on the original, so "Lobster.TTF" gives
	 * "Lobster".
	 */
	private void initFontList() {
		List<Typeface> item = new ArrayList<Typeface>();
		List<String> nameList = new ArrayList<String>();
			try {
				String[] fontList = getResources().getAssets().list("fonts");
				item.add(Typeface.DEFAULT);
				nameList.add("DEFAULT");
				item.add(Typeface.DEFAULT_BOLD);
				nameList.add("DEFAULT_BOLD");
				for (String element : fontList) {
					item.add(TypefaceUtil.get(this, "fonts/" + element));
					if(element.toLowerCase().contains(".ttf")){
						nameList.add(element.substring(0, element.toLowerCase().indexOf(".ttf")));
					}else if(element.toLowerCase().contains(".otf")){
						nameList.add(element.substring(0, element.toLowerCase().indexOf(".otf")));
					}
					
				}
			
			} catch (IOException e) {
				e.printStackTrace();
			}
		mFontAdapter = FontAdapter.getInstance(this, item, nameList);
		list_font.setAdapter(mFontAdapter);

	}

	private void initColorList() {
		int[] colorId = getResources().getIntArray(R.array.text_color_list);
		List<Integer> text_color_list = new ArrayList<Integer>();
		for (int element : colorId) {
			text_color_list.add(element);
		}
		mColorAdapter = new ColorAdapter(this, text_color_list);
		list_color.setAdapter(mColorAdapter);

	}

	/**
	 * Type 1 reads color values from text_color_list, and type 2 reads resource ids from
	 * text_background_pic. Both lists start with a 0 entry at position 0, ahead of the resource
	 * values.
	 */
	private void initBackgroundList(int type) {

		int resId = 0;
		switch (type) {
		case 1:
			resId = R.array.text_color_list;
			break;
		case 2:
			resId = R.array.text_background_pic;
			break;
		default:
			break;
		}

		List<Integer> text_background_list = new ArrayList<Integer>();
		text_background_list.add(0);
		TypedArray backgroundArray = getResources().obtainTypedArray(resId);
		try {
			for (int i = 0; i < backgroundArray.length(); i++) {
				if (type == 1) {
					text_background_list.add(backgroundArray.getColor(i, 0));
				} else {
					text_background_list.add(backgroundArray.getResourceId(i, 0));
				}

			}
		} finally {
			// The TypedArray is recycled even if reading an entry throws.
			backgroundArray.recycle();
		}

		// One adapter is kept and refilled with setData when the type changes, rather than
		// replaced.
		if (mBackgroundAdapter == null) {
			mBackgroundAdapter = new BackgroundAdapter(this,
					text_background_list, type);
		} else {
			mBackgroundAdapter.setData(text_background_list, type);
		}

		list_background.setAdapter(mBackgroundAdapter);
		mBackgroundAdapter.notifyDataSetChanged();
	}

	private void setTextStyleLayoutVisibility(int font, int textcolor,
			int shadow, int align, int textbackground) {
		text_font_layout.setVisibility(font);
		text_textcolor_layout.setVisibility(textcolor);
		text_shadow_layout.setVisibility(shadow);
		text_align_layout.setVisibility(align);
		text_textbackground_layout.setVisibility(textbackground);
	}
	
	protected void setTextFunctionMenuSelectState(boolean fontState,
			boolean textcolorState, boolean shadowState, boolean alignState,
			boolean textbackgroundState) {
		((Button) findViewById(R.id.fontButton)).setSelected(fontState);
		((Button) findViewById(R.id.textcolorButton))
				.setSelected(textcolorState);
		((Button) findViewById(R.id.shadowButton)).setSelected(shadowState);
		((Button) findViewById(R.id.alignButton)).setSelected(alignState);
		((Button) findViewById(R.id.textbackgroundButton))
				.setSelected(textbackgroundState);
	}
	public FontAdapter getFontAdapter() {
		return mFontAdapter != null ? mFontAdapter : null;
	}

	public GridView getFontListView() {
		return list_font != null ? list_font : null;
	}
	
	public ColorAdapter getColorAdapter() {
		return mColorAdapter != null ? mColorAdapter : null;
	}
	

	public GridView getColorGridView() {
		return list_color != null ? list_color : null;
	}
	
	public Button getColorBtn(){
		return (Button) findViewById(R.id.color);
	}

	/**
	 * The order is fixed: index 0 is text alpha, index 1 is text-background alpha, and index 2 is
	 * the alpha_seekbar_view bar.
	 */
	public SeekBar[] getAlphaSeekBar() {
		SeekBar[] mSeekBar = new SeekBar[3];
		mSeekBar[0] = (SeekBar) findViewById(R.id.seekbar_text_alpha);
		mSeekBar[1] = (SeekBar) findViewById(R.id.seekbar_textbackground_alpha);
		mSeekBar[2] = (SeekBar) findViewById(R.id.alpha_seekbar_view);
		return mSeekBar;
	}

	public SeekBar getShadowSeekBar() {
		SeekBar mSeekBar = (SeekBar) findViewById(R.id.seekbar_shadow);
		return mSeekBar;
	}
	
	public Button getCloseShadowButton(){
		return (Button) findViewById(R.id.closeShadowButton);
	}
	
	public BackgroundAdapter getBackgroundAdapter() {
		
		return mBackgroundAdapter != null ? mBackgroundAdapter : null;
	}
	
	public GridView getBackgroundGridView() {
		
		return list_background != null ? list_background : null;
	}

	/**
	 * Type 1 sets the text view's alpha, scaled from 0–100 to 0–1: an alpha of 40 gives 0.4f,
	 * stored in getAlphas()[0]. Type 2 passes the value unscaled to the background drawable (40 of
	 * 255) and stores it raw. Type 3 scales it like type 1 but applies it to the background view.
	 * The same change then recurses into each reflection that has a live view.
	 */
	private void setAlphaForFloating(CollageFloatingViewInfo info,
			FloatingView fv, int alpha,int type) {
		if (info != null && fv != null) {

			View view = null;
			switch (type) {

			case 1:
				view = fv.getTextView();
				if (view != null) {
					view.setAlpha(alpha / 100f);
					fv.getAlphas()[0] = alpha / 100f;
				}
				break;
			case 2:
				view = fv.getBackgroundView();
				if (view != null) {
					view.getBackground().setAlpha(alpha);
					fv.getAlphas()[1] = alpha;
				}
				break;
			case 3:
				view = fv.getBackgroundView();
				if (view != null) {
					view.setAlpha(alpha / 100f);
					fv.getAlphas()[2] = alpha / 100f;
				}

				break;
			}
			CollageFloatingViewInfo[] reflections = info.getReflections();
			if (reflections != null) {
				for (CollageFloatingViewInfo reflection : reflections) {
					fv = (FloatingView) findViewById(reflection.getId());
					if (fv != null) {
						setAlphaForFloating(reflection, fv, alpha,type);
					}
				}

			}
		}
	}

	/**
	 * Applies the change only to the first selected floating view in list order, then stops. It
	 * returns at once on an empty list.
	 */
	private void setIndicator(int alpha,int type) {
		if (mFloatingViewInfoList == null||mFloatingViewInfoList.isEmpty()) {
			return;
		}
		for (int i = 0; i < mFloatingViewInfoList.size(); i++) {
			FloatingView tempfv = (FloatingView) findViewById(mFloatingViewInfoList
					.get(i).getId());
			if (tempfv != null && tempfv.isSelected()) {
				CollageFloatingViewInfo info = mFloatingViewInfoList.get(i);
				setAlphaForFloating(info, tempfv, alpha,type);
				return;
			}
		}
	}
	
	/**
	 * Zeroes the radius and offsets, records the cleared shadow through the utils, and then writes
	 * the text state back into the info list at the view's index.
	 */
	private void closeTextShadow(){
		FloatingView fv = getCurrentSelectedFloatingView();
		if (fv != null) {

			HorizontalTextView tv = fv.getTextView();
			if (tv != null) {
				tv.setShadow(0.0f, 0.0f, 0.0f, Color.BLACK);
				getFloatingViewUtils().setCurrentShadow(getFloatingViewRootLayout(), getCurrentSelectedFloatingView().getId());
			}
			FloatingViewUtils.saveTextInfo(fv, getFloatingViewInfoList(),
					getFloatingViewInfoListIndexById(fv.getId()));

		}
	}
	
	/**
	 * Maps progress around 10 to a shadow with radius 4, dx = progress − 10 and dy = |progress −
	 * 10|. Example: 4 gives (−6, 6), 15 gives (5, 5), and 10 gives no offset. The current shadow
	 * color is kept, and reflections receive the same progress.
	 */
	private void setTextShadow(CollageFloatingViewInfo info, FloatingView fv,
			int progress) {
		if (info != null && fv != null) {

			HorizontalTextView tv = fv.getTextView();
			if (tv != null) {
				float radius = 4.0f;
				float dx = progress - 10.0f;
				int offset = progress - 10;
				float dy = Math.abs(offset);
				tv.setShadow(radius, dx, dy, tv.getShadowColor());
				tv.postInvalidate();
			}
			CollageFloatingViewInfo[] reflections = info.getReflections();
			if (reflections != null) {
				for (CollageFloatingViewInfo reflection : reflections) {
					fv = (FloatingView) findViewById(reflection.getId());
					if (fv != null) {
						setTextShadow(reflection, fv, progress);
					}
				}
			}
		}
	}
	
	/**
	 * Copies the palette's drawing cache into mColorPaletteBmp before turning the cache off again.
	 * It runs only while the cache is off.
	 */
	private void measureImageSize() {

		if (mColorPalette != null && !mColorPalette.isDrawingCacheEnabled()) {
			mColorPalette.setDrawingCacheEnabled(true);
			mColorPaletteBmp = Bitmap.createBitmap(mColorPalette
					.getDrawingCache());
			mColorPalette.setDrawingCacheEnabled(false);
		}

	}
	/**
	 * The left padding is used for all four sides. Example: a palette at (100, 200), 300x300 with
	 * padding 10, gives the box (110, 210, 390, 490).
	 */
	private void initImagePosition() {
		if (mColorPalette != null) {
			int[] xy = new int[2];
			mColorPalette.getLocationInWindow(xy);
			int padding = mColorPalette.getPaddingLeft();
			int left = xy[0] + padding;
			int top = xy[1] + padding;
			int right = xy[0] + mColorPalette.getWidth() - padding;
			int bottom = xy[1] + mColorPalette.getHeight() - padding;
			if (colorPatetteBound == null) {
				colorPatetteBound = new Rect();
			}
			colorPatetteBound.set(left, top, right, bottom);
		}
	}
	
	/**
	 * Coordinates are truncated and treated as positions in the palette bitmap. Coordinates
	 * outside it return 0, because only IllegalArgumentException is caught. mColorPaletteBmp must
	 * already be set by measureImageSize.
	 */
	private int getPixelColor( float touchedX, float touchedY) {
		int int_touchedX_bitmap = (int) touchedX;
		int int_touchedY_bitmap = (int) touchedY;
		int mPixelColor = 0;
		try {
			mPixelColor = mColorPaletteBmp.getPixel(int_touchedX_bitmap, int_touchedY_bitmap);
		}catch (java.lang.IllegalArgumentException e) {
			Log.v("zxc","Exception at  y must be < bitmap.height()");
		}
		return mPixelColor;
	}
	
	/**
	 * Colors the text of whichever floating view in the info list is currently selected, if there
	 * is one.
	 */
	private void updateTextColor(int mColorPixel) {
		FloatingView fv = getCurrentSelectedFloatingView(getFloatingViewInfoList());
		if (fv != null) {
			fv.getTextView().setTextColor(mColorPixel);
		}
	}

	private void updateButtonColor(int mColorPixel) {
	}

	/**
	 * Moves the picker icon by translation, relative to its layout position.
	 */
	private void updateChooseIconPosition(float touchedX, float touchedY ) {
		mChooseIcon.setTranslationX(touchedX);
		mChooseIcon.setTranslationY(touchedY);
	}
	
	private void initFloatingViewUtils() {
		if (mFloatingViewUtils == null) {
			mFloatingViewUtils = new FloatingViewUtils(this);
		}
	}
	
	/**
	 * Creates the utils on first use, so the value it returns is never null.
	 */
	public FloatingViewUtils getFloatingViewUtils() {
		initFloatingViewUtils();
		return mFloatingViewUtils;
	}

	public FrameLayout getFloatingViewRootLayout() {
		return mImageBackgroundLayout != null ? mImageBackgroundLayout : null;
	}

	public ArrayList<CollageFloatingViewInfo> getFloatingViewInfoList() {
		return mFloatingViewInfoList != null ? mFloatingViewInfoList : null;
	}

	/**
	 * Returns the index of the first entry with a matching id, or −1 when the list is empty or has
	 * no match.
	 */
	public int getFloatingViewInfoListIndexById(int id){
		ArrayList<CollageFloatingViewInfo> list = getFloatingViewInfoList();
		if (list == null || list.isEmpty()) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++){
			CollageFloatingViewInfo info = list.get(i);
			if(info.getId()==id){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Works like the index lookup but returns the entry itself, or null.
	 */
	public CollageFloatingViewInfo getFloatingViewInfoById(int id){
		ArrayList<CollageFloatingViewInfo> list = getFloatingViewInfoList();
		if (list == null || list.isEmpty()) {
			return null;
		}
		for (int i = 0; i < list.size(); i++){
			CollageFloatingViewInfo info = list.get(i);
			if(info.getId()==id){
				return info;
			}
		}
		return null;		
	}
	
	/**
	 * Returns the first index whose view exists and is selected; entries whose view is missing are
	 * skipped, and −1 means none is selected.
	 */
	private int getCurrentSelectedFloatingViewIndex(ArrayList<CollageFloatingViewInfo> list) {
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				View view = findViewById(list.get((i)).getId());
				if (view != null &&view.isSelected()) {
					return i;
				}
			}
		}
		return -1;
	}
}
