/*
 * Finds device customization resources on the system partition and reads wallpaper settings from
 * them. getVersatilityPath builds a vendor folder from two system properties and falls back to a
 * generic folder. The wallpaper and colormask folder getters append fixed subpaths to that folder,
 * and a separate fixed folder holds launcher resource files. Lookups use getFileList for an exact
 * name or getFileStartsWith for a name prefix, optionally ignoring case. The two XML readers
 * pull-parse the first prefix match: one collects the items of a named string-array in document
 * order, and the other checks one named string to decide whether color ID codes are remapped.
 */
package com.teltario.camerafx.colorpicker;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PickerResCustomizeConfig {

    /**
     * Read once, when the class loads, with false as the given default. It turns on verbose
     * logging for every lookup and parse step below.
     */
    public static final boolean DEBUG_PRINT_LOG =
            PickerReflectionMethods.getSystemProperties("debug.launcher.resCusConfig", false);

    /**
     * Returns the vendor folder for this device's CID and versatility settings, or null. Example:
     * versatility "Generic" and CID "X" give /system/vendor/etc/Generic/X. If that is not a
     * directory, or the CID is empty or the literal text "null", the result falls back to
     * /system/vendor/etc/Generic, and to null if that folder is missing too.
     */
    private static String getVersatilityPath() {
        String CID = PickerReflectionMethods.getSystemProperties("ro.config.CID", "").trim();
        String resVersaFolderPath;
        // This one CID value is mapped to a different folder name before the path is built.
        if ("AT&T".equals(CID)) {
            CID = "ATT";
        }

        resVersaFolderPath = "/system/vendor/etc/"
                + PickerReflectionMethods.getSystemProperties("ro.config.versatility", "Generic")
                        .trim() + "/" + CID;

        // The literal text "null" counts as no CID, the same as an empty string; either one forces
        // the generic fallback.
        Boolean existCID = !"null".equals(CID);
        Boolean nonEmptyCID = !"".equals(CID);

        if (!isDirectory(resVersaFolderPath) || !existCID || !nonEmptyCID) {
            resVersaFolderPath = "/system/vendor/etc/Generic";
            resVersaFolderPath = isDirectory(resVersaFolderPath) ? resVersaFolderPath : null;
        }

        return resVersaFolderPath;
    }

    public static boolean isDirectory(String path) {
        File file = new File(path);

        return file.isDirectory();
    }

    /**
     * File.listFiles gives null when the path is not a directory or cannot be read, so every
     * caller must check for null.
     */
    public static File[] getFileList(String path) {
        File f = new File(path);
        File[] files = f.listFiles();

        return files;
    }



    /**
     * Scans the folder for an entry whose name matches fileName exactly and with case. It returns
     * null when the folder is missing or nothing matches.
     */
    public static File getXMLFile(String folderPath, String fileName) {
        File[] fileList = getFileList(folderPath);
        if (fileList != null) {
            for (File file : fileList) {
                if (file.getName().equals(fileName)) {
                    if (DEBUG_PRINT_LOG)
                        Log.v("ResCustomizeConfig", "getXMLFile: " + file.getName() + ", URI= "
                                + file.toURI());
                    return file;
                }
            }
        }
        return null;
    }

    // return a File array which all the names start with the given string
    public static File[] getFileStartsWith(String folderPath, final String startsWithName,
            boolean ignoreCase) {
        if (!isDirectory(folderPath)) {
            return null;
        }

        File folder = new File(folderPath);

        // Local filter that captures startsWithName, ignoreCase and folderPath. listFiles calls
        // accept once for each entry name.
        class textStartsWithFilter implements FilenameFilter {

            @Override
            public boolean accept(File dir, String filename) {
                // Both sides are lowercased only when ignoreCase is set. With it, "Wall" matches
                // "wallpaper_1.jpg"; without it, the same pair does not match.
                if (ignoreCase) {
                    filename = filename.toLowerCase();
                }
                String findName = ignoreCase ? startsWithName.toLowerCase() : startsWithName;
                boolean matches = false;

                if (filename.startsWith(findName)) {
                    matches = true;
                    if (DEBUG_PRINT_LOG)
                        Log.v("ResCustomizeConfig",
                                "find: " + filename + ", getFileStartsWith: " + startsWithName
                                        + ", ignoreCase= " + ignoreCase + ", find in folder: "
                                        + folderPath);
                }

                return matches;
            }

        }

        // File.listFiles does not sort its result, so the "first match" that callers use is
        // whichever entry the file system lists first.
        final File[] files = folder.listFiles(new textStartsWithFilter());

        return files;
    }

    /**
     * Finds a wallpaper by case-insensitive name prefix in the vendor wallpapers folder and
     * returns its full path. It returns null when there is no vendor folder or no match, and when
     * several files match it returns the first one listed.
     */
    public static String getWallpaperFilePathFromADF(String wallpaperName) {
        if (getVersatilityPath() == null) {
            return null;
        }

        String rtn = null;
        final String path = getWallpaperFolderPath();
        boolean ignoreCase = true;

        File[] fileList = getFileStartsWith(path, wallpaperName, ignoreCase);

        if (fileList == null || fileList.length == 0) {
            if (DEBUG_PRINT_LOG)
                Log.v("ResCustomizeConfig", "ADFDefaultWallpaperFilePath NOT found!");
            return rtn;
        }

        if (fileList.length > 0) {
            if (fileList.length > 1)
                if (DEBUG_PRINT_LOG)
                    Log.v("ResCustomizeConfig", "ADFDefaultWallpaperFilePath may NOT UNIQUE in folder");
            rtn = fileList[0].toString();
        }

        return rtn;
    }

    /**
     * Built again on each call, so the system properties are re-read and the folders re-checked
     * every time.
     */
    public static String getWallpaperFolderPath() {
        return getVersatilityPath() + "/Launcher/wallpapers";
    }

    public static String getLauncherResFolderPath() {
        return "/system/etc/LauncherRes";
    }

    public static String getColormaskFolderPath() {
        return getVersatilityPath() + "/Launcher/colormask";
    }

    // for colormask
    public static File getEtcXMLFile(String fileName) {
        File[] fileList = getFileList(PickerResCustomizeConfig.getLauncherResFolderPath());
        if (fileList != null) {
            for (File file : fileList) {
                if (file.getName().equals(fileName)) {
                    if (DEBUG_PRINT_LOG)
                        Log.v("ResCustomizeConfig", "getXMLFile: " + file.getName() + ", URI= "
                                + file.toURI());
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Ordered wallpaper names from the first file in the vendor wallpapers folder whose name
     * starts with wallpaper_list.xml, or null.
     */
    public static String[] getCustomizedWallpaperListInOrder(Context context) {
        String folderPath = getWallpaperFolderPath();
        String fileName = "wallpaper_list.xml";
        return getWallpaperListInOrder(context, fileName, folderPath);
    }

    /**
     * Reads one string-array from the first matching XML file and returns its item texts in
     * document order, or null if no file matches or no item was read. The pad array name is used
     * only when the DDS property is on and the context is not a phone.
     */
    private static String[] getWallpaperListInOrder(Context context, String xmlName,
            String folderPath) {
        final String fieldName;
        if (PickerUtilities.isSupportDds() && !PickerUtilities.isPhone(context)) {
            fieldName = "pad_default_wallpaper_names";
        } else {
            fieldName = "default_wallpaper_names";
        }

        ArrayList<String> rtn = new ArrayList<String>();
        String[] rets = null;
        final boolean ignoreCase = true;
        final File[] fileList = getFileStartsWith(folderPath, xmlName, ignoreCase);

        if (fileList == null || fileList.length == 0) {
            return null;
        }

        if (fileList.length > 0) {
            InputStream in_s = null;

            try {
                in_s = new BufferedInputStream(new FileInputStream(fileList[0]));
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in_s, null);

                // Walks every event up to the end of the document, so several string-arrays with
                // the requested name would all add to the same list.
                int type = parser.getEventType();
                while (type != XmlPullParser.END_DOCUMENT) {
                    if (DEBUG_PRINT_LOG)
                        Log.v("ResCustomizeConfig", "parser.getName() = " + parser.getName()
                                + ", parser.getEventType()= " + parser.getEventType());
                    if ("string-array".equals(parser.getName())
                            && (parser.getEventType() == XmlPullParser.START_TAG)) {
                        if (DEBUG_PRINT_LOG)
                            Log.v("ResCustomizeConfig",
                                    "parser.getAttributeValue(null, name) = "
                                            + parser.getAttributeValue(null, "name"));
                        if (fieldName.equals(parser.getAttributeValue(null, "name"))) {
                            // nextTag skips whitespace and stops on the next start or end tag. The
                            // loop runs while it lands on a start tag and stops at the array's
                            // closing tag. require throws XmlPullParserException if a child
                            // element is not named item.
                            int depth = parser.nextTag();
                            while (depth == XmlPullParser.START_TAG) {
                                parser.require(XmlPullParser.START_TAG, null, "item");
                                // nextText returns the item's text and normally leaves the parser
                                // on the item's end tag, which the require below then checks.
                                rtn.add(parser.nextText());
                                if (!(parser.getEventType() == XmlPullParser.END_TAG)) {
                                    parser.nextTag();
                                }
                                parser.require(XmlPullParser.END_TAG, null, "item");
                                depth = parser.nextTag();
                            }
                        }
                    }
                    type = parser.next();
                    if (DEBUG_PRINT_LOG)
                        Log.v("ResCustomizeConfig", "type = " + type);
                }
            } catch (FileNotFoundException e1) {
                // A read or parse failure is only printed. Items gathered before the failure are
                // kept and returned.
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (XmlPullParserException e3) {
                e3.printStackTrace();
            } finally {
                // Closed in finally, so the file stream is released whether parsing finished or
                // threw.
                if (in_s != null) {
                    try {
                        in_s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (DEBUG_PRINT_LOG)
            Log.v("ResCustomizeConfig", "WallpaperListInOrder: " + rtn + ", xmlName= " + xmlName
                    + ", folderPath= " + folderPath);

        // An empty list becomes null, so callers get a single "nothing found" value for a missing
        // file, a missing array and an early failure.
        rets = rtn.isEmpty() ? null : rtn.toArray(new String[rtn.size()]);

        return rets;
    }

    /**
     * Reports whether the launcher resource folder's default wallpaper list sets the string
     * default_wallpaper_set to one fixed set name. It returns false if the file is missing or
     * unreadable or has no such element.
     */
    private static boolean isZf2List() {
        boolean isZf2List = false;

        final boolean ignoreCase = true;
        final File[] fileList =
                getFileStartsWith(getLauncherResFolderPath(), "default_wallpaper_list.xml",
                        ignoreCase);

        if (fileList == null || fileList.length == 0) {
            return false;
        }

        if (fileList.length > 0) {
            InputStream in_s = null;

            try {
                in_s = new BufferedInputStream(new FileInputStream(fileList[0]));
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in_s, null);

                int type = parser.getEventType();
                String FIELD_NAME = "default_wallpaper_set";

                while (type != XmlPullParser.END_DOCUMENT) {
                    if ("string".equals(parser.getName())
                            && (parser.getEventType() == XmlPullParser.START_TAG)) {
                        if (FIELD_NAME.equals(parser.getAttributeValue(null, "name"))) {
                            isZf2List = "zenfone2_sp".equals(parser.nextText());
                            // Stops at the first matching element, so later elements with the same
                            // name are ignored.
                            break;
                        }
                    }
                    type = parser.next();
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (XmlPullParserException e3) {
                e3.printStackTrace();
            } finally {
                if (in_s != null) {
                    try {
                        in_s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return isZf2List;
    }

    /**
     * When isZf2List is true, the code is cut to its last character, "b" is changed to "a", and
     * "1" is put in front. Example: "2b" becomes "b", then "a", then "1a"; "3c" becomes "1c"; a
     * one-character "c" becomes "1c". Otherwise the code comes back unchanged. The list file is
     * parsed again on every call.
     */
    public static String mappingColorIdCodeForZf2(String idCode) {
        String mappingIdCode = idCode;

        if (isZf2List()) {
            if (idCode.length() > 1) {
                mappingIdCode = idCode.substring(idCode.length() - 1);
            }

            if ("b".equals(mappingIdCode)) {
                mappingIdCode = "a";
            }

            mappingIdCode = "1" + mappingIdCode;
            Log.d("ResCustomizeConfig", "mappingIdCode from " + idCode + " to " + mappingIdCode);
        }

        return mappingIdCode;
    }
}
