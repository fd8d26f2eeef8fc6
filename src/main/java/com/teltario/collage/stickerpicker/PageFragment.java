/*
 * Shows a grid of stickers from one folder, read from the app assets when the type argument is 1
 * or from a folder on external storage when it is 2. An AsyncTask lists the folder off the UI
 * thread and feeds paths to the adapter one at a time. Tapping an item returns its path and type
 * to the host activity as its result and finishes it. onDestroyView cancels the listing and tears
 * down the adapter's image loader.
 */
package com.teltario.collage.stickerpicker;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.teltario.collage.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class PageFragment extends Fragment {
	int type = -1;
	String folder = "";
	private GridView stickerGrid;
	private StickerAdapter mStickerAdapter;
	private ArrayList<String> imageIds;
	
	AsyncTaskLoadImageFolder mAsyncTaskLoadImageFolder;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Both arguments must be set by whoever creates the fragment; getImageList calls isEmpty
		// on folder.
		folder = args.getString("folder");
		type = args.getInt("type");//1 is assets, 2 is sdcard
		imageIds = new ArrayList<String>();

		View rootView = inflater.inflate(R.layout.stickerpicker_grid_main, container, false);
		// The adapter starts from this empty list; the background task later replaces the imageIds
		// field, which the click listener reads.
		mStickerAdapter = new StickerAdapter(getActivity(), imageIds, folder, type);
		stickerGrid = (GridView) rootView.findViewById(R.id.stickerGrid);
		stickerGrid.setAdapter(mStickerAdapter);
		stickerGrid.setOnItemClickListener(OICL);
		
		mAsyncTaskLoadImageFolder = new AsyncTaskLoadImageFolder(mStickerAdapter);
		mAsyncTaskLoadImageFolder.execute();
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mAsyncTaskLoadImageFolder != null) {
			// cancel(false) does not interrupt doInBackground; the loop notices through
			// isCancelled after its next publishProgress.
			mAsyncTaskLoadImageFolder.cancel(false);
		}

		// Reaches into the adapter's loader: pending posts are removed, pool threads interrupted
		// and both caches cleared, then the adapter's reference to the loader is nulled.
		if (mStickerAdapter.imageLoader.handler != null) {
			mStickerAdapter.imageLoader.handler.removeCallbacksAndMessages(null);
			mStickerAdapter.imageLoader.handler = null;
		}
		if (mStickerAdapter.imageLoader.executorService != null){
			mStickerAdapter.imageLoader.executorService.shutdownNow();
			mStickerAdapter.imageLoader.executorService = null;
		}
		mStickerAdapter.imageLoader.clearCache();
		mStickerAdapter.imageLoader = null;
		stickerGrid = null;
	}
	
	public class AsyncTaskLoadImageFolder extends AsyncTask<Void, String, Void> {

		StickerAdapter mAdapter;
		public AsyncTaskLoadImageFolder(StickerAdapter adapter){
			mAdapter = adapter;
		}

		@Override
		protected void onPreExecute() {
			// Clearing first drops items from any earlier listing, so the grid starts empty.
			mAdapter.clear();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Replaces the fragment's list from the background thread while items reach the
			// adapter one by one, so the click listener and the grid share one order.
			imageIds = getImageList(type, folder);
			if (imageIds != null){
				for (int i=0;i<imageIds.size();i++){
					// Each path is published before the cancel check, so one more item can reach
					// the adapter after cancel.
					publishProgress(imageIds.get(i));
					if (isCancelled())
						return null;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread, so the adapter is only changed there.
			mAdapter.addItem(values[0]);
			mAdapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
	
	private ArrayList<String> getImageList(int type, String folderName){
		String[] paths = null;
		ArrayList<String> imageIds = null;
		
		// An empty folder name returns null, as does a folder that could not be listed; only a
		// successful listing becomes a list.
		if (!folderName.isEmpty()) {
			switch(type) {
			case 1:
				try {
					AssetManager asset = getActivity().getAssets();
					if (asset == null){
						// With no asset manager the host activity is closed with a cancelled
						// result.
						getActivity().setResult(Activity.RESULT_CANCELED, null);
						getActivity().finish();
						return null;
					}
					// Asset paths stay relative to the assets root: folder cats and file a.png
					// give stickers/cats/a.png, the form the asset branch of ImageLoader opens.
					paths = asset.list("stickers/" + folderName);
					for (int i=0; i<paths.length; i++){
						paths[i] = "stickers/" + folderName + File.separator + paths[i];
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// External sticker paths are absolute, built from the external storage root, and
				// ImageLoader opens them as plain files.
				File stickerPath = new File(Environment.getExternalStorageDirectory()
						.toString() + "/AsusCollageStickers/" + folderName);
				if (stickerPath.exists() && stickerPath.isDirectory()) {
					paths = stickerPath.list();
					// list returns null when the directory cannot be read, which this loop guard
					// allows for.
					for (int i=0; paths != null && i<paths.length; i++){
						paths[i] = Environment.getExternalStorageDirectory().toString() + "/AsusCollageStickers/" 
								+ folderName + File.separator + paths[i];
					}
				}
				break;
			}
			if (paths != null) {
				imageIds = new ArrayList<String>(Arrays.asList(paths));
			}
		}
		return imageIds;
	}
	
	private AdapterView.OnItemClickListener OICL = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			// position indexes the list the background task built, the same order the adapter was
			// filled in.
			String imagePath = imageIds.get(position);
			sendIntent(imagePath, type);
		}
	};
	
	private void sendIntent(String imagePath, int pathType){
        final Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        bundle.putString("imagePath",imagePath);
        // pathType tells the receiver how to open imagePath: 1 for an asset path, 2 for a file
        // path.
        bundle.putInt("pathType",pathType);
        intent.putExtras(bundle);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
	}

	public GridView getGridView(){
		return stickerGrid;
	}
}
