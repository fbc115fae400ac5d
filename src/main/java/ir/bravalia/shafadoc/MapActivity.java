/*
 * Shows nodes fetched from WebService on a Google map, grouped by a ClusterManager, and opens a
 * NodeInfoSheet for a tapped node. onCreate requests the map asynchronously; MapReadyCallback
 * stores it, starts the fused location client and calls setupMap, which builds the icon
 * generators, cluster manager and listeners and then calls loadNodes. loadNodes turns the JSON
 * array into NodeItems, except the node whose id matches the intent's node_id, which gets its own
 * marker and opens its sheet at once. Location updates fill lastLocation, which gates showNodeInfo
 * and the location button. Tapping a cluster either zooms to its bounds or, above zoom 14, fans
 * its items out into temporary markers and lines kept in markers and circles, which map taps and
 * zoom changes remove.
 */
package ir.bravalia.shafadoc;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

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
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.bravalia.shafadoc.Utils.AppUtils;

public class MapActivity extends BaseActivity implements ClusterManager.OnClusterItemClickListener,
        ClusterManager.OnClusterClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    GoogleMap map;
    /**
     * Last zoom seen by onCameraIdle, starting at the initial zoom of 5; onClusterClick compares
     * it with 14 to choose between spreading a cluster and zooming to it.
     */
    float zoomLevel = 5;
    GoogleApiClient apiClient;
    /**
     * Latest fix from onLocationChanged; it stays null until the first update, and while it is
     * null showNodeInfo and the location button show a snackbar instead.
     */
    Location lastLocation;
    Marker myLocationMarker;
    /**
     * Id from the "node_id" intent extra, defaulting to 0; loadNodes gives the node with this id a
     * separate marker instead of adding it to the cluster manager.
     */
    long nodeId;
    CoordinatorLayout coordinatorLayout;
    ClusterManager<NodeItem> clusterManager;
    /**
     * Each generator is paired with the label view of the same kind in setupMap, and both the
     * renderer and onClusterClick reuse them, so a label's text must be set right before that
     * generator's makeIcon call.
     */
    IconGenerator matabIcons, drugstoreIcons, hospitalIcons, clinicIcons;
    Marker selectedMarker;
    TextView matabLabel, hospitalLabel, clinicLabel, drugstoreLabel;
    /**
     * Temporary markers made when a cluster is spread; circles holds the matching line for each
     * one at the same index, because both lists are appended together in onClusterClick and must
     * stay the same length for the removal loops.
     */
    List<Marker> markers = new ArrayList<>();
    List<Polyline> circles = new ArrayList<>();

    /**
     * Builds a client only when Play services reports SUCCESS; otherwise nothing is connected and
     * no location updates arrive, so lastLocation stays null. onConnected continues the flow once
     * the client connects.
     */
    private void connectLocationApi() {
        int error = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this);
        if (error == ConnectionResult.SUCCESS) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addApi(LocationServices.API);
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            apiClient = builder.build();
            if (!apiClient.isConnected() || !apiClient.isConnecting()) {
                apiClient.connect();
            }
        }
    }

    /**
     * Needs map to be set already, since the ClusterManager and every map listener are attached to
     * it; MapReadyCallback calls it only after storing the map.
     */
    private void setupMap() {
        findViewById(R.id.location_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Zooms to the current position at level 18, or offers a snackbar action
                        // that opens the system location settings.
                        if (lastLocation != null) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 18));
                        } else {
                            AppUtils.showSnackbar(getApplicationContext(), coordinatorLayout,
                                    getResources().getString(R.string.no_location),
                                    0, "\u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc", new Callable() {
                                        @Override
                                        public Object call() {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivity(intent);
                                            return null;
                                        }
                                    });
                        }
                    }
                });
        matabIcons = new IconGenerator(this);
        drugstoreIcons = new IconGenerator(this);
        clinicIcons = new IconGenerator(this);
        hospitalIcons = new IconGenerator(this);
        matabIcons.setColor(ContextCompat.getColor(getApplicationContext(),
                R.color.matab));
        drugstoreIcons.setColor(ContextCompat.getColor(getApplicationContext(),
                R.color.drugstore));
        clinicIcons.setColor(ContextCompat.getColor(getApplicationContext(),
                R.color.clinic));
        hospitalIcons.setColor(ContextCompat.getColor(getApplicationContext(),
                R.color.hosp));
        // Each kind gets its own inflated label so one kind's text never overwrites another's
        // before its icon is drawn.
        matabLabel = (TextView) getLayoutInflater().inflate(R.layout.map_marker, null);
        hospitalLabel = (TextView) getLayoutInflater().inflate(R.layout.map_marker, null);
        clinicLabel = (TextView) getLayoutInflater().inflate(R.layout.map_marker, null);
        drugstoreLabel = (TextView) getLayoutInflater().inflate(R.layout.map_marker, null);
        clinicIcons.setContentView(clinicLabel);
        hospitalIcons.setContentView(hospitalLabel);
        matabIcons.setContentView(matabLabel);
        drugstoreIcons.setContentView(drugstoreLabel);
        // clusterManager must be assigned before NodeRenderer is built, because the renderer's
        // constructor passes this field to its superclass.
        clusterManager = new ClusterManager<>(this, map);
        clusterManager.setRenderer(new NodeRenderer());
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterClickListener(this);
        // Fixed starting camera at zoomLevel 5; onCameraIdle later records whatever zoom the user
        // settles on.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.4279, 53.6880), zoomLevel));
        map.setOnCameraIdleListener(this);
        map.setOnMarkerClickListener(this);
        map.getUiSettings().b(false);
        map.setOnMapClickListener(this);
        // Nodes load only after the cluster manager exists, since loadNodes adds items to it.
        loadNodes();
    }

    /**
     * A sheet needs a known location, so without lastLocation the user gets a snackbar whose
     * action opens the location settings and the sheet is not shown.
     */
    private void showNodeInfo(final LatLng position, long id, String title, int type) {
        if (lastLocation != null) {
            NodeInfoSheet sheet = new NodeInfoSheet();
            sheet.position = position;
            sheet.nodeId = id;
            sheet.type = type;
            sheet.title = title;
            sheet.show(getSupportFragmentManager(), sheet.getTag());
        } else {
            AppUtils.showSnackbar(getApplicationContext(), coordinatorLayout,
                    getResources().getString(R.string.no_location),
                    0, "\u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc", new Callable() {
                        @Override
                        public Object call() {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            return null;
                        }
                    });
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        for (int i = 0; i < markers.size(); i++) {
            markers.get(i).remove();
            circles.get(i).remove();
        }
        markers.clear();
        circles.clear();
    }

    @Override
    public void onCameraIdle() {
        // Forwarded so the cluster manager can regroup items for the new camera.
        clusterManager.onCameraIdle();
        // Spread markers are removed only when the zoom really changed, because their ring radius
        // came from the visible region at the old zoom; a pure pan keeps them.
        if (map.getCameraPosition().zoom != zoomLevel) {
            zoomLevel = map.getCameraPosition().zoom;
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
                circles.get(i).remove();
            }
            markers.clear();
            circles.clear();
        }
    }

    /**
     * On failure a snackbar offers a retry that calls this method again; on success every parsed
     * node is placed before clustering runs once.
     */
    public void loadNodes() {
        WebService.getNodesLocation(new ResponseCallback<String>() {
            @Override
            public void onError(String s) {
                AppUtils.showSnackbar(getApplicationContext(), coordinatorLayout,
                        getResources().getString(R.string.network_problem),
                        -2, "\u0633\u0639\u06cc \u0645\u062c\u062f\u062f", new Callable() {
                            @Override
                            public Object call() {
                                loadNodes();
                                return null;
                            }
                        });
            }

            @Override
            public void onSuccess(String response) {
                Log.d("getNodesLocation", response);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // The caption is matched against three fixed strings giving types 1, 3 and
                        // 8; any other caption keeps type 5, which the renderers draw with the
                        // clinic icon. Every branch appends node_title to the caption to form the
                        // title.
                        int type = 5;
                        String title = jsonObject.getString("type_caption");
                        switch (title) {
                            case "\u0628\u06cc\u0645\u0627\u0631\u0633\u062a\u0627\u0646":
                                title += " " + jsonObject.getString("node_title");
                                type = 1;
                                break;
                            case "\u0645\u0637\u0628":
                                title += " " + jsonObject.getString("node_title");
                                type = 3;
                                break;
                            case "\u062f\u0627\u0631\u0648\u062e\u0627\u0646\u0647":
                                title += " " + jsonObject.getString("node_title");
                                type = 8;
                                break;
                            default:
                                title += " " + jsonObject.getString("node_title");
                                type = 5;
                                break;
                        }

                        final long id = jsonObject.getLong("id");
                        // With no node_id extra nodeId is 0, so only a node whose id is 0 would
                        // take this branch.
                        if (id == nodeId) {
                            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.map_marker, null);
                            IconGenerator iconGenerator = new IconGenerator(MapActivity.this);
                            iconGenerator.setColor(getResources().getColor(R.color.textColor));
                            textView.setText(" " + title + " ");
                            iconGenerator.setContentView(textView);
                            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon());
                            MarkerOptions markerOptions = new MarkerOptions();
                            LatLng position = new LatLng(jsonObject.getDouble("map_latitude"), jsonObject.getDouble("map_longitude"));
                            markerOptions.icon(icon);
                            markerOptions.position(position);
                            // Packs the node as id:title:type, the form onMarkerClick splits for
                            // selectedMarker.
                            markerOptions.H(id + ":" + title + ":" + type);
                            markerOptions.I(10);
                            selectedMarker = map.addMarker(markerOptions);
                            // Recording 16 before the camera moves keeps zoomLevel above the
                            // threshold of 14 that onClusterClick uses, even before onCameraIdle
                            // runs.
                            zoomLevel = 16;
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
                            // Opens the sheet straight away; if no location has arrived yet the
                            // user sees the settings snackbar instead.
                            showNodeInfo(position, id, title, type);
                        } else {
                            NodeItem nodeItem = new NodeItem(new LatLng(jsonObject.getDouble("map_latitude"), jsonObject.getDouble("map_longitude")), title, type, id);
                            clusterManager.addItem(nodeItem);
                        }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Clustering runs once, after every item is added. A JSONException on one
                    // entry skips only that entry, and the remaining entries are still added.
                    clusterManager.cluster();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, "MapActivity");
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public boolean onClusterClick(Cluster clusterItemInt) {
        if (clusterItemInt != null) {
            if (zoomLevel > 14) {
                // Any earlier spread is cleared first so that only one cluster is fanned out at a
                // time.
                for (int i = 0; i < markers.size(); i++) {
                    markers.get(i).remove();
                    circles.get(i).remove();
                }
                markers.clear();
                circles.clear();
                // angle between the items spread around the cluster, in radians
                double offset = (360 / clusterItemInt.getSize()) - 1;
                offset = Math.PI * offset / 180;
                LatLng latLng = null;
                LatLng centerGeo = clusterItemInt.getPosition();
                Object[] items = clusterItemInt.getItems().toArray();
                LatLng farGeo = map.getProjection().getVisibleRegion().latLngBounds.northeast;
                LatLng centoidGeo = map.getCameraPosition().target;
                // Half the latitude gap between the camera target and the visible north-east
                // corner; with a target at 35.70 and a corner at 35.72 the radius is 0.01 degrees,
                // so the ring scales with the current zoom.
                double radius = (Math.abs(farGeo.latitude - centoidGeo.latitude) / 2);
                MarkerOptions markerOptions = new MarkerOptions();
                BitmapDescriptor icon = null;
                // One markerOptions object is reused, but each addMarker call is made with that
                // loop's icon, position and string before the next pass changes them.
                for (int i = 0; i < items.length; i++) {
                    PolylineOptions circle = new PolylineOptions();
                    circle.E(5);
                    circle.color(getResources().getColor(R.color.colorPrimary));
                    NodeItem nodeItem = (NodeItem) items[i];
                    // Same type-to-icon choice as NodeRenderer; label text is set just before
                    // makeIcon because the label views are shared.
                    switch (nodeItem.type) {
                        case 1:
                            hospitalLabel.setText(" " + nodeItem.getTitle() + " ");
                            icon = BitmapDescriptorFactory.fromBitmap(hospitalIcons.makeIcon());
                            break;
                        case 3:
                            matabLabel.setText(" " + nodeItem.getTitle() + " ");
                            icon = BitmapDescriptorFactory.fromBitmap(matabIcons.makeIcon());
                            break;
                        case 8:
                            drugstoreLabel.setText(" " + nodeItem.getTitle() + " ");
                            icon = BitmapDescriptorFactory.fromBitmap(drugstoreIcons.makeIcon());
                            break;
                        default:
                            clinicLabel.setText(" " + nodeItem.getTitle() + " ");
                            icon = BitmapDescriptorFactory.fromBitmap(clinicIcons.makeIcon());
                            break;
                    }
                    // Item i sits at angle i*offset from the cluster centre, with cosine added to
                    // latitude and sine to longitude; with the 4-item example, item 2 is at about
                    // 3.106 radians, almost straight south of the centre.
                    double angle = i * offset;
                    double latitude = centerGeo.latitude + Math.cos(angle) * radius;
                    double longitude = centerGeo.longitude + Math.sin(angle) * radius;
                    latLng = new LatLng(latitude, longitude);
                    markerOptions.icon(icon);
                    markerOptions.position(latLng);
                    // Packs lat:lon:id:title:type; onMarkerClick splits this with a limit of 4 and
                    // takes the type from the final colon.
                    markerOptions.H(nodeItem.position.latitude + ":" +
                            nodeItem.position.longitude + ":" + nodeItem.id + ":" +
                            nodeItem.getTitle() + ":" + nodeItem.type);
                    // Each line joins one spread marker back to the cluster centre, and is stored
                    // at the same index as that marker.
                    circle.add(latLng);
                    circle.add(centerGeo);
                    circle.F(100);
                    markers.add(map.addMarker(markerOptions));
                    circles.add(map.addPolyline(circle));
                }
            } else {
                // At lower zooms the camera is fitted to all the cluster's items with 100 pixels
                // of padding instead of spreading them.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (ClusterItem item : (Collection<ClusterItem>) clusterItemInt.getItems()) {
                    builder.include(item.getPosition());
                }
                final LatLngBounds bounds = builder.build();
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Read before the map loads so loadNodes can find the matching node.
        nodeId = getIntent().getLongExtra("node_id", 0);
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        final View help = findViewById(R.id.help);
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        // First visit shows the help overlay and hides the location button until the overlay is
        // tapped; the flag is then saved as false so later visits remove the overlay at once.
        boolean is_first = preferences.getBoolean("map_first_time", true);
        if (is_first) {
            findViewById(R.id.location_btn).setVisibility(View.GONE);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.location_btn).setVisibility(View.VISIBLE);
                    coordinatorLayout.removeView(help);
                    SharedPreferences.Editor edit = getSharedPreferences("preferences",MODE_PRIVATE).edit();
                    edit.putBoolean("map_first_time",false).apply();
                }
            });
        } else {
            coordinatorLayout.removeView(help);
        }
        // The map is fetched asynchronously; connectLocationApi and setupMap run from
        // MapReadyCallback once it is ready.
        if (map == null) {
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new MapReadyCallback());
        } else {
            connectLocationApi();
            setupMap();
        }
    }

    @Override
    protected void onDestroy() {
        // Updates are removed and the client disconnected only while connected; a client that
        // never connected is left alone.
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Builds a fresh client through connectLocationApi, which again does nothing unless Play
        // services reports SUCCESS.
        connectLocationApi();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored first so the location button and showNodeInfo can use it; the position marker is
        // created on the first fix and only moved after that.
        lastLocation = location;
        if (myLocationMarker != null) {
            myLocationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        } else {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_marker));
            myLocationMarker = map.addMarker(markerOptions);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without fine location permission, request code 1 is sent and onRequestPermissionsResult
        // calls back into this method once it is granted; the null bundle is never read.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            final LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .i(1000);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result, for example from a cancelled request, is treated like a denial
                // and closes the activity.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        onConnected(null);
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        if (marker.equals(myLocationMarker)) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 18));
            return true;
        }
        if (markers.contains(marker)) {
            // The limit of 4 keeps any colons inside the title in the last token. For
            // "35.7:51.4:42:Foo:Bar:3" the tokens are 35.7, 51.4, 42 and "Foo:Bar:3", and the last
            // colon splits that into title "Foo:Bar" and type 3.
            String[] tokens = marker.b().split(":", 4);
            int typeSep = tokens[3].lastIndexOf(':');
            showNodeInfo(new LatLng(Double.parseDouble(tokens[0])
                    , Double.parseDouble(tokens[1]))
                    , Long.parseLong(tokens[2])
                    , tokens[3].substring(0, typeSep), Integer.parseInt(tokens[3].substring(typeSep + 1)));
            return true;
        }
        if (marker.equals(selectedMarker)) {
            // Expects the id:title:type form built in loadNodes, using the marker's own position
            // rather than one parsed from the string.
            String[] tokens = marker.b().split(":");
            showNodeInfo(marker.getPosition(), Long.parseLong(tokens[0])
                    , tokens[1], Integer.parseInt(tokens[2]));
            return true;
        }
        clusterManager.onMarkerClick(marker);
        return true;
    }

    @Override
    public boolean onClusterItemClick(ClusterItem clusterItem) {
        LatLng latLng = clusterItem.getPosition();
        NodeItem item = (NodeItem) clusterItem;
        showNodeInfo(latLng, item.getId(), item.title, item.type);
        return true;
    }

    @Override
    String getTag() {
        return "MapActivity";
    }

    /**
     * Storing the map must come before setupMap, which attaches the cluster manager and listeners
     * to it.
     */
    class MapReadyCallback implements OnMapReadyCallback {

        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            connectLocationApi();
            setupMap();
        }
    }

    /**
     * Immutable holder for one parsed node; type uses the codes from loadNodes (1, 3, 8 or 5), and
     * the snippet is always null.
     */
    class NodeItem implements ClusterItem {
        private final LatLng position;
        private final String title;
        private final int type;
        private final long id;

        NodeItem(LatLng position, String title, int type, long id) {
            this.position = position;
            this.title = title;
            this.type = type;
            this.id = id;
        }

        public long getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getSnippet() {
            return null;
        }
    }

    /**
     * Draws groups as one count badge and single nodes with the icon for their type.
     */
    private class NodeRenderer extends DefaultClusterRenderer<NodeItem> {
        private IconGenerator iconGenerator;
        private TextView labelView;

        NodeRenderer() {
            super(getApplicationContext(), map, clusterManager);
            iconGenerator = new IconGenerator(getApplicationContext());
            labelView = (TextView) getLayoutInflater().inflate(R.layout.map_marker, null);
            iconGenerator.setColor(Color.parseColor("#F16F28"));
            iconGenerator.setContentView(labelView);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<NodeItem> cluster, MarkerOptions markerOptions) {
            if (cluster.getSize() > 9) {
                // Counts above 9 are rounded down to a multiple of ten and followed by a plus
                // sign: 27 becomes 27/10*10 = 20, shown as "20+", while 5 is shown exactly with
                // wider padding.
                labelView.setText(" " + AppUtils.formatNumber(cluster.getSize() / 10 * 10) + "+ ");
            } else {
                labelView.setText("  " + AppUtils.formatNumber(cluster.getSize()) + "  ");
            }
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon());
            markerOptions.icon(icon);

        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<NodeItem> cluster) {
            // Any group of two or more is drawn as a badge, so the exact count in the else branch
            // above only covers sizes 2 to 9.
            return cluster.getSize() > 1;
        }

        @Override
        protected void onBeforeClusterItemRendered(NodeItem item, MarkerOptions markerOptions) {
            BitmapDescriptor icon = null;
            // Type 1, 3 and 8 get their own generators; any other type, including 5, uses the
            // clinic generator.
            switch (item.type) {
                case 1:
                    hospitalLabel.setText(" " + item.getTitle() + " ");
                    icon = BitmapDescriptorFactory.fromBitmap(hospitalIcons.makeIcon());
                    break;
                case 3:
                    matabLabel.setText(" " + item.getTitle() + " ");
                    icon = BitmapDescriptorFactory.fromBitmap(matabIcons.makeIcon());
                    break;
                case 8:
                    drugstoreLabel.setText(" " + item.getTitle() + " ");
                    icon = BitmapDescriptorFactory.fromBitmap(drugstoreIcons.makeIcon());
                    break;
                default:
                    clinicLabel.setText(" " + item.getTitle() + " ");
                    icon = BitmapDescriptorFactory.fromBitmap(clinicIcons.makeIcon());
                    break;
            }
            markerOptions.icon(icon);
        }

    }
}
