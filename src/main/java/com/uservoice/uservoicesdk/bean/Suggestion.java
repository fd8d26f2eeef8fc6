/*
 * An idea posted to a forum, read from JSON, with its status, topic, subscription and comment
 * count. Its status name can be shown through a string resource.
 */
package com.uservoice.uservoicesdk.bean;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

/**
 * An idea posted to a forum.
 */
public class Suggestion extends BaseModel {
    public static final Creator<Suggestion> CREATOR = creator(Suggestion.class);

    private int id;
    private String title;
    private String text;
    /**
     * Null when the idea has none; SuggestionAdapter checks for that.
     */
    private Status status;
    private Topic topic;
    private boolean subscribed;
    @SerializedName("comments_count")
    private int commentsCount;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Status getStatus() {
        return status;
    }

    public Topic getTopic() {
        return topic;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    /**
     * The only setter; it changes the local count without asking the server.
     */
    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    /**
     * The status name in the user's language (string uf_sdk_status_...), or as the server gave it.
     */
    public static String getTranslationStatus(Context context, String statusName) {
        // E.g. "Under review" looks up uf_sdk_status_under_review and falls back to the name.
        return localized(context, "uf_sdk_status_", statusName);
    }

    public static class Status extends BaseModel {
        public static final Creator<Status> CREATOR = creator(Status.class);

        private String name;
        @SerializedName("hex_color")
        private String hexColor;

        public String getName() {
            return name;
        }

        public String getHexColor() {
            return hexColor;
        }
    }
}
