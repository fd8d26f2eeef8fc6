// Stand-in for the Facebook Android SDK 3.x (com.facebook.Response).
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Keeps only a graph object and an error, unlike the Facebook SDK's Response, which also carries
 * its request and connection.
 */
public class Response {
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
