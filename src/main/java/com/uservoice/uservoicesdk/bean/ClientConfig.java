/*
 * The help site's settings as parsed from JSON. PortalPagerAdapter reads isFeedbackEnabled to
 * decide whether the forum tab shows.
 */
package com.uservoice.uservoicesdk.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The help site's settings: whether feedback is on, its default forum, the suggestion order and
 * the contact form's custom fields.
 */
public class ClientConfig extends BaseModel {
    public static final Creator<ClientConfig> CREATOR = creator(ClientConfig.class);

    @SerializedName("feedback_enabled")
    private boolean feedbackEnabled;
    private Forum forum;
    private Subdomain subdomain;
    @SerializedName("custom_fields")
    private List<CustomField> customFields = new ArrayList<>();

    public boolean isFeedbackEnabled() {
        return feedbackEnabled;
    }

    public Forum getForum() {
        return forum;
    }

    public Subdomain getSubdomain() {
        return subdomain;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public static class Subdomain extends BaseModel {
        public static final Creator<Subdomain> CREATOR = creator(Subdomain.class);

        @SerializedName("suggestion_sort")
        private String suggestionSort;

        public String getSuggestionSort() {
            return suggestionSort;
        }
    }
}
