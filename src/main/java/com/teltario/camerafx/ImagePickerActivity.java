/*
 * Shows the external MediaStore images, newest first, in a grid, leaving out GIFs and files whose
 * path contains /PhotoEffects/, with a leading "take_photo" cell that opens the camera. onCreate
 * fills three parallel lists under mObject, and a content observer rebuilds them after changes.
 * ImagePickerAdapter reads those lists from background loaders under the same lock. Tapping an
 * image returns its id as the "imageid" extra with RESULT_OK. The camera path first inserts an
 * empty MediaStore row and returns that row's id once the camera succeeds; otherwise it deletes
 * the row.
 */
package com.teltario.camerafx;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

public class ImagePickerActivity extends Activity {

	private final static String TAG = "ImagePickerActivity";
	private MenuItem mOkITEM;
	private MenuItem mCancelItem;
	private Uri mPhotoUri;
	/**
	 * Request code for the camera intent, matched again in onActivityResult.
	 */
	public static final int UpdateAdapter = 1;
	public static final int mMaxColumns = 6;
	/**
	 * Set in onCreate before the adapter is attached; ImagePickerAdapter.getView divides the
	 * screen width by it, so it must be non-zero before any cell is bound.
	 */
	public static int mNumColumns = 0;
	/**
	 * Created during construction on the main thread, so posted reloads run there and may touch
	 * views.
	 */
	private Handler mHandler = new Handler();
	private ObserverListener mObserverListener = new ObserverListener();
	private ActionBar mActionBar;
	private ImagePickerAdapter mAdapter;
	// Guards the three lists; the adapter's loaders read them under it.
	Object mObject = new Object();
	private TextView mNoPhotoTextView;
	private GridView mGridView;
	/**
	 * Keyed by image id string and sized in bytes; replaced each time onCreate runs.
	 */
	public static LruCache<String, Bitmap> mMemoryCache;
	/**
	 * mThumbNailID, mImageID and mOrientation always hold one entry per grid position, with index
	 * 0 the "take_photo" placeholder. The adapter may overwrite an mImageID entry with "-1" when
	 * its thumbnail cannot be loaded.
	 */
	public ArrayList<String> mImageID = new ArrayList<String>();
	public ArrayList<String> mThumbNailID = new ArrayList<String>();
	public ArrayList<String> mOrientation = new ArrayList<String>();
	public ArrayList<ImagePickerAdapter.MyGridViewHolder> mSelectView = new ArrayList<ImagePickerAdapter.MyGridViewHolder>();

	/**
	 * Debounces MediaStore change notifications. Each onChange cancels any pending reload and
	 * posts a new one 500 ms later, so a burst of changes causes a single reload after the last
	 * one.
	 */
	private class ObserverListener extends ContentObserver {
		private boolean mNeedUpdate = false;
		private Runnable mRunnable;

		public ObserverListener() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// mNeedUpdate is true while a reload is pending; only then is there an earlier
			// runnable to remove before reposting.
			if (mNeedUpdate) {
				mHandler.removeCallbacks(mRunnable);
				mRunnable = createRunnable();
				mHandler.postDelayed(mRunnable, 500);
			} else {
				mNeedUpdate = true;
				mRunnable = createRunnable();
				mHandler.postDelayed(mRunnable, 500);
			}
		}

