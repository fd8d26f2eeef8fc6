package com.teltario.collage.gtm;

/**
 * GtmHelper may call this twice: false after its timeout, then true.
 */
public interface GtmContainerCallBack {

    /**
     * Notify callers that finish the GTM loading.
     *
     * @param result It's true when GTM loads resource successfully, false otherwise.
     */
    void onLoadFinish(boolean result);
}
