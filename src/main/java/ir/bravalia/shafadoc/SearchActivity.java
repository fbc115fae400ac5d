/*
 * Runs the search screen: it sends the query, city, type filter and sort flags to ApiClient.search
 * ten results at a time, parses each reply on a background ResultParser into doctor, facility and
 * service items with query words highlighted, and appends them to the shared adapter before
 * requesting that page's image link through loadImages. The fields page, totalCount and
 * imageOffset are shared by these steps; page grows only after a successful reply, and resetSearch
 * or restartSearch set it back to zero and clear the adapter before fetching again. The screen
 * also drives the navigation drawer, login header, filter screen, live search box and the location
 * updates used for distance sorting.
 */
package ir.bravalia.shafadoc;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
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

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.navigation.NavigationView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Models.ClinicNode;
import ir.bravalia.shafadoc.Models.Doctor;
import ir.bravalia.shafadoc.Models.ServiceItem;
import ir.bravalia.shafadoc.Utils.AppUtils;
import ir.bravalia.shafadoc.Utils.ItemSpacingDecoration;
import ir.bravalia.shafadoc.Utils.JalaliDate;
import ir.bravalia.shafadoc.Utils.WrapContentLinearLayoutManager;
import ir.bravalia.shafadoc.adapter.SearchResultAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Built once in connectLocationClient and only when its first check equals
     * ConnectionResult.SUCCESS, so it can stay null; onDestroy checks for that.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Latest fix from onLocationChanged, null until one arrives; the filter screen is told
     * distance is enabled only when it is set, and fetchResults reads its coordinates when
     * distanceSorting is on.
     */
    private Location location;

    /**
     * Type filter sent with every search; onCreate and onActivityResult turn a missing value into
     * an empty string, and resetSearch sets it and visibleTypes to the default string onCreate
     * gives visibleTypes.
     */
    private String selectedTypes;
    private String visibleTypes;
    private String query;
    private String title;
    private boolean distanceSorting = false;
    private boolean reserveSorting = false;
    /**
     * City sent with each search, read from the preferences file in onCreate and resetSearch, or
     * taken from the filter screen's result.
     */
    private int cityId = 0;
    private boolean loggedIn = false;
    /**
     * Count of pages already received: a request asks for page + 1 and a successful reply
     * increments it before parsing, so ResultParser and loadImages see the 1-based number of the
     * page just loaded.
     */
    int page = 0;
    /**
     * Total from the last reply's filtered key; the adapter is told no more data remains once page
     * * 10 reaches it, for example at page 3 when it is 25.
     */
    private int totalCount = 0;

    private CoordinatorLayout coordinatorLayout;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private SharedPreferences prefs;
    /**
     * Package-private because ImageTarget inserts image items into it directly.
     */
    SearchResultAdapter adapter;
    private View errorLayout;
    private MaterialSearchView searchView;
    /**
     * Live-search fragment created in onCreate; the query listener places it in R.id.container
     * while the search box has text.
     */
    private SearchFragment resultFragment;

    @Override
    String getScreenName() {
        return "SearchActivity";
    }

    /**
     * Called from onCreate and again when request code 1 returns RESULT_OK; an existing client is
     * reused rather than rebuilt, so this activity registers as its listener only once.
     */
    private void connectLocationClient() {
        if (com.google.android.gms.common.e.q().i(this)
                == ConnectionResult.SUCCESS) {
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            if (!googleApiClient.n() || !googleApiClient.o()) {
                googleApiClient.f();
            }
        }
    }

    public void setQuery(final String query) {
        // Both fields are set because ResultParser builds its highlight terms from title;
        // resetSearch then starts a fresh first page.
        this.query = this.title = query;
        resetSearch();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Every branch falls through to the drawer call at the bottom and returns true, so the
        // item is consumed whichever screen or dialog it opened.
        int id = menuItem.getItemId();
        if (id == R.id.home)
            finish();
        else if (id == R.id.nav_share) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
            startActivity(Intent.createChooser(i, getString(R.string.share)));
            // Logs an invite event with Answers once the chooser is started, whether or not the
            // user then shares.
            Answers.getInstance().logInvite(new InviteEvent());
        } else if (id == R.id.nav_info) {
            startActivity(new Intent(getApplicationContext(), AboutActivity.class));
        } else if (id == R.id.events) {
            startActivity(new Intent(getApplicationContext(), ReservedTimesActivity.class));
        } else if (id == R.id.help) {
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
        } else if (id == R.id.nav_send) {
            try {
                Intent myIntent = new Intent(Intent.ACTION_EDIT);
                // Opens this app's page in one store app by fixing its package; if that app is not
                // installed, startActivity throws ActivityNotFoundException and a message is shown
                // instead.
                myIntent.setData(Uri.parse("bazaar://details?id=" + getPackageName()));
                myIntent.setPackage("com.farsitel.bazaar");
                startActivity(myIntent);
            } catch (ActivityNotFoundException e) {
                AppUtils.showMessage(this, getString(R.string.cafe_bazaar_not_installed));
            }
        } else if (id == R.id.nav_support) {
            // The labels contain HTML tags, so getView below renders them with Html.fromHtml
            // instead of the adapter's plain text.
            String[] items = {"ارسال پیغام", "تماس <small>(روزهای کاری ساعت ۹ الی ۱۸)<small/>"};
            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<String>(getApplicationContext(), R.layout.row_layout_dialog_list, R.id.text, items) {
                        @Override
                        @SuppressWarnings("deprecation")
                        public View getView(int position, View convertView, ViewGroup parent) {
                            final View view = super.getView(position, convertView, parent);

                            TextView textView = view.findViewById(R.id.text);
                            textView.setText(Html.fromHtml(getItem(position)));
                            // Row 0 is the message option and gets the message icon; any other row
                            // gets the call icon, matching the which == 0 test in the click
                            // handler.
                            if (position == 0)
                                ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.support_message);
                            else
                                ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.support_call);
                            return view;
                        }
                    };
            final AlertDialog dialog = new AlertDialog.Builder(this)
                    .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // Messaging needs an account, so without the logged flag in the
                                // account preferences the login screen opens instead.
                                if (prefs.getBoolean("logged", false))
                                    startActivity(new Intent(getApplicationContext(), SupportMessageActivity.class));
                                else {
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    startActivity(intent);
                                }
                            } else {
                                // Any exception while dialling, such as no activity handling
                                // ACTION_DIAL, is caught and reported with a snackbar on
                                // coordinatorLayout.
                                try {
                                    Intent i = new Intent(Intent.ACTION_DIAL);
                                    i.setData(Uri.parse(AppController.getInstance().supportPhone));
                                    startActivity(i);
                                } catch (Exception ignored) {
                                    AppUtils.showSnackbar(getApplicationContext(),
                                            coordinatorLayout,
                                            getResources().getString(R.string.telephone_not_available), 0);
                                }
                            }
                        }
                    }).a();
            dialog.f().setDivider(getResources().getDrawable(R.drawable.line_divider));
            dialog.f().setFooterDividersEnabled(false);
            // Disable overscroll gradient
            dialog.f().setOverscrollFooter(new ColorDrawable(0));
            dialog.show();
        } else if (id == R.id.map) {
            startActivity(new Intent(getApplicationContext(), MapActivity.class));
        } else if (id == R.id.settings) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        } else if (id == R.id.nav_faq) {
            // This and the doc_signup branch configure the builder identically with the primary
            // colours and open a fixed page through the built intent; doc_signup also adds
            // FLAG_ACTIVITY_NEW_TASK to that intent's field a first.
            b.c.b.a_2.a_3 builder = new b.c.b.a_2.a_3();
            builder.e(getResources().getColor(R.color.colorPrimary));
            builder.d(true);
            builder.b();
            builder.c(getResources().getColor(R.color.colorPrimaryDark));
            b.c.b.a_2 customTabsIntent = builder.a();
            customTabsIntent.a(this, Uri.parse("https://www.clinic-app.example/fa/Page/help"));
        } else if (id == R.id.bookmarks) {
            startActivity(new Intent(getApplicationContext(), BookmarksActivity.class));
        } else if (id == R.id.doc_signup) {
            b.c.b.a_2.a_3 builder = new b.c.b.a_2.a_3();
            builder.e(getResources().getColor(R.color.colorPrimary));
            builder.d(true);
            builder.b();
            builder.c(getResources().getColor(R.color.colorPrimaryDark));
            b.c.b.a_2 customTabsIntent = builder.a();
            customTabsIntent.a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.a(this, Uri.parse("https://www.clinic-app.example/fa/fordoc"));
        }
        drawerLayout.d(GravityCompat.START);
        return true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Stops the updates registered in onConnected so none arrive while the connection is
        // suspended.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without fine-location permission it only asks for it under request code 1;
        // onRequestPermissionsResult calls this method again with a null bundle on grant, which
        // works because the bundle is never read.
        if (b.g.e.a_2.a(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            FusedLocationProviderApi flpa = LocationServices.FusedLocationApi;
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.j(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.i(1000);
            // Updates go to onLocationChanged on this activity, which keeps only the most recent
            // fix.
            flpa.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the filter screen started from bindViews; on RESULT_OK its choices
        // replace the current filters and restartSearch reloads from page one keeping them,
        // whereas resetSearch would reset them.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                cityId = data.getIntExtra("city", 0);
                selectedTypes = data.getStringExtra("selectedTypes");
                if (selectedTypes == null)
                    selectedTypes = "";
                distanceSorting = data.getBooleanExtra("distanceSorting", false);
                reserveSorting = data.getBooleanExtra("reserveSorting", false);

                restartSearch();
            }
        } else if (requestCode == 1) {
            // For request code 1, success reconnects the location client and any other result
            // closes the screen.
            if (resultCode == Activity.RESULT_OK) {
                // Connecting again
                connectLocationClient();
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in priority order: the live-search fragment case, then an open search
        // box, then the drawer case; only when none applies does the activity close, with its exit
        // animation turned off by overridePendingTransition(0, 0).
        if (resultFragment.S()) {
            searchView.closeSearch();
            FragmentTransaction transaction = A().a();
            transaction.l(resultFragment);
            transaction.f();
        } else if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            if (drawerLayout.C(GravityCompat.START)) {
                drawerLayout.d(GravityCompat.START);
            } else {
                super.onBackPressed();
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // bindViews must run first, because the drawer toggle, navigation view and adapter below
        // use the fields it sets.
        bindViews();
        query = getIntent().getStringExtra("query");
        title = getIntent().getStringExtra("title");
        // A caller may pass only a query; the toolbar title and highlight terms then fall back to
        // it.
        if (title == null)
            title = query;
        selectedTypes = getIntent().getStringExtra("type");
        visibleTypes = getIntent().getStringExtra("visibleTypes");
        // Missing extras get defaults so later code and the filter screen never receive null type
        // strings.
        if (selectedTypes == null)
            selectedTypes = "";
        if (visibleTypes == null)
            visibleTypes = "1234567890";

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.a(toggle);
        toggle.i();

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.addItemDecoration(new ItemSpacingDecoration((int) getResources().getDimension(R.dimen.offset)));
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getApplicationContext()));
        // The adapter must exist before fetchResults at the end of onCreate, which shows its
        // loading state.
        adapter = new SearchResultAdapter(this, coordinatorLayout);
        recyclerView.setAdapter(adapter);
        navigationView.setNavigationItemSelectedListener(this);

        // A null tint list makes the drawer show each menu icon in its own colours.
        navigationView.setItemIconTintList(null);

        // prefs is assigned here because onResume, which runs after onCreate, reads the logged
        // flag from it.
        prefs = getSharedPreferences("account", 0);
        View headerView = navigationView.f(0);
        headerView.findViewById(R.id.login_logout_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After logging out, onResume is called directly so the header is refreshed from
                // the stored logged flag without leaving the screen.
                if (loggedIn) {
                    AppUtils.logout(getApplicationContext(), prefs, true);
                    AppUtils.showSnackbar(getApplicationContext(),
                            coordinatorLayout,
                            "خروج از حساب کاربری با موفقیت انجام شد!", 0);
                    onResume();
                } else {
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                }
                drawerLayout.d(GravityCompat.START);
            }
        });

        resultFragment = new SearchFragment();

        // Location
        connectLocationClient();

        // The saved city is loaded before the first fetchResults so the first page is already
        // filtered by city.
        cityId = getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("cityId", 0);

        fetchResults();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text runs the l() transaction on resultFragment; non-empty text places the
                // fragment in R.id.container under tag Search when S() is false and forwards the
                // text to updateQuery; returning false leaves the search view's own handling in
                // place.
                if (newText.isEmpty()) {
                    if (resultFragment != null) {
                        FragmentTransaction transaction = A().a();
                        transaction.l(resultFragment);
                        transaction.g();
                    }
                } else {
                    A().c();
                    if (!resultFragment.S()) {
                        FragmentTransaction transaction = A().a();
                        transaction.b(R.id.container, resultFragment, "Search");
                        transaction.g();
                    }
                    resultFragment.updateQuery(newText);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Only queries of two or more characters start a search; a single character is
                // ignored, yet true is still returned so the submit counts as handled.
                if (newText.length() > 1) {
                    if (resultFragment != null) {
                        FragmentTransaction transaction = A().a();
                        transaction.l(resultFragment);
                        transaction.g();
                    }
                    query = newText;
                    resetSearch();
                }
                return true;
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        // Updates are removed and g() called only when the client was built and its n() check is
        // true; if it was never built, nothing runs.
        if (googleApiClient != null && googleApiClient.n()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.g();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A grant on code 1 calls onConnected(null) to start updates; a denial leaves
                // location null, so distance sorting stays unavailable in the filter screen.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onConnected(null);
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // Header work runs only when the stored logged flag differs from the cached loggedIn,
        // which starts false; flipping it keeps later resumes from repeating the update until the
        // flag changes again.
        if (loggedIn != prefs.getBoolean("logged", false)) {
            loggedIn = !loggedIn;
            View headerView = navigationView.f(0);
            CircleImageView imageView = headerView.findViewById(R.id.nav_profile_image);
            TextView nameText = headerView.findViewById(R.id.patient_name_txt);
            TextView loginText = headerView.findViewById(R.id.login_logout_txt);
            if (loggedIn) {
                AppUtils.onLoggedIn();
                loginText.setText("خروج");
                // The shown name is the stored name and family joined by a space, each empty when
                // missing.
                nameText.setText(prefs.getString("name", "") + " " + prefs.getString("family", ""));
                imageView.setImageResource(R.mipmap.profile_active);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
                    }
                });
                // Menu items at indexes 2 and 3 are enabled only for a logged-in user and disabled
                // again for a guest.
                navigationView.getMenu().getItem(2).setEnabled(true);
                navigationView.getMenu().getItem(3).setEnabled(true);
            } else {
                nameText.setText("مهمان");
                loginText.setText("ورود/ثبت نام");
                imageView.setOnClickListener(null);
                imageView.setImageResource(R.mipmap.profile_deactive);
                navigationView.getMenu().getItem(2).setEnabled(false);
                navigationView.getMenu().getItem(3).setEnabled(false);
            }
        }
        // Every drawer item is unchecked on each resume so none stays highlighted after returning
        // from a screen it opened.
        for (int i = 0; i < navigationView.getMenu().size(); i++)
            navigationView.getMenu().getItem(i).setChecked(false);

        super.onResume();
    }

    /**
     * Number of image items inserted so far; ImageTarget adds it to each new position and then
     * increments it, because every inserted image shifts the rows after it down by one.
     */
    int imageOffset = 0;

    public void loadImages() {
        final int page = this.page;
        // The current page is passed to ImageLinkCallback, so the image is placed relative to the
        // page just loaded even if page changes before the reply; the request uses the same
        // SearchActivity tag that fetchResults cancels.
        ApiClient.fetchImageLink(getApplicationContext(), new ImageLinkCallback(SearchActivity.this, page), "SearchActivity", query, this.page);
    }

    public void resetSearch() {
        // Used for a new query: besides starting at page one with an empty adapter, it drops both
        // sort flags, reloads the saved city and resets both type strings, so filters chosen
        // earlier do not carry over.
        page = 0;
        distanceSorting = false;
        reserveSorting = false;
        searchView.closeSearch();
        adapter.clear();
        cityId = getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("cityId", 0);
        title = query;
        N().w(title);
        selectedTypes = visibleTypes = "1234567890";
        fetchResults();
    }

    protected void bindViews() {
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        errorLayout = findViewById(R.id.error_layout);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        searchView = findViewById(R.id.search_view);
        View iv_search_filter = findViewById(R.id.fab_filter);
        // The filter button passes the current filters, and distanceEnabled only when a location
        // is known; the result returns to onActivityResult under request code 0.
        iv_search_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FilterActivity.class);
                intent.putExtra("city", cityId);
                intent.putExtra("selectedTypes", selectedTypes);
                intent.putExtra("visibleTypes", visibleTypes);
                intent.putExtra("distanceEnabled", location != null);
                intent.putExtra("distanceSorting", distanceSorting);
                intent.putExtra("reserveSorting", reserveSorting);
                startActivityForResult(intent, 0);
            }
        });
    }

    public void fetchResults() {
        // A loading state is shown before every request, including retries from the error
        // snackbar.
        adapter.showLoading();

        // Pending requests tagged SearchActivity are cancelled first so an older page or
        // image-link reply cannot append to results being fetched now.
        AppController.getInstance().cancelRequests("SearchActivity");

        // Arguments after the callback are the tag, the query, the next page number, page size 10,
        // the city, both sort flags as 1 or 0, coordinates only when distanceSorting is on
        // (otherwise 0), and the type filter.
        ApiClient.search(getApplicationContext(), new ResponseCallback<String>() {
            @Override
            public void onError(String error) {
                // Loading is hidden only when the adapter holds a single item; the retry action
                // calls fetchResults again with page unchanged, so the same page is requested.
                if (adapter.getItemCount() == 1)
                    adapter.hideLoading();

                AppUtils.showActionSnackbar(getApplicationContext(),
                        coordinatorLayout,
                        getResources().getString(R.string.network_problem), -2, "سعی مجدد", new Callable() {
                            @Override
                            public Object call() {
                                fetchResults();
                                return null;
                            }
                        });
            }

            @Override
            public void onSuccess(String response) {
                Log.d("search", response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A non-zero count hides the error view, advances page and parses the data
                    // array off the main thread; zero hides loading and shows the error view.
                    totalCount = jObj.getInt("filtered");
                    if (totalCount != 0) {
                        errorLayout.setVisibility(View.GONE);
                        page++;
                        new ResultParser().execute(jObj.getJSONArray("data"));
                    } else {
                        adapter.hideLoading();
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, so page stays as it was and the loading
                    // state stays shown.
                    e.printStackTrace();
                }
            }
        }, "SearchActivity", query, page + 1, 10, cityId, reserveSorting ? 1 : 0, distanceSorting ? 1 : 0,
                distanceSorting ? location.getLatitude() : 0, distanceSorting ? location.getLongitude() : 0, selectedTypes);
    }

    public void restartSearch() {
        // Unlike resetSearch, keeps the query, city, types and sort flags and only starts again
        // from the first page.
        page = 0;
        adapter.clear();
        fetchResults();
    }

    /**
     * Runs on a worker thread through AsyncTask to turn one page's JSON array into adapter items,
     * then hands them to the adapter on the main thread.
     */
    private class ResultParser extends AsyncTask<JSONArray, Void, List> {
        String[] terms;

        ResultParser() {
            // Terms are taken from title when the parser is created on the main thread: Arabic
            // commas are removed and the rest is split on whitespace, so a two-word title gives
            // two terms.
            terms = title.replaceAll("،", "").split("\\s+");
        }

        private Doctor parseDoctor(JSONObject jo) throws JSONException {
            Doctor doctor = new Doctor();
            doctor.likes = jo.getInt("likes");
            // Degree is skipped when its string is two quote characters or JSON null; otherwise
            // that string is itself parsed as JSON, and its name is kept unless it equals the one
            // placeholder word compared here.
            if (!jo.getString("degree").equals("\"\"") && !jo.isNull("degree")) {
                JSONObject degree = new JSONObject(jo.getString("degree"));
                if (!degree.getString("name").equals("ندارد"))
                    doctor.degreeName = degree.getString("name");
            }
            String titlePrefix = "دکتر";
            // doc keeps the title prefix without a caption, dentist and general-practitioner keep
            // the prefix and set the caption, and any other type sets the caption and drops the
            // prefix.
            switch (jo.getString("doc_type_name")) {
                case "doc":
                    break;
                case "dentist":
                case "general-practitioner":
                    doctor.docTypeCaption = jo.getString("doc_type_caption");
                    break;
                default:
                    doctor.docTypeCaption = jo.getString("doc_type_caption");
                    titlePrefix = "";
                    break;
            }
            doctor.education = jo.getString("education");
            // Quote characters are stripped from these text fields before highlighting.
            String AttributeNames = jo.getString("AttributeNames").replaceAll("\"", "");
            String boardCertification = jo.getString("board_certifaction").replaceAll("\"", "");
            String fullName = (titlePrefix.isEmpty() ? "" : (titlePrefix + " "));
            fullName += (jo.getString("doc_name") + " " + jo.getString("doc_family"));
            String fellowship = jo.getString("fellowship").replaceAll("\"", "");
            String proficiency = jo.getString("profiency").replaceAll("\"", "");

            // Each term longer than one character is regex-quoted with Pattern.quote and every
            // occurrence wrapped in an orange font tag; for example the term surgery turns
            // cardiology, surgery into cardiology, <font color='#FD6601'>surgery</font>.
            // Single-character and blanked terms are skipped.
            for (String target : terms) {
                if (target.length() > 1) {
                    String targetKeyword = Pattern.quote(target);
                    AttributeNames = AttributeNames.replaceAll(targetKeyword, "<font color='#FD6601'>" + target + "</font>");
                    boardCertification = boardCertification.replaceAll(targetKeyword, "<font color='#FD6601'>" + target + "</font>");
                    fullName = fullName.replaceAll(targetKeyword, "<font color='#FD6601'>" + target + "</font>");
                    fellowship = fellowship.replaceAll("\"", "").replaceAll(targetKeyword,
                            "<font color='#FD6601'>" + target + "</font>");
                    proficiency = proficiency.replaceAll("\"", "").replaceAll(targetKeyword,
                            "<font color='#FD6601'>" + target + "</font>");
                    doctor.docTypeCaption = doctor.docTypeCaption.replaceAll(targetKeyword,
                            "<font color='#FD6601'>" + target + "</font>");
                }
            }
            // Html.fromHtml turns the tagged strings into Spanned text so the matches show
            // coloured.
            doctor.attributeNames = Html.fromHtml(AttributeNames);
            doctor.boardCertification = Html.fromHtml(boardCertification);
            doctor.fellowship = Html.fromHtml(fellowship);
            doctor.proficiency = Html.fromHtml(proficiency);
            doctor.fullName = Html.fromHtml(fullName);

            doctor.id = jo.getLong("id");
            doctor.avatar = jo.getString("doc_avatar");

            doctor.memberships = new ArrayList<>();
            JSONArray membershipsArray = jo.getJSONArray("membership");
            for (int i = 0; i < membershipsArray.length(); i++) {
                JSONObject membership = membershipsArray.getJSONObject(i);
                // Each membership becomes a ClinicNode through parseNode, sharing its date and
                // time handling.
                doctor.memberships.add(parseNode(membership));
            }

            // viewType 6 is set for every doctor; parseNode and parseFacility use 1 to 5 and 7 to
            // 9.
            doctor.viewType = 6;
            return doctor;
        }

        private ClinicNode parseNode(JSONObject jo) throws JSONException {
            ClinicNode clinicNode = new ClinicNode();
            clinicNode.nodeId = jo.getInt("node_id");
            clinicNode.worktime = jo.getString("worktime");
            clinicNode.tell = jo.getString("tell");
            String type = jo.getString("type_caption");
            String title = jo.getString("node_title");
            // Title joins the type caption and node title in bold; unlike parseFacility, node
            // fields are not highlighted.
            clinicNode.title = Html.fromHtml("<b>" + type + " " + title + "</b>");
            clinicNode.address = Html.fromHtml(jo.getString("address"));
            clinicNode.reservationStatus = jo.getBoolean("reservation_status");
            clinicNode.reservationLabel = jo.getInt("reservation_label");
            // dis is read only while distanceSorting is on; otherwise distance keeps its default.
            if (distanceSorting)
                clinicNode.distance = jo.getInt("dis");
            if (!jo.isNull("firstFreeTime")) {
                JSONObject firstFreeTime = jo.getJSONObject("firstFreeTime");
                // ft_date is parsed as yyyy-MM-dd'T'HH:mm in the default locale; Calendar months
                // are zero-based, hence the + 1 before conversion to a JalaliDate string.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault());
                try {
                    Calendar c = Calendar.getInstance();
                    c.setTime(sdf.parse(firstFreeTime.getString("ft_date")));
                    clinicNode.firstFreeDate = new JalaliDate(
                            c.get(Calendar.YEAR),
                            c.get(Calendar.MONTH) + 1,
                            c.get(Calendar.DAY_OF_MONTH)).toDateString();

                    String freeTimeStart = firstFreeTime.getString("ft_of_time");
                    // Times lose their last three characters, for example 09:30:00 becomes 09:30,
                    // so each value is expected to have at least three.
                    clinicNode.freeTimeStart = freeTimeStart.substring(0, freeTimeStart.length() - 3);

                    String freeTimeEnd = firstFreeTime.getString("ft_to_time");
                    clinicNode.freeTimeEnd = freeTimeEnd.substring(0, freeTimeEnd.length() - 3);
                } catch (ParseException e1) {
                    // On a date parse failure the free-time fields stay unset and the node is
                    // still returned.
                    e1.printStackTrace();
                }
            }

            // Clinic gets viewType 3 and every other type 1.
            if ("Clinic".equals(jo.getString("type_name")))
                clinicNode.viewType = 3;
            else
                clinicNode.viewType = 1;

            return clinicNode;
        }

        private ClinicNode parseFacility(JSONObject jo) throws JSONException {
            ClinicNode clinicNode = new ClinicNode();
            clinicNode.likes = jo.getInt("likes");
            String address = jo.getString("address");
            clinicNode.worktime = jo.getString("worktime");
            String nodeTitle = jo.getString("type_caption") + " " + jo.getString("node_title");
            // services loses its quote characters; address and attributeNames are highlighted as
            // they arrive.
            String services = jo.getString("services").replaceAll("\"", "");
            String attributeNames = jo.getString("AttributeNames");

            // Same highlighting rule as parseDoctor, applied to the title, address, attribute
            // names and services.
            for (String target : terms) {
                if (target.length() > 1) {
                    String targetKeyword = Pattern.quote(target);
                    nodeTitle = nodeTitle.replaceAll(targetKeyword, "<font color='#FD6601'>" + target + "</font>");
                    address = address.replaceAll(targetKeyword, "<font color='#FD6601'>" + target + "</font>");
                    attributeNames = attributeNames.replaceAll(targetKeyword, "<font color='#FD6601'>" + target + "</font>");
                    services = services.replaceAll(targetKeyword, "<font color='#FD6601'>" + target + "</font>");
                }
            }
            clinicNode.address = Html.fromHtml(address);
            clinicNode.attributes = Html.fromHtml(attributeNames);
            clinicNode.title = Html.fromHtml(nodeTitle);
            clinicNode.avatar = jo.getString("avatar");
            clinicNode.tell = jo.getString("tell");
            clinicNode.nodeId = jo.getInt("node_id");
            if (distanceSorting)
                clinicNode.distance = jo.getInt("dis");
            clinicNode.services = Html.fromHtml(services);
            // type_name picks the viewType; Drugstore, Lab and HCCenter also fold address, work
            // time and formatted phone into one labelled address text and clear attributes,
            // keeping the highlight spans because TextUtils.concat preserves them.
            switch (jo.getString("type_name")) {
                case "Clinic":
                    clinicNode.viewType = 3;
                    break;
                case "Drugstore":
                    clinicNode.viewType = 8;
                    clinicNode.address = TextUtils.concat(
                            AppUtils.addressLabel, clinicNode.address, "\n",
                            AppUtils.worktimeLabel, clinicNode.worktime, "\n",
                            AppUtils.phoneLabel, AppUtils.formatDigits(clinicNode.tell));
                    clinicNode.attributes = null;
                    break;
                case "Lab":
                    clinicNode.viewType = 2;
                    Spanned foundation = null;
                    // A foundation key adds a bold labelled line with formatted digits above the
                    // address; without it the Lab text matches the Drugstore one.
                    if (jo.has("foundation"))
                        foundation = Html.fromHtml("<b>تاریخ تاسیس: </b>" + AppUtils.formatDigits(jo.getString("foundation")));
                    if (foundation == null)
                        clinicNode.address = TextUtils.concat(
                                AppUtils.addressLabel, clinicNode.address, "\n",
                                AppUtils.worktimeLabel, clinicNode.worktime, "\n",
                                AppUtils.phoneLabel, AppUtils.formatDigits(clinicNode.tell));
                    else
                        clinicNode.address = TextUtils.concat(
                                foundation, "\n", AppUtils.addressLabel, clinicNode.address, "\n",
                                AppUtils.worktimeLabel, clinicNode.worktime, "\n",
                                AppUtils.phoneLabel, AppUtils.formatDigits(clinicNode.tell));
                    clinicNode.attributes = null;
                    break;
                case "Infirmary":
                    clinicNode.viewType = 7;
                    break;
                case "CounCenter":
                    clinicNode.viewType = 4;
                    break;
                case "HospitalClinic":
                    clinicNode.viewType = 5;
                    break;
                case "HCCenter":
                    clinicNode.viewType = 9;
                    clinicNode.address = TextUtils.concat(
                            AppUtils.addressLabel, clinicNode.address, "\n",
                            AppUtils.worktimeLabel, clinicNode.worktime, "\n",
                            AppUtils.phoneLabel, AppUtils.formatDigits(clinicNode.tell));
                    clinicNode.attributes = null;
                    break;
                default:
                    clinicNode.viewType = 1;
                    break;
            }
            return clinicNode;
        }

        /**
         * A service yields one ServiceItem per membership node, each repeating the service id,
         * caption, likes, avatar and description; an empty membership array yields none.
         */
        private List<ServiceItem> parseService(JSONObject jo) throws JSONException {
            JSONArray nodeJsonArray = jo.getJSONArray("membership");
            List<ClinicNode> nodes = new ArrayList<>();
            for (int i = 0; i < nodeJsonArray.length(); i++)
                nodes.add(parseNode(nodeJsonArray.getJSONObject(i)));

            List<ServiceItem> results = new ArrayList<>();
            String caption = jo.getString("service_caption");
            long id = jo.getLong("id");
            // like and description are optional, defaulting to 0 and an empty string, while the
            // other keys must be present.
            int likes = jo.optInt("like", 0);
            String avatar = jo.getString("avatar");
            String description = jo.optString("description", "");
            for (ClinicNode node : nodes) {
                ServiceItem item = new ServiceItem();
                item.id = id;
                item.caption = caption;
                item.description = description;
                item.avatar = avatar;
                item.likes = likes;
                item.tell = node.tell;
                item.worktime = node.worktime;
                // toString drops the bold span that parseNode put on the title.
                item.title = node.title.toString();
                item.nodeId = node.nodeId;
                item.address = node.address;
                item.distance = node.distance;
                item.firstFreeDate = node.firstFreeDate;
                item.freeTimeStart = node.freeTimeStart;
                item.freeTimeEnd = node.freeTimeEnd;
                item.reservationStatus = node.reservationStatus;
                results.add(item);
            }
            return results;
        }

        @Override
        protected List doInBackground(JSONArray... params) {
            // The word "یا" is not highlighted
            for (int i = 0; i < terms.length; i++) {
                // Blanking sets the term to an empty string, whose length fails the > 1 test in
                // the parse methods.
                if (terms[i].equals("یا"))
                    terms[i] = "";
            }
            try {
                JSONArray jarray = params[0];
                List results = new ArrayList<>();
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject jo = jarray.getJSONObject(i);
                    // Checks run in this order: any record with service_name is a service even if
                    // it also has doc_code, then doc_code marks a doctor, and all other records
                    // are facilities.
                    if (jo.has("service_name"))
                        results.addAll(parseService(jo));
                    else if (jo.has("doc_code"))
                        results.add(parseDoctor(jo));
                    else
                        results.add(parseFacility(jo));
                }
                return results;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List list) {
            super.onPostExecute(list);
            // The second argument tells the adapter whether this was the last page: with
            // totalCount 25, pages 1 and 2 give false and page 3 gives 30 >= 25, true.
            adapter.addItems(list, page * 10 >= totalCount);
            adapter.setSortOptions(distanceSorting, reserveSorting);
            // The image link for this page is requested only after its items are in the adapter,
            // because ImageTarget counts positions from those rows.
            loadImages();
        }
    }
}
