/*
 * Holds one page of a forum's ideas with its page info; SuggestionAdapter appends such pages.
 */
package com.uservoice.uservoicesdk.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a forum's suggestions.
 */
public class ListSuggestions extends BaseModel {
    public static final Creator<ListSuggestions> CREATOR = creator(ListSuggestions.class);

    private List<Suggestion> suggestions = new ArrayList<>();
    /**
     * Read from response_data; its total feeds the adapter's header.
     */
    @SerializedName("response_data")
    private PageInfo pageInfo;

    public List<Suggestion> getSuggestions() {
        return suggestions;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }
}
