/*
 * Wraps in-app billing (through IabHelper) and a purchase server in one process-wide instance.
 * That instance sets up billing, launches purchases, verifies them with the server and keeps an
 * encrypted local cache of the server's purchased sku list. getInstance builds it, which starts
 * IabHelper setup and, once a restore has been recorded, fetches the server list on a background
 * thread. A normal purchase goes from purchaseSKU through IabHelper to
 * PMOnIabPurchaseFinishedListener and then to verifyAIabPurchased; a successful result given to a
 * listener clears the cache and reloads it through getServerPurchasedList. The *Async methods run
 * the blocking calls on new threads and report to their listeners on those threads.
 */
package com.teltario.lib.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltario.lib.cv.crypto.CVCryptoManager;
import com.teltario.lib.purchase.iab.IabException;
import com.teltario.lib.purchase.iab.IabHelper;
import com.teltario.lib.purchase.iab.IabResult;
import com.teltario.lib.purchase.iab.Inventory;
import com.teltario.lib.purchase.iab.Purchase;
import com.teltario.lib.purchase.iab.SkuDetails;
import com.teltario.lib.purchase.result.PMIabInvResult;
import com.teltario.lib.purchase.result.PMIabPurchaseListResult;
import com.teltario.lib.purchase.result.PMIabPurchaseResult;
import com.teltario.lib.purchase.result.PMSrvListResult;
import com.teltario.lib.purchase.result.PMSrvVerifyResult;
import com.teltario.lib.purchase.server.HttpsRespond;
import com.teltario.lib.purchase.server.WWWPostConnection;
import com.teltario.lib.purchase.utils.Constants;
import com.teltario.lib.purchase.utils.LogUtils;
import com.teltario.lib.purchase.utils.PMError;
import com.teltario.lib.purchase.utils.PMUtils;
import com.teltario.lib.purchase.utils.SPUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Several methods are synchronized on the instance, and purchaseTLF and the IAB purchased-list
 * query keep that lock across their blocking server or billing calls.
 */
public class PurchaseManager {
    /**
     * Set by getInstance and cleared by release; until release, every getInstance call returns
     * this same object.
     */
    private static PurchaseManager sPurchaseManager = null;
    private Context mContext = null;
    private String mHost = null;
    private IabHelper mIabHelper = null;
    /**
     * True from startSetup until iabSetupFinished; while it is true, setupIab queues listeners
     * instead of starting a second setup.
     */
    private boolean  isIabSettingUp = false;
    /**
     * Last server time accepted from a response above the fixed lower bound; every PMSrvListResult
     * built here carries it.
     */
    private long mTime = 0;
    /**
     * Local clock minus server time, recorded together with mTime; e.g. local 1,000,500 and server
     * 1,000,000 give 500.
     */
    private long mTimeDelta = 0;
    /**
     * Read by PMOnIabPurchaseFinishedListener to choose between server verification and reporting
     * the IAB result directly; it starts true.
     */
    private boolean mServerEnable = true;
    /**
     * Listeners waiting for the setup in progress; setupIab fills it and iabSetupFinished empties
     * it, and both are synchronized.
     */
    private final ArrayList<OnIabSetupListener> mOnIabSetupListeners = new ArrayList<OnIabSetupListener>();

    public interface OnIabPurchaseListener {
        public void OnIabPurchase(PMIabPurchaseResult result);
    }

    public interface OnIabSetupListener {
        public void OnIabSetup(IabResult result);
    }

    public interface OnInventoryQueryLintener {
        public void onInventoryQuery(PMIabInvResult result);
    }

    public interface OnServerPurchasedListGetListener {
        public void onServerListGet(PMSrvListResult result);
    }

    public interface OnIabRestore {
        public void OnIabRestoreDone(boolean isSuccess);
    }

    /**
     * Called only from getInstance. The server list fetch starts before mIabHelper exists. If that
     * thread reaches the IAB cross-check in loadServerCachedList first, checkIab fails and the
     * cached list is kept unchanged.
     */
    private PurchaseManager(Context context, String host,
                            String base64EncodedPublicKey, OnIabSetupListener listener) {
        mContext = context;

        setHost(host);
        if (isRestoreDone(context)) {
            getServerPurchasedListInitTimeAsync(null);
        }
        // In a new instance this is null, so a helper is created and setup begins with the
        // caller's listener.
        if (mIabHelper == null) {
            mIabHelper = new IabHelper(mContext, base64EncodedPublicKey);
            setupIab(listener);
        }
    }

