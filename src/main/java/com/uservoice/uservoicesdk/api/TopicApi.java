/*
 * Retrofit declaration that fetches one topic by id and hands back the raw JSON tree for the
 * caller to read.
 */
package com.uservoice.uservoicesdk.api;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface TopicApi {
    @GET("/api/v1/topics/{id}.json")
    void getTopicById(@Path("id") int topicId, Callback<JsonElement> callback);
}
