/*
 * Lets the user pick a medical specialty from a list and returns it to the calling activity as a
 * result, with one extra holding the shown title and another holding a search key derived from it.
 * onCreate sets up the toolbar, search view and list. prepareList builds the entries by pairing
 * the string array with the CatIcons names, and text changes in the search view feed filterCats,
 * which narrows the same adapter. A tap reads the item from the filtered list when it has entries,
 * maps its title to a key and finishes. The Google location client code stores a last known or
 * fresh fix in lat and lng, and an eight-second timer then shows the full list.
 */
package ir.bravalia.shafadoc.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ir.bravalia.shafadoc.Adapter.CatAdapter;
import ir.bravalia.shafadoc.Models.CatModel;
import ir.bravalia.shafadoc.Models.CitiesModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.UI.MaterialSearchView;
import ir.bravalia.shafadoc.interfaces.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SelectSpecialtyActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Handed to BaseActivity through getTAG and used as the log tag when a chosen key is logged.
     */
    private static final String TAG = "SelectSpecialtyActivity";
    /**
     * Created once in prepareList over the full array; filterCats later swaps its list in place
     * instead of replacing the adapter.
     */
    CatAdapter adapter;
    /**
     * Current search result. The click handler indexes it by position while it has entries and
     * falls back to the full array otherwise, so it must stay in the same order as what the
     * adapter shows.
     */
    private List<CatModel> filteredCities1 = new ArrayList<>();
    /**
     * Icon names paired by index with the entries of R.array.cats, so entry i of that array gets
     * CatIcons[i]. The two must stay in the same order, and that array may not hold more entries
     * than this one, since the model array is sized from this one.
     */
    private static final String CatIcons[] = {"allergy", "ancology", "orthopaedics", "kidney", "anesthesiologist", "pathology", "geriatric", "family", "forensic_toxicology", "dermatologist", "nutrition", "surgery", "orology", "spinal", "eye", "checkup", "blood", "inner", "dentist", "radiotherapy", "psychology", "psy", "romatology", "lung", "gynecologist", "beauty", "genetic", "emergency_med", "pain", "herbal", "physical", "infection", "glands", "physiotherapy", "heart", "therapist", "pediatrician", "speech_language", "digestive", "ent", "wifery", "brain", "infertility"};
    private CitiesModel userCity;
    private GoogleApiClient googleApiClient;
    /**
     * speciality is read by filterCities, and filteredCities is rebuilt there on each call.
     */
    private CatModel[] speciality, filteredCities;
    /**
     * Full list built in prepareList; filterCats copies from it, so it must exist before the first
     * query change.
     */
    private List<CatModel> speciality1;
    /**
     * Set from the last known location or from the first update; both stay 0.0 until then.
     */
    private double lat, lng;
    /**
     * Set once the location wait ends, whether by the timer, missing Play Services or a refused
     * permission; filterCities does nothing until it is true.
     */
    private boolean timerFinished = false;
    /**
     * True when no city has been saved yet; the window then ignores Back and outside touches, so
     * the user has to pick an item.
     */
    private boolean firstTime = false;
    /**
     * Read from the launching intent and true when the extra is absent.
     */
    private boolean saveAsDefault = true;
    private RecyclerView recyclerView;
    private CoordinatorLayout coordinatorLayout;
    private MaterialSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_speciality);
        // Back first closes an open search, and on first run it is swallowed. Otherwise the
        // callback disables itself so that onBackPressed reaches the default handling, then
        // re-enables itself so that later presses come here again; while still enabled, the
        // dispatcher would just call this callback again.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (searchView.isSearchOpen()) {
                    searchView.closeSearch();
                } else if (firstTime) {
                    return;
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
        // Makes the window span the full width while its height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("انتخاب تخصص");
        setSupportActionBar(toolbar);
        saveAsDefault = getIntent().getBooleanExtra("saveAsDefault", true);
        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // A missing cityId reads as -1, so any saved city, including one with id 0, clears this
        // flag.
        firstTime = preferences.getInt("cityId", -1) == -1;
        if (firstTime) {
            setFinishOnTouchOutside(false);
        }
        recyclerView = findViewById(R.id.recyclerView);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        // Both the search view and the toolbar open the search field on tap.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.showSearch();
            }
        });
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.showSearch();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A freshly inflated RecyclerView has no adapter, so the list is built here.
        if (recyclerView.getAdapter() == null) {
            prepareList();
        }
    }

    /**
     * Hides the progress bar and builds the entries synchronously from resources. catModels is
     * captured by the click listener as the unfiltered fallback, and its entries are the same
     * objects added to speciality1. For example, titles[2] gets the icon CatIcons[2], which is
     * "orthopaedics".
     */
    public void prepareList() {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        String[] titles = getResources().getStringArray(R.array.cats);
        CatModel[] catModels = new CatModel[CatIcons.length];
        speciality = new CatModel[CatIcons.length];
        speciality1 = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            CatModel catModel = new CatModel();
            catModel.title = titles[i];
            catModel.img = CatIcons[i];
            catModels[i] = catModel;
            speciality1.add(catModel);
        }
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(SelectSpecialtyActivity.this, SearchActivity.class);
                String title, query;
                // The filter list only has entries after a query change. An empty query fills it
                // with every item in the original order, so a position maps to the same item
                // either way.
                if (filteredCities1 != null && filteredCities1.size() > 0) {
                    title = filteredCities1.get(position).title;
                    query = filteredCities1.get(position).title;
                } else {
                    title = catModels[position].title;
                    query = catModels[position].title;
                }

                // Map the shown specialty title to the search query key
                switch (title) {
                    case "شنوایی شناسی":
                        intent.putExtra("type", "03");
                        intent.putExtra("visibleTypes", "03");
                        title = "ادیولوژیست-icon";
                        break;
                    // These two titles, and the case below that sets type 0215, leave title as it
                    // is, so their key equals the shown title with no -icon suffix.
                    case "دندانپزشکی":
                    case "روانشناسی":
                        break;
                    case "پزشک سالمندان":
                        title = "سالمندان-icon";
                        break;
                    case "طب تسکینی و درد":
                        title = "طب-تسکینی-و-درد-icon";
                        break;
                    case "چکاپ و طب پیشگیری":
                        title = "چکاپ-icon";
                        break;
                    case "بیهوشی و مراقبت\u200cهای ویژه":
                        title = "بیهوشی-icon";
                        break;
                    case "بیماری\u200cهای داخلی کلیه":
                        title = "داخلی-کلیه-icon";
                        break;
                    case "پرتونگاری":
                        title = "پرتونگار";
                        break;
                    case "جراحی مغز، اعصاب و ستون فقرات":
                        title = "جراحی-مغز-و-اعصاب ستون-فقرات-icon";
                        break;
                    case "پزشکی قانونی":
                        title = "پزشکی-قانونی-icon";
                        break;
                    case "مغز و اعصاب":
                        title = "نورولوژی-icon";
                        break;
                    case "طب هسته\u200cای":
                        title = "طب-هسته\u200c-ای-icon";
                        break;
                    case "ناباروری":
                        title = "نازایی-و-ناباروری-icon";
                        break;
                    case "ریه":
                        title = "ریه-icon";
                        break;
                    case "گوش، حلق و بینی":
                        title = "گوش-حلق-بینی-icon";
                        break;
                    case "کاردرمانی":
                        title = "کار-درمانی-icon";
                        break;
                    case "ژنتیک پزشکی":
                        title = "ژنتیک-icon";
                        break;
                    case "رادیولوژی، سونوگرافی":
                        title = "رادیولوژی و سونوگرافی-icon";
                        break;
                    case "غدد و دیابت":
                        title = "غدد و دیابت-icon";
                        break;
                    case "ام آر آی":
                        title = "ام-آر-آی";
                        break;
                    case "آلرژی":
                        title = "آلرژی-icon";
                        break;
                    case "روماتولوژی":
                        title = "روماتولوژی";
                        break;
                    case "آزمایشگاه":
                        intent.putExtra("type", "0215");
                        intent.putExtra("visibleTypes", "0215");
                        break;
                    case "بینایی سنجی":
                        intent.putExtra("type", "03");
                        intent.putExtra("visibleTypes", "03");
                        title = "بینایی-سنجی-icon";
                        break;
                    // Any title not listed has its spaces turned into hyphens and gets a suffix,
                    // so "A B C" becomes "A-B-C-icon". replaceAll treats the pattern as a regex
                    // that matches only literal spaces, so zero-width non-joiners stay in place.
                    default:
                        title = title.replaceAll(" ", "-") + "-icon";
                }
                Log.e(TAG, "onItemClick: " + title);
                // The extras are crossed relative to the local names: "title" carries the original
                // shown title held in query, and "query" carries the mapped key.
                setResult(RESULT_OK, new Intent().putExtra("title", query).putExtra("query", title));
                finish();
            }
        }));
        adapter = new CatAdapter(catModels, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a new array the size of CatIcons in which each matching entry keeps its original
     * index and non-matches stay null. It then puts an "all specialties" entry with an empty icon
     * in slot 0, overwriting whatever matched there, and installs a new adapter. For example, a
     * query matching only items 3 and 7 gives the all entry at 0, those two at 3 and 7, and nulls
     * elsewhere.
     */
    private void filterCities(final String query) {
        if (timerFinished && speciality != null) {
            filteredCities = new CatModel[CatIcons.length];
            if (query.isEmpty()) {
                for (int i = 0; i < speciality.length; i++)
                    filteredCities[i] = speciality[i];
            } else {
                for (int i = 0; i < speciality.length; i++) {
                    // contains is case-sensitive and matches anywhere in the title.
                    if (speciality[i].title.toString().contains(query))
                        filteredCities[i] = speciality[i];
                }
            }
            CatModel allCities = new CatModel();
            allCities.title = "همه تخصص ها";
            allCities.img = "";
            filteredCities[0] = allCities;
            recyclerView.setAdapter(new CatAdapter(filteredCities, SelectSpecialtyActivity.this));
        }
    }

    /**
     * Refills filteredCities1 in place so that the adapter and the click handler see the same
     * list. An empty query restores every item in the original order; otherwise the substring
     * match keeps order and drops the rest. prepareList must have run first, since this reads
     * speciality1 and adapter.
     */
    private void filterCats(final String query) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        filteredCities1.clear();
        if (query.isEmpty()) {
            filteredCities1.addAll(speciality1);
        } else {
            for (CatModel s : speciality1) {
                if (s.title.toString().contains(query))
                    filteredCities1.add(s);
            }
        }
        adapter.setCatList(filteredCities1);
    }

    @Override
    String getTAG() {
        return TAG;
    }

    /**
     * When Play Services is unavailable, the location step is skipped and the full list is shown
     * at once. Otherwise the client is built once and reused, and connect() leads to onConnected
     * or onConnectionFailed.
     */
    private void buildGoogleApiClient() {
        final int googlePlayServicesCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (googlePlayServicesCheck != ConnectionResult.SUCCESS) {
            timerFinished = true;
            filterCats("");
            return;
        }
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        if (googleApiClient.isConnected() && googleApiClient.isConnecting())
            return;
        googleApiClient.connect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Binds the toolbar's search action to the search view. Each text change refilters the
        // list, while a submit is consumed with no further action.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterCats(newText);
                return false;
            }
        });
        return true;
    }

    /**
     * Without fine location permission this requests it with code 1 and returns, and
     * onRequestPermissionsResult calls back here once it is granted. With permission, an 8000 ms
     * timer ticking every 1000 ms starts. When it ends, location updates stop and the full list is
     * shown, whether or not a fix arrived.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        new CountDownTimer(8000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d("timer", "" + millisUntilFinished);
            }

            public void onFinish() {
                Log.d("timer", "finished");
                if (googleApiClient != null && googleApiClient.isConnected())
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, SelectSpecialtyActivity.this);
                timerFinished = true;
                filterCats("");
            }
        }.start();

        // A cached fix is used directly; with none, high-accuracy updates start and
        // onLocationChanged takes the first one.
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if (location == null) {
            LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } else {
            lat = location.getLatitude();
            lng = location.getLongitude();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Stops location updates while the connection is suspended.
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the fix and unsubscribes, so only the first update is used.
        lat = location.getLatitude();
        lng = location.getLongitude();
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 matches the request made in onConnected. An empty result array changes nothing, a
        // grant retries onConnected, and a denial ends the wait and shows the full list.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onConnected(null);
                } else {
                    timerFinished = true;
                    filterCats("");
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