    /**
     * Creates the instance on the first call; later calls ignore context, host and key. A null
     * context returns null and creates nothing, while a null key only logs a warning. On later
     * calls the listener is told at once with response 0 if setup is done, and otherwise is not
     * called here; setupIab is what queues a listener.
     */
    public static PurchaseManager getInstance(Context context, String host,
                                              String base64EncodedPublicKey, OnIabSetupListener listener) {

        if (sPurchaseManager == null) {
            if (context == null) {
                LogUtils.e("PurchaseManager", "Context is null, return null.");
                return null;
            }
            if (base64EncodedPublicKey == null) {
                LogUtils.w("PurchaseManager", "Base64EncodedPublicKey is null, return null.");
            }
            sPurchaseManager = new PurchaseManager(context, host, base64EncodedPublicKey, listener);
        } else {
            if (sPurchaseManager.mIabHelper.mSetupDone && listener != null) {
                listener.OnIabSetup(new IabResult(0,
                                                  "Setup already successful."));
                LogUtils.w("PurchaseManager", "PurchaseManager and IabHelper are already setup.");
            }
        }
        return sPurchaseManager;
    }

    /**
     * Disposes the helper, ignoring any exception, and drops queued setup listeners. It then
     * clears sPurchaseManager, so the next getInstance builds a fresh instance with a new setup.
     * On this old object afterwards, checkIab fails and setupIab does nothing.
     */
    public synchronized void release() {
        if (mIabHelper != null) {
            try {
                mIabHelper.dispose();
            } catch (Exception e) {
            }
        }
        if (mOnIabSetupListeners != null) {
            mOnIabSetupListeners.clear();
        }
        mContext = null;
        mHost = null;
        mIabHelper = null;
        sPurchaseManager = null;
    }