		private Runnable createRunnable() {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// Cleared first, so a change that arrives during this reload schedules another
					// one.
					mNeedUpdate = false;
					// Rebuilding under the lock stops background loaders from reading half-filled
					// lists; they re-check the id at their position before using the other two
					// lists.
					synchronized (mObject) {
						mThumbNailID.clear();
						mImageID.clear();
						mOrientation.clear();
						String photoWhereClause = android.provider.MediaStore.Images.Media.MIME_TYPE + " not like \"image/gif\" and "
								                + android.provider.MediaStore.Images.Media.DATA + " not like '%/PhotoEffects/%'";

						if(ActivityManager.isUserAMonkey()) {
							photoWhereClause += "";
						}
						// Columns 0 and 1 are both the row's _id; index 0 feeds the thumbnail
						// lookup, index 1 is the returned image id, and index 3 is the rotation in
						// degrees.
						Cursor cursor = getContentResolver().query(
								Media.EXTERNAL_CONTENT_URI,
								new String[] { Thumbnails._ID, BaseColumns._ID,
										ImageColumns.BUCKET_DISPLAY_NAME,
										ImageColumns.ORIENTATION }, // Which
																	// columns
																	// to
																	// return
								photoWhereClause,
								// WHERE clause
								// conditions
								null, // WHERE clause value substitution
								"datetaken desc"); // Sort order
						// The placeholder keeps list index equal to grid position, so grid cell 0
						// is always the camera cell.
						mThumbNailID.add("take_photo");
						mImageID.add("take_photo");
						mOrientation.add("take_photo");

						if (cursor != null) {
							for (int i = 0; i < cursor.getCount(); i++) {
								cursor.moveToPosition(i);
								mThumbNailID.add(cursor.getString(0));
								mImageID.add(cursor.getString(1));
								mOrientation.add(cursor.getString(3));
							}
							cursor.close();
						}
					}

					// A size of 1 means only the placeholder is present, so no image matched the
					// filter.
					if(mThumbNailID.size() == 1) 
						mNoPhotoTextView.setVisibility(View.VISIBLE);
					else 
						mNoPhotoTextView.setVisibility(View.GONE);

					// When the grid rebinds, checkLoader cancels loaders whose cell now shows a
					// different id.
					mAdapter.notifyDataSetChanged();
				}
			};

			return r;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera row's URI, so onActivityResult can still read or delete it if the
		// activity was recreated while the camera was open.
		if (savedInstanceState != null)
			mPhotoUri = savedInstanceState.getParcelable("photo_uri");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.asus_camerafx_imagepicker);
		mActionBar = getActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setTitle(getResources().getText(R.string.asus_camerafx_choose_image));

		mNoPhotoTextView = (TextView) this.findViewById(R.id.no_photos_text);

		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final long memClass = Runtime.getRuntime().maxMemory();

		// Use 1/4th of the available memory for this memory cache (kept within an int).
		final int cacheSize = (int) Math.min(memClass / 4, Integer.MAX_VALUE);

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number
				// of items.
				return bitmap.getByteCount();
			};
		};

		// With notifyForDescendants false, only notifications sent for the collection URI itself
		// trigger a reload, not those for single item URIs.
		getContentResolver().registerContentObserver(Media.EXTERNAL_CONTENT_URI, false, mObserverListener);

		// Uses the same filter as the observer's reload, so both builds produce the same kind of
		// list.
		String photoWhereClause = android.provider.MediaStore.Images.Media.MIME_TYPE + " not like \"image/gif\" and "
                + android.provider.MediaStore.Images.Media.DATA + " not like '%/PhotoEffects/%'";

		// Locked even before the adapter exists, which keeps the rule that the lists change only
		// under mObject.
		synchronized (mObject) {
			if(ActivityManager.isUserAMonkey()) {
				photoWhereClause+= "";
			}
			Cursor cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
					new String[] { Thumbnails._ID, BaseColumns._ID,
							ImageColumns.BUCKET_DISPLAY_NAME, ImageColumns.ORIENTATION }, // Which
																							// columns
																							// to
																							// return
					photoWhereClause, // WHERE clause conditions
					null, // WHERE clause value substitution
					"datetaken desc"); // Sort order
			mThumbNailID.add("take_photo");
			mImageID.add("take_photo");
			mOrientation.add("take_photo");

			if (cursor != null) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					mThumbNailID.add(cursor.getString(0));
					mImageID.add(cursor.getString(1));
					mOrientation.add(cursor.getString(3));
				}
				cursor.close();
			}
		}

		if(mThumbNailID.size() == 1) 
			mNoPhotoTextView.setVisibility(View.VISIBLE);
		
		mAdapter = new ImagePickerAdapter(this);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Columns are sized against the longer screen side. At 1080x1920 portrait, minSize is
		// 1920/6 = 320 and the grid gets 1080/320 = 3 columns; in landscape it gets 1920/320 = 6.
		// Cells stay about the same size in both orientations.
		int oldMin = Math.max(metrics.widthPixels, metrics.heightPixels);

		int minSize = oldMin / mMaxColumns;

		mNumColumns = metrics.widthPixels / minSize;

		mGridView = (GridView) findViewById(R.id.main_gridview);
		mGridView.setAdapter(mAdapter);
		mGridView.setNumColumns(mNumColumns);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItem returns the image id string; the "take_photo" sentinel marks the camera
				// cell.
				String mId = (String) mGridView.getItemAtPosition(position);

				if (mId.equals("take_photo")) {
					Intent takePictureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);

					// Ensure that there's a camera activity to handle the
					// intent
					if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
						// The row is inserted before launch so the camera writes into an entry
						// whose id is already known.
						mPhotoUri = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new ContentValues());

						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								mPhotoUri);
						startActivityForResult(takePictureIntent,
								UpdateAdapter);
					}
				} else {
					Intent returnIntent = new Intent();
					// LocalEntryActivity reads this "imageid" extra.
					returnIntent.putExtra("imageid", mId);
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
			}

		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The cancel result is set before finish; the key is still passed on to super.
			setResult(Activity.RESULT_CANCELED);
			finish();

			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photo_uri", mPhotoUri);
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy");
		// Cancels the adapter's running thumbnail tasks before the observer is removed.
		if (mAdapter != null)
			mAdapter.onDestory();

		// An unregister failure is logged instead of stopping teardown.
		try {
			getContentResolver().unregisterContentObserver(mObserverListener);
		} catch (Exception e) {
			Log.e(TAG, "unregister mObserverListener Fail: " + e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.asus_camerafx_imagepickermenu, menu);

		mOkITEM = menu.findItem(R.id.menu_ok);
		mCancelItem = menu.findItem(R.id.menu_cancel);
		// Both menu items stay hidden; choosing is done by tapping a grid cell.
		mOkITEM.setVisible(false);
		mCancelItem.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called from loader background threads. Returns null when position is past the end, for
	 * example after a reload shrank the list.
	 */
	public String getImageId(int position) {
		synchronized (mObject) {
			if (mImageID.size() > position)
				return mImageID.get(position);
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.menu_cancel:
			return true;
		case R.id.menu_ok:
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * On success the id is the last path segment of mPhotoUri: for example, .../images/media/42
	 * gives "42". Any other result deletes the empty row inserted before launch.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case UpdateAdapter:
			if (resultCode == RESULT_OK) {

				Intent returnIntent = new Intent();
				returnIntent.putExtra("imageid",
						String.valueOf(ContentUris.parseId(mPhotoUri)));
				setResult(RESULT_OK, returnIntent);
				finish();
			} else {
				Log.e(TAG, "No camera photo taken!");
				getApplicationContext().getContentResolver().delete(mPhotoUri,null, null);
			}
		}
		return;
	}

}
