/*
 * Holds one page of articles from the knowledge server, read from JSON.
 */
package com.uservoice.uservoicesdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of articles from the knowledge server.
 */
public class ListArticles extends BaseModel {
    public static final Creator<ListArticles> CREATOR = creator(ListArticles.class);

    private List<Article> articles = new ArrayList<>();

    public List<Article> getArticles() {
        return articles;
    }

    /**
     * Replaces the list; SearchAdapter then shows this list.
     */
    public void setArticles(List<Article> articles) {
        this.articles = articles;
    }
}
