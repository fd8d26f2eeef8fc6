/*
 * Holds the portal's settings in fields and is Serializable, so UserVoice can put it in a
 * saved-state Bundle and read it back. The forum id, bar colour and app id are fixed at
 * construction. The class has no setters, so the title, attachment path, contact-us flag and
 * custom fields keep their initial values, and custom fields can only be changed through the live
 * map getCustomFields returns.
 */
package com.uservoice.uservoicesdk;

import com.uservoice.uservoicesdk.ekm.AppCatalog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The portal's settings, built by UserVoice.init from the host's config. The catalog name comes
 * from the host's package name, e.g. com.teltario.collage gives "ZenUI-PhotoCollage".
 */
public class Config implements Serializable {
    private final int mForumId;
    private final int mActionBarColor;
    private final String mAppId;
    private String mAppTitle;
    private String mAttachmentPath;
    /**
     * Contact us is shown by default.
     */
    private boolean mShowContactUs = true;
    private final HashMap<String, String> mCustomFields = new HashMap<>();

    public Config(int topicId, int forumId, int actionBarColor, String appId) {
        mForumId = forumId;
        mActionBarColor = actionBarColor;
        // The app id holds the host's package name as passed by UserVoice.init.
        mAppId = appId;
    }

    public int getForumId() {
        return mForumId;
    }

    public int getActionBarColor() {
        return mActionBarColor;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppCatalogName() {
        // The catalog name is looked up again on every call, going from the package name through
        // AppCatalog.
        return AppCatalog.getAppCatalogName(AppCatalog.getZenUIByPackageName(mAppId));
    }

    public String getAppTitle() {
        return mAppTitle;
    }

    public String getAttachmentPath() {
        return mAttachmentPath;
    }

    public boolean shouldShowContactUs() {
        return mShowContactUs;
    }

    public Map<String, String> getCustomFields() {
        // This returns the adapter's own map, not a copy, so changes made by callers persist in
        // this Config.
        return mCustomFields;
    }
}
