// Stand-in for the Facebook Android SDK 3.x (com.facebook.FacebookRequestError).
package com.facebook;

import org.json.JSONObject;

public class FacebookRequestError {
    private final JSONObject body;

    FacebookRequestError(JSONObject body) {
        this.body = body;
    }

    public JSONObject getRequestResultBody() {
        return body;
    }
}
