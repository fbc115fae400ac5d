/*
 * Lists bookable dates for a doctor or a service at a node, one month-long range at a time,
 * starting from a day worked out from the server clock. fetchServerTime sets year, month and day,
 * and loadReserveDates then asks for the range from that day to the same day next month. After
 * each answer the fields move to the day after the range's end. Runs of empty ranges trigger the
 * next range, up to a limit. Choosing a slot opens NewReservationActivity, and a successful result
 * from it closes this screen too.
 */
package ir.bravalia.shafadoc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Utils.AppUtils;
import ir.bravalia.shafadoc.Utils.JalaliDate;
import ir.bravalia.shafadoc.adapters.TimeSlotAdapter;
import ir.bravalia.shafadoc.models.TimeSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationActivity extends BaseActivity {

    /**
     * A docId of 0 selects service mode, where serviceId must be non-zero.
     */
    long nodeId, docId, serviceId;
    CoordinatorLayout coordinatorLayout;
    TimeSlotAdapter adapter;
    RecyclerView recyclerView;
    String nodeName, description, name, avatarUrl;
    JalaliDate nextMonthDate;
    int type;
    float waitingTime;
    boolean isService = false;
    /**
     * Counts empty ranges in a row. It is reset by any range that has dates.
     */
    int emptyDateCount;

    /**
     * The start of the next range to request. It is advanced by each successful load.
     */
    int year, month, day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        nodeId = bundle.getLong("node_id", 0);
        docId = bundle.getLong("doc_id", 0);
        // In service mode the adapter gets serviceId in place of docId, and the date requests go
        // through the service endpoint.
        if (docId == 0) {
            serviceId = bundle.getLong("serviceId", 0);
            isService = true;
            if (serviceId == 0) {
                finish();
                return;
            }
        }
        type = bundle.getInt("type", 0);
        name = bundle.getString("name");
        nodeName = bundle.getString("node");
        description = bundle.getString("description", "");
        avatarUrl = bundle.getString("avatar");
        // Defaults to 1 and is passed on unchanged to NewReservationActivity.
        waitingTime = bundle.getFloat("reservationWaitingTime", 1);
        ((TextView) findViewById(R.id.name_txt)).setText(name);
        ((TextView) findViewById(R.id.node_txt)).setText(nodeName);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.activity_reservation);
        recyclerView=(RecyclerView)findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ((c.b.a.i) c.b.a.c_2.u(this).t(avatarUrl).d()).u0((CircleImageView) findViewById(R.id.avatar));

        adapter = new TimeSlotAdapter(this, description, nodeId, isService ? serviceId : docId, isService);
        recyclerView.setAdapter(adapter);

        // The date fields stay unset until the server time arrives, so no dates are requested
        // before then.
        fetchServerTime();

    }

    private void fetchServerTime() {

        ApiClient.getServerTime(new ResponseCallback<String>() {
            @Override
            public void onFailure(String errorMessage) {
                // On failure, a snackbar offers a retry that repeats this same request.
                AppUtils.showSnackbar(ReservationActivity.this, coordinatorLayout, getString(R.string.network_problem), 0, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() throws Exception {
                        fetchServerTime();
                        return null;
                    }
                });
            }

            @Override
            public void onSuccess(String body) {
                try {

                    JSONObject jsonObject = new JSONObject(body);
                    int defTimeH = jsonObject.getInt("time_def_h");
                    int defTimeDay = jsonObject.getInt("time_def_day");
                    // time_now starts with yyyy-MM-dd and has the hour right after 'T'
                    String timeNow = jsonObject.getString("time_now");

                    year = Integer.parseInt(timeNow.substring(0, 4));
                    month = Integer.parseInt(timeNow.substring(5, 7));
                    day = Integer.parseInt(timeNow.substring(8, 10));

                    // The first day offered is time_def_day + 1 days after the server date. One
                    // more day is added below if the hour is past time_def_h. For example, day 10
                    // at 14:00 with values 0 and 12 gives 10 + 1 + 1 = 12.
                    day += defTimeDay + 1;

                    int hour = Integer.parseInt(timeNow.substring(timeNow.indexOf("T") + 1, timeNow.indexOf("T") + 3));
                    if (hour > defTimeH) {
                        day++;
                    }
                    // The values are passed through JalaliDate and read back, and that object
                    // decides how they are stored.
                    JalaliDate currentDate = new JalaliDate(year, month, day);
                    year = currentDate.getYear();
                    month = currentDate.getMonth();
                    day = currentDate.getDay();
                    loadReserveDates();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, "ReservationActivity", nodeId);

    }

    public void loadReserveDates() {

        // The range ends on the same day of the following month. Month + 1 is handed to JalaliDate
        // as it is.
        nextMonthDate = new JalaliDate(year, month + 1, day);

        final JalaliDate currentDate = new JalaliDate(year, month, day);

        ResponseCallback<String> callback = new ResponseCallback<String>() {
            @Override
            public void onFailure(String errorMessage) {
                AppUtils.showSnackbar(ReservationActivity.this, coordinatorLayout, getString(R.string.network_problem), 0, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() throws Exception {
                        loadReserveDates();
                        return null;
                    }
                });
            }

            @Override
            public void onSuccess(String responseString) {
                if (!isService)
                    Log.d("getReserveDates", responseString);
                // The next range starts one day after this one's end, so ranges do not overlap.
                // This runs before parsing, so the move happens even if the body fails to parse.
                year = nextMonthDate.getYear();
                month = nextMonthDate.getMonth();
                day = nextMonthDate.getDay() + 1;

                try {

                    JSONArray jsonArray = new JSONArray(responseString);

                    if (jsonArray.length() == 0) {
                        // move on to the next month, giving up after several empty ranges in a row
                        emptyDateCount++;
                        // The limit is reached on the seventh empty range in a row. Loading then
                        // stops, and if nothing at all was added the list is replaced by the
                        // empty-state text.
                        if (emptyDateCount > 6) {
                            adapter.finishLoading();
                            if (adapter.getItemCount() == 0) {
                                recyclerView.setVisibility(View.GONE);
                                findViewById(R.id.textview).setVisibility(View.VISIBLE);
                            }
                        } else {
                            loadReserveDates();
                        }

                    } else {
                        emptyDateCount = 0;
                        List<TimeSlot> reserveDates = new ArrayList<>();
                        // Each element must have "start" and "IsFull". A missing key throws, and
                        // the whole batch is dropped before anything reaches the adapter.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            TimeSlot reserveDate = new TimeSlot();
                            reserveDate.start = object.getString("start");
                            reserveDate.isFull = object.getBoolean("IsFull");
                            reserveDates.add(reserveDate);
                        }
                        // A range with dates does not request the next range by itself.
                        adapter.removeLoadingItem();
                        adapter.addItems(reserveDates);

                    }

                } catch (JSONException aErr) {
                    aErr.printStackTrace();
                }
            }
        };

        if (isService) {
            // Dates are sent as year-MM-dd with the month and day padded to two digits, so month
            // 5, day 3 become "05" and "03".
            ApiClient.getServiceReserveDates(callback, "ReservationActivity", nodeId, serviceId, currentDate.getYear() + "-" + (currentDate.getMonth() < 10 ? "0" + currentDate.getMonth() : currentDate.getMonth()) + "-" + (currentDate.getDay() < 10 ? "0" + currentDate.getDay() : currentDate.getDay()), nextMonthDate.getYear() + "-" + (nextMonthDate.getMonth() < 10 ? "0" + nextMonthDate.getMonth() : nextMonthDate.getMonth()) + "-" + (nextMonthDate.getDay() < 10 ? "0" + nextMonthDate.getDay() : nextMonthDate.getDay()));
        } else {
            ApiClient.getDoctorReserveDates(callback, "ReservationActivity", docId, nodeId, currentDate.getYear() + "-" + (currentDate.getMonth() < 10 ? "0" + currentDate.getMonth() : currentDate.getMonth()) + "-" + (currentDate.getDay() < 10 ? "0" + currentDate.getDay() : currentDate.getDay()), nextMonthDate.getYear() + "-" + (nextMonthDate.getMonth() < 10 ? "0" + nextMonthDate.getMonth() : nextMonthDate.getMonth()) + "-" + (nextMonthDate.getDay() < 10 ? "0" + nextMonthDate.getDay() : nextMonthDate.getDay()));
        }

    }

    public void openNewReservation(long timeSlotId, String timeSlotString, String timeSlotExact) {
        // Uses request code 10, which onActivityResult checks. The app bar is the shared element
        // for the transition.
        ActivityCompat.startActivityForResult(this, new Intent(this, NewReservationActivity.class).putExtra("avatar", avatarUrl).putExtra("nodeName", nodeName).putExtra("name", name).putExtra("reservationWaitingTime", waitingTime).putExtra("ftId", timeSlotId).putExtra("nodeId", nodeId).putExtra("type", type).putExtra("time", timeSlotString).putExtra("date", timeSlotExact), 10, ActivityOptionsCompat.makeSceneTransitionAnimation(this, findViewById(R.id.appBarLayout), b.g.m.s.F(findViewById(R.id.appBarLayout))).toBundle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the new-reservation screen closes this list too. Other results leave it
        // open.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getScreenName() {
        return "ReservationActivity";
    }
}
