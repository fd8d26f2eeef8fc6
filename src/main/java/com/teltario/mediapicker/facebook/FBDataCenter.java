/*
 * Process-wide hub for the photo picker's Facebook data: login, the album list, the user's photo
 * selection and an album image cache. setContext or isFBAvailable must be called first with an
 * Activity, since they create the Facebook wrapper that getFBSession, and both query tasks, depend
 * on. isFBAvailable loads albums right away when already logged in; otherwise it starts login, and
 * loginListener calls updateData on success. FBAlbumQueryTask pages through the user's albums and
 * makes one extra request per album for its cover image. On the UI thread it copies the results
 * into albumList and reports to the FBDataCenterListenetr. selectList keeps the picked FBImage
 * objects in the order they were chosen.
 */
package com.teltario.mediapicker.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import com.teltario.lite.facebook.Facebook;
import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.mediapicker.Tool;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBDataCenter {

	/**
	 * Created eagerly at class load and reached through defaultChenter.
	 */
	static FBDataCenter datachenter = new FBDataCenter();

	private FBDataCenterListenetr listener = null;

	private Facebook facebook;

	private Session session = null;
	private boolean albumProcessEnd = false;
	private String albumNext = null;
	/**
	 * Stays the same list object for the singleton's lifetime; queries replace its contents in
	 * place.
	 */
	private ArrayList<FBAlbum> albumList = new ArrayList<FBAlbum>();

	private Context context = null;

	private List<FBImage> selectList = new ArrayList<FBImage>();

	private FBDataCenter() {
	}

	public static FBDataCenter defaultChenter() {
		return datachenter;
	}

	/**
	 * The context is cast to Activity, so another Context type throws ClassCastException. The
	 * wrapper is built only once, so later contexts do not rebind it.
	 */
	public void setContext(Context _context) {
		context = _context;
		if (facebook == null) {
			facebook = new Facebook((Activity) context, facebook_ID());
		}
	}

	public void setFBDataCenterListenetr(FBDataCenterListenetr _listener) {
		listener = _listener;
	}

	/**
	 * On success updateData runs, which queries only when no albums are loaded yet.
	 */
	private LoginListener loginListener = new LoginListener() {
		@Override
		public void onLoginSuccess(int source) {
			Tool.log("onFacebookLoginSuccess");
			updateData();
		}

		@Override
		public void onLoginFail(int source, int errorCode, String msg) {
			Tool.log("onFacebookLoginFail");
			if (listener != null) {
				listener.facebookLoginFail();
			}
		}
	};

	private FBAlbum.FBAlbumListenetr albumListenetr = new FBAlbum.FBAlbumListenetr() {

		@Override
		public void startQueryImageData(String albumId, String albumName) {

		}

		@Override
		public void getImages(FBAlbum album) {

		}

		@Override
		public void getImagesFail() {

		}
	};

	public ArrayList<FBAlbum> getAlbumList() {
		return albumList;
	}

	/**
	 * True means already logged in and a load was requested. False means login was started, and
	 * the outcome arrives through loginListener or facebookLoginFail.
	 */
	public boolean isFBAvailable(Context _context) {
		boolean result = false;

		context = _context;

		if (facebook == null) {
			facebook = new Facebook((Activity) context, facebook_ID());
		}

		if (facebook.isLogin("")) {
			updateData(); 
			result = true;
		} else {
			facebook.login(loginListener,Tool.getAppName());
		}

		return result;
	}

	/**
	 * Rejects an image already present by equals, so a photo cannot be selected twice through this
	 * method.
	 */
	public boolean selectImage(FBImage imageData) {
		boolean result = false;
		if (selectList.contains(imageData)) {
			result = false;
		} else {
			result = selectList.add(imageData);
		}

		return result;
	}
	
	/**
	 * First removes by equals. If that finds nothing, it removes the first entry whose id matches
	 * case-insensitively. The loop breaks right after remove, which keeps the for-each iterator
	 * from advancing over the changed list.
	 */
	public boolean unselectImage(FBImage imageData){
		boolean result = true;
		
		if(selectList.indexOf(imageData) == -1){
			
			result = false;
			
			// fall back to matching by image id
			for(FBImage image:selectList){
				if(image.getId().equalsIgnoreCase(imageData.getId())){
					selectList.remove(image);
					result = true;
					break;
				}
			}
			
		}else{
			result = selectList.remove(imageData);
		}
		
		return result;
	}
	
	/**
	 * Removing the list's own elements empties it.
	 */
	public void unSelectAll(){
		selectList.removeAll(selectList);
	}

	public List<FBImage> getSelectData() {
		return selectList;
	}

	public boolean isImageSelected(FBImage imageData) {

		return selectList.contains(imageData);
	}

	/**
	 * These lookups scan the whole selection with case-insensitive matches on id, source URL or
	 * thumbnail URL.
	 */
	public boolean isImageIdSelected(String image_id) {
		boolean result = false;
		
		for (FBImage imageData : selectList) {
				if(imageData.getId().equalsIgnoreCase(image_id)){
					result = true;
					break;
				}
		}
		return result;
	}
	
	public boolean isImageUrlSelected(String image_url) {
		boolean result = false;
		
		for (FBImage imageData : selectList) {
				if(imageData.getSourceUrl().equalsIgnoreCase(image_url)){
					result = true;
					break;
				}
		}
		return result;
	}
	
	public boolean isImageThumbnailUrlSelected(String image_thumbnail_url) {
		boolean result = false;
		
		for (FBImage imageData : selectList) {
				if(imageData.getThumbnailUrl().equalsIgnoreCase(image_thumbnail_url)){
					result = true;
					break;
				}
		}
		return result;
	}

	private class FBAlbumQueryTask extends
			AsyncTask<Void, String, ArrayList<FBAlbum>> {

		@Override
		protected void onPreExecute() {
			if (listener != null) {
				listener.startUpdatingAlbumsData();
			}
		}

		@Override
		protected ArrayList<FBAlbum> doInBackground(Void... params) {

			// Without a session albumList itself is returned; onPostExecute recognizes it by
			// identity and passes it on unchanged.
			Session session = getFBSession();
			if (session != null) {

				String languageString = getLocalString();

				Bundle param = new Bundle();

				if (languageString != null) {
					param.putString("locale", languageString);
				}

				param.putString("fields", "name,cover_photo,count");
				param.putString("limit", "100");

				// Albums are collected here and copied into albumList on the UI thread in
				// onPostExecute, so albumList stays the object handed to listeners.
				ArrayList<FBAlbum> albums = new ArrayList<FBAlbum>();

				// Every query starts from the first page.
				albumNext = null;

				do {
					if (albumNext != null) {
						param.putString("after", albumNext);
					}

					Request albumRequest = new Request(session, "me/albums",
							param, HttpMethod.GET, null);
					Response response = albumRequest.executeAndWait();
					
					// A null response or graph object on any page discards all albums gathered so
					// far; the listener gets updatingAlbumsDataFail and albumList keeps its old
					// contents.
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
							try {
								JSONObject jsonObject = dataArray
										.getJSONObject(i);
								// Albums missing cover_photo, id, name or count throw here and are
								// skipped by the catches below.
								String cover_photo = jsonObject
										.getString("cover_photo");
								
								if(cover_photo != null){
									String id = jsonObject.getString("id");
									String name = jsonObject.getString("name");
									int count = jsonObject.getInt("count");

									// fetch the cover photo to get its smallest image url
									Bundle coverParam = new Bundle();
									coverParam.putString("fields", "images");
									Request coverRequest = new Request(session,
											cover_photo, coverParam,
											HttpMethod.GET, null);
									Response coverResponse = coverRequest
											.executeAndWait();
									// A failed cover request gives a null graph object, and the
									// resulting exception drops only this album.
									GraphObject coverResultObject = coverResponse
											.getGraphObject();
									JSONObject coverJson = coverResultObject.getInnerJSONObject();
									JSONArray images = coverJson
											.getJSONArray("images");
									JSONObject imageData = images
											.getJSONObject(images.length() - 1);
									String coverUrl = imageData
											.getString("source");

									FBAlbum album = new FBAlbum(id,
											cover_photo, coverUrl, name, count);

									albums.add(album);
								}
								
							} catch (JSONException e) {
								continue;
							} catch (Exception e) {
								continue;
							}
						}
					}

					// Paging ends under the same rules as the photo query: no paging object, no
					// "next", or no readable cursors.after.
					if (paging instanceof JSONObject) {
						String next = null;
						try {
							next = ((JSONObject) paging).getString("next");
						} catch (JSONException e) {
							Tool.log(e.toString());
						}
						
						if (next == null) {
							albumProcessEnd = true;
							albumNext = null;
						} else {
							albumProcessEnd = false;
							try {
								albumNext = ((JSONObject) paging).getJSONObject(
												"cursors").getString("after");
								
							}catch(JSONException e){
								albumNext = null;
								albumProcessEnd = true;
								Tool.log(e.toString());
								
							}
						}
					} else {
						albumProcessEnd = true;
						albumNext = null;
					}
				} while (!albumProcessEnd);
				return albums;
			}

			return albumList;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			Tool.log(values[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<FBAlbum> result) {
			if (result != null && result != albumList) {
				albumList.removeAll(albumList);
				albumList.addAll(result);
				result = albumList;
			}
			// For example, a null session reports the current albumList through getAlbumsData, not
			// a failure.
			if (listener != null) {
				if (result == null) {
					listener.updatingAlbumsDataFail();
				} else {
					listener.getAlbumsData(result);
				}
			}
		}
	}

	/**
	 * Does nothing when albums are already loaded; use forceUpdateData to reload.
	 */
	public void updateData() {
		if (albumList.size() == 0) {
			FBAlbumQueryTask task = new FBAlbumQueryTask();
			task.execute();
		}
	}

	/**
	 * Empties albumList first, so until the task completes readers of getAlbumList see no albums.
	 */
	public void forceUpdateData() {
		albumList.removeAll(albumList);
		FBAlbumQueryTask task = new FBAlbumQueryTask();
		task.execute();
	}

	/**
	 * For example, language "en" and country "US" give "en_US"; a locale with no country gives
	 * "en_".
	 */
	public String getLocalString() {
		String cCode = Locale.getDefault().getCountry();
		String lCode = Locale.getDefault().getLanguage();
		return lCode + "_" + cCode;
	}

	public interface FBDataCenterListenetr {

		public void startUpdatingAlbumsData();

		public void getAlbumsData(ArrayList<FBAlbum> albums);

		public void updatingAlbumsDataFail();

		public void facebookLoginFail();
	}

	/**
	 * Null until setContext or isFBAvailable has created the wrapper.
	 */
	public Session getFBSession() {
		return facebook != null ? facebook.getApi().getFBSession() : null;
	}

	/**
	 * Picks between two app ids by Tool.getAppStyle.
	 */
	public String facebook_ID(){
		return Tool.getAppStyle() == Tool.COLLAGE_STYLE ? "YOUR_COLLAGE_FACEBOOK_APP_ID" : "YOUR_FACEBOOK_APP_ID";
	}
	
	/**
	 * Soft references let the garbage collector reclaim cached lists under memory pressure, after
	 * which restoreAlbum returns false.
	 */
	private ConcurrentHashMap<String, SoftReference<ArrayList<FBImage>>> imageTableMemoryCache = new ConcurrentHashMap<String, SoftReference<ArrayList<FBImage>>>();

	/**
	 * Stores a reference to the album's current list, which may be empty; getImages may also start
	 * a query here.
	 */
	public void saveAlbum(FBAlbum album) {
		imageTableMemoryCache.put(album.getId(),
				new SoftReference<ArrayList<FBImage>>(album.getImages()));
	}

	public boolean restoreAlbum(FBAlbum album) {

		SoftReference<ArrayList<FBImage>> images_ref = imageTableMemoryCache
				.get(album.getId());

		if (images_ref != null) {
			ArrayList<FBImage> images = images_ref.get();
			if (images != null) {
				album.setImages(images);
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds a path in the public Downloads folder, creating it if needed. The file name is the
	 * URL's hashCode plus ".png", so equal URLs always map to the same file, and a negative hash
	 * gives a name such as "-42.png".
	 */
	public String getCloudImagePath(String url) {
		String publicFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
				+ File.separator;
		File folderFile = new File(publicFolderPath);
		if (!folderFile.exists()) {
			folderFile.mkdirs();
		}

		return publicFolderPath + url.hashCode() + ".png";
	}
}
