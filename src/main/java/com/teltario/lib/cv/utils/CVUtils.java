/*
 * Static helpers for the content library: paths under the app's private storage, recursive folder
 * removal, saving and reading a country code, plain HTTP GET and redirect lookups, server
 * selection, locale strings and a signature check. Path helpers such as getIndexPath and
 * getItemFolderByType build on getFilePath, which returns an empty string for a null context. The
 * only shared state is the static cache flag, which setCacheEnabled writes and getCachePath reads
 * for the whole process.
 */
package com.teltario.lib.cv.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.teltario.lib.cv.Constants;
import com.teltario.lib.cv.ContentVendor;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.teltario.lib.cv.parse.model.ContentDataZip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CVUtils {
    private static final String TAG = CVUtils.class.getSimpleName();
    /**
     * <b>mCacheEnabled:</b>
     * <br/>* Flag of caching enabled.
     */
    private static boolean mCacheEnabled = true;

    /**
     * Affects only later getCachePath calls; the flag starts as true.
     */
    public static void setCacheEnabled(boolean enabled) {
        mCacheEnabled = enabled;
    }
    /**
     * <b>removeContentFolder</b>
     * <br/>* remove content folder
     */
    public static boolean removeContentFolder(ContentDataItem item) {
        // The item is dereferenced directly, so it must not be null; a missing zip gives false.
        ContentDataZip zip = item.getContentZip();
        if (zip == null) {
            return false;
        }
        return removeFolder(new File(zip.getExtractFolder()));
    }

    /**
     * <b>removeFolder</b>
     * <br/>* remove given folder
     */
    public static boolean removeFolder(String folder) {
        return TextUtils.isEmpty(folder) ? false : removeFolder(new File(folder));
    }

    /**
     * <b>removeFolder</b>
     * <br/>* remove given folder
     */
    public static boolean removeFolder(File folder) {
        // Works depth first: children are removed before their folder, and the first child that
        // fails stops the walk and returns false, leaving the remaining entries in place. A null
        // folder also returns false.
        boolean result = false;
        if (folder != null) {
            if (folder.isDirectory()) {
                for (File f : folder.listFiles()) {
                    result = removeFolder(f);
                    if (!result) {
                        return result;
                    }
                }
            }

            // Rename the folder before deleting it.
            File extractFolder = new File(folder.getAbsolutePath() +
                    (System.currentTimeMillis() / 1000L));
            // The entry is renamed to its path with the current time in seconds appended, so
            // /x/set becomes something like /x/set123, and the renamed entry is deleted. If the
            // rename fails, the delete targets a path that does not exist and returns false.
            folder.renameTo(extractFolder);
            result = extractFolder.delete();
        }
        return result;
    }

    /**
     * <b>isTest</b>
     * <br/>* test mode checking
     */
    public static boolean isTest() {
        // Only the presence of the marker file matters, not its contents.
        return (new File(Constants.TEST.PATH_TEST)).exists();
    }

    /**
     * <b>isStandby</b>
     * <br/>* standby mode checking
     */
    public static boolean isStandby() {
        return (new File(Constants.TEST.PATH_STANDBY)).exists();
    }

    /**
     * <b>isContentFilesExist</b>
     * <br/>* check file is exist
     */
    public static boolean isContentFilesExist(ContentDataItem item) {
        if (null == item) {
            LogUtils.e(TAG, "Check content fail cause by item is null.");
            return false;
        }

        return item.isContentFileExist();
    }

    /**
     * <b>getFilePath</b>
     * <br/>* get /data/data/com.xxx.xxx/files
     */
    public static String getFilePath(Context context) {
        if (null == context) {
            LogUtils.e(TAG, "Get fule path fail cause by context is null.");
            return "";
        }

        // A null context makes dependent paths relative. For example, getIndexPath then returns
        // /index.json.
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * <b>getCachePath</b>
     * <br/>* get cache or files path depend on cache flag
     */
    public static String getCachePath(Context context) {
        if (null == context) {
            LogUtils.e(TAG, "Get external path fail cause by context is null.");
            return "";
        }

        String externalPath = "";
        // With caching on, the external cache directory is used, or the internal cache directory
        // when getExternalCacheDir returns null. With caching off, the files directory is used.
        if (mCacheEnabled) {
            if (context.getExternalCacheDir() == null) {
                LogUtils.w(TAG, "Get external path fail, use cache path instead of file direction.");
                externalPath = context.getCacheDir().getAbsolutePath();
            } else {
                externalPath = context.getExternalCacheDir().getAbsolutePath();
            }
        } else {
            externalPath = context.getFilesDir().getAbsolutePath();
        }
        return externalPath;
    }

    /**
     * <b>getIndexPath</b>
     * <br/>* The path of downloaded index json file
     */
    public static String getIndexPath(Context context, ContentVendor.ServerDispatcher server) {
        String jsonFile = "";

        if (server == null) {
            LogUtils.w(TAG, "ServerDispatcher is null, use default index name.");
            // With no dispatcher this returns "index.json" under the files directory.
            return getFilePath(context) + "/" + "index.json";
        }
        // Takes the file name from the last part of the index URL; an empty result falls back to
        // index.json.
        jsonFile = URLUtil.guessFileName(server.getIndexUrl(), null, null);

        if (TextUtils.isEmpty(jsonFile)) {
            LogUtils.w(TAG, "Get index json file name fail.");
            jsonFile = "index.json";
        }

        return getFilePath(context) + "/" + jsonFile;
    }

    /**
     * <b>getIndexFolder</b>
     * <br/>* cv index model in /data/data/com.xxx.xxx/files
     */
    public static String getIndexFolder(Context context) {
        return getFilePath(context);
    }

    /**
     * <b>getFileNameFromPath</b>
     * <br/>* get file name from path
     */
    public static String getFileNameFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        // Keeps the last piece after splitting on '/'. For example, a/b/c.json gives c.json, and
        // a/b/ gives b because split drops trailing empty strings.
        String[] fileName = path.split("\\/");
        return fileName[fileName.length - 1];
    }

    /**
     * <b>isDefaultJSONFile</b>
     * <br/>* check file is default JSON file
     */
    public static boolean isDefaultJSONFile(File file) {
        // Checks the last two dot-separated pieces, so default.json and x.default.json match but
        // default.json.bak does not; the file must not be null.
        if (!file.isDirectory()) {
            String[] fileName = file.getName().split("\\.");

            if (fileName.length > 1 && fileName[fileName.length - 1].equals("json")
                    && fileName[fileName.length - 2].equals("default")) {
                return true;
            }
        }

        return false;
    }

    /**
     * <b>isLocaleJSONFile</b>
     * <br/>* check file is locale JSON file
     */
    public static boolean isLocaleJSONFile(File file, String locale) {
        if (!file.isDirectory()) {
            String[] fileName = file.getName().split("\\.");

            // Same rule with the locale as the second-to-last piece: zh_TW matches zh_TW.json, and
            // a locale containing a dot can never match.
            if (fileName.length > 1 && fileName[fileName.length - 1].equals("json")
                    && fileName[fileName.length - 2].equals(locale)) {
                return true;
            }
        }

        return false;
    }
    /**
     * <b>getIpGeoLocation</b>
     * <br/>* get country code from our server
     */
    public static String getIpGeoLocation(String contentType, Context context) {
        if (context == null) {
            return "";
        }
        String countryCode = "";
        try {
            // contentType must not be null; it is lowercased in the host but used as given in the
            // path.
            URL url = new URL("https://dl" + contentType.toLowerCase()
                    + ".content.example/Rel/App/" + contentType + "/cy/" + context.getPackageName());

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                // With redirects off, the Location header of the first response can be read;
                // getHeaderField sends the request.
                connection.setInstanceFollowRedirects(false);
                String cdnUrl = connection.getHeaderField("Location");
                if (TextUtils.isEmpty(cdnUrl)) {
                    return countryCode;
                }
                // The country code is the fifth path segment of the redirect target.
                Uri uri = Uri.parse(cdnUrl);
                List<String> segments = uri.getPathSegments();
                // For a Location path /a/b/c/d/tw/e, segment index 4 gives tw; with fewer than
                // five segments the empty string stays.
                if (segments.size() >= 5) {
                    countryCode = segments.get(4);
                }
            } catch (IOException e) {
                // Network errors are only printed, so the caller gets an empty string both on
                // failure and when there is no redirect.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return countryCode;
    }

    /**
     * <b>saveCountryCode</b>
     * <br/>* save country code
     */
    public static boolean saveCountryCode(String countryCode, Context context) {
        LogUtils.d(TAG, "Save country code:" + countryCode);
        boolean write = false;
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    context.openFileOutput("country",
                            Context.MODE_PRIVATE));
            // Overwrites the private file named country without adding a newline, so readFile
            // returns the same value.
            outputStreamWriter.write(countryCode);
            outputStreamWriter.close();
            write = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return write;
    }
    /**
     * <b>readCountryCode</b>
     * <br/>* read country code, falling back to the default locale
     */
    public static String readCountryCode(Context context) {
        LogUtils.d(TAG, "Read country code");
        String country = readFile(context, "country");
        if (TextUtils.isEmpty(country)) {
            LogUtils.e(TAG, "The country code get fail, it is instead of locale....");
            // Builds language_COUNTRY from the default locale and keeps the last part in
            // lowercase: en_US gives us. With an empty country the string is just en, so en is
            // returned.
            String[] localeParts = (new Locale(Locale.getDefault().getLanguage(),
                    Locale.getDefault().getCountry())).toString().split("_");
            country = localeParts[localeParts.length - 1].toLowerCase();
        }
        return country;
    }

    /**
     * <b>readFile</b>
     * <br/>* read a private app file into a string
     */
    public static String readFile(Context context, String filename) {
        String ret = "";
        try {
            InputStream inputStream = context.openFileInput(filename);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined without their line breaks; a missing file makes the method
                // return an empty string.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns the response body with line breaks removed. It returns an empty string for an empty
     * URL or any IOException, which includes error status codes because getInputStream throws for
     * them.
     */
    public static String sendHttpGet(String apiUrl) {
        String result = "";
        if (!TextUtils.isEmpty(apiUrl)) {
            HttpURLConnection con = null;
            try {
                URL url = new URL(apiUrl);

                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");

                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                result = response.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

        }
        return result;
    }

    /**
     * <b>getItemFolderByType</b>
     * <br/>* get folders by content
     */
    public static ArrayList<File> getItemFolderByType(Context context, String type) {
        ArrayList<File> itemFolders = new ArrayList<>();

        if (context == null) {
            return itemFolders;
        }

        // Collects only directories two levels below files/<type>, that is set folders named by ID
        // as in ContentSet.getFolder, and the item folders inside each one.
        File parentFile = new File(getFilePath(context) + "/" + type);

        if (parentFile != null && parentFile.exists()) {
            File[] setDataFiles = parentFile.listFiles();

            for (File setDataFile : setDataFiles) {
                if (setDataFile.isDirectory()) {
                    File[] contentFolders = setDataFile.listFiles();

                    for (File contentFolderFile : contentFolders) {
                        if (contentFolderFile.isDirectory()) {
                            itemFolders.add(contentFolderFile);
                        }
                    }
                }
            }
        } else {
            LogUtils.w(TAG, "Find item folder with type is fail cause by folder is null," +
                    " incorrect or not exist.");
        }

        return itemFolders;
    }

    public static String getServerUrlByRandow(ArrayList<String> serverList) {
        if (serverList.size() == 0) {
            return "";
        } else {
            // Gives an index from 0 to 9, reduced modulo the list size: 7 with three servers picks
            // index 1. An empty list returns an empty string, and a null list throws.
            int index = (int) (Math.random() * 10);
            LogUtils.d(TAG, "Server index = " + index);
            return serverList.get(index % serverList.size());
        }
    }

    public static String getLocale() {
        String locale;
        // Special countries give language_COUNTRY, such as zh_TW; other countries give only the
        // language, such as en.
        if (Constants.JASON_LANGUAGE.SPECIAL_COUNTRY.contains(
                Locale.getDefault().getCountry())) {
            // not just the language but also the country for special country codes
            locale = (new Locale(Locale.getDefault().getLanguage(),
                    Locale.getDefault().getCountry())).toString();
        } else {
            locale = Locale.getDefault().getLanguage().toString();
        }
        return locale;
    }

    public static boolean isValidSignature(PackageInfo packageInfo) {
        // Enforce package signature
        try {
            Signature[] signs = packageInfo.signatures;
            // Only the first signature is checked: its SHA-1 digest is turned into hex and
            // compared, ignoring case, with a fixed fingerprint.
            if (signs != null && signs[0] != null) {
                final byte[] rawCert = signs[0].toByteArray();
                final byte[] sha1 = MessageDigest.getInstance("SHA1").digest(rawCert);
                int len = sha1 != null ? sha1.length : 0;

                StringBuilder hexString = new StringBuilder();

                // OR-ing 0x100 always yields three hex digits, so substring(1, 3) keeps two digits
                // with a leading zero: 0x0a becomes 0x10a, then "10a", then "0a".
                for (int i = 0; i < len; i++) {
                    // Get the low byte
                    int low = sha1[i] & 0xff;
                    // Add a byte
                    low |= 0x100;
                    // Get last two bytes and truncate the first one
                    hexString.append(Integer.toHexString(low).substring(1, 3));
                }

                if ("6b16979905b73b62dc0aa4c038149cca5a1df0ad".equalsIgnoreCase(hexString.toString())) {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException error) {
            error.printStackTrace();
        }
        return false;
    }

    /**
     * Returns -1 for a null context; otherwise returns the stored limit in bytes, or 100 GiB
     * (107374182400 bytes) when none is saved.
     */
    public static long getDownloadLimitMaxSize(Context context) {
        if (null == context) {
            return -1;
        }
        return context.getSharedPreferences("download_limit", Context.MODE_PRIVATE)
                .getLong("download_limit_max_size", 100L * 1024 * 1024 * 1024); // default 100G
    }
}
