/*
 * A contact-form field read from JSON; with predefined values it is a choice, otherwise free text.
 * Its name and values are shown through string resources when a matching one exists.
 */
package com.uservoice.uservoicesdk.bean;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of the contact form: free text, or one of predefined values.
 */
public class CustomField extends BaseModel {
    public static final Creator<CustomField> CREATOR = creator(CustomField.class);

    private int id;
    private String name;
    @SerializedName("allow_blank")
    private boolean allowBlank;
    @SerializedName("predefined_values")
    private List<String> predefinedValues = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAllowBlank() {
        return allowBlank;
    }

    /**
     * True only when there is at least one value to choose from.
     */
    public boolean isPredefined() {
        return predefinedValues != null && !predefinedValues.isEmpty();
    }

    public List<String> getPredefinedValues() {
        return predefinedValues;
    }

    public String getResourceName(Context context) {
        // E.g. a name "Bug report" looks up uf_sdk_field_bug_report and falls back to "Bug
        // report".
        return localized(context, "uf_sdk_field_", name);
    }

    /**
     * The predefined values in the user's language, in the same order as getPredefinedValues.
     */
    public List<String> getResourcePredefinedValues(Context context) {
        // A value without a matching resource comes back unchanged, so positions still line up
        // with the raw values.
        List<String> values = new ArrayList<>();
        for (String value : predefinedValues) {
            values.add(localized(context, "uf_sdk_field_", value));
        }
        return values;
    }
}
