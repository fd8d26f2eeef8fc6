package com.uservoice.uservoicesdk.ekm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.uservoice.uservoicesdk.service.ArticleService;
import com.uservoice.uservoicesdk.util.LogUtils;

/**
 * Helper class holding the supported languages.<br>
 * The languages are loaded from the server and stored to {@link SharedPreferences}.
 * <p>
 * <code>
 *     SupportedLanguages.getInstance(context).getSupportedLanguages()
 * </code>
 */

public class SupportedLanguages{

    private static final String PREF_FILE_SUPPORTED_LANGUAGES = "supported_languages"; // preference file name saved in to local preferences
    private static final String PREF_KEY_SUPPORTED_LANGUAGES = "languages"; // shared preference key(s)

    /**
     * Static and shared by everything. It is filled from preferences on the first getInstance and
     * replaced after each non-empty server answer.
     */
    static String[]  mSupportedLanguages = {}; // Support for application multi language
    private static final String TAG = "SupportedLanguages";

    // Single instance object
    private static SupportedLanguages mInstance = null;

    static LanguagesUpdateCallback mCallback;

    private SupportedLanguages(){};


    /**
     * Get SupportedLanguages instance
     * If the mInstance==null, synServer data from API to update local shared preference settings<br>
     * @param context
     * @return
     */

    public static SupportedLanguages getInstance(Context context) {
        return SupportedLanguages.getInstance(context, null);
    }

    /**
     * Get SupportedLanguages instance
     * If the mInstance==null, synServer data from API to update local shared preference settings<br>
     * @param context
     * @return
     */
    public static SupportedLanguages getInstance(Context context, LanguagesUpdateCallback callback) {
        // Only the first call does any work. Later calls ignore both context and callback.
        if (mInstance == null) {
            mInstance = new SupportedLanguages();
            // The server request starts before the stored list is read. Its answer arrives later
            // and replaces mSupportedLanguages.
            syncServerData(context);

            final SharedPreferences preference = context.getSharedPreferences(PREF_FILE_SUPPORTED_LANGUAGES, Context.MODE_PRIVATE);

            // Get SupportedLanguages from sharedPreference and split it to mSupportedLanguages
            String preferenceLanguages = preference.getString(PREF_KEY_SUPPORTED_LANGUAGES, "en-us,fr-fr,ja-jp,ro-ro,ru-ru,zh-cn,zh-tw");
            if (!TextUtils.isEmpty(preferenceLanguages)) {
                // The split does not trim, so "en-us, fr-fr" would yield " fr-fr".
                mSupportedLanguages = preferenceLanguages.split(",");
            }

            // Only the callback given on the first call is ever kept.
            SupportedLanguages.mCallback = callback;
        }

        return mInstance;
    }

    public interface LanguagesUpdateCallback{
        void onCallback(String[] languages);
    }

    public int getSupportedLanguagesCount(){
        return mSupportedLanguages.length;
    }

    public String[] getSupportedLanguages(){
        // Callers get a copy and cannot change the shared array. The count, however, reads the
        // live array.
        return mSupportedLanguages.clone();
    }

    /**
     * Replace the values in {@link #mSupportedLanguages}.
     * @param value
     */
    void setSupportedLanguages(String[] value){
        mSupportedLanguages = value.clone();
    }

    public static void synServerDataIfNeverDid(Context context){

        final SharedPreferences preference = context.getSharedPreferences(PREF_FILE_SUPPORTED_LANGUAGES, Context.MODE_PRIVATE);

        // In order to get an effective preference on language.
        final String preferenceLanguages = preference.getString(PREF_KEY_SUPPORTED_LANGUAGES, null);

        // The sync runs only when nothing or "" is stored. The null default means a first run
        // always syncs.
        if (TextUtils.isEmpty(preferenceLanguages)) {
            syncServerData(context);
        }
    }

    /**
     * Load the supported languages from server
     * @param context
     */

    private static void syncServerData(final Context context) {
        final ArticleService articleService = new ArticleService(context);
        articleService.getSupportedLanguages(new EKMApiCallback<String>() {

            @Override
            public void onSuccess(String pLanguages) {
                LogUtils.d(TAG, "Success loading supported languages." + pLanguages);

                // An empty answer leaves the stored and in-memory lists unchanged, but the
                // callback still fires with the current list.
                if (!TextUtils.isEmpty(pLanguages)){
                    final SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_SUPPORTED_LANGUAGES, Context.MODE_PRIVATE).edit();
                    editor.putString(PREF_KEY_SUPPORTED_LANGUAGES, pLanguages);
                    editor.apply();

                    mSupportedLanguages = pLanguages.split(",");
                }

                if (mCallback != null){
                    mCallback.onCallback(mSupportedLanguages);
                }
            }

            @Override
            public void onFail(Response response) {
                // A failure is only logged, and the update callback is not called.
                LogUtils.w(TAG, "Failed to load the supported languages!", response.getResponseMessage());
            }
        });
    }
}
