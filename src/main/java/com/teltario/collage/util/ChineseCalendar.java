package com.teltario.collage.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Solar (Gregorian) and lunar dates, as "year-month-day" strings with months from 1. The lunar
 * year is counted like the solar one (the lunar year that starts in solar 2026 is 2026). The
 * conversion is the platform's Chinese calendar.
 */
public class ChineseCalendar {
    /** Years of the Chinese calendar's own era before the common era's year 0. */
    private static final int EPOCH_OFFSET = 2637;
    private static final TimeZone ZONE = TimeZone.getTimeZone("GMT+8");

    public static String sCalendarSolarToLundar(int year, int month, int day) {
        GregorianCalendar solar = new GregorianCalendar(ZONE);
        solar.clear();
        solar.set(year, month - 1, day, 12, 0);
        android.icu.util.ChineseCalendar lunar = new android.icu.util.ChineseCalendar(
                android.icu.util.TimeZone.getTimeZone("GMT+8"));
        lunar.setTimeInMillis(solar.getTimeInMillis());
        return (lunar.get(android.icu.util.ChineseCalendar.EXTENDED_YEAR) - EPOCH_OFFSET) + "-"
                + (lunar.get(android.icu.util.ChineseCalendar.MONTH) + 1) + "-"
                + lunar.get(android.icu.util.ChineseCalendar.DAY_OF_MONTH);
    }

    public static String sCalendarLundarToSolar(int year, int month, int day) {
        android.icu.util.ChineseCalendar lunar = new android.icu.util.ChineseCalendar(
                android.icu.util.TimeZone.getTimeZone("GMT+8"));
        lunar.clear();
        lunar.set(android.icu.util.ChineseCalendar.EXTENDED_YEAR, year + EPOCH_OFFSET);
        lunar.set(android.icu.util.ChineseCalendar.MONTH, month - 1);
        lunar.set(android.icu.util.ChineseCalendar.IS_LEAP_MONTH, 0);
        lunar.set(android.icu.util.ChineseCalendar.DAY_OF_MONTH, day);
        lunar.set(android.icu.util.ChineseCalendar.HOUR_OF_DAY, 12);
        GregorianCalendar solar = new GregorianCalendar(ZONE);
        solar.setTimeInMillis(lunar.getTimeInMillis());
        return solar.get(Calendar.YEAR) + "-" + (solar.get(Calendar.MONTH) + 1) + "-"
                + solar.get(Calendar.DAY_OF_MONTH);
    }

    /** Days in the solar month (1-12) of the year. */
    public static int iGetSYearMonthDays(int year, int month) {
        GregorianCalendar solar = new GregorianCalendar(year, month - 1, 1);
        return solar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
