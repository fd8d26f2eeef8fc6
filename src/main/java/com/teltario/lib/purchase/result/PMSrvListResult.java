/*
 * Extends PMResult with a time value; field initializers run before the constructor body, so the
 * passed time is kept.
 */
package com.teltario.lib.purchase.result;

import com.teltario.lib.purchase.utils.PMError;

import java.util.List;

public class PMSrvListResult extends PMResult {

    public PMSrvListResult(boolean isSuccess, long time, PMError error, List<String> skuList) {
        super(isSuccess, error, skuList);
        mTime = time;
    }

    public long mTime = 0L;
}
