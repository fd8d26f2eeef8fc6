/*
 * Holds one photo album's metadata and loads its photos from the Graph API on demand. getImages
 * returns the current list at once and, when the list is empty and the id is non-empty, starts
 * FBImageQueryTask. The task reads the session from the FBDataCenter singleton and pages through
 * the album's photos on a background thread. On the UI thread it reports to the one-shot
 * FBAlbumListenetr. The static LRU cache and clearCache let photo lists be stashed by album id and
 * restored into other FBAlbum instances.
 */
package com.teltario.mediapicker.facebook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import com.teltario.mediapicker.Tool;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBAlbum implements Serializable{

	private static final long serialVersionUID = 8125748531749807913L;

	private String id;
	private String coverPhotoId;
	private int count = 0;

	private String coverPhotoUrl;

	private String name;

	private ArrayList<FBImage> images;

	/**
	 * One-shot callback: onPostExecute sets it back to null after reporting, so each query
	 * notifies at most one listener once.
	 */
	private FBAlbumListenetr listener = null;

	/**
	 * The paging state lives on the album and is written by the background task while it loops
	 * over result pages.
	 */
	private boolean imageProcessEnd = false;
	private String imageNext = null;
	/**
	 * Shared by every album and keyed by album id; it is created lazily with room for 100 entries.
	 */
	private static LruCache<String, ArrayList<FBImage>> lruCache;

	public FBAlbum() {
		this.setId("");
		this.setCoverPhotoId("");
		this.setCoverPhotoUrl("");
		this.setName("");

		images = new ArrayList<FBImage>();
	}

	/**
	 * Leaves images null; getImages creates the list on first use and toString treats null as zero
	 * images.
	 */
	public FBAlbum(String _id, String _coverPhotoId, String _coverPhotoUrl,
			String _name, int count) {
		this.setCount(count);
		this.setId(_id);
		this.setCoverPhotoId(_coverPhotoId);
		this.setCoverPhotoUrl(_coverPhotoUrl);
		this.setName(_name);
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCoverPhotoId() {
		return this.coverPhotoId;
	}

	public void setCoverPhotoId(String coverPhotoId) {
		this.coverPhotoId = coverPhotoId;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return this.count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getCoverPhotoUrl() {
		return this.coverPhotoUrl;
	}

	public void setCoverPhotoUrl(String coverPhotoUrl) {
		this.coverPhotoUrl = coverPhotoUrl;
	}

	/**
	 * For example, id "12" named "Trip" with 3 photos gives "FBAlbum:[12][Trip][3 images]".
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		int imageCount = 0;
		if (images != null) {
			imageCount = images.size();
		}
		return String
				.format("FBAlbum:[%s][%s][%d images]", this.id, this.name, imageCount);
	}

	/**
	 * The list returned here is not filled in later, because onPostExecute assigns a new list to
	 * images. Callers that need the loaded photos should pass a listener and read them from the
	 * album it receives.
	 */
	public ArrayList<FBImage> getImages() {

		if (images == null) {
			images = new ArrayList<FBImage>();
		}

		if (images.size() == 0 && !id.equals("")) {
			FBImageQueryTask imageQueryTask = new FBImageQueryTask();
			imageQueryTask.execute();
		}

		return images;
	}

	public ArrayList<FBImage> getImages(FBAlbumListenetr _listener) {
		listener = _listener;
		return getImages();
	}

	public void setImages(ArrayList<FBImage> images) {
		this.images = images;
	}

	public void setListener(FBAlbumListenetr listener) {
		this.listener = listener;
	}

	private class FBImageQueryTask extends
			AsyncTask<Void, String, ArrayList<FBImage>> {

		@Override
		protected void onPreExecute() {
			if (listener != null) {
				listener.startQueryImageData(id, name);
			}
		}

		@Override
		protected ArrayList<FBImage> doInBackground(Void... params) {
			ArrayList<FBImage> imagesResult = new ArrayList<FBImage>();
			// Resets the cursor so every query starts from the first page.
			imageNext = null;
			Session session = FBDataCenter.defaultChenter().getFBSession();
			
			// With no session the loop is skipped and an empty list comes back, which the listener
			// sees as success, not failure.
			if (session != null) {
				Bundle param = new Bundle();
				param.putString("fields", "source,images");
				param.putString("limit", "500");

				do {
					if (imageNext != null) {
						param.putString("after", imageNext);
					}

					Request imagesRequest = new Request(session, id + "/photos",
							param, HttpMethod.GET, null);
					Response response = imagesRequest.executeAndWait();
					
					// A null response or graph object aborts the whole query, and onPostExecute
					// then calls getImagesFail.
					if(response == null){
						return null;
					}
					
					GraphObject resultObject = response.getGraphObject();
					
					if(resultObject == null){
						return null;
					}
					
					Map<String, Object> resultMap = resultObject.asMap();

					Object data = resultMap.get("data");
					Object paging = resultMap.get("paging");

					if (data instanceof JSONArray) {

						JSONArray dataArray = (JSONArray) data;
						for (int i = 0; i < dataArray.length(); i++) {

							// Entries without source, id or a non-empty images array throw and are
							// skipped, so the result may hold fewer photos than the album's count.
							try {
								JSONObject jsonObject = dataArray
										.getJSONObject(i);

								String source_url = jsonObject
										.getString("source");

								String id = jsonObject.getString("id");

								// the last entry of "images" is used as the thumbnail
								JSONArray imageArray = jsonObject
										.getJSONArray("images");
								String thumbnail_url = imageArray
										.getJSONObject(imageArray.length() - 1)
										.getString("source");

								FBImage image = new FBImage(id, thumbnail_url,
										source_url);

								imagesResult.add(image);

							} catch (JSONException e) {

							} catch (Exception e) {

							}
						}

					}

					// Paging stops when paging is absent, when "next" is missing (getString throws
					// and next stays null), or when cursors.after cannot be read.
					if (paging instanceof JSONObject) {

						String next = null;

						try {
							next = ((JSONObject) paging).getString("next");
						} catch (JSONException e) {
							Tool.log(e.toString());
						}

						if (next == null) {
							imageProcessEnd = true;
							imageNext = null;
						} else {
							imageProcessEnd = false;
							try {
								imageNext = ((JSONObject) paging)
										.getJSONObject("cursors").getString(
												"after");
							} catch (JSONException e) {
								imageProcessEnd = true;
								imageNext = null;
							} catch (Exception e) {
								imageProcessEnd = true;
								imageNext = null;
							}
						}
					} else {
						imageProcessEnd = true;
						imageNext = null;
					}
				} while (!imageProcessEnd);
			}

			return imagesResult;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			Tool.log(values[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<FBImage> result) {
			// The listener is cleared after either outcome, so a later getImages without a
			// listener gets no callback.
			if (listener != null) {
				if (result == null) {
					listener.getImagesFail();
					listener = null;
				} else {
					images = result;
					listener.getImages(FBAlbum.this);
					listener = null;
				}
			}
		}

	}

	public interface FBAlbumListenetr {

		public void startQueryImageData(String id, String albumName);

		public void getImages(FBAlbum album);

		public void getImagesFail();
	}

	/**
	 * Calls getImages, which may start a query for an empty album; only a non-empty list at that
	 * moment is cached.
	 */
	public static void cacheFBalbum(FBAlbum album) {
		if (lruCache == null) {
			lruCache = new LruCache<String, ArrayList<FBImage>>(100);
		}

		ArrayList<FBImage> images = album.getImages();
		if (images.size() > 0) {
			lruCache.put(album.getId(), images);
		}
	}

	/**
	 * Returns false when the cache was never created, has no entry for this id, or holds an empty
	 * list.
	 */
	public static boolean restoreCacheFBalbum(FBAlbum album) {
		boolean result = false;

		if (lruCache != null) {
			ArrayList<FBImage> images = lruCache.get(album.getId());
			if (images != null) {
				if (images.size() > 0) {
					album.setImages(images);
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Compares ids exactly and case-sensitively, scanning the loaded list in order; false for a
	 * null id or no images.
	 */
	public boolean containsImageID(String iid) {
		boolean result = false;

		if (iid != null && images != null) {
			if (images.size() > 0) {
				for (FBImage image : images) {
					if (image.getId().equals(iid)) {
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Drops every cached list and starts a fresh 100-entry cache, then wipes the "FBAlbumData"
	 * shared preferences with a synchronous commit.
	 */
	public static void clearCache(Context context) {
		if (lruCache != null) {
			lruCache.evictAll();
			lruCache = null;
			lruCache = new LruCache<String, ArrayList<FBImage>>(100);
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"FBAlbumData", Context.MODE_PRIVATE);
		sharedPreferences.edit().clear().commit();
	}
}
