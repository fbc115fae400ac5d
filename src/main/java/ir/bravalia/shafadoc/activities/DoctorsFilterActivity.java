/*
 * A dialog-sized screen where the user picks one doctor filter, either a date or an entry from a
 * speciality or clinic list, and hands the choice back to the activity that launched it. onCreate
 * reads any earlier date, both selectable lists and the current filter from the launching intent,
 * then wires two switches that exclude each other: checking one unchecks the other. The date
 * switch opens a Persian date picker, and the other switch opens SelectHospitalSpecialtyActivity
 * with request code 102, whose answer arrives in onActivityResult. The filter button returns
 * RESULT_OK carrying only the extras of whichever switch is on.
 */
package ir.bravalia.shafadoc.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.bravalia.shafadoc.Models.HospitalSpModel;
import ir.bravalia.shafadoc.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DoctorsFilterActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    PersianCalendar persianCalendar;
    /**
     * A year of 0 means no date is chosen; month is kept 1-based because onDateSet adds 1 to the
     * picker's value. sp_id is the id of the selected list entry.
     */
    int year, month, day, sp_id;

    Switch dateSwitch, spSwitch;
    TextView dateTextView, sp_title, sp_select;
    String speciality = "";
    List<String> hos_sp = new ArrayList<>();
    List<HospitalSpModel> specialities = new ArrayList<>();
    List<HospitalSpModel> taxos = new ArrayList<>();
    /**
     * filterStatus "0" sends the specialities list to the selection screen and "1" sends taxos;
     * any other value means checking the speciality switch launches nothing.
     */
    String filterType = "", filterStatus = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctors_filter);
        persianCalendar = new PersianCalendar();
        // Set to tomorrow, so the picker opens on tomorrow when no date was passed in.
        persianCalendar.addPersianDate(Calendar.DAY_OF_MONTH, 1);
        year = getIntent().getIntExtra("year", 0);
        month = getIntent().getIntExtra("month", 0);
        day = getIntent().getIntExtra("day", 0);

        if (getIntent().getParcelableArrayListExtra("specialities") != null) {
            specialities.addAll(getIntent().getParcelableArrayListExtra("specialities"));
        }
        if (getIntent().getParcelableArrayListExtra("taxos") != null) {
            taxos.addAll(getIntent().getParcelableArrayListExtra("taxos"));
        }

        // Makes the window span the full width but only as tall as its content, so it shows like a
        // dialog.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dateSwitch = findViewById(R.id.date_switch);
        spSwitch = findViewById(R.id.sp_switch);
        sp_select = findViewById(R.id.sp_select);
        dateTextView = findViewById(R.id.dateTextView);
        sp_title = findViewById(R.id.sp_title);

        // Runs before any switch listener is attached, so checking dateSwitch here restores state
        // without opening the picker.
        showSelectedDate();

        // Restores the previous filter; the switch states set here also come before the listeners,
        // so they launch neither the picker nor the selection screen.
        if (getIntent().getStringExtra("filterType") != null) {

            speciality = getIntent().getStringExtra("speciality");
            sp_id = getIntent().getIntExtra("sp_id", 0);
            filterType = getIntent().getStringExtra("filterType");
            filterStatus = getIntent().getStringExtra("filterStatus");

            sp_select.setText(speciality);

            if (getIntent().getStringExtra("filterType").equals("date")) {
                dateSwitch.setChecked(true);
                spSwitch.setChecked(false);
                sp_select.setText("");
            } else if (getIntent().getStringExtra("filterType").equals("speciality")) {
                dateSwitch.setChecked(false);
                spSwitch.setChecked(true);
                dateTextView.setText("");

            } else {
                dateSwitch.setChecked(false);
                spSwitch.setChecked(false);
                dateTextView.setText("");
                sp_select.setText("");
            }
        }

        if (getIntent().getStringExtra("filterStatus") != null) {
            filterStatus = getIntent().getStringExtra("filterStatus");

            // Besides the title text, this value later decides which list the speciality switch
            // sends.
            if (filterStatus.equals("0")) {
                sp_title.setText("نمایش پزشکان بر حسب تخصص");
            } else if (filterStatus.equals("1")) {
                sp_title.setText("نمایش پزشکان بر حسب درمانگاه");
            }
        }

        dateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Unchecking the other switch fires its listener, which clears the shown
                    // speciality text.
                    spSwitch.setChecked(false);
                    // Each field falls back to tomorrow's value when the stored one is 0.
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(DoctorsFilterActivity.this, year == 0 ? persianCalendar.getPersianYear() : year, month == 0 ? persianCalendar.getPersianMonth() : month, day == 0 ? persianCalendar.getPersianDay() : day);
                    // only the next 31 days, starting tomorrow, can be picked
                    PersianCalendar[] days = new PersianCalendar[31];
                    for (int i = 0; i < days.length; i++) {
                        PersianCalendar persianCal = new PersianCalendar();
                        persianCal.addPersianDate(Calendar.DAY_OF_MONTH, i + 1);
                        days[i] = persianCal;
                    }
                    // If no date has been stored by the time the dialog closes (for example the
                    // user cancels), the switch is turned back off.
                    datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (year == 0) {
                                dateSwitch.setChecked(false);
                            }
                        }
                    });

                    datePickerDialog.setSelectableDays(days);
                    datePickerDialog.show(getFragmentManager(), "FromPickerDialog");
                } else {
                    // Unchecking forgets the date; showSelectedDate then clears the text, and its
                    // setChecked(false) does nothing further because the switch is already off.
                    year = 0;
                    month = 0;
                    day = 0;
                    showSelectedDate();
                }
            }
        });

        spSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // Unchecking dateSwitch runs its listener's else branch, so the stored date is
                    // reset to 0 as well.
                    dateSwitch.setChecked(false);

                    if (filterStatus.equals("0")) {
                        // The cast holds because the field is created as an ArrayList.
                        startActivityForResult(new Intent(DoctorsFilterActivity.this, SelectHospitalSpecialtyActivity.class).putParcelableArrayListExtra("hos_sp", (ArrayList<? extends Parcelable>) specialities), 102);
                    } else if (filterStatus.equals("1")) {
                        startActivityForResult(new Intent(DoctorsFilterActivity.this, SelectHospitalSpecialtyActivity.class).putParcelableArrayListExtra("hos_sp", (ArrayList<? extends Parcelable>) taxos), 102);
                    }
                }else{
                    sp_select.setText("");
                }
            }
        });

        findViewById(R.id.filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With neither switch on, an empty intent is still returned with RESULT_OK, which
                // gives the caller no filter values.
                Intent intent = new Intent();
                if (dateSwitch.isChecked()) {
                    intent.putExtra("year", year);
                    intent.putExtra("month", month);
                    intent.putExtra("day", day);
                } else if (spSwitch.isChecked()) {
                    // The name goes back under "sp_name", although it arrived under "speciality".
                    intent.putExtra("sp_name", speciality);
                    intent.putExtra("sp_id", sp_id);
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Tapping the surrounding area toggles the date switch, with the same effects as tapping
        // the switch itself.
        findViewById(R.id.filter_parent).setOnClickListener(view -> dateSwitch.setChecked(!dateSwitch.isChecked()));

    }

    private void showSelectedDate() {
        if (year == 0) {
            dateTextView.setText("");
            dateSwitch.setChecked(false);
        } else {
            // Shown as year/month/day separated by slashes, with no zero padding.
            dateTextView.setText(year + "/" + month + "/" + day);
            dateSwitch.setChecked(true);
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        this.year = year;
        // The picker reports a 0-based month; it is stored 1-based, so its first month becomes 1.
        this.month = monthOfYear + 1;
        this.day = dayOfMonth;
        showSelectedDate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A missing id gives -1. Any non-OK answer to request 102 turns the switch off, and that
        // switch's listener then clears the shown selection.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            speciality = data.getStringExtra("title");
            sp_id = data.getIntExtra("id", -1);
            sp_select.setText(data.getStringExtra("title"));
        } else if (requestCode == 102) {
            spSwitch.setChecked(false);
        }

    }
}
