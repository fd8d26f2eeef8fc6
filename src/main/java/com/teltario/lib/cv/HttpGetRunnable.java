/*
 * Sends an HTTP GET through CVUtils to apiUrl when run.
 */
package com.teltario.lib.cv;

import com.teltario.lib.cv.utils.CVUtils;

class HttpGetRunnable implements Runnable {
  String apiUrl;

  @Override
  public void run() {
    CVUtils.sendHttpGet(apiUrl);
  }
}
