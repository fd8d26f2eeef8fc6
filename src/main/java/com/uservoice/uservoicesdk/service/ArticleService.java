/*
 * Calls the help server's knowledge endpoints under /ekm with form parameters, and parses each
 * JSON answer into the type the callback expects. Every call builds QueryParameters and wraps
 * them, with a parser, in an EKMRequest. A parser that throws makes EKMRequest produce null.
 * assertLanguage picks the language code for the requests that do not take one from the caller.
 */
package com.uservoice.uservoicesdk.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.uservoice.uservoicesdk.api.ServiceGenerator;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.ekm.EKMRequest;
import com.uservoice.uservoicesdk.ekm.QueryParameters;
import com.uservoice.uservoicesdk.ekm.SupportedLanguages;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

/**
 * The help articles, from the knowledge server (form posts under /ekm on the help server).
 */
public class ArticleService extends BaseService {
    public static final String DEFAULT_LANGUAGE = "en-us";
    /**
     * Used both as per_page and as the short-page test for the end of the list.
     */
    public static final int PAGE_SIZE = 20;
    /**
     * One Gson instance is shared by the static parsers.
     */
    private static final Gson GSON = new Gson();

    private static final EKMRequest.Parser<ListArticles> LIST_PARSER = new EKMRequest.Parser<ListArticles>() {
        @Override
        public ListArticles parse(JSONObject jsonObject) {
            // The whole answer object maps onto ListArticles.
            return GSON.fromJson(jsonObject.toString(), ListArticles.class);
        }
    };

    private static final EKMRequest.Parser<Article> ARTICLE_PARSER = new EKMRequest.Parser<Article>() {
        @Override
        public Article parse(JSONObject jsonObject) throws Exception {
            // The article sits under the "article" key; if that key is missing, getJSONObject
            // throws and the request yields null.
            return GSON.fromJson(jsonObject.getJSONObject("article").toString(), Article.class);
        }
    };

    public ArticleService(Context context) {
        super(context);
    }

    /**
     * The given language, else the device's when the server supports it, else a supported one of
     * the same language, else DEFAULT_LANGUAGE: zh_TW gives "zh-tw", fr_CA gives "fr-fr".
     */
    public static String assertLanguage(Context context, String language) {
        // Null or empty falls through to the device locale.
        if (!TextUtils.isEmpty(language)) {
            return language;
        }
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage().toLowerCase(Locale.US);
        // Locale fields are lower-cased with the US locale so the case conversion is the same on
        // every device.
        String full = lang + "-" + locale.getCountry().toLowerCase(Locale.US);
        String[] supported = SupportedLanguages.getInstance(context).getSupportedLanguages();
        // An exact match wins first, for example "zh-tw" for zh_TW.
        for (String code : supported) {
            if (code.equals(full)) {
                return code;
            }
        }
        // Otherwise the first supported code of the same language, in the order the list gives, so
        // the list order decides between regional variants.
        for (String code : supported) {
            if (code.startsWith(lang + "-")) {
                return code;
            }
        }
        return DEFAULT_LANGUAGE;
    }

    /**
     * A null topic lists the whole catalog.
     */
    public void getArticles(String catalogName, String topicId, String language, int page, EKMApiCallback<ListArticles> callback) {
        // A null topic is left out by QueryParameters, so the server lists the whole catalog.
        QueryParameters parameters = new QueryParameters().add("catalog", catalogName).add("topic", topicId).add("language", language)
                .add("page", page).add("per_page", PAGE_SIZE);
        new EKMRequest<>(getContext(), url("/ekm/articles"), parameters, LIST_PARSER, callback).invoke();
    }

    public void getArticle(String articleId, EKMApiCallback<Article> callback) {
        QueryParameters parameters = new QueryParameters().add("id", articleId);
        new EKMRequest<>(getContext(), url("/ekm/article"), parameters, ARTICLE_PARSER, callback).invoke(false);
    }

    /**
     * options holds paging, e.g. Page and Per_Page.
     */
    public void searchArticles(String catalogName, String types, String topicId, String query,
                               Map<String, Object> options, EKMApiCallback<ListArticles> callback) {
        // The language is always the device's, through assertLanguage.
        QueryParameters parameters = new QueryParameters().add("catalog", catalogName).add("types", types)
                .add("topic", topicId).add("query", query).add("language", assertLanguage(getContext(), null));
        // Options are added after the fixed fields. A key already present is overwritten in its
        // first position, and null values are skipped. options must not be null.
        for (Map.Entry<String, Object> option : options.entrySet()) {
            parameters.add(option.getKey(), option.getValue());
        }
        new EKMRequest<>(getContext(), url("/ekm/search"), parameters, LIST_PARSER, callback).invoke();
    }

    public void reportArticleRead(String articleId, String language, EKMApiCallback<Article> callback) {
        QueryParameters parameters = new QueryParameters().add("id", articleId).add("language", language);
        new EKMRequest<>(getContext(), url("/ekm/article/read"), parameters, ARTICLE_PARSER, callback).invoke(false);
    }

    /**
     * The language codes the server has articles in, comma separated.
     */
    public void getSupportedLanguages(EKMApiCallback<String> callback) {
        // The parser returns the raw comma-separated string and does not split it.
        new EKMRequest<>(getContext(), url("/ekm/languages"), new QueryParameters(), new EKMRequest.Parser<String>() {
            @Override
            public String parse(JSONObject jsonObject) throws Exception {
                return jsonObject.getString("languages");
            }
        }, callback).invoke(false);
    }

    public void getKeywords(String catalogName, String language, EKMApiCallback<String[]> callback) {
        QueryParameters parameters = new QueryParameters().add("catalog", catalogName).add("language", language);
        new EKMRequest<>(getContext(), url("/ekm/keywords"), parameters, new EKMRequest.Parser<String[]>() {
            @Override
            public String[] parse(JSONObject jsonObject) throws Exception {
                // A missing "keywords" array throws and the request yields null.
                JSONArray array = jsonObject.getJSONArray("keywords");
                String[] keywords = new String[array.length()];
                for (int i = 0; i < keywords.length; i++) {
                    keywords[i] = array.getString(i);
                }
                return keywords;
            }
        }, callback).invoke(false);
    }

    private String url(String path) {
        // The server URL is read on each call and the path is appended as is, for example
        // "/ekm/articles".
        return ServiceGenerator.getServerUrl(getContext()) + path;
    }
}
