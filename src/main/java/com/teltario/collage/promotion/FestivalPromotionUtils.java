/*
 * Works out, for each promoted festival, a month/day window and whether the device locale
 * qualifies, then answers whether a given date falls inside that window. Festival holds the shared
 * range test in isNow, and each subclass supplies only the bounds and an area check. Some windows
 * are fixed dates, some are derived from the current year's weekdays through Calendar, and the
 * lunar new year is mapped through ChineseCalendar's lunar-to-solar conversion. Each subclass
 * returns one of the INDEX_ constants, so callers can tell festivals apart without comparing
 * classes. Months passed to and returned from the window methods are 1-based (January is 1),
 * unlike Calendar.MONTH.
 */
package com.teltario.collage.promotion;

import android.util.Log;

import com.teltario.collage.util.ChineseCalendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FestivalPromotionUtils{
	private static final String TAG = FestivalPromotionUtils.class.getSimpleName();
	/**
	 * Identifiers returned by getFestivalIndex, numbered 0 to 10 in the order the festival windows
	 * fall in the year; each subclass below returns a different one.
	 */
	public static final int INDEX_LUNDAR_NEWYEAR= 0;
	public static final int INDEX_VALENTINE = 1;
	public static final int INDEX_COLOR = 2;
	public static final int INDEX_EASTER = 3;
	public static final int INDEX_DOG = 4;
	public static final int INDEX_MOTHER = 5;
	public static final int INDEX_CAT = 6;
	public static final int INDEX_FATHER = 7;
	public static final int INDEX_HALLOWEEN = 8;
	public static final int INDEX_THANKSGIVING = 9;
	public static final int INDEX_CHRISTMAS = 10;

	/**
	 * Converts today's solar date on the default calendar to a lunar date string and returns the
	 * part before the first dash as an int; Calendar.MONTH is 0-based, hence the +1. If that first
	 * field is not numeric, Integer.valueOf throws NumberFormatException.
	 */
	public static int getLundarYear(){
		Calendar cal=Calendar.getInstance();
		int solarYear = cal.get(Calendar.YEAR);
		int solarMonth = cal.get(Calendar.MONTH) + 1;
		int solarDay = cal.get(Calendar.DAY_OF_MONTH);
		String lundar = ChineseCalendar.sCalendarSolarToLundar(solarYear, solarMonth, solarDay);
		String[] lundarYear = lundar.split("-");
		Log.d(TAG, "lundar = " + lundar + ", lundarYear = " + lundarYear[0]);
		
		return Integer.valueOf(lundarYear[0]);
	}
	/**
	 * Same conversion as the no-argument form, but for the instant currentTime (epoch
	 * milliseconds) read in the default time zone; the LunarNewYear constructors pass it a time
	 * shifted back one day.
	 */
	public static int getLundarYear(long currentTime){
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(currentTime);
		int solarYear = cal.get(Calendar.YEAR);
		int solarMonth = cal.get(Calendar.MONTH) + 1;
		int solarDay = cal.get(Calendar.DAY_OF_MONTH);
		String lundar = ChineseCalendar.sCalendarSolarToLundar(solarYear, solarMonth, solarDay);
		String[] lundarYear = lundar.split("-");
		Log.d(TAG, "lundar = " + lundar + ", lundarYear = " + lundarYear[0]);
		
		return Integer.valueOf(lundarYear[0]);
	}

	/**
	 * Base of all festival windows: subclasses give the start and end month/day and a locale test,
	 * and isNow combines them.
	 */
	public static abstract class Festival{
		public abstract int getStartMonth();
		
		public abstract int getStartDay();
		
		public abstract int getEndMonth();
		
		public abstract int getEndDay();
		
		public abstract boolean isSuitableArea();
		
		public abstract int getFestivalIndex();
		
		/**
		 * Returns true only when isSuitableArea passes and the given 1-based month and day lie
		 * inside the inclusive window from start to end.
		 */
		public boolean isNow(int currentMonth, int currentDay, int currentYear){
			boolean isNow = true;
			if(isSuitableArea()){
				int startMonth = getStartMonth();
				int endMonth = getEndMonth();
				// a range crossing the new year is shifted past December
				if(startMonth > endMonth){
					// Worked example: a window of 12/22 to 1/2 with today 1/1 becomes currentMonth
					// 13 and endMonth 13, so the end-month branch checks day 1 against end day 2
					// and returns true.
					if(currentMonth <= endMonth){
						currentMonth += 12;
					}
					endMonth += 12;
				}
				// In the start month, a same-month window needs the day between start and end day;
				// a longer window only needs the day to be on or after the start day.
				if(currentMonth == startMonth){
					if(startMonth == endMonth){
						if(currentDay < getStartDay() || currentDay > getEndDay()){
							isNow = false;
						}
					}else if(currentDay < getStartDay()){
						isNow = false;
					}
				}else if(currentMonth == endMonth){
					if(currentDay > getEndDay()){
						isNow = false;
					}
				}else if(currentMonth <= startMonth || currentMonth >= endMonth){
					isNow = false;
				}
			}else{
				isNow = false;
			}
			
			return isNow;
		}
		
		/**
		 * Returns the runtime subclass's simple name, e.g. "Valentine" or "FathersDay", so the
		 * result changes if a class is renamed.
		 */
		public String getName(){
			return this.getClass().getSimpleName();
		}
	}
	
	/**
	 * Window from three days before the first day of the lunar year up to that day, only for
	 * Chinese-language locales; it is computed once, in the constructor.
	 */
	public static class LunarNewYear extends Festival{
		/**
		 * Solar year, month and day of the targeted lunar new year; mMonth and mDay are the window
		 * end, and mYear is used only to size the previous month.
		 */
		private int mYear;
		private int mMonth;
		private int mStartMonth;
		private int mDay;
		private int mStartDay;
		public LunarNewYear(){
			// The lunar year of the previous day plus one, so the window targets the first day of
			// the coming lunar year, or of the one that begins today.
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			int nextYear = getLundarYear(yesterday.getTimeInMillis()) + 1;
			// Lunar date 1/1 of the target year comes back as a dash-separated string whose first
			// three fields are read as solar year, month and day.
			String solar = ChineseCalendar.sCalendarLundarToSolar(nextYear, 1, 1);
			String[] solars = solar.split("-");
			mYear = Integer.valueOf(solars[0]);
			mMonth = Integer.valueOf(solars[1]);
			mDay = Integer.valueOf(solars[2]);
			// When the new year falls on the 4th or later, the window stays in that month;
			// otherwise it reaches back into the previous month, e.g. a new year on the 2nd, after
			// a month for which iGetSYearMonthDays gives 31, starts on 31 - 1 = 30.
			if(mDay > 3){
				mStartMonth = mMonth;
				mStartDay = mDay - 3;
			}else{
				mStartMonth = mMonth - 1;
				mStartDay = ChineseCalendar.iGetSYearMonthDays(mYear, mStartMonth) - (3 - mDay);
			}
			
		}
		/**
		 * Same computation as the no-argument constructor, with currentTime (epoch milliseconds)
		 * standing in for now, so the window can be computed for any chosen instant.
		 */
		public LunarNewYear(long currentTime){
			Calendar yesterday = Calendar.getInstance();
			yesterday.setTimeInMillis(currentTime);
			yesterday.add(Calendar.DAY_OF_MONTH, -1);
			int nextYear = getLundarYear(yesterday.getTimeInMillis()) + 1;
			String solar = ChineseCalendar.sCalendarLundarToSolar(nextYear, 1, 1);
			String[] solars = solar.split("-");
			mYear = Integer.valueOf(solars[0]);
			mMonth = Integer.valueOf(solars[1]);
			mDay = Integer.valueOf(solars[2]);
			if(mDay > 3){
				mStartMonth = mMonth;
				mStartDay = mDay - 3;
			}else{
				mStartMonth = mMonth - 1;
				mStartDay = ChineseCalendar.iGetSYearMonthDays(mYear, mStartMonth) - (3 - mDay);
			}
			
		}
		@Override
		public int getStartMonth(){
			return mStartMonth;
		}
		@Override
		public int getStartDay(){
			return mStartDay;
		}
		@Override
		public int getEndMonth(){
			return mMonth;
		}
		@Override
		public int getEndDay(){
			return mDay;
		}
		@Override
		public boolean isSuitableArea(){
			Locale locale = Locale.getDefault();
			return locale.getLanguage().equals("zh");
		}
		@Override
		public int getFestivalIndex(){
			return INDEX_LUNDAR_NEWYEAR;
		}
	}
	/*
	 	情人节：
		发行时间：2月11日至2月14日
		范围：全球
	 */
	public static class Valentine extends Festival{

		@Override
		public int getStartMonth() {
			return 2;
		}

		@Override
		public int getStartDay() {
			return 11;
		}

		@Override
		public int getEndMonth() {
			return 2;
		}

		@Override
		public int getEndDay() {
			return 14;
		}

		@Override
		public boolean isSuitableArea() {
			return true;
		}
		@Override
		public int getFestivalIndex(){
			return INDEX_VALENTINE;
		}
	}
	/*
	 	印度颜色节：
		发行时间：3月20日至3月23日
		范围：印度
	 */
	public static class Color extends Festival{
		/**
		 * Entries in Locale.toString form (language_COUNTRY); the whole default locale string must
		 * equal one of them ignoring case, so a bare language such as hi, or a locale carrying a
		 * script or variant, does not match.
		 */
		List<String> countries = new ArrayList<String>(Arrays.asList("en_IN","hi_IN"));

		@Override
		public int getStartMonth() {
			return 3;
		}

		@Override
		public int getStartDay() {
			return 20;
		}

		@Override
		public int getEndMonth() {
			return 3;
		}

		@Override
		public int getEndDay() {
			return 23;
		}

		@Override
		public boolean isSuitableArea() {
			Locale locale = Locale.getDefault();
			for(String country : countries){
				if(locale.toString().equalsIgnoreCase(country)){
					return true;
				}
			}
			return false;
		}
		@Override
		public int getFestivalIndex(){
			return INDEX_COLOR;
		}
		
	}
	/*
		复活节：
		发行时间：3月24日至3月27日
		范围：美国、英国、巴西、意大利
	 */
	public static class Easter extends Festival{
		/**
		 * Lowercase entries still match because isSuitableArea compares with equalsIgnoreCase,
		 * e.g. the default locale en_US against en_us.
		 */
		List<String> countries = new ArrayList<String>(Arrays.asList("en_us","en_gb","pt_br","it_it"));
		@Override
		public int getStartMonth() {
			return 3;
		}

		@Override
		public int getStartDay() {
			return 24;
		}

		@Override
		public int getEndMonth() {
			return 3;
		}

		@Override
		public int getEndDay() {
			return 27;
		}

		@Override
		public boolean isSuitableArea() {
			Locale locale = Locale.getDefault();
			for(String country : countries){
				if(locale.toString().equalsIgnoreCase(country)){
					return true;
				}
			}
			return false;
		}
		@Override
		public int getFestivalIndex(){
			return INDEX_EASTER;
		}
	}
	/*
	   	狗狗节:
		发行时间：4月30日或之前的最后一个周日起，共四天
		范围：全球
	 */
	public static class DogDay extends Festival{
		private int mDay;
		private int mStartDay;
		/**
		 * Computes the window once, from the year current at construction time; Calendar months
		 * are 0-based, so 3 is April.
		 */
		public DogDay(){
			Calendar cal=Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = 3;//april
			int day = 30;
			cal.set(year, month, day);
			int week = cal.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this steps back to the
			// Sunday on or before April 30: with April 30 a Wednesday (4) the start is 30 + 1 - 4
			// = 27 and the end 27 + 3 = 30.
			mStartDay = day + 1 - week;
			mDay = mStartDay + 3;
		}
		
		@Override
		public int getStartMonth() {
			return 4;
		}

		@Override
		public int getStartDay() {
			return mStartDay;
		}

		@Override
		public int getEndMonth() {
			return 4;
		}

		@Override
		public int getEndDay() {
			return mDay;
		}

		@Override
		public boolean isSuitableArea() {
			return true;
		}
		@Override
		public int getFestivalIndex(){
			return INDEX_DOG;
		}
	}
	/*
		母亲节：
		发行时间：5月的第二个周日前三天至当天
		范围：全球
	 */
	public static class MotherDay extends Festival{
		private int mDay;
		private int mStartDay;
		public MotherDay(){
			Calendar cal=Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = 4;//may
			int day = 1;
			cal.set(year, month, day);
			int week = cal.get(Calendar.DAY_OF_WEEK);
			// (8 - week) % 7 is the number of days from May 1 to the first Sunday, so adding 8
			// gives the second Sunday: May 1 on a Tuesday (3) gives 5 + 8 = 13, and on a Sunday
			// (1) gives 0 + 8 = 8.
			mDay = (8 - week)%7 + 8;
			mStartDay = mDay - 3;
		}
		@Override
		public int getStartMonth() {
			return 5;
		}

		@Override
		public int getStartDay() {
			return mStartDay;
		}

		@Override
		public int getEndMonth() {
			return 5;
		}

		@Override
		public int getEndDay() {
			return mDay;
		}

		@Override
		public boolean isSuitableArea() {
			return true;
		}
		@Override
		public int getFestivalIndex(){
			return INDEX_MOTHER;
		}
	}
	
	/*
	  	猫猫日：
		发行时间：6月1日至6月4日
		范围：全球
	 */
	public static class CatDay extends Festival{

		@Override
		public int getStartMonth() {
			return 6;
		}

		@Override
		public int getStartDay() {
			return 1;
		}

		@Override
		public int getEndMonth() {
			return 6;
		}

		@Override
		public int getEndDay() {
			return 4;
		}

		@Override
		public boolean isSuitableArea() {
			return true;
		}
		@Override
		public int getFestivalIndex(){
			return INDEX_CAT;
		}
	}
	/*
	 	父亲节：
		发行时间：6月的第三个周日前三天至当天
		范围：全球
	 */
	public static final class FathersDay extends Festival{
		/**
		 * Set only as a side effect of getStartDay, so getEndDay returns 0 until getStartDay has
		 * run; isNow evaluates getStartDay first whenever it reaches getEndDay for this same-month
		 * window.
		 */
		private int endDay;
		@Override
		public int getStartMonth() {
			return 6;
		}

		/**
		 * Recomputes on every call from the current year: June 1's weekday gives the offset to the
		 * first Sunday, and + 15 lands on the third Sunday, e.g. June 1 a Saturday (7) gives 1 +
		 * 15 = 16 and a start of 13.
		 */
		@Override
		public int getStartDay() {
			Calendar cal=Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = 5;//june
			int day = 1;
			cal.set(year, month, day);
			int week = cal.get(Calendar.DAY_OF_WEEK);
			endDay = (8 - week)%7 + 15;
			return endDay - 3;
		}

		@Override
		public int getEndMonth() {
			return 6;
		}

		@Override
		public int getEndDay() {
			return endDay;
		}

		@Override
		public boolean isSuitableArea() {
			return true;
		}
		@Override
		public int getFestivalIndex(){
			return INDEX_FATHER;
		}
	}
	/*
	 	万圣节：
		发生时间：10月28日至10月31日
		范围：全球
	 */
	public static class Halloween extends Festival{

		@Override
		public int getStartMonth() {
			return 10;
		}

		@Override
		public int getStartDay() {
			return 28;
		}

		@Override
		public int getEndMonth() {
			return 10;
		}

		@Override
		public int getEndDay() {
			return 31;
		}

		@Override
		public boolean isSuitableArea() {
			return true;
		}
		@Override
		public int getFestivalIndex(){
			return INDEX_HALLOWEEN;
		}
	}
	/*
	  	感恩节：
		发行时间：11月的第四个周四前三天至当天
		范围：全球
	 */
	public static class ThanksGiving extends Festival{
		/**
		 * Like FathersDay, filled in only by getStartDay, so getStartDay must run before
		 * getEndDay.
		 */
		private int endDay;
		public ThanksGiving(){
		}
		@Override
		public int getStartMonth() {
			return 11;
		}

		@Override
		public int getStartDay() {
			Calendar cal=Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = 10;//nov
			int day = 1;
			cal.set(year, month, day);
			int week = cal.get(Calendar.DAY_OF_WEEK);
			// (26 - week) % 7 is the offset from Nov 1 to the first Thursday (DAY_OF_WEEK 5),
			// since 26 - week is 12 - week plus 14; adding 22 reaches the fourth Thursday, e.g.
			// Nov 1 a Sunday (1) gives 25 % 7 = 4, end day 26 and start 23.
			endDay = (26 - week)%7 + 22;
			return endDay - 3;
		}

		@Override
		public int getEndMonth() {
			return 11;
		}

		@Override
		public int getEndDay() {
			return endDay;
		}

		@Override
		public boolean isSuitableArea() {
			return true;
		}
		@Override
		public int getFestivalIndex(){
			return INDEX_THANKSGIVING;
		}
	}
	/*
		圣诞节：
		发行时间：12月22日至12月25日
		范围：全球
	 */
	public static class Christmas extends Festival{

		/**
		 * Start and end month are both 12, so isNow never takes its year-wrap path for this
		 * window.
		 */
		@Override
		public int getStartMonth() {
			return 12;
		}

		@Override
		public int getStartDay() {
			return 22;
		}

		@Override
		public int getEndMonth() {
			return 12;
		}

		@Override
		public int getEndDay() {
			return 25;
		}

		@Override
		public boolean isSuitableArea() {
			return true;
		}
		@Override
		public int getFestivalIndex(){
			return INDEX_CHRISTMAS;
		}
	}
}
