/*
 * Builds one day's dose list when the view is created. The page's offset from today gives a
 * Gregorian yyyy-MM-dd date. Dose rows for that date_en are joined to their medicine and ordered
 * by tim_n, and each becomes a row with its state. A tap stores the dose's medicine id, row id and
 * date in MainActivity's static fields, then opens the sheet that acts on them. Rows are read
 * once, so later changes show only when the view is created again.
 */
package com.example.myapplication;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One day page of MainActivity: that day's doses from tbl_time_notifi. A tap on a dose selects
 * it and opens the action sheet (done, off for the day, edit, delete).
 */
public class DayFragment extends Fragment {

    public static DayFragment newInstance(int dayOffset) {
        DayFragment fragment = new DayFragment();
        Bundle arguments = new Bundle();
        // The offset is stored in the arguments, so it is restored when the pager recreates the
        // fragment.
        arguments.putInt("dayOffset", dayOffset);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_day, container, false);
        LinearLayout doses = view.findViewById(R.id.day_doses);
        Calendar day = Calendar.getInstance();
        // The offset is counted from the device's current day, so page 0 is today.
        day.add(Calendar.DAY_OF_MONTH, getArguments().getInt("dayOffset"));
        // Locale.US keeps ASCII digits, so the string can match date_en as stored.
        final String dateEn = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        DatabaseHelper database = new DatabaseHelper(getContext());
        Cursor cursor = database.rawQuery("select t.id, t.m_id, t.tim_n, t.status, t.stat, m.name from tbl_time_notifi t"
                + " join tbl_madicine m on m.id = t.m_id where t.date_en = ? order by t.tim_n", dateEn);
        while (cursor.moveToNext()) {
            // The values are final because the click listener below reads them.
            final int id = cursor.getInt(0), medicineId = cursor.getInt(1), status = cursor.getInt(3), stat = cursor.getInt(4);
            final String title = DateFormatter.format(cursor.getString(2)) + "  " + cursor.getString(5);
            TextView row = (TextView) inflater.inflate(R.layout.item_day_dose, doses, false);
            // Taken is checked first, so a dose both taken and off shows only as taken.
            row.setText(title + (stat == 1 ? "  (" + getString(R.string.dose_taken) + ")"
                    : status == 0 ? "  (" + getString(R.string.dose_off) + ")" : ""));
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The sheet acts on these static fields, so they must be set before
                    // showBottomSheet.
                    MainActivity.selectedMedicineId = medicineId;
                    MainActivity.selectedNotificationId = id;
                    MainActivity.selectedDate = dateEn;
                    // a taken dose can be neither done nor turned off again; an off one not turned off
                    MainActivity.showBottomSheet(title, status, stat, stat);
                }
            });
            doses.addView(row);
        }
        // The cursor is closed before its helper; every row has been read into views by then.
        cursor.close();
        database.close();
        return view;
    }
}
