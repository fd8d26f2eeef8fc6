/*
 * Fills a row of template thumbnails and records each slot's id and name so a click can be mapped
 * back to a template. Festival templates from FestivalTemplatesUtils fill the first slots. Later
 * slots come from the asset JSON list for mTemplateImageCount photos, with entries marked
 * "birthday" held back until the rest of the list is used up. Each slot's thumbnail is decoded on
 * its own AsyncTask and downsampled to the slot's layout size. The slot and its overlay are then
 * enlarged to the bitmap's aspect ratio, and the parent HorizontalScrollView may be scrolled by
 * the added width.
 */
package com.teltario.collage.template;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.teltario.collage.ui.TemplatesContainerLayout;
import com.teltario.collage.util.AsyncTaskUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateTemplatesContainerLayout extends TemplatesContainerLayout{
	
	/**
	 * Decode tasks still pending; each task removes itself in onPostExecute, and clearTasks
	 * cancels and drops the rest.
	 */
	private ArrayList<LoadBitmapTask> mLoadBitmapTasks = new ArrayList<LoadBitmapTask>();
	
	/**
	 * Number of photos the templates are for; it picks both the festival list and the JSON asset
	 * file, and needToNew compares it.
	 */
	private int mTemplateImageCount;
	
	/**
	 * Indexed by slot position and filled by setTemplateImages; festival slots hold the festival
	 * name, JSON slots hold the empty "festival" value they were chosen by.
	 */
	private String[] mTemplateNames;
	
	private int []mTemplateIds;
	
	public TemplateTemplatesContainerLayout(TemplateActivity activity, int templateCount,
			int state, int templateImageCount, OnClickTemplateListener listener) {
		super(activity, templateCount, state, listener);
		mTemplateImageCount = templateImageCount;
		
		// The currently selected template is shrunk to 95% so it stands out, and every other slot
		// is reset to full size; updateImages repeats this after each refresh.
		for (int i = 0; i < mTotalTemplateCount; i++) {
	    	ImageView image = mImages[i];
			if(i == mActivity.getCurrentSelectTemplateIndex()) {
	    		image.setScaleX(0.95f);
	    		image.setScaleY(0.95f);
	    	} else {
	    		image.setScaleX(1.0f);
	    		image.setScaleY(1.0f);
	    	}
	    	
	    	ImageView overlay = (ImageView) mOverlays[i];
	    	overlay.setVisibility(View.VISIBLE);
	    }
		// One entry per thumbnail slot, sized from mImages rather than mTotalTemplateCount.
		mTemplateIds = new int[mImages.length];
		mTemplateNames = new String[mImages.length];
	}
	
	@Override
	public void updateImages() {
		super.updateImages();
		
		for (int i = 0; i < mTotalTemplateCount; i++) {
			if(i == mActivity.getCurrentSelectTemplateIndex()) {
	    		mImages[i].setScaleX(0.95f);
	    		mImages[i].setScaleY(0.95f);
	    	} else {
	    		mImages[i].setScaleX(1.0f);
	    		mImages[i].setScaleY(1.0f);
	    	}
	    }
	}
	
	@Override
	public void setTemplateImages() {
		Context context = getContext();
		TemplateInfo[] festivalTemplatesInfo = FestivalTemplatesUtils.getFestivalTemplatesWithCurrentOnTop(context, mTemplateImageCount);
		int templatesIndex = 0;
		AssetManager assetsManager = context.getAssets();
		JSONArray templates = TemplateJSONParser.readAssetFile(assetsManager,
				TemplateJSONParser.getTemplatesFilePath(mTemplateImageCount));
		int templatesJSONIndex = 0;
		ArrayList<JSONObject> birthdayTemplateJSONObjectList = new ArrayList<JSONObject>();
		
		// Worked case with 2 festival templates and JSON [A(birthday), B, C(birthday), D]: slots 0
		// and 1 are festival; slot 2 defers A and takes B; slot 3 defers C and takes D; slot 4
		// finds the list exhausted and takes A; slot 5 takes C.
		for (int i = 0; i < mImages.length; ++i) {
			String thumbnailPath = null;
			if (templatesIndex < festivalTemplatesInfo.length) {
				thumbnailPath = festivalTemplatesInfo[templatesIndex].thumbnailPath;
				mTemplateNames[i] = festivalTemplatesInfo[templatesIndex].festivalName;
				mTemplateIds[i] = festivalTemplatesInfo[templatesIndex].id;
				templatesIndex++;
			} else {
				try {
					// birthday templates are deferred until the regular ones run out
					while (true) {
						JSONObject json = null;
						String festivalName;
						// Once every JSON entry has been read, deferred birthday entries are drawn
						// in the order they were found.
						if (templatesJSONIndex == templates.length()) {
							json = birthdayTemplateJSONObjectList.remove(0);
							festivalName = json.getString("festival");
						} else {
							json = templates.getJSONObject(templatesJSONIndex++);
							if(json.has("birthday")) {
								birthdayTemplateJSONObjectList.add(json);
								continue;
							}
							festivalName = json.getString("festival");
						}
						// Only entries with an empty "festival" value fill a slot; any other entry
						// is skipped and the loop reads the next one.
						if(festivalName == null || festivalName.length() <= 0) {
							thumbnailPath = json.getString("thumbnail");
							mTemplateIds[i] = json.getInt("id");
							mTemplateNames[i] = festivalName;
							break;
						}
					}
				} catch (JSONException e) {
					Log.d("TEST", e.toString(), e);
				}
			}
			// A task is started for every slot, including one whose thumbnail path stayed null.
			LoadBitmapTask task = new LoadBitmapTask(i, thumbnailPath);
			mLoadBitmapTasks.add(task);
			AsyncTaskUtil.executeInParallel(task);
		}
	}

	@Override
	public int getClickedTemplateId(int imageViewIndex) {
		return mTemplateIds[imageViewIndex];
	}

	@Override
	public String getClickedTemplateName(int imageViewIndex) {
		return mTemplateNames[imageViewIndex];
	}

	public void clearTasks() {
    	// cancel(true) stops AsyncTask from calling onPostExecute, so cancelled tasks never remove
    	// themselves and the list has to be cleared here.
    	for (LoadBitmapTask task : mLoadBitmapTasks) {
    		if (task != null) {
    			task.cancel(true);
    		}
    	}
    	mLoadBitmapTasks.clear();
	}

	public boolean needToNew(int templateCount, int state,
			int templateImageCount) {
		// The state argument plays no part; only the two counts decide whether a new layout is
		// needed.
		return mTotalTemplateCount != templateCount ||
				mTemplateImageCount != templateImageCount;
	}
	
	private final class LoadBitmapTask extends AsyncTask<Object, Void, Bitmap> {
		
		private int index;
		private String thumbnailPath;
		
		public LoadBitmapTask(int index, String thumbnailPath) {
			this.index = index;
			this.thumbnailPath = thumbnailPath;
		}
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bmp = null;
			if (!isCancelled()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				
				int outHeight = 0;
				int outWidth = 0;
				
				try {
					// Two passes: the first reads only the image bounds, and the stream is opened
					// again because that pass has consumed it.
					InputStream in = TemplateJSONParser.openThumbnailPath(mActivity, thumbnailPath);
					options.inJustDecodeBounds = true;
					
					BitmapFactory.decodeStream(in, null, options);
					in.close();
					in = TemplateJSONParser.openThumbnailPath(mActivity, thumbnailPath);
					options.inJustDecodeBounds = false;
					outHeight = options.outHeight;
					outWidth = options.outWidth;
					
					// Doubles the sample size while both halved sides still exceed the slot. For
					// example, an 800x600 image in a 200x150 slot gives halves of 400x300; size 2
					// makes 200, which is not above 200, so the image is decoded at about 400x300.
					int inSampleSize = 1;
					
					ViewGroup.LayoutParams lp = mImages[index].getLayoutParams();
					int reqWidth = lp.width;
					int reqHeight = lp.height;
					if (outHeight > reqHeight || outWidth > reqWidth) {
						final int halfHeight = outHeight / 2;
						final int halfWidth = outWidth / 2;
						
						while ((halfHeight / inSampleSize) > reqHeight
								&& (halfWidth / inSampleSize) > reqWidth) {
							inSampleSize *= 2;
						}
					}
					options.inSampleSize = inSampleSize;
					
					bmp = BitmapFactory.decodeStream(in, null, options);
					in.close();
				} catch (IOException e) {
					Log.d("TEST", e.toString(), e);
				}
			}
			return bmp;
		}
		
		private void scrollOffsetX(final int offsetX) {
			final int currentSelectTemplateIndex = mActivity.getCurrentSelectTemplateIndex();
			// Only slots at or before the selected one move the scroll. The selected slot itself
			// scrolls by half the added width, and nothing happens while the view is scrolled to
			// the start.
			if(currentSelectTemplateIndex >= this.index) {
				ViewParent parent = getParent();
				if (parent != null && parent instanceof HorizontalScrollView) {
					final HorizontalScrollView scrollView = (HorizontalScrollView) parent;
					if (scrollView.getScrollX() > 0) {
						postDelayed(new Runnable() {
							
							@Override
							public void run() {
								scrollView.scrollBy(
										(currentSelectTemplateIndex == LoadBitmapTask.this.index) ? offsetX / 2
												: offsetX, 0);
							}
						}, 100);
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Set before the null check, so a failed decode also clears the slot's image.
			mImages[index].setImageBitmap(result);
			if (result == null) {
				mLoadBitmapTasks.remove(this);
				return;
			}
			
			int bmpWidth = result.getWidth();
			int bmpHeight = result.getHeight();
			int offsetX = 0;

			// Portrait bitmaps make the slot taller, e.g. 300x600 gives factor 2 and doubles the
			// height; the width is unchanged, so no scroll is needed.
			if (bmpHeight > bmpWidth) {
				float factor = (float) bmpHeight / bmpWidth;
				ViewGroup.LayoutParams lp = mImages[index].getLayoutParams();
				lp.height = (int) (lp.height * factor);
				lp = mOverlays[index].getLayoutParams();
				lp.height = (int) (lp.height * factor);
			} else if (bmpWidth > bmpHeight) {
				float factor = (float) bmpWidth / bmpHeight;
				ViewGroup.LayoutParams layoutParams = mImages[index].getLayoutParams();
				// offsetX is the width gained. For example, a 100-wide slot showing a 400x200
				// bitmap gets factor 2, offset 100 and a new width of 200.
				offsetX = (int) ((layoutParams.width) * (factor - 1));
				layoutParams.width = (int) (layoutParams.width * factor);
				layoutParams = mOverlays[index].getLayoutParams();
				layoutParams.width = (int) (layoutParams.width * factor);
				
				scrollOffsetX(offsetX);
			} else {
				// for 1:1
				ViewGroup.LayoutParams layoutParams = mImages[index].getLayoutParams();
				// Square bitmaps grow the slot and its overlay by 20% in both directions, and the
				// gained 20% of width becomes the scroll offset.
				offsetX = (int) ((layoutParams.width) * 0.2f);
				layoutParams.width = (int) (layoutParams.width * 1.2f);
				layoutParams.height = (int) (layoutParams.height * 1.2f);
				layoutParams = mOverlays[index].getLayoutParams();
				layoutParams.width = (int) (layoutParams.width * 1.2f);
				layoutParams.height = (int) (layoutParams.height * 1.2f);
				
				scrollOffsetX(offsetX);
			}
			mLoadBitmapTasks.remove(this);
		}
	}
}
