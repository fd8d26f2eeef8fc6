package com.uservoice.uservoicesdk.ekm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.cache.EKMCacheManager;
import com.uservoice.uservoicesdk.util.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class to send HTTP request aynchronously and get the response.<br>
 * This is a generic class defined by type &lt;T&gt; by its sub-classes
 * <p>
 * Upper layer should get a new instance with a non-null callback and invoke the API.
 */
public abstract class BaseEKMApi<T> extends AsyncTask<Boolean, T, Boolean> {
    /**
     * Each instance is an AsyncTask and can be executed only once. Create a new instance for every
     * call to invoke.
     */
    private static final String TAG = "BaseEKMApi";

    /**
     * The timeout value in milliseconds for connecting
     */
    private static final int TIMEOUT_URL_CONNECTION_MILLISECONDS = 15000; // 15 seconds

    /**
     * The timeout value in milliseconds for socket reading
     */
    private static final int TIMEOUT_URL_READ_MILLISECONDS = 20000; // 20 seconds.

    Context mContext; // Should be assigned
    String mApiURL; // Should be assigned
    QueryParameters mQueryParameters; // Should be assigned

    JSONObject mJsonObject = null; // JSON Object to store json data
    String mJsonString = null; // String of Json data
    EKMApiCallback<T> mCallback; // for the service use, response the result by the call back.
    EKMApiCallback.Response mApiCallbackResponse; // for the service use, response the result by the call back.

    /**
     * Constructor
     * @param context
     * @param pApiURL
     * @param pQueryParameters
     * @param pCallback
     */
    public BaseEKMApi(Context context, String pApiURL, QueryParameters pQueryParameters,
                      EKMApiCallback<T> pCallback){

        mContext = context;
        mApiURL = pApiURL;
        mQueryParameters = pQueryParameters;
        mCallback = pCallback;
        // Response is an inner class of EKMApiCallback, so a callback instance is required here. A
        // null pCallback throws NullPointerException at this point.
        mApiCallbackResponse = mCallback.new Response();
    }

    /**
     * Invoke API and get data with/without cache.<br>
     * If using cache, the results will come from both cache and network to upper layer.
     *
     * @param pUsingCache
     */
    public void invoke(boolean pUsingCache) {
        // start a thread to do the query from EKM
        if(pUsingCache){
            // The flag reaches doInBackground as param[0]. A second invoke on the same instance
            // makes AsyncTask throw IllegalStateException.
            this.execute(true); // Using cache
        }else{
            this.execute(false); // NOT using cache
        }
    }

    /**
     * Invoke API and get data. Default using cache
     */
    public void invoke() {
        this.invoke(true); // Using cache is the default setting
    }

