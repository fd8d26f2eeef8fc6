/*
 * Keeps the color mask palette in static state that every instance shares: a name-to-color map and
 * an ordered color list. Both are filled by parsing XML "colormask" elements. parserCustomizeXML
 * adds an optional default color and an enable flag read from a customization XML. The static
 * getters read this state, so parsing has to happen before lookups or the fallbacks apply. Parse
 * and IO errors are swallowed, which leaves whatever was loaded earlier.
 */
package com.teltario.camerafx.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ColorMaskColor {
    /**
     * Each parse adds to these without clearing them. The map keeps the last color for a repeated
     * name, while the list gains one entry per element, so parsing the same XML twice doubles the
     * list.
     */
    private static HashMap<String, Integer> sColorMap = new HashMap();
    private static ArrayList<Integer> sColorList = new ArrayList<>();
    public static final int DEFAULT_COLOR = Color.parseColor("#5a38211c");
    /**
     * Zero means no customized default was read, and getDefaultColor then falls back to the
     * per-name lookup.
     */
    private static int sDefaultColorValue = 0;
    private static boolean sEnableColorMask = true;

    public ColorMaskColor(XmlPullParser p) {
        parseColorValueXml(p);
    }

    /**
     * A missing file or malformed XML is ignored and the static palette stays as it was; the
     * stream is closed in every case.
     */
    public ColorMaskColor(File file) {
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(fi, null);
            parseColorValueXml(parser);
        } catch (FileNotFoundException e) {
        } catch (XmlPullParserException e) {
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void parseColorValueXml(XmlPullParser p) {
        try {
            // Walks the events until the end of the document; each colormask start tag yields one
            // entry keyed by its name attribute.
            while (p.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (p.getEventType()  == XmlPullParser.START_TAG) {
                    if (p.getName().equals("colormask")) {
                        String colorName = p.getAttributeValue(null, "name");
                        // nextText leaves the parser on the matching end tag, so the next() below
                        // moves past it.
                        String colorString = p.nextText();
                        // Color.parseColor throws IllegalArgumentException for text it cannot
                        // parse, and that exception propagates to the caller.
                        sColorMap.put(colorName, Color.parseColor(colorString));
                        sColorList.add(Color.parseColor(colorString));
                    }
                }
                p.next();
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
    }

    public void parserCustomizeXML(File adfFile) {
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(adfFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(fi, null);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType()  == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("defaultColor")) {
                        String mDefaultColor = parser.nextText();
                        sDefaultColorValue = Color.parseColor(mDefaultColor);
                        Log.v("ColorMaskColor", "Use default color : " + mDefaultColor);
                    } else if (name.equals("bool")) {
                        // Boolean.valueOf gives true only for the text "true" in any letter case,
                        // so any other value disables the mask.
                        sEnableColorMask = Boolean.valueOf(parser.nextText());
                        Log.v("ColorMaskColor", "Enable color mask : " + String.valueOf(sEnableColorMask));
                    }
                }
                parser.next();
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static ArrayList<Integer> getColorList(Context context) {
        // An empty list triggers PickerUtilities.iniGetColorMask first. The shared list itself is
        // returned, so any change the caller makes is seen by every later reader.
        if (sColorList.size() <= 0) {
            PickerUtilities.iniGetColorMask(context, ColorMaskColor.DEFAULT_COLOR);
        }
        return sColorList;
    }

    public static int getDefaultColor(String colorName) {
        // A customized default overrides every name. Otherwise the named color is used, or
        // DEFAULT_COLOR when the name is unknown or null.
        if (sDefaultColorValue != 0) {
            return sDefaultColorValue;
        } else {
            return sColorMap.get(colorName) != null ? sColorMap.get(colorName) : DEFAULT_COLOR;
        }
    }

    public static int getRecommendColor(String colorName) {
        int mRecommendColor = 0;
        if (colorName != null) {
            // Only the last two characters key the lookup, so "theme07" looks up "07". A null name
            // or no match gives 0.
            colorName = colorName.substring(colorName.length() -2);
            if (sColorMap.get(colorName) != null) {
                mRecommendColor = sColorMap.get(colorName);
            }
        }
        return mRecommendColor;
    }

    public static void updateColor(Context context, int color, int position) {
        if (sColorList.size() <= 0) {
            PickerUtilities.iniGetColorMask(context, ColorMaskColor.DEFAULT_COLOR);
        }
        // position must lie in 0 to size-1, or ArrayList.set throws IndexOutOfBoundsException.
        sColorList.set(position, color);
    }
}
