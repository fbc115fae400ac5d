package com.example.myapplication;

/**
 * One tbl_madicine row. AddMedicinActivity and ShowdataActivity name some columns differently:
 * dayLength/daylength, repeatTime/repeatTimes, periodType/dmyType, baze/base, dore/period.
 */
class Medicine {
    int id;
    String name, description, type, startDate, stopDate;
    int dayLength, daylength;
    String repeatType, repeatTime, repeatTimes;
    int radioDay;
    String periodType, dmyType, dayName, baze, base, dore, period;
}
