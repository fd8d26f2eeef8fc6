/*
 * Carries an Inventory from an in-app billing query alongside the success flag, error and SKU list
 * kept by PMResult.
 */
package com.teltario.lib.purchase.result;

import com.teltario.lib.purchase.iab.Inventory;
import com.teltario.lib.purchase.utils.PMError;

import java.util.List;

public class PMIabInvResult extends PMResult {
    public Inventory mInventory;

    public PMIabInvResult(boolean isSucess, PMError error, List<String> skuList, Inventory inventory) {
        super(isSucess, error, skuList);
        mInventory = inventory;
    }
}
