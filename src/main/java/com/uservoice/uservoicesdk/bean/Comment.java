/*
 * A comment on an idea, with its text and the name of its author, read from JSON.
 */
package com.uservoice.uservoicesdk.bean;

import com.google.gson.annotations.SerializedName;

public class Comment extends BaseModel {
    public static final Creator<Comment> CREATOR = creator(Comment.class);

    private int id;
    private String text;
    @SerializedName("creator_name")
    private String creatorName;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getCreatorName() {
        return creatorName;
    }
}
