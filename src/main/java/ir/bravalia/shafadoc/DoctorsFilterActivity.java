/*
 * A dialog-style screen that lets the user set or clear an optional date filter and returns it to
 * the caller. year, month and day arrive as intent extras, and a year of 0 means no date. The
 * switch mirrors that state, and checking it opens a Persian date picker limited to the 31 days
 * starting tomorrow. onDateSet stores the chosen date, unchecking clears it, and the filter button
 * returns all three values with RESULT_OK.
 */
package ir.bravalia.shafadoc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.util.Calendar;

public class DoctorsFilterActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    Switch dateSwitch;
    TextView dateTextView;
    /**
     * 0 means no date selected; month is stored one-based (see onDateSet).
     */
    int year;
    int month;
    int day;
    PersianCalendar persianCalendar;

    /**
     * Keeps the label and switch in step with the fields; the switch is only set to the state it
     * should already have, except on the first call.
     */
    private void updateDateText() {
        if (year == 0) {
            dateTextView.setText("");
            dateSwitch.setChecked(false);
        } else {
            // No zero padding, so a single-digit month or day shows as one digit.
            dateTextView.setText(year + "/" + month + "/" + day);
            dateSwitch.setChecked(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctors_filter);
        // Tomorrow, used as the picker's starting date when no date is set.
        persianCalendar = new PersianCalendar();
        persianCalendar.addPersianDate(Calendar.DAY_OF_MONTH, 1);
        year = getIntent().getIntExtra("year", 0);
        month = getIntent().getIntExtra("month", 0);
        day = getIntent().getIntExtra("day", 0);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dateSwitch = findViewById(R.id.date_switch);
        dateTextView = findViewById(R.id.dateTextView);
        // Called before the change listener is attached, so checking the switch for an incoming
        // date does not open the picker.
        updateDateText();
        dateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(DoctorsFilterActivity.this,
                            (year == 0 ? persianCalendar.getPersianYear() : year),
                            (month == 0 ? persianCalendar.getPersianMonth() : month),
                            (day == 0 ? persianCalendar.getPersianDay() : day));
                    // The 31 days starting tomorrow
                    PersianCalendar[] calendars = new PersianCalendar[31];
                    for (int i = 0; i < 31; i++) {
                        PersianCalendar calendar = new PersianCalendar();
                        calendar.addPersianDate(Calendar.DAY_OF_MONTH, i + 1);
                        calendars[i] = calendar;
                    }
                    datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Closing the picker without choosing leaves year at 0, so the switch
                            // is turned back off, which runs the clearing branch below.
                            if (year == 0) {
                                dateSwitch.setChecked(false);
                            }
                        }
                    });
                    // Only these 31 days can be picked; index i holds today plus i + 1 days.
                    datePickerDialog.setSelectableDays(calendars);
                    datePickerDialog.show(getFragmentManager(), "FromPickerDialog");

                } else {
                    // Unchecking resets the date to the "no filter" state.
                    year = 0;
                    month = 0;
                    day = 0;
                    updateDateText();
                }
            }
        });
        findViewById(R.id.filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three values are returned even when they are 0, so the caller receives year
                // 0 when no date is chosen.
                Intent result = new Intent();
                result.putExtra("year", year);
                result.putExtra("month", month);
                result.putExtra("day", day);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public void onDateSet(DatePickerDialog mpdd, int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        // The picker reports a zero-based month, so 0 is stored as 1.
        this.month = monthOfYear + 1;
        this.day = dayOfMonth;
        updateDateText();
    }
}
