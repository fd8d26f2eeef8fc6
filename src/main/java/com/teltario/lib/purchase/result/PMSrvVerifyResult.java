/*
 * A PMIabPurchaseResult built only through its direct constructor, adding no fields of its own.
 */
package com.teltario.lib.purchase.result;

import com.teltario.lib.purchase.iab.Purchase;
import com.teltario.lib.purchase.utils.PMError;

public class PMSrvVerifyResult extends PMIabPurchaseResult {

    public PMSrvVerifyResult(boolean isSucess, PMError error, Purchase p) {
        super(isSucess, error, p);
    }
}
