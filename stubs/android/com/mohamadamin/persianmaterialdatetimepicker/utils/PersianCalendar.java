// Stand-in for the Persian material date-time picker library (com.mohamadamin.persianmaterialdatetimepicker): its PersianCalendar.
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A GregorianCalendar that also reads and sets the same day in the Persian (solar hijri)
 * calendar. Persian months are 0-based here, like Calendar.MONTH.
 */
public class PersianCalendar extends GregorianCalendar {

    private static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    // indexed by DAY_OF_WEEK - 1 (SUNDAY = 1)
    private static final String[] WEEKDAY_NAMES = {"یکشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"};
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    // 1 Farvardin 1403 fell on 20 March 2024.
    private static final int ANCHOR_YEAR = 1403;
    private static final long ANCHOR_DAY = epochDay(2024, 2, 20);

    public PersianCalendar() {
        super();
    }

    public int getPersianYear() {
        return fromEpochDay(epochDay(get(YEAR), get(MONTH), get(DAY_OF_MONTH)))[0];
    }

    /** 0-based: Farvardin is 0. */
    public int getPersianMonth() {
        return fromEpochDay(epochDay(get(YEAR), get(MONTH), get(DAY_OF_MONTH)))[1];
    }

    public int getPersianDay() {
        return fromEpochDay(epochDay(get(YEAR), get(MONTH), get(DAY_OF_MONTH)))[2];
    }

    public String getPersianMonthName() {
        return MONTH_NAMES[getPersianMonth()];
    }

    public String getPersianWeekDayName() {
        return WEEKDAY_NAMES[get(DAY_OF_WEEK) - 1];
    }

    /** Moves to the given Persian day (month 0-based), keeping the time of day. */
    public void setPersianDate(int year, int month, int day) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(toEpochDay(year, month, day) * DAY_MILLIS);
        set(utc.get(YEAR), utc.get(MONTH), utc.get(DAY_OF_MONTH));
    }

    /** Adds days (field DAY_OF_MONTH), which are the same in both calendars. */
    public void addPersianDate(int field, int amount) {
        add(field, amount);
    }

    /** Leap years of the 33-year arithmetic rule, exact for the years this app meets. */
    private static boolean isLeap(int year) {
        return Math.floorMod(25 * year + 11, 33) < 8;
    }

    private static int yearLength(int year) {
        return isLeap(year) ? 366 : 365;
    }

    private static long epochDay(int year, int month, int day) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, month, day);
        return Math.floorDiv(utc.getTimeInMillis(), DAY_MILLIS);
    }

    private static long toEpochDay(int year, int month, int day) {
        long days = ANCHOR_DAY;
        for (int y = ANCHOR_YEAR; y < year; y++) days += yearLength(y);
        for (int y = year; y < ANCHOR_YEAR; y++) days -= yearLength(y);
        // the first six months have 31 days, the next five 30, the last 29 (30 in leap years)
        days += month < 6 ? month * 31 : 186 + (month - 6) * 30;
        return days + day - 1;
    }

    private static int[] fromEpochDay(long epochDay) {
        int year = ANCHOR_YEAR;
        long rest = epochDay - ANCHOR_DAY;
        while (rest < 0) rest += yearLength(--year);
        while (rest >= yearLength(year)) rest -= yearLength(year++);
        int dayOfYear = (int) rest;
        if (dayOfYear < 186) return new int[]{year, dayOfYear / 31, dayOfYear % 31 + 1};
        return new int[]{year, (dayOfYear - 186) / 30 + 6, (dayOfYear - 186) % 30 + 1};
    }
}
