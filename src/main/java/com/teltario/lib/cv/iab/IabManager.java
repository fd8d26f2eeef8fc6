/*
 * Uses an IabHelper, built from a context and a base64 public key, to fill ContentDataItem objects
 * with store price, currency code and purchase state. The constructor starts the helper's setup.
 * Both update methods collect SKUs from item IDs, query the helper's inventory with details, copy
 * SkuDetails price fields onto matching items and mark items whose purchase has an order ID. The
 * helper field is the shared state: release() disposes and clears it, and from then on both update
 * methods return their input without querying. A null key or a failed setup calls release().
 */
package com.teltario.lib.cv.iab;

import android.content.Context;

import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class IabManager {
    private IabHelper mHelper = null;
    private Context mContext = null;
    private String mBase64EncodedPublicKey = null;
    private static int DEFAULT_REQUEST_CODE = 427;

    public IabManager(Context context, String base64EncodedPublicKey) {
        this.mContext = context;
        // The key is stored and the helper is built only when the key is non-null; a null key
        // leaves the helper null.
        if((mBase64EncodedPublicKey = base64EncodedPublicKey) != null) {
            mHelper = new IabHelper(mContext, mBase64EncodedPublicKey);
            if(mHelper != null) {
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isFailure()) {
                            LogUtils.d("IabManager", "Setting up In-app Billing successful.");
                        } else {
                            LogUtils.e("IabManager-Err", "Problem setting up In-app Billing: " + result);
                            // On setup failure the helper is cleared here, so later update calls
                            // skip the inventory query.
                            release();
                        }
                    }
                });
            }
        } else {
            LogUtils.e("IabManager-Err", "Base64EncodedPublicKey is null, IabManager construct fail.");
            release();
        }
    }

    /**
     * Makes one inventory query for all priced items with IDs, then updates each non-null item
     * with an ID, priced or not, from whatever the inventory holds for that ID. It returns the
     * same list object it was given. An IabException from the query propagates before any item is
     * changed.
     */
    public ArrayList<ContentDataItem> updateIABInfos(ArrayList<ContentDataItem> items) throws IabException {
        if(mHelper != null) {
            List<String> mSkuLists = new ArrayList<String>();
            for(ContentDataItem item: items) {
                // Only items flagged by getPrice() are sent as SKUs to the query.
                if(item != null && item.getPrice() && item.getID() != null) {
                    mSkuLists.add(item.getID());
                }
            }
            Inventory mInventory = mHelper.queryInventory(true, mSkuLists);
            if(mInventory != null) {
                for(ContentDataItem item: items) {
                    if(item != null && item.getID() != null) {
                        String sku = item.getID();
                        SkuDetails skuDetails = mInventory.getSkuDetails(sku);
                        // Price and currency code are copied only when both are present, so an
                        // item never gets one without the other.
                        if(skuDetails != null && skuDetails.mPrice != null && skuDetails.mPriceCode != null) {
                            //price
                            item.setIABPrice(new String(skuDetails.mPrice));
                            //price code equal currency code
                            item.setIABPriceCode(new String(skuDetails.mPriceCode));
                        }
                        // A purchase counts only with an order ID, and the flag is only ever set
                        // to true here, never cleared.
                        Purchase purchase = mInventory.getPurchase(sku);
                        if(purchase != null && purchase.getOrderId() != null) {
                            //is purchase
                            item.setIsPurchase(true);
                        }
                    }
                }
            }
        }
        return items;
    }

    /**
     * Single-item form: the item comes back untouched when the helper is gone, when it is not
     * priced or when it has no ID; otherwise it runs a one-SKU query.
     */
    public ContentDataItem updateIABInfo(ContentDataItem item) throws IabException {
        if(mHelper != null && item != null) {
            if(item.getPrice() == false || item.getID() == null) {
                return item;
            }
            List<String> mSkuLists = new ArrayList<String>();
            mSkuLists.add(item.getID());
            Inventory mInventory = mHelper.queryInventory(true, mSkuLists);
            if(mInventory != null) {
                String sku = item.getID();
                SkuDetails skuDetails = mInventory.getSkuDetails(sku);
                if(skuDetails != null && skuDetails.mPrice != null && skuDetails.mPriceCode != null) {
                    //price
                    item.setIABPrice(new String(skuDetails.mPrice));
                    //price code equal currency code
                    item.setIABPriceCode(new String(skuDetails.mPriceCode));
                }
                Purchase purchase = mInventory.getPurchase(sku);
                if(purchase != null && purchase.getOrderId() != null) {
                    //is purchase
                    item.setIsPurchase(true);
                }
            }
        }
        return item;
    }

    /**
     * Can be called repeatedly: once the helper is null, dispose is skipped, and any exception
     * from dispose is swallowed so the field is still cleared.
     */
    public void release() {
        if(mHelper != null) {
            try {
                mHelper.dispose();
            } catch(Exception ex) {
                // dispose failures are ignored
            }
        }
        mHelper = null;
    }

}
