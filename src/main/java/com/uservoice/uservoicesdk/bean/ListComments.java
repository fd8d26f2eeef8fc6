/*
 * Holds one page of comments and the page info the server sends with it.
 */
package com.uservoice.uservoicesdk.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a suggestion's comments.
 */
public class ListComments extends BaseModel {
    public static final Creator<ListComments> CREATOR = creator(ListComments.class);

    private List<Comment> comments = new ArrayList<>();
    @SerializedName("response_data")
    private PageInfo pageInfo;

    public List<Comment> getComments() {
        return comments;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }
}
