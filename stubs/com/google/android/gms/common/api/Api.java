// Stand-in for Google Play services Api (play-services-base): names an API for GoogleApiClient.
package com.google.android.gms.common.api;

public class Api {
    final String name;

    public Api(String name) {
        this.name = name;
    }
}
