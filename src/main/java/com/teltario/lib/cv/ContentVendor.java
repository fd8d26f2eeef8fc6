/*
 * Acts as the single entry point that ties one topic's content server, a download controller and
 * in-app purchasing together. getInstance builds one shared instance. Its constructor picks index
 * and service URLs through ServerDispatcher, creates the CDNController from them, and hands the
 * PurchaseManager to CVComponentManager. List, image, sample and content calls go to the
 * controller, with caller callbacks wrapped by the component manager. The forwarders check for a
 * null controller, so after deinit they only log and return a default. New-arrival checks and
 * purchase restore both download and parse the index first, and new-arrival state is kept per type
 * in SharedPreferences.
 */
package com.teltario.lib.cv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.teltario.lib.cv.download.DownloadCallback;
import com.teltario.lib.cv.parse.ContentParser;
import com.teltario.lib.cv.parse.model.ContentDataBanner;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentSetIndex;
import com.teltario.lib.cv.parse.model.ContentSetType;
import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;
import com.teltario.lib.purchase.PurchaseManager;
import com.teltario.lib.purchase.result.PMIabPurchaseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContentVendor {
  static final String TAG = ContentVendor.class.getSimpleName();

  /**
   * Three URL pairs (official, test, standby). ServerDispatcher chooses one index URL and one
   * service URL from them.
   */
  public interface ServerOption {
    public String getTestIndexUrl();
    public String getStandbyIndexUrl();
    public String getIndexUrl();

    public String getTestServiceUrl();
    public String getStandbyServiceUrl();
    public String getServiceUrl();
  }

  /**
   * The shared instance: set by getInstance, cleared by deinit. It is volatile so other threads
   * see the cleared value.
   */
  private static volatile ContentVendor mVendor = null;
  Context mContext;
  CDNController mCDNcontroller;
  CVComponentManager mComponetManager;
  private PurchaseManager mPurchaseManager;
  private ServerDispatcher mServer;
  private String mTopic;

  public interface OnVendorCallback {
    public void onUpdateContentList(Bundle data);
    public void onUpdateThumbnail(ContentDataItem item);
    public void onUpdatePreview(ContentDataItem item);
    public void onUpdateSample(ContentDataItem item, int index);
    public void onUpdateIndexFinish();

    public void onUpdateBanner(ContentDataBanner bannner);

    public void onErrorOfList(Bundle data);
    public void onErrorOfThumbnail(ContentDataItem item, Bundle data);
    public void onErrorOfBanner(ContentDataBanner bannner, Bundle data);
    public void onErrorOfPreview(ContentDataItem item, Bundle data);
    public void onErrorOfSample(ContentDataItem item, Bundle data, int index);
  }

  public interface OnContentCallback {
    public void onUpdateContent(ContentDataItem item);
    public void onDownloadProgress(ContentDataItem item, int progress);
    public void onError(ContentDataItem item, Bundle data);
  }

  // Receives the region code looked up by IP
  public interface OnRegionCallback {
    public void onResult(String result);
  }

  public interface OnDownloadCallback {
    public void onUpdateThumbnail(ContentDataItem item, int total);
  }

  public interface OnPurchaseFinaishedListener {
    public void onPurchaseFinished(ContentDataItem item, PMIabPurchaseResult result);
  }

  public interface NewArrivalCallback {
    public void onResult(Map<String, Boolean> newArrivals);
  }

  /**
   * The test and standby flags are read from CVUtils once, at construction, so the choice of
   * server is fixed for the life of this vendor.
   */
  public class ServerDispatcher {
    private final ServerOption mOption;
    private final boolean FLAG_TEST;
    private final boolean FLAG_STANDBY;

    public ServerDispatcher(ServerOption option) {
      mOption = option;
      FLAG_TEST = CVUtils.isTest();
      FLAG_STANDBY = CVUtils.isStandby();
    }

    public boolean isTest() {
      return FLAG_TEST;
    }

    public boolean isStandby() {
      return FLAG_STANDBY;
    }

    /**
     * Standby is checked first and wins over test. If both flags are true, the standby index URL
     * is used; only test alone gives the test URL.
     */
    public String getIndexUrl() {
      return FLAG_STANDBY ? mOption.getStandbyIndexUrl() : FLAG_TEST ? mOption.getTestIndexUrl() : mOption.getIndexUrl();
    }

    public String getServiceUrl() {
      return FLAG_STANDBY ? mOption.getStandbyServiceUrl() : FLAG_TEST ? mOption.getTestServiceUrl() : mOption.getServiceUrl();
    }
  }

  /**
   * Only the first call creates the instance; later calls return it and ignore their topic. Both
   * getInstance overloads share it, so whichever runs first decides whether a public key and setup
   * listener reach PurchaseManager (this overload passes null for both).
   */
  public static synchronized ContentVendor getInstance(Context context, String topic) {
    if (mVendor == null) {
      mVendor = new ContentVendor(context, topic, true);
    }
    return mVendor;
  }

  /**
   * Releases the controller and purchase manager and clears the shared instance, so the next
   * getInstance builds a new vendor. Methods called on this old object afterwards fall into their
   * null-controller branches.
   */
  public void deinit() {
    if (mCDNcontroller != null) {
      mCDNcontroller.deinit();
    }
    mCDNcontroller = null;

    if (mPurchaseManager != null) {
      mPurchaseManager.release();
    }
    mPurchaseManager = null;

    mServer = null;
    mVendor = null;
  }

  /**
   * Reports true once deinit has cleared either the controller or the server dispatcher.
   */
  public boolean isDeinited() {
    return mCDNcontroller == null || mServer == null;
  }

  /**
   * Every getInstance path passes true for volatileData. The value ends up in
   * CVUtils.setCacheEnabled.
   */
  private ContentVendor(Context context, String topic, boolean volatileData) {
    this(context, topic, (ServerOption) null, volatileData);
  }

  private ContentVendor(Context context, String topic, ServerOption option, boolean volatileData) {
    this(context, topic, option, null, null, volatileData);
  }

  public static synchronized ContentVendor getInstance(Context context, String topic, String base64EncodedPublicKey, PurchaseManager.OnIabSetupListener listener) {
    if (mVendor == null) {
      mVendor = new ContentVendor(context, topic, base64EncodedPublicKey, listener, true);
    }
    return mVendor;
  }

  private ContentVendor(Context context, String topic, String base64EncodedPublicKey, PurchaseManager.OnIabSetupListener listener, boolean volatileData) {
    this(context, topic, (ServerOption) null, base64EncodedPublicKey, listener, volatileData);
  }

  /**
   * Construction order matters: the dispatcher must exist before the controller that uses it. Both
   * the controller and the purchase manager must exist before the component manager that receives
   * them.
   */
  private ContentVendor(Context context, String topic, ServerOption option,
                        String base64EncodedPublicKey, PurchaseManager.OnIabSetupListener listener, boolean volatileData) {
    mTopic = topic;
    // The default URLs are built from topic on each call, so topic must be non-null. The host part
    // uses the lower-cased topic and the path keeps its original case.
    if (option == null) {
      option = new ServerOption() {
        @Override
        public String getIndexUrl() {
          return getServiceUrl() + "/index.json";
        }

        @Override
        public String getServiceUrl() {
          return "https://cdn-" + topic.toLowerCase() + ".contentvendor.example/Rel/App/" + topic;
        }

        @Override
        public String getTestIndexUrl() {
          return getTestServiceUrl() + "/index.json";
        }

        @Override
        public String getTestServiceUrl() {
          return "http://cdntest.contentvendor.example/" + topic;
        }

        @Override
        public String getStandbyIndexUrl() {
          return getStandbyServiceUrl() + "/index.json";
        }

        @Override
        public String getStandbyServiceUrl() {
          return "https://cdn-" + topic.toLowerCase() + ".contentvendor.example/Dev/App/" + topic;
        }
      };
    }

    mContext = context;
    mServer = new ServerDispatcher(option);
    mCDNcontroller = new CDNController(context, mServer);

    // The purchase manager comes from PurchaseManager.getInstance with null as its second
    // argument; key and listener are null when the two-argument getInstance was used.
    mPurchaseManager = PurchaseManager.getInstance(context, null, base64EncodedPublicKey, listener);
    mComponetManager = new CVComponentManager(context, mCDNcontroller, new PurchaseInterface(mPurchaseManager));

    LogUtils.i(TAG, "Content vendor version:20160128 | "+ (mServer.isStandby() ? "Use Dev official server." : (mServer.isTest() ? "Use Test server." : "Use Rel official server.")));
    CVUtils.setCacheEnabled(volatileData);
  }

  public void getList(final String type, final OnVendorCallback callback, final boolean update) {
    getList(type, callback, null, update);
  }

  /**
   * With update true, the region is looked up by IP and the list is then refreshed with it. With
   * update false, the last saved country code is used to read the cached list. Either way the
   * caller's callbacks are wrapped by the component manager.
   */
  public void getList(final String type , final OnVendorCallback callback, final OnDownloadCallback onDownloadCallback, final boolean update) {
    LogUtils.d(TAG, "Get list type:"+type + (update ? " by udpate. " : " by exist."));
    if (update) {
      getRegion(new OnRegionCallback() {

        @Override
        public void onResult(String result) {
          // If the lookup returns nothing, the last saved code is used instead. A non-empty code
          // is saved so that later calls with update false can read it.
          if (TextUtils.isEmpty(result)) {
            LogUtils.e(TAG, "The country code get fail.");
            result = CVUtils.readCountryCode(mContext);
          } else {
            CVUtils.saveCountryCode(result, mContext);
          }
          LogUtils.i(TAG, "country code:"+result);
          // The region result arrives later on the main thread, and deinit may have run in
          // between, so the controller is checked again here.
          if (mCDNcontroller == null) {
            LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
          } else {
            mCDNcontroller.updateList(type, result, mComponetManager.getInnerCallback(callback, onDownloadCallback), true);
          }
        }
      }, mTopic);
    } else {
      String country = CVUtils.readCountryCode(mContext);
      if (mCDNcontroller == null) {
        LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
      } else {
        mCDNcontroller.getCacheList(type, country, mComponetManager.getInnerCallback(callback, onDownloadCallback), true);
      }
    }
  }

  /**
   * Registration is delegated to the component manager under the given type.
   */
  public void registerVendorListner(String type, OnVendorCallback callback) {
    mComponetManager.registerVendorListner(type, callback);
  }

  public void unregisterVendorListner(String type, OnVendorCallback callback) {
    mComponetManager.unregisterVendorListner(type, callback);
  }

  public void updatePreivew(ContentDataItem item, OnVendorCallback callback) {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
    } else {
      mCDNcontroller.updatePreivew(item, mComponetManager.getInnerCallback(callback));
    }
  }

  public void updateThumbnail(ContentDataItem item, OnVendorCallback callback) {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
    } else {
      mCDNcontroller.updateThumbnail(item, mComponetManager.getInnerCallback(callback), true);
    }
  }

  public void updateThumbnail(ContentDataItem item, OnVendorCallback callback, OnDownloadCallback onDownloadCallback) {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
    } else {
      mCDNcontroller.updateThumbnail(item, mComponetManager.getInnerCallback(callback, onDownloadCallback), true);
    }
  }

  public void updateSample(ContentDataItem item, OnVendorCallback callback, int index) {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
    } else {
      mCDNcontroller.updateSample(item, mComponetManager.getInnerCallback(callback), index);
    }
  }

  public void getContent(ContentDataItem item, OnContentCallback callback) {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
    } else {
      mCDNcontroller.getContent(item, callback);
    }
  }

  /**
   * Returns false after deinit, since there is then no controller to ask.
   */
  public boolean isContentDownloading(ContentDataItem item) {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
      return false;
    } else {
      return mCDNcontroller.isContentDownloading(item);
    }
  }

  public boolean isContentdWaiting(ContentDataItem item) {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
      return false;
    } else {
      return mCDNcontroller.isContentWaiting(item);
    }
  }

  public void cancelContentDownload(ContentDataItem item) {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
    } else {
      mCDNcontroller.cancelContentDownload(item);
    }
  }

  /**
   * The file check itself does not use the controller, but after deinit this still returns false.
   */
  public boolean isContentFilesExist(ContentDataItem item) {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
      return false;
    } else {
      return CVUtils.isContentFilesExist(item);
    }
  }




  /**
   * Nothing happens, and the listener is never called, if item or the purchase manager is null or
   * IAB setup has not finished. The item's isLimitedFree value is passed as the last argument of
   * purchaseSKU.
   */
  public void purchaseItem(Activity activity, final ContentDataItem item, final OnPurchaseFinaishedListener onPurchaseFinaishedListener, int requestCode, String extradata) {
    if (item != null && mPurchaseManager != null) {
      if (!checkIabState()) {
        return;
      }
      boolean isGoogle = item.isLimitedFree();
      mPurchaseManager.purchaseSKU(activity, item.getID(), requestCode,
              new PurchaseManager.OnIabPurchaseListener() {

                @Override
                public void OnIabPurchase(PMIabPurchaseResult result) {
                  // Records the purchase outcome on the item before the caller sees it, so the
                  // listener receives an item whose purchase flag already matches
                  // result.mIsSuccess.
                  item.setIsPurchase(result.mIsSuccess);
                  onPurchaseFinaishedListener.onPurchaseFinished(item, result);
                }
              }, extradata, isGoogle);
    }
  }

  /**
   * Results are forwarded to the purchase manager only after IAB setup is done; otherwise they are
   * dropped.
   */
  public void handleOnActivityResults(int requestCode, int resultCode, Intent data) {
    if (mPurchaseManager != null) {
      if (!checkIabState()) {
        return;
      }
      mPurchaseManager.handleActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Reports only whether a purchase manager exists, not whether its setup has finished;
   * checkIabState covers that.
   */
  public boolean isIABSupport() {
    return mPurchaseManager != null;
  }

  /* Looks up the region by IP on a background thread; called from getList() */
  public void getRegion(final OnRegionCallback callback, final String topic) {
    // Each call starts its own thread for the blocking lookup. The result is posted to the main
    // looper, so onResult runs on the UI thread. A null callback is skipped.
    new Thread(new Runnable() {

      @Override
      public void run() {


        final String result = CVUtils.getIpGeoLocation(topic, mContext);

        // callback to UI
        new Handler(Looper.getMainLooper()).post(new Runnable() {

          @Override
          public void run() {
            if (callback != null) callback.onResult(result);
          }
        });
      }
    }).start();
  }

  /* Returns whether the image downloads have finished
   * @return
     */
  public boolean isImagesDownloadFinish() {
    // Returns false after deinit.
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
      return false;
    } else {
      return mCDNcontroller.isImagesDownloadFinish();
    }
  }

  /**
   * False when there is no purchase manager; otherwise the manager's own setup flag.
   */
  public boolean checkIabState() {
    return mPurchaseManager != null ? mPurchaseManager.isIabSetupDone() : false;
  }

  public void setupIab(PurchaseManager.OnIabSetupListener listener) {
    if (mPurchaseManager != null) {
      mPurchaseManager.setupIab(listener);
    }
  }

  /**
   * After deinit an empty list is returned rather than null, so callers can iterate it directly.
   */
  public ArrayList<ContentDataBanner> getBanners(String type) {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
      return new ArrayList<ContentDataBanner>();
    } else {
      return mCDNcontroller.getBanners(type);
    }
  }

  /**
   * True only when the controller's current region appears in its on-sale region list.
   */
  public boolean isOnsaleRegion() {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
      return false;
    } else {
      return mCDNcontroller.getOnsaleRegions().contains(mCDNcontroller.getCurrentRegion());
    }
  }

  /**
   * Downloads the index, parses it and reports a new-arrival flag per content type. If the
   * download fails, the index is empty, or it has no types, the callback gets null. A null
   * callback is only logged.
   */
  public void isNew(final NewArrivalCallback callback) {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
      return;
    }
    mCDNcontroller.updateIndex(new DownloadCallback.DownloadListener() {

      @Override
      public void onSuccess(Bundle data) {
        // The index text is read from the "KEY_SUCCESS" entry of the success bundle.
        String indexString = data.getString("KEY_SUCCESS");
        if (TextUtils.isEmpty(indexString)) {
          LogUtils.e(TAG, "Get new arrival date fail, index is empty");
          if (callback == null) {
            LogUtils.e(TAG, "NewArrivalCallback is null");
          } else {
            callback.onResult(null);
          }
          return;
        }
        ContentSetIndex index = ContentParser.get(mContext, mServer).getIndexByString(indexString);
        HashMap<String, Boolean> typeNews = new HashMap<String, Boolean>();
        // When the index or its type list is null, checkIndexTypesNew has already sent null to the
        // callback. The check below then returns so no second result is sent. With an empty type
        // list the callback receives an empty map.
        checkIndexTypesNew(index, typeNews, callback);
        if (index == null || index.getContentTypes() == null) {
          return;
        }
        if (callback == null) {
          LogUtils.e(TAG, "NewArrivalCallback is null");
        } else {
          callback.onResult(typeNews);
        }
      }

      @Override
      public void onFail(Bundle data) {
        LogUtils.e(TAG, "Get new arrival date fail, index can't be get.");
        if (callback == null) {
          LogUtils.e(TAG, "NewArrivalCallback callback is null");
        } else {
          callback.onResult(null);
        }
      }
    });
  }

  /**
   * Fills typeNews with one entry per type from the index. A duplicate type name keeps the result
   * of its last occurrence.
   */
  private void checkIndexTypesNew(ContentSetIndex index, HashMap<String, Boolean> typeNews, NewArrivalCallback callback) {
    if (index == null || index.getContentTypes() == null) {
      LogUtils.e(TAG, "Get new arrival date fail, type is empty");
      if (callback == null) {
        LogUtils.e(TAG, "NewArrivalCallback callback is null");
      } else {
        callback.onResult(null);
      }
      return;
    }
    ArrayList<ContentSetType> types = index.getContentTypes();
    for (ContentSetType type : types) {
      String tp = type.getType();
      String _new = type.getNewArrival();
      LogUtils.i(TAG, "Type="+tp+", new="+_new);
      typeNews.put(tp, checkTypeNew(tp, _new));
    }
  }

  /**
   * Compares the index's new-arrival value with the one stored for the type. A change stores the
   * new value, sets the flag and returns true. For example, if "A" is stored and the index now
   * says "B", "B" is stored and the result is true. Later checks that still see "B" return the
   * stored flag, which stays true until passedNewArrival clears it. An empty value returns false
   * and changes nothing.
   */
  private boolean checkTypeNew(String type, String newArrival) {
    boolean isNew = false;
    if (TextUtils.isEmpty(newArrival)) {
      LogUtils.e(TAG, "Get new arrival date fail, new arrival is empty");
    } else {
      // Each type gets its own preferences file named after it, holding the last seen value and
      // the flag.
      String shrPreNew = "new_arrival_"+type;
      SharedPreferences sp = mContext.getSharedPreferences(shrPreNew, Context.MODE_PRIVATE);
      String exNewArrival = sp.getString("NEW_ARRIVAL_DATE", "");
      if (!newArrival.equals(exNewArrival)) {
        // commit writes synchronously, so the stored value is in place before the result is
        // reported.
        sp.edit().putString("NEW_ARRIVAL_DATE", newArrival).putBoolean("NEW_ARRIVAL_FLAG", true).commit();
        isNew = true;
      } else {
        isNew = sp.getBoolean("NEW_ARRIVAL_FLAG", false);
      }
    }
    return isNew;
  }

  /**
   * Clears the flag but keeps the stored value, so the type is reported as not new until the
   * index's new-arrival value changes again.
   */
  public void passedNewArrival(String type) {
    String shrPreNew = "new_arrival_"+type;
    SharedPreferences sp = mContext.getSharedPreferences(shrPreNew, Context.MODE_PRIVATE);
    sp.edit().putBoolean("NEW_ARRIVAL_FLAG", false).commit();
  }

  /**
   * False when the context or the purchase manager is missing; otherwise the manager decides.
   */
  public boolean isRestoreDone() {
    return mContext != null && mPurchaseManager != null ? mPurchaseManager.isRestoreDone(mContext) : false;
  }

  /**
   * Downloads and parses the index to find a server for the restore. If the download fails, the
   * text is empty, or the index has no server list, the listener gets false.
   */
  public void restorePurchase(final PurchaseManager.OnIabRestore listener) {
    if (mCDNcontroller == null) {
      LogUtils.w(TAG, "Update controller is null, it maybe already deinit.");
      return;
    }
    mCDNcontroller.updateIndex(new DownloadCallback.DownloadListener() {

      @Override
      public void onSuccess(Bundle data) {
        String indexString = data.getString("KEY_SUCCESS");
        if (TextUtils.isEmpty(indexString)) {
          LogUtils.e(TAG, "Get index string is empty");
          listener.OnIabRestoreDone(false);
          return;
        }
        ContentSetIndex index = ContentParser.get(mContext, mServer).getIndexByString(indexString);
        if (index == null || index.getServerList() == null || index.getServerList().isEmpty()) {
          LogUtils.e(TAG, "Get index is empty or service list is empty.");
          listener.OnIabRestoreDone(false);
        } else {
          // One entry of the index's server list, chosen by CVUtils.getServerUrlByRandow, becomes
          // the purchase host. The host must be set before restoreIab2ServerAsync is called,
          // because the restore goes to that host.
          String host = CVUtils.getServerUrlByRandow(index.getServerList());
          if (mPurchaseManager != null) {
            mPurchaseManager.setHost(host);
            mPurchaseManager.restoreIab2ServerAsync(listener);
          }
        }
      }

      @Override
      public void onFail(Bundle data) {
        LogUtils.e(TAG, "Get index fail!");
        listener.OnIabRestoreDone(false);
      }
    });
  }
}
