// Stand-in for the Facebook Android SDK 3.x (com.facebook.Request). The Graph API server can't be had
// from this build: every request answers with an error body, "not signed in" when the session has no
// open token, else "Graph API not reachable".
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {
    private final Session session;
    private final String graphPath;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(session, graphPath, parameters, httpMethod, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
    }

    public Response executeAndWait() {
        boolean signedIn = session != null && session.isOpened() && session.getAccessToken() != null;
        String message = signedIn ? "Graph API not reachable from this build: " + graphPath
                : "Not signed in: an active access token must be used to query " + graphPath;
        JSONObject body = new JSONObject();
        try {
            body.put("error", new JSONObject().put("message", message).put("type", "OAuthException"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Response(null, new FacebookRequestError(body));
    }

    public static Response executeAndWait(Request request) {
        return request.executeAndWait();
    }

    public static List<Response> executeBatchAndWait(RequestBatch batch) {
        List<Response> responses = new ArrayList<Response>();
        for (Request request : batch.requests) {
            responses.add(request.executeAndWait());
        }
        return responses;
    }

    public interface Callback {
        void onCompleted(Response response);
    }
}
