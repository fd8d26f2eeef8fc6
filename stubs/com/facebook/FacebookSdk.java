// Stand-in for the Facebook Android SDK 4.x (com.facebook.FacebookSdk).
package com.facebook;

public final class FacebookSdk {
    private static String applicationId;

    public static void setApplicationId(String id) {
        applicationId = id;
    }
}
