/*
 * Turns a search response into a ListInstantAnswers by reading the query from response_data and
 * walking the instant_answers array. Each element's type field picks whether it is mapped to an
 * Article or a Suggestion, using Gson set to the date format below. Elements with any other type
 * are skipped.
 */
package com.uservoice.uservoicesdk.bean;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ListInstantAnswersDeserializer implements JsonDeserializer<ListInstantAnswers> {
	//TYPE
	private static final String ARTICLE = "article";
	private static final String SUGGESTION = "suggestion";

	@Override
	public ListInstantAnswers deserialize(JsonElement json, Type typeOfT,
		JsonDeserializationContext context) throws JsonParseException {
		JsonArray jsonArray;
		JsonObject jsonObject;
		GsonBuilder gson = new GsonBuilder();
		// The '+0000' suffix is parsed as a UTC offset, so dates do not depend on the default time zone.
		gson.setDateFormat("yyyy/MM/dd HH:mm:ss Z");
		ListInstantAnswers listInstantAnswers = new ListInstantAnswers();

		//listInstantAnswers hold objects of type Article and Suggestion
		JsonObject rootJsonObject = json.getAsJsonObject();
		jsonArray = rootJsonObject.getAsJsonArray("instant_answers");

		listInstantAnswers.setQuery(rootJsonObject.getAsJsonObject("response_data").get("query").getAsString());
		for (JsonElement jsonElement : jsonArray) {
			jsonObject = jsonElement.getAsJsonObject();
			if (TextUtils.equals(jsonObject.get("type").getAsString(), ARTICLE)) {
				// A new Gson is built from the same builder for each element, so each one uses the
				// date format set above.
				Article article = gson.create().fromJson(jsonElement, Article.class);
				// Only articles that carry a topic are kept, while a suggestion only needs to
				// parse.
				if (article != null && article.getTopic() != null) {
					listInstantAnswers.addArticle(article);
				}
			} else if (TextUtils.equals(jsonObject.get("type").getAsString(), SUGGESTION)) {
				Suggestion suggestion = gson.create().fromJson(jsonElement, Suggestion.class);
				if (suggestion != null) {
					listInstantAnswers.addSuggestion(suggestion);
				}
			}
		}

		return listInstantAnswers;
	}
}
