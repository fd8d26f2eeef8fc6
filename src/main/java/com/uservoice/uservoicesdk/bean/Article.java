/*
 * A help article read from JSON, with its answer as HTML, its language and its topic. Equality and
 * hash both rest on the id alone, so reloaded copies of one article match in lists and maps.
 */
package com.uservoice.uservoicesdk.bean;

import com.google.gson.annotations.SerializedName;

/**
 * A help article. Two articles are equal when their ids are, so a reloaded list finds its pages
 * again.
 */
public class Article extends BaseModel {
    /**
     * Rebuilds the article from the JSON string written by BaseModel.
     */
    public static final Creator<Article> CREATOR = creator(Article.class);

    private String id;
    private String title;
    @SerializedName("answer_html")
    private String answerHtml;
    @SerializedName("language_code")
    private String languageCode;
    private Topic topic;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAnswerHtml() {
        return answerHtml;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public Topic getTopic() {
        return topic;
    }

    @Override
    public boolean equals(Object o) {
        // Titles and other fields are ignored; only a non-null id can match.
        return o instanceof Article && id != null && id.equals(((Article) o).id);
    }

    @Override
    public int hashCode() {
        // Same id gives the same hash, in step with equals.
        return id == null ? 0 : id.hashCode();
    }
}
