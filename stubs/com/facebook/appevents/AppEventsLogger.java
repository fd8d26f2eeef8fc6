// Stand-in for the Facebook Android SDK 4.x (com.facebook.appevents.AppEventsLogger): app-event
// analytics, which this build does not send anywhere.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
