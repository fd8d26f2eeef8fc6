/*
 * Retrofit declarations of the search calls; each returns nothing and hands its parsed result to
 * the Callback. Both instant-answer overloads hit the same path, the shorter one sending only the
 * query.
 */
package com.uservoice.uservoicesdk.api;

import com.uservoice.uservoicesdk.bean.ListInstantAnswers;
import com.uservoice.uservoicesdk.bean.ListSuggestions;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface SearchApi {
    @GET("/api/v1/instant_answers/search.json")
    void searchInstantAnswers(@Query("query") String query, @Query("forum_id") int forumId,
                              @Query("topic_id") int topicId, Callback<ListInstantAnswers> callback);

    @GET("/api/v1/instant_answers/search.json")
    void searchInstantAnswers(@Query("query") String query, Callback<ListInstantAnswers> callback);

    @GET("/api/v1/search.json")
    void searchSuggestions(@Query("query") String query, @Query("page") Integer page,
                           @Query("per_page") Integer perPage, Callback<ListSuggestions> callback);
}
