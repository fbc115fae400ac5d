package com.example.myapplication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's SQLite database: medicines (tbl_madicine) and one reminder row per dose
 * (tbl_time_notifi). Every call opens the database again when an earlier close() shut it, and each
 * instance has its own connection, so a cursor of one helper outlives closing another.
 * "select *" on tbl_time_notifi is read by column index, so its column order is fixed.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "medicine.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tbl_madicine (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, des TEXT, type TEXT,"
                + " startDate TEXT, stopDate TEXT, daylenth INTEGER, repettype TEXT, repettime TEXT, radioday INTEGER,"
                + " DMYtype TEXT, dayname TEXT, baze TEXT, dore TEXT)");
        // dete_n is the Persian date, date_en the Gregorian yyyy-MM-dd; status 0 = off for that day, stat 1 = taken
        db.execSQL("CREATE TABLE tbl_time_notifi (id INTEGER PRIMARY KEY AUTOINCREMENT, m_id INTEGER, tim_n TEXT,"
                + " dete_n TEXT, status INTEGER NOT NULL DEFAULT 1, stat INTEGER NOT NULL DEFAULT 0, date_en TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Creates the tables on the first start. */
    public void createDatabase() throws IOException {
        getWritableDatabase();
    }

    public Cursor rawQuery(String sql, String... args) {
        return getWritableDatabase().rawQuery(sql, args);
    }

    public Cursor query(String sql) {
        return rawQuery(sql);
    }

    public Cursor runQuery(String sql) {
        return rawQuery(sql);
    }

    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    /** True when at least one row was deleted. */
    public boolean delete(String table, String column, int value) {
        return getWritableDatabase().delete(table, column + "=?", new String[]{String.valueOf(value)}) > 0;
    }

    public boolean deleteWhere(String table, String column, int value) {
        return delete(table, column, value);
    }

    public boolean updateById(ContentValues values, String table, int id) {
        return getWritableDatabase().update(table, values, "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    public boolean updateForDate(ContentValues values, String table, int id, String dateEn) {
        return getWritableDatabase().update(table, values, "id=? AND date_en=?", new String[]{String.valueOf(id), dateEn}) > 0;
    }
}
