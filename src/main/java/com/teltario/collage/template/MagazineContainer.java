/*
 * Holds one shared cache of CDN template items, grouped by their imageCount and, for items whose
 * topic is wallpaper, also kept in a separate list. setAllCdnMagazines merges each batch into both
 * groupings without clearing earlier data. It skips items whose ID is already present, compared
 * ignoring case. The getters then read from these groupings.
 */
package com.teltario.collage.template;

import android.text.TextUtils;
import android.util.SparseArray;

import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonElement;

import java.util.ArrayList;

public class MagazineContainer {

	private static MagazineContainer sMagazineContainer = null;

	/**
	 * Keyed by imageCount; only counts above zero are stored.
	 */
	private SparseArray<ArrayList<ContentDataItem>> mAllCdnMagazines;
	/**
	 * Null until a non-empty batch adds a wallpaper item, and set back to null whenever it ends up
	 * empty, so callers must handle null.
	 */
	private ArrayList<ContentDataItem> mWallpaperCdnMagazines;

	private MagazineContainer() {
		mAllCdnMagazines = new SparseArray<ArrayList<ContentDataItem>>();
	}

	synchronized public static MagazineContainer getInstance() {
		if (sMagazineContainer == null) {
			sMagazineContainer = new MagazineContainer();
		}
		return sMagazineContainer;
	}

	public void setAllCdnMagazines(ArrayList<ContentDataItem> list) {
		// A null or empty batch leaves the cache untouched.
		if (list == null || list.size() == 0) {
			return;
		}
		if (mWallpaperCdnMagazines == null) {
			mWallpaperCdnMagazines = new ArrayList<>();
		}
		long time = System.currentTimeMillis();
		for (ContentDataItem item : list) {
			// getJSON() is dereferenced directly, so every item is expected to carry JSON.
			JsonElement elem = item.getJSON().get("topic");
			if (elem != null && !elem.isJsonNull()) {
				String topic = elem.getAsString();
				if (!TextUtils.isEmpty(topic) && topic.equalsIgnoreCase("wallpaper")) {
					if (!findMagazineExist(mWallpaperCdnMagazines, item.getID())) {
						mWallpaperCdnMagazines.add(item);
					}
				}
			}
			elem = item.getJSON().get("imageCount");
			if (elem != null) {
				int imageCount = elem.getAsInt();
				if (imageCount > 0) {
					ArrayList<ContentDataItem> temp = mAllCdnMagazines.get(imageCount);
					if (temp == null) {
						temp = new ArrayList<>();
					}

					if (!findMagazineExist(temp, item.getID())) {
						temp.add(item);
					}
					mAllCdnMagazines.put(imageCount, temp);
				}
			}
		}
		if(mWallpaperCdnMagazines.size() == 0) {
			mWallpaperCdnMagazines = null;
		}
	}

	private boolean findMagazineExist(ArrayList<ContentDataItem> magaiznes, String id) {
		for (ContentDataItem mag : magaiznes) {
			if (mag.getID().equalsIgnoreCase(id)) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<ContentDataItem> getAllCdnMagazinesByImageCount(int count) {
		return getAllCdnMagazinesByImageCount(count, false);
	}

	public ArrayList<ContentDataItem> getAllCdnMagazinesByImageCount(int count, boolean fileExist) {
		ArrayList<ContentDataItem> data = new ArrayList<>();
		// Returns a new list, so callers may change it without touching the cache; with fileExist
		// set, only items whose content file is present are kept.
		ArrayList<ContentDataItem> tmp = mAllCdnMagazines.get(count);
		if (tmp != null) {
			for (ContentDataItem item : tmp) {
				if (fileExist) {
					if (item.isContentFileExist()) {
						data.add(item);
					}
				} else {
					data.add(item);
				}
			}
		}
		return data;
	}

	public ArrayList<ContentDataItem> getWallpaperCdnMagazines() {
		// Returns the cached list itself, or null when there are no wallpaper items.
		return mWallpaperCdnMagazines;
	}
}
