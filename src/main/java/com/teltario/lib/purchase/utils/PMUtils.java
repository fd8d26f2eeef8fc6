/*
 * Static helpers for the device account, network state, local storage, SKU list serialization and
 * version strings. getCacheFile builds a per-account path under the app's files directory: it
 * takes the first Google account email, cuts it at "@" and passes that name to getStoragePath,
 * which also creates the pm folder. rmCacheFile deletes the file at that path. list2json and
 * json2list convert a SKU list to and from an object with a "skus" array. The two version getters
 * keep their first non-empty result in static fields, so later calls do not use the context.
 */
package com.teltario.lib.purchase.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PMUtils {
    private static String sAPKVersion = "";
    private static String sSDKVersion = "";

    /**
     * Returns the first account of type com.google, or null when the context is null or there is
     * no such account.
     */
    public static Account getFirstGoogleAccount(Context context) {
        Account account = null;

        if (context != null) {
            //get google accounts
            AccountManager accountManager = AccountManager.get(context);
            Account[] arrayOfAccount = accountManager.getAccountsByType("com.google");

            if (arrayOfAccount != null && arrayOfAccount.length > 0) {
                account = arrayOfAccount[0];
            }
        }

        return account;
    }

    /**
     * The email is the account's name, and the result is null when there is no Google account.
     */
    public static String getFirstGoogleAccountEmail(Context context) {
        String email = null;

        Account account = getFirstGoogleAccount(context);
        if (account != null) {
            email = account.name;
        }

        return email;
    }


    /**
     * True only when an active network exists and reports itself connected; a null context or
     * missing service gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            //check network manager
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                //check the active connection
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if(networkInfo != null && networkInfo.isConnected()){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns <filesDir>/pm/<name> and creates the pm folder as a side effect; the result is null
     * for a null context, a missing files directory or an empty name.
     */
    public static String getStoragePath(Context context, String storageFileName){
        if (context != null){
            File fileDir = context.getFilesDir();
            if (fileDir != null && !TextUtils.isEmpty(fileDir.getAbsolutePath()) &&
                    !TextUtils.isEmpty(storageFileName)) {
                String pm = fileDir.getAbsolutePath() + File.separator + "pm";
                checkDir(pm);
                return pm + File.separator + storageFileName;
            }
        }
        return null;
    }

    /**
     * Creates the folder and any missing parents only when it is absent; an existing folder is
     * left as it is.
     */
    private static void checkDir(String dirPath){
        //if not exist, create new folder
        if (!TextUtils.isEmpty(dirPath)) {
            File dirFile = new File(dirPath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
        }
    }

    /**
     * For "jo@host" the name is "jo", so the path is <filesDir>/pm/jo; the result is null when
     * there is no account or the part before "@" is empty.
     */
    public static String getCacheFile(Context context){
        if (context != null) {
            String email = PMUtils.getFirstGoogleAccountEmail(context);
            if (email != null){
                int index = email.indexOf("@");
                String accountName = email.substring(0, index);
                if (!TextUtils.isEmpty(accountName)) {
                    return getStoragePath(context, accountName);
                }
            }
        }
        return null;
    }

    /**
     * True only if the cache file existed and was deleted; false when there is no path or no file.
     */
    public static boolean rmCacheFile(Context context){
        String cacheFile = getCacheFile(context);
        if (!TextUtils.isEmpty(cacheFile)){
            File file = new File(cacheFile);
            if (file.exists()){
                return file.delete();
            }
        }
        return false;
    }

    /**
     * Builds {"skus":["a","b"]} from the list in order. Returns null when the context or list is
     * null, and an empty list gives {"skus":[]}.
     */
    public static String list2json(Context context, List<String> skuList){
        String json = null;
        if (context != null && skuList != null){
            JsonObject jObject = new JsonObject();
            JsonArray jArray = new JsonArray();

            for (String sku : skuList){
                jArray.add(new JsonPrimitive(sku));
            }

            jObject.add("skus", jArray);
            json = jObject.toString();
        }
        return json;
    }

    /**
     * Returns null when context or json is null. Otherwise it returns a list, which stays empty or
     * partial when parsing fails partway, since the catch keeps whatever was already added.
     */
    public static List<String> json2list(Context context, String json){
        List<String> skuList = null;
        if (context != null && json != null){
            skuList = new ArrayList<String>();

            JsonParser jsonParser = new JsonParser();
            try {
                // getAsJsonObject throws when the top level is not an object, and the catch below
                // then leaves the list empty.
                JsonElement jElement = jsonParser.parse(json).getAsJsonObject();
                jElement = getJElement((JsonObject) jElement, "skus");
                if (jElement != null) {
                    JsonArray jArray = jElement.getAsJsonArray();
                    if (jArray != null) {
                        for (int i = 0; i < jArray.size(); i++) {
                            JsonElement tempEle = jArray.get(i);
                            if (tempEle != null) {
                                String sku = tempEle.getAsString();
                                // Empty strings are skipped, so a round trip through list2json
                                // drops them.
                                if (!TextUtils.isEmpty(sku)) {
                                    skuList.add(sku);
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                if(e instanceof JsonParseException){
                    LogUtils.e("PMUtils", "Catch JsonParseException in processReturnJson");
                }else if(e instanceof NullPointerException){
                    LogUtils.e("PMUtils", "Catch NullPointerException in processReturnJson");
                }
            }
        }
        return skuList;
    }

    private static JsonElement getJElement(JsonObject jObject, String name){
        if (jObject != null && !TextUtils.isEmpty(name)) {
            return jObject.get(name);
        }
        return null;
    }

    /**
     * Caches the app's versionName after the first lookup. A null context returns "" without
     * caching, and a null or empty versionName leaves the cache empty, so the next call looks it
     * up again.
     */
    public static String getVersionName(Context context) {

        if(!TextUtils.isEmpty(sAPKVersion)) {
            return sAPKVersion;
        }

        if(context == null)
            return "";

        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(pi != null) {
            sAPKVersion = pi.versionName;
        }

        return sAPKVersion;
    }

    /**
     * Reads the string resource purchase_manager_version from the app's own package and caches it.
     * Any failure, such as a missing resource, is printed and leaves the cached value unchanged,
     * which is "" at first.
     */
    public static String getSDKVersionName(Context context) {

        if(!TextUtils.isEmpty(sSDKVersion)) {
            return sSDKVersion;
        }

        if(context == null)
            return "";

        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(context.getPackageName());
            int id = res.getIdentifier("purchase_manager_version", "string", context.getPackageName());
            sSDKVersion = res.getString(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sSDKVersion;
    }
}
