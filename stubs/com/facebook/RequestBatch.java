// Stand-in for the Facebook Android SDK 3.x (com.facebook.RequestBatch).
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {
    final List<Request> requests = new ArrayList<Request>();

    public boolean add(Request request) {
        return requests.add(request);
    }

    public boolean isEmpty() {
        return requests.isEmpty();
    }
}
