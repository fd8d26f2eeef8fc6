// Stand-in for the Facebook Android SDK (com.facebook.AccessTokenSource).
package com.facebook;

public enum AccessTokenSource {
    FACEBOOK_APPLICATION_WEB, FACEBOOK_APPLICATION_SERVICE
}
