package com.uservoice.uservoicesdk;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

/**
 * Robolectric's SearchManager knows no searchable activity. This one answers for the portal with
 * the searchable settings its manifest entry names (xml/uv_searchable), parsed as the device does.
 */
@Implements(SearchManager.class)
public class ShadowPortalSearchManager {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName componentName) {
        Context context = RuntimeEnvironment.getApplication();
        XmlPullParser parser = context.getResources().getXml(R.xml.uv_searchable);
        return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                ClassParameter.from(Context.class, context), ClassParameter.from(XmlPullParser.class, parser),
                ClassParameter.from(ComponentName.class, componentName));
    }
}
