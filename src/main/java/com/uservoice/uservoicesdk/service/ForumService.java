/*
 * Wraps the forum endpoints: reading a forum and pages of its suggestions and comments, posting
 * suggestions and comments, and turning a subscription to a suggestion on or off. Each public
 * method puts its arguments into the Retrofit interface's order and passes the caller's callback
 * straight through. The one exception is the unsubscribe call, which gives an empty callback. The
 * Retrofit proxy is built on first use and then reused for the life of the service object.
 */
package com.uservoice.uservoicesdk.service;

import android.content.Context;

import com.google.gson.JsonElement;
import com.uservoice.uservoicesdk.api.ServiceGenerator;
import com.uservoice.uservoicesdk.bean.Comment;
import com.uservoice.uservoicesdk.bean.Forum;
import com.uservoice.uservoicesdk.bean.ListComments;
import com.uservoice.uservoicesdk.bean.ListSuggestions;
import com.uservoice.uservoicesdk.bean.Topic;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The forum: its suggestions, their comments, posting ideas and comments, and subscriptions.
 */
public class ForumService extends BaseService {

    /**
     * Each void method with a trailing Callback runs asynchronously and reports its result or
     * error to that callback.
     */
    public interface ForumApi {
        @GET("/api/v1/forums/{id}.json")
        void getForum(@Path("id") int forumId, Callback<Forum> callback);

        @GET("/api/v1/forums/{id}/suggestions.json")
        void getSuggestions(@Path("id") int forumId, @Query("page") int page, @Query("per_page") int perPage,
                            @Query("sort") String sort, Callback<ListSuggestions> callback);

        /**
         * The bracketed field names nest category, title and text under suggestion in the form
         * body. The poster's email and display name stay at the top level.
         */
        @FormUrlEncoded
        @POST("/api/v1/forums/{id}/suggestions.json")
        void createSuggestion(@Path("id") int forumId, @Field("email") String email, @Field("display_name") String name,
                              @Field("suggestion[category_id]") Integer categoryId, @Field("suggestion[title]") String title,
                              @Field("suggestion[text]") String text, Callback<JsonElement> callback);

        /**
         * Both the forum id and the suggestion id are needed in the path here.
         */
        @GET("/api/v1/forums/{forum}/suggestions/{id}/comments.json")
        void getComments(@Path("forum") int forumId, @Path("id") int suggestionId, @Query("page") int page,
                         Callback<ListComments> callback);

        /**
         * Comments are posted to the suggestion's own path, without the forum id that getComments
         * needs.
         */
        @FormUrlEncoded
        @POST("/api/v1/suggestions/{id}/comments.json")
        void createComment(@Path("id") int suggestionId, @Field("email") String email, @Field("display_name") String name,
                           @Field("comment[text]") String text, Callback<Comment> callback);

        /**
         * One endpoint both subscribes and unsubscribes; only the subscribe field differs.
         */
        @FormUrlEncoded
        @POST("/api/v1/forums/{forum}/suggestions/{id}/watch.json")
        void watch(@Path("forum") int forumId, @Path("id") int suggestionId, @Field("email") String email,
                   @Field("display_name") String name, @Field("subscribe") boolean subscribe, Callback<JsonElement> callback);
    }

    /**
     * Created by getService on its first call and kept, so every later call reuses this proxy.
     */
    private ForumApi forumApi;

    public ForumService(Context context) {
        super(context);
    }

    public void getForum(int forumId, Callback<Forum> callback) {
        getService().getForum(forumId, callback);
    }

    /**
     * Callers pass the page first, but the API takes the forum id first, so the arguments are
     * reordered here.
     */
    public void getForumSuggestions(int page, int perPage, String sort, int forumId, Callback<ListSuggestions> callback) {
        getService().getSuggestions(forumId, page, perPage, sort, callback);
    }

    /**
     * A null category sends the idea without one.
     */
    public void createSuggestion(String email, String name, int forumId, Topic.Category category, String title,
                                 String text, Callback<JsonElement> callback) {
        // getId is boxed into an Integer so that a missing category can pass through as null.
        getService().createSuggestion(forumId, email, name, category == null ? null : category.getId(), title, text, callback);
    }

    public void getSuggestionComments(int page, int forumId, int suggestionId, Callback<ListComments> callback) {
        // Only the page number is sent for comments; no page size is given.
        getService().getComments(forumId, suggestionId, page, callback);
    }

    public void createComment(int suggestionId, String email, String name, String text, Callback<Comment> callback) {
        getService().createComment(suggestionId, email, name, text, callback);
    }

    public void subscribeSuggestion(String email, String name, int forumId, int suggestionId, Callback<JsonElement> callback) {
        // Sends subscribe=true, and the caller's callback receives the raw JSON reply.
        getService().watch(forumId, suggestionId, email, name, true, callback);
    }

    /**
     * Fire and forget: the screen has already shown the change.
     */
    public void CancelSubscribeSuggestion(String email, String name, int forumId, int suggestionId) {
        // Both methods are empty, so neither success nor failure reaches the caller.
        getService().watch(forumId, suggestionId, email, name, false, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    private ForumApi getService() {
        // The first call creates the proxy with the cache flag off; every later call returns that
        // same proxy.
        if (forumApi == null) {
            forumApi = ServiceGenerator.createService(getContext(), false, ForumApi.class, getErrorHandler());
        }
        return forumApi;
    }
}
