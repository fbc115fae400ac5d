/*
 * Shows a doctor's profile inside a clinic screen: a header built from a parceled DocModel, the
 * clinic's HTML info in a WebView, a static map of the clinic, and like, bookmark, alarm and
 * reserve buttons. newInstance packs every input into the argument Bundle, and onCreateView reads
 * them back; with no arguments the host activity is finished. The bookmark and alarm lists are
 * reloaded from Utils storage in onResume, changed in place by the click handlers, sent to the
 * server through Trans without waiting for the answer, then saved back whole. The reserve button
 * chooses between ReservationActivity, a chooser dialog and OnlineConsultationActivity, and opens
 * LoginActivity when the "account" preferences show no login. A scroll listener asks the host
 * ClinicActivity to show or hide its tell control.
 */
package ir.bravalia.shafadoc.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.Models.DocModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.ClinicActivity;
import ir.bravalia.shafadoc.activities.LoginActivity;
import ir.bravalia.shafadoc.activities.OnlineConsultationActivity;
import ir.bravalia.shafadoc.activities.ReservationActivity;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClinicAboutFragment extends Fragment {
    /**
     * Clinic coordinates, or null when none were passed or the latitude was exactly 0; openMap and
     * the map callback both skip their work when it is null.
     */
    LatLng location;
    DocModel docModel;
    String info;
    String address;
    long node_id;
    String workTime;
    Button reserveButton;
    ImageView alarmButton;
    ImageView bookmarkButton;
    String nodeName;
    /**
     * Stays null if building the WebView threw, which is why onResume and onPause check it before
     * use.
     */
    WebView webView;
    /**
     * Ids of bookmarked doctors, loaded from storage in onResume and changed in place by the
     * bookmark button before being saved back.
     */
    List<Long> bookmarks;
    /**
     * Each entry is a (node id, doctor id) pair; lookups build a new Pair and rely on Pair.equals
     * comparing both elements.
     */
    List<Pair<Long, Long>> alarms;
    /**
     * Read only by the scroll listener: while false, the host's tell control is hidden on every
     * scroll event.
     */
    public boolean onScreen = false;
    boolean resTimeAlarmStatus = false;
    boolean reserveType = false;
    boolean onlineReserveType = false;
    /**
     * Replaced by the argument value in onCreateView, so it can become null when the key is
     * absent; both online paths check for null and empty.
     */
    private List<String> advice_types = new ArrayList<>();

    /**
     * When loc is null the lat and lon keys are left out, so onCreateView reads latitude 0 and
     * keeps location null.
     */
    public static ClinicAboutFragment newInstance(DocModel doc, LatLng loc, String info, String add, String workTime, long node_id, String node_name, boolean resTimeAlarmStatus, boolean reserveType, boolean onlineReserveType, List<String> advices) {
        ClinicAboutFragment clinicAboutFragment = new ClinicAboutFragment();
        Bundle bundle = new Bundle();
        if (loc != null) {
            bundle.putDouble("lat", loc.latitude);
            bundle.putDouble("lon", loc.longitude);
        }
        bundle.putString("info", info);
        bundle.putLong("nodeId", node_id);
        bundle.putString("nodeName", node_name);
        bundle.putParcelable("docModel", doc);
        bundle.putString("address", add);
        bundle.putString("workTime", workTime);
        bundle.putBoolean("resTimeAlarmStatus", resTimeAlarmStatus);
        bundle.putBoolean("reserveType", reserveType);
        bundle.putBoolean("onlineReserveType", onlineReserveType);
        // The cast requires advices to be an ArrayList or null; any other List type throws
        // ClassCastException here.
        bundle.putStringArrayList("advice_types", (ArrayList<String>) advices);
        clinicAboutFragment.setArguments(bundle);
        return clinicAboutFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clinic_about, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            node_id = bundle.getLong("nodeId", 0);
            // A latitude of exactly 0 counts as "no location", so the map then shows no marker and
            // taps do nothing.
            if (bundle.getDouble("lat", 0) != 0)
                location = new LatLng(bundle.getDouble("lat", 0), bundle.getDouble("lon", 0));
            info = bundle.getString("info", "");
            nodeName = bundle.getString("nodeName", "");
            docModel = bundle.getParcelable("docModel");
            address = bundle.getString("address", "");
            workTime = bundle.getString("workTime", "");
            resTimeAlarmStatus = bundle.getBoolean("resTimeAlarmStatus");
            reserveType = bundle.getBoolean("reserveType");
            onlineReserveType = bundle.getBoolean("onlineReserveType");
            advice_types = bundle.getStringArrayList("advice_types");
            // The map fragment must be declared in the inflated layout under this id; the callback
            // runs later, once the map is ready.
            SupportMapFragment sp = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            sp.getMapAsync(onMapReadyCallback);
            // Any failure while creating or attaching the WebView is swallowed, leaving the info
            // area empty and webView possibly null.
            try {
                FrameLayout frameLayout = view.findViewById(R.id.info_layout);
                webView = new WebView(getContext());
                // Wraps the info HTML in a page that loads the font bundled in assets and sets
                // text and link colours. The 4vw font size scales with viewport width, e.g. 16px
                // on a 400px-wide viewport.
                webView.loadDataWithBaseURL(null, "<html><head><style type=\"text/css\">@font-face {font-family: iransansfont;src: url(\"file:///android_asset/iransansfont.ttf\");}" +
                        "body {font-family:'iransansfont';color: #404040;}a {color: #46C08E;}</style></head><body><div>" + bundle.getString("info", "") + "<style type=\"text/css\">div {font-size: 4vw;}</style></div></body></html>", "text/html; charset=utf-8", "UTF-8", null);
                webView.getSettings().setJavaScriptEnabled(false);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                // Every navigation goes out as a VIEW intent with the BROWSABLE category and
                // returns true, so the WebView itself never leaves the loaded page. The request
                // and String overloads do the same thing for newer and older platform callbacks.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Intent intent = new Intent("android.intent.action.VIEW", request.getUrl());
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // If no app can open the link, the click is dropped silently.
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                        return true;
                    }

                });
                // Transparent so the fragment's background shows through, and WRAP_CONTENT height
                // lets the frame grow with the rendered text.
                webView.setBackgroundColor(Color.TRANSPARENT);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frameLayout.addView(webView, params);
            } catch (Exception ignored) {
            }

            TextView doc_field = view.findViewById(R.id.doc_title2);
            TextView doc_title = view.findViewById(R.id.doc_title);
            CircleImageView doc_image = view.findViewById(R.id.doc_avatar);
            TextView like_txt = view.findViewById(R.id.doc_like_txt);
            TextView doc_info = view.findViewById(R.id.doc_info);
            View doc_like_button = view.findViewById(R.id.doc_like);
            alarmButton = view.findViewById(R.id.reserve_alarm_button);
            bookmarkButton = view.findViewById(R.id.bookmark_button);
            reserveButton = view.findViewById(R.id.reserveButton);

            // The alarm button is shown only when the caller enables reservation-time alarms.
            alarmButton.setVisibility(resTimeAlarmStatus ? View.VISIBLE : View.GONE);

            // The avatar URL is the fixed avatar base path plus docModel.avatar; the reservation
            // intents below build the same string.
            Glide.with(getContext()).load("https://clinic-app.example//Content/images/avatars/" + docModel.avatar).centerCrop().into(doc_image);
            // The speciality line stays in its layout visibility unless doc_type has text.
            if (!docModel.doc_type.isEmpty()) {
                doc_field.setVisibility(View.VISIBLE);
                doc_field.setText(docModel.doc_type);
            }
            doc_title.setText(docModel.name);
            // Builds styled text section by section, each section starting with a bold label.
            // titleAdded puts a newline only between sections, never before the first. E.g. with
            // only attributeNames and degree set: "A", newline, "D", newline, then address and
            // work time, which are always added.
            CharSequence info_ = "";
            boolean titleAdded = false;
            // attributeNames is read through toString with no null check, unlike the three
            // optional fields below.
            if (!docModel.attributeNames.toString().isEmpty()) {
                titleAdded = true;
                info_ = TextUtils.concat("", Html.fromHtml("<b>متخصص: </b>" + docModel.attributeNames.toString()));
            }
            if (docModel.fellowship != null && !docModel.fellowship.toString().isEmpty()) {
                if (titleAdded)
                    info_ = TextUtils.concat(info_, "\n");
                titleAdded = true;
                info_ = TextUtils.concat(info_, Html.fromHtml("<b>فلوشیپ: </b>" + docModel.fellowship.toString()));
            }
            if (docModel.boardCertification != null && !docModel.boardCertification.toString().isEmpty()) {
                if (titleAdded)
                    info_ = TextUtils.concat(info_, "\n");
                titleAdded = true;
                info_ = TextUtils.concat(info_, Html.fromHtml("<b>فوق تخصص: </b>" + docModel.boardCertification.toString()));
            }
            if (docModel.proficiency != null && !docModel.proficiency.toString().isEmpty()) {
                if (titleAdded)
                    info_ = TextUtils.concat(info_, "\n");
                titleAdded = true;
                info_ = TextUtils.concat(info_, Html.fromHtml("<b>حوزه تخصصی: </b>" + docModel.proficiency.toString()));
            }
            if (!docModel.degree.isEmpty()) {
                if (titleAdded)
                    info_ = TextUtils.concat(info_, "\n");
                titleAdded = true;
                info_ = TextUtils.concat(info_, Html.fromHtml("<b>مرتبه علمی: </b>" + docModel.degree));
            }
            if (titleAdded)
                info_ = TextUtils.concat(info_, "\n");
            info_ = TextUtils.concat(info_, Html.fromHtml("<b>آدرس: </b>" + address));
            info_ = TextUtils.concat(info_, "\n");
            info_ = TextUtils.concat(info_, Html.fromHtml("<b>ساعت کاری: </b>" + workTime));
            doc_info.setText(info_);
            // The like count goes through Utils.format before display.
            like_txt.setText(Utils.format(Long.parseLong(String.valueOf(docModel.like))));
            doc_like_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On a "true" reply the shown count is raised by one, read back from the label
                    // text rather than fetched again.
                    Trans.like(getContext(), new AsyncResponse<String>() {
                        @Override
                        public void onResponse(final String s) {
                            if (s.equals("true")) {
                                long like = Long.parseLong(String.valueOf(Long.parseLong(like_txt.getText().toString()) + 1));
                                like_txt.setText(Utils.format(like));
                            }
                        }

                        // Errors leave the shown count unchanged.
                        @Override
                        public void onErrorResponse(String s) {

                        }
                    }, "", node_id, docModel.id);
                }
            });
            // Runs on every scroll in this view tree. diff is the gap between the bottom of the
            // scroll content and the bottom of the visible window. E.g. content bottom 2000,
            // height 800, scrollY 1200 gives 0, so the tell control is shown. The host must be a
            // ClinicActivity or the cast throws.
            view.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (onScreen) {
                        ScrollView scrollView = view.findViewById(R.id.scrollView);
                        int diff = (scrollView.getChildAt(0).getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
                        if (diff == 0) {
                            ((ClinicActivity) getActivity()).showTell();
                        } else {
                            ((ClinicActivity) getActivity()).hideTell();
                        }
                    }else{
                        ((ClinicActivity)getActivity()).hideTell();
                    }
                }
            });
            // Status 0 (no slots defined), 1 (full) and 2 (open) each get their own background and
            // label; any other value keeps the layout's defaults.
            switch (docModel.reserveStatus) {
                case 0:
                    reserveButton.setBackground(getResources().getDrawable(R.drawable.button_shape_disabled));
                    reserveButton.setText("نوبت تعریف نشده");
                    break;
                case 1:
                    reserveButton.setBackground(getResources().getDrawable(R.drawable.button_attention));
                    reserveButton.setText("ظرفیت تکمیل");
                    break;
                case 2:
                    reserveButton.setBackground(getResources().getDrawable(R.drawable.button_shape_enabled));
                    reserveButton.setText("رزرو");
                    break;
            }
            // Routing: reserveType with onlineReserveType opens the chooser dialog; reserveType
            // alone opens in-person booking; onlineReserveType alone opens online consultation
            // only when advice types exist; neither opens in-person booking. The in-person branch
            // is the same code in both places.
            reserveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both flags come from the arguments and never change after onCreateView.
                    if (reserveType)  /*check method of reserve*/ {
                        if (onlineReserveType) {
                            selectReserveType(view);
                        } else {
                            if (docModel != null) {
                                // Login state is the "logged" flag in the private "account"
                                // preferences, false when unset.
                                boolean AccountLogged = getContext().getSharedPreferences("account", 0).getBoolean("logged", false);
                                if (AccountLogged) {
                                    // Only status 0 blocks booking; a full doctor (status 1) still
                                    // opens ReservationActivity.
                                    if (docModel.reserveStatus == 0) {
                                        Utils.customSnackBar(getActivity(), view, getResources().getString(R.string.doc_is_not_reservable), 0);
                                    } else {
                                        // Type 0 and the fixed node label go to the reservation
                                        // screen with the doctor's id, name and avatar URL.
                                        Intent intent = new Intent(getActivity(), ReservationActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("node_id", node_id);
                                        intent.putExtra("doc_id", docModel.id);
                                        intent.putExtra("type", 0);
                                        intent.putExtra("avatar", "https://clinic-app.example//Content/images/avatars/" + docModel.avatar);
                                        intent.putExtra("name", docModel.name.toString());
                                        intent.putExtra("node", "مطب");
                                        startActivity(intent);
                                    }
                                } else {
                                    // A logged-out user is sent to login; the reservation is not
                                    // resumed afterwards by this code.
                                    Intent intent1 = new Intent(getActivity(), LoginActivity.class);
                                    startActivity(intent1);
                                }
                            }

                        }
                    } else {
                        if (onlineReserveType) {
                            // With null or empty advice types the click does nothing.
                            if (advice_types != null && advice_types.size() > 0) {
                                getOnlineListReserve();
                            }
                        } else {
                            if (docModel != null) {
                                boolean AccountLogged = getContext().getSharedPreferences("account", 0).getBoolean("logged", false);
                                if (AccountLogged) {
                                    if (docModel.reserveStatus == 0) {
                                        Utils.customSnackBar(getActivity(), view, getResources().getString(R.string.doc_is_not_reservable), 0);
                                    } else {
                                        Intent intent = new Intent(getActivity(), ReservationActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("node_id", node_id);
                                        intent.putExtra("doc_id", docModel.id);
                                        intent.putExtra("type", 0);
                                        intent.putExtra("avatar", "https://clinic-app.example//Content/images/avatars/" + docModel.avatar);
                                        intent.putExtra("name", docModel.name.toString());
                                        intent.putExtra("node", "مطب");
                                        startActivity(intent);
                                    }
                                } else {
                                    Intent intent1 = new Intent(getActivity(), LoginActivity.class);
                                    startActivity(intent1);
                                }
                            }

                        }

                    }


                }
            });
            // Toggles the bookmark at once. The icon and the local list change first, the server
            // call runs with its results ignored, and the whole list is then saved via
            // Utils.setBookmarks. It relies on onResume having loaded bookmarks.
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean AccountLogged = getContext().getSharedPreferences("account", 0).getBoolean("logged", false);
                    if (!AccountLogged) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        // docModel.id must be a long or Long, since it is added to a List<Long>.
                        if (bookmarks.contains(docModel.id)) {
                            bookmarkButton.setImageResource(R.drawable.bookmark_disabled);
                            // Because the id is a long, this boxes to Long and picks
                            // remove(Object), removing the value rather than an index.
                            bookmarks.remove(docModel.id);
                            Trans.removeBookmark(new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String s) {

                                }

                                @Override
                                public void onErrorResponse(String s) {

                                }
                            }, "", docModel.id);
                            // The snackbar confirms removal for 5000 ms, independent of the server
                            // result.
                            Utils.customSnackBar(getContext(), v, docModel.name + " از علاقه مندی‌های شما حذف شد.", 5000);
                        } else {
                            bookmarkButton.setImageResource(R.drawable.bookmark_enabled);
                            bookmarks.add(docModel.id);
                            Trans.setBookmark(new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String s) {

                                }

                                @Override
                                public void onErrorResponse(String s) {

                                }
                            }, "", docModel.id);
                            Utils.customSnackBar(getContext(), v, docModel.name + " به علاقه مندی‌های شما اضافه شد.", 5000);
                        }
                        Utils.setBookmarks(getContext(), bookmarks);
                    }
                }
            });
            // Same toggle pattern as bookmarks, keyed by the (node id, doctor id) pair, so a
            // doctor can have separate alarms at different nodes.
            alarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean AccountLogged = getContext().getSharedPreferences("account", 0).getBoolean("logged", false);
                    if (!AccountLogged) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        // A freshly built Pair matches a stored one because Pair.equals compares
                        // both elements.
                        if (alarms.contains(new Pair<>(node_id, docModel.id))) {
                            alarmButton.setImageResource(R.drawable.bell_disabled);
                            alarms.remove(new Pair<Long, Long>(node_id, docModel.id));
                            Trans.removeReservationTimeAlarm(new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String s) {

                                }

                                @Override
                                public void onErrorResponse(String s) {

                                }
                            }, "", node_id, docModel.id);
                            Utils.customSnackBar(getContext(), v, docModel.name + " در " + nodeName + " از لیست اطلاع رسانی‌های شما حذف شد.", 7000);
                        } else {
                            alarmButton.setImageResource(R.drawable.bell_enabled);
                            alarms.add(new Pair<>(node_id, docModel.id));
                            Trans.setReservationTimeAlarm(new AsyncResponse<String>() {
                                @Override
                                public void onResponse(String s) {

                                }

                                @Override
                                public void onErrorResponse(String s) {

                                }
                            }, "", node_id, docModel.id);
                            Utils.customSnackBar(getContext(), v, "در صورت تعریف نوبت برای " + docModel.name + " در " + nodeName + " برای شما اطلاع رسانی خواهد شد.", 7000);
                        }
                        // The full alarm list is saved after every toggle, whichever branch ran.
                        Utils.setReservationTimeAlarms(getContext(), alarms);
                    }
                }
            });
            // The normal path returns the fully wired view here.
            return view;
        } else {
            // Missing arguments close the host activity, and the bare inflated view is returned
            // below.
            getActivity().finish();
        }

        return view;
    }

    /**
     * Builds a geo URI with the coordinates as both center and query so a maps app drops a pin
     * there, e.g. "geo:35.7,51.4?q=35.7,51.4". A toast is shown when no app handles it.
     */
    private void openMap() {
        if (location == null)
            return;
        String geoUri = "geo:" + location.latitude + "," + location.longitude + "?q=" + location.latitude + "," + location.longitude;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)));
        } catch (ActivityNotFoundException e) {
            Utils.customToast(getActivity(), "اپلیکیشنی برای مسیریابی موجود نمی‌باشد.");
        }
    }

    /**
     * Keeps the map static: gestures and the toolbar are off, and any tap on the map or marker
     * hands off to an external maps app through openMap.
     */
    OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            if (location != null) {
                // The marker uses the clinic pin image, and the camera jumps without animation to
                // zoom level 15.
                MarkerOptions marker = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_clinic));
                marker.position(location);
                googleMap.addMarker(marker);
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
                    // Returning false lets the map's default marker handling run after openMap.
                    return false;
                }
            });
        }
    };

    /**
     * Reloads bookmarks and alarms from storage on every resume, so changes made on other screens
     * show up, then sets both icons to match.
     */
    @Override
    public void onResume() {
        super.onResume();
        bookmarks = Utils.getBookmarks(getContext());
        alarms = Utils.getReservationTimeAlarms(getContext());
        if (bookmarks.contains(docModel.id))
            bookmarkButton.setImageResource(R.drawable.bookmark_enabled);
        else
            bookmarkButton.setImageResource(R.drawable.bookmark_disabled);
        if (alarms.contains(new Pair<>(node_id, docModel.id)))
            alarmButton.setImageResource(R.drawable.bell_enabled);
        else
            alarmButton.setImageResource(R.drawable.bell_disabled);
        if (webView != null) {
            // pauseTimers and resumeTimers act on all WebViews in the process, so pausing here
            // also pauses any others.
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    /**
     * Single-choice dialog with the first item checked by default. Picking an item acts at once;
     * this listener does not dismiss the dialog.
     */
    private void selectReserveType(View view) {
        final CharSequence[] items = {"رزرو حضوری", "رزرو مشاوره تلفنی"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
        builder.setTitle("نوع رزرو را انتخاب کنید");
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {
                switch (which) {
                    case 0:
                        // Item 0 repeats the in-person checks from the reserve button: login, then
                        // status 0 blocks booking.
                        if (docModel != null) {
                            boolean AccountLogged = getContext().getSharedPreferences("account", 0).getBoolean("logged", false);
                            if (AccountLogged) {
                                if (docModel.reserveStatus == 0) {
                                    Utils.customSnackBar(getActivity(), view, getResources().getString(R.string.doc_is_not_reservable), 0);
                                } else {
                                    Intent intent = new Intent(getActivity(), ReservationActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("node_id", node_id);
                                    intent.putExtra("doc_id", docModel.id);
                                    intent.putExtra("type", 0);
                                    intent.putExtra("avatar", "https://clinic-app.example//Content/images/avatars/" + docModel.avatar);
                                    intent.putExtra("name", docModel.name.toString());
                                    intent.putExtra("node", "مطب");
                                    startActivity(intent);
                                }
                            } else {
                                Intent intent1 = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intent1);
                            }
                        }
                        break;
                    case 1:
                        // Item 1 does nothing when there are no advice types.
                        if (advice_types != null && advice_types.size() > 0) {
                            getOnlineListReserve();
                        }
                        break;

                }
            }
        });
        builder.show();
    }

    /**
     * Opens online consultation when logged in, otherwise login. advice_types is passed as
     * Serializable, which works because the list came from the Bundle as an ArrayList.
     */
    private void getOnlineListReserve() {
        boolean AccountLogged = getContext().getSharedPreferences("account", 0).getBoolean("logged", false);
        if (AccountLogged) {
            Intent intent = new Intent(getContext(), OnlineConsultationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("node_id", node_id);
            intent.putExtra("node", "مطب");
            intent.putExtra("doc_id", docModel.id);
            intent.putExtra("avatar", "https://clinic-app.example//Content/images/avatars/" + docModel.avatar);
            intent.putExtra("name", docModel.name.toString());
            intent.putExtra("advice_types", (Serializable) advice_types);
            // Started through the context with FLAG_ACTIVITY_NEW_TASK, the same flag the in-person
            // booking intents set.
            getContext().startActivity(intent);
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }
}
