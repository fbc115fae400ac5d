/*
 * Shows a drug store's profile as swipeable tabs built by a chain of network calls. onCreate reads
 * the ids from the intent and calls getNodeInfo, which recreates the shared fragments and
 * fragmentsTitles lists, adds the gallery and about tabs and wires the dial button. It then goes
 * either to getCommentsOfDoc, which appends a comments tab, or straight to getDoctors, which
 * inserts the staff tab at index 1 and only then calls prepareViewPager. The adapter reads the two
 * parallel lists live, so every add must touch both at the same index before the pager is built.
 * Each failed step offers an indefinite snackbar whose action repeats that step.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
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
import ir.bravalia.shafadoc.UI.MaterialSearchView;
import ir.bravalia.shafadoc.Utils.ConvertDate;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.fragments.CommentFragment;
import ir.bravalia.shafadoc.fragments.DrugStoreAboutFragment;
import ir.bravalia.shafadoc.fragments.NodeDocsFragment;
import ir.bravalia.shafadoc.fragments.NodeImageGalleryFragment;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrugStoreActivity extends BaseActivity {

    private static final String TAG = "DrugStoreActivity";

    CoordinatorLayout coordinatorLayout;

    /**
     * Parallel lists: fragment i is shown under title i. Both are replaced in getNodeInfo, so they
     * are null until the first node info response arrives.
     */
    List<Fragment> fragments;
    List<String> fragmentsTitles;

    TabLayout tabLayout;
    TextView tell_text;
    FloatingActionButton fab_tell;

    View progressBar;
    /**
     * Both ids default to 0 when the intent lacks them. nodeId keys the node info and staff
     * requests; docId keys the comments request and is passed to the staff and comments fragments.
     */
    long nodeId;
    long docId;
    /**
     * Replaced in onCreate by getStringExtra, which yields null when the extra is absent, so the
     * toolbar title can end up null.
     */
    String nodeName = "";
    String docName = "";
    boolean docMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_store);
        // A back press first closes an open search view and stops there; only when the search view
        // is closed does the press go on to the default handling.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MaterialSearchView searchView = findViewById(R.id.search_view);
                if (searchView.isSearchOpen()) {
                    searchView.closeSearch();
                    return;
                }
                // The callback disables itself before re-dispatching; otherwise the dispatcher
                // would call this same callback again instead of the default handler. It is
                // re-enabled so the search check applies to the next press.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
        Utils.applyBottomSystemBarInset(this);
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        tabLayout = findViewById(R.id.tab_layout);
        progressBar = findViewById(R.id.progressBar);
        Intent getData = getIntent();
        nodeId = getData.getLongExtra("nodeId", 0);
        nodeName = getData.getStringExtra("nodeName");
        docId = getData.getLongExtra("docId", 0);
        docMode = true;
        fab_tell = findViewById(R.id.fab_tell);
        tell_text = findViewById(R.id.tell_text);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(nodeName);
        setSupportActionBar(toolbar);
        // Starts the network chain. The progress bar stays visible until prepareViewPager or an
        // error handler hides it.
        getNodeInfo();
    }


    @Override
    String getTAG() {
        return TAG;
    }

    /**
     * Runs once per successful chain, after the last tab is added to both lists.
     */
    private void prepareViewPager() {
        ViewPager viewPager = findViewById(R.id.viewpager);

        progressBar.setVisibility(View.GONE);
        viewPager.setAdapter(pagerAdapter());
        // Keeps every page but the current one alive, so no tab is rebuilt while swiping. With
        // three tabs the limit is 2.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        tabLayout.setTabTextColors(getResources().getColor(R.color.lightGray), getResources().getColor(R.color.white));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        // Opens on the last page. For gallery, staff, about that is index 2, the about tab.
        viewPager.setCurrentItem(fragments.size() - 1);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Sets onScreen on the last fragment on every scroll step, true only while the scroll
            // position equals the last index.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ((DrugStoreAboutFragment) fragments.get(fragments.size() - 1)).onScreen = position == fragments.size() - 1;
            }

            @Override
            public void onPageSelected(int position) {
                // The call button grows to full size and takes taps only on the last page.
                // Elsewhere it shrinks to zero and is made unclickable, so the invisible button
                // cannot be tapped.
                if (position == fragments.size() - 1) {
                    fab_tell.animate().scaleX(1).scaleY(1).start();
                    fab_tell.setClickable(true);
                } else {
                    fab_tell.animate().scaleX(0).scaleY(0).start();
                    fab_tell.setClickable(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Fixed tabs share the width. Five or more tabs switch to scrolling so their titles are
        // not squeezed.
        if (fragments.size() > 4)
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    /**
     * Loads the staff list, inserts it as the second tab, then builds the pager. If the JSON fails
     * to parse, the error is printed and a retry is offered as for a server error.
     */
    private void getDoctors() {

        Trans.getDrugStoreEmployees(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    ArrayList<DocModel> docModelArrayList = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(result);
                    // isNull is true both for a missing key and for a JSON null, so the manager
                    // entry and the technical staff entry below are optional.
                    if (!jsonObject.isNull("manager")) {
                        JSONObject object = jsonObject.getJSONObject("manager");
                        DocModel docModel = new DocModel();
                        docModel.name = "مسئول داروخانه";
                        // doc_type carries the whole display text: a title prefix only when type
                        // is "doc", then name, a space, family, a newline and the description.
                        docModel.doc_type = (object.getString("type").equals("doc") ? "دکتر " : "")
                                + object.getString("name")
                                + " " + object.getString("family") + "\n"
                                + object.getString("description");
                        docModel.avatar = object.getString("avatar");
                        docModelArrayList.add(docModel);
                    }
                    if (!jsonObject.isNull("technical_staffs")) {
                        JSONObject object = jsonObject.getJSONObject("technical_staffs");
                        DocModel docModel = new DocModel();
                        docModel.name = "مسئول فنی";
                        docModel.doc_type = (object.getString("type").equals("doc") ? "دکتر " : "")
                                + object.getString("name")
                                + " " + object.getString("family") + "\n"
                                + object.getString("description");
                        docModel.avatar = object.getString("avatar");
                        docModelArrayList.add(docModel);
                    }
                    // Unlike the two entries above, employees is required. getJSONArray throws
                    // when it is absent, and the catch turns that into the retry snackbar.
                    JSONArray jsonArray = jsonObject.getJSONArray("employees");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        DocModel docModel = new DocModel();
                        docModel.name = "مسئول فنی";
                        docModel.doc_type = (object.getString("type").equals("doc") ? "دکتر " : "")
                                + object.getString("name")
                                + " " + object.getString("family") + "\n"
                                + object.getString("description");
                        docModel.avatar = object.getString("avatar");
                        docModelArrayList.add(docModel);
                    }
                    // Inserted at index 1 in both lists so titles stay aligned. For example,
                    // [gallery, about] becomes [gallery, staff, about].
                    fragmentsTitles.add(1, "مسئولان");
                    fragments.add(1, NodeDocsFragment.newInstance(docModelArrayList, nodeId, nodeName, 0, docId, false, false, false));
                    prepareViewPager();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The raw response body is passed on as the message text for the snackbar.
                    onErrorResponse(result);
                }
            }

            @Override
            public void onErrorResponse(final String result) {
                progressBar.setVisibility(View.GONE);
                // The retry action reissues the staff request and shows the progress bar again
                // while it runs.
                Utils.customSnackBarForServerError(DrugStoreActivity.this, coordinatorLayout, result, Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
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
     * Builds the gallery and about tabs, then chains to comments or staff. A JSONException here is
     * handled like a server error, offering a retry.
     */
    public void getNodeInfo() {
        progressBar.setVisibility(View.VISIBLE);
        Trans.getNodeInfo(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Fresh lists on each call, so a retry after a failure does not add the
                    // gallery and about tabs twice.
                    fragments = new ArrayList<>();
                    fragmentsTitles = new ArrayList<>();

                    JSONArray jsonArray = jsonObject.getJSONArray("images");
                    // Image URLs keep the order of the images array, e.g. three entries give
                    // urls[0..2].
                    String[] urls = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        urls[i] = jsonArray.getJSONObject(i).getString("image_url");
                    }
                    fragmentsTitles.add("تصاویر");
                    fragments.add(NodeImageGalleryFragment.newInstance(urls));

                    fragmentsTitles.add("درباره");
                    // Held in a final local so the click listener can use it. ACTION_DIAL with a
                    // tel: URI opens the dialer with the number filled in but does not place the
                    // call.
                    final String tell = jsonObject.getString("tell");
                    tell_text.setText(tell);
                    fab_tell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + tell));
                            startActivity(intent);
                        }
                    });

                    // An HTML summary with bold labels. Html.fromHtml turns it into styled text
                    // before it is handed to the about fragment.
                    String NodeDesc = "<b>تاریخ تاسیس: </b> " + jsonObject.getString("foundation") + "<br>"
                            + "<b>تلفن: </b> " + jsonObject.getString("tell") + "<br>"
                            + "<b>ساعت کاری: </b> " + jsonObject.getString("worktime") + "<br>"
                            + "<b>آدرس: </b> " + jsonObject.getString("address") + "<br>";

                    // A missing location object or coordinate throws here, and the catch shows the
                    // retry snackbar.
                    JSONObject locObject = jsonObject.getJSONObject("location");
                    LatLng loc = new LatLng(locObject.getDouble("map_latitude"), locObject.getDouble("map_longitude"));
                    fragments.add(DrugStoreAboutFragment.newInstance(loc, Html.fromHtml(NodeDesc), jsonObject.getString("node_description"), nodeId));

                    // A non-empty docName loads comments first, and getCommentsOfDoc then calls
                    // getDoctors. An empty docName goes straight to the staff request.
                    if (!docName.isEmpty())
                        getCommentsOfDoc();
                    else
                        getDoctors();

                } catch (JSONException e) {
                    onErrorResponse(result);
                }
            }

            @Override
            public void onErrorResponse(final String result) {
                progressBar.setVisibility(View.GONE);
                Utils.customSnackBarForServerError(DrugStoreActivity.this, coordinatorLayout, result, Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() {
                        getNodeInfo();
                        progressBar.setVisibility(View.VISIBLE);
                        return null;
                    }
                });
            }
        }, TAG, nodeId);
    }

    /**
     * Fetches the comments for docId and parses each top-level entry at layer 0. It appends the
     * comments tab at the end and then continues to getDoctors, so staff is inserted at index 1
     * ahead of about and comments.
     */
    private void getCommentsOfDoc() {
        Trans.getComments(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray commentsArray = jsonObject.getJSONArray("Comments");

                    ArrayList<CommentModel> comments = new ArrayList<>();
                    for (int i = 0; i < commentsArray.length(); i++) {
                        JSONObject commentObj = commentsArray.getJSONObject(i);
                        comments.add(parseCommentJSON(0, commentObj));
                    }
                    fragmentsTitles.add("نظرات");
                    fragments.add(CommentFragment.newInstance(comments, docId));
                    getDoctors();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(final String result) {
                progressBar.setVisibility(View.GONE);
                Utils.customSnackBarForServerError(DrugStoreActivity.this, coordinatorLayout, result, Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() {
                        getCommentsOfDoc();
                        progressBar.setVisibility(View.VISIBLE);
                        return null;
                    }
                });
            }
        }, TAG, docId);
    }

    /**
     * Recursive: each reply is parsed with layer + 1, so a top-level comment is layer 0, its reply
     * is 1 and a reply to that is 2.
     */
    private CommentModel parseCommentJSON(int layer, JSONObject commentObj) {
        CommentModel comment = new CommentModel();
        try {
            comment.layer = layer;

            comment.id = commentObj.getLong("id");
            comment.name = commentObj.getString("client_name") + " " + commentObj.getString("client_family");
            // Expects minute precision with a literal T. A parse failure only leaves date unset;
            // the text and the replies are still read.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH);
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(sdf.parse(commentObj.getString("comment_date")));
                // Calendar.MONTH is zero-based; ConvertDate takes 1-based months.
                ConvertDate solar = new ConvertDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                // The minute is zero-padded but the hour is not: 9 hours and 5 minutes gives
                // "9:05".
                comment.date = solar.getIranianDate() + " - " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + ((calendar.get(Calendar.MINUTE) < 10) ? ("0" + calendar.get(Calendar.MINUTE)) : calendar.get(Calendar.MINUTE));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            comment.text = commentObj.getString("comment_msg");
            JSONArray replies = commentObj.getJSONArray("replies");
            for (int i = 0; i < replies.length(); i++) {
                JSONObject reply = replies.getJSONObject(i);
                // The replies list is created lazily, so it stays null for a comment with no
                // replies.
                if (comment.replies == null)
                    comment.replies = new ArrayList<>();
                comment.replies.add(parseCommentJSON(layer + 1, reply));
            }
        } catch (JSONException e) {
            // On a missing field, parsing stops and the partly filled model is still returned and
            // added.
            e.printStackTrace();
        }
        return comment;
    }

    /**
     * Fades the phone label in from its current alpha. hideTell fades it to zero in the same way.
     */
    public void showTell() {
        tell_text.animate().alpha(1).start();
    }

    public void hideTell() {
        tell_text.animate().alpha(0).start();
    }

    /**
     * The adapter holds no copies; getCount and getItem read the live lists, and getItem returns
     * the instances already built.
     */
    private FragmentPagerAdapter pagerAdapter() {
        return new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return fragmentsTitles.get(position);
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        };
    }
}
