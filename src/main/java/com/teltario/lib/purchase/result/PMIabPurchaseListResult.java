/*
 * Pairs a list of Purchase objects with the success flag, error and copied SKU list kept by
 * PMResult.
 */
package com.teltario.lib.purchase.result;

import com.teltario.lib.purchase.iab.Purchase;
import com.teltario.lib.purchase.utils.PMError;

import java.util.List;

public class PMIabPurchaseListResult extends PMResult {
    public List<Purchase> mPurchaseList;

    public PMIabPurchaseListResult(boolean isSucess, PMError pmError, List<String> skuList, List<Purchase> purchaseList) {
        super(isSucess, pmError, skuList);
        mPurchaseList = purchaseList;
    }
}
