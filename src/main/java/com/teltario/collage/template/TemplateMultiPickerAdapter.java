/*
 * Builds the cells of a template picker grid and loads their thumbnails off the UI thread.
 * resume() fills several parallel lists, one entry per grid cell, from festival template infos or
 * from per-photo-count JSON template files. In festival mode it pads groups with empty filler
 * cells so each group starts a new row. getView() reads those lists by position and uses a
 * bit-packed layout case to pick the label and bottom padding. Thumbnails are decoded by
 * AsyncImageLoder tasks, which each view finds again through the BitmapLoader placeholder
 * drawable, and are shared across adapters through one static LruCache; resume() must run before
 * the grid asks for views, and destroy() cancels outstanding loads.
 */
package com.teltario.collage.template;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.collage.R;
import com.teltario.collage.util.PhotoEffectUtils;
import com.teltario.collage.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateMultiPickerAdapter extends BaseAdapter {

	/**
	 * Layout cases pack two fields: the low two bits pick the label mode (1 shows text, 2 keeps an
	 * empty label strip, 3 hides it) and bit 0x4 requests bottom padding, so a value of 6 means an
	 * empty label strip plus padding.
	 */
	private static final int CASE_SET_LABEL_MASK = 0x3; // 0000 0000 0000 0000 0000 0000 0000 0011
	private static final int CASE_SET_BOTTOM_PADDING_MASK = 0x4; // 0000 0000 0000 0000 0000 0000 0000 0100
	private static final int CASE_SET_LABEL_TEXT = 0x1; // 0000 0000 0000 0000 0000 0000 0000 0001
	private static final int CASE_SET_LABEL_BG = 0x2; // 0000 0000 0000 0000 0000 0000 0000 0010
	private static final int CASE_SET_LABEL_GONE = 0x3; // 0000 0000 0000 0000 0000 0000 0000 0011
	private static final int CASE_SET_BOTTOM_PADDING = 0x4; // 0000 0000 0000 0000 0000 0000 0000 0100

	/**
	 * Lower and upper cache sizes in kilobytes per grid column; with 3 columns the cache stays
	 * between 12000 and 18000 KB.
	 */
	private static final int CACHESIZE_LOWER_BOUND = 4000;
	private static final int CACHESIZE_HIGHER_BOUND = 6000;

	/**
	 * Static, so every adapter instance shares this one cache, and its size is fixed by whichever
	 * instance creates it first; keys are thumbnail paths.
	 */
	public static LruCache<String, Bitmap> sMemoryCache;

	/**
	 * Clears the shared cache; each removed bitmap passes through entryRemoved and is recycled.
	 */
	public static void evictAll() {
		if (sMemoryCache != null) {
			sMemoryCache.evictAll();
		}
	}

	// type indicators
	public boolean mIsFx = false;

	// objects for asyncTask management
	private Object mObject = new Object();
	/**
	 * Started loader tasks, guarded by mObject; tasks remove themselves in onPostExecute and
	 * destroy() cancels the rest.
	 */
	private ArrayList<AsyncTask<Integer, Void, Bitmap>> mTaskPool = new ArrayList<AsyncTask<Integer, Void, Bitmap>>();
	private int mNumOfColumn;
	private Context mContext;

	// template contents
	public ArrayList<Integer> mTemplateImageCount = new ArrayList<Integer>();
	/**
	 * Parallel per-cell lists indexed by grid position; getView reads them all with the same
	 * position, so resume() appends to them together. Filler cells hold an empty path.
	 */
	public ArrayList<String> mImagePath = new ArrayList<String>();
	public ArrayList<String> mTemplateFX = new ArrayList<String>();
	public ArrayList<String> mTemplateFestival = new ArrayList<String>();
	/**
	 * Per-cell bit-packed layout case built from the CASE_SET constants.
	 */
	public ArrayList<Integer> mTemplateLayoutCase = new ArrayList<Integer>();

	// fx related contents
	public ArrayList<Integer> mFXTemplateIndexWithoutFestivals = new ArrayList<Integer>();

	// magazine related contents
	public SparseIntArray mImageCountToFestivalTemplateCount = new SparseIntArray();
	/**
	 * Maps a grid position to the image count used for that cell's label.
	 */
	public SparseArray<Object> mIndexToKindSparseArray = new SparseArray<Object>();

	public boolean mIsFestival = false;
	public boolean mIsBirthday = false;

	/**
	 * The column count comes from a resource and also sizes the shared cache on first use; the
	 * lists stay empty until resume() runs.
	 */
	public TemplateMultiPickerAdapter(Context context, boolean isFx, boolean isFestival, boolean isBirthday) {
		mNumOfColumn = context.getResources().getInteger(R.integer.magazine_picker_grid_column);

		initMemoryCache(context.getResources().getDisplayMetrics(), mNumOfColumn);

		mContext = context;
		mIsFx = isFx;
		mIsFestival = isFestival;
		mIsBirthday = isBirthday;
	}

	/**
	 * Creates the cache only once. Its size is an eighth of the VM heap in KB, clamped into the
	 * per-column bounds: with 3 columns and a 256 MB heap, 32768 KB is cut to 18000; with a 64 MB
	 * heap, 8192 KB is raised to 12000.
	 */
	private static void initMemoryCache(DisplayMetrics displayMetrics, int columnOfRow) {
		if (sMemoryCache == null) {
			// get the max available VM memory, exceeding this amount will
			// throw an
			// OutOfMemory exception. Stored in kilobytes as LruCache takes an
			// int in its constructor.
			// Use 1/8th of the available memory for this memory cache.
			final int cacheSize = Math.min(CACHESIZE_HIGHER_BOUND * columnOfRow, Math.max(CACHESIZE_LOWER_BOUND * columnOfRow, (int) Runtime.getRuntime().maxMemory() / 8 / 1024));
			sMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// The cache size will be measured in kilobytes rather than
					// number of items.

					return bitmap.getByteCount() / 1024;
				}

				// Recycles a bitmap whenever it leaves the cache, whether evicted, replaced or
				// removed by evictAll, which is why loaders check isRecycled on cache hits.
				@Override
				protected void entryRemoved(boolean evicted, String key, Bitmap oldvalue, Bitmap newValue) {

					if (oldvalue != null && !oldvalue.isRecycled()) {
						oldvalue.recycle();
					}
				}
			};
		}
	}

	/**
	 * Appends one entry per grid cell and never clears the lists, so each call adds the whole set
	 * again. Only one branch runs, chosen by mIsFestival first, then mIsBirthday.
	 */
	public void resume() {

		// load template file
		Object[] numOfPhotoKinds = TemplateJSONParser.getAllKindsNumOfPhotos(mContext);

		int currentTemplateIndexInMagazinePicker = 0;

		// Festival templates are grouped by festival name; each group starts on a fresh row with a
		// text label in its first cell.
		if (mIsFestival) {

			TemplateInfo[] templateInfos = FestivalTemplatesUtils.getFestivalTemplatesWithCurrentOnTop(mContext);

			String currentFestival = null;
			int currentTemplateIndexInLine = 0;

			for (TemplateInfo templateInfo : templateInfos) {

				// In effect mode, templates without an effect name are left out entirely.
				if (!mIsFx || (templateInfo.fxName != null && templateInfo.fxName.length() != 0)) {
					// A new group starts when the festival name changes, including a change to
					// null; a null name before any group has started counts as no change.
					if ((templateInfo.festivalName == null && currentFestival != null) || (templateInfo.festivalName != null && !templateInfo.festivalName.equals(currentFestival))) {
						currentFestival = templateInfo.festivalName;
						// Pads the unfinished row with filler cells. With 3 columns, after a
						// 4-item group the in-line index is 4 and 4 % 3 = 1, so 2 fillers go to
						// positions 4 and 5, both with the label hidden since they are past the
						// first row.
						if (currentTemplateIndexInLine % mNumOfColumn > 0) {

							int emptyPlaceToFill = mNumOfColumn - (currentTemplateIndexInLine % mNumOfColumn);

							for (int placeToFillCounter = 0; placeToFillCounter < emptyPlaceToFill; ++placeToFillCounter) {

								mImagePath.add("");
								mTemplateImageCount.add(0);
								mTemplateFX.add("");
								mTemplateFestival.add("");
								if (currentTemplateIndexInLine < mNumOfColumn) {
									mTemplateLayoutCase.add(CASE_SET_LABEL_BG);
								} else {
									mTemplateLayoutCase.add(CASE_SET_LABEL_GONE);
								}

								++currentTemplateIndexInLine;
								++currentTemplateIndexInMagazinePicker;

							}

						}

						// Adds bottom padding to the last mNumOfColumn cells, the closing group's
						// final row (positions 5, 4, 3 in the example); at position 0 the loop
						// does not run.
						for (int firstTemplateIndexInPreviousLine = currentTemplateIndexInMagazinePicker - 1, i = 0; firstTemplateIndexInPreviousLine >= 0 && i < mNumOfColumn; --firstTemplateIndexInPreviousLine, ++i) {
							mTemplateLayoutCase.set(firstTemplateIndexInPreviousLine, mTemplateLayoutCase.get(firstTemplateIndexInPreviousLine) + CASE_SET_BOTTOM_PADDING);
						}

						currentTemplateIndexInLine = 0;
						// The group's first cell gets the text label and records the group's image
						// count for getView.
						mTemplateLayoutCase.add(CASE_SET_LABEL_TEXT);
						mIndexToKindSparseArray.put(currentTemplateIndexInMagazinePicker, templateInfo.imageCount);
					} else {
						// Cells in a group's first row keep an empty label strip so they align
						// with the labelled first cell; later rows hide it.
						if (currentTemplateIndexInLine < mNumOfColumn) {
							mTemplateLayoutCase.add(CASE_SET_LABEL_BG);
						} else {
							mTemplateLayoutCase.add(CASE_SET_LABEL_GONE);
						}
					}

					mImagePath.add(templateInfo.thumbnailPath);
					mTemplateImageCount.add(templateInfo.imageCount);
					mTemplateFX.add(templateInfo.fxName);
					mTemplateFestival.add(templateInfo.festivalName);

					++currentTemplateIndexInLine;
					++currentTemplateIndexInMagazinePicker;

				}

			}

			// Pads and marks the final group's last row the same way as at a group change.
			if (currentTemplateIndexInLine % mNumOfColumn > 0) {

				int emptyPlaceToFill = mNumOfColumn - (currentTemplateIndexInLine % mNumOfColumn);

				for (int placeToFillCounter = 0; placeToFillCounter < emptyPlaceToFill; ++placeToFillCounter) {

					mImagePath.add("");
					mTemplateImageCount.add(0);
					mTemplateFX.add("");
					mTemplateFestival.add("");
					if (currentTemplateIndexInLine < mNumOfColumn) {
						mTemplateLayoutCase.add(CASE_SET_LABEL_BG);
					} else {
						mTemplateLayoutCase.add(CASE_SET_LABEL_GONE);
					}

					++currentTemplateIndexInLine;
					++currentTemplateIndexInMagazinePicker;

				}

			}

			for (int firstTemplateIndexInPreviousLine = currentTemplateIndexInMagazinePicker - 1, i = 0; firstTemplateIndexInPreviousLine >= 0 && i < mNumOfColumn; --firstTemplateIndexInPreviousLine, ++i) {
				mTemplateLayoutCase.set(firstTemplateIndexInPreviousLine, mTemplateLayoutCase.get(firstTemplateIndexInPreviousLine) + CASE_SET_BOTTOM_PADDING);
			}

		} else if (mIsBirthday) {

			// For each photo count, keeps only asset templates carrying the birthday tag;
			// downloaded files are not read here.
			for (Object currentNumOfPhotoKinds : numOfPhotoKinds) {

				String templateJSONPath = TemplateJSONParser.getTemplatesFilePath((int) currentNumOfPhotoKinds);
				JSONArray templateJSONs;

				int currentTemplateIndexInLine = 0, birthdayTemplateAmount = 0;
				templateJSONs = TemplateJSONParser.readAssetFile(mContext.getAssets(), templateJSONPath);
				if (templateJSONs != null) {

					int numOfObjectsInTemplateJSONs = templateJSONs.length();

					try {
						for (int currentObjectIndex = 0; currentObjectIndex < numOfObjectsInTemplateJSONs; ++currentObjectIndex) {

							JSONObject template = templateJSONs.getJSONObject(currentObjectIndex);

							// Entries without the birthday tag are skipped here; this counter
							// counts them despite its name, and it is stored below per photo
							// count.
							if (!template.has(TemplateTags.BIRTHDAY)) {

								++birthdayTemplateAmount;
								continue;

							}

							// Effect filtering comes after the skip counter, so entries dropped
							// here still advance the file index.
							if (mIsFx) {

								String fx = template.getString(TemplateTags.USEFX);
								if (fx == null || fx.length() == 0) {

									continue;

								}

							}

							mImagePath.add(template.getString(mIsFx ? TemplateTags.EFFECT_THUMBNAIL : TemplateTags.THUMBNAIL));
							mTemplateImageCount.add(template.getInt(TemplateTags.IMAGECOUNT));
							mTemplateFX.add(template.getString(TemplateTags.USEFX));
							// Stores the file index minus entries skipped so far: with 2 untagged
							// entries before file index 5, the stored value is 3.
							mFXTemplateIndexWithoutFestivals.add(currentObjectIndex - birthdayTemplateAmount);

							// Effect mode labels every cell; otherwise labels are hidden and only
							// the first kept template of each photo count is mapped, as the
							// in-line counter restarts per photo count.
							if (mIsFx) {
								mTemplateLayoutCase.add(CASE_SET_LABEL_TEXT);
							} else {
								if (currentTemplateIndexInLine == 0) {
									mIndexToKindSparseArray.put(currentTemplateIndexInMagazinePicker, (int) currentNumOfPhotoKinds);
								}
								mTemplateLayoutCase.add(CASE_SET_LABEL_GONE);
							}

							++currentTemplateIndexInLine;
							++currentTemplateIndexInMagazinePicker;

						}

						// Stores, per photo count, how many entries were skipped.
						mImageCountToFestivalTemplateCount.put((int) currentNumOfPhotoKinds, birthdayTemplateAmount);
					} catch (Exception e) {

						// An exception, such as the JSONException org.json throws for a missing
						// key, ends this file's loop; entries already appended stay.
						Log.d("TEST", e.toString(), e);

					}

				}

			}

		} else {

			// Default mode: for each photo count, reads the bundled asset file and then a
			// downloaded file at the same path.
			for (Object currentNumOfPhotoKinds : numOfPhotoKinds) {

				String templateJSONPath = TemplateJSONParser.getTemplatesFilePath((int) currentNumOfPhotoKinds);
				JSONArray templateJSONs;

				int currentTemplateIndexInLine = 0, festivalTemplateAmount = 0, birthdayTemplateAmount = 0;
				templateJSONs = TemplateJSONParser.readAssetFile(mContext.getAssets(), templateJSONPath);
				if (templateJSONs != null) {

					int numOfObjectsInTemplateJSONs = templateJSONs.length();

					try {
						for (int currentObjectIndex = 0; currentObjectIndex < numOfObjectsInTemplateJSONs; ++currentObjectIndex) {

							JSONObject template = templateJSONs.getJSONObject(currentObjectIndex);

							// getString throws JSONException when the key is absent, so each asset
							// entry needs a festival key or the rest of the file is dropped in the
							// catch below.
							String festival = template.getString(TemplateTags.FESTIVAL);
							if (festival != null && festival.length() > 0) {

								++festivalTemplateAmount;
								continue;

							} else if (template.has(TemplateTags.BIRTHDAY)) {

								++birthdayTemplateAmount;
								continue;

							}

							if (mIsFx) {

								String fx = template.getString(TemplateTags.USEFX);
								if (fx == null || fx.length() == 0) {

									continue;

								}

							}

							mImagePath.add(template.getString(mIsFx ? TemplateTags.EFFECT_THUMBNAIL : TemplateTags.THUMBNAIL));
							mTemplateImageCount.add(template.getInt(TemplateTags.IMAGECOUNT));
							mTemplateFX.add(template.getString(TemplateTags.USEFX));
							// The stored index counts only entries that are neither festival nor
							// birthday: after 1 festival and 1 birthday entry, file index 4 is
							// stored as 2.
							mFXTemplateIndexWithoutFestivals.add(currentObjectIndex - festivalTemplateAmount - birthdayTemplateAmount);

							if (mIsFx) {
								mTemplateLayoutCase.add(CASE_SET_LABEL_TEXT);
							} else {
								if (currentTemplateIndexInLine == 0) {
									mIndexToKindSparseArray.put(currentTemplateIndexInMagazinePicker, (int) currentNumOfPhotoKinds);
								}
								mTemplateLayoutCase.add(CASE_SET_LABEL_GONE);
							}

							++currentTemplateIndexInLine;
							++currentTemplateIndexInMagazinePicker;

						}

						// Only the festival count is recorded per photo count; the birthday count
						// is not.
						mImageCountToFestivalTemplateCount.put((int) currentNumOfPhotoKinds, festivalTemplateAmount);
					} catch (Exception e) {

						Log.d("TEST", e.toString(), e);

					}

				}

				// The in-line counter carries over from the asset entries, so a downloaded
				// template is mapped only when the asset file yielded none for this photo count;
				// downloaded entries add nothing to mFXTemplateIndexWithoutFestivals.
				templateJSONs = TemplateJSONParser.readDownloadFile(mContext, templateJSONPath);
				if (templateJSONs != null) {

					int numOfObjectsInTemplateJSONs = templateJSONs.length();

					try {

						for (int currentObjectIndex = 0; currentObjectIndex < numOfObjectsInTemplateJSONs; ++currentObjectIndex) {

							JSONObject template = templateJSONs.getJSONObject(currentObjectIndex);

							String festival = template.getString(TemplateTags.FESTIVAL);
							// mIsFestival is false in this branch, so this skips entries with a
							// non-empty festival name.
							if ((mIsFestival && (festival == null || festival.length() == 0)) || (!mIsFestival && festival != null && festival.length() > 0)) {
								continue;
							}

							if (mIsFx) {

								String fx = template.getString(TemplateTags.USEFX);
								if (fx == null || fx.length() == 0) {

									continue;

								}

							}

							mImagePath.add(template.getString(mIsFx ? TemplateTags.EFFECT_THUMBNAIL : TemplateTags.THUMBNAIL));
							mTemplateImageCount.add(template.getInt(TemplateTags.IMAGECOUNT));
							mTemplateFX.add(template.getString(TemplateTags.USEFX));

							if (mIsFx) {
								mTemplateLayoutCase.add(CASE_SET_LABEL_TEXT);
							} else {
								if (currentTemplateIndexInLine == 0) {
									mIndexToKindSparseArray.put(currentTemplateIndexInMagazinePicker, (int) currentNumOfPhotoKinds);
								}
								mTemplateLayoutCase.add(CASE_SET_LABEL_GONE);
							}

								++currentTemplateIndexInLine;
								++currentTemplateIndexInMagazinePicker;

						}
					} catch (Exception e) {

						Log.d("TEST", e.toString(), e);

					}
				}

			}
		}
	}

	@Override
	public int getCount() {
		// Includes filler cells, since every list gets one entry per cell.
		return mImagePath.size();
	}

	@Override
	public Object getItem(int position) {
		// Callers read the public lists by position instead of items.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The transparent BitmapLoader placed in the view lets checkLoader and onPostExecute find
	 * which task owns the view; the arguments reach doInBackground as position, width and height.
	 */
	protected void startLoaderTask(ImageView imageViewHost, int position, int width, int height) {

		AsyncImageLoder task = new AsyncImageLoder(imageViewHost);
		BitmapLoader newDrawable = new BitmapLoader(task);
		imageViewHost.setImageDrawable(newDrawable);
		task.execute(position, width, height);
		synchronized (mObject) {
			mTaskPool.add(task);
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Resources resources = mContext.getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		// Picker width is the screen width scaled by two weight resources; e.g. 1080 px with
		// weights 3 of 4 gives 810, so 3 columns give 270 px cells, 360 px tall normally or 538 px
		// in effect mode.
		int magazinePickerAreaWidth = (displayMetrics.widthPixels * resources.getInteger(R.integer.magazine_picker_container_weight_sum)) / resources.getInteger(R.integer.magazine_picker_total_weight_sum);

		// Size and padding are set only on freshly inflated views. A recycled view loses its
		// drawable, so its old task is not cancelled but can no longer set the view, and
		// checkLoader finds no task, starting a new load.
		if (convertView == null) {

			convertView = LayoutInflater.from(mContext).inflate(R.layout.magazine_picker_item, parent, false);

			int gridWidth = magazinePickerAreaWidth / mNumOfColumn;

			ViewGroup.LayoutParams layoutParams = convertView.findViewById(R.id.imageitem).getLayoutParams();
			if (mIsFx) {
				layoutParams.height = gridWidth * 2 - 2;
			} else {
				layoutParams.height = gridWidth * 4 / 3;
			}
			layoutParams.width = gridWidth;

			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageitem_image);
			// Same padding formula as the label text below.
			final int imageViewPadding = magazinePickerAreaWidth / mNumOfColumn / resources.getInteger(R.integer.divider_for_template_picker_imageview_padding);
			imageView.setPaddingRelative(imageViewPadding, imageViewPadding, imageViewPadding, imageViewPadding);

		} else {

			((ImageView) convertView.findViewById(R.id.imageitem_image)).setImageDrawable(null);

		}

		convertView.setTag(position);

		View labelitem = convertView.findViewById(R.id.labelitem);

		// Only the low two bits choose the label; the padding bit is tested separately below.
		int layoutCase = mTemplateLayoutCase.get(position);
		switch (layoutCase & CASE_SET_LABEL_MASK) {

		case CASE_SET_LABEL_TEXT: {
			TextView textView = (TextView) convertView.findViewById(R.id.labelitem_text);
			final String currentKind;

			if (mIsFx) {
				currentKind = PhotoEffectUtils.getString(mContext, mTemplateFX.get(position));
			} else {
				if (mIsFestival) {
					currentKind = FestivalTemplatesUtils.getFestivalString(mContext, mTemplateFestival.get(position));
				} else {
					// Requires resume() to have mapped this position; get returns null otherwise
					// and the unboxing cast throws NullPointerException.
					int numOfPhotos = (int) mIndexToKindSparseArray.get(position);
					currentKind = String.format(numOfPhotos <= 1 ? mContext.getString(R.string._photo) : mContext.getString(R.string._photos), numOfPhotos);
				}
			}
			textView.setText(currentKind);

			int textPadding = magazinePickerAreaWidth / mNumOfColumn / resources.getInteger(R.integer.divider_for_template_picker_imageview_padding);
			textView.setPaddingRelative(textPadding, 0, textPadding, 0);

			textView.setVisibility(View.VISIBLE);
			labelitem.setVisibility(View.VISIBLE);
		}
			break;

		// Text is cleared and hidden but the strip stays visible, reserving its height.
		case CASE_SET_LABEL_BG:
			((TextView) convertView.findViewById(R.id.labelitem_text)).setText(null);
			((TextView) convertView.findViewById(R.id.labelitem_text)).setPaddingRelative(0, 0, 0, 0);
			((TextView) convertView.findViewById(R.id.labelitem_text)).setVisibility(View.INVISIBLE);
			labelitem.setVisibility(View.VISIBLE);
			break;

		// GONE frees the strip's space entirely.
		case CASE_SET_LABEL_GONE:
			labelitem.setVisibility(View.GONE);
			break;

		default:
			break;

		}

		// The else branch resets padding because a recycled view may carry padding from another
		// position.
		if ((layoutCase & CASE_SET_BOTTOM_PADDING_MASK) == CASE_SET_BOTTOM_PADDING) {

			convertView.setPadding(0, 0, 0, resources.getDimensionPixelOffset(R.dimen.template_picker_gridview_padding_bottom));

		} else {

			convertView.setPadding(0, 0, 0, 0);

		}

		if (mImagePath.size() > position) {

			String path = mImagePath.get(position);

			// An empty path marks a filler cell; no load is started for it.
			if (path.length() > 0) {

				convertView.setFocusable(false);

				// Starts a load unless the view already has a task for the same path.
				if (checkLoader(path, (ImageView) convertView.findViewById(R.id.imageitem_image))) {

					ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
					startLoaderTask((ImageView) convertView.findViewById(R.id.imageitem_image), position, layoutParams.width, layoutParams.height);

				}

			} else {

				convertView.setFocusable(true);

			}

		}

		return convertView;
	}

	/**
	 * Returns false when the view's current task is loading the same path; otherwise cancels that
	 * task and returns true.
	 */
	public boolean checkLoader(String filepath, ImageView iv) {
		boolean needToLoad = true;
		AsyncImageLoder oldTask = checkAsyncTask(iv);

		if (oldTask != null) {

			// path is set only once doInBackground runs, so a queued task reads null here and is
			// cancelled.
			if (oldTask.path != null && oldTask.path.equals(filepath)) {
				// does not need to load
				needToLoad = false;
			} else {
				// same caller, different or unknown filepath, cancel
				oldTask.cancel(true);
			}
		}

		return needToLoad;

	}

	// check if ImageLoadAysnc exists.

	protected AsyncImageLoder checkAsyncTask(ImageView imageview) {
		// Null for a null view, a view showing a finished bitmap, or a task already collected
		// through the weak reference.
		if (imageview != null) {
			Drawable mDrawable = imageview.getDrawable();
			if (mDrawable instanceof BitmapLoader) {
				BitmapLoader loadedDrawable = (BitmapLoader) mDrawable;
				return loadedDrawable.getLoadImageTask();
			}
		}
		return null;
	}

	/**
	 * Cancels pooled tasks with interruption; AsyncTask skips onPostExecute for cancelled tasks,
	 * so they do not set their views.
	 */
	public void destroy() {

		synchronized (mObject) {

			for (int i = 0; i < mTaskPool.size(); ++i) {

				if (!mTaskPool.get(i).isCancelled()) {

					mTaskPool.get(i).cancel(true);

				}

			}

		}

	}

	/**
	 * Transparent placeholder drawable that links an ImageView to its loader; the weak reference
	 * keeps the drawable from holding the task alive.
	 */
	public static class BitmapLoader extends ColorDrawable {

		private final WeakReference<AsyncImageLoder> ImageLoadTaskReference;

		public BitmapLoader(AsyncImageLoder ImageLoadTask) {
			super(Color.TRANSPARENT);
			ImageLoadTaskReference = new WeakReference<AsyncImageLoder>(ImageLoadTask);
		}

		public AsyncImageLoder getLoadImageTask() {

			return ImageLoadTaskReference.get();

		}

	}

	/**
	 * The weak ImageView reference lets a pending task outlive a discarded view without keeping
	 * it.
	 */
	protected class AsyncImageLoder extends AsyncTask<Integer, Void, Bitmap> {

		protected WeakReference<ImageView> imageViewReference;
		public String path;

		public AsyncImageLoder(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * para holds position, requested width and requested height, in that order.
		 */
		protected Bitmap doInBackground(Integer... para) {
			Bitmap bitmap = null;
			Context context;

			if (isCancelled()) {
				bitmap = null;
			} else {

				// A position past the list end leaves path null, and the task then yields no
				// bitmap.
				synchronized (mObject) {
					if (mImagePath.size() > para[0]) {
						path = mImagePath.get(para[0]);
					}
					context = mContext;
				}

				if (path == null) {
					bitmap = null;
				} else {
					bitmap = sMemoryCache.get(path);

					// Cached bitmaps can be recycled by entryRemoved after eviction, so a recycled
					// hit is treated as a miss.
					if (bitmap != null && bitmap.isRecycled()) {
						bitmap = null;
					}
					if (bitmap == null) {

						if (context == null) {
							bitmap = null;
						} else {

							try {
								BitmapFactory.Options options = new BitmapFactory.Options();
								// Reads only the bounds first so Utils.calculateInSampleSize can
								// pick a sample size from the requested width and height; the
								// stream is reopened for the real decode.
								options.inJustDecodeBounds = true;

								InputStream is = context.getAssets().open(path);
								BitmapFactory.decodeStream(is, null, options);
								is.close();

								options.inSampleSize = Utils.calculateInSampleSize(options, para[1], para[2]);

								options.inJustDecodeBounds = false;

								is = context.getAssets().open(path);
								bitmap = BitmapFactory.decodeStream(is, null, options);
								is.close();
							} catch (IOException e) {

								Log.d("TEST", e.toString(), e);
							}

							// if fail to decode the original picture the
							// resource has been destroyed/changed.
							if (bitmap != null) {
								// Only decoded thumbnails are cached; the broken-image icon is
								// decoded again each time.
								sMemoryCache.put(path, bitmap);
							} else {
								bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.asus_gallery_photoicon_broken_cameraroll);
								if (mImagePath.size() > para[0]) {

									// Replaces the failing path in the shared list with "-1".
									mImagePath.set(para[0], "-1");
								}
							}

						}

					}

				}

			}
			return bitmap;

		}

		/**
		 * Runs on the UI thread after a finish that was not cancelled.
		 */
		protected void onPostExecute(Bitmap bitmap) {

			if (isCancelled()) {
				bitmap.recycle();
				bitmap = null;
			}

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();

				// Sets the bitmap only if the view still shows this task's placeholder; a view
				// rebound to another position has another task or none.
				if (this == checkAsyncTask(imageView)) {
					imageView.setImageBitmap(bitmap);
				}
			}

			synchronized (mObject) {
				// Drops the finished task from the pool.
				mTaskPool.remove(this);
			}

		}

	}

}
