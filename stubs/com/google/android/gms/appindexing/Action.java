// Stand-in for Google App Indexing Action (play-services-appindexing): a plain record.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    final String type;
    final String title;
    final Uri webUrl;
    final Uri appUri;

    private Action(String type, String title, Uri webUrl, Uri appUri) {
        this.type = type;
        this.title = title;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(type, title, webUrl, appUri);
    }
}