    // Get the last data stored in cache
    private void getCache(){
        // The cache key is mApiURL + "?" + the query string. onPostExecute builds the same key
        // when saving, so both places must change together.
        final String fullUrl = new StringBuilder(mApiURL).append("?").append(mQueryParameters.toString()).toString();
        String cachedData = EKMCacheManager.get(mContext, fullUrl);

        if(cachedData != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(cachedData);
                // Parsing runs on the background thread. The entity reaches the UI thread through
                // publishProgress and onProgressUpdate.
                T entity = handleResponseJSONData(jsonObject);

                if (entity != null && mCallback != null){

                    LogUtils.d(TAG, "Cache callback!");

                    // update the UI based on last cached data
                    publishProgress(entity);
                }
            } catch (JSONException je) {
                // A corrupt cache entry is only logged, and the network request still follows.
                LogUtils.w(TAG, "Exception while parsing output", je);
            }
        }
    }


    @Override
    protected Boolean doInBackground(Boolean... param) {

        // Get cached data only when boolean is true
        if(param[0]){
            getCache();  // Call back to UI
        }

        /** Network related **/
        mJsonObject = null; // Reset values
        mJsonString = null;

        URL url;
        int postDataLength;
        try {
            url = new URL(mApiURL);
        } catch (MalformedURLException e) {
            LogUtils.w(TAG, "MalformedURLException", e);
            mApiCallbackResponse.setResponseCode(EKMApiCallback.Response.MALFORMED_URL_RESPONSE_CODE);
            mApiCallbackResponse.setResponseMessage(EKMApiCallback.Response.MALFORMED_URL_RESPONSE_MESSAGE);
            return false;
        }

        // The body is the same query string used in the cache key, encoded as UTF-8.
        // Content-Length must be the byte count, not the character count; "é" is 1 char but 2
        // bytes.
        byte[] postData = mQueryParameters.toString().getBytes(Charset.forName("UTF-8"));
        postDataLength = postData.length;
        long start = System.currentTimeMillis(); // Get start time

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(TIMEOUT_URL_CONNECTION_MILLISECONDS);
            urlConnection.setReadTimeout(TIMEOUT_URL_READ_MILLISECONDS);
            urlConnection.setDoOutput( true );
            // Redirects are not followed. A 3xx reply counts as non-200 and is reported as a
            // failure with that status code.
            urlConnection.setInstanceFollowRedirects( false );
            urlConnection.setRequestMethod( "POST" );
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            urlConnection.setUseCaches(false);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write( postData );
            wr.close();

            // Get Responses

            int responseCode = urlConnection.getResponseCode();
            // The HTTP status is stored before the check, so onFail receives it along with the
            // server's message, e.g. 404.
            mApiCallbackResponse.setResponseCode(responseCode);
            if(responseCode != HttpURLConnection.HTTP_OK){
                LogUtils.w(TAG, "Error HTTP response!");

                long connectionTime = System.currentTimeMillis() - start;
                LogUtils.d(TAG,"Connection took " + connectionTime + "ms!");
                mApiCallbackResponse.setResponseMessage(urlConnection.getResponseMessage());
                return false;
            }

            Reader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            StringBuilder out = new StringBuilder();
            int c;
            // The whole body is read character by character into memory before parsing.
            c = reader.read();
            while (c != -1) {
                out.append((char) c);
                c = reader.read();
            }
            reader.close();
            mJsonString = out.toString();
            // A body that is not JSON throws JSONException and is reported as code 3. Both fields
            // stay null unless parsing succeeds.
            mJsonObject = new JSONObject(out.toString());

            long connectionTime = System.currentTimeMillis() - start;
            // Requests slower than 10,000 ms are always logged. Faster ones are logged only in
            // develop mode.
            if(connectionTime > 10 * 1000 || UserVoice.isDevelopModeEnabled())
                LogUtils.d(TAG, "Connection took " + connectionTime + "ms!");
        } catch (IOException e) {
            LogUtils.w(TAG, "Exception while connecting server", e);

            long connectionTime = System.currentTimeMillis() - start;
            LogUtils.d(TAG, "Connection took " + connectionTime + "ms!");
            mApiCallbackResponse.setResponseCode(EKMApiCallback.Response.HTTP_CONNECTION_ERROR_RESPONSE_CODE);
            mApiCallbackResponse.setResponseMessage(EKMApiCallback.Response.HTTP_CONNECTION_ERROR_RESPONSE_MESSAGE);

            return false;
        } catch (JSONException je) {
            LogUtils.w(TAG, "Exception while parsing output", je);
            mApiCallbackResponse.setResponseCode(EKMApiCallback.Response.PARSE_JSON_ERROR_RESPONSE_CODE);
            mApiCallbackResponse.setResponseMessage(EKMApiCallback.Response.PARSE_JSON_ERROR_RESPONSE_MESSAGE);

            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        LogUtils.v(TAG, "Data callback, success:", isSuccess);

        if(isSuccess){
            if(UserVoice.isDevelopModeEnabled() && mJsonString != null){ // check for log opening
                Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
                JsonElement je = new JsonParser().parse(mJsonString);
                String logStr = gson.toJson(je);
                LogUtils.v(TAG, logStr);
            }
            if(mJsonObject != null){
                // A null entity counts as invalid data (code 4), and nothing is cached in that
                // case.
                T entity = handleResponseJSONData(mJsonObject);
                if (entity != null){
                    mCallback.onSuccess(entity); // Do callback

                    // save cache data
                    final String fullUrl = new StringBuilder(mApiURL).append("?").append(mQueryParameters.toString()).toString();
                    // The cache is written only after a non-null entity, so a failed or invalid
                    // response never replaces an earlier cached one.
                    EKMCacheManager.saveCache(mContext, fullUrl, mJsonString);
                }else{
                    mApiCallbackResponse.setResponseCode(EKMApiCallback.Response.INVALID_JSON_DATA_RESPONSE_CODE);
                    mApiCallbackResponse.setResponseMessage(EKMApiCallback.Response.INVALID_JSON_DATA_RESPONSE_MESSAGE);
                    mCallback.onFail(mApiCallbackResponse); // Do callback
                }
            }else{
                mApiCallbackResponse.setResponseCode(EKMApiCallback.Response.INVALID_JSON_DATA_RESPONSE_CODE);
                mApiCallbackResponse.setResponseMessage(EKMApiCallback.Response.INVALID_JSON_DATA_RESPONSE_MESSAGE);
                mCallback.onFail(mApiCallbackResponse); // Do callback
            }

        }else{
            // The response carries the code and message set by the failing step in doInBackground.
            LogUtils.w(TAG, "Error!", "Getting response failed!");
            mCallback.onFail(mApiCallbackResponse); // Do callback
        }

        super.onPostExecute(isSuccess);
    }

    @Override
    protected void onProgressUpdate(T... values) {
        // values[0] is the single entity published by getCache. It goes to the two-argument
        // onSuccess with isCacheCall true.
        if(mCallback != null)
            mCallback.onSuccess(values[0], true);
        super.onProgressUpdate(values);
    }

    /**
     * Read the InputStream to a string using the platform default charset
     * @param anInputStream
     *        InputStream need to be parsed.
     * @return InputStream content as string.
     * @throws java.io.IOException
     */
    public static String readStream(InputStream anInputStream) throws IOException {
        StringBuffer result = new StringBuffer();
        // We create a buffer array
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // We create a variable for the quantity of read I/O
        int offset = 0;

        // Unless we find the end of the stream (read method returns -1) we
        // continue reading
        while ((offset = anInputStream.read(buffer)) != -1) {
            // We collect the bytes read, indicating the final offset.
            bytes.write(buffer, 0, offset);
        }
        // We decode all bytes at once and append them to our StringBuffer.
        result.append(bytes.toString());
        return result.toString();
    }

    /**
     * Convert JSON to Model.<br>
     * <b>WARNING: This method should be performed in the background thread.</b>
     * @param jsonObject
     * @return parsed Model
     */
    abstract T handleResponseJSONData(JSONObject jsonObject) ;
}
