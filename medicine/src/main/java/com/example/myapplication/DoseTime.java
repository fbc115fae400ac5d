package com.example.myapplication;

/**
 * One dose of a day: its time, how many (count; ShowdataActivity calls it dose), the medicine
 * form (type; ShowdataActivity calls it form) and the Persian date "y/m/d" of its first day.
 */
public class DoseTime {
    public String time, count, type, date;
    public String dose, form;

    /** The time as stored in repettime, "HH:mm". */
    public String getTime() {
        return DigitConverter.timeToEnglish(time);
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setType(String type) {
        this.type = type;
    }
}
