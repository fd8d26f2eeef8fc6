/*
 * Stand-in for the help portal's server (the feedback site's REST API under /api/v1 and the
 * knowledge server's form posts under /ekm), which can't be had. It answers the calls that
 * com.uservoice.uservoicesdk's services make, from a folder of JSON data (client.json,
 * forums.json, suggestions.json, articles.json, keywords.json), on 127.0.0.1. Ideas, comments,
 * subscriptions and tickets posted to it are kept in memory while it runs, and printed.
 *
 * Start: java -cp <app classpath> uservoiceserver.HelpServer [data folder] [port]
 * (defaults stubs/uservoiceserver/data and 8787, the portal's setting uv_server_url; another
 * port is given to the app as -Duservoice.server=http://127.0.0.1:PORT).
 */
package uservoiceserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every path through one synchronized handler, which merges the query string with a form
 * body (a JSON body is parsed instead) and picks an answer by matching the path against fixed
 * strings and patterns. A thrown Status becomes its code with an errors message, any other runtime
 * error becomes 500 with an empty object, and anything else is 200 with the JSON. New suggestions
 * are appended to the loaded suggestion list, so later lists and searches include them, while
 * comments and tickets go to in-memory lists. All three take their ids from one counter that
 * starts at 1000.
 */
public class HelpServer {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,9}");
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final JsonObject client;
    private final JsonArray forums;
    private final JsonArray suggestions;
    private final JsonArray articles;
    private final JsonObject keywords;
    private final List<JsonObject> comments = new ArrayList<>();
    private final List<JsonObject> tickets = new ArrayList<>();
    private int nextId = 1000;

    public HelpServer(File dataDir, int port) throws IOException {
        client = read(dataDir, "client.json").getAsJsonObject();
        forums = read(dataDir, "forums.json").getAsJsonArray();
        suggestions = read(dataDir, "suggestions.json").getAsJsonArray();
        articles = read(dataDir, "articles.json").getAsJsonArray();
        keywords = read(dataDir, "keywords.json").getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/uservoiceserver/data");
        HelpServer helpServer = new HelpServer(dir, args.length > 1 ? Integer.parseInt(args[1]) : 8787);
        helpServer.start();
        System.out.println("Help server on http://127.0.0.1:" + helpServer.getPort() + " serving " + dir);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized List<JsonObject> getTickets() {
        return new ArrayList<>(tickets);
    }

    private static JsonElement read(File dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        String body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean json = contentType != null && contentType.startsWith("application/json");
        if (!json) {
            params.putAll(parseForm(body));
        }
        Object answer;
        try {
            answer = route(exchange.getRequestMethod(), path, params, json ? JsonParser.parseString(body) : null);
            if (exchange.getRequestMethod().equals("POST") && !path.startsWith("/ekm")) {
                System.out.println("received " + path + " " + (json ? body : params));
            }
        } catch (RuntimeException e) {
            answer = e;
        }
        int status = answer instanceof Status ? ((Status) answer).code : 200;
        byte[] out = (answer instanceof Status ? "{\"errors\":{\"message\":\"" + ((Status) answer).getMessage() + "\"}}"
                : answer instanceof RuntimeException ? "{}" : GSON.toJson((JsonElement) answer)).getBytes(StandardCharsets.UTF_8);
        if (answer instanceof RuntimeException && !(answer instanceof Status)) {
            status = 500;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonElement route(String method, String path, Map<String, String> p, JsonElement body) {
        Matcher m;
        if (path.equals("/api/v1/client.json")) {
            return client;
        } else if ((m = match("/api/v1/forums/(\\d+)\\.json", path)) != null) {
            return forum(Integer.parseInt(m.group(1)));
        } else if ((m = match("/api/v1/forums/(\\d+)/suggestions\\.json", path)) != null) {
            int forumId = Integer.parseInt(m.group(1));
            return method.equals("POST") ? createSuggestion(forumId, p) : listSuggestions(forumId, p);
        } else if ((m = match("/api/v1/forums/(\\d+)/suggestions/(\\d+)/comments\\.json", path)) != null) {
            return listComments(Integer.parseInt(m.group(2)), p);
        } else if ((m = match("/api/v1/suggestions/(\\d+)/comments\\.json", path)) != null) {
            return createComment(Integer.parseInt(m.group(1)), p);
        } else if ((m = match("/api/v1/forums/(\\d+)/suggestions/(\\d+)/watch\\.json", path)) != null) {
            JsonObject suggestion = suggestion(Integer.parseInt(m.group(2)));
            suggestion.addProperty("subscribed", Boolean.parseBoolean(p.get("subscribe")));
            return wrap("suggestion", suggestion);
        } else if (path.equals("/api/v1/tickets.json")) {
            return createTicket(body.getAsJsonObject());
        } else if (path.equals("/api/v1/instant_answers/search.json")) {
            return instantAnswers(p.get("query"));
        } else if (path.equals("/api/v1/search.json")) {
            return page("suggestions", matching(suggestions, p.get("query"), "title", "text"), p);
        } else if ((m = match("/api/v1/topics/(\\d+)\\.json", path)) != null) {
            for (JsonElement article : articles) {
                JsonObject topic = article.getAsJsonObject().getAsJsonObject("topic");
                if (topic.get("id").getAsInt() == Integer.parseInt(m.group(1))) {
                    return wrap("topic", topic);
                }
            }
            throw new Status(404, "Not Found");
        } else if (path.equals("/ekm/articles")) {
            return page("articles", articles(p.get("catalog"), p.get("topic"), p.get("language")), p);
        } else if (path.equals("/ekm/search")) {
            return page("articles", matching(articles(p.get("catalog"), p.get("topic"), p.get("language")), p.get("query"), "title", "answer_html"), p);
        } else if (path.equals("/ekm/article") || path.equals("/ekm/article/read")) {
            JsonObject article = article(p.get("id"));
            return wrap("article", article);
        } else if (path.equals("/ekm/languages")) {
            Set<String> languages = new LinkedHashSet<>();
            for (JsonElement article : articles) {
                languages.add(article.getAsJsonObject().get("language_code").getAsString());
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("languages", String.join(",", languages));
            return answer;
        } else if (path.equals("/ekm/keywords")) {
            JsonElement list = keywords.get(p.get("catalog") + "|" + p.get("language"));
            return wrap("keywords", list == null ? new JsonArray() : list);
        }
        throw new Status(404, "Not Found");
    }

    private JsonObject forum(int id) {
        for (JsonElement forum : forums) {
            if (forum.getAsJsonObject().get("id").getAsInt() == id) {
                return forum.getAsJsonObject();
            }
        }
        throw new Status(404, "Not Found");
    }

    private JsonObject suggestion(int id) {
        for (JsonElement suggestion : suggestions) {
            if (suggestion.getAsJsonObject().get("id").getAsInt() == id) {
                return suggestion.getAsJsonObject();
            }
        }
        throw new Status(404, "Not Found");
    }

    private JsonObject article(String id) {
        for (JsonElement article : articles) {
            if (article.getAsJsonObject().get("id").getAsString().equals(id)) {
                return article.getAsJsonObject();
            }
        }
        throw new Status(404, "Not Found");
    }

    /**
     * The newest first when sort is "newest", else the most voted first.
     */
    private JsonObject listSuggestions(int forumId, Map<String, String> p) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement suggestion : suggestions) {
            JsonObject topic = suggestion.getAsJsonObject().getAsJsonObject("topic");
            if (topic.getAsJsonObject("forum").get("id").getAsInt() == forumId) {
                list.add(suggestion.getAsJsonObject());
            }
        }
        final String key = "newest".equals(p.get("sort")) ? "id" : "vote_count";
        list.sort((a, b) -> Integer.compare(b.get(key).getAsInt(), a.get(key).getAsInt()));
        return page("suggestions", list, p);
    }

    private JsonObject createSuggestion(int forumId, Map<String, String> p) {
        checkEmail(p.get("email"));
        String title = p.get("suggestion[title]");
        if (title == null || title.trim().isEmpty()) {
            throw new Status(422, "Unprocessable Entity");
        }
        JsonObject forum = forum(forumId);
        JsonObject topic = new JsonObject();
        topic.addProperty("id", forumId);
        topic.addProperty("name", forum.get("name").getAsString());
        topic.add("forum", forum);
        JsonObject suggestion = new JsonObject();
        suggestion.addProperty("id", nextId++);
        suggestion.addProperty("title", title);
        suggestion.addProperty("text", p.get("suggestion[text]"));
        suggestion.addProperty("creator_name", p.get("display_name"));
        suggestion.addProperty("vote_count", 0);
        suggestion.addProperty("comments_count", 0);
        suggestion.addProperty("subscribed", false);
        suggestion.add("topic", topic);
        suggestions.add(suggestion);
        return wrap("suggestion", suggestion);
    }

    private JsonObject listComments(int suggestionId, Map<String, String> p) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject comment : comments) {
            if (comment.get("suggestion_id").getAsInt() == suggestionId) {
                list.add(comment);
            }
        }
        Collections.reverse(list);
        return page("comments", list, p);
    }

    private JsonObject createComment(int suggestionId, Map<String, String> p) {
        checkEmail(p.get("email"));
        String text = p.get("comment[text]");
        if (text == null || text.trim().isEmpty()) {
            throw new Status(422, "Unprocessable Entity");
        }
        JsonObject suggestion = suggestion(suggestionId);
        suggestion.addProperty("comments_count", suggestion.get("comments_count").getAsInt() + 1);
        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextId++);
        comment.addProperty("suggestion_id", suggestionId);
        comment.addProperty("text", text);
        comment.addProperty("creator_name", p.get("display_name"));
        comments.add(comment);
        return comment;
    }

    /**
     * A ticket needs a valid e-mail, a message, and a value for each custom field that may not be
     * blank.
     */
    private JsonObject createTicket(JsonObject body) {
        checkEmail(body.has("email") ? body.get("email").getAsString() : null);
        JsonObject ticket = body.getAsJsonObject("ticket");
        if (!ticket.has("message") || ticket.get("message").getAsString().trim().isEmpty()) {
            throw new Status(422, "Unprocessable Entity");
        }
        JsonObject values = ticket.has("custom_field_values") ? ticket.getAsJsonObject("custom_field_values") : new JsonObject();
        for (JsonElement field : client.getAsJsonArray("custom_fields")) {
            JsonObject f = field.getAsJsonObject();
            String name = f.get("name").getAsString();
            if (!f.get("allow_blank").getAsBoolean() && (!values.has(name) || values.get(name).getAsString().isEmpty())) {
                throw new Status(422, "Unprocessable Entity");
            }
        }
        ticket.addProperty("id", nextId++);
        ticket.addProperty("email", body.get("email").getAsString());
        tickets.add(ticket);
        return wrap("ticket", ticket);
    }

    private JsonObject instantAnswers(String query) {
        JsonArray answers = new JsonArray();
        for (JsonObject article : matching(articles, query, "title", "answer_html")) {
            JsonObject answer = article.deepCopy();
            answer.addProperty("type", "article");
            answers.add(answer);
        }
        for (JsonObject suggestion : matching(suggestions, query, "title", "text")) {
            JsonObject answer = suggestion.deepCopy();
            answer.addProperty("type", "suggestion");
            answers.add(answer);
        }
        JsonObject responseData = new JsonObject();
        responseData.addProperty("query", query);
        JsonObject result = new JsonObject();
        result.add("instant_answers", answers);
        result.add("response_data", responseData);
        return result;
    }

    /**
     * An empty catalog means every catalog; a missing topic or language means every one.
     */
    private List<JsonObject> articles(String catalog, String topic, String language) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : articles) {
            JsonObject article = element.getAsJsonObject();
            boolean catalogOk = catalog == null || catalog.isEmpty() || catalog.equals(article.get("catalog").getAsString());
            boolean languageOk = language == null || language.equals(article.get("language_code").getAsString());
            boolean topicOk = topic == null || topic.equals(article.getAsJsonObject("topic").get("id").getAsString());
            if (catalogOk && languageOk && topicOk) {
                list.add(article);
            }
        }
        return list;
    }

    /**
     * The items whose fields hold every word of the query, ignoring case.
     */
    private static List<JsonObject> matching(Iterable<? extends JsonElement> items, String query, String... fields) {
        List<JsonObject> list = new ArrayList<>();
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            StringBuilder text = new StringBuilder();
            for (String field : fields) {
                if (item.has(field) && !item.get(field).isJsonNull()) {
                    text.append(item.get(field).getAsString().toLowerCase(Locale.ROOT)).append(' ');
                }
            }
            boolean all = words.length > 0 && !words[0].isEmpty();
            for (String word : words) {
                all &= text.indexOf(word) >= 0;
            }
            if (all) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * The 1-based page of the list (page and per_page, or Page and Per_Page; 20 a page by default),
     * with the paging facts as response_data.
     */
    private static JsonObject page(String name, List<JsonObject> list, Map<String, String> p) {
        int page = Integer.parseInt(p.getOrDefault("page", p.getOrDefault("Page", "1")));
        int perPage = Integer.parseInt(p.getOrDefault("per_page", p.getOrDefault("Per_Page", "20")));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(list.size(), page * perPage); i++) {
            items.add(list.get(i));
        }
        JsonObject responseData = new JsonObject();
        responseData.addProperty("page", page);
        responseData.addProperty("per_page", perPage);
        responseData.addProperty("total_records", list.size());
        JsonObject result = new JsonObject();
        result.add(name, items);
        result.add("response_data", responseData);
        return result;
    }

    private static void checkEmail(String email) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new Status(422, "Unprocessable Entity");
        }
    }

    private static JsonObject wrap(String name, JsonElement element) {
        JsonObject result = new JsonObject();
        result.add(name, element);
        return result;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
