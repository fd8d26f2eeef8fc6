/*
 * Collects collage templates tagged with a zodiac sign from downloaded content items and from
 * built-in template folders, optionally keeps only those with a given image count, and returns
 * them sorted. Each of the twelve Astrology subclasses holds a date range. The sign that contains
 * the given date starts the sort order and the other signs follow in calendar order, so templates
 * for the current sign come before those of other known signs. Within a sign, templates with fewer
 * images come first, and downloaded templates come before built-in ones. getBirthdayString turns a
 * sign name, which is the Astrology class's simple name, into a localized label.
 */
package com.teltario.collage.template;

import android.content.Context;
import android.util.Log;

import com.teltario.collage.R;
import com.teltario.lib.cv.parse.model.ContentDataItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BirthdayTemplateUtils {

    private static final String TAG = BirthdayTemplateUtils.class.getSimpleName();

    public final static Capricorn CAPRICORN = new Capricorn();
    public final static Aquarius AQUARIUS = new Aquarius();
    public final static Pisces PISCES = new Pisces();
    public final static Aries ARIES = new Aries();
    public final static Taurus TAURUS = new Taurus();
    public final static Gemini GEMINI = new Gemini();
    public final static Cancer CANCER = new Cancer();
    public final static Leo LEO = new Leo();
    public final static Virgo VIRGO = new Virgo();
    public final static Libra LIBRA = new Libra();
    public final static Scorpio SCORPIO = new Scorpio();
    public final static Sagittarius SAGITTARIUS = new Sagittarius();

    /**
     * Signs in calendar order starting with Capricorn; the twelve ranges are contiguous and cover
     * every date, so exactly one isNow matches for a real date.
     */
    private static final Astrology[] ASTROLOGY = {CAPRICORN, AQUARIUS, PISCES, ARIES, TAURUS,
            GEMINI, CANCER, LEO, VIRGO, LIBRA, SCORPIO, SAGITTARIUS};

    public static TemplateInfo[] getBirthdayTemplates(Context context,
                                                      ArrayList<ContentDataItem> dataItemList) {
        // Uses the current date, and -1 for filterCount, which turns the image-count filter off.
        return getBirthdayTemplates(context , dataItemList, Calendar.getInstance(), -1);
    }

    /**
     * A filterCount above zero keeps only templates with exactly that many images; now picks the
     * sign the sort order starts from.
     */
    public static TemplateInfo[] getBirthdayTemplates(Context context,
            ArrayList<ContentDataItem> dataItemList, Calendar now, int filterCount) {
        ArrayList<TemplateInfo> list = new ArrayList<>();
        // First, Load download material
        if (dataItemList != null) {
            for (ContentDataItem item : dataItemList) {
                // Each item has its own try, so a bad item is logged and skipped without losing
                // the others.
                try {
                    JsonObject json = item.getJSON();
                    // An item needs a birthday plus imageCount, width, height and id, and is
                    // skipped if any is missing; a JSON null birthday passes this check, but
                    // getAsString then throws and the catch drops the item.
                    if (null != json
                            && null != json.get(Astrology.BIRTHDAY)) {
                        JsonElement jsonElement = json.get(Astrology.BIRTHDAY);
                        String birthday = jsonElement.getAsString();
                        if (json.has("imageCount")
                                && json.has("width")
                                && json.has("height")
                                && json.has("id")) {
                            int imageCount = json.get("imageCount").getAsInt();
                            if (filterCount > 0) {
                                if (imageCount != filterCount) continue;
                            }
                            TemplateInfo info = new TemplateInfo(
                                    json.get("id").getAsInt(),
                                    "",
                                    "",
                                    "",
                                    birthday,
                                    imageCount,
                                    "download",
                                    item.getThumbnail().getLocalPath(),
                                    false,
                                    item,
                                    json.get("width").getAsInt(),
                                    json.get("height").getAsInt());
                            list.add(info);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
        // Load built-in material
        try {
            // A Magazine folder returned by TemplateJSONParser.getExternalMagazine replaces the
            // asset listing when it is present.
            String[] magazines = context.getAssets().list("Magazine");
            File externalMagazine = TemplateJSONParser.getExternalMagazine(context, "Magazine");
            if (externalMagazine != null) {
                magazines = externalMagazine.list();
            }
            // This try covers all folders, so any exception, such as a missing key, stops the
            // remaining built-in templates from loading and is only logged.
            for (String folder: magazines) {
                // Only folders whose names start with templates_ and end with pics are read, each
                // from its templates file.
                if (folder.startsWith("templates_")
                        && folder.endsWith("pics")) {
                    JSONArray testArray = TemplateJSONParser.readAssetFile(context,
                            "Magazine/" + folder + "/templates");
                    int arrayLength = testArray.length();
                    JSONObject input;
                    for (int i = 0; i < arrayLength; i++) {
                        input = testArray.getJSONObject(i);
                        int imageCount = input.getInt("imageCount");
                        if (filterCount > 0) {
                            if (imageCount != filterCount) continue;
                        }
                        if (input.has(Astrology.BIRTHDAY)) {
                            String birthday = input.getString(Astrology.BIRTHDAY);
                            TemplateInfo info = new TemplateInfo(
                                    input.getInt("id"),
                                    "",
                                    "",
                                    "",
                                    birthday,
                                    input.getInt("imageCount"),
                                    "asset",
                                    input.getString("thumbnail"),
                                    true,
                                    null,
                                    input.getInt("width"),
                                    input.getInt("height"));
                            list.add(info);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        final ArrayList<String> sortedAstrologyNames = new ArrayList<>();
        for (int i = 0; i < ASTROLOGY.length; i++) {
            // Calendar.MONTH is zero-based, hence the +1 to match the months 1 to 12 that mix
            // expects.
            if (ASTROLOGY[i].isNow(now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH))) {
                // Walks all twelve signs once, starting from the current one and wrapping with the
                // modulo; for example on 25 March Aries matches, and the order is Aries, Taurus,
                // ..., Sagittarius, Capricorn, Aquarius, Pisces.
                int j = i;
                do {
                    Astrology a = ASTROLOGY[j];
                    sortedAstrologyNames.add(a.getName());
                    j = (j + 1) % ASTROLOGY.length;
                } while (j != i);
                // The empty name is placed after every sign, so templates whose birthday is empty
                // sort last.
                sortedAstrologyNames.add("");
                break;
            }
        }

        // sorted
        Collections.sort(list, new Comparator<TemplateInfo>() {
            @Override
            public int compare(TemplateInfo templateInfo1, TemplateInfo templateInfo2) {
                // Signs compare by their position in sortedAstrologyNames; indexOf is exact and
                // case-sensitive, so a birthday not in the list gets -1 and sorts before all
                // signs.
                if (!templateInfo1.birthday.equals(templateInfo2.birthday)) {
                    return sortedAstrologyNames.indexOf(templateInfo1.birthday)
                            - sortedAstrologyNames.indexOf(templateInfo2.birthday);
                } else if (templateInfo1.imageCount != templateInfo2.imageCount) {
                    return templateInfo1.imageCount - templateInfo2.imageCount;
                } else {
                    return typePriority(templateInfo1.resType) - typePriority(templateInfo2.resType);
                }
            }

            int typePriority(String resType) {
                // Downloaded templates come before built-in ones when the sign and the image count
                // are equal.
                return (resType.equals("download") ? 0 : 1);
            }
        });
        return list.toArray(new TemplateInfo[list.size()]);
    }

    public static String getBirthdayString(Context context, String birthdayName) {
        // Matching here ignores case, unlike the sort; any other name, including null, falls
        // through to birthday_all.
        if (CAPRICORN.getName().equalsIgnoreCase(birthdayName)) {
            return context.getString(R.string.birthday_capricorn);
        } else if (AQUARIUS.getName().equalsIgnoreCase(birthdayName)) {
            return context.getString(R.string.birthday_aquarius);
        } else if (PISCES.getName().equalsIgnoreCase(birthdayName)) {
            return context.getString(R.string.birthday_pisces);
        } else if (ARIES.getName().equalsIgnoreCase(birthdayName)) {
            return context.getString(R.string.birthday_aries);
        } else if (TAURUS.getName().equalsIgnoreCase(birthdayName)) {
            return context.getString(R.string.birthday_taurus);
        } else if (GEMINI.getName().equalsIgnoreCase(birthdayName)) {
            return context.getString(R.string.birthday_gemini);
        } else if (CANCER.getName().equalsIgnoreCase(birthdayName)) {
            return context.getString(R.string.birthday_cancer);
        } else if (LEO.getName().equalsIgnoreCase(birthdayName)) {
            return context.getString(R.string.birthday_leo);
        } else if (VIRGO.getName().equalsIgnoreCase(birthdayName)) {
            return context.getString(R.string.birthday_virgo);
        } else if (LIBRA.getName().equalsIgnoreCase(birthdayName)) {
            return context.getString(R.string.birthday_libra);
        } else if (SCORPIO.getName().equalsIgnoreCase(birthdayName)) {
            return context.getString(R.string.birthday_scorpio);
        } else if (SAGITTARIUS.getName().equalsIgnoreCase(birthdayName)) {
            return context.getString(R.string.birthday_sagittarius);
        } else {
            return context.getString(R.string.birthday_all);
        }
    }

    /**
     * Holds a sign's date range as month*100+day values and reports whether a date falls inside
     * it.
     */
    private static abstract class Astrology {

        public final static String BIRTHDAY = "birthday";

        private int startDay;
        private int endDay;

        public Astrology(int startMonth, int startDay, int endMonth, int endDay) {
            this.startDay = mix(startMonth, startDay);
            this.endDay = mix(endMonth, endDay);
        }

        /**
         * Both ends are inclusive, and month runs from 1 to 12.
         */
        public boolean isNow(int month, int day) {
            int nowDay = mix(month, day);
            // When start is below end, the range lies within one year; otherwise it wraps past New
            // Year, as Capricorn does with 1222 to 120, which matches both 1231 and 105.
            if (startDay < endDay) {
                // ex. 3/1 ~ 5/1
                return  (nowDay >= startDay && nowDay <= endDay);
            } else {
                // ex. 12/1 ~ 1/2
                return (nowDay >= startDay || nowDay <= endDay);
            }
        }

        /**
         * Packs a date into one number that compares in calendar order, e.g. 22 December gives
         * 1222 and 20 January gives 120.
         */
        private static int mix(int month, int day) {
            return month * 100 + day;
        }

        public String getName() {
            // The simple class name, e.g. Aries, is the value compared with the birthday field of
            // templates.
            return getClass().getSimpleName();
        }
    }

    private static class Capricorn extends Astrology {
        public Capricorn() {
            // Runs from 22 December to 20 January, wrapping past the year end.
            super(12, 22, 1, 20);
        }
    }

    private static class Aquarius extends Astrology {
        public Aquarius() {
            super(1, 21, 2, 18);
        }
    }

    private static class Pisces extends Astrology {
        public Pisces() {
            super(2, 19, 3, 20);
        }
    }

    private static class Aries extends Astrology {
        public Aries() {
            super(3, 21, 4, 20);
        }
    }

    private static class Taurus extends Astrology {
        public Taurus() {
            super(4, 21, 5, 21);
        }
    }

    private static class Gemini extends Astrology {
        public Gemini() {
            super(5, 22, 6, 21);
        }
    }

    private static class Cancer extends Astrology {
        public Cancer() {
            super(6, 22, 7, 22);
        }
    }

    private static class Leo extends Astrology {
        public Leo() {
            super(7, 23, 8, 22);
        }
    }

    private static class Virgo extends Astrology {
        public Virgo() {
            super(8, 23, 9, 22);
        }
    }

    private static class Libra extends Astrology {
        public Libra() {
            super(9, 23, 10, 23);
        }
    }

    private static class Scorpio extends Astrology {
        public Scorpio() {
            super(10, 24, 11, 22);
        }
    }

    private static class Sagittarius extends Astrology {
        public Sagittarius() {
            super(11, 23, 12, 21);
        }
    }
}
