/*
 * Base result holding a success flag, an optional error and a SKU list, which subclasses extend
 * with their own payload.
 */
package com.teltario.lib.purchase.result;

import com.teltario.lib.purchase.utils.PMError;

import java.util.ArrayList;
import java.util.List;

public class PMResult {
    public boolean mIsSuccess = false;
    public PMError mError = null;
    public List<String> mSkuList;

    public PMResult(boolean isSuccess, PMError error, List<String> skuList) {
        mIsSuccess = isSuccess;
        mError = error;
        // Copies the list; null yields an empty list.
        if (skuList != null) {
            mSkuList = new ArrayList<>(skuList);
        } else {
            mSkuList = new ArrayList<>();
        }
    }
}
