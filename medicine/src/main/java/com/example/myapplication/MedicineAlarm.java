package com.example.myapplication;

/** One tbl_time_notifi row: the row id (the alarm's request code) and the medicine it reminds of. */
public class MedicineAlarm {
    int id;
    int medicineId;
    String time;
    String date;
    int stat;
    int status;
    String dateEn;

    public void setId(int id) {
        this.id = id;
    }

    public void setMedicineId(int medicineId) {
        this.medicineId = medicineId;
    }

    public int getMedicineId() {
        return medicineId;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    /** The Persian date "y/m/d" (dete_n). */
    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setStat(int stat) {
        this.stat = stat;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDateEn(String dateEn) {
        this.dateEn = dateEn;
    }
}
