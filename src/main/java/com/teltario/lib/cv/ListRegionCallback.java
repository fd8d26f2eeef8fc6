/*
 * Region callback that refreshes one type's list once an IP region lookup returns. An empty result
 * falls back to the saved country code, and a non-empty one is saved. vendor, callback and type
 * must be set before onResult runs.
 */
package com.teltario.lib.cv;

import android.text.TextUtils;

import com.teltario.lib.cv.utils.CVUtils;
import com.teltario.lib.cv.utils.LogUtils;

class ListRegionCallback implements ContentVendor.OnRegionCallback {

  ContentVendor vendor;
  ContentVendor.OnVendorCallback callback;
  String type;

  @Override
  public void onResult(String result) {
    if (TextUtils.isEmpty(result)) {
      LogUtils.e(ContentVendor.TAG, "The country code get fail.");
      result = CVUtils.readCountryCode(vendor.mContext);
    } else {
      CVUtils.saveCountryCode(result, vendor.mContext);
    }
    LogUtils.i(ContentVendor.TAG, "country code:"+result);
    if (vendor.mCDNcontroller == null) {
      LogUtils.w(ContentVendor.TAG, "Update controller is null, it maybe already deinit.");
    } else {
      // Unlike getList, only the vendor callback is wrapped, with no download callback, and false
      // is passed as the last argument.
      vendor.mCDNcontroller.updateList(type, result, vendor.mComponetManager.getInnerCallback(callback), false);
    }
  }
}
