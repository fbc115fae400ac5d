package ir.bravalia.shafadoc.Utils;

/** A Gregorian date (month 1-based) and the same day in the Iranian calendar. */
public class ConvertDate {
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
    private final int iranianYear;
    private final int iranianMonth;
    private final int iranianDay;

    public ConvertDate(int gregorianYear, int gregorianMonth, int gregorianDay) {
        // Days counted from a fixed origin, then split into 33-year and 4-year cycles.
        int yearForLeap = gregorianMonth > 2 ? gregorianYear + 1 : gregorianYear;
        int days = 355666 + 365 * gregorianYear + (yearForLeap + 3) / 4 - (yearForLeap + 99) / 100
                + (yearForLeap + 399) / 400 + gregorianDay + DAYS_BEFORE_MONTH[gregorianMonth - 1];
        int year = -1595 + 33 * (days / 12053);
        days %= 12053;
        year += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            year += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        iranianYear = year;
        // The first six months have 31 days, the next five 30, the last 29 or 30.
        if (days < 186) {
            iranianMonth = 1 + days / 31;
            iranianDay = 1 + days % 31;
        } else {
            iranianMonth = 7 + (days - 186) / 30;
            iranianDay = 1 + (days - 186) % 30;
        }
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
}
