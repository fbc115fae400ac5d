package com.example.myapplication;

/** Converts digits between ASCII (stored) and Persian (shown). */
class DigitConverter {

    private static final String PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹";

    static String toPersianDigits(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            result.append(ch >= '0' && ch <= '9' ? PERSIAN_DIGITS.charAt(ch - '0') : ch);
        }
        return result.toString();
    }

    /** Persian or Arabic-Indic digits become ASCII digits. */
    static String numberToEnglish(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            result.append(Character.isDigit(ch) ? (char) ('0' + Character.digit(ch, 10)) : ch);
        }
        return result.toString();
    }

    /** "y/m/d" with ASCII digits to Persian digits. */
    static String dateToPersian(String date) {
        return toPersianDigits(date);
    }

    static String dateToEnglish(String date) {
        return numberToEnglish(date);
    }

    /** A dose time as stored: ASCII digits, zero-padded "HH:mm" like tim_n. */
    static String timeToEnglish(String time) {
        String[] parts = numberToEnglish(time).split(":");
        if (parts.length != 2) return numberToEnglish(time);
        return (parts[0].length() == 1 ? "0" : "") + parts[0] + ":" + (parts[1].length() == 1 ? "0" : "") + parts[1];
    }
}
