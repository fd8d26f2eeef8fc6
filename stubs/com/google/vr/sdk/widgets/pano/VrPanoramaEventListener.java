/*
 * Stand-in for com.google.vr.sdk.widgets.pano.VrPanoramaEventListener of the Google VR SDK
 * (sdk-panowidget, not served): the load callbacks of VrPanoramaView; both do nothing by default.
 */
package com.google.vr.sdk.widgets.pano;

public class VrPanoramaEventListener {
    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }
}
