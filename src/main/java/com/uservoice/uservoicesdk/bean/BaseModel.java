package com.uservoice.uservoicesdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * The beans travel in bundles as their JSON form, the same form the server sends.
 */
public abstract class BaseModel implements Parcelable {
    static final Gson GSON = new Gson();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GSON.toJson(this));
    }

    static <T> Creator<T> creator(final Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                return GSON.fromJson(source.readString(), type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }

    /**
     * A string resource named prefix + the text in lower case with each run of other characters
     * as '_', or the text itself when there is none: "Bug report" looks up uf_sdk_field_bug_report.
     */
    static String localized(android.content.Context context, String prefix, String text) {
        if (text == null) {
            return null;
        }
        String name = prefix + text.toLowerCase(java.util.Locale.US).replaceAll("[^a-z0-9]+", "_");
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? text : context.getString(id);
    }
}
