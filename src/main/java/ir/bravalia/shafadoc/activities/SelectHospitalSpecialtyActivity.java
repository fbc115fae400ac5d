/*
 * Lets the user pick one hospital specialty from those passed in the "hos_sp" intent extra and
 * returns its title and id as the activity result. prepareList copies the specialties into an
 * array shown by HospitalSpecialityAdapter and into speciality1, the list that searching filters.
 * filterCats writes matches into filteredCities1 and hands them to the adapter, and the row click
 * handler reads from that same list so positions match what is shown. Like the city screen, it
 * ignores back presses and outside taps until a city id has been saved in preferences.
 */
package ir.bravalia.shafadoc.activities;

import android.Manifest;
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
import com.google.android.gms.location.LocationServices;

import ir.bravalia.shafadoc.Adapter.HospitalSpecialityAdapter;
import ir.bravalia.shafadoc.Models.HospitalSpModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.UI.MaterialSearchView;
import ir.bravalia.shafadoc.interfaces.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SelectHospitalSpecialtyActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "SelectSpecialtyActivity";
    private RecyclerView recyclerView;
    private GoogleApiClient googleApiClient;
    private boolean timerFinished = false;
    private boolean firstTime = false;
    private HospitalSpModel[] filteredCats;
    private HospitalSpModel[] speciality;
    /**
     * Full searchable copy of the specialties, built by prepareList.
     */
    private List<HospitalSpModel> speciality1;
    /**
     * Current search result; the click handler prefers it over the unfiltered array whenever it
     * holds any rows.
     */
    private List<HospitalSpModel> filteredCities1=new ArrayList<>();
    /**
     * Specialties received from the caller through the intent.
     */
    private List<HospitalSpModel> hospital_sp=new ArrayList<>();

    private CoordinatorLayout coordinatorLayout;
    private MaterialSearchView searchView;
 HospitalSpecialityAdapter adapter;

    private boolean saveAsDefault = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_speciality);

        // Back closes an open search first; while no city is saved it is swallowed, so the screen
        // can be left only by picking a row.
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

        getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("انتخاب تخصص");
        setSupportActionBar(toolbar);

        saveAsDefault = getIntent().getBooleanExtra("saveAsDefault", true);
        // The caller must supply the hos_sp extra, since ArrayList.addAll throws on a null list.
        hospital_sp.addAll(getIntent().<HospitalSpModel>getParcelableArrayListExtra("hos_sp"));

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // Same first-run test as the city screen: no saved cityId reads as -1.
        firstTime = preferences.getInt("cityId", -1) == -1 ? true : false;
        if (firstTime)
            setFinishOnTouchOutside(false);

        recyclerView = findViewById(R.id.recyclerView);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        searchView = findViewById(R.id.search_view);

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
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Builds the list only when no adapter is attached yet.
        if (recyclerView.getAdapter() == null)
            prepareList();


    }

    /**
     * Copies each received specialty's title and id into new objects, attaches the click handler
     * and shows the array. It must run before filterCats, which needs adapter and speciality1.
     */
    public void prepareList() {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        final HospitalSpModel[] arrayList = new HospitalSpModel[hospital_sp.size()];

        speciality=new HospitalSpModel[hospital_sp.size()];
        speciality1=new ArrayList<>();

        for (int i=0;i<hospital_sp.size();i++){

            HospitalSpModel spec = new HospitalSpModel();
            spec.title =hospital_sp.get(i).title;
            spec.id=hospital_sp.get(i).id;
            arrayList[i]=spec;
            speciality1.add(spec);

        }


            // The listener resolves a tapped position against filteredCities1 when it holds rows,
            // and otherwise against the original array. Example: after a query that matches two
            // specialties, tapping position 1 returns the second match's title and id.
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this,
                    new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            String s;
                            int id;
                            if(filteredCities1!=null&&
                                    filteredCities1.size()>0){
                                s=filteredCities1.get(position).title;
                                id=filteredCities1.get(position).id;
                            }else {
                                s=arrayList[position].title;
                                id=arrayList[position].id;
                            }

                            setResult(RESULT_OK, new Intent().putExtra("title", s ).putExtra("id",id));
                            finish();
                        }
                    }));




   adapter = new HospitalSpecialityAdapter(
                    arrayList, SelectHospitalSpecialtyActivity.this);
        recyclerView.setAdapter(adapter);
    }


    /**
     * Refills filteredCities1 with the specialties whose title contains the query, or all of them
     * when it is empty, and passes it to the adapter.
     */
    private void filterCats(String query) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        filteredCities1.clear();
        if (query.isEmpty()) {
            filteredCities1.addAll(speciality1);
        } else {
            for (HospitalSpModel cat : speciality1) {
                if (cat.title.toString().contains(query)) {
                    filteredCities1.add(cat);
                }

            }
        }

        adapter.setCatList(filteredCities1);

    }

    @Override
    String getTAG() {
        return TAG;
    }

    /**
     * Connects location services when Google Play services is available; otherwise it resets the
     * list through filterCats with an empty query.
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
            filterCats("");
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {

            // After 8 s, with ticks that only log, it stops location updates, sets timerFinished
            // and resets the list to every specialty.
            CountDownTimer timer = new CountDownTimer(8000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d("timer", millisUntilFinished + "");
                }

                @Override
                public void onFinish() {
                    Log.d("timer", "finished");

                    if (googleApiClient != null && googleApiClient.isConnected())
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, SelectHospitalSpecialtyActivity.this);

                    timerFinished = true;
                    filterCats("");
                }
            }.start();

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Removes this listener's location updates when the connection is suspended.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                googleApiClient, this);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Stops updates after the first fix; the location itself is not read.
     */
    @Override
    public void onLocationChanged(Location location) {

        LocationServices.FusedLocationApi.removeLocationUpdates(
                googleApiClient, this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the request in onConnected; a denial resets the list to every
        // specialty.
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
