/*
 * Decides which seasonal festival is current or next for a given month, day and year, and orders
 * festival collage templates so that festival's templates come first. Each Festival subclass gives
 * a start and end month/day. isNow tests a date against that window, and daysUntilRough estimates
 * how far away the start is. The array-building method rotates FESTIVALS to begin at the chosen
 * festival, reads template lists from the app's assets and groups them by that rotation. It caches
 * the result under a key packed from the date and the image count. The cache and the
 * current-festival flag are read and written only while holding sLock.
 */
package com.teltario.collage.template;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teltario.collage.R;
import com.teltario.lib.cv.parse.model.ContentDataItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FestivalTemplatesUtils {

	public static final LunarNewYear LUNAR_NEW_YEAR = new LunarNewYear();
	public static final Valentine VALENTINE = new Valentine();
	public static final Christmas CHRISTMAS = new Christmas();
	public static final MothersDay MOTHERSDAY = new MothersDay();
	public static final Graduation GRADUATION = new Graduation();
	public static final NewYear NEW_YEAR = new NewYear();
	public static final Lantern LANTERN = new Lantern();
	public static final DragonBoat DRAGONBOAT = new DragonBoat();
	public static final ChineseValentine CHINESE_VALENTINE = new ChineseValentine();
	public static final FathersDay FATHERSDAY = new FathersDay();
	public static final MidAutumn MIDAUTUMN = new MidAutumn();
	public static final Halloween HALLOWEEN = new Halloween();
	public static final Thanksgiving THANKSGIVING = new Thanksgiving();

	/**
	 * This order matters: it is the wrap-around order used when rotating festivals and ranking
	 * magazines, and when two festivals are equally near, the loops below break the tie by index.
	 */
	public static final Festival[] FESTIVALS = new Festival[] { NEW_YEAR, LUNAR_NEW_YEAR, VALENTINE, LANTERN, MOTHERSDAY, DRAGONBOAT,
			GRADUATION, FATHERSDAY, CHINESE_VALENTINE, MIDAUTUMN, HALLOWEEN, THANKSGIVING, CHRISTMAS };

	/**
	 * Guards the template cache and sHasFestivalTemplatesNow; anyFestivalNow and the five-argument
	 * build hold it for their whole run.
	 */
	private static final Object sLock = new Object();

	/**
	 * Compares the name case-insensitively with each festival's class simple name. Returns null
	 * for a null argument or for a name that matches none.
	 */
	public static String getFestivalString(Context context, String festivalName) {
		if (context == null || festivalName == null) {
			return null;
		}
		if (LUNAR_NEW_YEAR.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.lunar_new_year);
		} else if (VALENTINE.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.valentine);
		} else if (CHRISTMAS.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.sticker_christmas);
		} else if (MOTHERSDAY.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.mothers_day);
		} else if (GRADUATION.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.graduation);
		} else if (NEW_YEAR.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.new_year);
		} else if (LANTERN.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.lantern_festival);
		} else if (DRAGONBOAT.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.dragon_boat_festival);
		} else if (FATHERSDAY.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.fathers_day);
		} else if (CHINESE_VALENTINE.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.chinese_valentine);
		} else if (MIDAUTUMN.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.mid_autumn_festival);
		} else if (HALLOWEEN.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.halloween);
		} else if (THANKSGIVING.getName().equalsIgnoreCase(festivalName)) {
			return context.getString(R.string.thanksgiving);
		}
		return null;
	}

	/**
	 * Maps a packed date/imgCount key to the ordered template array built for it.
	 */
	private static SparseArray<TemplateInfo[]> sFestivalTemplatesWithCurrentOnTopByImageCount = new SparseArray<TemplateInfo[]>();
	/**
	 * A full scan (imgCount 0 or less) resets this to false, then sets it true once it finds a
	 * template of a festival that is on now.
	 */
	private static boolean sHasFestivalTemplatesNow = false;

	// Packs the date and image count into one int used as the cache key
	private static int getCachedTemplatesKey(int month, int day, int year, int imgCount) {
		// Bit layout: imgCount in bits 0-5, day in bits 6-10, month in bits 11-14, year from bit
		// 15. Keys stay distinct while imgCount is 0 to 63. E.g. month 3, day 10, imgCount 4 packs
		// to (3<<11)|(10<<6)|4 = 6144+640+4 = 6788, plus the shifted year.
		return (year << 15) | (month << 11) | (day << 6) | imgCount;
	}

	private static int getCachedTemplatesKey(int month, int day, int year) {
		return getCachedTemplatesKey(month, day, year, 0);

	}

	public static boolean anyFestivalNow(Context context, int month, int day, int year) {
		synchronized (sLock) {
			// Only the imgCount 0 entry is checked. On a miss, a full build runs and rewrites the
			// flag for this date; on a hit, the flag is returned as the last build left it.
			TemplateInfo[] templatesSortByFestival = sFestivalTemplatesWithCurrentOnTopByImageCount.get(getCachedTemplatesKey(month, day, year));
			if (templatesSortByFestival == null) {
				getFestivalTemplatesWithCurrentOnTop(context, month, day, year);
			}
			return sHasFestivalTemplatesNow;
		}
	}

	/**
	 * Orders the festival magazines from the content server in place: those of the current or
	 * nearest festival first, then the following festivals in FESTIVALS order; magazines of no
	 * known festival keep their order at the end. imgCount is already matched by the caller. A
	 * debugTime other than 0 stands for now.
	 */
	public static void getFestivalTemplatesWithCurrentOnTop(Context context, ArrayList<ContentDataItem> magazines,
			int imgCount, long debugTime) {
		Calendar now = Calendar.getInstance();
		if (debugTime != 0) {
			now.setTimeInMillis(debugTime);
		}
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DATE);
		int year = now.get(Calendar.YEAR);
		int start = 0;
		int minDays = Integer.MAX_VALUE;
		// Walks from the last festival down. Because the comparison is a strict <, ties keep the
		// higher index, so when two festivals are both on now the later one in FESTIVALS leads.
		for (int i = FESTIVALS.length - 1; i >= 0; --i) {
			int days = FESTIVALS[i].isNow(month, day, year) ? 0 : FESTIVALS[i].daysUntilRough(month, day, year);
			if (days < minDays) {
				minDays = days;
				start = i;
			}
		}
		final int first = start;
		// Collections.sort is stable, so magazines of equal rank, including all those of no known
		// festival, keep their relative order.
		Collections.sort(magazines, new Comparator<ContentDataItem>() {
			@Override
			public int compare(ContentDataItem a, ContentDataItem b) {
				return rank(a, first) - rank(b, first);
			}
		});
	}

	/**
	 * Returns how far the item's festival sits after first along FESTIVALS, wrapping round.
	 * Returns FESTIVALS.length for a null item, missing JSON, no festival field or an unmatched
	 * name. E.g. with first = 11, Christmas (index 12) ranks (12-11+13)%13 = 1 and NewYear (index
	 * 0) ranks (0-11+13)%13 = 2.
	 */
	private static int rank(ContentDataItem item, int first) {
		JsonObject json = item == null ? null : item.getJSON();
		JsonElement festival = json == null ? null : json.get("festival");
		if (festival != null) {
			for (int i = 0; i < FESTIVALS.length; i++) {
				if (FESTIVALS[i].getName().equalsIgnoreCase(festival.getAsString())) {
					return (i - first + FESTIVALS.length) % FESTIVALS.length;
				}
			}
		}
		return FESTIVALS.length;
	}

	public static TemplateInfo[] getFestivalTemplatesWithCurrentOnTop(Context context) {
		Calendar now = Calendar.getInstance();

		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DATE);
		int year = now.get(Calendar.YEAR);

		return getFestivalTemplatesWithCurrentOnTop(context, month, day, year, 0);
	}

	public static TemplateInfo[] getFestivalTemplatesWithCurrentOnTop(Context context, int imgCount) {
		Calendar now = Calendar.getInstance();

		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DATE);
		int year = now.get(Calendar.YEAR);

		return getFestivalTemplatesWithCurrentOnTop(context, month, day, year, imgCount);
	}

	public static TemplateInfo[] getFestivalTemplatesWithCurrentOnTop(Context context, int month, int day, int year) {
		return getFestivalTemplatesWithCurrentOnTop(context, month, day, year, 0);
	}

	public static TemplateInfo[] getFestivalTemplatesWithCurrentOnTop(Context context, int month, int day, int year, int imgCount) {
		synchronized (sLock) {
			TemplateInfo[] templatesSortByFestival = sFestivalTemplatesWithCurrentOnTopByImageCount.get(getCachedTemplatesKey(month, day, year,
					imgCount));
			// The cached array itself is returned, so every caller using the same key shares one
			// instance.
			if (templatesSortByFestival != null) {
				return templatesSortByFestival;
			}
			int festivalIndex = 0;
			int minDays = Integer.MAX_VALUE;
			Festival[] sortedFestivals = new Festival[FESTIVALS.length];
			boolean nowFestivalFound = false;
			// A festival that is on now takes the index outright; otherwise the nearest by
			// daysUntilRough wins, with ties keeping the higher index. After a current festival is
			// found, the first festival that is not current ends the scan. festivalIndex therefore
			// ends on the lowest index of that unbroken run of current festivals.
			for (int i = FESTIVALS.length - 1; i >= 0; --i) {
				if (FESTIVALS[i].isNow(month, day, year)) {
					festivalIndex = i;
					minDays = 0;
					nowFestivalFound = true;
				} else if (!nowFestivalFound) {
					int days = FESTIVALS[i].daysUntilRough(month, day, year);
					if (days < minDays) {
						minDays = days;
						festivalIndex = i;
					}
				} else {
					break;
				}
			}
			// Fills the rotation from festivalIndex, wrapping with the modulo. A festival reached
			// later in the rotation that is also on now moves to slot 0, shifting the filled slots
			// right by one. E.g. when Christmas (12) and NewYear (0) are both on, the scan stops
			// at 12, so the rotation starts with Christmas and NewYear is then moved ahead of it.
			for (int i = 0; i < sortedFestivals.length; ++i) {
				if (festivalIndex >= FESTIVALS.length) {
					festivalIndex %= FESTIVALS.length;
				}
				if (i > 0 && FESTIVALS[festivalIndex].isNow(month, day, year)) {
					for (int j = i - 1; j >= 0; --j) {
						sortedFestivals[j + 1] = sortedFestivals[j];
					}
					sortedFestivals[0] = FESTIVALS[festivalIndex];
				} else {
					sortedFestivals[i] = FESTIVALS[festivalIndex];
				}
				++festivalIndex;
			}

			ArrayList<TemplateInfo> temp = new ArrayList<TemplateInfo>();

			AssetManager am = context.getAssets();
			int[] whichFestivalCount = new int[sortedFestivals.length];
			for (int i = 0; i < sortedFestivals.length; ++i) {
				whichFestivalCount[i] = 0;
			}
			try {
				// imgCount 0 or less reads every Magazine asset folder named templates_…pics and
				// takes imageCount from each entry. A positive count reads only
				// templates_<imgCount>pics, and that loop never touches the flag.
				if (imgCount <= 0) {
					sHasFestivalTemplatesNow = false;
					String[] assetDirs = am.list("Magazine");
					for (int i = 0; i < assetDirs.length; ++i) {
						if (assetDirs[i].startsWith("templates_") && assetDirs[i].endsWith("pics")) {
							JSONArray templateJSONArray = TemplateJSONParser.readAssetFile(am, "Magazine/" + assetDirs[i] + "/"
									+ "templates");

							int len = templateJSONArray.length();
							for (int j = 0; j < len; ++j) {
								JSONObject object = templateJSONArray.getJSONObject(j);
								String festivalName = object.getString("festival");
								// Entries with an empty festival are skipped. The name must equal
								// a festival class simple name exactly, case included, or the
								// entry is dropped.
								if (festivalName != null && festivalName.length() > 0) {
									TemplateInfo info = new TemplateInfo(object.getInt("id"), "", festivalName, object
											.getInt("imageCount"), "asset", object.getString("thumbnail"),
											true);
									for (int k = 0; k < sortedFestivals.length; ++k) {
										if (sortedFestivals[k].getName().equals(festivalName)) {
											++whichFestivalCount[k];
											temp.add(info);
											if (!sHasFestivalTemplatesNow) {
												if (sortedFestivals[k].isNow(month, day, year)) {
													sHasFestivalTemplatesNow = true;
												}
											}
											break;
										}
									}
								}
							}
						}
					}
				} else {
					JSONArray templateJSONArray = TemplateJSONParser.readAssetFile(am, "Magazine/templates_" + imgCount + "pics/"
							+ "templates");
					int len = templateJSONArray.length();
					for (int j = 0; j < len; ++j) {
						JSONObject object = templateJSONArray.getJSONObject(j);
						String festivalName = object.getString("festival");
						if (festivalName != null && festivalName.length() > 0) {
							TemplateInfo info = new TemplateInfo(object.getInt("id"), "", festivalName, imgCount, "asset", object
									.getString("thumbnail"), true);
							for (int k = 0; k < sortedFestivals.length; ++k) {
								if (sortedFestivals[k].getName().equals(festivalName)) {
									++whichFestivalCount[k];
									temp.add(info);
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any asset or JSON failure is logged and the build goes on with the templates
				// collected so far; that partial result is cached like a complete one.
				Log.d("TEST", e.toString(), e);
			}

			templatesSortByFestival = new TemplateInfo[temp.size()];
			int[] whichFestivalStart = new int[sortedFestivals.length];
			whichFestivalStart[0] = 0;
			// Also covers the positive-imgCount path; only the front festival is checked here.
			if (sortedFestivals[0].isNow(month, day, year) && whichFestivalCount[0] > 0) {
				sHasFestivalTemplatesNow = true;
			}
			// Prefix sums turn per-festival counts into bucket start offsets; the array is
			// zero-filled, so += acts as =. E.g. counts 2, 0, 3 give starts 0, 2, 2.
			for (int i = 1; i < sortedFestivals.length; ++i) {
				whichFestivalStart[i] += whichFestivalStart[i - 1] + whichFestivalCount[i - 1];
			}

			// Each template goes into its festival's bucket, which then advances, so order within
			// a festival follows the asset read order.
			for (TemplateInfo info : temp) {
				for (int i = 0; i < sortedFestivals.length; ++i) {
					if (sortedFestivals[i].getName().equals(info.festivalName)) {
						templatesSortByFestival[whichFestivalStart[i]++] = info;
						break;
					}
				}
			}
			// Once more than 20 keys are held, every cached entry is dropped before this one is
			// added.
			if (sFestivalTemplatesWithCurrentOnTopByImageCount.size() > 20) {
				sFestivalTemplatesWithCurrentOnTopByImageCount.clear();
			}
			sFestivalTemplatesWithCurrentOnTopByImageCount.put(getCachedTemplatesKey(month, day, year, imgCount), templatesSortByFestival);
			return templatesSortByFestival;
		}
	}

	/**
	 * The window runs from month 11 day 26 up to, but not including, month 1 day 1. It crosses the
	 * year end and covers the rest of November and all of December.
	 */
	public static final class Christmas extends Festival {

		public int getStartMonth() {
			return 11;
		}

		public int getStartDay() {
			return 26;
		}

		public int getEndMonth() {
			return 1;
		}

		public int getEndDay() {
			return 1;
		}

	}

	public static final class Valentine extends Festival {

		public int getStartMonth() {
			return 2;
		}

		public int getStartDay() {
			return 7;
		}

		public int getEndMonth() {
			return 2;
		}

		public int getEndDay() {
			return 21;
		}

	}

	public static final class LunarNewYear extends Festival {

		public int getStartMonth() {
			return 1;
		}

		public int getStartDay() {
			return 8;
		}

		public int getEndMonth() {
			return 2;
		}

		public int getEndDay() {
			return 21;
		}
	}

	public static final class NewYear extends Festival {

		public int getStartMonth() {
			return 12;
		}

		public int getStartDay() {
			return 26;
		}

		public int getEndMonth() {
			return 1;
		}

		public int getEndDay() {
			return 8;
		}

	}

	public static final class Lantern extends Festival {

		public int getStartMonth() {
			return 2;
		}

		public int getStartDay() {
			return 15;
		}

		public int getEndMonth() {
			return 3;
		}

		public int getEndDay() {
			return 1;
		}
	}

	public static final class MothersDay extends Festival {

		@Override
		public int getStartDay() {
			return 15;
		}

		@Override
		public int getEndDay() {
			return 18;
		}

		@Override
		public int getStartMonth() {
			return 4;
		}

		@Override
		public int getEndMonth() {
			return 5;
		}

		/**
		 * Replaces the month/day window with a weekday rule. It works out the second Sunday of May
		 * from the weekday of May 1 in the given year. It is then true in May up to a week after
		 * that Sunday and in April on days numbered above it. E.g. if May 1 is a Wednesday, the
		 * Sunday is 12: true for May 1-19 and April 13-30. The start getters still feed
		 * daysUntilRough.
		 */
		@Override
		public boolean isNow(int month, int day, int year) {
			Calendar cal = Calendar.getInstance();
			cal.set(year, Calendar.MAY, 1);
			int day_week = cal.get(Calendar.DAY_OF_WEEK);
			// Date of the second Sunday of May
			int day_mothersday = 8;
			switch (day_week) {
			case Calendar.MONDAY:
				day_mothersday = 14;
				break;
			case Calendar.TUESDAY:
				day_mothersday = 13;
				break;
			case Calendar.WEDNESDAY:
				day_mothersday = 12;
				break;
			case Calendar.THURSDAY:
				day_mothersday = 11;
				break;
			case Calendar.FRIDAY:
				day_mothersday = 10;
				break;
			case Calendar.SATURDAY:
				day_mothersday = 9;
				break;
			}
			return (month == 5 && day <= day_mothersday + 7) || (month == 4 && day > day_mothersday);
		}
	}

	public static final class Graduation extends Festival {

		@Override
		public int getStartDay() {
			return 1;
		}

		@Override
		public int getEndDay() {
			return 1;
		}

		@Override
		public int getStartMonth() {
			return 6;
		}

		@Override
		public int getEndMonth() {
			return 8;
		}

	}

	public static final class DragonBoat extends Festival {

		@Override
		public int getStartDay() {
			return 18;
		}

		@Override
		public int getEndDay() {
			return 25;
		}

		@Override
		public int getStartMonth() {
			return 5;
		}

		@Override
		public int getEndMonth() {
			return 6;
		}
	}

	public static final class ChineseValentine extends Festival {

		@Override
		public int getStartDay() {
			return 9;
		}

		@Override
		public int getEndDay() {
			return 1;
		}

		@Override
		public int getStartMonth() {
			return 8;
		}

		@Override
		public int getEndMonth() {
			return 9;
		}
	}

	public static final class FathersDay extends Festival {

		@Override
		public int getStartDay() {
			return 9;
		}

		@Override
		public int getEndDay() {
			return 15;
		}

		@Override
		public int getStartMonth() {
			return 7;
		}

		@Override
		public int getEndMonth() {
			return 8;
		}
	}

	public static final class MidAutumn extends Festival {

		@Override
		public int getStartDay() {
			return 1;
		}

		@Override
		public int getEndDay() {
			return 1;
		}

		@Override
		public int getStartMonth() {
			return 9;
		}

		@Override
		public int getEndMonth() {
			return 10;
		}
	}

	public static final class Halloween extends Festival {

		@Override
		public int getStartDay() {
			return 1;
		}

		@Override
		public int getEndDay() {
			return 7;
		}

		@Override
		public int getStartMonth() {
			return 10;
		}

		@Override
		public int getEndMonth() {
			return 11;
		}
	}

	public static final class Thanksgiving extends Festival {

		@Override
		public int getStartDay() {
			return 1;
		}

		@Override
		public int getEndDay() {
			return 1;
		}

		@Override
		public int getStartMonth() {
			return 11;
		}

		@Override
		public int getEndMonth() {
			return 12;
		}
	}

	public static abstract class Festival {

		public abstract int getStartDay();

		public abstract int getEndDay();

		public abstract int getStartMonth();

		public abstract int getEndMonth();

		/**
		 * Treats every month as 30 days and measures forward to the next start, so a start month
		 * at or before the current month lands in the following year. E.g. Valentine (start 2/7)
		 * on month 3 day 10: (2+12-3)*30 + 7 - 10 = 327; on month 1 day 20: (2+12-13)*30 + 7 - 20
		 * = 17.
		 */
		public int daysUntilRough(int month, int day, int year) {
			if (isNow(month, day, year)) {
				return 0;
			} else {
				int startMonth = getStartMonth();
				return getStartDay() - day + (startMonth + 12 - (month > startMonth ? month : month + 12)) * 30;
			}
		}

		/**
		 * The start day counts as inside the window and the end day does not. If the window
		 * crosses the year end (start month above end month), the end month and any current month
		 * up to it gain 12. E.g. NewYear runs from month 12 day 26 to month 1 day 8; on month 1
		 * day 5, month becomes 13, equals endMonth 13, and 5 < 8 gives true.
		 */
		public boolean isNow(int month, int day, int year) {
			int startMonth = getStartMonth();
			int endMonth = getEndMonth();
			if (startMonth > endMonth) {
				if (month <= endMonth) {
					month += 12;
				}
				endMonth += 12;
			}
			boolean result = false;
			if (month == startMonth) {
				if (startMonth == endMonth) {
					if (day >= getStartDay() && day < getEndDay()) {
						result = true;
					}
				} else if (day >= getStartDay()) {
					result = true;
				}
			} else if (month == endMonth) {
				if (day < getEndDay()) {
					result = true;
				}
			} else if (month > startMonth && month < endMonth) {
				result = true;
			}
			return result;
		}

		/**
		 * The JSON festival values are matched against this name, so renaming a subclass changes
		 * which templates it claims.
		 */
		public String getName() {
			return this.getClass().getSimpleName();
		}

	}
}
