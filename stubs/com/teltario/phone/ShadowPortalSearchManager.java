/*
 * Stand-in for the phone's searchable info: Robolectric's SearchManager knows no searchable
 * activity. This one answers, as the device does, from the activity's "android.app.searchable"
 * meta-data in the manifest (the help portal's xml/uv_searchable), parsed by the platform's own
 * SearchableInfo. Used by the launcher and by the tests (src/test/resources/robolectric.properties).
 */
package com.teltario.phone;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

@Implements(SearchManager.class)
public class ShadowPortalSearchManager {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName componentName) {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo info;
        try {
            info = context.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        int xml = info.metaData == null ? 0 : info.metaData.getInt("android.app.searchable");
        if (xml == 0) {
            return null;
        }
        XmlPullParser parser = context.getResources().getXml(xml);
        return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, context), ClassParameter.from(XmlPullParser.class, parser),
                ClassParameter.from(ComponentName.class, componentName));
    }
}
