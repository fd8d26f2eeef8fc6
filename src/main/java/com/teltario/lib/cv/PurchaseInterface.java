/*
 * Fills in prices and purchase state on the ContentDataItem list that a Bundle holds under
 * "KEY_ITEMS_DATA", using asynchronous PurchaseManager queries. proccessIAB copies the IAB price
 * and price code from an inventory query onto paid items. proccessPurchase stamps the server time
 * on items and flags the paid items the server lists as purchased. Both edit the items of that
 * list and then hand the same Bundle to the listener through callback, which posts to the main
 * thread. Early exits and failed queries log an error and still call back, with the items left as
 * they were.
 */
package com.teltario.lib.cv;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.LogUtils;
import com.teltario.lib.purchase.PurchaseManager;
import com.teltario.lib.purchase.iab.SkuDetails;
import com.teltario.lib.purchase.result.PMIabInvResult;
import com.teltario.lib.purchase.result.PMSrvListResult;

import java.util.ArrayList;
import java.util.List;

public class PurchaseInterface {
    private static String TAG = PurchaseInterface.class.getSimpleName();

    private final Handler mHandler;
    private final PurchaseManager mPurchaseManager;

    public PurchaseInterface(PurchaseManager purchaseManager) {
        mPurchaseManager = purchaseManager;
        // Bound to the main looper, so callback can post from any thread, including
        // PurchaseManager's listener threads.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void setHost(String host) {
        mPurchaseManager.setHost(host);
    }

    public boolean isRestoreDone(Context context) {
        return mPurchaseManager.isRestoreDone(context);
    }

    /**
     * Query inventory for a list of itemIds
     */
    public void proccessIAB(final Bundle resultBundle, final OnIabListUpdateListener listener) {
        // Items edited below come from this list, and resultBundle itself is what the listener
        // finally receives.
        final List<ContentDataItem> itemDatas = resultBundle.getParcelableArrayList("KEY_ITEMS_DATA");
        //Query google inventory for a list of item ids
        List<String> iabSKUList = getSkuList(itemDatas);

        // getSkuList returns an empty list when no item has both a non-null ID and getPrice()
        // true, for example when every item is free; the inventory query is then skipped.
        if (iabSKUList == null || iabSKUList.isEmpty()) {
            LogUtils.e(TAG, "SKU list is empty");
            callback(listener, resultBundle);
            return;
        }

        if (mPurchaseManager == null) {
            LogUtils.e(TAG, "PurchaseManager is null.");
            callback(listener, resultBundle);
        } else {
            // Only paid item IDs are queried, so the loop below applies the same ID and getPrice()
            // filter when reading the result.
            mPurchaseManager.getIabSKUsAsync(
                    iabSKUList,
                    new PurchaseManager.OnInventoryQueryLintener() {
                        @Override
                        public void onInventoryQuery(PMIabInvResult result) {
                            if (result == null || !result.mIsSuccess ||
                                    result.mInventory == null) {
                                LogUtils.e(TAG, "Result is null or not success or result.mInventory is null.");
                                callback(listener, resultBundle);
                                return;
                            }

                            //Set the price and priceCode of each paid item from the inventory
                            SkuDetails skuDt;
                            // A paid item whose ID is missing from the inventory keeps whatever
                            // IAB price it already had.
                            for (ContentDataItem item : itemDatas) {
                                if (item.getID() != null && item.getPrice()) {
                                    skuDt = result.mInventory.getSkuDetails(item.getID());
                                    if (skuDt != null) {
                                        item.setIABPrice(skuDt.getPrice());
                                        item.setIABPriceCode(skuDt.getPriceCode());
                                    } else {
                                        LogUtils.e(TAG, "SkuDetails is null.");
                                    }
                                }
                            }

                            callback(listener, resultBundle);
                        }
                    }
            );
        }
    }

    /**
     * Query the server purchased list and mark the purchased items
     */
    public void proccessPurchase(final Bundle resultBundle, final OnPurchasedListGetListener listener) {
        final List<ContentDataItem> itemDatas = resultBundle.getParcelableArrayList("KEY_ITEMS_DATA");
        List<String> skuList = getSkuList(itemDatas);

        if (skuList == null || skuList.isEmpty()) {
            LogUtils.e(TAG, "SKU list is empty");
            callback(listener, resultBundle);
            return;
        }

        if (mPurchaseManager == null) {
            LogUtils.e(TAG, "PurchaseManager is null.");
            callback(listener, resultBundle);
        } else {
            mPurchaseManager.getServerPurchasedListAsync(
                    new PurchaseManager.OnServerPurchasedListGetListener() {
                        @Override
                        public void onServerListGet(PMSrvListResult result) {
                            if (result == null || !result.mIsSuccess) {
                                LogUtils.e(TAG, "Result is null or not success.");
                                callback(listener, resultBundle);
                                return;
                            }

                            // A zero server time is only logged; if the purchased list is
                            // non-empty, it is still stamped on every item below.
                            if (result.mTime == 0) {
                                LogUtils.e(TAG, "Server time is 0");
                            } else {
                                LogUtils.d(TAG, "Server time is " + result.mTime);
                            }
                            // Returning here skips the loop, so an empty purchased list leaves all
                            // items without the server time and unchanged.
                            if (result.mSkuList == null || result.mSkuList.isEmpty()) {
                                LogUtils.e(TAG, "Purchase sku list is empty.");
                                callback(listener, resultBundle);
                                return;
                            }

                            // Every item gets the server time, but only paid items with an ID in
                            // mSkuList are marked. The flag is only ever set to true here, never
                            // cleared.
                            for (ContentDataItem item : itemDatas) {
                                item.setServerTime(result.mTime);
                                if (item.getID() != null && item.getPrice()) {
                                    if (result.mSkuList.contains(item.getID())) {
                                        item.setIsPurchase(true);
                                    }
                                }
                            }

                            callback(listener, resultBundle);
                        }
                    }
            );
        }
    }

    /**
     * Collects the IDs of non-null items that have an ID and getPrice() true, in list order with
     * duplicates kept. For example, [A paid, B free, null, C paid with no ID] gives ["A"].
     */
    private List<String> getSkuList(List<ContentDataItem> items) {
        List<String> skuList = new ArrayList<>();
        for (ContentDataItem item : items) {
            if (item != null) {
                if (item.getID() != null && item.getPrice()) {
                    skuList.add(item.getID());
                }
            }
        }
        return skuList;
    }

    /**
     * callback accepts this shared parent type, while the two empty sub-interfaces give each
     * public method its own listener type.
     */
    public interface OnPurchaseInterface {

        void onListGet(Bundle result);
    }

    public interface OnIabListUpdateListener extends OnPurchaseInterface {

    }

    public interface OnPurchasedListGetListener extends OnPurchaseInterface {

    }

    /**
     * Posting defers onListGet to the main thread, even on the synchronous early exits, so the
     * listener never runs inside proccessIAB or proccessPurchase.
     */
    private void callback(final OnPurchaseInterface interFace, final Bundle result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                interFace.onListGet(result);
            }
        });
    }
}
