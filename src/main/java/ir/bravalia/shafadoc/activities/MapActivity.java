/*
 * Shows health-care nodes fetched from the server on a Google map, grouping nearby ones into count
 * bubbles and drawing single nodes as coloured labels chosen by a numeric type code. The map
 * arrives asynchronously, and only then are the location client and getMapReady started;
 * getMapReady must build the icon generators and cluster manager before getData adds items. When
 * the activity is started with a "node_id" extra, the matching node gets its own highlighted
 * marker and its details sheet opens at once. Tapping any node opens a MapBottomSheet that needs
 * lastLocation, which comes from fused location updates after the fine-location permission is
 * granted. Above zoom 14, tapping a cluster fans its items out on a circle; the fan's markers and
 * lines are kept in two parallel lists and cleared on zoom change or map tap.
 */
package ir.bravalia.shafadoc.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.fragments.MapBottomSheet;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for cluster, marker, camera, map-tap, Play services connection and location
 * events; getMapReady and buildGoogleApiClient register it for all of them.
 */
public class MapActivity extends BaseActivity implements ClusterManager.OnClusterItemClickListener, ClusterManager.OnClusterClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = "MapActivity";
    /**
     * Null until onMapReady delivers it, so any code that draws markers must run after that
     * callback.
     */
    GoogleMap map;
    GoogleApiClient googleApiClient;
    ClusterManager<mClusterItem> mClusterManager;
    /**
     * Most recent fix from onLocationChanged, null until the first one; the location button and
     * showBottomSheet both refuse to proceed without it.
     */
    Location lastLocation;
    /**
     * selectedMarker is the node requested through node_id, and its title is encoded as
     * "id:snippet:type" for onMarkerClick to decode.
     */
    Marker currLocationMarker, selectedMarker;
    CoordinatorLayout coordinatorLayout;
    /**
     * Defaults to 0 when the intent carries no extra, and is compared with each row id in getData.
     */
    long node_id;
    /**
     * Last zoom level seen; 5 is also the initial camera zoom, onCameraIdle compares the current
     * zoom to it, and onClusterClick uses it to choose between fanning out and zooming in.
     */
    float focus = 5.0f;

    /**
     * One generator per type code, each bound in getMapReady to its own TextView; the label text
     * is set just before makeIcon, so one generator renders every item of its type.
     */
    IconGenerator clinicIcon;
    IconGenerator drugstoreIcon;
    IconGenerator hospitalClinicIcon;
    IconGenerator hospitalIcon;
    TextView markerTxtMatab;
    TextView markerTxtHosp;
    TextView markerTxtClinic;
    TextView markerTxtDrugstore;

    /**
     * Markers and lines of the fanned-out cluster, always added in pairs so index i in both lists
     * belongs to the same item; the removal loops rely on the two lists having equal length.
     */
    List<Marker> markers = new ArrayList<>();
    List<Polyline> polyLines = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        Utils.applyBottomSystemBarInset(this);
        // Read before the map is requested, because getData matches rows against it.
        node_id = getIntent().getLongExtra("node_id", 0);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorlayout);
        View help = findViewById(R.id.help);

        // The help overlay appears only while "map_first_time" is unset; the location button stays
        // hidden until the overlay is tapped, and the stored false keeps it from showing again.
        if (getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("map_first_time", true)) {
            findViewById(R.id.location_btn).setVisibility(View.GONE);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.location_btn).setVisibility(View.VISIBLE);
                    coordinatorLayout.removeView(help);
                    getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("map_first_time", false).apply();
                }
            });
        } else
            coordinatorLayout.removeView(help);

        // The map callback starts both the location client and the map setup, because
        // onLocationChanged adds a marker to map and must not run before map is set.
        if (map == null) {
            ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    buildGoogleApiClient();
                    getMapReady();
                }
            });
        } else {
            buildGoogleApiClient();
            getMapReady();
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull final int[] grantResults) {

        // Request code 1 is the one used in onConnected. A grant re-enters onConnected to start
        // updates; a denial or an empty result, as when the dialog is dismissed, closes the
        // activity.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onConnected(null);
                } else
                    finish();
            } else
                finish();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onClusterItemClick(ClusterItem clusterItem) {
        LatLng latLng = clusterItem.getPosition();
        mClusterItem temp = (mClusterItem) clusterItem;
        showBottomSheet(latLng, temp.getId(), temp.title, temp.type);
        return true;
    }

    @Override
    public boolean onClusterClick(Cluster cluster) {
        if (cluster != null) {
            if (focus > 14) {
                // Drops any earlier fan first, so only one cluster is spread at a time.
                for (int i = 0; i < markers.size(); i++) {
                    markers.get(i).remove();
                    polyLines.get(i).remove();
                }
                markers.clear();
                polyLines.clear();

                // Spread the cluster's items on a circle around its centre, each linked to it by a line
                double degree = 360 / cluster.getSize() - 1;
                // Converts the per-item step to radians, so item i sits at angle radian * i around
                // the centre.
                double radian = (degree * Math.PI) / 180;
                LatLng centralLatLng = cluster.getPosition();
                Object[] items = cluster.getItems().toArray();
                // The radius is half the latitude distance from the camera target to the top edge
                // of the view, so the fan scales with zoom. For example, a top edge at 35.010 and
                // a target at 35.000 give a radius of 0.005 degrees.
                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                double rangeRadius = Math.abs(bounds.northeast.latitude - map.getCameraPosition().target.latitude) / 2;

                Double angle, x, y;
                MarkerOptions markerOptions = new MarkerOptions();
                BitmapDescriptor bitmapDescriptor;
                for (int i = 0; i < items.length; i++) {

                    PolylineOptions line = new PolylineOptions().width(5).color(getResources().getColor(R.color.colorPrimary));

                    mClusterItem item = (mClusterItem) items[i];
                    switch (item.type) {
                        case 1:
                            markerTxtHosp.setText(" " + item.getTitle() + " ");
                            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(hospitalIcon.makeIcon());
                            break;
                        case 3:
                            markerTxtMatab.setText(" " + item.getTitle() + " ");
                            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(clinicIcon.makeIcon());
                            break;
                        case 8:
                            markerTxtDrugstore.setText(" " + item.getTitle() + " ");
                            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(drugstoreIcon.makeIcon());
                            break;
                        default:
                            markerTxtClinic.setText(" " + item.getTitle() + " ");
                            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(hospitalClinicIcon.makeIcon());
                    }

                    angle = radian * i;
                    // The same degree radius is added to latitude via cosine and to longitude via
                    // sine, so item 0 always sits directly north of the centre.
                    x = centralLatLng.latitude + rangeRadius * Math.cos(angle);
                    y = centralLatLng.longitude + rangeRadius * Math.sin(angle);

                    // The title packs "lat:lng:id:title:type" for onMarkerClick to parse. The
                    // single markerOptions object is reused, and every field it needs is
                    // overwritten on each pass.
                    markerOptions.icon(bitmapDescriptor).position(new LatLng(x, y)).title(item.latLng.latitude + ":" + item.latLng.longitude + ":" + item.id + ":" + item.getTitle() + ":" + item.type);
                    // Each line runs from the fanned position back to the cluster centre and is
                    // drawn above the markers' default layer with zIndex 100.
                    line.add(new LatLng(x, y)).add(centralLatLng).zIndex(100);

                    markers.add(map.addMarker(markerOptions));
                    polyLines.add(map.addPolyline(line));
                }

            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (ClusterItem item : (Collection<ClusterItem>) cluster.getItems())
                    builder.include(item.getPosition());
                final LatLngBounds bounds = builder.build();

                // The 100-pixel padding keeps edge items from sitting on the screen border.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            }
        }

        return true;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // The user's own marker exists only after onLocationChanged has set lastLocation, so the
        // zoom-to-18 branch always has a location.
        if (!marker.equals(currLocationMarker)) {
            if (markers.contains(marker)) {
                // A limit of 4 keeps any ':' inside the title intact, and lastIndexOf then splits
                // the type off the end. For example, "35.7:51.4:42:A:B:3" gives "35.7", "51.4",
                // "42" and "A:B:3", so the title is "A:B" and the type is 3.
                String[] splitLatLng = marker.getTitle().split(":", 4);
                int typeSep = splitLatLng[3].lastIndexOf(':');
                showBottomSheet(new LatLng(Double.parseDouble(splitLatLng[0]), Double.parseDouble(splitLatLng[1])), Long.parseLong(splitLatLng[2]), splitLatLng[3].substring(0, typeSep), Integer.parseInt(splitLatLng[3].substring(typeSep + 1)));
            } else if (marker.equals(selectedMarker)) {
                // Decodes the "id:snippet:type" title written in getData; the position comes from
                // the marker itself.
                String[] splitLatLng = marker.getTitle().split(":");
                showBottomSheet(marker.getPosition(), Long.parseLong(splitLatLng[0]), splitLatLng[1], Integer.parseInt(splitLatLng[2]));
            } else
                mClusterManager.onMarkerClick(marker);
        } else
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 18));

        return true;
    }

    @Override
    public void onCameraIdle() {
        // Forwarded because the map's idle listener is this activity; without it, clusters would
        // not regroup after a zoom.
        mClusterManager.onCameraIdle();

        // The fan's radius was computed for the old view, so any zoom change discards it and
        // records the new zoom for onClusterClick's threshold.
        if (map.getCameraPosition().zoom != focus) {
            focus = map.getCameraPosition().zoom;
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
                polyLines.get(i).remove();
            }
            markers.clear();
            polyLines.clear();
        }
    }

    private void getMapReady() {
        findViewById(R.id.location_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a fix, a snackbar offers to open the system location settings instead.
                if (lastLocation != null)
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 18));
                else
                    Utils.customSnackBar(getApplicationContext(), coordinatorLayout, getResources().getString(R.string.no_location), BaseTransientBottomBar.LENGTH_LONG, "فعال‌سازی", new Callable() {
                        @Override
                        public Object call() {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            return null;
                        }
                    });
            }
        });

        clinicIcon = new IconGenerator(this);
        drugstoreIcon = new IconGenerator(this);
        hospitalClinicIcon = new IconGenerator(this);
        hospitalIcon = new IconGenerator(this);
        clinicIcon.setColor(ContextCompat.getColor(getApplicationContext(), R.color.matab));
        drugstoreIcon.setColor(ContextCompat.getColor(getApplicationContext(), R.color.drugstore));
        hospitalClinicIcon.setColor(ContextCompat.getColor(getApplicationContext(), R.color.clinic));
        hospitalIcon.setColor(ContextCompat.getColor(getApplicationContext(), R.color.hosp));

        // Inflated with no parent, because each TextView serves only as the content of one icon
        // generator.
        markerTxtMatab = (TextView) getLayoutInflater().inflate(R.layout.map_marker, null);
        markerTxtHosp = (TextView) getLayoutInflater().inflate(R.layout.map_marker, null);
        markerTxtClinic = (TextView) getLayoutInflater().inflate(R.layout.map_marker, null);
        markerTxtDrugstore = (TextView) getLayoutInflater().inflate(R.layout.map_marker, null);
        hospitalClinicIcon.setContentView(markerTxtClinic);
        hospitalIcon.setContentView(markerTxtHosp);
        clinicIcon.setContentView(markerTxtMatab);
        drugstoreIcon.setContentView(markerTxtDrugstore);

        // The renderer's constructor reads mClusterManager and map, so it must be built after the
        // manager is assigned.
        mClusterManager = new ClusterManager<>(this, map);
        mClusterManager.setRenderer(new mClusterRenderer());
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterClickListener(this);

        // Starts at a fixed position with zoom focus (5); getData may later move the camera to the
        // selected node.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.4279, 53.688), focus));
        map.setOnCameraIdleListener(this);
        map.setOnMarkerClickListener(this);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setOnMapClickListener(this);
        // Called last, because adding items needs the cluster manager and the icon generators
        // created above.
        getData();
    }

    public void getData() {
        // The response is a JSON array of rows with type_caption, node_title, id, map_latitude and
        // map_longitude.
        Trans.getNodesLocation(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                Log.d("getNodesLocation", result);
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject row = jsonArray.getJSONObject(j);
                        String snippet;
                        int type;
                        // Every branch builds the snippet the same way, as "caption title"; only
                        // the type code differs: three known captions map to 1, 3 and 8, and any
                        // other caption becomes 5.
                        switch (row.getString("type_caption")) {
                            case "بیمارستان":
                                snippet = row.getString("type_caption") + " " + row.getString("node_title");
                                type = 1;
                                break;
                            case "مطب":
                                snippet = row.getString("type_caption") + " " + row.getString("node_title");
                                type = 3;
                                break;
                            case "داروخانه":
                                snippet = row.getString("type_caption") + " " + row.getString("node_title");
                                type = 8;
                                break;
                            default:
                                snippet = row.getString("type_caption") + " " + row.getString("node_title");
                                type = 5;
                        }

                        long id = row.getLong("id");
                        // The requested node is kept out of clustering. It gets its own textColor
                        // label with zIndex 10, the camera zooms to 16, and the sheet opens at
                        // once, which still needs lastLocation or only the location snackbar
                        // shows.
                        if (id == node_id) {
                            TextView markerTxt = (TextView) getLayoutInflater().inflate(R.layout.map_marker, null);
                            IconGenerator mIcon = new IconGenerator(MapActivity.this);
                            mIcon.setColor(getResources().getColor(R.color.textColor));

                            markerTxt.setText(" " + snippet + " ");
                            mIcon.setContentView(markerTxt);
                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(mIcon.makeIcon());

                            MarkerOptions markerOptions = new MarkerOptions();
                            LatLng latLng = new LatLng(row.getDouble("map_latitude"), row.getDouble("map_longitude"));
                            markerOptions.icon(bitmapDescriptor).position(latLng).title(id + ":" + snippet + ":" + type).zIndex(10);
                            selectedMarker = map.addMarker(markerOptions);
                            // focus is set before the animation, so the idle callback that follows
                            // already knows the new zoom.
                            focus = 16;
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, focus));
                            showBottomSheet(latLng, id, snippet, type);
                        } else {
                            mClusterItem temp = new mClusterItem(new LatLng(row.getDouble("map_latitude"), row.getDouble("map_longitude")), snippet, type, id);
                            mClusterManager.addItem(temp);
                        }
                    }
                    // Items added through addItem are not drawn until cluster() runs.
                    mClusterManager.cluster();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rows parsed before the bad one are already added, so they are still drawn.
                    // The retry clears them and any selected marker before fetching again, so
                    // nodes are not added twice.
                    mClusterManager.cluster();
                    Utils.customSnackBar(getApplicationContext(), coordinatorLayout, getResources().getString(R.string.network_problem), BaseTransientBottomBar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                        @Override
                        public Object call() {
                            mClusterManager.clearItems();
                            if (selectedMarker != null) {
                                selectedMarker.remove();
                                selectedMarker = null;
                            }
                            getData();
                            return null;
                        }
                    });
                }
            }

            @Override
            public void onErrorResponse(String result) {
                // The retry simply requests the list again.
                Utils.customSnackBarForServerError(getApplicationContext(), coordinatorLayout, result, BaseTransientBottomBar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() {
                        getData();
                        return null;
                    }
                });
            }
        }, TAG);
    }

    void showNetworkError(final LatLng latLng, final long id, final String snippet, final int type) {
        // A snackbar whose retry action calls showBottomSheet again with the same arguments.
        Utils.customSnackBar(getApplicationContext(), coordinatorLayout, getResources().getString(R.string.network_problem), BaseTransientBottomBar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
            @Override
            public Object call() {
                showBottomSheet(latLng, id, snippet, type);
                return null;
            }
        });
    }

    private void showBottomSheet(LatLng latLng, long id, String snippet, int type) {
        // The sheet receives its inputs through public fields set before show, including the
        // user's current location as first. Without a fix, a snackbar offers to open the location
        // settings instead.
        if (lastLocation != null) {
            MapBottomSheet mapBottomSheet = new MapBottomSheet();
            mapBottomSheet.first = lastLocation;
            mapBottomSheet.latLng = latLng;
            mapBottomSheet.nodeId = id;
            mapBottomSheet.type = type;
            mapBottomSheet.nodeName = snippet;
            mapBottomSheet.show(getSupportFragmentManager(), mapBottomSheet.getTag());
        } else
            Utils.customSnackBar(getApplicationContext(), coordinatorLayout, getResources().getString(R.string.no_location), BaseTransientBottomBar.LENGTH_LONG, "فعال‌سازی", new Callable() {
                @Override
                public Object call() {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    return null;
                }
            });
    }

    @Override
    public void onMapClick(LatLng latLng) {
        for (int i = 0; i < markers.size(); i++) {
            markers.get(i).remove();
            polyLines.get(i).remove();
        }
        markers.clear();
        polyLines.clear();
    }

    private void buildGoogleApiClient() {
        // Without Play services no client is built, no location updates arrive, and lastLocation
        // stays null, so node taps only show the location snackbar.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            if (!googleApiClient.isConnected() || !googleApiClient.isConnecting())
                googleApiClient.connect();
        }
    }

    @Override
    protected void onDestroy() {
        // googleApiClient is null when Play services were missing, so the check also covers that
        // case.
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
    public void onLocationChanged(Location location) {
        // The first fix creates the user's marker; later fixes only move it, so there is at most
        // one.
        lastLocation = location;

        if (currLocationMarker != null)
            currLocationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        else {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));
            currLocationMarker = map.addMarker(markerOptions);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // When permission is missing it is requested with code 1, and onRequestPermissionsResult
        // calls this method again with a null bundle once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        else {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for high-accuracy fixes about every 1000 ms, each delivered to
            // onLocationChanged.
            locationRequest.setInterval(1000);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Builds a fresh client and starts connecting again.
        buildGoogleApiClient();
    }

    /**
     * Holds one node for the cluster manager. title is the "caption title" snippet and type
     * selects the icon; the activity reads these fields directly, while getSnippet and getZIndex
     * return null.
     */
    class mClusterItem implements ClusterItem {
        private final LatLng latLng;
        private final String title;
        private final int type;
        private final long id;

        mClusterItem(LatLng latLng, String title, int type, long id) {
            this.latLng = latLng;
            this.title = title;
            this.type = type;
            this.id = id;
        }

        @Nullable
        @Override
        public String getSnippet() {
            return null;
        }

        @Nullable
        @Override
        public String getTitle() {
            return title;
        }

        public long getId() {
            return id;
        }

        @Override
        public LatLng getPosition() {
            return latLng;
        }

        @Nullable
        @Override
        public Float getZIndex() {
            return null;
        }
    }

    /**
     * Draws groups of two or more as orange count bubbles sharing a single TextView, and single
     * nodes with the activity's per-type generators.
     */
    private class mClusterRenderer extends DefaultClusterRenderer<mClusterItem> {
        private TextView markerTxt;
        private IconGenerator mIcon;

        mClusterRenderer() {
            super(getApplicationContext(), map, mClusterManager);
            markerTxt = (TextView) getLayoutInflater().inflate(R.layout.map_marker, null);
            mIcon = new IconGenerator(getApplicationContext());
            mIcon.setColor(Color.parseColor("#F16F28"));

            mIcon.setContentView(markerTxt);
        }

        @Override
        protected void onBeforeClusterItemRendered(mClusterItem item, MarkerOptions markerOptions) {
            BitmapDescriptor icon;

            switch (item.type) {
                case 1:
                    markerTxtHosp.setText(" " + item.getTitle() + " ");
                    icon = BitmapDescriptorFactory.fromBitmap(hospitalIcon.makeIcon());
                    break;
                case 3:
                    markerTxtMatab.setText(" " + item.getTitle() + " ");
                    icon = BitmapDescriptorFactory.fromBitmap(clinicIcon.makeIcon());
                    break;
                case 8:
                    markerTxtDrugstore.setText(" " + item.getTitle() + " ");
                    icon = BitmapDescriptorFactory.fromBitmap(drugstoreIcon.makeIcon());
                    break;
                default:
                    markerTxtClinic.setText(" " + item.getTitle() + " ");
                    icon = BitmapDescriptorFactory.fromBitmap(hospitalClinicIcon.makeIcon());
                    break;
            }
            markerOptions.icon(icon);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<mClusterItem> cluster, MarkerOptions markerOptions) {
            // Groups of more than 9 are rounded down to tens with a "+": 27 gives 27 / 10 * 10 =
            // 20, shown as "20+". Smaller counts are shown exactly with extra padding, and both
            // forms pass through Utils.convertNumberToPersian.
            if (cluster.getSize() > 9)
                markerTxt.setText(" " + Utils.convertNumberToPersian(cluster.getSize() / 10 * 10) + "+ ");
            else
                markerTxt.setText("  " + Utils.convertNumberToPersian(cluster.getSize()) + "  ");

            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mIcon.makeIcon()));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // A lone item is never drawn as a bubble, so it always shows its own typed label and
            // stays clickable as an item.
            return cluster.getSize() > 1;
        }
    }
}
