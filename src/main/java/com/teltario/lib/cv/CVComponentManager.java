/*
 * Relays content-list, image, banner, thumbnail, preview and sample results from the CDN and
 * purchase layers to vendor callbacks. A list request runs proccessIAB, then proccessPurchase once
 * the IAB step reports back, then returnList. returnList validates files after a restore, notifies
 * listeners and, if asked, starts image and banner downloads on the CDNController. Each callbackX
 * method tells the caller's own callback first and then the callbacks registered in
 * mTypeCallbackMap for the content type. CVInnerCallback binds a caller's callbacks to this
 * manager so results from the CDN side come back through those methods.
 */
package com.teltario.lib.cv;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.lib.cv.ContentVendor.OnDownloadCallback;
import com.teltario.lib.cv.ContentVendor.OnVendorCallback;
import com.teltario.lib.cv.PurchaseInterface.OnIabListUpdateListener;
import com.teltario.lib.cv.PurchaseInterface.OnPurchasedListGetListener;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentSetIndex;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class CVComponentManager {
	private static String TAG = CVComponentManager.class.getSimpleName();

	/**
	 * Passed to PurchaseInterface.isRestoreDone when returnList decides whether to validate files.
	 */
	private Context						mContext;
	/**
	 * Performs file validation and the image and banner downloads; proccessImageAndBanner stops
	 * with a log when it is null.
	 */
	private final CDNController 		mCDNController;
	/**
	 * Runs the IAB and owned-purchase queries and receives the host chosen in
	 * CVInnerCallback.onUpdateIndexFinish.
	 */
	private final PurchaseInterface 	mPurchaseInterface;
	/**
	 * Keyed by content type. Registration creates the Vector for a type the first time it is
	 * needed.
	 */
	private Map<String, Vector<OnVendorCallback>> mTypeCallbackMap 	= new HashMap<String, Vector<OnVendorCallback>>();
	/**
	 * Guards the map during register and unregister, which also synchronize on this instance.
	 */
	private Object mListenerLock										= new Object();
	
	public CVComponentManager(Context context, CDNController cdn, PurchaseInterface pm) {
		this.mCDNController 	= cdn;
		this.mPurchaseInterface = pm;
		this.mContext			= context;
	}
	
	/**
	 * Called by CVInnerCallback.onUpdateIndexFinish with a URL chosen from the index's server
	 * list, before the index-finished callback fires.
	 */
	public void setPurchaseManagerHost(String host) {
		mPurchaseInterface.setHost(host);
	}
	
	/**
	 * Runs the same chain as proccessIAB, so the IAB step comes first and the purchase step is
	 * reached through it.
	 */
	public void proccessPurchaseAndIAB(final String fileType, final CVInnerCallback cvCallback,
			final Bundle indexResult, final boolean needToUpdateList) {
		proccessIAB(fileType, cvCallback, indexResult, needToUpdateList);
	}
	
	public void proccessIAB(final String fileType, final CVInnerCallback cvCallback,
			final Bundle indexResult, final boolean needToUpdateList) {
		// The price bundle handed to onListGet is ignored; the original indexResult is what goes
		// on to the purchase step.
		mPurchaseInterface.proccessIAB(indexResult, new OnIabListUpdateListener() {
			@Override
			public void onListGet(Bundle iabPriceBundle) {
				proccessPurchase(fileType, cvCallback, indexResult, needToUpdateList);
			}
		});
	}
	
	public void proccessPurchase(final String fileType, final CVInnerCallback cvCallback,
			final Bundle indexResult ,final boolean needToUpdateList) {
		// This listener forwards the bundle it receives, so returnList and every listener see
		// getOwnedResult rather than the indexResult given here.
		mPurchaseInterface.proccessPurchase(indexResult, new OnPurchasedListGetListener() {
			@Override
			public void onListGet(Bundle getOwnedResult) {
				returnList(fileType, cvCallback, getOwnedResult, needToUpdateList);
			}
		});
	}
	
	public void returnList(final String fileType, final CVInnerCallback cvCallback,
			final Bundle indexResult, final boolean needToUpdateList) {
		// Check file valid.
		if (mPurchaseInterface.isRestoreDone(mContext)) {
			LogUtils.i(TAG, "Restore has been done.");
			mCDNController.checkFileValid(fileType, indexResult);
		} else {
			LogUtils.i(TAG, "Restore has been not done.");
		}
		
		// Callback result.
		callbackUpdateList(fileType, cvCallback.getVendorCallback(), indexResult, needToUpdateList);
		
		// Proccess image and banner.
		if (needToUpdateList) {
			// Images and banners are fetched only after listeners have received the list, and only
			// when needToUpdateList is true.
			proccessImageAndBanner(indexResult, cvCallback);
		}
	}
	
	/**
	 * Reads KEY_ITEMS_DATA and then KEY_BANNERS_DATA from the bundle. A missing item list returns
	 * before banners are read, so a bundle with banners but no items updates nothing.
	 */
	public void proccessImageAndBanner(Bundle indexResult, CVInnerCallback cvCallback) {
		if (mCDNController == null) {
			LogUtils.e(TAG, "Check purchase error, CDNController is null and stop updating.");
			return;
		}
		
		// Update images.
		ArrayList<ContentDataItem> contentList = indexResult.getParcelableArrayList("KEY_ITEMS_DATA");
		if (contentList == null) {
			LogUtils.e(TAG, "ContentDataItem is empty and stop updating.");
			return;
		}
		mCDNController.updateImage(contentList, cvCallback);
		
		// Update banners.
		ArrayList<ContentDataBanner> bannerList = indexResult.getParcelableArrayList("KEY_BANNERS_DATA");
		if (bannerList == null) {
			LogUtils.e(TAG, "ContentDataBanner is empty, and stop updating.");
			return;
		}
		mCDNController.updateBanners(bannerList, cvCallback);
	}
	
	/**
	 * Fails silently, apart from the log, when the callback is null
	 * or the same callback (by equals) is already registered. Duplicates are therefore never
	 * stored.
	 */
	public synchronized void registerVendorListner(String type, OnVendorCallback callback) {
		LogUtils.d(TAG, "register vendor listner for " + type);
		synchronized (mListenerLock) {
			Vector<OnVendorCallback> onVendorList = mTypeCallbackMap.get(type);
			// The Vector is created and stored before the callback is checked, so a rejected null
			// callback still leaves an empty list for a new type.
			if (onVendorList == null) {
				onVendorList = new Vector<OnVendorCallback>();
				mTypeCallbackMap.put(type, onVendorList);
			}
			// indexOf compares with equals, so registering a second equal callback is refused.
			if (callback == null || onVendorList == null || onVendorList.indexOf(callback) != -1) {
				LogUtils.e(TAG, "Register callback fail.");
				return ;
			}
			onVendorList.add(callback);
		}
	}
	
	/**
	 * Removes the first entry equal to callback. The type's Vector stays in the map even when it
	 * becomes empty, and the dispatch methods then return early on isEmpty.
	 */
	public synchronized void unregisterVendorListner( String type, OnVendorCallback callback ){
		LogUtils.d(TAG, "unregister vendor listner for " + type);
		synchronized (mListenerLock) {
			Vector<OnVendorCallback> onVendorList = mTypeCallbackMap.get(type);
			if (onVendorList == null) {
				LogUtils.e(TAG, "Unregister callback fail.");
				return ;
			}
			int index = onVendorList.indexOf(callback);
			if (index == -1) {
				LogUtils.e(TAG, "Unregister callback fail with not found.");
				return ;
			}
			onVendorList.remove(index);
		}
	}
	
	/**
	 * The direct callback is told first, then each callback registered for type. A callback passed
	 * here that is also registered for type receives onErrorOfList twice.
	 */
	public void callbackError(String type, OnVendorCallback callback, Bundle error) {
		LogUtils.i(TAG, "callback error of get list");
		if (callback != null) {
			callback.onErrorOfList(error);
		}
		Vector<OnVendorCallback> onVendorList = mTypeCallbackMap.get(type);
		if (onVendorList == null || onVendorList.isEmpty()) {
			return ;
		}
		Iterator<OnVendorCallback> itr = onVendorList.iterator();
		while(itr.hasNext()) {
			OnVendorCallback vendContentlist = itr.next();
			if (vendContentlist != null) {
				vendContentlist.onErrorOfList(error);
			} else {
				// Removing through the iterator keeps the Vector's fail-fast iterator valid,
				// whereas onVendorList.remove inside the loop would throw
				// ConcurrentModificationException.
				itr.remove();
			}
		}
	}
	
	/**
	 * item must be non-null because its getType supplies the map key. A null or empty type ends
	 * the call after the direct callback, so registered listeners are not reached.
	 */
	public void callbackThumbnailError(OnVendorCallback callback, ContentDataItem item, Bundle error) {
		LogUtils.i(TAG, "callback error of get thumb");
		if (callback != null) {
			callback.onErrorOfThumbnail(item, error);
		}
		String type = item.getType();
		if (TextUtils.isEmpty(type)) {
			LogUtils.e(TAG, "Miss the type of item.");
			return ;
		}
		Vector<OnVendorCallback> onVendorList = mTypeCallbackMap.get(type);
		if (onVendorList == null || onVendorList.isEmpty()) {
			return ;
		}
		Iterator<OnVendorCallback> itr = onVendorList.iterator();
		while(itr.hasNext()) {
			OnVendorCallback vendContentlist = itr.next();
			if (vendContentlist != null) {
				vendContentlist.onErrorOfThumbnail(item, error);
			} else {
				itr.remove();
			}
		}
	}
	
	/**
	 * Follows the same order as callbackThumbnailError: the direct callback, then the listeners
	 * registered under item.getType(), pruning null entries.
	 */
	public void callbackPreviewError(OnVendorCallback callback, ContentDataItem item, Bundle error) {
		LogUtils.i(TAG, "callback error of get preview");
		if (callback != null) {
			callback.onErrorOfPreview(item, error);
		}
		String type = item.getType();
		if (TextUtils.isEmpty(type)) {
			LogUtils.e(TAG, "Miss the type of item.");
			return ;
		}
		Vector<OnVendorCallback> onVendorList = mTypeCallbackMap.get(type);
		if (onVendorList == null || onVendorList.isEmpty()) {
			return ;
		}
		Iterator<OnVendorCallback> itr = onVendorList.iterator();
		while(itr.hasNext()) {
			OnVendorCallback vendContentlist = itr.next();
			if (vendContentlist != null) {
				vendContentlist.onErrorOfPreview(item, error);
			} else {
				itr.remove();
			}
		}
	}
	
	/**
	 * index goes unchanged to the direct callback and to each registered listener.
	 */
	public void callbackSampleError(OnVendorCallback callback, ContentDataItem item, Bundle error, int index) {
		LogUtils.i(TAG, "callback error of get sample");
		if (callback != null) {
			callback.onErrorOfSample(item, error, index);
		}
		String type = item.getType();
		if (TextUtils.isEmpty(type)) {
			LogUtils.e(TAG, "Miss the type of item.");
			return ;
		}
		Vector<OnVendorCallback> onVendorList = mTypeCallbackMap.get(type);
		if (onVendorList == null || onVendorList.isEmpty()) {
			return ;
		}
		Iterator<OnVendorCallback> itr = onVendorList.iterator();
		while(itr.hasNext()) {
			OnVendorCallback vendContentlist = itr.next();
			if (vendContentlist != null) {
				vendContentlist.onErrorOfSample(item, error, index);
			} else {
				itr.remove();
			}
		}
	}
	
	/**
	 * The banner's own type selects the listener list, so banners and items of one type reach the
	 * same registered callbacks.
	 */
	public void callbackBannerError(OnVendorCallback callback, ContentDataBanner banner, Bundle error) {
		LogUtils.i(TAG, "callback error of get banners");
		if (callback != null) {
			callback.onErrorOfBanner(banner, error);
		}
		String type = banner.getType();
		if (TextUtils.isEmpty(type)) {
			LogUtils.e(TAG, "Miss the type of item.");
			return ;
		}
		Vector<OnVendorCallback> onVendorList = mTypeCallbackMap.get(type);
		if (onVendorList == null || onVendorList.isEmpty()) {
			return ;
		}
		Iterator<OnVendorCallback> itr = onVendorList.iterator();
		while(itr.hasNext()) {
			OnVendorCallback vendContentlist = itr.next();
			if (vendContentlist != null) {
				vendContentlist.onErrorOfBanner(banner, error);
			} else {
				itr.remove();
			}
		}
	}
	
	/**
	 * Only the direct callback hears of an index update; registered listeners are not notified.
	 */
	public void callbackUpdateIndex(OnVendorCallback callback) {
		LogUtils.d(TAG, "Callback update list");
		if (callback != null) {
			callback.onUpdateIndexFinish();
		}
	}
	
	/**
	 * Dispatches whatever bundle returnList received, which on the purchase path is the
	 * owned-purchase result.
	 */
	public void callbackUpdateList(String type, OnVendorCallback callback, Bundle result, boolean needProcess) {
		LogUtils.d(TAG, "Callback update list");
		if (callback != null) {
			callback.onUpdateContentList(result);
		}
		Vector<OnVendorCallback> onVendorList = mTypeCallbackMap.get(type);
		if (onVendorList == null || onVendorList.isEmpty()) {
			return ;
		}
		Iterator<OnVendorCallback> itr = onVendorList.iterator();
		while(itr.hasNext()) {
			OnVendorCallback vendContentlist = itr.next();
			if (vendContentlist != null) {
				vendContentlist.onUpdateContentList(result);
			} else {
				itr.remove();
			}
		}
	}
	
	/**
	 * Has three audiences: the direct callback, the download callback, which alone receives
	 * downloadType, and the listeners registered for item.getType(). Both direct callbacks fire
	 * even when the type is empty, since that check comes after them.
	 */
	public void callbackThumbnail(OnVendorCallback callback, OnDownloadCallback downloadCallback,
			int downloadType, ContentDataItem item) {
		LogUtils.d(TAG, "Callback update thumb.");
		if (callback != null) {
			callback.onUpdateThumbnail(item);
		}
		if (downloadCallback != null) {
			downloadCallback.onUpdateThumbnail(item, downloadType);
		}
		String type = item.getType();
		if (TextUtils.isEmpty(type)) {
			LogUtils.e(TAG, "Miss the type of item.");
			return ;
		}
		Vector<OnVendorCallback> onVendorList = mTypeCallbackMap.get(type);
		if (onVendorList == null || onVendorList.isEmpty()) {
			return ;
		}
		Iterator<OnVendorCallback> itr = onVendorList.iterator();
		while(itr.hasNext()) {
			OnVendorCallback vendContentlist = itr.next();
			if (vendContentlist != null) {
				vendContentlist.onUpdateThumbnail(item);
			} else {
				itr.remove();
			}
		}
	}
	
	/**
	 * Registered listeners are reached only when the item carries a non-empty type.
	 */
	public void callbackPreview(OnVendorCallback callback, ContentDataItem item) {
		LogUtils.i(TAG, "Callback update preview.");
		if (callback != null) {
			callback.onUpdatePreview(item);
		}
		String type = item.getType();
		if (TextUtils.isEmpty(type)) {
			LogUtils.e(TAG, "Miss the type of item.");
			return ;
		}
		Vector<OnVendorCallback> onVendorList = mTypeCallbackMap.get(type);
		if (onVendorList == null || onVendorList.isEmpty()) {
			return ;
		}
		Iterator<OnVendorCallback> itr = onVendorList.iterator();
		while(itr.hasNext()) {
			OnVendorCallback vendContentlist = itr.next();
			if (vendContentlist != null) {
				vendContentlist.onUpdatePreview(item);
			} else {
				itr.remove();
			}
		}
	}
	
	public void callbackSample(OnVendorCallback callback, ContentDataItem item, int index) {
		LogUtils.d(TAG, "Callback sample index:" + index);
		if (callback != null) {
			callback.onUpdateSample(item, index);
		}
		String type = item.getType();
		if (TextUtils.isEmpty(type)) {
			LogUtils.e(TAG, "Miss the type of item.");
			return ;
		}
		Vector<OnVendorCallback> onVendorList = mTypeCallbackMap.get(type);
		if (onVendorList == null || onVendorList.isEmpty()) {
			return ;
		}
		Iterator<OnVendorCallback> itr = onVendorList.iterator();
		while(itr.hasNext()) {
			OnVendorCallback vendContentlist = itr.next();
			if (vendContentlist != null) {
				vendContentlist.onUpdateSample(item, index);
			} else {
				itr.remove();
			}
		}
	}
	
	/**
	 * The direct callback is notified before the type check, so it hears of the banner even when
	 * the type is empty.
	 */
	public void callbackBanner(OnVendorCallback callback, ContentDataBanner banner) {
		LogUtils.i(TAG, "Callback update banner.");
		if (callback != null) {
			callback.onUpdateBanner(banner);
		}
		String type = banner.getType();
		if (TextUtils.isEmpty(type)) {
			LogUtils.e(TAG, "Miss the type of item.");
			return ;
		}
		Vector<OnVendorCallback> onVendorList = mTypeCallbackMap.get(type);
		if (onVendorList == null || onVendorList.isEmpty()) {
			return ;
		}
		Iterator<OnVendorCallback> itr = onVendorList.iterator();
		while(itr.hasNext()) {
			OnVendorCallback vendContentlist = itr.next();
			if (vendContentlist != null) {
				vendContentlist.onUpdateBanner(banner);
			} else {
				itr.remove();
			}
		}
	}
	
	/**
	 * Wraps the caller's callbacks so results that the CDN side reports later come back through
	 * this manager's dispatch methods.
	 */
	public CVInnerCallback getInnerCallback(OnVendorCallback callback, OnDownloadCallback downloadCallback) {
		return new CVInnerCallback(callback, downloadCallback, this);
	}
	
	/**
	 * With no download callback, onUpdateThumbnail(item, type) reaches only the vendor callback
	 * and the registered listeners.
	 */
	public CVInnerCallback getInnerCallback(OnVendorCallback callback) {
		return new CVInnerCallback(callback, null, this);
	}
	
	/**
	 * Caller-specific handle that proccessImageAndBanner passes to CDNController.updateImage and
	 * updateBanners. Each method forwards to the matching manager method, using the stored vendor
	 * callback as the direct callback.
	 */
	public class CVInnerCallback {
		private final OnVendorCallback mVendorCallback;
		private final OnDownloadCallback mOnDownloadCallback;
		/**
		 * getInnerCallback sets this to the manager that created the handle.
		 */
		private final CVComponentManager mManager;
		
		public CVInnerCallback(OnVendorCallback vendorCallback,
				OnDownloadCallback downloadCallback, CVComponentManager manager) {
			mVendorCallback 	= vendorCallback;
			mManager 			= manager;
			mOnDownloadCallback = downloadCallback;
		}
		
		/**
		 * When setIndex is non-null and needProcess is true, the purchase host is first set to the
		 * URL that CVUtils.getServerUrlByRandow returns for the index's server list. Otherwise
		 * only the index-finished callback runs.
		 */
		public void onUpdateIndexFinish(ContentSetIndex setIndex, boolean needProcess) {
			if (setIndex != null && needProcess) {
				LogUtils.i(TAG, "Set host url.");
				String url = CVUtils.getServerUrlByRandow(setIndex.getServerList());
				mManager.setPurchaseManagerHost(url);
			}
			mManager.callbackUpdateIndex(mVendorCallback);
		}
		
		public OnVendorCallback getVendorCallback() {
			return this.mVendorCallback;
		}
		
		/**
		 * Lets the CDN side report a list directly, without the IAB and purchase steps.
		 */
		public void returnList(String fileType, Bundle indexResult, boolean needToUpdateList) {
			mManager.returnList(fileType, this, indexResult, needToUpdateList);
		}
		
		/**
		 * needProcess becomes needToUpdateList for the whole chain and decides whether images and
		 * banners are fetched at the end.
		 */
		public void proccessPurchaseAndIAB(String fileType, Bundle indexResult, boolean needProcess) {
			mManager.proccessPurchaseAndIAB(fileType, this, indexResult, needProcess);
		}

		/**
		 * Reports DOWNLOAD_TYPE.FROM_CACHE (0) and passes no download callback, so only the vendor
		 * callback and the listeners hear of it.
		 */
		public void onUpdateThumbnail(ContentDataItem item) {
			mManager.callbackThumbnail(mVendorCallback, null, Constants.DOWNLOAD_TYPE.FROM_CACHE, item);
		}
		
		public void onUpdateThumbnail(ContentDataItem item, int type) {
			mManager.callbackThumbnail(mVendorCallback, mOnDownloadCallback, type, item);
		}
		
		public void onUpdatePreview(ContentDataItem item) {
			mManager.callbackPreview(mVendorCallback, item);
		}
		
		public void onUpdateBanner(ContentDataBanner banner) {
			mManager.callbackBanner(mVendorCallback, banner);
		}
		
		public void onUpdateSample(ContentDataItem item, int index) {
			mManager.callbackSample(mVendorCallback, item, index);
		}
		
		/**
		 * fileType picks the registered listeners that receive the error, since a list error
		 * carries no item to take a type from.
		 */
		public void onErrorOfList(String fileType, Bundle error) {
			mManager.callbackError(fileType, mVendorCallback, error);
		}
		
		public void onErrorOfThumbnail(ContentDataItem item, Bundle error) {
			mManager.callbackThumbnailError(mVendorCallback, item, error);
		}
		
		public void onErrorOfPreview(ContentDataItem item, Bundle error) {
			mManager.callbackPreviewError(mVendorCallback, item, error);
		}
		
		public void onErrorOfBanner(ContentDataBanner banner, Bundle error) {
			mManager.callbackBannerError(mVendorCallback, banner, error);
		}
		
		public void onErrorOfSample(ContentDataItem item, Bundle error, int index) {
			mManager.callbackSampleError(mVendorCallback, item, error, index);
		}
		
	}
	

	
}
