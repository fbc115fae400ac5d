/*
 * Shows paged search results for a query that arrives in the launching intent, with a navigation
 * drawer, a suggestion fragment and a filter screen around the list. onCreate reads the extras,
 * wires the views and starts a fused location client, then calls search(). search() requests
 * page+1 from the server. A successful response increments page and hands the JSON array to
 * LoadData, which parses doctors, services and other nodes off the main thread. Its onPostExecute
 * appends them to NodesAdapter and then calls getAds to slot in one ad for that page. The shared
 * fields page, total, adsCount, query, selectedTypes, the sorting flags and lastLocation tie these
 * steps together; newSearch and searchParametersChanged reset them before each fresh run.
 */
package ir.bravalia.shafadoc.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import androidx.recyclerview.widget.LinearLayoutManager;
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

import ir.bravalia.shafadoc.Adapter.NodesAdapter;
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
 * The activity itself is the Play services connection callback, the location listener and the
 * drawer item listener, so every fix and connection event lands in the methods below.
 */
public class SearchActivity extends BaseActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, NavigationView.OnNavigationItemSelectedListener {

    Toolbar toolbar;
    private GoogleApiClient googleApiClient;
    private NavigationView navigationView;
    private DrawerLayout drawer;
    private SharedPreferences account;
    /**
     * Cached login state that onResume compares with the stored "logged" preference; it starts
     * false, so the first resume with a signed-in account flips it and fills the drawer header.
     */
    private boolean logged = false;
    private SearchFragment searchFragment;
    /**
     * title is both the toolbar text and the source of the words LoadData highlights; query is
     * what gets sent to the server.
     */
    private String title, query;
    private View errorView;
    private MaterialSearchView searchView;
    /**
     * Type filters kept as strings; selectedTypes goes to the server, and both go to
     * FilterActivity. visibleTypes defaults to "1234567890" when the intent has none.
     */
    private String visibleTypes, selectedTypes;

    /**
     * Sort options chosen in FilterActivity; when distanceSorting is on, search() reads
     * coordinates from lastLocation, and the parsers read the "dis" field.
     */
    private boolean distanceSorting = false;
    private boolean reserveSorting = false;
    /**
     * Latest fix from the fused location provider; FilterActivity is told distance sorting is
     * possible only when this is non-null.
     */
    private Location lastLocation;