    /**
     * Handles three states: setup running, where the listener is queued for iabSetupFinished;
     * setup done, where it is told at once with response 0; or neither, including after a failed
     * setup, where a new setup starts. A null listener may be queued and is skipped when results
     * are delivered.
     */
    public synchronized void setupIab(final OnIabSetupListener listener) {
        if (mIabHelper != null) {
            if (isIabSettingUp) {
                mOnIabSetupListeners.add(listener);
            } else if (mIabHelper.mSetupDone) {
                if (listener != null) {
                    listener.OnIabSetup(new IabResult(0,
                                                      "Setup already successful."));
                }
                LogUtils.w("PurchaseManager", "IabHelper is setup, drop this request.");
            } else {
                isIabSettingUp = true;
                mOnIabSetupListeners.add(listener);
                // The callback may come on another thread; iabSetupFinished is synchronized, so it
                // waits until this method has finished adding to the queue.
                mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        iabSetupFinished(result);
                    }
                });
            }
        }
    }

    /**
     * Gives the same result, success or failure, to every queued listener and then empties the
     * queue, so a later setupIab after a failure starts over.
     */
    private synchronized void iabSetupFinished(IabResult result) {
        isIabSettingUp = false;
        LogUtils.d("PurchaseManager", "IabHelper setup done.");
        if (mOnIabSetupListeners != null) {
            for (OnIabSetupListener newListener : mOnIabSetupListeners) {
                if (newListener != null) {
                    newListener.OnIabSetup(result);
                }
            }
            mOnIabSetupListeners.clear();
        }
    }

    /**
     * Returns false only for null. An empty host returns true here, yet the server methods treat
     * empty like null and report error 3586. mServerEnable is not changed.
     */
    public boolean setHost(String host) {
        mHost = host;
        boolean isEnable = true;
        if (mHost == null) {
            LogUtils.w("PurchaseManager", "Host is null, Disable server function");
            isEnable = false;
        } else {
            LogUtils.d("PurchaseManager", "Enable server function.");
        }
        return isEnable;
    }

    private boolean checkIab() {
        boolean status = true;
        if (mIabHelper == null || !mIabHelper.mSetupDone) {
            LogUtils.e("PurchaseManager", "Iab is null or Iab has not been setup");
            status = false;
        }
        return status;
    }

    /**
     * Reads the flag that syncInv2Server saves once all IAB purchases are on the server.
     * PMOnIabPurchaseFinishedListener removes it on an already-bought result when server use is
     * off.
     */
    public boolean isRestoreDone(Context context) {
        return SPUtils.isSyncDone(context);
    }

    public boolean isIabSetupDone() {
        return checkIab();
    }

    /**
     * Time-limited free items skip IAB and go to the server through purchaseTLFAsync. Otherwise
     * IAB must be set up and the activity and a non-empty sku given. The error paths call the
     * listener directly on the calling thread without a null check, so they need a non-null
     * listener. A launched flow reports later through PMOnIabPurchaseFinishedListener once the
     * activity result is passed to handleActivityResult.
     */
    public synchronized void purchaseSKU(Activity activity, String sku, int requestCode,
                                         OnIabPurchaseListener listener, String developerPayload, boolean isTimeLimitedFree) {

        if (isTimeLimitedFree) {
            purchaseTLFAsync(sku, listener);
        } else if (checkIab()) {
            if (activity == null) {
                LogUtils.e("PurchaseManager", "Activity context is null");
                listener.OnIabPurchase(new PMIabPurchaseResult(
                                           false, new PMError(3587,
                                                              "Something is null(Activity)"), null));
            } else {
                if(sku != null && !sku.isEmpty())
                   mIabHelper.launchPurchaseFlow(activity, sku, requestCode, new PMOnIabPurchaseFinishedListener(listener),
                                                 developerPayload);
                else {
                    LogUtils.e("PurchaseManager", "Sku is null or sku is empty");
                    listener.OnIabPurchase(new PMIabPurchaseResult(
                                           false, new PMError(3587,
                                                              "Something is null(Sku)"), null));
                }
            }
        } else {
            listener.OnIabPurchase(new PMIabPurchaseResult(
                                       false, new PMError(3590, "IAB fail."), null));
        }
    }

    /**
     * The lock covers only starting the thread; the thread takes it again in purchaseTLF, and the
     * listener is called on that background thread.
     */
    private synchronized void purchaseTLFAsync(final String sku, final OnIabPurchaseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                purchaseTLF(sku, listener);
            }
        }).start();
    }

    /**
     * Asks the server for a time-limited free purchase using the account email and sku. Every
     * outcome, errors included, is both returned and passed to invokeOnIabPurchaseListener. Each
     * result carries a Purchase built by getSkuPurchase, which uses "" as the sku when sku is
     * null.
     */
    private synchronized PMIabPurchaseResult purchaseTLF(String sku, OnIabPurchaseListener listener) {
        PMIabPurchaseResult purchaseResult;
        if (sku == null) {
            purchaseResult = new PMIabPurchaseResult(
                false, new PMError(3587, "Something is null"),
                getSkuPurchase(""));

            invokeOnIabPurchaseListener(listener, purchaseResult);
        } else {
            // An empty host is treated the same as a missing one.
            if (mHost == null || mHost.isEmpty()) {
                LogUtils.e("PurchaseManager",
                           "host is null, please call setHost and call this method again.");
                purchaseResult = new PMIabPurchaseResult(
                    false, new PMError(3586, "Host not found"),
                    getSkuPurchase(sku));
                invokeOnIabPurchaseListener(listener, purchaseResult);
            } else {
                // The account email identifies the user to the server; without it no request is
                // sent.
                String email = PMUtils.getFirstGoogleAccountEmail(mContext);
                if (email == null) {
                    LogUtils.e("PurchaseManager",
                               "Can not get Google account, please check your account status.");
                    purchaseResult = new PMIabPurchaseResult(
                        false, new PMError(3585, "Email not found"),
                        getSkuPurchase(sku));
                    invokeOnIabPurchaseListener(listener, purchaseResult);
                } else {
                    List<NameValuePair> dataList = new ArrayList<NameValuePair>();

                    dataList.add(new BasicNameValuePair("email", email));
                    dataList.add(new BasicNameValuePair("sku", sku));

                    // Uses the same request type argument, 1, as verifyAIabPurchased.
                    WWWPostConnection httpsPostConnection =
                        new WWWPostConnection(mContext, mHost, 1,
                                              dataList);

                    if (httpsPostConnection != null) {
                        // post blocks, and purchaseTLF is reached only through the background
                        // thread of purchaseTLFAsync.
                        String respond = httpsPostConnection.post();
                        if (respond != null) {
                            HttpsRespond httpsRespond = new HttpsRespond(respond);
                            purchaseResult = new PMIabPurchaseResult(
                                httpsRespond.mIsSuccess,
                                new PMError(httpsRespond.mError.mErrorCode, httpsRespond.mError.mMessage),
                                getSkuPurchase(sku));

                            // Only accept server times after the fixed lower bound
                            if (httpsRespond.mTime > 1420041600000L) {
                                mTime = httpsRespond.mTime;
                                mTimeDelta = System.currentTimeMillis() - httpsRespond.mTime;
                            }

                            // Runs whether or not the server reported success. On success,
                            // invokeOnIabPurchaseListener then deletes the cache and reloads it
                            // from the server.
                            if(purchaseResult.mPurchase != null) {
                                updatePurchaseListCache(purchaseResult.mPurchase.getSku());
                            }

                            invokeOnIabPurchaseListener(listener, purchaseResult);
                            return purchaseResult;
                        }
                    }

                    // Reached when post returns null.
                    purchaseResult = new PMIabPurchaseResult(
                        false, new PMError(3839, "Undefine error"),
                        getSkuPurchase(sku));
                    invokeOnIabPurchaseListener(listener, purchaseResult);
                }
            }
        }
        return purchaseResult;
    }

    /**
     * Builds a Purchase of type "products" whose JSON holds only productId, with no signature.
     * Returns null if the Purchase constructor throws JSONException.
     */
    private Purchase getSkuPurchase(String sku) {
        JsonObject jObject = new JsonObject();
        jObject.addProperty("productId", sku);
        Purchase p = null;
        try {
            p = new Purchase("products", jObject.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Does nothing, not even cache handling, when the listener or result is null; callers such as
     * syncInv2Server that pass null refresh the cache themselves. On success it deletes the cache
     * file and runs getServerPurchasedList synchronously on the calling thread, so the listener
     * hears only after the list has been reloaded.
     */
    private void invokeOnIabPurchaseListener(OnIabPurchaseListener listener,
                                             PMIabPurchaseResult result) {
        if (listener != null && result != null) {
            if (result.mIsSuccess) {
                PMUtils.rmCacheFile(mContext);
                getServerPurchasedList();
            }
            listener.OnIabPurchase(result);
        }
    }

    /**
     * Blocking query of details and ownership for the given skus, split into batches of at most
     * Constants.MAX_SPLIT_ITEMS and merged into one Inventory. Null input gives error 3587 and IAB
     * not set up gives -1008. An IabException ends at that batch with its response and message,
     * dropping the earlier batches. An empty list returns success with an empty Inventory.
     */
    public PMIabInvResult getIabSKUs(final List<String> skuList) {
        PMIabInvResult result = null;

        if (skuList == null) {
            result = new PMIabInvResult(
                false, new PMError(3587, "Something is null"), null, null);
        } else {
            if (checkIab()) {
                // A copy, so batches can be removed without changing the caller's list.
                List<String> newList = new ArrayList<String>(skuList);
                int oriSize = newList.size();
                List<String> splitList = new ArrayList<String>();
                Inventory returnInv = new Inventory();
                int i = 0;
                // Query the inventory in batches of at most MAX_SPLIT_ITEMS skus
                while (i <= (oriSize / Constants.MAX_SPLIT_ITEMS)) {
                    // The loop runs oriSize / MAX + 1 times, but when the size divides evenly the
                    // last pass would be empty and is skipped. With MAX 20: 45 skus give passes of
                    // 20, 20 and 5, 40 skus give 20 and 20 and then break at i == 2, and 0 skus
                    // break at once.
                    if ((oriSize % Constants.MAX_SPLIT_ITEMS == 0)
                        && (i == (oriSize / Constants.MAX_SPLIT_ITEMS))) {
                        break;
                    }
                    splitList.clear();
                    int j = 0;
                    int size = newList.size();
                    // Each batch takes the last MAX items or fewer; with 45 left and MAX 20, j is
                    // 25 and indices 44 down to 25 are removed.
                    if (size > Constants.MAX_SPLIT_ITEMS) {
                        j = size - Constants.MAX_SPLIT_ITEMS;
                    }
                    for (int k = size - 1; k >= j; k--) {
                        String s = newList.remove(k);
                        // Null entries are dropped, so a batch can be smaller than MAX.
                        if (s != null) {
                            splitList.add(s);
                        }
                    }
                    try {
                        Inventory inv = mIabHelper.queryInventory(true, splitList);
                        if (inv != null) {
                            // Only skus from this batch are copied, so the merged Inventory holds
                            // nothing outside skuList.
                            for (String sku : splitList) {
                                Purchase p = inv.getPurchase(sku);
                                if (p != null) {
                                    returnInv.addPurchase(p);
                                }
                                SkuDetails d = inv.getSkuDetails(sku);
                                if (d != null) {
                                    returnInv.addSkuDetails(d);
                                }
                            }
                        }
                    } catch (IabException e) {
                        result = new PMIabInvResult(false,
                                                    new PMError(e.getResult().getResponse(), e.getResult().getMessage()), null, null);
                        return result;
                    } catch (Exception e) {
                        result = new PMIabInvResult(false,
                                                    new PMError(-1008, "Unknown error."), null, null);
                        return result;
                    }
                    i++;
                }
                result = new PMIabInvResult(true, new PMError(256, "OK"), null, returnInv);
            } else {
                result = new PMIabInvResult(
                    false, new PMError(-1008, "Unknown error."), null, null);
            }
        }
        return result;
    }

    /**
     * Runs getIabSKUs on a new thread; the listener, if given, receives the result on that thread.
     */
    public void getIabSKUsAsync(final List<String> skuList,
                                final OnInventoryQueryLintener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PMIabInvResult result = getIabSKUs(skuList);
                if (listener != null) {
                    listener.onInventoryQuery(result);
                }
            }
        }).start();
    }

    public synchronized PMIabPurchaseListResult getIabPurchasedList() {
        return getIabPurchasedListPrivate();
    }

    /**
     * Calls queryInventory(false, null). The result's sku list has every owned sku, while its
     * purchase list keeps only purchases with a signature, so the two can differ in length. IAB
     * not set up, a null inventory or an IabException all give error 3839.
     */
    private synchronized PMIabPurchaseListResult getIabPurchasedListPrivate() {
        if (checkIab()) {
            try {
                Inventory inv = mIabHelper.queryInventory(false, null);
                List<Purchase> list = new ArrayList<Purchase>();
                Purchase purchase;
                if (inv != null) {
                    List<String> ownSkus = inv.getAllOwnedSkus();
                    for (String sku : ownSkus) {
                        purchase = inv.getPurchase(sku);
                        if (purchase != null && purchase.getSignature() != null) {
                            list.add(purchase);
                        }
                    }
                    return new PMIabPurchaseListResult(
                               true, new PMError(256, "OK"), ownSkus, list);
                }
            } catch (IabException e) {
                e.printStackTrace();
                return new PMIabPurchaseListResult(
                           false, new PMError(3839, "Undefine error"), null, null);
            }
        }
        return new PMIabPurchaseListResult(
                   false, new PMError(3839, "Undefine error"), null, null);
    }

    /**
     * Returns the user's purchased skus from the encrypted cache when the account email matches
     * the cached one and loadServerCachedList keeps the cache; otherwise it asks the server. Every
     * return passes true as the first argument, so callers detect failure from the PMError code;
     * each error path has a null list.
     */
    public PMSrvListResult getServerPurchasedList() {
        String email = PMUtils.getFirstGoogleAccountEmail(mContext);
        PMSrvListResult result;

        if (email == null) {
            LogUtils.e("PurchaseManager",
                       "Can not get Google account, please check your account status.");
            result = new PMSrvListResult(true, mTime,
                                         new PMError(3585, "Email not found"), null);
        } else {
            List<String> skuList = null;
            // The cache is read only when it was written for this same account email.
            boolean emailChanged = isEmailChanged(email);

            if (!emailChanged) {
                skuList = loadServerCachedList();
            }

            // Null here covers a changed email, a missing or unreadable cache, and a stale cache
            // that IAB contradicts.
            if (skuList == null) {
                if (!PMUtils.isNetworkConnected(mContext)) {
                    return new PMSrvListResult(true, mTime,
                                               new PMError(3589, "Network connection fail."),
                                               null);
                }

                if (mHost == null || mHost.isEmpty()) {
                    LogUtils.e("PurchaseManager",
                               "Host is null, please call setHost and call this method again.");
                    return new PMSrvListResult(true, mTime,
                                               new PMError(3586, "Host not found"), null);
                }

                HttpsRespond httpsRespond = getServerList(email);

                if (httpsRespond == null) {
                    return new PMSrvListResult(true, mTime, new PMError(3587,
                                               "Something is null"), null);
                }

                // A server-side failure returns its code and message, and mTime is not updated
                // from this reply.
                if (!httpsRespond.mIsSuccess) {
                    return new PMSrvListResult(
                               true, mTime, new PMError(httpsRespond.mError.mErrorCode,
                                                        httpsRespond.mError.mMessage), skuList);
                }

                if (httpsRespond.mTime > 1420041600000L) {
                    mTime = httpsRespond.mTime;
                    mTimeDelta = System.currentTimeMillis() - httpsRespond.mTime;
                }

                // The cache, with its email and reload timestamp, is recorded only when
                // encryptPurchase returns 1. A failed write is logged and the fresh list is still
                // returned.
                if (httpsRespond.mSkuList != null) {
                    try {
                        CVCryptoManager cvcm = new CVCryptoManager();
                        int encryptReturn =
                            cvcm.encryptPurchase(mContext, PMUtils.list2json(mContext, httpsRespond.mSkuList),
                                                 PMUtils.getCacheFile(mContext));

                        if (encryptReturn != 1) {
                            LogUtils.e("PurchaseManager",
                                       "Cache file saving fail(encrypt return 0)");
                        } else {
                            SPUtils.setEmail(mContext, email);
                            SPUtils.setReloadTimeStamp(mContext, System.currentTimeMillis());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If the server succeeds without a list, skuList stays null and the result is
                    // still OK.
                    skuList = httpsRespond.mSkuList;
                }
            }

            result = new PMSrvListResult(
                true, mTime, new PMError(256, "OK"), skuList);
        }
        return result;
    }

    /**
     * Decrypts the cache file into a list, or null when the decrypted text is empty. Within the
     * reload period the list is returned as is. After the period, the list is dropped if IAB
     * reports an owned sku missing from it, which forces a server reload. If IAB fails or agrees,
     * the stale list is still used and the timestamp is not renewed, so the check repeats on each
     * call.
     */
    private List<String> loadServerCachedList() {
        CVCryptoManager cvcm = new CVCryptoManager();
        String json = cvcm.decryptPurchaseNonNative(mContext, PMUtils.getCacheFile(mContext));
        List<String> serverSkus = null;
        if (!TextUtils.isEmpty(json)) {
            serverSkus = PMUtils.json2list(mContext, json);

            LogUtils.d("PurchaseManager", "Read local cache purchase list.");
        }

        if (!isOverReloadPeriod()) {
            LogUtils.d("PurchaseManager", "Purchased list local cache still in vaild period.");
        } else {
            // Drop the cache if IAB owns a sku the cache does not know about
            PMIabPurchaseListResult iabResult = getIabPurchasedList();
            if (serverSkus != null && iabResult != null && iabResult.mIsSuccess && iabResult.mSkuList != null) {
                for (String iabSku : iabResult.mSkuList) {
                    if (!serverSkus.contains(iabSku)) {
                        serverSkus = null;
                        break;
                    }
                }
            }
        }

        return serverSkus;
    }

    /**
     * Appends one sku to an existing cache and re-encrypts it, returning true only when the write
     * returns 1. It returns false without writing for an empty sku, an empty or missing cache, or
     * a sku already present. It never creates the cache or changes the reload timestamp.
     */
    private  boolean updatePurchaseListCache(String sku) {
        boolean result = false;
        if(!TextUtils.isEmpty(sku)) {
            CVCryptoManager cvcm = new CVCryptoManager();
            String json = cvcm.decryptPurchaseNonNative(mContext, PMUtils.getCacheFile(mContext));
            if (!TextUtils.isEmpty(json)) {
                List<String> serverSkus = PMUtils.json2list(mContext, json);
                if (serverSkus != null && !serverSkus.contains(sku)) {
                    serverSkus.add(sku);
                    LogUtils.d("PurchaseManager", "Read local cache purchase list.");
                    int encryptReturn =
                        cvcm.encryptPurchase(mContext, PMUtils.list2json(mContext, serverSkus),
                                             PMUtils.getCacheFile(mContext));

                    if (encryptReturn != 1) {
                        LogUtils.e("PurchaseManager",
                                   "Cache file saving fail(encrypt return 0)");
                    } else {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when no reload time is stored (0) or the last one is more than 86,400,000 ms (24 hours)
     * away in either direction, so a clock set backwards also counts as stale. E.g. stored
     * 1,000,000 and now 87,400,001 differ by 86,400,001, which is over the period.
     */
    private boolean isOverReloadPeriod() {
        long timeStamp = SPUtils.getReloadTimeStamp(mContext);
        long current = System.currentTimeMillis();
        return timeStamp == 0 || Math.abs(current - timeStamp)
                > 86400000L;
    }

    /**
     * Compares against the email saved when the cache was last written by getServerPurchasedList.
     */
    private boolean isEmailChanged(String email) {
        String cacheEmail = SPUtils.getEmail(mContext);
        return !cacheEmail.equals(email);
    }

    /**
     * Request type 3 sends the account email and this app's package name. A null or empty reply
     * becomes null, which getServerPurchasedList reports as error 3587.
     */
    private HttpsRespond getServerList(String email) {
        List<NameValuePair> dataList = new ArrayList<NameValuePair>();
        dataList.add(new BasicNameValuePair("email", email));

        dataList.add(new BasicNameValuePair("packageName", mContext.getPackageName()));

        WWWPostConnection httpsPostConnection =
            new WWWPostConnection(mContext, mHost, 3,
                                  dataList);

        String respond = httpsPostConnection.post();
        return ((respond != null && !TextUtils.isEmpty(respond)) ? new HttpsRespond(respond) : null);
    }

    /**
     * Runs getServerPurchasedList on a new thread and passes the result to the listener, if one is
     * given, on that thread.
     */
    public void getServerPurchasedListAsync(final OnServerPurchasedListGetListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PMSrvListResult result = getServerPurchasedList();
                if (listener != null) {
                    listener.onServerListGet(result);
                }
            }
        }).start();
    }

    /**
     * Same body as getServerPurchasedListAsync; the constructor calls it with a null listener, so
     * the fetch only fills the cache and mTime.
     */
    public void getServerPurchasedListInitTimeAsync(
        final OnServerPurchasedListGetListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PMSrvListResult result = getServerPurchasedList();
                if (listener != null) {
                    listener.onServerListGet(result);
                }
            }
        }).start();
    }

    /**
     * Pushes each signed IAB purchase that the server list lacks through verifyAIabPurchased, with
     * no listener. Only when every push succeeds does it save the sync flag, delete the cache and
     * reload the list, so the new cache includes the pushed skus. A failed IAB query or any failed
     * push returns false without saving the flag. An empty server list counts as none known, so
     * every purchase is pushed.
     */
    private boolean syncInv2Server() {
        boolean isSyncDone = true;

        PMSrvListResult serv = getServerPurchasedList();
        List<String> serverList = null;
        if (serv != null && serv.mSkuList != null && !serv.mSkuList.isEmpty()) {
            serverList = serv.mSkuList;
        }

        PMIabPurchaseListResult result = getIabPurchasedListPrivate();
        if (result != null && result.mPurchaseList != null) {
            for (Purchase p : result.mPurchaseList) {
                if (serverList != null) {
                    for (String sku : serverList) {
                        if (sku.equals(p.getSku())) {
                            LogUtils.w("PurchaseManager", "Sku '" + sku + "' was already in server, skip this sku.");
                            // Clearing p marks the purchase as already on the server, so the push
                            // below is skipped.
                            p = null;
                            break;
                        }
                    }
                }

                if (p != null) {
                    LogUtils.d("PurchaseManager", "Sync purcahse to server =" + p.getSku());
                    PMSrvVerifyResult pmSrvVerifyResult = verifyAIabPurchased(p, null);
                    if (pmSrvVerifyResult == null) {
                        isSyncDone = false;
                    } else {
                        if (!pmSrvVerifyResult.mIsSuccess) {
                            isSyncDone = false;
                        }
                        LogUtils.d("PurchaseManager", "syncInv2Server = " +  pmSrvVerifyResult.mIsSuccess);
                    }
                }
            }
            // Also reached with an empty purchase list, which saves the flag with nothing pushed.
            if (isSyncDone) {
                SPUtils.saveSyncFlag(mContext);
                PMUtils.rmCacheFile(mContext);
                getServerPurchasedList();
            }
        } else {
            isSyncDone = false;
        }

        return isSyncDone;
    }

    /**
     * Runs the sync only until it has succeeded once; after that, the saved flag returns true
     * without contacting IAB or the server.
     */
    public boolean restoreIab2Server() {
        boolean isSuccess = SPUtils.isSyncDone(mContext);
        if (!isSuccess) {
            LogUtils.d("PurchaseManager", "Restore Iab data to server in first time.");
            isSuccess = syncInv2Server();
        }
        return isSuccess;
    }

    public void restoreIab2ServerAsync(final OnIabRestore onIabRestore) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = restoreIab2Server();
                if (onIabRestore != null) {
                    onIabRestore.OnIabRestoreDone(isSuccess);
                }
            }
        }).start();
    }

    /**
     * Sends the purchase's original JSON, signature and type with the account email (request type
     * 1), and returns the server's verdict wrapped with the same purchase. Every outcome is also
     * passed to invokeOnIabPurchaseListener: missing host (3586), null purchase (3587), no email
     * (3585), no reply (3839) or the server's answer. For that call to compile, PMSrvVerifyResult
     * must be a PMIabPurchaseResult.
     */
    public PMSrvVerifyResult verifyAIabPurchased(final Purchase purchase, final OnIabPurchaseListener listener) {
        PMSrvVerifyResult verifyResult;
        if (mHost == null || mHost.isEmpty()) {
            LogUtils.e("PurchaseManager",
                       "host is null, please call setHost and call this method again.");
            verifyResult = new PMSrvVerifyResult(
                false, new PMError(3586, "Host not found"), purchase);
            invokeOnIabPurchaseListener(listener, verifyResult);
        } else {
            if (purchase == null) {
                verifyResult = new PMSrvVerifyResult(
                    false, new PMError(3587, "Something is null"), purchase);
                invokeOnIabPurchaseListener(listener, verifyResult);
            } else {
                String email = PMUtils.getFirstGoogleAccountEmail(mContext);
                if (email == null) {
                    LogUtils.e("PurchaseManager",
                               "Can not get Google account, please check your account status.");
                    verifyResult = new PMSrvVerifyResult(
                        false, new PMError(3585, "Email not found"), purchase);
                    invokeOnIabPurchaseListener(listener, verifyResult);
                } else {
                    WWWPostConnection httpsPostConnection =
                        new WWWPostConnection(mContext, mHost, 1,
                                              getDataList(purchase, email));

                    if (httpsPostConnection != null) {
                        String respond = httpsPostConnection.post();
                        if (respond != null) {
                            HttpsRespond httpsRespond = new HttpsRespond(respond);
                            verifyResult = new PMSrvVerifyResult(
                                httpsRespond.mIsSuccess,
                                new PMError(httpsRespond.mError.mErrorCode, httpsRespond.mError.mMessage),
                                purchase);
                            if (httpsRespond.mTime > 1420041600000L) {
                                mTime = httpsRespond.mTime;
                                mTimeDelta = System.currentTimeMillis() - httpsRespond.mTime;
                            }
                            invokeOnIabPurchaseListener(listener, verifyResult);
                            return verifyResult;
                        }
                    }
                    verifyResult = new PMSrvVerifyResult(false, new PMError(3839,
                                                         "Undefine error"), purchase);

                    invokeOnIabPurchaseListener(listener, verifyResult);
                }
            }
        }
        return verifyResult;
    }

    /**
     * Used by PMOnIabPurchaseFinishedListener so the blocking post does not run on the thread that
     * delivers the IAB result.
     */
    public void verifyAIabPurchasedAsync(final Purchase purchase,
                                         final OnIabPurchaseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                verifyAIabPurchased(purchase, listener);
            }
        }).start();
    }

    /**
     * Turns IabHelper's purchase callback into OnIabPurchaseListener calls, going through the
     * server when mServerEnable is set.
     */
    private class PMOnIabPurchaseFinishedListener
        implements IabHelper.OnIabPurchaseFinishedListener {

        OnIabPurchaseListener mOnIabPurchaseListener = null;

        public PMOnIabPurchaseFinishedListener(OnIabPurchaseListener listener) {
            mOnIabPurchaseListener = listener;
        }

        @Override
        public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
            // On response 0 with server use on, the purchase is verified on a new thread and the
            // listener gets the server's result instead of the IAB one.
            if (result != null && result.getResponse() == 0) {
                if (mServerEnable) {
                    verifyAIabPurchasedAsync(info,mOnIabPurchaseListener);
                } else {
                    if (mOnIabPurchaseListener != null) {
                        mOnIabPurchaseListener.OnIabPurchase(new PMIabPurchaseResult(result, info, result.getResponse()));
                    }
                }
            } else if(result!= null && result.getResponse() == 7) {
                // Response 7, which the log treats as already bought: with server use off, the
                // sync flag is removed so the next start resyncs; with it on, a background sync
                // runs now.
                if (!mServerEnable) {
                    SPUtils.removeSyncFlag(mContext);
                    LogUtils.w("PurchaseManager", "The sku has been bought, resync next init time.");
                    if (mOnIabPurchaseListener != null) {
                        mOnIabPurchaseListener.OnIabPurchase(new PMIabPurchaseResult(result, info, result.getResponse()));
                    }
                } else {
                    LogUtils.w("PurchaseManager", "The sku has been bought, resync purchased info to server.");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // If the sync succeeds the listener sees response 0 in the IabResult,
                            // while the third argument still carries the original 7.
                            IabResult rResult = result;
                            if(syncInv2Server()) {
                                rResult = new IabResult(0, "Success");
                            }
                            if (mOnIabPurchaseListener != null) {
                                mOnIabPurchaseListener.OnIabPurchase(new PMIabPurchaseResult(rResult, info, result.getResponse()));
                            }
                        }
                    }).start();
                }
            } else {
                if (mOnIabPurchaseListener != null) {
                    if (result != null) {
                        mOnIabPurchaseListener.OnIabPurchase(new PMIabPurchaseResult(result, info, result.getResponse()));
                    } else {
                        // A null result is reported with -1 as the response code.
                        mOnIabPurchaseListener.OnIabPurchase(new PMIabPurchaseResult(result, info, -1));
                    }
                }
            }
        }
    }

    /**
     * Builds the verification form: always the email, then originalJson and signature when they
     * are non-empty. purchaseType comes from the IAB item type, with "inapp" becoming "products"
     * and "subs" becoming "subscriptions"; any other type sends no purchaseType.
     */
    private List<NameValuePair> getDataList(Purchase info, String email) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();

        list.add(new BasicNameValuePair("email", email));
        LogUtils.d("PurchaseManager", "setPOSTData() email=" + email);

        if (info != null) {
            String oriJson = info.getOriginalJson();
            String signature = info.getSignature();
            String itemType = info.getItemType();

            if (!TextUtils.isEmpty(oriJson)) {
                list.add(new BasicNameValuePair("originalJson", oriJson));
            }

            if (!TextUtils.isEmpty(signature)) {
                list.add(new BasicNameValuePair("signature", signature));
            }

            if (!TextUtils.isEmpty(itemType)) {
                if (itemType.equals("inapp")) {
                    list.add(new BasicNameValuePair("purchaseType", "products"));
                } else if (itemType.equals("subs")) {
                    list.add(new BasicNameValuePair("purchaseType", "subscriptions"));
                }
            }
        }
        return list;
    }

    /**
     * Returns false without touching the intent when IAB is not set up; otherwise it returns
     * IabHelper's own answer for this request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isHandled = checkIab();
        if (isHandled) {
            isHandled = mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return isHandled;
    }
}
