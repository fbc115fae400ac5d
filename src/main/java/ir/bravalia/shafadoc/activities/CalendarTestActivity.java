/*
 * Opens a Persian-calendar date picker from a button, starting on today's Persian date, with
 * selection limited to 31 consecutive days beginning today. The activity itself is passed to the
 * dialog as its date-set listener.
 */
package ir.bravalia.shafadoc.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.bravalia.shafadoc.R;

public class CalendarTestActivity extends AppCompatActivity
        implements DatePickerDialog.OnDateSetListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_test);

        findViewById(R.id.selectBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersianCalendar persianCalendar = new PersianCalendar();

                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                        CalendarTestActivity.this,
                        persianCalendar.getPersianYear(),
                        persianCalendar.getPersianMonth(),
                        persianCalendar.getPersianDay());

                // Entry i is today plus i days, so the selectable days run from today (i = 0) to
                // 30 days ahead (i = 30). A fresh calendar is made for each entry so the offsets
                // do not accumulate.
                PersianCalendar[] dates = new PersianCalendar[31];
                for (int i=0; i<31; i++){
                    PersianCalendar persianCalendar1 = new PersianCalendar();
                    persianCalendar1.addPersianDate(PersianCalendar.DAY_OF_MONTH, i);
                    dates[i] = persianCalendar1;
                }

                datePickerDialog.setSelectableDays(dates);

                datePickerDialog.show(getFragmentManager(), "FromPickerDialog");

            }
        });
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

    }
}