    private int cityId = 0;
    /**
     * Number of result pages already received, 0 before the first response; search() asks for page
     * + 1, so server pages are 1-based.
     */
    private int page = 0;
    /**
     * The server's "filtered" result count, compared with page * COUNT to tell whether more pages
     * remain.
     */
    private int total = 0;
    /**
     * Ads inserted so far; each one shifts later list positions by one, so getAds adds this to its
     * target index.
     */
    private int adsCount = 0;
    /**
     * Maps the server's numeric degree to a label; parseDoctor leaves DocModel.degree unset for
     * the label stored under key 4.
     */
    Map<Integer, String> degreeMap = new HashMap<Integer, String>();
    private static final String TAG = "SearchActivity";
    /**
     * Page size sent with every request and used both for ad placement and for the last-page test.
     */
    private static final int COUNT = 10;
    private NodesAdapter nodesAdapter;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set from the title when the intent carries a "speciality" extra, or from the filter result;
     * forwarded to FilterActivity only when non-empty.
     */
    String speciality = "";
    String serviceType = "";
    /**
     * Flag passed both to the server request and to NodesAdapter.checkConclution; search() turns
     * it on for the "online_consultation" type or the matching serviceType.
     */
    boolean conclution = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Back presses are handled in a fixed order: the suggestion fragment first, then the open
        // search box, then the open drawer, and only then the default back action.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // Closing the search box together with removing the fragment keeps the two from
                // getting out of step.
                if (searchFragment.isAdded()) {
                    searchView.closeSearch();
                    getSupportFragmentManager().beginTransaction().remove(searchFragment).commit();
                } else if (searchView.isSearchOpen()) {
                    searchView.closeSearch();
                } else if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    // The callback disables itself so the dispatcher falls through to the default
                    // back handling. It then re-enables itself so it still catches later presses
                    // if the activity stays.
                    setEnabled(false);
                    SearchActivity.this.getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                    // Zero animation resources suppress the exit transition.
                    SearchActivity.this.overridePendingTransition(0, 0);

                }

            }
        });
        // references() must run first, since the drawer toggle, the adapter and the navigation
        // setup below all use the views it looks up.
        references();

        query = getIntent().getStringExtra("query");
        title = getIntent().getStringExtra("title");
        // With no explicit title, the query text is shown instead.
        if (title == null) title = query;
        // Keys 0 to 4 cover the numeric degrees parseDoctor can look up directly; any other key
        // misses the map.
        degreeMap.put(0, "هیات علمی");
        degreeMap.put(1, "دانشیار");
        degreeMap.put(2, "استادیار");
        degreeMap.put(3, "استاد");
        degreeMap.put(4, "ندارد");

        selectedTypes = getIntent().getStringExtra("type");
        visibleTypes = getIntent().getStringExtra("visibleTypes");

        // Only the presence of the "speciality" extra matters; its value is ignored and the title
        // is stored instead.
        if (getIntent().getStringExtra("speciality") != null) {
            speciality = title;
        }

        // Null extras become defaults, so later code can call string methods and put them into
        // intents without null checks.
        if (selectedTypes == null)
            selectedTypes = "";

        if (visibleTypes == null)
            visibleTypes = "1234567890";

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        int offset = (int) getResources().getDimension(R.dimen.offset);
        // Adds space below the list, using the offset dimension, through BottomOffsetDecoration.
        recyclerView.addItemDecoration(new BottomOffsetDecoration(offset));
        // WrapContentLinearLayoutManager replaces the plain manager; it is built with the
        // application context.
        LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        nodesAdapter = new NodesAdapter(this, coordinatorLayout);
        recyclerView.setAdapter(nodesAdapter);

        navigationView.setNavigationItemSelectedListener(this);
        // Passing null removes the tint so menu icons keep their own colours.
        navigationView.setItemIconTintList(null);
        account = getSharedPreferences("account", MODE_PRIVATE);

        // Adjusts the drawer header for the status bar inset through the Utils helper.
        Utils.applyStatusBarInsetToNavHeader(navigationView.getHeaderView(0));

        View login = navigationView.getHeaderView(0).findViewById(R.id.login_logout_txt);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When signed in, the same header text acts as a logout button. onResume is then
                // called directly, so it can compare logged with the stored flag and redraw the
                // header right away.
                if (logged) {
                    Utils.logOut(getApplicationContext(), account, true);
                    Utils.customSnackBar(getApplicationContext(), coordinatorLayout, "خروج از حساب کاربری با موفقیت انجام شد!", 0);
                    onResume();
                } else {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                }
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        // One SearchFragment instance is reused; the query listener and the back callback add and
        // remove it through fragment transactions.
        searchFragment = new SearchFragment();

        buildGoogleApiClient();

        // The city comes from the "preferences" store, defaulting to 0, and is read before the
        // first search so the request uses it.
        cityId = getSharedPreferences("preferences", MODE_PRIVATE).getInt("cityId", 0);
        search();
    }


    private void buildGoogleApiClient() {
        // The double negation means the client is built only when Play services reports SUCCESS;
        // on any other status no location updates are requested at all.
        if (!(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SearchActivity.this)
                != ConnectionResult.SUCCESS)) {
            // The client is created once and reused on later calls, for example after the
            // request-code-1 result in onActivityResult.
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            if (!(googleApiClient.isConnected() && googleApiClient.isConnecting())) {
                googleApiClient.connect();
            }
        }
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without fine location permission, request code 1 is used. onRequestPermissionsResult
        // calls this method again with a null bundle once the permission is granted.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        } else {
            // High-accuracy updates about every 1000 ms; each fix arrives in onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                    LocationRequest.create()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(1000)
                    , this
            );

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Stops updates while the connection is suspended; nothing re-requests them here.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the latest fix is kept; search() and the filter button read it later.
        lastLocation = location;
    }

    public void getAds() {
        // The page number is captured now because the image loads asynchronously, and page may
        // move on before onResourceReady runs.
        final int adPage = page;
        Trans.getSearchAds(getApplicationContext(), new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // The response is read as one ad object; a missing url, imageUrl or index
                    // throws JSONException, and then no ad is shown.
                    JSONObject object = new JSONObject(response);
                    final String url = object.getString("url");
                    final String imageUrl = object.getString("imageUrl");
                    final int index = object.getInt("index");
                    // Glide loads the ad image first, and the ad row is inserted only once the
                    // drawable is ready, so a failed image load adds nothing to the list.
                    Glide.with(getApplicationContext())
                            .load(imageUrl)
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    SearchAdModel searchAdModel = new SearchAdModel();
                                    searchAdModel.drawable = resource;
                                    searchAdModel.url = url;
                                    searchAdModel.imageUrl = imageUrl;
                                    searchAdModel.index = index;
                                    searchAdModel.page = adPage;
                                    // The node fields are copied only when node_id is present,
                                    // non-null and non-zero; the optional type, title and docId
                                    // are copied only when non-null.
                                    if (object.has("node_id")) {
                                        try {
                                            if (!object.isNull("node_id") && object.getLong("node_id") != 0) {
                                                searchAdModel.nodeId = object.getLong("node_id");
                                                if (!object.isNull("node_type"))
                                                    searchAdModel.nodeType = object.getString("node_type");
                                                if (!object.isNull("node_title"))
                                                    searchAdModel.nodeTitle = object.getString("node_title");
                                                if (object.has("docId") && !object.isNull("docId"))
                                                    searchAdModel.docId = object.getLong("docId");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The ad goes at its index within its page, shifted by earlier
                                    // ads. For example, the second ad for page 2 with index 3
                                    // lands at (2 - 1) * 10 + 3 + 1 = 14.
                                    nodesAdapter.addItem(searchAdModel, (searchAdModel.page - 1) * COUNT + searchAdModel.index + adsCount);
                                    // Counting after insertion keeps later ads from landing on
                                    // positions that earlier ads already shifted.
                                    adsCount++;
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String response) {

            }
        }, TAG, query, page);
    }

    public void search() {
        // The loading row is shown before the request; on an error, getItemCount() == 1 means only
        // that row is in the list.
        nodesAdapter.showLoading();
        // Drops requests queued under this activity's TAG before issuing a new one.
        AppController.getInstance().removeFromRequestQueue(TAG);
        // The original intent's type is checked on every search. An online-consultation launch
        // therefore clears selectedTypes each time, even after the filter screen set it.
        if(getIntent().getStringExtra("type") != null) {
            if (getIntent().getStringExtra("type").equals("online_consultation")) {
                selectedTypes = "";
                conclution = true;
            } else conclution = false;
        }
        // A matching serviceType from the filter forces conclution on; this branch never turns it
        // back off.
        if (serviceType.equals("مطب-مشاوره")) {
            conclution = true;
        }
        Trans.search(getApplicationContext(), new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: " + response);
                try {
                    JSONObject object = new JSONObject(response);
                    // "filtered" is the total match count. Zero hides the list's load-more row and
                    // shows the error view instead of parsing.
                    total = object.getInt("filtered");
                    if (total != 0) {
                        errorView.setVisibility(View.GONE);
                        // page is incremented before LoadData runs, so onPostExecute and getAds
                        // see the number of the page that just arrived.
                        page++;
                        new LoadData().execute(object.getJSONArray("data"));
                    } else {
                        nodesAdapter.removeLoadMore();
                        errorView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String response) {
                // Only when the list holds just the loading row is that row removed, so results
                // already shown stay in place.
                if (nodesAdapter.getItemCount() == 1)
                    nodesAdapter.removeLoadMore();
                // The retry action calls search() again with page unchanged, so the same page is
                // requested once more.
                Utils.customSnackBarForServerError(getApplicationContext(), coordinatorLayout, response, Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() throws Exception {
                        search();
                        return null;
                    }
                });
            }
        }, TAG, query, page + 1, COUNT, cityId, reserveSorting ? 1 : 0, distanceSorting ? 1 : 0,
                distanceSorting ? lastLocation.getLatitude() : 0, distanceSorting ? lastLocation.getLongitude() : 0, selectedTypes, conclution);
    }

    /**
     * A full reset: paging, ad count, sorting, city, title and type filters all return to their
     * starting values before searching.
     */
    public void newSearch() {
        page = 0;
        adsCount = 0;
        distanceSorting = false;
        reserveSorting = false;
        searchView.closeSearch();
        nodesAdapter.refreshAdapter();
        cityId = getSharedPreferences("preferences", MODE_PRIVATE).getInt("cityId", 0);
        title = query;
        // Queries tagged with "icon" are cleaned for display. For example, "a-icon-b" becomes
        // "a--b" and then "a  b".
        if (title.contains("icon")) {
            title = title.replace("icon", "").replace("-", " ");
        }
        getSupportActionBar().setTitle(title);
        // Unlike onCreate, which leaves selectedTypes empty when no type is passed, a new search
        // selects every type.
        selectedTypes = "1234567890";
        visibleTypes = "1234567890";
        search();
    }

    /**
     * Keeps query and filters and only restarts paging from the first page with an emptied list.
     */
    public void searchParametersChanged() {
        page = 0;
        nodesAdapter.refreshAdapter();
        search();
    }

    /**
     * Sets query before newSearch, which derives the displayed title from it.
     */
    public void setQueryText(String query) {
        this.query = query;
        this.title = query;
        newSearch();
    }

    @Override
    protected void onDestroy() {
        // Updates are removed and the client disconnected only while connected; otherwise nothing
        // is done.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    String getTAG() {
        return TAG;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each branch opens one screen or action. Every path, including unmatched ids, ends by
        // closing the drawer and returning true.
        if (id == R.id.home) {
            finish();
        } else if (id == R.id.nav_share) {
            // A plain-text share sent through a chooser, with the subject and message taken from
            // string resources.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            intent.putExtra(Intent.EXTRA_TEXT, getString(HandleAppStores.SHARE_MESSAGE_TYPE));
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } else if (id == R.id.nav_info) {
            Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.events) {
            Intent intent = new Intent(getApplicationContext(), ReservedTimesActivity.class);
            startActivity(intent);
        } else if(id == R.id.help) {
            Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_send) {
            // this item only closes the drawer
        } else if (id == R.id.nav_support) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The second row holds HTML markup, which getView below renders through Html.fromHtml.
            String[] strings = new String[]{"ارسال پیغام", "تماس <small>(روزهای کاری ساعت ۱۰ الی ۱۶)<small/>"};
            builder.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.row_layout_dialog_list,
                    R.id.text, strings) {
                @NonNull
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView text = view.findViewById(R.id.text);
                    text.setText(Html.fromHtml(getItem(position)));
                    // Row 0 gets the message icon and any other row the call icon, in step with
                    // the click handling below.
                    if (position == 0) {
                        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.support_message);
                    } else {
                        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.support_call);
                    }
                    return view;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (i == 0) {
                        // Sending a support message needs a signed-in account; otherwise the login
                        // screen opens instead.
                        if (account.getBoolean("logged", false)) {
                            Intent intent = new Intent(getApplicationContext(), SupportMessageActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        // Opens the dialer with the support number from AppController. Any
                        // exception, such as a device without a dialer, shows a snackbar instead.
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse(AppController.getInstance().supportTell));
                            startActivity(callIntent);
                        } catch (Exception e) {
                            Utils.customSnackBar(getApplicationContext(), coordinatorLayout, getResources().getString(R.string.telephone_not_available), 0);
                        }
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            // Styles the dialog's list with a custom divider, no footer divider and a transparent
            // overscroll footer; getListView is called after create().
            alertDialog.getListView().setDivider(getResources().getDrawable(R.drawable.line_divider));
            alertDialog.getListView().setFooterDividersEnabled(false);
            alertDialog.getListView().setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.show();
        } else if (id == R.id.map) {
            Intent intent = new Intent(getApplicationContext(), MapActivity.class);
            startActivity(intent);
        } else if (id == R.id.settings) {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_faq) {
            // Opens a help page in a Custom Tab coloured with the app's primary colours, showing
            // the title and hiding the URL bar on scroll.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            builder.setShowTitle(true);
            builder.enableUrlBarHiding();
            builder.setSecondaryToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
            CustomTabsIntent intent = builder.build();
            intent.launchUrl(this, Uri.parse("https://medical-portal.example//fa/Page/help"));
        } else if (id == R.id.bookmarks) {
            Intent intent = new Intent(getApplicationContext(), BookmarksActivity.class);
            startActivity(intent);
        } else if (id == R.id.doc_signup) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            builder.setShowTitle(true);
            builder.enableUrlBarHiding();
            builder.setSecondaryToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
            CustomTabsIntent intent = builder.build();
            // This Custom Tab's intent also carries FLAG_ACTIVITY_NEW_TASK.
            intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.launchUrl(this, Uri.parse("https://medical-portal.example//fa/fordoc"));
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void showRateApp() {
    }

    public void redirectToPlayStore() {
        // The store link uses this app's own package name.
        String playStorePackageName = getPackageName();

        try {
            // The market: scheme opens a store app. With no activity to handle it,
            // ActivityNotFoundException falls back to the web address.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + playStorePackageName));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + playStorePackageName));
            startActivity(intent);
        }
    }

    private void showRateAppFallbackDialog() {
        // Only the positive button does anything, opening the store; the other buttons and
        // dismissing just close the dialog.
        AlertDialog.Builder rateAppDialog = new MaterialAlertDialogBuilder(this)
                .setTitle("امتیاز دهید")
                .setMessage(R.string.rating_request)
                .setPositiveButton("ثبت نظر", (dialog, which) -> {
                    redirectToPlayStore();
                })
                .setNegativeButton("هرگز", (dialog, which) -> {

                })
                .setNeutralButton("بعدا", (dialog, which) -> {

                })
                .setOnDismissListener(dialog -> {

                });

        rateAppDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        // Ties the search view to the toolbar's search item so the item opens it.
        searchView.setMenuItem(item);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Single-character submissions are ignored, but true is still returned, so the
                // submit is consumed either way.
                if (s.length() > 1) {
                    if (searchFragment != null) {
                        // commitAllowingStateLoss lets the removal go through even after the
                        // activity's state has been saved.
                        getSupportFragmentManager().beginTransaction().remove(searchFragment).commitAllowingStateLoss();
                    }
                    query = s;
                    newSearch();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // An empty query hides the suggestions; any text shows the fragment and filters
                // it.
                if (s.isEmpty()) {
                    if (searchFragment != null) {
                        getSupportFragmentManager().beginTransaction().remove(searchFragment).commitAllowingStateLoss();
                    }
                } else {
                    // Running pending transactions first makes isAdded() reflect earlier add or
                    // remove commits, so the fragment is not added twice while the user types
                    // quickly.
                    getSupportFragmentManager().executePendingTransactions();
                    if (!searchFragment.isAdded())
                        getSupportFragmentManager().beginTransaction().add(R.id.container, searchFragment, "Search").commitAllowingStateLoss();
                    searchFragment.filter(s);
                }
                // Returning false leaves the text change unconsumed.
                return false;
            }
        });
        return true;
    }

    @Override
    protected void onResume() {

        // The header is rebuilt only when the stored login flag differs from the cached one, and
        // logged is then flipped to match.
        if (logged != account.getBoolean("logged", false)) {
            logged = !logged;
            View headerView = navigationView.getHeaderView(0);
            CircleImageView profileImage = headerView.findViewById(R.id.nav_profile_image);
            TextView pateintName = headerView.findViewById(R.id.patient_name_txt);
            TextView loginLogoutTxt = headerView.findViewById(R.id.login_logout_txt);
            if (logged) {
                // On sign-in, Utils.addPlayerId is called, and the name shown is "name" and
                // "family" joined by a space, each defaulting to "".
                Utils.addPlayerId();
                loginLogoutTxt.setText("خروج");
                pateintName.setText(account.getString("name", "") + " " + account.getString("family", ""));

                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                        startActivity(intent);
                    }
                });
                // Menu items at positions 2 and 3 are enabled only while signed in; these are
                // positions, not ids, so reordering the menu changes which items are affected.
                navigationView.getMenu().getItem(2).setEnabled(true);
                navigationView.getMenu().getItem(3).setEnabled(true);
            } else {
                pateintName.setText("مهمان");
                loginLogoutTxt.setText("ورود/ثبت نام");
                profileImage.setOnClickListener(null);
                navigationView.getMenu().getItem(2).setEnabled(false);
                navigationView.getMenu().getItem(3).setEnabled(false);
            }
        }

        // The profile image is refreshed on every resume, even when the login state did not
        // change.
        Utils.updateNavProfileImage(getApplicationContext(), navigationView, logged, account);

        // Clears every checked item so no drawer entry stays highlighted after returning from
        // another screen.
        for (int i = 0; i < navigationView.getMenu().size(); i++)
            navigationView.getMenu().getItem(i).setChecked(false);

        super.onResume();
    }

    /**
     * Looks up the views that onCreate and the callbacks share, and wires the filter button.
     */
    protected void references() {
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        errorView = findViewById(R.id.error_layout);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        searchView = findViewById(R.id.search_view);
        findViewById(R.id.fab_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter screen receives the current state and answers through
                // onActivityResult with request code 0.
                Intent intent = new Intent(getApplicationContext(), FilterActivity.class);
                intent.putExtra("city", cityId);
                intent.putExtra("selectedTypes", selectedTypes);
                intent.putExtra("visibleTypes", visibleTypes);
                // Distance sorting is offered only once a location fix exists, since search()
                // needs its coordinates.
                intent.putExtra("distanceEnabled", lastLocation != null);
                intent.putExtra("distanceSorting", distanceSorting);
                intent.putExtra("reserveSorting", reserveSorting);
                // The original intent's type is forwarded as "online", and the speciality only
                // when non-empty.
                if (getIntent().getStringExtra("type") != null) {
                    intent.putExtra("online", getIntent().getStringExtra("type"));
                }
                if(speciality.length() > 0) {
                    intent.putExtra("speciality", speciality);
                }
                startActivityForResult(intent, 0);

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request in onConnected. A granted result re-enters it to start
        // updates, and a denial or empty result does nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                onConnected(null);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the filter screen changes anything; a cancelled filter leaves the
        // current results alone.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // A missing "city" extra resets the city to 0, and a missing "selectedTypes"
                // becomes an empty string.
                cityId = data.getIntExtra("city", 0);

                selectedTypes = data.getStringExtra("selectedTypes");
                if (selectedTypes == null)
                    selectedTypes = "";
                // serviceType is only overwritten when the filter returns one, so an earlier value
                // carries over otherwise.
                if (data.getStringExtra("serviceType") != null)
                    serviceType = data.getStringExtra("serviceType");
                // A non-empty query from the filter replaces the current one; otherwise the query
                // falls back to the one from the launching intent.
                if (data.getStringExtra("query") != null && data.getStringExtra("query").length() > 0) {

                    query = data.getStringExtra("query");
                } else {

                    query = getIntent().getStringExtra("query");
                }
                // The toolbar title changes unless the returned title is the "تخصص" label, but
                // speciality is set to the returned title in both cases.
                if (data.getStringExtra("title") != null) {
                    if (!data.getStringExtra("title").equals("تخصص"))
                        toolbar.setTitle(data.getStringExtra("title"));
                    speciality = data.getStringExtra("title");
                }
                distanceSorting = data.getBooleanExtra("distanceSorting", false);
                reserveSorting = data.getBooleanExtra("reserveSorting", false);
                // Restarts paging with the new parameters while keeping ad count and title.
                searchParametersChanged();
            }
        } else if (requestCode == 1) {
            // A result for request code 1 rebuilds the location client when OK and closes the
            // activity otherwise.
            if (resultCode == RESULT_OK) {
                buildGoogleApiClient();
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parses one page of results off the main thread and hands the list to the adapter on the main
     * thread. Each instance runs once, via execute in search().
     */
    private class LoadData extends AsyncTask<JSONArray, Void, List> {

        /**
         * The highlight words are taken from title when the task is created. "،" characters are
         * dropped and the text is split on whitespace, so "a، b" gives ["a", "b"].
         */
        private String[] searches = title.replaceAll("،", "").split("\\s+");

        @Override
        protected List doInBackground(JSONArray... params) {
            // Each "یا" word is blanked so the length check in the parsers skips it.
            for (int i = 0; i < searches.length; i++) {
                if (searches[i].equals("یا")) {
                    searches[i] = "";
                }
            }

            try {
                JSONArray jsonArray = params[0];
                List list = new ArrayList();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    // Each entry is routed by its keys: "service_name" gives service rows,
                    // "doc_code" a doctor, and anything else a plain node.
                    if (object.has("service_name")) {

                        List<ServiceModel> services = parseService(object);
                        // parseService returns null when it fails, so only successful parses add
                        // rows; one service entry can add several rows.
                        if (services != null)
                            list.addAll(services);
                    } else if (object.has("doc_code")) {
                        list.add(parseDoctor(jsonArray.getJSONObject(i)));
                    } else {
                        list.add(parseNode(jsonArray.getJSONObject(i)));
                    }
                }
                return list;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List list) {
            super.onPostExecute(list);
            // The second argument marks the last page. With total 25 and COUNT 10, pages 1 and 2
            // give 10 and 20, which are below 25, while page 3 gives 30 >= 25.
            nodesAdapter.addItems(list, page * COUNT >= total);
            nodesAdapter.setSortingMode(distanceSorting, reserveSorting);
            nodesAdapter.checkConclution(conclution);
            // The ad request follows the item insert, so the ad's target position can already
            // exist in the list.
            getAds();
        }

        /**
         * Expands one service into one ServiceModel per membership node, sharing the service
         * fields and copying location and reservation data from each node.
         */
        private List<ServiceModel> parseService(JSONObject object) throws JSONException {
            try {

                JSONArray nodeList = object.getJSONArray("membership");
                List<NodeModel> nodeModels = new ArrayList<>();
                for (int i = 0; i < nodeList.length(); i++) {
                    // Each membership entry is parsed with parseDoctorNode, which returns null
                    // when it fails.
                    nodeModels.add(parseDoctorNode(nodeList.getJSONObject(i)));
                }

                List<ServiceModel> allModels = new ArrayList<>();
                ServiceModel model;
                String serviceName = object.getString("service_caption");
                long id = object.getLong("id");
                // "like" defaults to 0 and "description" to ""; a missing caption, id or avatar
                // throws, and the catch turns that into null.
                int like = object.optInt("like",0);
                String avatar = object.getString("avatar");
                String description = object.optString("description","");
                for (NodeModel nodeModel : nodeModels) {
                    model = new ServiceModel();
                    model.id = id;
                    model.name = serviceName;
                    model.description = description;
                    model.avatar = avatar;
                    model.like = like;
                    model.tell = nodeModel.tell;
                    model.worktime = nodeModel.worktime;
                    model.nodeName = nodeModel.name.toString();
                    model.nodeId = nodeModel.id;
                    model.address = nodeModel.address;
                    model.distance = nodeModel.distance;
                    model.nearestReserveDate = nodeModel.nearestReserveDate;
                    model.nearestReserveOf = nodeModel.nearestReserveOf;
                    model.nearestReserveTo = nodeModel.nearestReserveTo;
                    model.reservationStatus = nodeModel.reservationStatus;
                    allModels.add(model);
                }
                return allModels;
            } catch (Exception e) {
                System.out.println("Something went wrong::" + e.getMessage());
            }
            return null;
        }

        /**
         * Builds a NodeModel for a non-doctor entry, highlights the search words, then picks a
         * numeric type and an address layout from type_name.
         */
        private NodeModel parseNode(JSONObject object) throws JSONException {
            try {
                NodeModel model = new NodeModel();
                model.like = object.getInt("likes");
                String address = object.getString("address");
                model.worktime = object.getString("worktime");
                String title = object.getString("type_caption") + " " + object.getString("node_title");
                // Double quotes are stripped from the services text before highlighting.
                String services = object.getString("services").replaceAll("\"", "");
                String attributeNames = object.getString("AttributeNames");
                for (String search : searches) {
                    // Terms shorter than two characters, including blanked words, are skipped.
                    // Pattern.quote makes each term match literally.
                    if (search.length() > 1) {
                        String escapedSearch = Pattern.quote(search);
                        // Each match is wrapped in an orange font tag that Html.fromHtml later
                        // renders; for example, "eye clinic" with term "eye" becomes "<font
                        // color='#FD6601'>eye</font> clinic".
                        title = title.replaceAll(escapedSearch, "<font color='#FD6601'>" + search + "</font>");
                        address = address.replaceAll(escapedSearch, "<font color='#FD6601'>" + search + "</font>");
                        attributeNames = attributeNames.replaceAll(escapedSearch, "<font color='#FD6601'>" + search + "</font>");

                        services = services.replaceAll(escapedSearch, "<font color='#FD6601'>" + search + "</font>");


                    }
                }
                model.address = Html.fromHtml(address);
                model.attributeNames = Html.fromHtml(attributeNames);
                model.name = Html.fromHtml(title);
                model.avatar = object.getString("avatar");
                model.tell = object.getString("tell");
                model.id = object.getInt("node_id");
                // "dis" is read only while distance sorting is on.
                if (distanceSorting) {
                    model.distance = object.getInt("dis");
                }
                model.services = Html.fromHtml(services);

                switch (object.getString("type_name")) {

                    // Lab, Drugstore, Clinic and HCCenter fold the address, work time and phone
                    // into one address text and drop attributeNames. Infirmary, CounCenter and
                    // HospitalClinic keep both.
                    case "Lab":
                        model.type = 2;
                        Spanned time = null;
                        // A "foundation" field adds a bold founding-date line, with its digits
                        // converted to Persian, above the other lines.
                        if (object.has("foundation")) {
                            time = Html.fromHtml("<b>تاریخ تاسیس: </b>" + Utils.convertNumberToPersian(object.getString("foundation")));
                        }
                        if (time == null) {


                            model.address = TextUtils.concat(Utils.addressTitle,
                                    model.address,
                                    "\n",
                                    Utils.workTimeTitle,
                                    model.worktime,
                                    "\n",
                                    Utils.telTitle,
                                    Utils.convertNumberToPersian(model.tell));
                        } else
                            model.address = TextUtils.concat(time, "\n",
                                    Utils.addressTitle,
                                    model.address,
                                    "\n",
                                    Utils.workTimeTitle,
                                    model.worktime,
                                    "\n",
                                    Utils.telTitle,
                                    Utils.convertNumberToPersian(model.tell));
                        model.attributeNames = null;

                        break;
                    case "Drugstore":
                        model.type = 8;
                        model.address = TextUtils.concat(Utils.addressTitle,
                                model.address,
                                "\n",
                                Utils.workTimeTitle,
                                model.worktime,
                                "\n",
                                Utils.telTitle,
                                Utils.convertNumberToPersian(model.tell));
                        model.attributeNames = null;
                        break;
                    case "Clinic":
                        model.type = 3;
                        model.address = TextUtils.concat(Utils.addressTitle,
                                model.address,
                                "\n",
                                Utils.workTimeTitle,
                                model.worktime,
                                "\n",
                                Utils.telTitle,
                                Utils.convertNumberToPersian(model.tell));
                        model.attributeNames = null;
                        break;
                    case "Infirmary":
                        model.type = 7;
                        break;
                    case "CounCenter":
                        model.type = 4;
                        break;
                    case "HospitalClinic":
                        model.type = 5;
                        break;
                    case "ADV":
                        model.type = 10;
                        // Ad nodes show no address and no attributes.
                        model.address = "";
                        model.attributeNames = null;
                        break;
                    case "HCCenter":
                        model.type = 9;
                        model.address = TextUtils.concat(Utils.addressTitle,
                                model.address,
                                "\n",
                                Utils.workTimeTitle,
                                model.worktime,
                                "\n",
                                Utils.telTitle,
                                Utils.convertNumberToPersian(model.tell));
                        model.attributeNames = null;
                        break;
                    default:
                        // Any unlisted type_name becomes type 1.
                        model.type = 1;
                        break;
                }
                return model;
            } catch (Exception e) {
                System.out.println("Something went wrong::" + e.getMessage());
            }
            return null;
        }

        /**
         * Parses one membership entry of a doctor or service into a NodeModel with a bold name,
         * reservation state, optional advice pairs and the first free time.
         */
        private NodeModel parseDoctorNode(JSONObject object) throws JSONException {
            Log.e(TAG, "parseDoctorNode123: ");
            try {
                NodeModel model = new NodeModel();
                model.id = object.getInt("node_id");
                model.worktime = object.getString("worktime");
                model.tell = object.getString("tell");
                model.name = Html.fromHtml("<b>" + object.getString("type_caption") + " " + object.getString("node_title") + "</b>");
                model.address = Html.fromHtml(object.getString("address"));
                model.reservationStatus = object.getBoolean("reservation_status");
                model.reserveStatus = object.getInt("reservation_label");
                // A missing or null "advices" leaves the advices unset. Entries without a name or
                // value become empty pairs, and an empty array yields one empty pair.
                if (object.has("advices") && !object.isNull("advices")) {
                    JSONArray array = object.getJSONArray("advices");
                    List<NodeModel.Advices> list = new ArrayList<NodeModel.Advices>();
                    for (int j = 0; j < array.length(); j++) {
                        if (array.getJSONObject(j).has("fild_name") && !array.getJSONObject(j).isNull("fild_value")) {
                            list.add(new NodeModel.Advices(array.getJSONObject(j).getString("fild_name"), array.getJSONObject(j).getString("fild_value")));
                        } else {
                            list.add(new NodeModel.Advices("", ""));
                        }
                    }
                    if (array.length() == 0) {
                        list.add(new NodeModel.Advices("", ""));
                    }
                    model.setAdvices(list);
                }


                if (distanceSorting) {
                    model.distance = object.getInt("dis");
                }
                // A null "firstFreeTime" leaves the nearest-reservation fields unset.
                if (!object.isNull("firstFreeTime")) {
                    JSONObject object1 = object.getJSONObject("firstFreeTime");
                    // The date uses the device default locale for parsing.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(simpleDateFormat.parse(object1.getString("ft_date")));
                        // Calendar months are 0-based, hence the +1 before ConvertDate builds the
                        // Iranian date.
                        model.nearestReserveDate = new ConvertDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE)).getIranianDate();
                        String time = object1.getString("ft_of_time");
                        // The last three characters are dropped, so "09:30:00" becomes "09:30".
                        model.nearestReserveOf = time.substring(0, time.length() - 3);
                        time = object1.getString("ft_to_time");
                        model.nearestReserveTo = time.substring(0, time.length() - 3);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Membership nodes only distinguish Clinic (3), ADV (10) and everything else (1).
                if ("Clinic".equals(object.getString("type_name"))) {

                    model.type = 3;
                } else if ("ADV".equals(object.getString("type_name"))) {
                    model.type = 10;
                } else {
                    model.type = 1;
                }

                Log.e(TAG, "parseDoctorNode: " + model.type + " " + object.getString("type_name"));
                return model;
            } catch (Exception e) {
                System.out.println("Something went wrong::" + e.getMessage());
            }
            return null;
        }

        /**
         * Builds a DocModel: degree label, name prefix, highlighted text fields and parsed
         * membership nodes, with type 6.
         */
        private DocModel parseDoctor(JSONObject object) throws JSONException {
            try {
                Log.e(TAG, "parseDoctor: ");
                DocModel model = new DocModel();
                model.like = object.getInt("likes");
                // An integer degree is looked up in degreeMap. If that throws, the value is read
                // as a JSON object and its "name" is used, except for the "ندارد" label.
                try {
                    int degree = object.getInt("degree");

                    if (degreeMap.get(degree).toString() != "ندارد")
                        model.degree = degreeMap.get(degree).toString();
                } catch (Exception e) {
                    JSONObject jsonObject = new JSONObject(object.getString("degree"));
                    if (!jsonObject.getString("name").equals("ندارد"))
                        model.degree = jsonObject.getString("name");
                }
                String docPrefix = "";
                // "general-practitioner" and "dentist" get the prefix and the type caption; "doc"
                // gets only the prefix; other types get only the caption.
                switch (object.getString("doc_type_name")) {
                    case "general-practitioner":
                    case "dentist":
                        docPrefix = "دکتر";
                        model.doc_type = object.getString("doc_type_caption");
                        break;
                    case "doc":
                        docPrefix = "دکتر";
                        break;
                    default:
                        model.doc_type = object.getString("doc_type_caption");
                        break;
                }
                model.education = object.getString("education");
                String attributeNames = object.getString("AttributeNames");
                attributeNames = attributeNames.replaceAll("\"", "");
                String board_certifaction = "";
                // Empty values and the literal text "null" become "" for board certification and
                // fellowship; proficiency is only checked for empty.
                if (!object.getString("board_certifaction").isEmpty() && !object.getString("board_certifaction").equals("null")) {
                    board_certifaction = object.getString("board_certifaction");
                    board_certifaction = board_certifaction.replaceAll("\"", "");
                }
                String name = (docPrefix.isEmpty() ? "" : docPrefix + " ")
                        + object.getString("doc_name") + " " + object.getString("doc_family");
                String fellowship = "";
                if (!object.getString("fellowship").isEmpty() && !object.getString("fellowship").equals("null")) {
                    fellowship = object.getString("fellowship");
                    fellowship = fellowship.replaceAll("\"", "");
                }
                String profiency = "";
                if (!object.getString("profiency").isEmpty()) {
                    profiency = object.getString("profiency");
                    profiency = profiency.replaceAll("\"", "");
                }

                // The same highlight rule as parseNode applies, here also to the doctor type
                // caption.
                for (String search : searches) {
                    if (search.length() > 1) {
                        String escapedSearch = Pattern.quote(search);
                        attributeNames = attributeNames.replaceAll(escapedSearch, "<font color='#FD6601'>" + search + "</font>");
                        board_certifaction = board_certifaction.replaceAll(escapedSearch, "<font color='#FD6601'>" + search + "</font>");
                        name = name.replaceAll(escapedSearch, "<font color='#FD6601'>" + search + "</font>");
                        fellowship = fellowship.replaceAll("\"", "").replaceAll(escapedSearch, "<font color='#FD6601'>" + search + "</font>");
                        profiency = profiency.replaceAll("\"", "").replaceAll(escapedSearch, "<font color='#FD6601'>" + search + "</font>");
                        model.doc_type = model.doc_type.replaceAll(escapedSearch, "<font color='#FD6601'>" + search + "</font>");


                    }
                }
                model.attributeNames = Html.fromHtml(attributeNames);
                model.boardCertification = Html.fromHtml(board_certifaction);
                model.fellowship = Html.fromHtml(fellowship);
                model.proficiency = Html.fromHtml(profiency);
                model.name = Html.fromHtml(name);
                model.id = object.getLong("id");
                model.avatar = object.getString("doc_avatar");
                model.memberShip = new ArrayList<>();
                JSONArray nodeList = object.getJSONArray("membership");
                // Membership entries go through parseDoctorNode, and a failed entry adds a null
                // node.
                for (int i = 0; i < nodeList.length(); i++) {
                    model.memberShip.add(parseDoctorNode(nodeList.getJSONObject(i)));
                }
                model.type = 6;
                return model;
            } catch (Exception e) {
                System.out.println("Something went wrong::" + e.getMessage());
            }
            return null;
        }
    }
}
