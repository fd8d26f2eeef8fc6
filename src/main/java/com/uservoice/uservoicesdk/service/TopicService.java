/*
 * Fetches one topic by id and hands it to the caller as a Topic. The request callback takes the
 * raw JSON, pulls out the "topic" member, maps it with Gson and passes it on with the response;
 * failures go straight through. The API client is built on first use and reused.
 */
package com.uservoice.uservoicesdk.service;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.uservoice.uservoicesdk.api.ServiceGenerator;
import com.uservoice.uservoicesdk.api.TopicApi;
import com.uservoice.uservoicesdk.bean.Topic;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TopicService extends BaseService {

    private TopicApi topicApi;

    private TopicApi chcheTopicApi;

    public TopicService(Context context) {
        super(context);
    }

    /**
     * The caller's callback gets a Topic rather than JSON because this wrapper unwraps the
     * response first.
     */
    public void getTopicById(int topic_id, final Callback<Topic> callback) {
        Callback<JsonElement> jsonCallback = new Callback<JsonElement>() {
            @Override
            public void failure(RetrofitError error) {
                // Errors go to the caller as they are, with no retry or mapping.
                callback.failure(error);
            }

            @Override
            public void success(JsonElement jsonElement, Response response) {
                Gson gson = new Gson();
                // For a body like {"topic": {...}} only the inner object is mapped;
                // getAsJsonObject throws if the body is not a JSON object.
                Topic topic = gson.fromJson(jsonElement.getAsJsonObject().get("topic"), Topic.class);
                callback.success(topic, response);
            }
        };
        getService().getTopicById(topic_id, jsonCallback);
    }

    /**
     * The client is created on the first request and cached in topicApi for all later ones.
     */
    private TopicApi getService() {
        if (topicApi == null) {
            topicApi = ServiceGenerator.createService(getContext(), false, TopicApi.class, getErrorHandler());
        }
        return topicApi;
    }
}
