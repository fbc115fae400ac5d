/*
 * Shows a searchable, paged list of doctors, services and care centres with ad banners placed
 * between them, plus a navigation drawer for account and app pages. onCreate reads the query and
 * filters from the launching intent, binds the views and calls search(), which requests one page
 * of COUNT results. LoadData parses that page off the main thread into model objects, hands them
 * to the adapter and then calls getAds to place a banner. The filter button, the search box and
 * location updates all write shared fields (query, selectedTypes, sorting flags, lastLocation)
 * that the next search() reads. page, total and adsCount carry the paging state from one of these
 * calls to the next.
 */
package ir.bravalia.shafadoc.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Adapter.ConsultationAdapter;
import ir.bravalia.shafadoc.Helper.HandleAppStores;
import ir.bravalia.shafadoc.Models.DocModel;
import ir.bravalia.shafadoc.Models.NodeModel;
import ir.bravalia.shafadoc.Models.SearchAdModel;
import ir.bravalia.shafadoc.Models.ServiceModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.UI.MaterialSearchView;
import ir.bravalia.shafadoc.Utils.BottomOffsetDecoration;
import ir.bravalia.shafadoc.Utils.ConvertDate;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.Utils.WrapContentLinearLayoutManager;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.fragments.SearchFragment;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Play Services connection and location listener, so the client built in
 * buildGoogleApiClient reports back into onConnected, onConnectionSuspended, onConnectionFailed
 * and onLocationChanged. It also receives clicks on the drawer's items.
 */
