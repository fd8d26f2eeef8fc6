// Stand-in for the Facebook Android SDK (com.facebook.HttpMethod).
package com.facebook;

public enum HttpMethod {
    GET, POST
}
