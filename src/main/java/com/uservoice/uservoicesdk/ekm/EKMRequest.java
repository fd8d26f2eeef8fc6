package com.uservoice.uservoicesdk.ekm;

import android.content.Context;

import org.json.JSONObject;

/**
 * A knowledge-server call whose answer the given parser turns into the entity.
 */
public class EKMRequest<T> extends BaseEKMApi<T> {

    public interface Parser<T> {
        /**
         * Returns null when the answer holds no entity.
         */
        T parse(JSONObject jsonObject) throws Exception;
    }

    private final Parser<T> mParser;

    public EKMRequest(Context context, String apiUrl, QueryParameters parameters, Parser<T> parser, EKMApiCallback<T> callback) {
        super(context, apiUrl, parameters, callback);
        mParser = parser;
    }

    @Override
    T handleResponseJSONData(JSONObject jsonObject) {
        try {
            return mParser.parse(jsonObject);
        } catch (Exception e) {
            return null;
        }
    }
}