public class ConsultationActivity extends BaseActivity implements GoogleApiClient
        .ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, NavigationView
        .OnNavigationItemSelectedListener {

    /**
     * Number of results per page sent to the server. The ad position formula in getAds and the
     * last-page test in onPostExecute use a literal 10 that equals this value.
     */
    private static final int COUNT = 10;
    /**
     * Attached to every search and ad request issued here and passed to the request queue's remove
     * call in search(); it is also the log tag.
     */
    private static final String TAG = "SearchActivity";
    /**
     * Mirrors the stored logged-in flag. onResume compares the two and rebuilds the drawer header
     * only when they differ.
     */
    private boolean logged = false;
    private CoordinatorLayout coordinatorLayout;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private SharedPreferences account;
    private View errorView;
    private ConsultationAdapter nodesAdapter;
    private GoogleApiClient googleApiClient;
    private MaterialSearchView searchView;
    /**
     * Text sent with every search. The filter screen or the search box replaces it, and newSearch
     * derives the toolbar title from it.
     */
    private String query;
    private String title;
    /**
     * Sent to the server as 0 or 1. When true, the request also carries lastLocation and the
     * parsers read each item's dis field.
     */
    private boolean distanceSorting = false;
    /**
     * Sent to the server as 0 or 1; it is reset by newSearch but kept by searchParametersChanged.
     */
    private boolean reserveSorting = false;
    /**
     * Latest fix from the fused location provider. It stays null until the first update arrives,
     * so the filter screen is told whether distance sorting can be offered.
     */
    private Location lastLocation;
    private int cityId = 0;
    /**
     * Type filter passed to search and to the filter screen. It is kept non-null, with an empty
     * string when the intent or the filter result gives none.
     */
    private String selectedTypes;
    private String visibleTypes;
    /**
     * Number of result pages already loaded. search() asks for page + 1, so requests are
     * one-based.
     */
    private int page = 0;
    /**
     * Filtered result count from the latest response, compared with page * 10 to detect the last
     * page.
     */
    private int total = 0;
    /**
     * Number of ad banners inserted so far. Each later ad position is shifted by this count
     * because earlier banners push result rows down.
     */
    private int adsCount = 0;
    /**
     * Maps numeric degree codes from the server to labels for parseDoctor. The label stored under
     * code 4 counts as no degree and is never assigned to a doctor.
     */
    Map<Integer, String> degreeMap = new HashMap<>();


    /**
     * Returns the same tag used for requests and logs.
     */
    @Override
    String getTAG() {
        return TAG;
    }

    Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Back closes one layer per press: first the suggestion fragment (also closing the search
        // box), then an open search box, then the drawer. Only when none of these is open does it
        // disable itself so the dispatcher falls through to the default handling, then re-enables
        // itself for later presses and suppresses the exit animation.
        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (searchFragment.isAdded()) {
                            searchView.closeSearch();
                            getSupportFragmentManager().beginTransaction()
                                    .remove(searchFragment).commit();
                        } else if (searchView.isSearchOpen())
                            searchView.closeSearch();
                        else if (drawer.isDrawerOpen(GravityCompat.START))
                            drawer.closeDrawer(GravityCompat.START);
                        else {
                            // Disabling first is required, otherwise the dispatcher would route
                            // this press straight back into this callback.
                            setEnabled(false);
                            getOnBackPressedDispatcher().onBackPressed();
                            setEnabled(true);
                            overridePendingTransition(0, 0);
                        }
                    }
                });
        // Views must be bound before the drawer, toolbar and adapter setup below uses them.
        references();
        query = getIntent().getStringExtra("query");
        // The title falls back to the query when the intent supplies none. LoadData later splits
        // this title into the words it highlights.
        if ((title = getIntent().getStringExtra("title")) == null) {
            title = query;
        }
        degreeMap.put(0, "هیات علمی");
        degreeMap.put(1, "دانشیار");
        degreeMap.put(2, "استادیار");
        degreeMap.put(3, "استاد");
        degreeMap.put(4, "ندارد");

        selectedTypes = getIntent().getStringExtra("type");
        visibleTypes = getIntent().getStringExtra("visibleTypes");
        // A speciality extra with any value marks the title as the current speciality, which the
        // filter button then forwards.
        if (getIntent().getStringExtra("speciality") != null) {
            speciality = title;
        }
        // Defaults when the intent has no filters: no selected types, and all ten digits visible.
        if (selectedTypes == null) selectedTypes = "";
        if (visibleTypes == null) visibleTypes = "1234567890";

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        // The toggle links the toolbar's navigation button to the drawer; syncState sets its icon
        // to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.addItemDecoration(new BottomOffsetDecoration((int) getResources()
                .getDimension(R.dimen.offset)));
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getApplicationContext
                ()));

        // One adapter serves the whole screen. Later searches clear and refill it rather than
        // replacing it.
        nodesAdapter = new ConsultationAdapter(this, coordinatorLayout);
        recyclerView.setAdapter(nodesAdapter);

        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        // The account preferences hold the logged flag plus name and family, which onResume and
        // the support dialog read.
        account = getSharedPreferences("account", 0);

        // Apply insets to the NavigationView header so its content clears the status bar.
        Utils.applyStatusBarInsetToNavHeader(navigationView.getHeaderView(0));
        // The header button acts on the current state. When logged in it logs out, shows a
        // confirmation and calls onResume directly so the header sees the changed flag and
        // switches to guest mode; otherwise it opens the login screen. The drawer closes in both
        // cases.
        navigationView.getHeaderView(0).findViewById(R.id.login_logout_txt).setOnClickListener(new View
                .OnClickListener() {
            public void onClick(View v) {
                if (logged) {
                    Utils.logOut(getApplicationContext(), account, true);
                    Utils.customSnackBar(getApplicationContext(), coordinatorLayout,
                            "خروج از حساب کاربری با موفقیت انجام شد!", 0);
                    onResume();
                } else
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        // Created here because the back callback and the search listeners call isAdded and filter
        // on this instance.
        searchFragment = new SearchFragment();

        buildGoogleApiClient();
        // The city comes from the shared preferences, not the intent; newSearch reads it again in
        // the same way.
        cityId = getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("cityId", 0);
        // distanceSorting starts false, so this first request does not depend on a location having
        // arrived.
        search();
    }

    /**
     * Builds the client only when Play Services reports SUCCESS; otherwise lastLocation stays null
     * and distance sorting is not offered. The client is created once and reused when
     * onActivityResult calls this again.
     */
    private void buildGoogleApiClient() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ==
                ConnectionResult.SUCCESS) {
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            if (!googleApiClient.isConnected() || !googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without the fine location permission, it asks for it with request code 1 and returns.
        // onRequestPermissionsResult calls back in here once permission is granted, so location
        // updates start on that second pass.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            return;
        }
        // Asks for high-accuracy fixes about once per second, each delivered to onLocationChanged.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest,
                this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only a grant for request 1 restarts the flow. A denial leaves lastLocation null, and the
        // filter screen then gets distanceEnabled false.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager
                .PERMISSION_GRANTED) {
            onConnected(null);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 is the filter screen opened by the floating button in references().
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The filter result replaces the filter state. A missing city gives 0 and missing
                // types give an empty string.
                cityId = data.getIntExtra("city", 0);
                selectedTypes = data.getStringExtra("selectedTypes");
                if (selectedTypes == null) selectedTypes = "";
                // serviceType is replaced only by a non-null value, so the equals call in search()
                // always has an object to work on.
                if (data.getStringExtra("serviceType") != null) serviceType = data.getStringExtra
                        ("serviceType");
                // An empty or missing query falls back to the query the activity was launched
                // with. For example, a result carrying an empty query restores the intent's query
                // rather than searching for nothing.
                if (data.getStringExtra("query") != null && data.getStringExtra("query").length()
                        > 0)
                    query = data.getStringExtra("query");
                else query = getIntent().getStringExtra("query");

                // The title extra becomes the speciality in every case, but one placeholder
                // literal is kept off the toolbar.
                if (data.getStringExtra("title") != null) {
                    if (!data.getStringExtra("title").equals("تخصص"))
                        toolbar.setTitle(data.getStringExtra("title"));
                    speciality = data.getStringExtra("title");
                }
                distanceSorting = data.getBooleanExtra("distanceSorting", false);

                reserveSorting = data.getBooleanExtra("reserveSorting", false);
                // Restarts paging from the first page with the new filters.
                searchParametersChanged();
            }
        } else if (requestCode == 1) {
            // For code 1, an OK result retries building the client and any other result closes the
            // screen.
            if (resultCode == RESULT_OK)
                buildGoogleApiClient();
            else finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stored here; the next search and the filter button read it.
        lastLocation = location;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Stops location updates while the connection is suspended, if the client still reports
        // itself connected.
        if (googleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Fetches one ad for the page just loaded and inserts it into the list once its image has
     * downloaded. onPostExecute calls this after search() has already incremented page, so
     * tempPage is the one-based number of that page; capturing it keeps the position right even if
     * page moves on before the response.
     */
    public void getAds() {
        final int tempPage = page;
        Trans.getSearchAds(getApplicationContext(), new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    final String url = jsonObject.getString("url");
                    final String imageUrl = jsonObject.getString("imageUrl");
                    final int index = jsonObject.getInt("index");
                    // The ad is added only after Glide delivers the image, so if the image never
                    // loads, that page gets no banner.
                    Glide.with(getApplicationContext()).load(imageUrl).into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable>
                                transition) {
                            final SearchAdModel searchAdModel = new SearchAdModel();
                            searchAdModel.drawable = resource;
                            searchAdModel.url = url;
                            searchAdModel.imageUrl = imageUrl;
                            searchAdModel.index = index;
                            searchAdModel.page = tempPage;
                            // The node link fields are optional. They are filled only when node_id
                            // is present, not null and non-zero, and type, title and docId are
                            // each copied only when not null.
                            if (jsonObject.has("node_id")) {
                                try {
                                    if (!jsonObject.isNull("node_id") && jsonObject.getLong("node_id") != 0) {
                                        searchAdModel.nodeId = jsonObject.getLong("node_id");

                                        if (!jsonObject.isNull("node_type")
                                              )
                                            searchAdModel.nodeType = jsonObject.getString("node_type");
                                        if (!jsonObject.isNull("node_title"))
                                            searchAdModel.nodeTitle = jsonObject.getString("node_title");

                                        if (jsonObject.has("docId") && !jsonObject.isNull("docId")) {
                                            searchAdModel.docId = jsonObject.getLong("docId");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The position is the ad's index within its page, offset by the rows
                            // of earlier pages and by ads already inserted. For page 2, index 3
                            // and one earlier ad, the row is (2 - 1) * 10 + 3 + 1 = 14.
                            nodesAdapter.addItem(searchAdModel, (tempPage - 1) * 10 + searchAdModel
                                    .index + adsCount);
                            // Counted after the insert, so the next ad shifts past this one.
                            adsCount++;
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Ad errors are ignored and the result list stays as it is.
            @Override
            public void onErrorResponse(String message) {

            }
        }, TAG, query, page);
    }

    /**
     * Requests the next page with the current query, filters and sorting, showing a loading row
     * first. A non-zero filtered count advances page and sends the data to LoadData. A zero count
     * removes the loading row and shows the error view. A failure offers an indefinite retry
     * snackbar that calls search again.
     */
    public void search() {
        nodesAdapter.showLoading();
        // The same tag is attached to the new request below, so removal by tag targets requests
        // issued from this screen.
        AppController.getInstance().removeFromRequestQueue(TAG);
        // The launching intent decides the conclution flag: the online_consultation type sets it
        // and clears the type filter, any other type clears it, and no type leaves it unchanged.
        if (getIntent().getStringExtra("type") != null) {
            if (getIntent().getStringExtra("type").equals("online_consultation")) {
                selectedTypes = "";
                conclution = true;
            } else conclution = false;
        }

        // One service type literal also forces the flag on, whatever the intent says.
        if (serviceType.equals("مطب-مشاوره")) {
            conclution = true;
        }

        Trans.search(getApplicationContext(), new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse consultation: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // filtered is the total number of matches, not the size of this page.
                    total = jsonObject.getInt("filtered");
                    if (total != 0) {
                        errorView.setVisibility(View.GONE);
                        // Incremented before parsing, so LoadData's last-page test and getAds both
                        // see the page just received.
                        page++;
                        new LoadData().execute(jsonObject.getJSONArray("data"));
                    } else {
                        nodesAdapter.removeLoadMore();
                        errorView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String message) {
                // A count of 1 means only the loading row is present, so it is removed before the
                // retry snackbar appears.
                if (nodesAdapter.getItemCount() == 1) nodesAdapter.removeLoadMore();
                Utils.customSnackBarForServerError(getApplicationContext(), coordinatorLayout,
                        message, Snackbar
                                .LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                            @Override
                            public Object call() throws Exception {
                                search();
                                return null;
                            }
                        });
            }
        }, TAG, query, page + 1, COUNT, 0, (reserveSorting ? 1 : 0), (distanceSorting ? 1 : 0),
                (distanceSorting ? lastLocation.getLatitude() : 0), (distanceSorting ? lastLocation
                        .getLongitude() : 0), selectedTypes, conclution);
    }

    /**
     * Starts over for a query typed in the search box. It clears paging, sorting and the list,
     * rereads the city, derives the title and widens both type filters to every digit before
     * searching.
     */
    public void newSearch() {
        page = 0;
        distanceSorting = false;
        reserveSorting = false;
        searchView.closeSearch();
        nodesAdapter.refreshAdapter();
        cityId = getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("cityId", 0);
        title = query;
        // Icon-style queries become readable titles: icon-dental-clinic first becomes
        // -dental-clinic and then " dental clinic", keeping the leading space.
        if (title.contains("icon"))
            title = title.replace("icon", "").replace("-", " ");
        getSupportActionBar().setTitle(title);
        // Unlike onCreate, which defaults selectedTypes to an empty string, a new search selects
        // every type.
        selectedTypes = "1234567890";
        visibleTypes = "1234567890";
        search();
    }

    /**
     * Reloads the current query from the first page after the filters change. Unlike newSearch, it
     * keeps the sorting, type filters and title.
     */
    public void searchParametersChanged() {
        page = 0;
        nodesAdapter.refreshAdapter();
        search();
    }

    /**
     * Sets the query from outside the activity. newSearch then recomputes the title from the same
     * query, overriding the value set here.
     */
    public void setQueryText(String query) {
        this.query = query;
        title = query;
        newSearch();
    }

    /**
     * Routes drawer items to screens, a share chooser, a support dialog or in-app browser tabs.
     * Every branch ends by closing the drawer, and the method returns true so the item counts as
     * handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.home) {
            finish();
        } else if (id == R.id.nav_share) {
            // Share sends plain text, with the subject and message taken from string resources,
            // through a chooser.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(HandleAppStores
                    .SHARE_MESSAGE_TYPE));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } else if (id == R.id.nav_info) {
            startActivity(new Intent(getApplicationContext(), AboutActivity.class));
        } else if (id == R.id.events) {
            startActivity(new Intent(getApplicationContext(), ReservedTimesActivity.class));
        } else if (id == R.id.help) {
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
        
        }else if (id == R.id.nav_send) {
            // nothing to do for this item
        } else if (id == R.id.nav_support) {
            // Two-row support dialog. The row texts contain HTML markup, so the adapter renders
            // them with Html.fromHtml and shows the message icon for row 0 and the call icon for
            // any other row.
            AlertDialog.Builder builder = new AlertDialog.Builder(ConsultationActivity.this);
            String[] strings = {"ارسال پیغام", "تماس <small>(روزهای کاری ساعت ۱۰ الی ۱۶)<small/>"};
            builder.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout
                    .row_layout_dialog_list, R.id.text, strings) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v.findViewById(R.id.text))
                            .setText(Html.fromHtml(getItem(position)));
                    if (position == 0)
                        ((ImageView) v.findViewById(R.id.image))
                                .setImageResource(R.drawable.support_message);
                    else
                        ((ImageView) v.findViewById(R.id.image))
                                .setImageResource(R.drawable.support_call);
                    return v;
                }
            }, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Row 0 opens support messaging for logged-in users and the login screen
                    // otherwise. Row 1 dials the support number, and a snackbar appears if
                    // starting the dial intent throws.
                    if (which == 0) {
                        if (account.getBoolean("logged", false))
                            startActivity(new Intent(getApplicationContext(), SupportMessageActivity
                                    .class));
                        else {
                            Intent intent = new Intent(getApplicationContext(),
                                    LoginActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse(AppController.getInstance()
                                    .supportTell));
                            startActivity(callIntent);
                        } catch (Exception e) {
                            Utils.customSnackBar(getApplicationContext(), coordinatorLayout,
                                    getResources().getString(R.string.telephone_not_available), 0);
                        }
                    }
                }
            });
            // The list styling needs the created dialog because getListView is read from it. It
            // sets a custom divider, removes the footer divider and makes the overscroll footer
            // transparent.
            AlertDialog alert = builder.create();
            alert.getListView().setDivider(getResources().getDrawable(R.drawable.line_divider));
            alert.getListView().setFooterDividersEnabled(false);
            alert.getListView().setOverscrollFooter(new ColorDrawable(0));
            alert.show();
        } else if (id == R.id.map) {
            startActivity(new Intent(getApplicationContext(), MapActivity.class));
        } else if (id == R.id.settings) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        } else if (id == R.id.nav_faq) {
            // Opens the help page in a custom tab styled with the app's colours, showing the page
            // title and hiding the URL bar on scroll.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // set toolbar color and/or setting custom actions before invoking build()
            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            builder.setShowTitle(true);
            builder.enableUrlBarHiding();
            builder.setSecondaryToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
            // Once ready, call CustomTabsIntent.Builder.build() to create a CustomTabsIntent
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse("https://clinic-portal.example/" + "/fa/Page/help"));
        } else if (id == R.id.bookmarks) {
            startActivity(new Intent(getApplicationContext(), BookmarksActivity.class));
        } else if (id == R.id.doc_signup) {
            // Same tab styling as the help item, but for the doctor signup page.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            builder.setShowTitle(true);
            builder.enableUrlBarHiding();
            builder.setSecondaryToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
            CustomTabsIntent customTabsIntent = builder.build();
            // Adds the new-task flag to this tab's launch intent only.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.launchUrl(this, Uri.parse("https://clinic-portal.example/" + "/fa/fordoc"));
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private SearchFragment searchFragment;

    /**
     * Binds the search box to the toolbar's search item and sets its listener: typing shows a
     * suggestion fragment filtered by the text, and submitting runs newSearch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String _query) {
                // Submissions of one character or fewer are ignored but still reported as handled.
                if (_query.length() > 1) {
                    if (searchFragment != null) {
                        getSupportFragmentManager().beginTransaction().remove(searchFragment)
                                .commitAllowingStateLoss();
                    }
                    query = _query;
                    newSearch();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text removes the suggestion fragment.
                if (newText.isEmpty()) {
                    if (searchFragment != null) {
                        getSupportFragmentManager().beginTransaction().remove(searchFragment)
                                .commitAllowingStateLoss();
                    }
                } else {
                    // Runs queued fragment transactions first so that isAdded reflects any add or
                    // remove still pending. This keeps the fragment from being added twice during
                    // fast typing.
                    getSupportFragmentManager().executePendingTransactions();
                    if (!searchFragment.isAdded()) {
                        getSupportFragmentManager().beginTransaction()
                                .add(R.id.container, searchFragment, "Search").commitAllowingStateLoss();
                    }
                    searchFragment.filter(newText);
                }
                // Returns false, leaving the change unconsumed.
                return false;
            }
        });
        return true;
    }

    /**
     * Refreshes the drawer to match the stored login flag, then updates the profile image and
     * unchecks every drawer item. The header texts, the avatar click and menu items 2 and 3 change
     * only when the stored flag differs from logged, which is then flipped to match.
     */
    @Override
    protected void onResume() {
        if (logged != account.getBoolean("logged", false)) {
            logged = !logged;
            View navHeader = navigationView.getHeaderView(0);
            CircleImageView profile_image = (CircleImageView) navHeader.findViewById(R.id
                    .nav_profile_image);
            TextView patient_name_txt = (TextView) navHeader.findViewById(R.id.patient_name_txt);
            TextView login_logout_txt = (TextView) navHeader.findViewById(R.id.login_logout_txt);
            if (logged) {
                // On login, it registers the player id, shows name and family, makes the avatar
                // open the profile and enables menu items 2 and 3. The logout branch reverses each
                // of these and shows the guest label.
                Utils.addPlayerId();
                login_logout_txt.setText("خروج");
                patient_name_txt.setText(account.getString("name", "")
                        + " " + account.getString("family", ""));
                profile_image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(), ProfileActivity
                                .class));
                    }
                });
                navigationView.getMenu().getItem(2).setEnabled(true);
                navigationView.getMenu().getItem(3).setEnabled(true);
            } else {
                patient_name_txt.setText("مهمان");
                login_logout_txt.setText("ورود/ثبت نام");
                profile_image.setOnClickListener(null);
                navigationView.getMenu().getItem(2).setEnabled(false);
                navigationView.getMenu().getItem(3).setEnabled(false);
            }
        }
        Utils.updateNavProfileImage(getApplicationContext(), navigationView, logged,
                account);
        // Clears the checked state so no item stays highlighted when the user returns to this
        // screen.
        for (int i = 0; i < navigationView.getMenu().size(); i++)
            navigationView.getMenu().getItem(i).setChecked(false);
        super.onResume();
    }

    /**
     * Binds the views used across the class and sets up the filter button. The button passes the
     * current filter state to FilterActivity with request code 0, and the result comes back in
     * onActivityResult.
     */
    protected void references() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorlayout);
        errorView = findViewById(R.id.error_layout);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        findViewById(R.id.fab_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FilterActivity.class);
                intent.putExtra("city", cityId);
                intent.putExtra("selectedTypes", selectedTypes);
                intent.putExtra("visibleTypes", visibleTypes);
                // Distance sorting is offered only once a location has been received.
                intent.putExtra("distanceEnabled", lastLocation != null);
                intent.putExtra("distanceSorting", distanceSorting);
                intent.putExtra("reserveSorting", reserveSorting);
                // The launch type is forwarded as online only when the screen was opened with a
                // type extra.
                if (getIntent().getStringExtra("type") != null)
                    intent.putExtra("online", getIntent().getStringExtra("type"));
                // Only a non-empty speciality is forwarded.
                if (speciality.length() > 0) {
                    intent.putExtra("speciality", speciality);
                }

                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops location updates before disconnecting, and only when the client exists and is
        // connected.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                googleApiClient.disconnect();
            }
        }
        super.onDestroy();
    }


    /**
     * Forwarded by the filter button when non-empty. It is set from the intent's title in onCreate
     * or from the filter result's title.
     */
    String speciality = "";
    /**
     * Starts empty and is replaced only by non-null filter results, so search() can call equals on
     * it.
     */
    String serviceType = "";
    /**
     * Set in search() from the intent type or service type, sent with each request and passed to
     * the adapter after each page.
     */
    boolean conclution = false;

    /**
     * Parses one page of search results on a background thread, then on the main thread appends
     * them to the adapter and requests an ad. Each item is classified by its keys: service_name
     * gives service rows, doc_code gives a doctor, and anything else gives a care centre.
     */
    private class LoadData extends AsyncTask<JSONArray, Void, List> {
        /**
         * Highlight words are taken from the title when the task is created: the Arabic comma is
         * removed and the rest is split on whitespace. For example, "heart، clinic" gives heart
         * and clinic.
         */
        String[] searches = title.replaceAll("،", "").split("\\s+");

        @Override
        protected List doInBackground(JSONArray... params) {
            {
                for (int i = 0; i < searches.length; i++) {
                    // One connective word is blanked so it is not highlighted. The parsers skip
                    // any entry of length 1 or less, including these blanks.
                    if(searches[i].equals("یا"))
                        searches[i] = "";
                }
                try {
                    JSONArray array = params[0];
                    List list = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        if (jsonObject.has("service_name")) {// service
                            // A service becomes one row per membership node. A failed parse
                            // returns null and adds nothing.
                            List<ServiceModel> services = parseService(jsonObject);
                            if (services != null)
                                list.addAll(services);

                        } else if (jsonObject.has("doc_code")) {// doctor
                            list.add(parseDoctor(jsonObject));

                        } else {// organ
                            list.add(parseNode(jsonObject));
                        }
                    }
                    return list;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON error in this outer loop drops the whole page and passes null to
                    // onPostExecute.
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(List list) {
            super.onPostExecute(list);
            // The second argument flags the last page. With total 23, page 3 gives 30 >= 23, so no
            // further page is expected, while page 2 gives 20 < 23.
            nodesAdapter.addItems(list, (page * 10 >= total));
            nodesAdapter.setSortingMode(distanceSorting, reserveSorting);
            nodesAdapter.checkConclution(conclution);
            // The ad is requested after the items are added, so the rows its position counts on
            // are already in the adapter.
            getAds();
        }

        /**
         * Builds one ServiceModel per membership entry, copying the service's id, caption,
         * description, avatar and likes together with the node's contact, work time, distance and
         * reservation fields. An empty membership array yields an empty list, and any exception,
         * such as a missing key, yields null.
         */
        private List<ServiceModel> parseService(JSONObject jsonObject) throws JSONException {
            try {
                JSONArray array = jsonObject.getJSONArray("membership");
                List<NodeModel> membership = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    membership.add(parseDoctorNode(array.getJSONObject(i)));
                }
                List<ServiceModel> services = new ArrayList<>();
                String serviceName = jsonObject.getString("service_caption");
                long id = jsonObject.getLong("id");
                int like = jsonObject.optInt("like", 0);
                String avatar = jsonObject.getString("avatar");
                String description = jsonObject.optString("description","");
                for (NodeModel node : membership) {
                    ServiceModel sm = new ServiceModel();
                    sm.id = id;
                    sm.name = serviceName;
                    sm.description = description;
                    sm.avatar = avatar;
                    sm.like = like;
                    sm.tell = node.tell;
                    sm.worktime = node.worktime;
                    // nodeName keeps the plain text of the bold HTML name built by
                    // parseDoctorNode.
                    sm.nodeName = node.name.toString();
                    sm.nodeId = node.id;
                    sm.address = node.address;
                    sm.distance = node.distance;
                    sm.nearestReserveDate = node.nearestReserveDate;
                    sm.nearestReserveOf = node.nearestReserveOf;
                    sm.nearestReserveTo = node.nearestReserveTo;
                    sm.reservationStatus = node.reservationStatus;
                    services.add(sm);
                }
                return services;
            } catch (Exception e) {
                System.out.println("Something went wrong::" + e.getMessage());
                return null;
            }
        }



        /**
         * Builds a care-centre row. It highlights search words in the name, address, attribute
         * names and services and turns them into styled text. It then sets the type code and, for
         * some types, folds work time and phone into the address block.
         */
        private NodeModel parseNode(JSONObject jsonObject) throws JSONException {
            try {
                NodeModel node = new NodeModel();
                node.like = jsonObject.getInt("likes");
                String address = jsonObject.getString("address");
                node.worktime = jsonObject.getString("worktime");
                String name = jsonObject.getString("type_caption") + " " + jsonObject.getString("node_title");
                // Quotes are stripped from the services text before highlighting.
                String advices = jsonObject.getString("services").replaceAll("\"", "");
                String attributeNames = jsonObject.getString("AttributeNames");
                for (int i = 0; i < searches.length; i++) {
                    // Only words of two or more characters are highlighted. Pattern.quote makes
                    // each word match literally, and each match is wrapped in an orange font tag
                    // that Html.fromHtml turns into a colour span; for the word clinic, "City
                    // clinic" becomes City <font color='#FD6601'>clinic</font>.
                    if (searches[i].length() > 1) {

                        name = name.replaceAll(Pattern.quote(searches[i]), "" + "<font color='" + "#FD6601" + "'>" + searches[i] + "</font>" + "");
                        address = address.replaceAll(Pattern.quote(searches[i]), "" + "<font color='" + "#FD6601" + "'>" + searches[i] + "</font>" + "");
                        attributeNames = attributeNames.replaceAll(Pattern.quote(searches[i]), "" + "<font color='" + "#FD6601" + "'>" + searches[i] + "</font>" + "");
                        advices = advices.replaceAll(Pattern.quote(searches[i]), "" + "<font color='" + "#FD6601" + "'>" + searches[i] + "</font>" + "");
                    }
                }
                node.address = Html.fromHtml(address);
                node.attributeNames = Html.fromHtml(attributeNames);
                node.name = Html.fromHtml(name);
                node.avatar = jsonObject.getString("avatar");
                node.tell = jsonObject.getString("tell");

                node.id = jsonObject.getInt("node_id");
                // dis is read only under distance sorting; otherwise distance keeps the model's
                // default.
                if (distanceSorting)
                    node.distance = jsonObject.getInt("dis");

                node.services = Html.fromHtml(advices);

                String typeName = jsonObject.getString("type_name");
                // Type codes: HCCenter 9, Drugstore 8, Infirmary 7, CounCenter 4, HospitalClinic
                // 5, Clinic 3, Lab 2, anything else 1.
                switch (typeName) {
                    case "HCCenter":
                        node.type = 9;
                        // For this type and for Drugstore, Clinic and Lab, the address block
                        // combines address, work time and phone with their titles (the phone in
                        // Persian digits), and attribute names are dropped.
                        node.address = TextUtils.concat(Utils.addressTitle,
                                node.address, "\n", Utils.workTimeTitle, node.worktime, "\n",
                                Utils.telTitle,
                                Utils.convertNumberToPersian(node.tell));
                        node.attributeNames = null;
                        break;
                    case "Drugstore":
                        node.type = 8;
                        node.address = TextUtils.concat(Utils.addressTitle,
                                node.address, "\n", Utils.workTimeTitle, node.worktime, "\n",
                                Utils.telTitle,
                                Utils.convertNumberToPersian(node.tell));
                        node.attributeNames = null;
                        break;
                    case "Infirmary":
                        node.type = 7;
                        break;
                    case "CounCenter":
                        node.type = 4;
                        break;
                    // default sits between other cases but still applies only when no case label
                    // matches.
                    default:
                        node.type = 1;
                        break;
                    case "HospitalClinic":
                        node.type = 5;
                        break;
                    case "Clinic":
                        node.type = 3;
                        node.address = TextUtils.concat(Utils.addressTitle,
                                node.address, "\n", Utils.workTimeTitle, node.worktime, "\n",
                                Utils.telTitle,
                                Utils.convertNumberToPersian(node.tell));
                        node.attributeNames = null;
                        break;
                    case "Lab":
                        node.type = 2;
                        // A lab with a foundation value gets a bold foundation line above the
                        // address block; otherwise its block matches the clinic layout.
                        Spanned founded = null;
                        if (jsonObject.has("foundation"))
                            founded = Html.fromHtml("<b>تاریخ تاسیس: </b>" + Utils.convertNumberToPersian(jsonObject.getString("foundation")));
                        if (founded == null)
                            node.address = TextUtils.concat(Utils.addressTitle,
                                    node.address, "\n", Utils.workTimeTitle, node.worktime, "\n",
                                    Utils.telTitle,
                                    Utils.convertNumberToPersian(node.tell));
                        else
                            node.address = TextUtils.concat(founded, "\n", Utils.addressTitle,
                                    node.address, "\n", Utils.workTimeTitle, node.worktime, "\n",
                                    Utils.telTitle,
                                    Utils.convertNumberToPersian(node.tell));
                        node.attributeNames = null;
                        break;
                }

                return node;
            } catch (Exception e) {
                // Any failure returns null for this item.
                System.out.println("Something went wrong::" + e.getMessage());
                return null;
            }
        }

        /**
         * Builds the node for one membership entry of a doctor or service: bold name, address,
         * reservation flags, advice pairs, optional distance, and the first free appointment
         * converted to an Iranian date.
         */
        private NodeModel parseDoctorNode(JSONObject jsonObject) throws JSONException {
            try {
                NodeModel node = new NodeModel();
                node.id = jsonObject.getInt("node_id");
                node.worktime = jsonObject.getString("worktime");

                node.tell = jsonObject.getString("tell");

                node.name = Html.fromHtml(
                        "<b>"+jsonObject.getString("type_caption") + " " + jsonObject.getString("node_title") + "</b>");
                node.address = Html.fromHtml(jsonObject.getString("address"));
                node.reservationStatus = jsonObject.getBoolean("reservation_status");
                node.reserveStatus = jsonObject.getInt("reservation_label");
                // Each advice entry with a name and a non-null value keeps that pair, and every
                // other entry becomes an empty pair. An empty array gets one empty pair, so a node
                // with advices present always has at least one entry.
                if (jsonObject.has("advices") && !jsonObject.isNull("advices")) {
                    JSONArray label = jsonObject.getJSONArray("advices");
                    List<NodeModel.Advices> advices = new ArrayList<>();
                    for(int j =0;j<label.length();j++) {
                        if (label.getJSONObject(j).has("fild_name") && !label.getJSONObject(j).isNull("fild_value"))
                            advices.add(new NodeModel.Advices(label.getJSONObject(j).getString("fild_name"),
                                    label.getJSONObject(j).getString("fild_value")));
                        else
                            advices.add(new NodeModel.Advices("", ""));
                    }
                    if(label.length() == 0)
                        advices.add(new NodeModel.Advices("", ""));
                    node.setAdvices(advices);
                }
                if (distanceSorting)
                    node.distance = jsonObject.getInt("dis");
                // ft_date is parsed with the yyyy-MM-dd'T'HH:mm pattern. Calendar months are
                // zero-based, hence the + 1 before ConvertDate.
                if (!jsonObject.isNull("firstFreeTime")) {
                    JSONObject firstFreeTime = jsonObject.getJSONObject("firstFreeTime");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale
                            .getDefault());
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(sdf.parse(firstFreeTime.getString("ft_date")));
                        node.nearestReserveDate = new ConvertDate(calendar
                                .get(Calendar.YEAR), (calendar
                                .get(Calendar.MONTH) + 1), calendar
                                .get(Calendar.DATE)).getIranianDate();
                        // Times drop their last three characters, so 08:30:00 becomes 08:30.
                        String temp = firstFreeTime.getString("ft_of_time");
                        node.nearestReserveOf = temp.substring(0, temp.length() - 3);
                        temp = firstFreeTime.getString("ft_to_time");
                        node.nearestReserveTo = temp.substring(0, temp.length() - 3);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Here only Clinic maps to 3; every other type maps to 1.
                if ("Clinic".equals(jsonObject.getString("type_name"))) {
                    node.type = 3;
                } else {
                    node.type = 1;
                }
                return node;
            } catch (Exception e) {
                System.out.println("Something went wrong::" + e.getMessage());
                return null;
            }
        }

        /**
         * Builds a doctor row. It sets the degree label, the title prefix and type caption, then
         * the name, certification, fellowship and proficiency texts with search words highlighted,
         * then the doctor's membership nodes; type 6 marks the row as a doctor.
         */
        private DocModel parseDoctor(JSONObject jsonObject) throws JSONException {
            try {
                DocModel doc = new DocModel();
                doc.like = jsonObject.getInt("likes");
                // degree may arrive as a numeric code or as a JSON string with a name. The numeric
                // path is tried first, and any exception from it, including an unknown code, falls
                // back to parsing the string. In both paths the no-degree label is left unset.
                try {
                    int degreeInt = jsonObject.getInt("degree");
                    if(degreeMap.get(degreeInt).toString() != "ندارد"){
                        doc.degree = degreeMap.get(degreeInt).toString();
                    }
                }catch (Exception err){
                    String degree = jsonObject.getString("degree");
                    JSONObject degreeJSON = new JSONObject(degree);
                    if(!degreeJSON.getString("name").equals("ندارد")){
                        doc.degree = degreeJSON.getString("name");
                    }

                }

                String temp = jsonObject.getString("doc_type_name");
                // doc_type_name decides the prefix before the name: doc, dentist and
                // general-practitioner get the doctor prefix, and other types get none. Every type
                // except doc also stores its caption.
                switch (temp) {
                    case "doc":
                        temp = "دکتر";
                        break;
                    case "dentist":
                        temp = "دکتر";
                        doc.doc_type = jsonObject.getString("doc_type_caption");
                        break;
                    
                    case "general-practitioner":
                        temp = "دکتر";
                        doc.doc_type = jsonObject.getString("doc_type_caption");
                        break;
                    
                    
                    default:
                        temp = "";
                        doc.doc_type = jsonObject.getString("doc_type_caption");
                }
                doc.education = jsonObject.getString("education");
                String attributeNames = jsonObject.getString("AttributeNames").replaceAll("\"", "");
                String boardCertification = "";
                // An empty string or the literal text null counts as empty here; quotes are
                // stripped from kept values. The same rule applies to fellowship below.
                if (!jsonObject.getString("board_certifaction").isEmpty() && !jsonObject.getString
                        ("board_certifaction").equals("null")){
                    boardCertification = jsonObject.getString("board_certifaction").replaceAll("\"", "");
                }
                // The prefix and name parts are joined with spaces. With no prefix, the name
                // starts directly with doc_name.
                String name = (temp.isEmpty() ? "" : temp + " ") + jsonObject.getString
                        ("doc_name") + " "
                        + jsonObject.getString("doc_family");
                String fellowship = "";
                if (!jsonObject.getString("fellowship").isEmpty() && !jsonObject.getString
                        ("fellowship").equals("null")){
                    fellowship = jsonObject.getString("fellowship").replaceAll("\"", "");
                }
                String profiency = "";
                if (!jsonObject.getString("profiency").isEmpty()){
                    profiency = jsonObject.getString("profiency").replaceAll("\"", "");
                }
                for (int i = 0; i < searches.length; i++) {
                    if (searches[i].length() > 1) {

                        attributeNames = attributeNames.replaceAll(Pattern.quote(searches[i]), "" + "<font color='" + "#FD6601" + "'>" + searches[i] + "</font>" + "");
                        boardCertification = boardCertification.replaceAll(Pattern.quote(searches[i]), "" + "<font color='" + "#FD6601" + "'>" + searches[i] + "</font>" + "");
                        name = name.replaceAll(Pattern.quote(searches[i]), "" + "<font color='" + "#FD6601" + "'>" + searches[i] + "</font>" + "");
                        // Fellowship and proficiency have quotes stripped again on each pass
                        // before highlighting.
                        fellowship = fellowship.replaceAll("\"","").replaceAll(Pattern.quote(searches[i]), "" + "<font color='" + "#FD6601" + "'>" + searches[i] + "</font>" + "");
                        profiency = profiency.replaceAll("\"","").replaceAll(Pattern.quote(searches[i]), "" + "<font color='" + "#FD6601" + "'>" + searches[i] + "</font>" + "");

                        doc.doc_type =  doc.doc_type.replaceAll(Pattern.quote(searches[i]), "" + "<font color='" + "#FD6601" + "'>" + searches[i] + "</font>" + "");
                    }
                }
                doc.attributeNames = Html.fromHtml(attributeNames);
                doc.boardCertification = Html.fromHtml(boardCertification);
                doc.fellowship = Html.fromHtml(fellowship);
                doc.proficiency = Html.fromHtml(profiency);
                doc.name = Html.fromHtml(name);
                doc.id = jsonObject.getLong("id");
                doc.avatar = jsonObject.getString("doc_avatar");
                doc.memberShip = new ArrayList();
                JSONArray membership = jsonObject.getJSONArray("membership");
                // Membership nodes are parsed with the same method used for service memberships.
                for (int j = 0; j < membership.length(); j++) {
                    NodeModel node = parseDoctorNode(membership.getJSONObject(j));
                    doc.memberShip.add(node);
                }
                doc.type = 6;
                return doc;
            } catch (Exception e) {
                System.out.println("Something went wrong::" + e.getMessage());
                return null;
            }
        }


    }

    public void showRateApp() {
    }
    
    /**
     * Shows a rating prompt whose positive button opens the store listing. The other two buttons
     * and dismissal take no action.
     */
    private void showRateAppFallbackDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle("امتیاز دهید")
                .setMessage(R.string.rating_request)
                .setPositiveButton("ثبت نظر", (dialog, which) -> redirectToPlayStore())
                .setNegativeButton("هرگز", (dialog, which) -> {
                })
                .setNeutralButton("بعدا", (dialog, which) -> {
                })
                .setOnDismissListener(dialog -> {
                });

        builder.show();
    }

    /**
     * Opens the app's store listing through the market scheme and falls back to the web listing
     * when no app handles that scheme.
     */
    public void redirectToPlayStore() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }
}
