package com.uservoice.uservoicesdk.ekm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form fields of a knowledge-server request, in the order added. toString gives the
 * url-encoded body, e.g. "catalog=ZenUI-PhotoCollage&page=1"; null values are left out.
 */
public class QueryParameters {
    private final Map<String, Object> mParameters = new LinkedHashMap<>();

    public QueryParameters add(String name, Object value) {
        if (value != null) {
            mParameters.put(name, value);
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : mParameters.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }
}
