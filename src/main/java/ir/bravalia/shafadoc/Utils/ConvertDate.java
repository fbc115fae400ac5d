package ir.bravalia.shafadoc.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One day in both calendars. Built from a Gregorian year, month and day; values past the end of
 * a month or year roll over (month 13 is January of the next year, day 32 of a 31-day month is
 * the 1st of the next one), and the Gregorian getters give the rolled-over date.
 */
public class ConvertDate {
    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    private static final String[] WEEK_DAYS = {"یکشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه"};
    /** 1 Farvardin 1400 fell on 21 March 2021. */
    private static final int ANCHOR_YEAR = 1400;
    private static final long ANCHOR_DAY = daysSinceEpoch(new GregorianCalendar(2021, Calendar.MARCH, 21));

    private final GregorianCalendar gregorian;
    private int iranianYear, iranianMonth, iranianDay;

    public ConvertDate(int year, int month, int day) {
        gregorian = new GregorianCalendar(year, month - 1, day);
        gregorian.getTimeInMillis();
        toIranian();
    }

    private static long daysSinceEpoch(GregorianCalendar calendar) {
        return Math.floorDiv(calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET), 86_400_000L);
    }

    /** Leap years of the 33-year cycle. */
    private static boolean isIranianLeap(int year) {
        switch (Math.floorMod(year, 33)) {
            case 1: case 5: case 9: case 13: case 17: case 22: case 26: case 30:
                return true;
            default:
                return false;
        }
    }

    private void toIranian() {
        long days = daysSinceEpoch(gregorian) - ANCHOR_DAY;
        int year = ANCHOR_YEAR;
        while (days < 0)
            days += isIranianLeap(--year) ? 366 : 365;
        while (days >= (isIranianLeap(year) ? 366 : 365))
            days -= isIranianLeap(year++) ? 366 : 365;
        int month = 1;
        while (true) {
            int length = month <= 6 ? 31 : month <= 11 ? 30 : (isIranianLeap(year) ? 30 : 29);
            if (days < length)
                break;
            days -= length;
            month++;
        }
        iranianYear = year;
        iranianMonth = month;
        iranianDay = (int) days + 1;
    }

    public int getGregorianYear() {
        return gregorian.get(Calendar.YEAR);
    }

    public int getGregorianMonth() {
        return gregorian.get(Calendar.MONTH) + 1;
    }

    public int getGregorianDay() {
        return gregorian.get(Calendar.DAY_OF_MONTH);
    }

    public int getIranianYear() {
        return iranianYear;
    }

    public int getIranianMonth() {
        return iranianMonth;
    }

    public int getIranianDay() {
        return iranianDay;
    }

    /** year/month/day, not zero-padded. */
    public String getIranianDate() {
        return iranianYear + "/" + iranianMonth + "/" + iranianDay;
    }

    /** The Persian name of the weekday. */
    public String getdayofweeks() {
        return WEEK_DAYS[gregorian.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** The Persian name of the Iranian month. */
    public String getMonthString() {
        return MONTHS[iranianMonth - 1];
    }
}
