/*
 * Collects the articles and suggestions found for one query. It is not a BaseModel, so it cannot
 * go into a bundle.
 */
package com.uservoice.uservoicesdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The articles and suggestions found for one query; ListInstantAnswersDeserializer fills it.
 */
public class ListInstantAnswers {
    private String query;
    /**
     * Final and empty at start; entries arrive only through the add methods.
     */
    private final List<Article> articles = new ArrayList<>();
    private final List<Suggestion> suggestions = new ArrayList<>();

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public List<Suggestion> getSuggestions() {
        return suggestions;
    }

    public void addArticle(Article article) {
        articles.add(article);
    }

    public void addSuggestion(Suggestion suggestion) {
        suggestions.add(suggestion);
    }
}
