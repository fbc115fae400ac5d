/*
 * Runs the home screen: a navigation drawer, a toolbar search view, a city spinner and a
 * two-column grid of service tiles. Tile taps and typed search text either start other screens or
 * attach the reused specs and search fragments into R.id.container. The chosen city is kept as
 * "cityId" in the "preferences" file and the login flag as "logged" in the "account" file;
 * onResume reads both to re-select the city and redraw the drawer header. onCreate must bind views
 * and open both preference files before the spinner and the listeners use them.
 */
package ir.bravalia.shafadoc;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.google.android.material.navigation.NavigationView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Utils.AppUtils;
import ir.bravalia.shafadoc.adapter.ServiceListAdapter;
import ir.bravalia.shafadoc.model.Ad;
import ir.bravalia.shafadoc.model.City;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so it outlives any single instance; once set, a later instance launched with
     * FLAG_ACTIVITY_REORDER_TO_FRONT closes itself at the start of onCreate.
     */
    private static boolean initialized;
    private SearchFragment searchFragment;
    private SpecsFragment specsFragment;
    private MaterialSearchView searchView;
    private List<City> cities;
    private Spinner citySpinner;
    private DrawerLayout drawerLayout;
    private SharedPreferences preferences;
    private NavigationView navigationView;
    private SharedPreferences accountPreferences;
    /**
     * Login state the drawer header currently shows; onResume redraws the header only when this
     * differs from the stored "logged" flag, so starting at false makes a logged-in user's header
     * update on the first resume.
     */
    boolean loggedIn = false;
    private CoordinatorLayout coordinatorLayout;

    @Override
    String getScreenName() {
        return "MainActivity";
    }

    private void fetchAds() {
        // Ads are requested only when the device reports the webview feature; otherwise nothing is
        // fetched and no ad screen opens.
        if (getPackageManager().hasSystemFeature("android.software.webview")) {
            ApiClient.getAds(new ResponseCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    Log.d("response", data);
                    try {
                        // The body must be a JSON array of objects, each holding all four string
                        // keys; one missing key throws JSONException, which drops the whole batch,
                        // so no ad screen opens.
                        JSONArray array = new JSONArray(data);
                        ArrayList<Ad> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            Ad ad = new Ad();
                            ad.title = object.getString("ads_title");
                            ad.content = object.getString("ads_content");
                            ad.link = object.getString("ads_link");
                            ad.imageAddress = object.getString("ads_img_address");
                            list.add(ad);
                        }
                        // An empty array opens nothing; otherwise every parsed ad goes to the ad
                        // screen in one list.
                        if (!list.isEmpty()) {
                            Intent intent = new Intent(getApplicationContext(), AdActivity.class);
                            // NEW_TASK is added because the intent is built on the application
                            // context rather than this activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putParcelableArrayListExtra("ads", list);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                }
            }, "MainActivity");
        }
    }

    /**
     * Saves the picked city's id; index i matches cities because the spinner rows are built from
     * that list in the same order, including the added entry at 0 with id 0.
     */
    AdapterView.OnItemSelectedListener citySelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            preferences.edit().putInt("cityId", cities.get(i).id).apply();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * The callback calls this method again, so if fetchCities returns null now, nothing is built
     * here and the spinner is set up on that later call.
     */
    private void setupCitySpinner() {
        cities = AppUtils.fetchCities(new ResponseCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                setupCitySpinner();
            }

            @Override
            public void onError(String errorMessage) {

            }
        });
        if (cities != null) {
            // A synthetic entry with id 0 is put at index 0, so each fetched city sits one
            // position further down the spinner and choosing this entry stores cityId 0.
            City all = new City();
            all.id = 0;
            all.name = "\u0647\u0645\u0647";
            cities.add(0, all);
            List<String> spinnerList = new ArrayList<>();
            for (int i = 0; i < cities.size(); i++) {
                spinnerList.add(cities.get(i).name.toString());
            }
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.row_layout_spinner_large, spinnerList);
            citySpinner.setAdapter(spinnerAdapter);
            spinnerAdapter.setDropDownViewResource(R.layout.row_layout_spinner_main);
            // -1 means no city was ever saved; then no selection listener is attached and spinner
            // changes are not written to preferences.
            long cityId = preferences.getInt("cityId", -1);
            if (cityId != -1) {
                citySpinner.setOnItemSelectedListener(citySelectionListener);
                // Linear search for the saved id: if id 12 sits at index 3, the spinner selects
                // row 3; if no city matches, the spinner keeps its default row.
                for (int i = 0; i < cities.size(); i++) {
                    if (cities.get(i).id == cityId) {
                        citySpinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Must run before anything touches these fields; onCreate calls it first, just after the
     * layout is set.
     */
    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        searchView = findViewById(R.id.search_view);
        citySpinner = findViewById(R.id.city_spinner);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.share_subject));
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.share_text));
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            // The invite event is logged once the chooser has been started, whether or not the
            // user goes on to share.
            Answers.getInstance().logInvite(new InviteEvent());
        } else if (id == R.id.nav_info) {
            Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.events) {
            Intent intent = new Intent(getApplicationContext(), ReservedTimesActivity.class);
            startActivity(intent);
        } else if (id == R.id.help) {
            Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_send) {
            // The edit intent is pinned to one store app's package; if that app is not installed,
            // startActivity throws ActivityNotFoundException and a message is shown.
            try {
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setData(Uri.parse("bazaar://details?id=" + getPackageName()));
                intent.setPackage("com.farsitel.bazaar");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppUtils.showMessage(this, getString(R.string.cafe_bazaar_not_installed));
            }
        } else if (id == R.id.nav_support) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Two rows, whose order the click handler below relies on: index 0 is the message
            // option and index 1 the call option; the texts hold HTML tags, which getView renders.
            final String[] items = {"\u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u063a\u0627\u0645",
                    "\u062a\u0645\u0627\u0633 <small>(\u0631\u0648\u0632\u0647\u0627\u06cc \u06a9\u0627\u0631\u06cc \u0633\u0627\u0639\u062a \u06f9 \u0627\u0644\u06cc \u06f1\u06f8)<small/>"};
            // getView lets the base adapter inflate the row, then replaces the plain text with
            // rendered HTML and picks the icon by position: 0 gets the message icon, every other
            // row the call icon.
            builder.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.row_layout_dialog_list, R.id.text, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = view.findViewById(R.id.text);
                    textView.setText(Html.fromHtml(getItem(position)));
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
                    if (i == 0) { // message
                        // Messaging needs the "logged" flag in the account preferences; without it
                        // the login screen opens instead.
                        if (accountPreferences.getBoolean("logged", false)) {
                            Intent intent = new Intent(getApplicationContext(), SupportMessageActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    } else { // call
                        // Dials the support number held by AppController; any exception from
                        // parsing or starting the dial intent is caught and a snackbar reports
                        // that calling is not available.
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(AppController.getInstance().supportPhone));
                            startActivity(intent);
                        } catch (Exception e) {
                            AppUtils.showSnackbar(getApplicationContext(), coordinatorLayout, getResources().getString(R.string.telephone_not_available), 0);
                        }
                    }
                }
            });
            AlertDialog dialog = builder.a();
            dialog.f().setDivider(getResources().getDrawable(R.drawable.line_divider));
            dialog.f().setFooterDividersEnabled(false);
            dialog.f().setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();

        } else if (id == R.id.map) {

            Intent intent = new Intent(getApplicationContext(), MapActivity.class);
            startActivity(intent);

        } else if (id == R.id.settings) {

            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_faq) {

            b.c.b.a.a builder = new b.c.b.a.a();
            builder.e(getResources().getColor(R.color.colorPrimary));
            builder.d(true);
            builder.b();
            builder.c(getResources().getColor(R.color.colorPrimaryDark));
            b.c.b.a customTabsIntent = builder.a();
            customTabsIntent.a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.a(this, Uri.parse("https://www.doctor-booking.example/fa/Page/help"));

        } else if (id == R.id.bookmarks) {

            startActivity(new Intent(getApplicationContext(), BookmarksActivity.class));

        } else if (id == R.id.doc_signup) {

            b.c.b.a.a builder = new b.c.b.a.a();
            builder.e(getResources().getColor(R.color.colorPrimary));
            builder.d(true);
            builder.b();
            builder.c(getResources().getColor(R.color.colorPrimaryDark));
            b.c.b.a customTabsIntent = builder.a();
            customTabsIntent.a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.a(this, Uri.parse("https://www.doctor-booking.example/fa/fordoc"));

        }

        drawerLayout.d(Gravity.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (searchFragment.S()) {
            searchView.i();
            FragmentTransaction ft = A().a();
            ft.l(searchFragment);
            ft.f();
        } else if (specsFragment.S()) {
            FragmentTransaction ft = A().a();
            ft.l(specsFragment);
            ft.f();
        } else if (searchView.n()) {
            searchView.i();
        } else if (drawerLayout.C(Gravity.START)) {
            drawerLayout.d(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a prior instance already set up, a reorder-to-front launch only ends this new
        // instance before any layout is set.
        if (initialized && getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            finish();
            return;
        }
        initialized = true;
        setContentView(R.layout.activity_main);
        // finish() only schedules the close, so setup stops here for this instance.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        bindViews();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        // Links the toolbar's navigation button to the drawer; toggle and drawer must exist, which
        // bindViews ensures.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.a(toggle);
        toggle.i();
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        // If logged in, the header text logs out, shows a snackbar and calls onResume directly, so
        // the header redraw runs now that loggedIn no longer matches the stored flag; otherwise it
        // opens the login screen.
        navigationView.f(0).findViewById(R.id.login_logout_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loggedIn) {
                    AppUtils.logout(getApplicationContext(), accountPreferences, true);
                    AppUtils.showSnackbar(getApplicationContext(), coordinatorLayout, "\u062e\u0631\u0648\u062c \u0627\u0632 \u062d\u0633\u0627\u0628 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f!", 0);
                    onResume();
                } else {
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                }
                drawerLayout.d(Gravity.START);
            }
        });
        // One instance of each fragment per activity, reused by tile taps, search text and back
        // presses, so every transaction adds or removes the same object.
        searchFragment = new SearchFragment();
        specsFragment = new SpecsFragment();
        // Both preference files must be open before setupCitySpinner runs below and before any
        // drawer or spinner listener fires.
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        accountPreferences = getSharedPreferences("account", MODE_PRIVATE);
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        // Two columns; SpacingItemDecoration decides left or right column from even or odd adapter
        // positions, which holds only for this span count.
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        recyclerView.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.gallery_margin)));
        ServiceListAdapter adapter = new ServiceListAdapter(this);
        recyclerView.setAdapter(adapter);
        // Tiles 3 and 4 show the specs fragment, collapsed and expanded; tile 6 opens the blog;
        // every other tile opens the search screen.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, new RecyclerItemTouchListener.OnItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                if (position == 4) {
                    // The expanded flag is set before the transaction, so it changes even when the
                    // fragment is not added again.
                    specsFragment.setExpanded(true);
                    if (!specsFragment.S()) {
                        FragmentTransaction ft = A().a();
                        ft.b(R.id.container, specsFragment, "Specs");
                        ft.g();
                    }
                } else if (position == 3) {
                    specsFragment.setExpanded(false);
                    if (!specsFragment.S()) {
                        FragmentTransaction ft = A().a();
                        ft.b(R.id.container, specsFragment, "Specs");
                        ft.g();
                    }
                } else if (position == 6) {
                    startActivity(new Intent(MainActivity.this, BlogPostsActivity.class));
                } else {
                    Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                    // The default keyword is the tile's label with spaces turned into hyphens, so
                    // a label "A B" gives "A-B"; tiles 0 and 5 replace it with fixed text.
                    String keyWord = "";
                    String[] array = getResources().getStringArray(R.array.main_items);
                    keyWord = array[position].replaceAll(" ", "-");
                    // Tiles 0, 1, 2, 5 and 7 send the same code as both "type" and "visibleTypes";
                    // any other tile reaching here sends neither and searches by keyword and title
                    // only.
                    switch (position) {
                        case 0:
                            keyWord = "\u06a9\u0644\u06cc\u0646\u06cc\u06a9 \u062f\u0631\u0645\u0627\u0646\u06af\u0627\u0647";
                            intent.putExtra("type", "57");
                            intent.putExtra("visibleTypes", "57");
                            break;
                        case 1:
                            intent.putExtra("type", "1");
                            intent.putExtra("visibleTypes", "1");
                            break;
                        case 2:
                            intent.putExtra("type", "3");
                            intent.putExtra("visibleTypes", "3");
                            break;
                        case 5:
                            intent.putExtra("type", "9");
                            intent.putExtra("visibleTypes", "9");
                            keyWord = "\u0645\u0631\u06a9\u0632";
                            break;
                        case 7:
                            intent.putExtra("type", "8");
                            intent.putExtra("visibleTypes", "8");
                            break;
                    }
                    intent.putExtra("query", keyWord);
                    // The title is always the unmodified label, even when the query was changed
                    // above.
                    intent.putExtra("title", array[position]);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }
        }));
        // Runs after the preferences are open: build the city spinner, show the network warning if
        // AppController's flag is set, fetch ads unless the "intro" extra is true, then open city
        // selection if no city is saved.
        setupCitySpinner();
        if (AppController.getInstance().networkEnabled) {
            AppUtils.showNetworkWarning(this, preferences);
        }
        if (!getIntent().getBooleanExtra("intro", false)) {
            fetchAds();
        }
        // Reads the same "preferences" file again; -1 means no city was ever chosen, so the city
        // selection screen opens over this one.
        if (getSharedPreferences("preferences", MODE_PRIVATE).getInt("cityId", -1) == -1) {
            startActivity(new Intent(this, SelectCityActivity.class));
        }
    }

    /**
     * Spreads the grid tiles with a fixed pixel margin read from the gallery_margin dimension.
     */
    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int margin;

        SpacingItemDecoration(int margin) {
            this.margin = margin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Even positions, the left column, get margin on both sides and odd positions only on
            // the right, so the left edge, the middle gap and the right edge each get margin once.
            if (parent.getChildAdapterPosition(view) % 2 == 0) {
                outRect.left =
                        outRect.right = margin;
            } else outRect.right = margin;

            // Every tile gets a top margin; only positions above 5 get a bottom margin, so with
            // eight tiles only the last row, positions 6 and 7, gets one.
            outRect.top = margin;
            if (parent.getChildAdapterPosition(view) > 5)
                outRect.bottom = margin;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);

        // Ties the search view to the toolbar's search item before its query listener is set.
        MenuItem search = menu.findItem(R.id.action_search);
        searchView.setMenuItem(search);
        searchView.setOnQueryTextListener(new MaterialSearchView.h() {
            @Override
            public boolean a(String newText) {

                // Empty text removes the search fragment; any other text makes sure it is attached
                // under the "Search" tag and then passes the text to it.
                if (newText.isEmpty()) {
                    if (searchFragment != null) {
                        FragmentTransaction ft = A().a();
                        ft.l(searchFragment);
                        ft.g();
                    }
                } else {
                    A().c();
                    if (!searchFragment.S()) {
                        FragmentTransaction ft = A().a();
                        ft.b(R.id.container, searchFragment, "Search");
                        ft.g();
                    }
                    searchFragment.search(newText);
                }
                return false;
            }

            @Override
            public boolean b(String query) {
                // Only queries longer than one character open the full search screen; true is
                // returned whether or not it opened.
                if (query.length() > 1) {
                    Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the saved city on every resume; cities is null until a fetch has given
        // setupCitySpinner a list, and then this step is skipped.
        if (cities != null) {
            long cityId = preferences.getInt("cityId", -1);
            if (cityId != -1) {
                citySpinner.setOnItemSelectedListener(citySelectionListener);
                for (int i = 0; i < cities.size(); i++) {
                    if (cities.get(i).id == cityId) {
                        citySpinner.setSelection(i);
                        break;
                    }
                }
            }
        }
        // The header is redrawn only when the shown state differs from the stored flag, and
        // loggedIn is flipped first so it matches what is drawn next.
        if (loggedIn != accountPreferences.getBoolean("logged", false)) {
            loggedIn = !loggedIn;
            View nav = navigationView.f(0);
            CircleImageView imageView = nav.findViewById(R.id.nav_profile_image);
            TextView patientNameTxt = nav.findViewById(R.id.patient_name_txt);
            TextView loginTxt = nav.findViewById(R.id.login_logout_txt);
            if (loggedIn) {
                // The session is refreshed only on the change to logged in, not on every resume.
                AppUtils.refreshSession();
                loginTxt.setText("\u062e\u0631\u0648\u062c");
                // Shows first and last name with a space between; a missing field adds an empty
                // string.
                patientNameTxt.setText(accountPreferences.getString("name", "") + " " + accountPreferences.getString("family", ""));
                imageView.setImageResource(R.mipmap.profile_active);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
                    }
                });
                // Drawer menu items 2 and 3 are enabled only while logged in, and the other branch
                // turns them off again.
                navigationView.getMenu().getItem(2).setEnabled(true);
                navigationView.getMenu().getItem(3).setEnabled(true);
            } else {
                patientNameTxt.setText("\u0645\u0647\u0645\u0627\u0646");
                loginTxt.setText("\u0648\u0631\u0648\u062f/\u062b\u0628\u062a \u0646\u0627\u0645");
                imageView.setOnClickListener(null);
                imageView.setImageResource(R.mipmap.profile_deactive);
                navigationView.getMenu().getItem(2).setEnabled(false);
                navigationView.getMenu().getItem(3).setEnabled(false);
            }
        }
        // Menu item 0 is checked again on every resume, whether or not the header changed.
        navigationView.getMenu().getItem(0).setChecked(true);
    }
}
