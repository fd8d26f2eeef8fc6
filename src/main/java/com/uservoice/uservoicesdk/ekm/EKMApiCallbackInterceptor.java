package com.uservoice.uservoicesdk.ekm;

import com.uservoice.uservoicesdk.util.LogUtils;

/**
 *  EKMApiCallbackInterceptor is abstract class
 *  which can do something before doing  original callback<br>.
 *  This class, <b> Please <br>
 *  1. Add callback in constructor. The callback shouldn't be null, or it will be useless to use the interceptor<br>
 *  2. If your callBack success should do something, just rewrite 'interceptOnSuccess()' <br>
 *  3. If your callBack fail should do something, just rewrite 'interceptOnFail()'. <br>
 *  <p>
 *  Because callBack is instance, please release the callback when it isn't need any more,
 *  in order to prevent from memory leak.<br>
 */

public abstract class EKMApiCallbackInterceptor<T> extends EKMApiCallback<T>{
    /**
     * onSuccess and onFail are final, so subclasses customize behaviour only through the intercept
     * methods. A null wrapped callback just gets the calls logged.
     */
    private static final String TAG = EKMApiCallbackInterceptor.class.getSimpleName();
    EKMApiCallback<T> mOriginalCallback;

     public EKMApiCallbackInterceptor(EKMApiCallback<T> pCallback){
         // The interceptor keeps a strong reference to pCallback for as long as the interceptor
         // itself is reachable.
         this.mOriginalCallback = pCallback;
     }

    /**
     * Callback of success, When targeting API suceeded. Should rewrite this api.
     *<p/>
     * <Code>
     *     @Override
     *
     *     public void interceptOnSuccess(T entity) {
     *     super.interceptOnSuccess(entity);
     *
     *     // Should get cache data later
     *     getAppCategories();
     *     }
     *</code>
     * @param entity Data from call back
     *
     */

    @Override
    public final void onSuccess(T entity) {
        interceptOnSuccess(entity);
    }

    @Override
    public final void onSuccess(T entity, boolean isCacheCall) {
        // Cached entities go to interceptCacheCallbackOnSuccess, and network entities go to
        // interceptOnSuccess.
        if(isCacheCall){
            interceptCacheCallbackOnSuccess(entity);
        }else{
            interceptOnSuccess(entity);
        }
    }

    @Override
    public final void onFail(Response response) {
        interceptOnFail(response);
    }


    /**
     * callback of success, When targeting API suceeded,
     * you should rewrite this api, practice as below.
     *<p/>
     * <Code>
     *     @Override
     *
     *     public void interceptOnSuccess(T entity) {
     *     super.interceptOnSuccess(entity);
     *
     *     // you should do something here
     *
     *     (... for example...)
     *     getAppCategories();
     *     }
     *</code>
     * @param entity Data from call back
     *
     */
    public  void interceptOnSuccess(T entity){

        LogUtils.v(TAG, "interceptOnSuccess");

        if (mOriginalCallback != null){
            // Overrides should call super, or the wrapped callback never hears of the result.
            mOriginalCallback.onSuccess(entity);
        }
    }

    /**
     * Callback from local cache
     * @param entity
     */
    public void interceptCacheCallbackOnSuccess(T entity){

        LogUtils.v(TAG, "interceptCacheCallbackOnSuccess");

        if (mOriginalCallback != null){
            // This forwards to the two-argument onSuccess, so the wrapped callback can tell
            // cached data from network data.
            mOriginalCallback.onSuccess(entity, true);
        }
    }


    /**
     * callback of failure, When targeting API fail,
     * you should rewrite this api, practice as below.
     *<p/>
     * <Code>
     *     @Override
     *     public void interceptOnFail(Response response) {
     *     super.interceptOnFail(response);
     *
     *     // should get cache later
     *     getAppCategories();
     *
     *     }
     *</code>
     * @param pResponse failure
     *
     */
    public void interceptOnFail(Response pResponse){

        LogUtils.v(TAG, "interceptOnFail");

        if (mOriginalCallback != null) {
            mOriginalCallback.onFail(pResponse);
        }
    }


}
