/*
 * Binds grid cells to positions in the activity's image-id list and loads each thumbnail on an
 * AsyncTask. While a load runs, the cell's ImageView shows a transparent BitmapLoader that weakly
 * points to its task. On rebinding, checkLoader finds that task and cancels it when the id
 * differs, and onPostExecute sets a bitmap only if the view still points to the same task.
 * Thumbnails are MediaStore MINI_KIND images, rotated by orientation and cached in the activity's
 * static LRU cache. Running tasks are tracked in mTaskPool under the adapter's own lock, so
 * onDestory can cancel them.
 */
package com.teltario.camerafx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImagePickerAdapter extends BaseAdapter {
	public class MyGridViewHolder {
		public ImageView mThumbNail = null;
	}

	/**
	 * The weak reference lets the task be collected even while the drawable is still shown.
	 */
	public static class BitmapLoader extends ColorDrawable {
		private final WeakReference<AsyncImageLoder> ImageLoadTaskReference;

		public BitmapLoader(AsyncImageLoder loadImageTask) {
			super(Color.TRANSPARENT);
			ImageLoadTaskReference = new WeakReference<AsyncImageLoder>(
					loadImageTask);
		}

		public AsyncImageLoder getLoadImageTask() {
			return ImageLoadTaskReference.get();
		}
	}

	/**
	 * Its single parameter is the grid position to load.
	 */
	private class AsyncImageLoder extends
			AsyncTask<Integer, Void, Bitmap> {
		/**
		 * Holds the image id rather than a file path. It stays null until doInBackground starts,
		 * and checkLoader treats null as a different id.
		 */
		public String mPath = null;
		private WeakReference<MyGridViewHolder> imageViewReference;
		public int mOrientation = 0;
		public String mThumbNailId = null;

		public AsyncImageLoder(MyGridViewHolder viewholder) {
			imageViewReference = new WeakReference<MyGridViewHolder>(viewholder);
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {

			// Set default bitmap
			Bitmap mBitmap = null;

			mPath = mActivity.getImageId(params[0]);

			if (mPath == null) {
				return mBitmap;
			}

			// The camera cell gets the plus icon and bypasses the cache.
			if (mPath.equals("take_photo")) {
				mBitmap = BitmapFactory.decodeResource(
						mContext.getResources(),
						R.drawable.asus_camerafx_ic_plus);
			} else {
				// Re-checks the id and reads the thumbnail id and orientation at the same index in
				// one locked step. If a reload shifted the rows since the id was read, the task
				// returns null rather than mixing two builds.
				synchronized (mActivity.mObject) {
					// A reload may have rebuilt the lists since mPath was read.
					if (!mPath.equals(mActivity.getImageId(params[0])))
						return null;
					mThumbNailId = mActivity.mThumbNailID.get(params[0]);
					// A null orientation leaves mOrientation at 0, so no rotation is applied.
					if(mActivity.mOrientation.get(params[0])!=null)
						mOrientation = Integer.parseInt(mActivity.mOrientation.get(params[0]));
				}

				Bitmap mOriBitmap = null;
				// The cached bitmap is already rotated, so a hit skips both the query and the
				// rotation.
				if (ImagePickerActivity.mMemoryCache.get(mPath) != null) {
					mOriBitmap = ImagePickerActivity.mMemoryCache.get(mPath);
				} else {

					mOriBitmap = android.provider.MediaStore.Images.Thumbnails
							.getThumbnail(mActivity.getContentResolver(),
									Long.parseLong(mThumbNailId),
									android.provider.MediaStore.Images.Thumbnails.MINI_KIND,
									null);

					if (mOriBitmap != null) {
						
						// For example, 90 degrees turns a 96x128 thumbnail into 128x96.
						if(mOrientation > 0) {
							Matrix mtx = new Matrix();
							mtx.postRotate(mOrientation);
							mOriBitmap = Bitmap.createBitmap(mOriBitmap, 0, 0, mOriBitmap.getWidth(),mOriBitmap.getHeight(),mtx,true);
						} 
							
						ImagePickerActivity.mMemoryCache.put(mPath, mOriBitmap);
					} else {
						// A missing thumbnail shows the cancel icon and is not cached, so the next
						// bind tries again.
						mOriBitmap = BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.asus_camerafx_ic_cancel);
						synchronized (mActivity.mObject) {
							// "-1" is written only if the same id is still at this position after
							// any reload.
							if (mPath.equals(mActivity.getImageId(params[0])))
								mActivity.mImageID.set(params[0], "-1");
						}
					}
				}

				mBitmap = mOriBitmap;
			}

			if (mBitmap != null)
				return mBitmap;
			else
				return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			if (isCancelled()) {
				result.recycle();
				result = null;
			}

			// If the view was rebound, its drawable now points to another task or to none, and the
			// result is dropped.
			if (imageViewReference != null) {
				final MyGridViewHolder mViewHolder = imageViewReference.get();
				final ImageView iview = mViewHolder.mThumbNail;
				final AsyncImageLoder mAsyncTask = checkAsyncTask(iview);
				if (this == mAsyncTask) {
					iview.setImageBitmap(result);

				}
			}

			// Both onPostExecute and onCancelled run on the main thread, as getView does, so a
			// task is always added to the pool before it removes itself.
			synchronized (mObject) {
				mTaskPool.remove(this);
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			synchronized (mObject) {
				mTaskPool.remove(this);
			}
			super.onCancelled();
		}

	}

	private Context mContext;
	private ImagePickerActivity mActivity;
	/**
	 * Guards only mTaskPool; it is separate from the activity's mObject that guards the image
	 * lists.
	 */
	private Object mObject = new Object();
	private ArrayList<AsyncTask> mTaskPool = new ArrayList<AsyncTask>();

	public ImagePickerAdapter(ImagePickerActivity activity) {
		mActivity = activity;
		mContext = mActivity.getApplicationContext();
	}

	@Override
	public int getCount() {
		// The count includes the "take_photo" placeholder.
		return mActivity.mImageID.size();
	}

	@Override
	public Object getItem(int position) {
		return mActivity.mImageID.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyGridViewHolder viewHolder;

		if (convertView == null) {
			viewHolder = new MyGridViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.asus_camerafx_imagepickeritem, null);

			viewHolder.mThumbNail = (ImageView) convertView
					.findViewById(R.id.imageitem);

			DisplayMetrics metrics = mContext.getResources()
					.getDisplayMetrics();

			// Cells are square: for example, 1080 px wide with 3 columns gives 360x360.
			int minSize = metrics.widthPixels / ImagePickerActivity.mNumColumns;
			RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(minSize, minSize);
			viewHolder.mThumbNail.setLayoutParams(mLayoutParams);
			viewHolder.mThumbNail.setBackgroundColor(Color.GRAY);
			viewHolder.mThumbNail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The holder is stored as the tag, so reused views skip inflation and layout setup.
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (MyGridViewHolder) convertView.getTag();
			
		}
		
		convertView.setPadding(1, 1, 1, 1);
		// A bound holder is removed from the activity's selection list.
		mActivity.mSelectView.remove(viewHolder);
		
		// Once a load has finished, the view holds a plain bitmap, so checkLoader returns true and
		// a new task starts; the cache makes that cheap.
		if (checkLoader(mActivity.mImageID.get(position), viewHolder.mThumbNail)) {
			final AsyncImageLoder mTask = new AsyncImageLoder(viewHolder);
            final BitmapLoader mBitmapLoader = new BitmapLoader(mTask);
            // The placeholder is set before execute so that checkAsyncTask and onPostExecute can
            // identify this task.
            viewHolder.mThumbNail.setImageDrawable(mBitmapLoader);

            mTask.execute(position);
			synchronized (mObject) {
				mTaskPool.add(mTask);
			}
        }
		
		return convertView;
	}

	/**
	 * Returns false only when this view is already loading the same id; a task for any other id is
	 * cancelled with interruption.
	 */
	public boolean checkLoader(String ImageID, ImageView iview) {
    	boolean dorun = true;
 
        final AsyncImageLoder loadImageTask = checkAsyncTask(iview);
 
        if (loadImageTask != null) {
            final String mBitmapPath = loadImageTask.mPath;
            if ((mBitmapPath == null) || !mBitmapPath.equals(ImageID)) {
            	loadImageTask.cancel(true);
            } else {
               // The same image is already being loaded
            	dorun = false;
            }
        }
 
        return dorun;
    }
	
	/**
	 * Cancelled tasks remove themselves from the pool later in onCancelled.
	 */
	public void onDestory() {
		synchronized (mObject) {
			for (int i = 0; i < mTaskPool.size(); i++)
				if (!mTaskPool.get(i).isCancelled()) {
					mTaskPool.get(i).cancel(true);
				}
		}
	}

	/**
	 * Returns null when there is no view, once a real bitmap has replaced the placeholder, or
	 * after the weakly held task has been collected.
	 */
	private AsyncImageLoder checkAsyncTask(ImageView iview) {
    	if (iview != null) {
            final Drawable mDrawable = iview.getDrawable();
            if (mDrawable instanceof BitmapLoader) {
                final BitmapLoader loadedDrawable = (BitmapLoader)mDrawable;
                return loadedDrawable.getLoadImageTask();
            }
        }
 
        return null;
    }

}
