package ir.bravalia.shafadoc.Utils;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.util.Calendar;

/**
 * One day in both calendars: built from a Gregorian date, or from an Iranian (solar hijri) date
 * when the fourth argument is given. Months are 1-based in both.
 */
public class ConvertDate {
    private final PersianCalendar calendar = new PersianCalendar();

    public ConvertDate(int gregorianYear, int gregorianMonth, int gregorianDay) {
        calendar.set(gregorianYear, gregorianMonth - 1, gregorianDay);
    }

    public ConvertDate(int iranianYear, int iranianMonth, int iranianDay, boolean fromIranian) {
        calendar.setPersianDate(iranianYear, iranianMonth - 1, iranianDay);
    }

    public int getIranianYear() {
        return calendar.getPersianYear();
    }

    public int getIranianMonth() {
        return calendar.getPersianMonth() + 1;
    }

    public int getIranianDay() {
        return calendar.getPersianDay();
    }

    /** "year/month/day" with Latin digits, e.g. "1403/2/11". */
    public String getIranianDate() {
        return getIranianYear() + "/" + getIranianMonth() + "/" + getIranianDay();
    }

    public int getGregorianYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getGregorianMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getGregorianDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
