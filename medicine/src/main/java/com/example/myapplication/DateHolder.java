/*
 * Holds one converted date. Each conversion overwrites year, month and day together, and the
 * getters return the result of the last call, all zero before any call.
 */
package com.example.myapplication;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.util.Calendar;

/** Converts one date between the Persian and Gregorian calendars; months are 1-based. */
public class DateHolder {
    private int year, month, day;

    public void persianToGregorian(int persianYear, int persianMonth, int persianDay) {
        PersianCalendar calendar = new PersianCalendar();
        // The input month is 1-based while setPersianDate takes 0-based, so month 1 is passed as
        // 0.
        calendar.setPersianDate(persianYear, persianMonth - 1, persianDay);
        year = calendar.get(Calendar.YEAR);
        // The Gregorian month read back is 0-based; adding 1 keeps the getter 1-based.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public void gregorianToPersian(int gregorianYear, int gregorianMonth, int gregorianDay) {
        PersianCalendar calendar = new PersianCalendar();
        // set fills the Gregorian fields, and the Persian fields are read from the same calendar.
        calendar.set(gregorianYear, gregorianMonth - 1, gregorianDay);
        year = calendar.getPersianYear();
        month = calendar.getPersianMonth() + 1;
        day = calendar.getPersianDay();
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
