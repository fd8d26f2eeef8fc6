// Stand-in for Google Tag Manager Container (play-services-tagmanager): values of the default
// container; a missing key gives "".
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final JSONObject mValues;

    Container(JSONObject values) {
        mValues = values;
    }

    public String getString(String key) {
        return mValues.optString(key, "");
    }
}
