/*
 * Builds a drugstore's about page from the arguments written by newInstance: optional coordinates,
 * an info text, an HTML description and a node id. onCreateView fills the info text, asks the
 * child SupportMapFragment for its map and renders the description in a WebView added to
 * info_layout. It also watches scrolling to show or hide the host DrugStoreActivity's phone bar.
 * The map callback draws a static preview, and taps on the map or its marker go to openMap, which
 * hands a geo: URI to another app. onResume and onPause pass the lifecycle on to the WebView.
 */
package ir.bravalia.shafadoc.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.DrugStoreActivity;

/**
 * The drugstore's about page: foundation date, phone, hours and address, a map preview of its
 * place and its description. Like ClinicAboutFragment, it shows the host's phone bar while it is
 * on screen and scrolled to the bottom.
 */
public class DrugStoreAboutFragment extends Fragment {
    /**
     * Stays null when no usable coordinates arrive; a null value stops the marker, the camera move
     * and openMap.
     */
    LatLng location;
    long nodeId;
    WebView webView;
    /**
     * Set by the host activity while this page is the one on screen.
     */
    public boolean onScreen = false;

    /**
     * Coordinates are written only for a non-null loc, so a missing location leaves no "lat" or
     * "lon" keys.
     */
    public static DrugStoreAboutFragment newInstance(LatLng loc, CharSequence info, String nodeDescription, long nodeId) {
        DrugStoreAboutFragment fragment = new DrugStoreAboutFragment();
        Bundle bundle = new Bundle();
        if (loc != null) {
            bundle.putDouble("lat", loc.latitude);
            bundle.putDouble("lon", loc.longitude);
        }
        bundle.putCharSequence("info", info);
        bundle.putString("nodeDescription", nodeDescription);
        bundle.putLong("nodeId", nodeId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_drug_store_about, container, false);
        Bundle bundle = getArguments();
        // Without arguments the host activity is finished and the bare layout is returned.
        if (bundle == null) {
            getActivity().finish();
            return view;
        }
        nodeId = bundle.getLong("nodeId", 0);
        // A latitude of exactly 0, whether missing or real, leaves location null.
        if (bundle.getDouble("lat", 0) != 0)
            location = new LatLng(bundle.getDouble("lat", 0), bundle.getDouble("lon", 0));
        ((TextView) view.findViewById(R.id.info)).setText(bundle.getCharSequence("info", ""));

        // The map callback runs later and asynchronously, after location has been set above, so it
        // can read the field directly.
        SupportMapFragment sp = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        sp.getMapAsync(onMapReadyCallback);
        // If building the WebView throws, the page goes on without the description and webView
        // stays null, which the lifecycle methods below check for.
        try {
            FrameLayout frameLayout = view.findViewById(R.id.info_layout);
            webView = new WebView(getContext());
            // The description is placed raw inside a div styled with the bundled font; 4vw makes
            // the text size follow the view width, and the null base URL is passed as is.
            webView.loadDataWithBaseURL(null, "<html><head><style type=\"text/css\">@font-face {font-family: iransansfont;src: url(\"file:///android_asset/iransansfont.ttf\");}" +
                    "body {font-family:'iransansfont';color: #404040;}a {color: #46C08E;}</style></head><body><div>" + bundle.getString("nodeDescription", "") + "<style type=\"text/css\">div {font-size: 4vw;}</style></div></body></html>", "text/html; charset=utf-8", "UTF-8", null);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }
            });
            // A transparent background lets the surrounding layout show behind the description.
            webView.setBackgroundColor(Color.TRANSPARENT);
            frameLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception ignored) {
        }

        view.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The fragment may already be detached, giving null; the cast requires the host to
                // be DrugStoreActivity.
                DrugStoreActivity activity = (DrugStoreActivity) getActivity();
                if (activity == null)
                    return;
                ScrollView scrollView = view.findViewById(R.id.scrollView);
                // The page is at the bottom when the child's bottom equals height plus scroll:
                // bottom 2000, height 800 and scrollY 1200 give 0, so the bar shows. Any other
                // value, or onScreen being false, hides it.
                if (onScreen && scrollView.getChildAt(0).getBottom() - (scrollView.getHeight() + scrollView.getScrollY()) == 0)
                    activity.showTell();
                else
                    activity.hideTell();
            }
        });
        return view;
    }

    private void openMap() {
        if (location == null)
            return;
        // The geo URI carries the point twice, as the centre and as the q query, so map apps can
        // mark it.
        String geoUri = "geo:" + location.latitude + "," + location.longitude + "?q=" + location.latitude + "," + location.longitude;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)));
        } catch (ActivityNotFoundException e) {
            Utils.customToast(getActivity(), "اپلیکیشنی برای مسیریابی موجود نمی‌باشد.");
        }
    }

    OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Gestures are off so the map acts as a fixed preview, while taps still reach the
            // click listeners below.
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            if (location != null) {
                googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_pharmacy)).position(location));
                // Zoom 15 frames the pin at street level.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f));
            }
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    openMap();
                }
            });
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    openMap();
                    // Returning false lets the map also run its default marker handling after
                    // openMap.
                    return false;
                }
            });
        }
    };

    @Override
    public void onResume() {
        // WebView needs its own onResume and onPause calls; these keep it paused together with the
        // fragment.
        super.onResume();
        if (webView != null)
            webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null)
            webView.onPause();
    }
}
