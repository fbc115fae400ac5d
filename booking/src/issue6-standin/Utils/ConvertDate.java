// TEMPORARY copy of issue 4's class (issue 6's branch only; drop at merge).
package ir.bravalia.shafadoc.Utils;

/**
 * One day in both calendars, Gregorian and Iranian (solar hijri). Built from either; a day or month
 * past the end (day 35, month 13) runs on into the following ones. The arithmetic goes through the
 * Julian day number, with the Iranian leap years from the 33-year break table.
 */
public class ConvertDate {
    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060,
            2097, 2192, 2262, 2324, 2394, 2456, 3178};
    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};
    private static final String[] WEEK_DAYS = {"شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه"};

    private int gregorianYear, gregorianMonth, gregorianDay;
    private int iranianYear, iranianMonth, iranianDay;
    private final int julianDay;

    /** From a Gregorian date (month 1-12). */
    public ConvertDate(int year, int month, int day) {
        this(gregorianToJulianDay(year, month, day));
    }

    /** From an Iranian date (month 1-12); the flag only tells this constructor apart. */
    public ConvertDate(int year, int month, int day, boolean iranian) {
        this(iranianToJulianDay(year, month, day));
    }

    private ConvertDate(int julianDay) {
        this.julianDay = julianDay;
        int[] g = julianDayToGregorian(julianDay);
        gregorianYear = g[0];
        gregorianMonth = g[1];
        gregorianDay = g[2];
        int[] j = julianDayToIranian(julianDay);
        iranianYear = j[0];
        iranianMonth = j[1];
        iranianDay = j[2];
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

    public int getGregorianYear() {
        return gregorianYear;
    }

    public int getGregorianMonth() {
        return gregorianMonth;
    }

    public int getGregorianDay() {
        return gregorianDay;
    }

    /** The Iranian date as year/MM/dd, in Latin digits. */
    public String getIranianDate() {
        return iranianYear + "/" + (iranianMonth < 10 ? "0" : "") + iranianMonth + "/" + (iranianDay < 10 ? "0" : "") + iranianDay;
    }

    /** The Persian name of the day of the week. */
    public String getdayofweeks() {
        return WEEK_DAYS[(julianDay + 2) % 7];
    }

    /** The Persian name of the Iranian month. */
    public String getMonthString() {
        return MONTHS[iranianMonth - 1];
    }

    private static int gregorianToJulianDay(int year, int month, int day) {
        int d = (year + (month - 8) / 6 + 100100) * 1461 / 4 + (153 * ((month + 9) % 12) + 2) / 5 + day - 34840408;
        return d - (year + 100100 + (month - 8) / 6) / 100 * 3 / 4 + 752;
    }

    private static int[] julianDayToGregorian(int julianDay) {
        int j = 4 * julianDay + 139361631;
        j = j + (4 * julianDay + 183187720) / 146097 * 3 / 4 * 4 - 3908;
        int i = (j % 1461) / 4 * 5 + 308;
        int day = (i % 153) / 5 + 1;
        int month = (i / 153) % 12 + 1;
        int year = j / 1461 - 100100 + (8 - month) / 6;
        return new int[]{year, month, day};
    }

    /** For an Iranian year: {leap (0 = leap year), Gregorian year of its start, March day of its first day}. */
    private static int[] iranianCalendar(int year) {
        int gregorianYear = year + 621;
        int leapIranian = -14;
        int previousBreak = BREAKS[0];
        int jump = 0;
        for (int i = 1; i < BREAKS.length; i++) {
            int nextBreak = BREAKS[i];
            jump = nextBreak - previousBreak;
            if (year < nextBreak)
                break;
            leapIranian += jump / 33 * 8 + (jump % 33) / 4;
            previousBreak = nextBreak;
        }
        int n = year - previousBreak;
        leapIranian += n / 33 * 8 + ((n % 33) + 3) / 4;
        if (jump % 33 == 4 && jump - n == 4)
            leapIranian++;
        int leapGregorian = gregorianYear / 4 - (gregorianYear / 100 + 1) * 3 / 4 - 150;
        int march = 20 + leapIranian - leapGregorian;
        if (jump - n < 6)
            n = n - jump + (jump + 4) / 33 * 33;
        int leap = (((n + 1) % 33) - 1) % 4;
        if (leap == -1)
            leap = 4;
        return new int[]{leap, gregorianYear, march};
    }

    private static int iranianToJulianDay(int year, int month, int day) {
        int[] calendar = iranianCalendar(year);
        return gregorianToJulianDay(calendar[1], 3, calendar[2]) + (month - 1) * 31 - month / 7 * (month - 7) + day - 1;
    }

    private static int[] julianDayToIranian(int julianDay) {
        int year = julianDayToGregorian(julianDay)[0] - 621;
        int[] calendar = iranianCalendar(year);
        int k = julianDay - gregorianToJulianDay(calendar[1], 3, calendar[2]);
        if (k >= 0) {
            if (k <= 185)
                return new int[]{year, 1 + k / 31, k % 31 + 1};
            k -= 186;
        } else {
            year--;
            k += 179;
            if (calendar[0] == 1)
                k++;
        }
        return new int[]{year, 7 + k / 30, k % 30 + 1};
    }
}
