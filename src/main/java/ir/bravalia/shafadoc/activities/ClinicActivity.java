/*
 * Shows a clinic or doctor profile as three swipeable tabs: an image gallery, comments and an
 * about page. The data comes from a chain of network requests. onCreate reads the node id and
 * flags from the intent and starts getDoctors. Its success runs getComments, whose success runs
 * getNodeAbout, whose success calls prepareViewPager. The order matters because comments are
 * fetched by the doctor id stored in docModel, and the about page receives that docModel. Each
 * step adds to the shared fragments list, so the pager is only built once the list holds all three
 * pages. Each error handler hides the progress view and offers a retry snackbar that repeats the
 * failed step and continues the chain from there.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import ir.bravalia.shafadoc.Models.CommentModel;
import ir.bravalia.shafadoc.Models.DocModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.ConvertDate;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.fragments.ClinicAboutFragment;
import ir.bravalia.shafadoc.fragments.CommentFragment;
import ir.bravalia.shafadoc.fragments.NodeImageGalleryFragment;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClinicActivity extends BaseActivity {

    private static final String TAG = "ClinicActivity";
    CoordinatorLayout coordinatorLayout;
    /**
     * Filled asynchronously by the request chain and read by the pager adapter. Once the chain
     * finishes it holds gallery at index 0, comments at 1 and about at 2, and the tab titles and
     * casts below rely on that order.
     */
    List<Fragment> fragments;
    /**
     * Built by getDoctors from the first element of the response, then read by getComments (for
     * its id) and passed to the about fragment.
     */
    DocModel docModel;
    TextView tell_text;
    View progressBar;
    FloatingActionButton floatingActionButton;
    FloatingActionButton floatingActionButtonTell;
    /**
     * Phone number taken from the node info response; the dial button builds its tel: URI from it.
     */
    String tell;
    TabLayout tabLayout;
    String docName;
    long nodeId;
    Intent intent;
    /**
     * Maps the numeric degree from the doctor meta to a Persian label; it is filled in onCreate
     * before any response arrives.
     */
    Map<Integer, String> degreeMap = new HashMap<>();
    Boolean reserve_type = false;
    Boolean online_reserve_type = false;
    private List<String> advice_types;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic);
        Utils.applyBottomSystemBarInset(this);
        // Falls back to 0 when the launching intent has no nodeId extra.
        nodeId = getIntent().getLongExtra("nodeId", 0);
        docName = getIntent().getStringExtra("nodeName");
        // The flag is assigned only when the extra is true, so a missing or false extra leaves the
        // field at its false default.
        if (getIntent().getBooleanExtra("reserveType", false))
            reserve_type = getIntent().getBooleanExtra("reserveType", false);
        if (getIntent().getBooleanExtra("onlineReserveType", false))
            online_reserve_type = getIntent().getBooleanExtra("onlineReserveType", false);
        if (getIntent().getExtras().getStringArrayList("advice_types") != null)
            advice_types = getIntent().getExtras().getStringArrayList("advice_types");

        // The dial button and its number label are looked up here because the click listener below
        // and getNodeAbout use them before prepareViewPager runs.
        floatingActionButtonTell = (FloatingActionButton) findViewById(R.id.fab_tell);
        tell_text = (TextView) findViewById(R.id.tell_text);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(docName);
        setSupportActionBar(toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
        progressBar = findViewById(R.id.progressBar);
        fragments = new ArrayList<>();
        degreeMap.put(0, "هیات علمی");
        degreeMap.put(1, "دانشیار");
        degreeMap.put(2, "استادیار");
        degreeMap.put(3, "استاد");
        degreeMap.put(4, "ندارد");

        floatingActionButtonTell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting the dialer can throw, for example when no app handles ACTION_DIAL; any
                // exception is shown to the user as a snackbar instead of crashing.
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + tell));
                    startActivity(intent);
                } catch (Exception e) {
                    Utils.customSnackBar(ClinicActivity.this, coordinatorLayout, getResources().getString(R.string.telephone_not_available), Snackbar.LENGTH_LONG);
                }
            }
        });

        // Starts the request chain; the progress view stays visible until prepareViewPager hides
        // it or an error handler does.
        getDoctors();

    }

    @Override
    String getTAG() {
        return TAG;
    }

    private void getDoctors() {
        Trans.getDocsOfNode(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                Log.d("getDocsOfNode", result);
                try {
                    // Only the first element of the returned array is read, so extra doctors for
                    // the node are ignored.
                    JSONArray j = new JSONArray(result);
                    JSONObject jsonObject = j.getJSONObject(0);
                    JSONObject doc = jsonObject.getJSONObject("doc");
                    docModel = new DocModel();
                    docModel.id = doc.getLong("id");
                    String title = "";
                    // The type name decides whether the doctor title is prefixed. For "doc",
                    // "dentist" and "general-practitioner" it is, and any other type gets no
                    // prefix. Every case except "doc" also stores the type caption.
                    switch (doc.getString("doc_type_name")) {

                        case "doc":
                            // plain doctors keep the title but get no type caption
                            title = "دکتر";
                            break;
                        case "dentist":
                        case "general-practitioner":
                            title = "دکتر";
                            docModel.doc_type = doc.getString("doc_type_caption");
                            break;
                        default:
                            title = "";
                            docModel.doc_type = doc.getString("doc_type_caption");
                            break;
                    }
                    // The title and name parts are joined with single spaces, and the space after
                    // the title is added only when a title exists. An unknown type therefore
                    // yields just "name family". Html.fromHtml decodes any markup or entities in
                    // the server strings.
                    docModel.name = Html.fromHtml((title.isEmpty() ? "" : title + " ") + doc.getString("doc_name") + " " + doc.getString("doc_family"));

                    // The toolbar title is replaced with the formatted name, overriding the plain
                    // nodeName set in onCreate.
                    Toolbar toolbar = findViewById(R.id.toolbar);
                    toolbar.setTitle(docModel.name);
                    docModel.avatar = doc.getString("doc_avatar");
                    String attributes = "";
                    JSONArray sp = jsonObject.getJSONArray("sp");
                    // Only the first specialty's name is used; an empty array leaves the
                    // attributes empty.
                    if (sp.length() != 0) {
                        attributes += sp.getJSONObject(0).getString("sp_name");
                    }

                    docModel.attributeNames = Html.fromHtml(attributes);

                    docModel.like = jsonObject.getInt("like");

                    JSONObject meta = jsonObject.getJSONObject("meta");
                    // The key is used exactly as the server spells it; literal double quotes are
                    // stripped from the value before HTML decoding.
                    if (meta.has("profiency"))
                        docModel.proficiency = Html.fromHtml(meta.getString("profiency").replace("\"", ""));

                    if (meta.has("degree")) {
                        int degree = meta.getInt("degree");
                        if (degreeMap.get(degree).toString() != "ندارد")
                            docModel.degree = degreeMap.get(degree).toString();
                    }

                    if (meta.has("fellowship"))
                        docModel.fellowship = Html.fromHtml(meta.getString("fellowship").replaceAll("\"", ""));

                    if (meta.has("board_certification"))
                        docModel.boardCertification = Html.fromHtml(meta.getString("board_certification").replaceAll("\"", ""));

                    // Once the doctor is parsed the chain moves on; docModel must be set before
                    // getComments, since that request is keyed by docModel.id.
                    docModel.reserveStatus = jsonObject.getInt("reserveStatus");

                    getComments();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure is routed to the same error handler as a network failure, so
                    // the user still gets the retry snackbar.
                    onErrorResponse(e.getMessage());
                }
            }

            @Override
            public void onErrorResponse(String error) {
                // The progress view is hidden while the retry snackbar is shown, and re-shown by
                // the retry callback when it sends the request again.
                progressBar.setVisibility(View.GONE);
                Utils.customSnackBarForServerError(ClinicActivity.this, coordinatorLayout, error, Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() {
                        getDoctors();
                        progressBar.setVisibility(View.VISIBLE);
                        return null;
                    }
                });
            }
        }, TAG, nodeId);
    }

    /**
     * Runs once all three fragments are in the list; it wires the add-comment button, hides the
     * progress view and attaches the adapter.
     */
    private void prepareViewPager() {
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment button forwards to the fragment at index 1, which the final list
                // order guarantees is the CommentFragment.
                if (fragments != null && docModel != null)
                    ((CommentFragment) fragments.get(1)).addComment(0);
            }
        });
        // The pager opens on the about page, where the comment button is hidden, so it starts
        // unclickable.
        floatingActionButton.setClickable(false);
        findViewById(R.id.progressBar).setVisibility(View.GONE);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter());
        // A limit of 3 with three pages keeps every page alive, so swiping never destroys the
        // gallery, comments or about fragments.
        viewPager.setOffscreenPageLimit(3);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setTabTextColors(getResources().getColor(R.color.lightGray), getResources().getColor(R.color.white));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        viewPager.setCurrentItem(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Tells the about fragment whether it is fully on screen. The position is the
                // leftmost visible page, so while dragging between pages 1 and 2 the flag stays
                // false until page 2 alone is shown.
                switch (position) {
                    case 0:
                        ((ClinicAboutFragment) fragments.get(2)).onScreen = false;
                        break;
                    case 1:
                        ((ClinicAboutFragment) fragments.get(2)).onScreen = false;
                        break;
                    case 2:
                        ((ClinicAboutFragment) fragments.get(2)).onScreen = true;
                        break;
                }
            }

            @Override
            public void onPageSelected(int position) {

                // Exactly one button is shown per page: the dial button on about (2), the
                // add-comment button on comments (1), and neither on the gallery (0). Clickability
                // follows visibility so a scaled-to-zero button cannot take taps.
                if (position == 2) {

                    floatingActionButtonTell.animate().scaleY(1f).scaleX(1f).start();
                    floatingActionButton.animate().scaleY(0f).scaleX(0f).start();
                    floatingActionButtonTell.setClickable(true);
                    floatingActionButton.setClickable(false);

                } else if (position == 1) {

                    floatingActionButtonTell.animate().scaleY(0f).scaleX(0f).start();
                    floatingActionButton.animate().scaleY(1f).scaleX(1f).start();
                    floatingActionButtonTell.setClickable(false);
                    floatingActionButton.setClickable(true);

                } else {

                    floatingActionButtonTell.animate().scaleY(0f).scaleX(0f).start();
                    floatingActionButton.animate().scaleY(0f).scaleX(0f).start();
                    floatingActionButtonTell.setClickable(false);
                    floatingActionButton.setClickable(false);

                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The dial button is scaled in because the screen starts on the about page.
        floatingActionButtonTell.animate().scaleX(1f).scaleY(1f).start();


    }

    public void getImages() {
        Trans.getImagesOfNode(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                Log.d("getImagesOfNode", result);

                try {
                    JSONArray j = new JSONArray(result);
                    String[] images = new String[j.length()];

                    for (int i = 0; i < j.length(); i++) {
                        JSONObject jsonObject = j.getJSONObject(i);
                        images[i] = jsonObject.getString("image_url");
                    }
                    fragments.add(NodeImageGalleryFragment.newInstance(images));
                    getComments();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onErrorResponse(String error) {
                progressBar.setVisibility(View.GONE);
                Utils.customSnackBarForServerError(ClinicActivity.this, coordinatorLayout, error, Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() {
                        getImages();
                        progressBar.setVisibility(View.VISIBLE);
                        return null;
                    }
                });
            }
        }, TAG, nodeId);

    }

    public void getNodeAbout() {

        Trans.getNodeInfo(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                Log.d("getNodeInfo", result);
                try {
                    JSONObject j = new JSONObject(result);

                    // Gallery images come from this response's images array; an empty array gives
                    // an empty gallery.
                    JSONArray jNodeImages = j.getJSONArray("images");
                    String[] images = new String[jNodeImages.length()];

                    for (int i = 0; i < jNodeImages.length(); i++) {
                        JSONObject jsonObject = jNodeImages.getJSONObject(i);
                        images[i] = jsonObject.getString("image_url");
                    }
                    // Inserted at index 0 so the comments fragment, added earlier, shifts to index
                    // 1. The about fragment appended below lands at index 2.
                    fragments.add(0, NodeImageGalleryFragment.newInstance(images));

                    tell = j.getString("tell");
                    tell_text.setText(tell);
                    JSONObject location = j.getJSONObject("location");
                    LatLng mLatLng = new LatLng(location.getDouble("map_latitude"),
                            location.getDouble("map_longitude"));
                    // The about page gets the parsed doctor, the map position and the raw node
                    // texts, plus the reserve flags and advice types read from the intent.
                    fragments.add(ClinicAboutFragment.newInstance(docModel, mLatLng,
                            j.getString("node_description"),
                            j.getString("address"),
                            j.getString("worktime"),
                            nodeId,
                            docName,
                            j.getBoolean("resTimeAlarmStatus"),
                            reserve_type,
                            online_reserve_type,
                            advice_types));

                    prepareViewPager();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                progressBar.setVisibility(View.GONE);
                Utils.customSnackBarForServerError(ClinicActivity.this, coordinatorLayout, error, Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() {
                        getNodeAbout();
                        progressBar.setVisibility(View.VISIBLE);
                        return null;
                    }
                });
            }
        }, TAG, nodeId);
    }

    /**
     * The adapter reads the live fragments list. Since it is created only after all three pages
     * exist, getCount returns 3.
     */
    private FragmentPagerAdapter pagerAdapter() {
        return new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles follow the fixed order gallery, comments, about; any position beyond 2
                // reuses the about title.
                switch (position) {
                    case 0:
                        return "تصاویر";
                    case 1:
                        return "نظرات";
                    case 2:
                        return "درباره";
                    default:
                        return "درباره";
                }
            }
        };
    }

    private void getComments() {

        Trans.getComments(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                Log.d("getComments", result);
                try {
                    JSONObject json = new JSONObject(result);
                    // Each top-level comment is parsed at layer 0, and parseCommentJSON handles
                    // its nested replies.
                    JSONArray jsonArray = json.getJSONArray("Comments");
                    ArrayList<CommentModel> arrayList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        arrayList.add(parseCommentJSON(0, jsonArray.getJSONObject(i)));
                    }
                    // Added to an empty list, so it sits at index 0 until getNodeAbout inserts the
                    // gallery ahead of it.
                    fragments.add(CommentFragment.newInstance(arrayList, docModel.id));
                    getNodeAbout();

                } catch (JSONException e) {
                    // Unlike getDoctors, a JSON error here is only logged, so getNodeAbout is not
                    // called and the pager is not built.
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                progressBar.setVisibility(View.GONE);
                Utils.customSnackBarForServerError(ClinicActivity.this, coordinatorLayout, error, Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() {
                        getComments();
                        progressBar.setVisibility(View.VISIBLE);
                        return null;
                    }
                });
            }
        }, TAG, docModel.id);

    }

    /**
     * Parses one comment and, recursively, its replies, giving each reply a layer one deeper than
     * its parent. A top comment gets 0, its replies 1 and their replies 2. A JSON error stops
     * parsing and returns the fields filled so far.
     */
    private CommentModel parseCommentJSON(int layer, JSONObject comment) {
        CommentModel commentModel = new CommentModel();
        try {
            commentModel.layer = layer;
            layer++;
            commentModel.id = comment.getLong("id");
            commentModel.name = comment.getString("client_name") + " " + comment.getString("client_family");
            // Locale.ENGLISH keeps parsing of the ASCII digits independent of the device locale.
            // Parsing stops after the minutes, so any trailing seconds or zone text in the string
            // is not read.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH);
            try {
                Date date = format.parse(comment.getString("comment_date"));
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                // Calendar.MONTH is zero-based (January is 0); ConvertDate takes 1-based months.
                ConvertDate convertDate = new ConvertDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                // The minute is zero-padded and the hour is not, so 9 hours and 5 minutes render
                // as "9:05".
                String minute = cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE) + "";
                commentModel.date = convertDate.getIranianDate() + " - " + cal.get(Calendar.HOUR_OF_DAY) + ":" + minute;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            commentModel.text = comment.getString("comment_msg");
            JSONArray replies = comment.getJSONArray("replies");
            for (int i = 0; i < replies.length(); i++) {
                JSONObject reply = replies.getJSONObject(i);
                // The replies list is created lazily, so a comment without replies keeps a null
                // list rather than an empty one.
                if (commentModel.replies == null) {
                    commentModel.replies = new ArrayList<>();
                }
                commentModel.replies.add(parseCommentJSON(layer, reply));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return commentModel;
    }

    public void showTell() {

        // Fades the phone number label in; hideTell below fades it out the same way.
        tell_text.animate().alpha(1).start();

    }

    public void hideTell() {

        tell_text.animate().alpha(0).start();

    }

}
