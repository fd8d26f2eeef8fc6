/*
 * Sends one HTTPS POST per post() call to an endpoint chosen by type and returns the reply body as
 * a string. Before sending, it appends timestamp and client fields and a hash to the caller's
 * list, then encodes and writes it. A null host, an unknown type, null parameters and any caught
 * exception all return createErrorJson output in the shape HttpsRespond parses, rather than
 * throwing. The optional handler receives the same body before the connection is closed.
 */
package com.teltario.lib.purchase.server;

import android.content.Context;

import com.teltario.lib.purchase.utils.Constants;
import com.teltario.lib.purchase.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;

public class WWWPostConnection {
    private String mHost = null;
    private List<NameValuePair> mParams;
    private int mType = 0;
    private HttpsPostUtils.OnHttpsRespond mOnHttpsRespond;
    private Context mContext;

    /**
     * params is kept by reference and grows on each post(), since appendParams and digest add to
     * it; a second post() sends the earlier additions again.
     */
    public WWWPostConnection(Context context, String host, int type, List<NameValuePair> params, HttpsPostUtils.OnHttpsRespond handler) {
        mHost = host;
        mType = type;
        mParams = params;
        mOnHttpsRespond = handler;
        mContext = context;
    }

    public WWWPostConnection(Context context, String host, int type, List<NameValuePair> params) {
        this(context, host, type, params, null);
    }

    public String post() {
        String urlString;
        int err;
        String errorString;
        String respondString = null;
        // Checked before any connection work, so a missing host returns error 60933 without
        // touching the network.
        if (mHost == null) {
            err = 60933;
            urlString = new String("Host is null, server function is been disable.");
            return HttpsPostUtils.createErrorJson(err, "WWWPostConnection", urlString);
        }

        try {
            OutputStream os;
            BufferedWriter writer;
            HttpsURLConnection httpsConn = null;
            InputStream is;
            int responseCode;
            // Only types 1 and 3 map to endpoints, "/verifyPurchase" and "/getPurchased" appended
            // to the host; any other type returns error 57346.
            switch (mType) {
                case 1:
                    urlString = mHost + "/verifyPurchase";
                    httpsConn = getPOSTHttpsConn(new URL(urlString));
                    break;

                case 3:
                    urlString = mHost + "/getPurchased";
                    httpsConn = getPOSTHttpsConn(new URL(urlString));
                    break;

                default:
                    err = 57346;
                    errorString = new String("Type is not been defined, server function is been disable.");
                    return HttpsPostUtils.createErrorJson(err, "WWWPostConnection", errorString);
            }

            // getPOSTHttpsConn either returns a connection or throws, so a null mParams is what
            // selects the else branch with error 57345.
            if (httpsConn != null && mParams != null) {
                os = httpsConn.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Order matters: the extra fields are appended first so the hash covers them, and
                // the list is encoded last so the hash pair itself is in the body.
                HttpsPostUtils.appendParams(mContext, mParams);
                HttpsPostUtils.digest(mParams, "WWWPostConnection");
                String postData = HttpsPostUtils.getRequestData(mParams);
                LogUtils.d("WWWPostConnection", "postData = " + postData);

                // Getting the output stream already connects, so the later connect() call has no
                // further effect on an HttpsURLConnection.
                writer.write(postData);
                writer.flush();
                writer.close();

                httpsConn.connect();
                responseCode = httpsConn.getResponseCode();
                // A status of 400 or above returns the server's error body as the result rather
                // than an error JSON, so the caller's parser decides success.
                if (responseCode >= 400) {
                    is = httpsConn.getErrorStream();
                } else {
                    is = httpsConn.getInputStream();
                }

                respondString = HttpsPostUtils.getStringFromInputStream(is);
                LogUtils.d("WWWPostConnection", "respondString = " + respondString);

                if (mOnHttpsRespond != null) {
                    mOnHttpsRespond.onRespond(respondString);
                }

                httpsConn.disconnect();
            } else {
                err = 57345;
                errorString = new String("Connection init fail");
                return HttpsPostUtils.createErrorJson(err, "WWWPostConnection", errorString);
            }
        } catch (Exception e) {
            // MalformedURLException is tested before IOException because it is a subclass and
            // would otherwise take the IOException branch.
            if (e instanceof MalformedURLException) {
                err = 60929;
                errorString = new String("Catch MalformedURLException in post");
            } else if (e instanceof IOException) {
                err = 60930;
                errorString = new String("Catch IOException in post");
            } else if (e instanceof NoSuchAlgorithmException) {
                err = 60931;
                errorString = new String("Catch NoSuchAlgorithmException in post");
            } else if (e instanceof KeyManagementException) {
                err = 60932;
                errorString = new String("Catch KeyManagementException in post");
            } else if (e instanceof NullPointerException) {
                err = 60933;
                errorString = new String("Catch NullPointerException in post");
            } else { // other exception
                err = 60928;
                errorString = new String("Catch Other Exception in post");
            }
            if (Constants.DEBUG) {
                e.printStackTrace();
            }
            return HttpsPostUtils.createErrorJson(err, "WWWPostConnection", errorString);
        }
        return respondString;
    }

    /**
     * Initialising TLS with null key and trust managers uses the platform defaults; timeouts come
     * from Constants.SERVER, and output is enabled for the form body.
     */
    private HttpsURLConnection getPOSTHttpsConn(URL url) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, null, new SecureRandom());
        httpsConn.setSSLSocketFactory(sc.getSocketFactory());
        httpsConn.setReadTimeout(Constants.SERVER.SOCKET_TIMEOUT);
        httpsConn.setConnectTimeout(Constants.SERVER.CONNECT_TIMEOUT);
        httpsConn.setRequestMethod("POST");
        httpsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; accept-charset=utf-8");
        httpsConn.setRequestProperty("Content-Language", "en-us");
        httpsConn.setUseCaches(false);
        httpsConn.setDoInput(true);
        httpsConn.setDoOutput(true);
        return httpsConn;
    }
}
