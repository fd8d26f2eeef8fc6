/*
 * Stand-in for the phone's asset listing: Robolectric lists an asset folder of the packed
 * resources with the files of its subfolders ("a/b" for a file in subfolder a), where the phone
 * lists each subfolder once, by its name. Used by the launcher and by the tests.
 */
package com.teltario.phone;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetList extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
        if (names == null) {
            return null;
        }
        Set<String> children = new LinkedHashSet<>();
        for (String name : names) {
            children.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
        }
        return children.toArray(new String[0]);
    }
}
