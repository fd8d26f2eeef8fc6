/*
 * Runs instant-answer and suggestion searches through a Retrofit SearchApi client and hands the
 * results to the caller's callback. All three search methods go through getService, which builds
 * the client on first use with the context and error handler from BaseService and reuses it after
 * that.
 */
package com.uservoice.uservoicesdk.service;

import android.content.Context;

import com.uservoice.uservoicesdk.api.SearchApi;
import com.uservoice.uservoicesdk.api.ServiceGenerator;
import com.uservoice.uservoicesdk.bean.ListInstantAnswers;
import com.uservoice.uservoicesdk.bean.ListSuggestions;

import retrofit.Callback;

public class SearchService extends BaseService {

    private SearchApi searchApi;

    public SearchService(Context context) {
        super(context);
    }

    /**
     * This overload narrows the instant-answer search to a forum and topic id; the one below
     * passes the query alone.
     */
    public void searchInstantAnswers(String query, int forumId, int topicId, Callback<ListInstantAnswers> callback) {
        getService().searchInstantAnswers(query, forumId, topicId, callback);
    }

    public void searchInstantAnswers(String query, Callback<ListInstantAnswers> callback) {
        getService().searchInstantAnswers(query, callback);
    }

    /**
     * Page and page size are boxed Integers, so callers can pass null for either.
     */
    public void searchSuggestions(String query, Integer page, Integer per_page, Callback<ListSuggestions> callback) {
        getService().searchSuggestions(query, page, per_page, callback);
    }

    /**
     * Builds the client only on the first call and keeps it in the field, so later searches share
     * one client.
     */
    private SearchApi getService() {
        if (searchApi == null) {
            searchApi = ServiceGenerator.createService(getContext(), false, SearchApi.class, getErrorHandler());
        }
        return searchApi;
    }
}
