package com.example.myapplication;

/** Texts for display: numbers and dates in Persian digits. */
class DateFormatter {

    static String format(String text) {
        return DigitConverter.toPersianDigits(text);
    }

    /** A number of days, months or hours for display. */
    static String render_date_details(String number) {
        return DigitConverter.toPersianDigits(number);
    }

    /** A stored Persian date "y/m/d" for display. */
    static String formatDate(String date) {
        return DigitConverter.dateToPersian(date);
    }
}
