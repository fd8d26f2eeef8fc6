package com.uservoice.uservoicesdk.ekm;

/**
 * Call back from API
 */

public abstract class EKMApiCallback<T> {
    /**
     * This will be called when API succeeds
     * @param entity Entity from API
     * @param isCacheCall true if the entity comes from local cache
     */
    public void onSuccess(T entity, boolean isCacheCall) {
        // By default cached and network results both reach the one-argument onSuccess. Without an
        // override, that method may run twice per request.
        onSuccess(entity);
    }

    /**
     * Callback when API succeeds
     * @param response
     */
    public abstract void onSuccess(T response);


    /**
     * Callback when API fails
     * @param response Response containing failure data
     */
    public abstract void onFail(Response response);


    /**
     * Response object for failure callback
     */
    public class Response{
        /**
         * This is a non-static inner class, so create it with callback.new Response().
         */
        private int mResponseCode;
        private String mResponseMessage;

        /**
         * Default values for null
         */
        public Response(){
            // Code 0 with "" means nothing was set. Every failure path in BaseEKMApi overwrites
            // both the code and the message.
            mResponseCode = NA_RESPONSE_CODE;
            mResponseMessage = NA_RESPONSE_MESSAGE;
        }

        /**
         * Constructor
         * @param pResponseCode
         * @param pErrorMessage
         */
        public Response(int pResponseCode, String pErrorMessage){
            this.mResponseCode = pResponseCode;
            this.mResponseMessage = pErrorMessage;
        }

        /**
         * Assign response code
         * @param pResponseCode
         */
        public void setResponseCode(int pResponseCode){
            // BaseEKMApi fills one shared Response step by step. The HTTP status code is set
            // before its message is known.
            this.mResponseCode = pResponseCode;
        }

        /**
         * Get response code
         * @return
         */
        public int getResponseCode(){
            return mResponseCode;
        }

        /**
         * Assign response message
         * @param pResponseMessage
         */
        public void setResponseMessage(String pResponseMessage){
            this.mResponseMessage = pResponseMessage;
        }

        /**
         * Get response message
         * @return
         */
        public String getResponseMessage(){
            return mResponseMessage;
        }

        /**
         * Default code
         */
        public static final int NA_RESPONSE_CODE = 0;
        /**
         * Default message
         */
        public static final String NA_RESPONSE_MESSAGE = "";

        /**
         * Response code: HTTP Connection error
         */
        public static final int HTTP_CONNECTION_ERROR_RESPONSE_CODE = 1;
        /**
         * Response message: HTTP Connection error
         */
        public static final String HTTP_CONNECTION_ERROR_RESPONSE_MESSAGE = "HTTP connection failed!";

        /**
         * Response code: URL is malformed
         */
        public static final int MALFORMED_URL_RESPONSE_CODE = 2;
        /**
         * Response message: URL is malformed
         */
        public static final String MALFORMED_URL_RESPONSE_MESSAGE = "Malformed URL!";

        /**
         * Response code: Parse JSON error
         */
        public static final int PARSE_JSON_ERROR_RESPONSE_CODE = 3;
        /**
         * Response message: Parse JSON error
         */
        public static final String PARSE_JSON_ERROR_RESPONSE_MESSAGE = "Parse JSON error!";

        /**
         * Response code: Invalid JSON data
         */
        public static final int INVALID_JSON_DATA_RESPONSE_CODE = 4;
        /**
         * Response message: Invalid JSON data
         */
        public static final String INVALID_JSON_DATA_RESPONSE_MESSAGE = "Invalid JSON data!";


    }

}
