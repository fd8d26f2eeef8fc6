package com.teltario.lite.facebook;

/** Facebook permissions asked for: read for albums and photos, publish for posting. */
public class Constants {
    public static final String[] PERMISSIONS_BASE = {"public_profile", "user_photos"};
    public static final String[] PERMISSIONS_READ = PERMISSIONS_BASE;
    public static final String[] PERMISSIONS_PUBLISH = {"publish_actions"};
    public static final String[] PERMISSIONS_ALL = {"public_profile", "user_photos", "publish_actions"};
}
