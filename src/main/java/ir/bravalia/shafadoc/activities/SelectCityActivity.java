/*
 * Lets the user pick a city from the list that Utils.getCities supplies, and returns the chosen id
 * as the activity result, also saving it under "cityId" when saveAsDefault allows. On first run
 * (no saved cityId) it connects to Google Play location services, gets a position, asks the server
 * through Trans.getUserCity which city that is, and puts that city as a highlighted row at the
 * top. The timerFinished flag holds back filterCities until detection has answered or been given
 * up: after an 8 s timer, a permission denial or missing Play services. After that, search text
 * and citySelected work on the shared filteredCities list.
 */
package ir.bravalia.shafadoc.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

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
import com.google.android.material.snackbar.Snackbar;

import ir.bravalia.shafadoc.Adapter.CityAdapter;
import ir.bravalia.shafadoc.Models.CitiesModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.UI.MaterialSearchView;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SelectCityActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "SelectCityActivity";
    private RecyclerView recyclerView;
    private GoogleApiClient googleApiClient;
    /**
     * Set once the list may be shown: after the city lookup answers, the 8 s timer ends,
     * permission is denied, Play services are missing, or at once when a city is already saved.
     * filterCities does nothing while it is false, and a late lookup reply is dropped once it is
     * true.
     */
    private boolean timerFinished = false;
    /**
     * True when no cityId is stored in preferences; only then is location used, the detected city
     * shown, and back presses or outside taps ignored.
     */
    private boolean firstTime = false;
    private List<CitiesModel> cities;
    private List<CitiesModel> filteredCities;
    /**
     * Detected-city row built by getUserCity; it is a fresh object, so citySelected recognises it
     * by identity rather than by id.
     */
    private CitiesModel userCity;
    /**
     * Coordinates sent with the city lookup, filled from the last known location or from the first
     * location update.
     */
    private double lat;
    private double lng;
    /**
     * Read from the saveAsDefault extra, defaulting to true; when false a selection is only
     * returned as the result and not written to preferences.
     */
    private boolean saveAsDefault = true;

    private CoordinatorLayout coordinatorLayout;
    private MaterialSearchView searchView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        // Back first closes an open search; on first run it is swallowed so the user cannot leave
        // without choosing a city.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (searchView.isSearchOpen()) {
                    searchView.closeSearch();
                } else {
                    if (firstTime)
                        return;
                    // disable this callback so the next dispatch skips it
                    setEnabled(false);
                    // let the default back handling run
                    getOnBackPressedDispatcher().onBackPressed();
                    // re-enable this callback to handle future interactions
                    setEnabled(true);
                }
            }
        });

        // Width fills the screen while height follows the content.
        getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("انتخاب شهر");
        setSupportActionBar(toolbar);

        saveAsDefault = getIntent().getBooleanExtra("saveAsDefault", true);

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // -1 is the "nothing saved" marker; any saved id, including 0 from the all-cities row,
        // ends first-run mode.
        firstTime = preferences.getInt("cityId", -1) == -1 ? true : false;
        if (firstTime)
            setFinishOnTouchOutside(false);

        recyclerView = findViewById(R.id.recyclerView);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        searchView = findViewById(R.id.search_view);

        // Tapping either the search view or the toolbar opens the search box.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.showSearch();

            }
        });
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.showSearch();

            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        getCities();
    }

    /**
     * Takes the city list from Utils.getCities; a null return leaves the rest to the callback,
     * which hides the progress bar and calls this method again. With a list in hand, first run
     * starts location detection, while a later run shows the full list at once.
     */
    private void getCities() {
        cities = Utils.getCities(new AsyncResponse<Void>() {
            @Override
            public void onResponse(Void response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                getCities();
            }

            @Override
            public void onErrorResponse(String message) {
                // The indefinite snackbar's retry action repeats the whole fetch.
                Utils.customSnackBarForServerError(SelectCityActivity.this, findViewById(R.id.coordinatorLayout),
                        message, Snackbar.LENGTH_INDEFINITE, "تلاش دوباره",new Callable() {
                            @Override
                            public Object call() throws Exception {
                                getCities();
                                return null;
                            }
                        });
            }
        });

        if (cities != null) {
            filteredCities = new ArrayList<>();
            if (firstTime)
                buildGoogleApiClient();
            else {
                timerFinished = true;
                filterCities("");
            }

        }
    }

    /**
     * Sends lat and lng to the server through Trans.getUserCity, marks the returned city as the
     * detected one and shows the list.
     */
    private void getUserCity() {

        Trans.getUserCity(new AsyncResponse<String>() {

            @SuppressWarnings("deprecation")
            @Override
            public void onResponse(String response) {
                Log.d("getUserCity", response);
                // prevent getting result after finishing timer
                if (timerFinished) {
                    return;
                }
                // A non-numeric reply leaves id at 0, which matches only a city whose id is 0;
                // with no match userCity stays null and the list shows without a detected row.
                int id = 0;
                try {
                    id = Integer.parseInt(response);
                } catch (NumberFormatException ignored) {
                }
                for (CitiesModel city : cities) {
                    //if api result is matched with cities
                    if (city.id == id) {
                        userCity = new CitiesModel();
                        userCity.id = id;
                        // The row shows a label followed by the matched city name in a coloured
                        // span, built from HTML.
                        userCity.name = Html.fromHtml("موقعیت فعلی شما: <font color='#FD6601'>" + city.name + "</font>");
                    }
                }
                // Setting the flag here also keeps the timer's onFinish from rebuilding the list a
                // second time.
                timerFinished = true;
                filterCities("");
            }

            @Override
            public void onErrorResponse(String message) {
                Utils.customSnackBarForServerError(SelectCityActivity.this,
                        coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                            @Override
                            public Object call() throws Exception {
                                // Retrying repeats only this request, since the location client
                                // stays connected.
                                getUserCity();
                                return null;
                            }
                        });
            }
        }, TAG, lat, lng);
    }


    @Override
    String getTAG() {
        return TAG;
    }

    @Override
    protected void onDestroy() {
        // Only a first run creates the client, so it may still be null here.
        if (googleApiClient != null)
            googleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Rebuilds the rows from cities by substring match on each name and attaches a new
     * CityAdapter; an empty query keeps every city.
     */
    private void filterCities(String query) {
        if (!timerFinished || cities == null) {
            return;
        }
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        filteredCities.clear();
        if (query.isEmpty()) {
            filteredCities.addAll(cities);
        } else {
            for (CitiesModel city : cities) {
                if (city.name.toString().contains(query)) {
                    filteredCities.add(city);
                }
            }
        }
        CitiesModel allCitiesItem = new CitiesModel();
        allCitiesItem.id = 0;
        allCitiesItem.name = "همه شهرها";
        // The pseudo-row with id 0 always sits first. Example: 3 matching cities on first run with a
        // detected city give 5 rows: detected city, "all cities", then the 3.
        filteredCities.add(0, allCitiesItem);
        if (firstTime && userCity != null)
            filteredCities.add(0, userCity);
        // A new adapter is made on each call, given the same filteredCities list.
        recyclerView.setAdapter(new CityAdapter(filteredCities, userCity, firstTime, SelectCityActivity.this));

    }

    /**
     * Connects to location services when Google Play services is available, with onConnected
     * handling success; otherwise detection is skipped and the plain list is shown.
     */
    private void buildGoogleApiClient() {
        int respone = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (respone == ConnectionResult.SUCCESS) {
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }

            if (!googleApiClient.isConnected() || !googleApiClient.isConnecting())
                googleApiClient.connect();
        } else {
            timerFinished = true;
            filterCities("");
        }
    }


    /**
     * Called with a row index into filteredCities. Example: on first run with a detected row,
     * position 0 returns the detected id, position 1 stores 0 for all cities, and position 2 the
     * first matching city.
     */
    public void citySelected(int position) {
        CitiesModel city = filteredCities.get(position);
        if (city == userCity) {
            // The detected row sets a result only when its id is non-zero; otherwise the activity
            // finishes with no result set.
            if (userCity.id != 0) {
                if (saveAsDefault)
                    getSharedPreferences("preferences", MODE_PRIVATE).edit().putInt("cityId", userCity.id).apply();
                setResult(RESULT_OK, new Intent().putExtra("cityId", city.id));
            }
        } else {
            if (saveAsDefault)
                getSharedPreferences("preferences", MODE_PRIVATE).edit().putInt("cityId", city.id).apply();
            setResult(RESULT_OK, new Intent().putExtra("cityId", city.id));
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);
        // Each keystroke refilters the list; submit is consumed and does nothing more.
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                filterCities(newText);
                return false;
            }
        });
        return true;
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {


            // Caps detection at 8 s, with ticks each second that only log; on finish it stops
            // location updates and shows the list unless the lookup already did.
            CountDownTimer timer = new CountDownTimer(8000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d("timer", millisUntilFinished + "");
                }

                @Override
                public void onFinish() {
                    Log.d("timer", "finished");

                    if (googleApiClient != null && googleApiClient.isConnected())
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, SelectCityActivity.this);
                    if (!timerFinished) {
                        timerFinished = true;
                        filterCities("");
                    }
                }
            }.start();

            // A cached fix goes straight to the lookup; without one a high-accuracy update is
            // requested and onLocationChanged takes over.
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location == null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                        LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), this);
            } else {
                lat = location.getLatitude();
                lng = location.getLongitude();
                getUserCity();

            }

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Stops updates only while the client is still connected.
        if (googleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    googleApiClient, this);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Uses the first fix only: updates are removed before the lookup, so the lookup runs once.
     */
    @Override
    public void onLocationChanged(Location location) {
        lat = location.getLatitude();
        lng = location.getLongitude();
        LocationServices.FusedLocationApi.removeLocationUpdates(
                googleApiClient, this);
        getUserCity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made in onConnected; a denial shows the list without
        // detection.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onConnected(null);
                } else {
                    timerFinished = true;
                    filterCities("");
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
