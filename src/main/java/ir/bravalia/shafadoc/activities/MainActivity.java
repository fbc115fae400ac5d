/*
 * Builds and drives the app's home screen: a toolbar with a search view, a side navigation drawer
 * and a two-column grid of category tiles, each of which opens a search screen, another activity
 * or the specialities fragment in the shared container. onCreate wires everything once, fires
 * background requests through Trans for the forced-update check and ads, and redirects to update,
 * city-selection or ad screens when the responses call for it. Two SharedPreferences files hold
 * the state the screen reads: "account" for login data and "preferences" for the chosen cityId.
 * onResume re-reads both so the drawer header and city label follow changes made in other
 * activities. The back callback and the search listener add and remove the search and specialities
 * fragments, so both must exist before either fires.
 */
package ir.bravalia.shafadoc.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Adapter.MainAdapter;
import ir.bravalia.shafadoc.Helper.HandleAppStores;
import ir.bravalia.shafadoc.Models.AdModel;
import ir.bravalia.shafadoc.Models.CitiesModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.UI.MaterialSearchView;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.fragments.SearchFragment;
import ir.bravalia.shafadoc.fragments.SpecsFragment;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.interfaces.RecyclerItemClickListener;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";
    /**
     * Static, so it outlives any single instance for the life of the process; it becomes true once
     * the first instance gets past the reorder check and is never reset here.
     */
    private static boolean activityStarted;
    private SearchFragment searchFragment;
    private SpecsFragment specsFragment;
    /**
     * Mirrors the "logged" flag in the account preferences as last applied to the drawer header;
     * onResume compares the two and redraws the header only when they differ.
     */
    boolean logged = false;
    String chat_token;
    private CoordinatorLayout coordinatorLayout;
    private MaterialSearchView searchView;
    /**
     * Stays null until Utils.getCities returns a list; the city label lookups in getCities and
     * onResume are skipped while it is null.
     */
    private List<CitiesModel> citiesModels;
    private SharedPreferences account;
    private TextView cityTextView;
    private SharedPreferences preferences;
    private DrawerLayout drawer;
    private NavigationView navigationView;

    /**
     * Order matters here: the reorder and EXIT checks finish early, references() must run before
     * the drawer toggle and navigation listener use drawer and navigationView, and both fragments
     * must be created before the back callback or a grid tap can reach them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance already exists and this one was only brought forward by a reorder, so close it
        if (activityStarted && getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            finish();
            return;
        }

        // Compares the installed versionCode with the value SplashActivity holds; a lower code
        // starts UpdateActivity, but onCreate does not return, so the home screen still builds
        // underneath it.
        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            if (packageInfo.versionCode < SplashActivity.newVersionCode) {
                Intent intent = new Intent(this, UpdateActivity.class);
                intent.putExtra("force", SplashActivity.force);
                intent.putExtra("updateUrl", SplashActivity.updateUrl);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set only after the reorder check, so the first instance always gets through and later
        // reordered launches are the ones closed.
        activityStarted = true;

        setContentView(R.layout.activity_main);

        // Handle back button using OnBackPressedCallback
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Checks run from the innermost layer outward (search fragment, specialities
                // fragment, open search view, open drawer), so each back press dismisses one
                // layer.
                if (searchFragment.isAdded()) {
                    searchView.closeSearch();
                    getSupportFragmentManager().beginTransaction().remove(searchFragment).commit();
                } else if (specsFragment.isAdded()) {
                    getSupportFragmentManager().beginTransaction().remove(specsFragment).commit();
                } else if (searchView.isSearchOpen()) {
                    searchView.closeSearch();
                } else if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    // Disable this callback and trigger default back press behavior
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    // Re-enabled straight after dispatching, so the next back press is intercepted
                    // again if this activity is still showing.
                    setEnabled(true);
                }
            }
        });


        // finish() does not return early by itself, so onCreate returns right after it.
        boolean exit = getIntent().getBooleanExtra("EXIT", false);
        if (exit) {
            finish();
            return;
        }
        references();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);

        // Apply status bar inset to navigation drawer header
        Utils.applyStatusBarInsetToNavHeader(navigationView.getHeaderView(0));


        // The same header text both logs out and starts login, chosen by the logged field rather
        // than the stored preference.
        navigationView.getHeaderView(0).findViewById(R.id.login_logout_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (logged) {
                    Utils.logOut(getApplicationContext(), account, true);
                    Utils.customSnackBar(getApplicationContext(), coordinatorLayout, "خروج از حساب کاربری با موفقیت انجام شد!", 0);
                    // Calling onResume after logout makes it see logged differ from the
                    // now-cleared stored flag, so the header switches to the guest state without
                    // waiting for a lifecycle event.
                    onResume();
                } else {
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                }
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        // One instance of each fragment is reused for the whole activity; the back callback, the
        // grid taps and the search listener all test isAdded on these same objects.
        searchFragment = new SearchFragment();
        specsFragment = new SpecsFragment();
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        account = getSharedPreferences("account", MODE_PRIVATE);
        chat_token = account.getString("chat_user_token", "");
        RecyclerView recyclerView = findViewById(R.id.recyclerview);

        // The grid has exactly two columns; SpacesItemDecoration relies on this when it splits
        // positions into left and right by parity.
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.gallery_margin)));
        recyclerView.setAdapter(new MainAdapter(this));

        // Maps the tapped tile's adapter position to a destination: 3 and 4 show the specialities
        // fragment, 6, 7 and 8 open dedicated activities, and every other position falls through
        // to a generic search.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, (view, position) -> {
            if (position == 4) {
                // setMode runs even when the fragment is already showing, so tapping the other
                // tile switches the mode on the same instance; arguments are set only while it is
                // not added.
                specsFragment.setMode(true);
                if (!specsFragment.isAdded()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "");
                    specsFragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().add(R.id.container, specsFragment, "Specs").commitAllowingStateLoss();
                }
            } else if (position == 3) {
                specsFragment.setMode(false);
                if (!specsFragment.isAdded()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "");
                    specsFragment.setArguments(bundle);
                    getSupportFragmentManager().beginTransaction().add(R.id.container, specsFragment, "Specs").commitAllowingStateLoss();
                }
            } else if (position == 8) {
                // Position 8 opens the blog list with no extras.
                startActivity(new Intent(this, BlogPostsActivity.class));
            } else if (position == 6) {
                Intent intent = new Intent(this, ConsultationActivity.class);
                intent.putExtra("type", "online_consultation");
                intent.putExtra("title", "مشاوره تلفنی");
                startActivity(intent);
            } else if (position == 7) {
                // Position 7 opens a fixed search whose type, visible types, query, speciality and
                // title are all preset rather than read from the main_items array.
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("type", "0215");
                intent.putExtra("visibleTypes", "0215");
                intent.putExtra("query", "آزمایشگاه");
                intent.putExtra("speciality", "آزمایشگاه");
                intent.putExtra("title", "آزمایشگاه");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                // Generic search: the query starts as the tile's label from R.array.main_items
                // with spaces replaced by hyphens, while the title keeps the unmodified label.
                Intent intent = new Intent(this, SearchActivity.class);
                String[] names = getResources().getStringArray(R.array.main_items);
                String name = names[position].replaceAll(" ", "-");

                // Positions 0 and 5 also replace the query text; positions 0, 1, 2, 5 and 9 set
                // the same code as both type and visibleTypes, and a position with no case here
                // sends only query and title.
                switch (position) {
                    case 0:
                        name = "کلینیک درمانگاه";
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
                        name = "مرکز";
                        intent.putExtra("type", "9");
                        intent.putExtra("visibleTypes", "9");
                        break;
                    case 9:
                        intent.putExtra("type", "8");
                        intent.putExtra("visibleTypes", "8");
                        break;
                }

                intent.putExtra("query", name);
                intent.putExtra("title", names[position]);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }

        }));

        // May fill the city label immediately from an already available list, or later when its
        // callback re-runs the lookup.
        getCities();

        // Shows the rating prompt through Utils only when the application-wide rating flag is set.
        if (AppController.getInstance().rating)
            Utils.rating(this, preferences);

        // Ads are skipped when this activity was opened with the "intro" extra set to true.
        if (!getIntent().getBooleanExtra("intro", false)) {
            getAds();
        }

        checkPermission();

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // Read from the same "preferences" file as the field; -1 is the default for a missing key,
        // meaning no city has been chosen yet, so the picker opens over this screen.
        int city = preferences.getInt("cityId", -1);

        if (city == -1) {
            startActivity(new Intent(this, SelectCityActivity.class));
        }

        // Runs asynchronously; if the response marks this build as too old, ForceUpdateActivity
        // replaces the whole task.
        checkAppVersion();
    }

    /**
     * Runtime notification permission exists only from Android 13 (TIRAMISU); on older versions
     * nothing is requested. 205 is the request code the permission result will carry.
     */
    public void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 205);
            }
        }
    }

    /**
     * Scans every entry of the app-info array whose OS is "Android" (case-insensitive) and forces
     * an update if its ForceUpdateBefore version is newer than this build's version.
     */
    private void checkAppVersion() {
        Trans.getAppInfo(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String OS = jsonObject.getString("OS");
                        if (OS.equalsIgnoreCase("Android")) {
                            // optString yields an empty string when the key is absent, so entries
                            // without a minimum version are ignored.
                            String forceUpdateBefore = jsonObject.optString("ForceUpdateBefore");
                            if (!forceUpdateBefore.isEmpty()) {
                                // CLEAR_TASK together with NEW_TASK removes this activity and the
                                // rest of the task, leaving only the update screen.
                                if (isAppVersionDeprecated(forceUpdateBefore))
                                    startActivity(new Intent(MainActivity.this, ForceUpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                            Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catches Exception rather than only JSONException, so a non-numeric version
                    // segment thrown from isAppVersionDeprecated is also absorbed here and no
                    // screen is started.
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String result) {

            }
        }, TAG);
    }

    /**
     * Compares dot-separated numeric versions segment by segment and returns true only when the
     * current build is strictly lower. Example: "3.8" against "3.7.7" ties on 3, then 7 < 8 gives
     * true; "3.7" against "3.7.7" pads the missing third segment to 0 and 7 > 0 gives false; equal
     * versions fall through to false.
     */
    private boolean isAppVersionDeprecated(String forceUpdateBefore) {
        String[] incomingVersion = forceUpdateBefore.split("\\.");
        String[] currentVersion = "3.7.7".split("\\.");

        int maxLength = Math.max(incomingVersion.length, currentVersion.length);
        for (int i = 0; i < maxLength; i++) {
            // A missing segment counts as 0; a segment that is not an integer throws
            // NumberFormatException to the caller.
            int v1 = i < incomingVersion.length ? Integer.parseInt(incomingVersion[i]) : 0;
            int v2 = i < currentVersion.length ? Integer.parseInt(currentVersion[i]) : 0;
            if (v2 < v1)
                return true;
            if (v2 > v1)
                return false;
        }
        return false;
    }

    /**
     * Requests ads only on devices that report the WebView system feature, then passes every
     * parsed ad to AdActivity as one parcelable list.
     */
    private void getAds() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
            Trans.getAds(new AsyncResponse<String>() {
                @Override
                public void onResponse(String result) {
                    try {
                        JSONArray array = new JSONArray(result);
                        ArrayList<AdModel> models = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            AdModel adModel = new AdModel();
                            // getString throws when any of the four keys is missing, so a single
                            // incomplete entry drops the whole list and no ad screen opens.
                            adModel.title = object.getString("ads_title");
                            adModel.description = object.getString("ads_content");
                            adModel.url = object.getString("ads_link");
                            adModel.image = object.getString("ads_img_address");
                            models.add(adModel);
                        }
                        // An empty array leads to no navigation at all.
                        if (!models.isEmpty()) {
                            Intent intent = new Intent(getApplicationContext(), AdActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putParcelableArrayListExtra("ads", models);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(String result) {

                }
            }, TAG);
        }
    }

    /**
     * Supplies this class's TAG to BaseActivity; the same constant tags the Trans requests made
     * here.
     */
    @Override
    String getTAG() {
        return TAG;
    }

    /**
     * Connects the search view to the toolbar menu item and routes its typing: non-empty text
     * shows and filters SearchFragment in the container, cleared text removes it, and submit opens
     * a full search.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries of one character or fewer are ignored on submit, though true is still
                // returned so the view treats the submit as handled.
                if (query.length() > 1) {
                    Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                    intent.putExtra("query", query);
                    startActivity(intent);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text removes the search fragment; a remove for a fragment that was
                // never added does nothing.
                if (newText.isEmpty()) {
                    if (searchFragment != null)
                        getSupportFragmentManager().beginTransaction().remove(searchFragment).commitAllowingStateLoss();
                } else {
                    // Flushes earlier asynchronous commits so isAdded is current; without it,
                    // quick typing could queue a second add of the same fragment before the first
                    // one lands.
                    getSupportFragmentManager().executePendingTransactions();
                    if (!searchFragment.isAdded()) {
                        getSupportFragmentManager().beginTransaction().add(R.id.container, searchFragment, "Search").commitAllowingStateLoss();
                    }
                    searchFragment.filter(newText);
                }
                // Returning false leaves the search view's own handling of text changes in place.
                return false;
            }
        });
        return true;
    }


    /**
     * Looks up the drawer, navigation view, search view and city label, and makes the city label
     * open the city picker.
     */
    private void references() {
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        searchView = findViewById(R.id.search_view);
        cityTextView = findViewById(R.id.city_title);
        findViewById(R.id.city_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SelectCityActivity.class));
            }
        });
    }

    /**
     * Each branch starts one destination; whatever was chosen, the drawer is closed and true is
     * returned so the item shows as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_faq) {
            // Opens the help page in a Custom Tab styled with the app's primary colors, with its
            // title shown and the URL bar hiding on scroll.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            builder.setShowTitle(true);
            builder.enableUrlBarHiding();
            builder.setSecondaryToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.launchUrl(MainActivity.this, Uri.parse("https://clinic-booking.example/" + '/' + "fa" + "/Page/help"));
        } else if (id == R.id.bookmarks) {
            startActivity(new Intent(getApplicationContext(), BookmarksActivity.class));
        } else if (id == R.id.nav_info) {
            startActivity(new Intent(getApplicationContext(), AboutActivity.class));
        } else if (id == R.id.map) {
            startActivity(new Intent(getApplicationContext(), MapActivity.class));
        } else if (id == R.id.events) {
            startActivity(new Intent(getApplicationContext(), ReservedTimesActivity.class));
        } else if (id == R.id.nav_share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            intent.putExtra(Intent.EXTRA_TEXT, getString(HandleAppStores.SHARE_MESSAGE_TYPE));
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } else if (id == R.id.nav_send) {
            // If no installed app handles the store comment URI, ActivityNotFoundException is
            // swallowed and the tap does nothing.
            try {
                startActivity(HandleAppStores.showView(Intent.ACTION_VIEW, "myket://comment?id=" + getPackageName(), ""));
            } catch (ActivityNotFoundException ignored) {
            }
        } else if (id == R.id.nav_support) {

            // Builds a two-row support dialog: row 0 sends a message, row 1 dials the support
            // number.
            AlertDialog.Builder builder2 = new AlertDialog.Builder(MainActivity.this);
            final String[] items = new String[]{"ارسال پیغام", "تماس <small>(روزهای کاری ساعت ۱۰ الی ۱۶)<small/>"};

            builder2.setAdapter(new ArrayAdapter<String>(getApplicationContext(), R.layout.row_layout_dialog_list, R.id.text, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = view.findViewById(R.id.text);
                    // Row text goes through Html.fromHtml so the small-text tag in the second
                    // label renders as formatting instead of showing literally.
                    textView.setText(Html.fromHtml(getItem(position)));

                    if (position == 0)
                        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.support_message);
                    else
                        ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.support_call);

                    return view;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Messaging needs a logged-in account, checked from the stored flag rather
                    // than the logged field; without one the user is sent to login instead.
                    if (i == 0) {
                        if (account.getBoolean("logged", false)) {
                            startActivity(new Intent(getApplicationContext(), SupportMessageActivity.class));
                        } else {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse(AppController.getInstance().supportTell));
                            startActivity(intent);
                        } catch (Exception e) {
                            Utils.customSnackBar(getApplicationContext(), coordinatorLayout,
                                    getResources().getString(R.string.telephone_not_available), 0);
                        }
                    }
                }
            });

            // The dialog is created before it is shown so its list view already exists and can be
            // given the custom divider and a transparent overscroll footer.
            AlertDialog dialog = builder2.create();

            dialog.getListView().setDivider(getResources().getDrawable(R.drawable.line_divider));
            dialog.getListView().setFooterDividersEnabled(false);
            dialog.getListView().setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));

            dialog.show();

        } else if (id == R.id.settings) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        } else if (id == R.id.help) {
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
        } else if (id == R.id.doc_signup) {
            CustomTabsIntent.Builder builder4 = new CustomTabsIntent.Builder();
            builder4.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            builder4.setShowTitle(true);
            builder4.enableUrlBarHiding();
            builder4.setSecondaryToolbarColor(getResources().getColor(R.color.colorPrimaryDark));
            CustomTabsIntent customTabsIntent2 = builder4.build();
            customTabsIntent2.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent2.launchUrl(MainActivity.this, Uri.parse("https://clinic-booking.example/" + '/' + "fa" + "/fordoc"));
        }

        // Runs after every branch, including ids that match none, so the drawer always closes on a
        // selection.
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    /**
     * Asks Utils for the city list and, when one is returned, puts an extra entry with id 0 at the
     * front and shows the stored city's name; when the callback reports success the method runs
     * again to read the list.
     */
    private void getCities() {
        citiesModels = Utils.getCities(new AsyncResponse<Void>() {
            @Override
            public void onResponse(Void result) {
                // Re-entering getCities is what fills citiesModels and the label after an
                // asynchronous load completes.
                getCities();
            }

            @Override
            public void onErrorResponse(String result) {

            }
        });
        // A null result means the list is not yet available, so the label is left unchanged until
        // the callback fires.
        if (citiesModels != null) {
            CitiesModel citiesModel = new CitiesModel();
            citiesModel.id = 0;
            citiesModel.name = "همه";
            citiesModels.add(0, citiesModel);
            // The stored int is widened to long to compare with model ids; -1 means no city is
            // stored and the label is left unchanged.
            long id = preferences.getInt("cityId", -1);
            if (id != -1) {
                for (int i = 0; i < citiesModels.size(); i++) {
                    CitiesModel model = citiesModels.get(i);
                    if (model.id == id) {
                        cityTextView.setText("شهر:   " + model.name);
                        break;
                    }
                }
            }
        }
    }


    /**
     * Spaces the two-column grid evenly. Example with space 8: a left tile gets 8 on both sides
     * and a right tile only 8 on its right, so the outer edges and the gap between the columns are
     * each 8.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Left column gets both side margins, right column only the right one
            if (parent.getChildAdapterPosition(view) % 2 == 0) {
                outRect.left = space;
                outRect.right = space;
            } else {
                outRect.right = space;
            }
            outRect.top = space;

            // Only positions above 5 get bottom spacing; the rest rely on the top spacing of the
            // tile below.
            if (parent.getChildAdapterPosition(view) > 5)
                outRect.bottom = space;
        }
    }

    /**
     * Refreshes what other screens may have changed: the city label from the stored cityId, and
     * the drawer header and menu when the stored login flag differs from the logged field.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (citiesModels != null) {
            int id = preferences.getInt("cityId", -1);
            if (id != -1) {
                for (int i = 0; i < citiesModels.size(); i++) {
                    CitiesModel model = citiesModels.get(i);
                    if (model.id == id) {
                        cityTextView.setText("شهر:   " + model.name);
                        break;
                    }
                }
            }
        }
        // logged starts false, so a guest-state header is assumed at creation and only a stored
        // true triggers the first redraw.
        if (logged != account.getBoolean("logged", false)) {
            logged = !logged;
            View headerView = navigationView.getHeaderView(0);
            CircleImageView profile = headerView.findViewById(R.id.nav_profile_image);
            TextView name = headerView.findViewById(R.id.patient_name_txt);
            TextView logInOut = headerView.findViewById(R.id.login_logout_txt);
            if (logged) {
                Utils.addPlayerId();
                logInOut.setText("خروج");
                name.setText(account.getString("name", "") + " " + account.getString("family", ""));
                profile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
                    }
                });

                // Menu items 2 and 3 are usable only while logged in; they are located by
                // position, so reordering the drawer menu changes which items this toggles.
                navigationView.getMenu().getItem(2).setEnabled(true);
                navigationView.getMenu().getItem(3).setEnabled(true);
            } else {
                name.setText("مهمان");
                logInOut.setText("ورود/ثبت نام");
                profile.setOnClickListener(null);

                navigationView.getMenu().getItem(2).setEnabled(false);
                navigationView.getMenu().getItem(3).setEnabled(false);
            }
        }
        // Runs on every resume, not only when the login state changes, so a profile image updated
        // elsewhere is also picked up.
        Utils.updateNavProfileImage(getApplicationContext(), navigationView, logged, account);
        // Marks the first drawer item checked each time this screen returns to the front.
        navigationView.getMenu().getItem(0).setChecked(true);
    }

    /**
     * The positive button sends the user to the store listing; the other two buttons and the
     * dismiss listener take no action beyond closing the dialog.
     */
    private void showRateAppFallbackDialog() {
        new MaterialAlertDialogBuilder(this)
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
                })
                .show();
    }

    /**
     * Uses this app's own package name, so the store or web page opened is this app's listing.
     */
    public void redirectToPlayStore() {
        String packageName = MainActivity.this.getPackageName();
        try {
            // Try Google Play first
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            // Fallback to web
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public void showRateApp() {
    }
}
