/*
 * Wraps a single Purchase with a success flag and error, built either directly or from an
 * IabResult plus a response code.
 */
package com.teltario.lib.purchase.result;

import com.teltario.lib.purchase.iab.IabResult;
import com.teltario.lib.purchase.iab.Purchase;
import com.teltario.lib.purchase.utils.PMError;

public class PMIabPurchaseResult extends PMResult {
    public Purchase mPurchase;
    public int mResponseCode = -1;

    public PMIabPurchaseResult(boolean isSucess, PMError error, Purchase p) {
        super(isSucess, error, null);
        mPurchase = p;
    }

    /**
     * Overwrites the false and null given to super with values taken from result; a null result
     * leaves success false and sets a fixed error.
     */
    public PMIabPurchaseResult(IabResult result, Purchase info, int responseCode) {
        super(false, null, null);
        if (result != null) {
            mIsSuccess = result.isSuccess();
            mError = new PMError(result.getResponse(), result.getMessage());
        } else {
            mIsSuccess = false;
            mError = new PMError(3587, "Something is null");
        }
        mPurchase = info;
        mResponseCode = responseCode;
    }
}
