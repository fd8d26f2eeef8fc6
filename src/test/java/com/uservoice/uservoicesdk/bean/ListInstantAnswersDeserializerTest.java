/*
 * Runs an instant-answers response through Gson with ListInstantAnswersDeserializer registered,
 * and checks what it keeps. The query is taken from response_data. An article is kept only if it
 * has a topic, every suggestion is kept, and entries of any other type are dropped.
 */
package com.uservoice.uservoicesdk.bean;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListInstantAnswersDeserializerTest {
    /**
     * Only ListInstantAnswers goes through the custom deserializer; the beans it contains are
     * mapped by Gson's default rules.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ListInstantAnswers.class, new ListInstantAnswersDeserializer()).create();

    @Test
    public void keepsArticlesWithATopicAndEverySuggestionAndSkipsOtherTypes() {
        ListInstantAnswers answers = gson.fromJson("{\"response_data\":{\"query\":\"grid\"},\"instant_answers\":["
                + "{\"type\":\"article\",\"id\":\"1\",\"title\":\"Grid\",\"topic\":{\"id\":7,\"name\":\"Collage\"}},"
                + "{\"type\":\"article\",\"id\":\"2\",\"title\":\"No topic\"},"
                + "{\"type\":\"suggestion\",\"id\":5,\"title\":\"Grid idea\"},"
                + "{\"type\":\"video\",\"id\":9}]}", ListInstantAnswers.class);

        assertEquals("grid", answers.getQuery());
        // One of the two articles survives, the one with a topic, and the video entry is gone.
        assertEquals(1, answers.getArticles().size());
        assertEquals("Grid", answers.getArticles().get(0).getTitle());
        assertEquals("Collage", answers.getArticles().get(0).getTopic().getName());
        assertEquals(1, answers.getSuggestions().size());
        assertEquals(5, answers.getSuggestions().get(0).getId());
    }
}
