/*
 * Checks how IndexSearchAdapter lays out instant answers. The full view shows articles first and
 * then suggestions. refresh with a SearchType narrows the list to one group. answers builds a new
 * fixture on each call, with two articles and one suggestion parsed by Gson, so every adapter and
 * refresh gets its own object.
 */
package com.uservoice.uservoicesdk.adapter;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListInstantAnswers;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.fragment.IndexSearchFragment.SearchType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndexSearchAdapterTest {

    private static ListInstantAnswers answers() {
        Gson gson = new Gson();
        ListInstantAnswers answers = new ListInstantAnswers();
        // Article ids are JSON strings, while the suggestion id is a number that getItemId later
        // returns.
        answers.addArticle(gson.fromJson("{\"id\":\"1\",\"title\":\"a1\"}", Article.class));
        answers.addArticle(gson.fromJson("{\"id\":\"2\",\"title\":\"a2\"}", Article.class));
        answers.addSuggestion(gson.fromJson("{\"id\":5,\"title\":\"s1\"}", Suggestion.class));
        return answers;
    }

    @Test
    public void allListsArticlesThenSuggestions() {
        IndexSearchAdapter adapter = new IndexSearchAdapter(RuntimeEnvironment.getApplication(), answers());

        // Two articles plus one suggestion give 3 items. Positions 0–1 are the articles, and
        // position 2 is the suggestion, whose item id is its numeric id 5.
        assertEquals(3, adapter.getCount());
        assertEquals("a2", ((Article) adapter.getItem(1)).getTitle());
        assertEquals("s1", ((Suggestion) adapter.getItem(2)).getTitle());
        assertEquals(5, adapter.getItemId(2));
    }

    @Test
    public void searchTypeNarrowsToOneGroup() {
        IndexSearchAdapter adapter = new IndexSearchAdapter(RuntimeEnvironment.getApplication());

        // Forum keeps only suggestions, so s1 moves to position 0; Article then keeps both
        // articles in their order.
        adapter.refresh(SearchType.Forum, answers());
        assertEquals(1, adapter.getCount());
        assertEquals("s1", ((Suggestion) adapter.getItem(0)).getTitle());

        adapter.refresh(SearchType.Article, answers());
        assertEquals(2, adapter.getCount());
        assertEquals("a1", ((Article) adapter.getItem(0)).getTitle());
    }
}
