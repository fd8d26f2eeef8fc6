// Stand-in for Google Tag Manager (play-services-tagmanager): there is no tag server here, so the
// container is the default one bundled with the app as a raw resource: a JSON object of
// key -> value.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class TagManager {
    private final Context mContext;

    private TagManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static TagManager getInstance(Context context) {
        return new TagManager(context);
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId,
                                                                        int defaultContainerResourceId) {
        JSONObject values = new JSONObject();
        try (InputStream in = mContext.getResources().openRawResource(defaultContainerResourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            values = new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            Log.w("TagManager", "default container " + containerId + " not read", e);
        }
        return new PendingResult<>(new ContainerHolder(new Container(values)));
    }
}
