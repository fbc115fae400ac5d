/*
 * Helpers that count days, mostly with PersianCalendar. Persian "y/m/d" strings are first turned
 * into ASCII digits, then parsed with the month moved to 0-based. The result is written back
 * 1-based in Persian digits. The between methods parse Gregorian "y/m/d" with java.util.Calendar
 * and round the millisecond gap to whole days. Month and year counts are that day count divided by
 * 30 or 365.
 */
package com.example.myapplication;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.util.Calendar;

/** Day arithmetic on Persian dates written "y/m/d" (either digit form). */
class CalendarUtils {

    /**
     * Milliseconds in a 24-hour day, the divisor in dayCount.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    static PersianCalendar today() {
        // A calendar set to the current moment.
        return new PersianCalendar();
    }

    static PersianCalendar getToday() {
        return today();
    }

    /** The day dayOffset days from base, or from today when base is null. */
    static PersianCalendar getDate(int dayOffset, PersianCalendar base) {
        PersianCalendar date = new PersianCalendar();
        // Copies base's instant into a new calendar, so the add below never changes base.
        if (base != null) date.setTimeInMillis(base.getTimeInMillis());
        // A negative offset goes back; month and year roll over as needed.
        date.add(Calendar.DAY_OF_MONTH, dayOffset);
        return date;
    }

    static PersianCalendar calendarAfterDays(int days, String persianStart) {
        String[] parts = DigitConverter.dateToEnglish(persianStart).split("/");
        PersianCalendar date = new PersianCalendar();
        // The string month is 1-based and the calendar's 0-based, so a written month 1 is set as
        // 0.
        date.setPersianDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        date.add(Calendar.DAY_OF_MONTH, days);
        return date;
    }

    /** The Persian date days after persianStart, in Persian digits. */
    static String addDays(int days, String persianStart) {
        PersianCalendar date = calendarAfterDays(days, persianStart);
        // The month is put back 1-based, with no zero padding: month 3 prints as 3, not 03.
        return DigitConverter.dateToPersian(date.getPersianYear() + "/" + (date.getPersianMonth() + 1) + "/" + date.getPersianDay());
    }

    /** Whole days from one Gregorian "y/m/d" to another. */
    static String daysBetween(String gregorianStart, String gregorianEnd) {
        return String.valueOf(dayCount(gregorianStart, gregorianEnd));
    }

    /** Months of 30 days, as AddMedicinActivity counts them. */
    static String monthsBetween(String gregorianStart, String gregorianEnd) {
        // Integer division drops the rest: 59 days give 1.
        return String.valueOf(dayCount(gregorianStart, gregorianEnd) / 30);
    }

    static String yearsBetween(String gregorianStart, String gregorianEnd) {
        // A year is 365 days, so 729 days give 1 and 730 give 2.
        return String.valueOf(dayCount(gregorianStart, gregorianEnd) / 365);
    }

    private static long dayCount(String gregorianStart, String gregorianEnd) {
        // Rounding over a double absorbs an hour lost or gained to daylight saving: a 47-hour gap
        // counts as 2 days. An end before the start gives a negative count.
        return Math.round((millis(gregorianEnd) - millis(gregorianStart)) / (double) DAY_MILLIS);
    }

    private static long millis(String gregorianDate) {
        String[] parts = gregorianDate.split("/");
        Calendar calendar = Calendar.getInstance();
        // Clearing zeroes the time of day, so both dates fall at midnight and their gap is whole
        // days.
        calendar.clear();
        calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        return calendar.getTimeInMillis();
    }
}
