/*
 * Lets the user pick a date range and lists reservable time slots for the doctor and node ids
 * passed in the launching intent. onCreate chains three NetworkClient calls (today's date-time,
 * the server date, then time definitions for the node) and from them works out the earliest
 * reservable day, stored in the year, month and day fields. loadSpinners then fills two cascading
 * year, month and day spinner groups whose lists start at that day. The reserve button sends the
 * chosen range to getSlots and shows the result in the recycler. Every network or JSON failure
 * ends in the same toast.
 */
package ir.bravalia.shafadoc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.bravalia.shafadoc.adapter.ReserveAdapter;
import ir.bravalia.shafadoc.model.DateSlot;

/**
 * Holds the first reservable date in year, month and day once onCreate has converted it; the
 * spinner listeners use those three as the lower bound of what they offer.
 */
public class ReserveDatesActivity extends AppCompatActivity {

    /**
     * Set once in the time-definitions callback, after the PersianDate conversion, and
     * loadSpinners runs only after that, so the listeners never read them unset.
     */
    int year, month, day;
    /**
     * Backing lists for the spinners. Each listener clears and refills its list in place, then
     * gives a fresh ArrayAdapter over it to the next spinner. The click handler reads these lists
     * by the spinners' selected positions, so each list and its spinner must stay in step.
     */
    List<String> years;
    List<String> fromMonths, toMonths, fromDays, toDays;
    AppCompatSpinner fromDaySpinner, fromMonthSpinner, fromYearSpinner;
    AppCompatSpinner toDaySpinner, toMonthSpinner, toYearSpinner;

