/*
 * Shows the bookable dates for a doctor or a service at a node and hands a chosen slot on to
 * NewReservationActivity. onCreate reads the ids and display fields from the intent extras, builds
 * the adapter and calls getDate. getDate asks the server for the node's current time and booking
 * offsets and from them works out the first date to list. Then either getData or
 * getOnlineReserveData loads dates one month-long window at a time, and each reply moves the
 * shared start fields past the window just fetched. Empty windows are skipped automatically until
 * seven in a row come back empty, and a successful booking on the next screen closes this one too.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Adapter.ReservationDatesAdapter;
import ir.bravalia.shafadoc.Models.ReservationDatesModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.ConvertDate;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationActivity extends BaseActivity {

    /**
     * Number of consecutive empty windows tolerated; because freeMonth is compared with >, loading
     * stops on the seventh empty window in a row, not the sixth.
     */
    static final int FREE_MONTH_THRESHOLD = 6;
    public static final String TAG = "ReservationActivity";
    /**
     * True when the screen was opened for a service rather than a doctor, that is when doc_id was
     * missing or 0; it picks the id handed to the adapter and the request made in getData.
     */
    boolean service = false;
    long doc_id, serviceId, node_id;
    /**
     * lastYearFrom, lastMonthFrom and lastDayFrom hold the start of the next window to request;
     * getDate sets them first, and each reply moves them to the day after the window just
     * requested.
     */
    int type,lastDayFrom, lastMonthFrom, lastYearFrom;
    String name, nodeName, description, avatar;
    float reservationWaitingTime;
    RecyclerView recyclerView;
    /**
     * Count of consecutive empty windows, reset to 0 by any non-empty reply and compared against
     * FREE_MONTH_THRESHOLD.
     */
    int freeMonth;
    /**
     * End of the window most recently requested; it is a field because the reply callback reads it
     * to set the next start, and each getData or getOnlineReserveData call overwrites it.
     */
    ConvertDate toDate;
    ReservationDatesAdapter reservationDatesAdapter;
    CoordinatorLayout coordinatorLayout;
    /**
     * The launching intent, cached in onCreate so the callbacks can read the video_adv, voice_adv
     * and text_adv extras.
     */
    Intent getIntent;
    /**
     * Names of the online consultation kinds whose extra is the string "true"; filled in getDate
     * and passed to the adapter.
     */
    List<String> onlineReserveList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);

        Bundle bundle = getIntent().getExtras();
        // Without extras there is nothing to show, so the screen closes before any view or request
        // is set up.
        if (bundle == null) {
            finish();
            return;
        }

        node_id = bundle.getLong("node_id", 0);

        doc_id = bundle.getLong("doc_id", 0);
        // A doc_id of 0, which is also the value when the extra is missing, switches to service
        // mode, and that mode then needs a non-zero serviceId or the screen closes.
        if (doc_id == 0) {
            serviceId = bundle.getLong("serviceId", 0);
            service = true;
            if (serviceId == 0) {
                finish();
                return;
            }
        }

        type = bundle.getInt("type",0);
        name = bundle.getString("name");
        nodeName = bundle.getString("node");
        description = bundle.getString("description", "");
        avatar = bundle.getString("avatar");
        // Defaults to 1 when the extra is absent; it is not used here except to be forwarded
        // unchanged to NewReservationActivity.
        reservationWaitingTime = bundle.getFloat("reservationWaitingTime", 1f);

        ((TextView)findViewById(R.id.name_txt)).setText(name);
        ((TextView)findViewById(R.id.node_txt)).setText(nodeName);

        coordinatorLayout = findViewById(R.id.activity_reservation);
        recyclerView = findViewById(R.id.recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        Glide.with(this)
                .load(avatar)
                .centerCrop()
                .into((CircleImageView)findViewById(R.id.avatar));

        // The adapter gets a single id, serviceId in service mode and doc_id otherwise, together
        // with the flag that says which of the two it is.
        reservationDatesAdapter = new ReservationDatesAdapter(this, description, node_id, service ? serviceId : doc_id, service);
        recyclerView.setAdapter(reservationDatesAdapter);
        getIntent = getIntent();
        // Starts the loading chain; the list stays empty until getDate's reply fixes the first
        // start date.
        getDate();
    }

    @Override
    public String getTAG() {
        return TAG;
    }


    /**
     * Fetches the node's current time and offsets, turns them into the first date to list, then
     * picks online or in-person loading. Any failure, including a malformed reply, shows a
     * snackbar whose action reruns getDate from scratch.
     */
    private void getDate() {
        Trans.getTimeOfNode(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int timeDefH = object.getInt("time_def_h");
                    int timeDefDay = object.getInt("time_def_day");
                    String time_now = object.getString("time_now");
                    // time_now is read by position, so it must hold a four-digit year, a two-digit
                    // month and a two-digit day at offsets 0, 5 and 8, with the two-digit hour
                    // right after the 'T'.
                    lastYearFrom = Integer.parseInt(time_now.substring(0, 4));
                    lastMonthFrom = Integer.parseInt(time_now.substring(5, 7));
                    lastDayFrom = Integer.parseInt(time_now.substring(8, 10));
                    // The first listed day is time_def_day + 1 days after today; for example day
                    // 10 with time_def_day 2 gives 13, and the hour check below can raise it to
                    // 14.
                    lastDayFrom = lastDayFrom + timeDefDay + 1;
                    // past the node's cutoff hour, start one day later
                    if (Integer.parseInt(time_now.substring(time_now.indexOf("T") + 1, time_now.indexOf("T") + 3)) > timeDefH) {
                        lastDayFrom += 1;
                    }
                    // The day may now exceed the month's length; the three fields are replaced
                    // with the Gregorian year, month and day that ConvertDate reports for this
                    // value.
                    ConvertDate lastDate = new ConvertDate(lastYearFrom, lastMonthFrom, lastDayFrom);
                    lastYearFrom = lastDate.getGregorianYear();
                    lastMonthFrom = lastDate.getGregorianMonth();
                    lastDayFrom = lastDate.getGregorianDay();
                    // Online loading is used only when all three extras are present; if any one is
                    // missing, the in-person getData path runs even when the others are "true".
                    if(getIntent.getStringExtra("video_adv") != null && getIntent.getStringExtra("voice_adv") != null && getIntent.getStringExtra("text_adv") != null )
                    {
                        onlineReserveList = new ArrayList<>();
                        if(getIntent.getStringExtra("video_adv").equals("true"))
                            onlineReserveList.add("video_adv");
                        if(getIntent.getStringExtra("voice_adv").equals("true"))
                            onlineReserveList.add("voice_adv");
                        if(getIntent.getStringExtra("text_adv").equals("true"))
                            onlineReserveList.add("text_adv");

                        // The adapter receives the list before the first online request is sent,
                        // so it is in place before any dates arrive.
                        reservationDatesAdapter.setOnlineReserveList(onlineReserveList);
                        getOnlineReserveData();
                    }
                    else {

                        getData();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply with a missing key ends up in the same retry snackbar as a failed
                    // request.
                    onErrorResponse(e.getMessage());
                }
            }

            @Override
            public void onErrorResponse(String message) {
                Utils.customSnackBarForServerError(ReservationActivity.this, coordinatorLayout, message, Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() {
                        getDate();
                        return null;
                    }
                });
            }
        }, TAG, node_id);
    }

    /**
     * Requests one window of dates, from the current start to one month later, from the service or
     * the doctor endpoint. Each empty reply at once requests the following window, so a run of
     * empty months is skipped without user action; a non-empty reply adds its dates to the adapter
     * and this method issues no further request itself.
     */
    public void getData() {
        // The end is built from the same day one month on, so a lastMonthFrom of 12 hands
        // ConvertDate a month of 13; the window ends at whatever Gregorian date ConvertDate
        // reports for it.
        toDate = new ConvertDate(lastYearFrom, lastMonthFrom + 1, lastDayFrom);
        ConvertDate forDate = new ConvertDate(lastYearFrom, lastMonthFrom, lastDayFrom);
        if (service) {
            // Both dates are sent as year-month-day strings with month and day padded to two
            // digits, so month 3 and day 7 become 03 and 07.
            Trans.getServiceReserveDates(new AsyncResponse<String>() {
                @Override
                public void onResponse(String response) {
                    // The next start moves to the day after this window's end as soon as a reply
                    // arrives, before it is parsed; the day may pass the month's length and is
                    // only turned into a date when the next call builds forDate from it.
                    lastYearFrom = toDate.getGregorianYear();
                    lastMonthFrom = toDate.getGregorianMonth();
                    lastDayFrom = toDate.getGregorianDay() + 1;
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() == 0) {
                            // Example: six empty replies in a row bring freeMonth to 6, and each
                            // one requests another window; the seventh makes it 7, which is over
                            // the threshold, so loading stops.
                            freeMonth++;
                            if (freeMonth > FREE_MONTH_THRESHOLD) {
                                // Loading ends here: the footer is removed and, when no dates were
                                // ever added, the list is swapped for the empty-state text view.
                                reservationDatesAdapter.removeFooter();
                                if (reservationDatesAdapter.getItemCount() == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    findViewById(R.id.textview).setVisibility(View.VISIBLE);
                                }
                            } else {
                                getData();
                            }
                        } else {
                            // Any dates found reset the count, so the seven-window limit applies
                            // only to consecutive empty windows.
                            freeMonth = 0;
                            List<ReservationDatesModel> models = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                ReservationDatesModel model = new ReservationDatesModel();
                                // Each element must carry a start string and an IsFull boolean; a
                                // missing key throws and sends the whole reply to onErrorResponse,
                                // so none of its dates are added.
                                model.date = jsonObject.getString("start");
                                model.isFull = jsonObject.getBoolean("IsFull");
                                models.add(model);
                            }
                            // The loading row is hidden before the new items are appended.
                            reservationDatesAdapter.hideLoading();
                            reservationDatesAdapter.addItems(models);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onErrorResponse(e.getMessage());
                    }
                }

                @Override
                public void onErrorResponse(String message) {
                    // After a failed request the retry reruns the same window, because the start
                    // fields are advanced only in onResponse and still hold this window's start.
                    Utils.customSnackBarForServerError(ReservationActivity.this, coordinatorLayout, message, Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                        @Override
                        public Object call() {
                            getData();
                            return null;
                        }
                    });
                }
            }, TAG, node_id, serviceId, forDate.getGregorianYear() + "-" + (forDate.getGregorianMonth() < 10 ? ("0" + forDate.getGregorianMonth()) : forDate.getGregorianMonth()) + "-" + (forDate.getGregorianDay() < 10 ? ("0" + forDate.getGregorianDay()) : forDate.getGregorianDay()), toDate.getGregorianYear() + "-" + (toDate.getGregorianMonth() < 10 ? ("0" + toDate.getGregorianMonth()) : toDate.getGregorianMonth()) + "-" + (toDate.getGregorianDay() < 10 ? ("0" + toDate.getGregorianDay()) : toDate.getGregorianDay()));
        } else {
            // The doctor request takes doc_id before node_id, while the service request above
            // takes node_id before serviceId; apart from that the window handling matches the
            // service branch.
            Trans.getReserveDates(new AsyncResponse<String>() {
                @Override
                public void onResponse(String response) {
                    lastYearFrom = toDate.getGregorianYear();
                    lastMonthFrom = toDate.getGregorianMonth();
                    lastDayFrom = toDate.getGregorianDay() + 1;
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() == 0) {
                            freeMonth++;
                            if (freeMonth > FREE_MONTH_THRESHOLD) {
                                reservationDatesAdapter.removeFooter();
                                if (reservationDatesAdapter.getItemCount() == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    findViewById(R.id.textview).setVisibility(View.VISIBLE);
                                }
                            } else {
                                getData();
                            }
                        } else {
                            freeMonth = 0;
                            List<ReservationDatesModel> models = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                ReservationDatesModel model = new ReservationDatesModel();
                                model.date = jsonObject.getString("start");
                                model.isFull = jsonObject.getBoolean("IsFull");
                                models.add(model);
                            }
                            reservationDatesAdapter.hideLoading();
                            reservationDatesAdapter.addItems(models);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onErrorResponse(e.getMessage());
                    }
                }

                @Override
                public void onErrorResponse(String message) {
                    Utils.customSnackBarForServerError(ReservationActivity.this, coordinatorLayout, message, Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                        @Override
                        public Object call() {
                            getData();
                            return null;
                        }
                    });
                }
            }, TAG, doc_id, node_id, forDate.getGregorianYear() + "-" + (forDate.getGregorianMonth() < 10 ? ("0" + forDate.getGregorianMonth()) : forDate.getGregorianMonth()) + "-" + (forDate.getGregorianDay() < 10 ? ("0" + forDate.getGregorianDay()) : forDate.getGregorianDay()), toDate.getGregorianYear() + "-" + (toDate.getGregorianMonth() < 10 ? ("0" + toDate.getGregorianMonth()) : toDate.getGregorianMonth()) + "-" + (toDate.getGregorianDay() < 10 ? ("0" + toDate.getGregorianDay()) : toDate.getGregorianDay()));
        }
    }


    /**
     * Same month-window loading as getData, but against the online reservation endpoint, with the
     * raw video_adv, voice_adv and text_adv extras sent along. Empty replies recurse into this
     * method rather than getData, so the online chain never switches to in-person dates.
     */
    public void getOnlineReserveData() {
        toDate = new ConvertDate(lastYearFrom, lastMonthFrom + 1, lastDayFrom);
        ConvertDate forDate = new ConvertDate(lastYearFrom, lastMonthFrom, lastDayFrom);
        Trans.getOnlineReserveDates(
                new AsyncResponse<String>() {
                    @Override
                    public void onResponse(String response) {
                        lastYearFrom = toDate.getGregorianYear();
                        lastMonthFrom = toDate.getGregorianMonth();
                        lastDayFrom = toDate.getGregorianDay() + 1;
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            if (jsonArray.length() == 0) {
                                freeMonth++;
                                if (freeMonth > FREE_MONTH_THRESHOLD) {
                                    reservationDatesAdapter.removeFooter();
                                    if (reservationDatesAdapter.getItemCount() == 0) {
                                        recyclerView.setVisibility(View.GONE);
                                        findViewById(R.id.textview).setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    // Requests the next window straight away while the empty run
                                    // is still within the threshold.
                                    getOnlineReserveData();
                                }
                            } else {
                                freeMonth = 0;
                                List<ReservationDatesModel> models = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    ReservationDatesModel model = new ReservationDatesModel();
                                    model.date = jsonObject.getString("start");
                                    model.isFull = jsonObject.getBoolean("IsFull");
                                    models.add(model);
                                }
                                reservationDatesAdapter.hideLoading();
                                reservationDatesAdapter.addItems(models);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onErrorResponse(e.getMessage());
                        }
                    }

                    @Override
                    public void onErrorResponse(String message) {
                        Utils.customSnackBarForServerError(ReservationActivity.this, coordinatorLayout, message, Snackbar.LENGTH_LONG, "سعی مجدد", new Callable() {
                            @Override
                            public Object call() {
                                // A retry repeats the online request, never the in-person one.
                                getOnlineReserveData();
                                return null;
                            }
                        });
                    }
                }, TAG, doc_id , node_id , forDate.getGregorianYear() + "-" + (forDate.getGregorianMonth() < 10 ? ("0" + forDate.getGregorianMonth()) : forDate.getGregorianMonth()) + "-" + (forDate.getGregorianDay() < 10 ? ("0" + forDate.getGregorianDay()) : forDate.getGregorianDay()), toDate.getGregorianYear() + "-" + (toDate.getGregorianMonth() < 10 ? ("0" + toDate.getGregorianMonth()) : toDate.getGregorianMonth()) + "-" + (toDate.getGregorianDay() < 10 ? ("0" + toDate.getGregorianDay()) : toDate.getGregorianDay()) ,
                getIntent.getStringExtra("video_adv"),
                getIntent.getStringExtra("voice_adv"),
                getIntent.getStringExtra("text_adv")
        );
    }

    /**
     * Opens the booking screen for one slot, passing the slot details given as arguments plus the
     * doctor and node data stored in onCreate. It starts with request code 10 and a shared-element
     * transition on the app bar, matched by that view's transition name, so the header animates
     * into the next screen.
     */
    public void showReserveActivity(long ftId,  String time, String date, String ft_type,  String description) {
        Intent intent = new Intent(this, NewReservationActivity.class)
                .putExtra("avatar", avatar)
                .putExtra("nodeName", nodeName)
                .putExtra("name", name)
                .putExtra("reservationWaitingTime", reservationWaitingTime)
                .putExtra("ftId", ftId)
                .putExtra("nodeId", node_id)
                .putExtra("type", type)
                .putExtra("time", time)
                .putExtra("date", date)
                .putExtra("ft_type", ft_type)
                .putExtra("description", description);

        ActivityCompat.startActivityForResult(this, intent,
                10, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        findViewById(R.id.appBarLayout),
                        ViewCompat.getTransitionName(findViewById(R.id.appBarLayout))).toBundle());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 is the one used in showReserveActivity; when the booking screen returns
        // RESULT_OK this screen finishes as well, while any other result leaves the date list
        // open.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
