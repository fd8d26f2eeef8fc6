/*
 * Static helpers for building and reading form-encoded HTTPS POST bodies. Callers append timestamp
 * and client details, digest the encoded pairs into a "hash" pair, then encode the list. The hash
 * covers only the pairs present when it is computed, and encoding must come afterwards for the
 * hash to be sent. createErrorJson builds a failure reply in the success/result/error shape that
 * HttpsRespond reads. Most methods are synchronized on the class, so concurrent callers run them
 * one at a time.
 */
package com.teltario.lib.purchase.server;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.teltario.lib.cv.crypto.CVCryptoManager;
import com.teltario.lib.purchase.utils.LogUtils;
import com.teltario.lib.purchase.utils.PMUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpsPostUtils {
    public interface OnHttpsRespond {
        void onRespond(String respond);
    }

    /**
     * Mutates the caller's list in place; the timestamp is added first, then the version details,
     * and this fixes the order of pairs in the encoded body.
     */
    public static synchronized void appendParams(Context context, List<NameValuePair> nameValuePairs) {
        appendTS(nameValuePairs);
        appendClientVersion(context, nameValuePairs);
    }

    private static synchronized void appendTS(List<NameValuePair> nameValuePairs) {
        long ts = System.currentTimeMillis();
        if (nameValuePairs != null) {
            nameValuePairs.add(new BasicNameValuePair("timestamp", String.valueOf(ts)));
        }
    }

    private static synchronized void appendClientVersion(Context context, List<NameValuePair> nameValuePairs) {
        if (nameValuePairs != null) {
            nameValuePairs.add(new BasicNameValuePair("apkVersion", PMUtils.getVersionName(context)));
            nameValuePairs.add(new BasicNameValuePair("sdkVersion", PMUtils.getSDKVersionName(context)));
            nameValuePairs.add(new BasicNameValuePair("modelName", Build.MODEL));
        }
    }

    /**
     * Returns true only when a non-empty hash pair was appended; a null list, an empty encoding or
     * an empty digest returns false and leaves the list unchanged.
     */
    public static synchronized boolean digest(List<NameValuePair> postParams, String tag) throws UnsupportedEncodingException {
        if (postParams != null) {
            String oriString = getRequestData(postParams);
            if (!TextUtils.isEmpty(oriString)) {
                CVCryptoManager cm = new CVCryptoManager();
                String digest = cm.digest(oriString);
                if (!TextUtils.isEmpty(digest)) {
                    postParams.add(new BasicNameValuePair("hash", digest));
                    return true;
                } else {
                    LogUtils.e(tag, "digest create fail (digset is null).");
                }
            } else {
                LogUtils.e(tag, "digest can not generate hash string (oriString is null).");
            }
        }
        return false;
    }

    /**
     * Joins URI-encoded name=value pairs with '&'; for example [(a,1),(b,x y)] gives
     * "a=1&b=x%20y". A null list returns null, and an empty list returns an empty string.
     */
    public static synchronized String getRequestData(List<NameValuePair> params) throws UnsupportedEncodingException {
        if (params == null) {
            return null;
        }

        StringBuilder encodedParams = new StringBuilder();
        for (NameValuePair p : params) {
            encodedParams.append(Uri.encode(p.getName())).append("=").append(Uri.encode(p.getValue())).append("&");
        }
        // drop the trailing "&"
        if (encodedParams.length() > 0) {
            encodedParams.deleteCharAt(encodedParams.length() - 1);
        }
        return encodedParams.toString();
    }

    /**
     * Decodes with the platform default charset and joins lines without their line breaks; on an
     * IOException, the text read so far is returned.
     */
    public static synchronized String getStringFromInputStream(InputStream is) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * A null message forces code 60933 and a fixed message; the message is logged and inserted
     * into the JSON unchanged, with the code written as a quoted string.
     */
    public static String createErrorJson(int err, String tag, String err_msg) {
        if (err_msg == null) {
            err = 60933;
            err_msg = new String("Can not create error json (message is null)");
        }
        String errorJson = String.format("{\"success\":0,\"result\":[],\"error\":{\"errorCode\":\"%d\",\"message\":\"%s\"}}", err, err_msg);
        LogUtils.e(tag, err_msg);
        return errorJson;
    }
}