    RecyclerView reserveRecycler;
    TextView emptyText;
    /**
     * Read from the intent with a default of 0 when the extra is missing, and passed unchanged to
     * getSlots and ReserveAdapter; nodeId is also narrowed to int for getTimeDefinitions.
     */
    long docId, nodeId;
    int type;
    AppCompatButton reserveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve_dates);

        reserveRecycler = (RecyclerView) findViewById(R.id.reserve_recyclerview);
        reserveRecycler.setNestedScrollingEnabled(false);

        fromDays = new ArrayList<>();
        fromMonths = new ArrayList<>();
        years = new ArrayList<>();
        toDays = new ArrayList<>();
        toMonths = new ArrayList<>();

        // Makes the window span the full width while its height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Intent intent = getIntent();
        docId = intent.getLongExtra("doc_id", 0);
        nodeId = intent.getLongExtra("node_id", 0);
        type = intent.getIntExtra("type", 0);

        emptyText = (TextView) findViewById(R.id.textview);

        // The three requests are nested so that each starts only after the previous one succeeds;
        // an error at any level shows the toast and stops the chain, leaving the spinners
        // unfilled.
        NetworkClient.getToday(new ResponseCallback<String>() {
            @Override
            public void onSuccess(final String dateText) {
                NetworkClient.getServerDate(new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String date) {
                        // Called with nodeId narrowed to int and with the server date after its
                        // quote characters are stripped.
                        NetworkClient.getTimeDefinitions(new ResponseCallback<String>() {
                            @Override
                            public void onSuccess(String data) {
                                try {
                                    JSONObject object = new JSONObject(data);
                                    int timeDef = object.getInt("time_def_h");
                                    int timeDefDay = object.getInt("time_def_day");

                                    // dateText is a quoted date-time, e.g. "yyyy-MM-ddTHH..."
                                    year = Integer.parseInt(dateText.substring(1, 5));
                                    // Month and day offsets are one past the usual positions
                                    // because index 0 holds the opening quote, so month is read
                                    // from 6 to 7 and day from 9 to 10.
                                    month = Integer.parseInt(dateText.substring(6, 8));
                                    day = Integer.parseInt(dateText.substring(9, 11));
                                    // first reservable day: offset days ahead, one more after the cutoff hour
                                    day = timeDefDay + 1 + day;

                                    // The two characters after the T are read as the hour, and
                                    // only an hour strictly greater than time_def_h adds one more
                                    // day. Example: day 10, time_def_day 2, hour 14 and time_def_h
                                    // 12 give 2 + 1 + 10 = 13, then 14.
                                    if (Integer.parseInt(dateText.substring(dateText.indexOf("T") + 1, dateText.indexOf("T") + 3)) > timeDef){
                                        day++;
                                    }

                                    // The Gregorian fields are replaced by the getPersian values
                                    // of the PersianDate built from them; every later comparison
                                    // with spinner entries uses these converted values.
                                    PersianDate date = new PersianDate(year, month, day);
                                    day = date.getPersianDay();
                                    month = date.getPersianMonth();
                                    year = date.getPersianYear();

                                    // Runs inside the network callback, so the spinners and button
                                    // are wired only after the first reservable date is known.
                                    loadSpinners();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AppUtils.makeToast(ReserveDatesActivity.this, "عدم برقراری ارتباط اینترنتی").show();
                                }
                            }

                            @Override
                            public void onError(String error) {
                                AppUtils.makeToast(ReserveDatesActivity.this, "عدم برقراری ارتباط اینترنتی").show();
                            }
                        }, (int)nodeId, date.replaceAll("\"",""));
                    }

                    @Override
                    public void onError(String error) {
                        AppUtils.makeToast(ReserveDatesActivity.this, "عدم برقراری ارتباط اینترنتی").show();
                    }
                });
            }

            @Override
            public void onError(String error) {
                AppUtils.makeToast(ReserveDatesActivity.this, "عدم برقراری ارتباط اینترنتی").show();
            }
        });

    }

    /**
     * Finds the views, wires the reserve button, puts the current and next year into both year
     * spinners and installs the cascading listeners. A year selection rebuilds that side's month
     * list, and a month selection rebuilds its day list. Entries before the first reservable date
     * are left out only while the current year (and month) is selected.
     */
    public void loadSpinners() {
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.reserve_progress);

        fromDaySpinner = (AppCompatSpinner) findViewById(R.id.reserve_from_day);
        fromMonthSpinner = (AppCompatSpinner) findViewById(R.id.reserve_from_month);
        fromYearSpinner = (AppCompatSpinner) findViewById(R.id.reserve_from_year);
        toDaySpinner = (AppCompatSpinner) findViewById(R.id.reserve_to_day);
        toMonthSpinner = (AppCompatSpinner) findViewById(R.id.reserve_to_month);
        toYearSpinner = (AppCompatSpinner) findViewById(R.id.reserve_to_year);

        reserveButton = (AppCompatButton) findViewById(R.id.reserve_button);

        // The button toggles between two labels. With the slot list showing, a click reopens the
        // date panel and clears the list; otherwise it queries slots for the chosen range.
        reserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This label is the one set after slots load, so matching it means the list is on
                // screen.
                if (reserveButton.getText().equals("سایر روزها")) {
                    reserveButton.setText("نمایش روزهای رزرو");
                    ((LinearLayout) findViewById(R.id.reserve_date_content)).setVisibility(View.VISIBLE);
                    reserveRecycler.setAdapter(null);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    // Spinner entries are parsed back with Integer.parseInt, which reads any
                    // Unicode decimal digits. The four-argument PersianDate built from them
                    // supplies the Gregorian year, month and day for the request.
                    PersianDate fd = new PersianDate(Integer.parseInt(years.get(fromYearSpinner.getSelectedItemPosition())), Integer.parseInt(fromMonths.get(fromMonthSpinner.getSelectedItemPosition())), Integer.parseInt(fromDays.get(fromDaySpinner.getSelectedItemPosition())), true);
                    PersianDate td = new PersianDate(Integer.parseInt(years.get(toYearSpinner.getSelectedItemPosition())), Integer.parseInt(toMonths.get(toMonthSpinner.getSelectedItemPosition())), Integer.parseInt(toDays.get(toDaySpinner.getSelectedItemPosition())), true);

                    String fromDaystr = fd.getGregorianDay()+"";
                    String fromMonthstr = fd.getGregorianMonth()+"";
                    String toDaystr = td.getGregorianDay()+"";
                    String toMonthstr = td.getGregorianMonth()+"";

                    // Month and day are zero-padded to two digits, so month 3 and day 7 become
                    // "03" and "07".
                    if (fd.getGregorianMonth() < 10) {
                        fromMonthstr = "0"+fd.getGregorianMonth();
                    }
                    if (fd.getGregorianDay() < 10) {
                        fromDaystr = "0"+fd.getGregorianDay();
                    }
                    if (td.getGregorianMonth() < 10) {
                        toMonthstr = "0"+td.getGregorianMonth();
                    }
                    if (td.getGregorianDay() < 10) {
                        toDaystr = "0"+td.getGregorianDay();
                    }

                    // Both ends are sent as year, month and day joined by hyphens, e.g. the year
                    // followed by "-03-07".
                    String data = fd.getGregorianYear()+"-"+fromMonthstr+"-"+fromDaystr;
                    String data1 = td.getGregorianYear()+"-"+toMonthstr+"-"+toDaystr;

                    // getSlots takes docId, nodeId and the from and to strings. The progress bar
                    // shown above is hidden on both success and error.
                    NetworkClient.getSlots(new ResponseCallback<String>() {
                        @Override
                        public void onSuccess(String json) {
                            progressBar.setVisibility(View.GONE);
                            ArrayList<DateSlot> slots = new ArrayList<>();
                            try {
                                JSONArray array = new JSONArray(json);
                                // An empty array shows and shakes the empty-state text and leaves
                                // the recycler and the date panel as they were.
                                if (array.length() == 0) {
                                    emptyText.setVisibility(View.VISIBLE);
                                    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_txt);
                                    emptyText.startAnimation(anim);
                                } else {
                                    // Each object needs "start" and a boolean "IsFull". A missing
                                    // key throws JSONException, which skips the remaining items
                                    // and shows the toast. Inside the loop the adapter is rebuilt
                                    // over the growing list, and the label change and panel hide
                                    // switch the button to its other mode.
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = (JSONObject) array.get(i);
                                        DateSlot slot = new DateSlot();
                                        slot.startDate = object.getString("start");
                                        slot.isFull = object.getBoolean("IsFull");
                                        slots.add(slot);
                                        reserveRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                                        reserveRecycler.setAdapter(new ReserveAdapter(slots, ReserveDatesActivity.this, nodeId, docId, type));
                                        reserveButton.setText("سایر روزها");
                                        ((LinearLayout) findViewById(R.id.reserve_date_content)).setVisibility(View.GONE);
                                    }
                                    // Reached only for a non-empty array, and hides any
                                    // empty-state text left from an earlier search.
                                    emptyText.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                AppUtils.makeToast(ReserveDatesActivity.this, "عدم برقراری ارتباط اینترنتی").show();
                            }
                        }

                        @Override
                        public void onError(String error) {
                            progressBar.setVisibility(View.GONE);
                            AppUtils.makeToast(ReserveDatesActivity.this, "عدم برقراری ارتباط اینترنتی").show();
                        }
                    }, docId, nodeId, data, data1);
                }
            }
        });

        // Only two years are offered: the first reservable year and the next.
        years.add(AppUtils.toPersianDigits(year));
        years.add(AppUtils.toPersianDigits(year + 1));

        // Both year spinners share the same list instance.
        fromYearSpinner.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_layout, years));
        toYearSpinner.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_layout, years));

        progressBar.setVisibility(View.GONE);

        // Setting a new adapter makes the month spinner report a selection for its first item.
        // That in turn rebuilds the day list, so one year choice cascades down to the days.
        fromYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // For the first reservable year, months run from month to 12, so month 9 gives the
                // four entries 9 to 12; any other year gets all 12.
                if (Integer.parseInt(years.get(i)) == year) {
                    fromMonths.clear();
                    for (int j = month; j < 13; j++){
                        fromMonths.add(AppUtils.toPersianDigits(j));
                    }
                    fromMonthSpinner.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_layout, fromMonths));
                } else {
                    fromMonths.clear();
                    for (int j = 1; j < 13; j++){
                        fromMonths.add(AppUtils.toPersianDigits(j));
                    }
                    fromMonthSpinner.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_layout, fromMonths));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Same rule as the from side, but the adapter is set once after either branch.
        toYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (Integer.parseInt(years.get(i)) == year) {
                    toMonths.clear();
                    for (int j = month; j < 13; j++){
                        toMonths.add(AppUtils.toPersianDigits(j));
                    }
                } else {
                    toMonths.clear();
                    for (int j = 1; j < 13; j++){
                        toMonths.add(AppUtils.toPersianDigits(j));
                    }
                }
                toMonthSpinner.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_layout, toMonths));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Days start at day only when both the selected from year and this month equal the first
        // reservable date; otherwise 1 to 31 are listed for any month.
        fromMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the year spinner's current position, so it relies on the year listener
                // having already filled fromMonths. Example: day 14 yields entries 14 to 31,
                // eighteen in all.
                if (Integer.parseInt(years.get(fromYearSpinner.getSelectedItemPosition())) == year
                        && Integer.parseInt(fromMonths.get(i)) == month) {
                    fromDays.clear();
                    for (int j = day; j < 32; j++){
                        fromDays.add(AppUtils.toPersianDigits(j));
                    }
                } else {
                    fromDays.clear();
                    for (int j = 1; j < 32; j++){
                        fromDays.add(AppUtils.toPersianDigits(j));
                    }
                }
                fromDaySpinner.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_layout, fromDays));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        toMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Nested form of the same test used for the from side: the day list starts at day
                // only for the first reservable year and month.
                if (Integer.parseInt(years.get(toYearSpinner.getSelectedItemPosition())) == year) {
                    if (Integer.parseInt(toMonths.get(i)) == month) {
                        toDays.clear();
                        for (int j = day; j < 32; j++) {
                            toDays.add(AppUtils.toPersianDigits(j));
                        }
                    } else {
                        toDays.clear();
                        for (int j = 1; j < 32; j++){
                            toDays.add(AppUtils.toPersianDigits(j));
                        }
                    }
                } else {
                    toDays.clear();
                    for (int j = 1; j < 32; j++){
                        toDays.add(AppUtils.toPersianDigits(j));
                    }
                }
                toDaySpinner.setAdapter(new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_layout, toDays));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }
}
