/*
 * Shows one drug store's details in tabs: it fetches the store record, builds an images tab and an
 * info tab, then fetches staff and inserts a staff tab before starting the view pager. Data flows
 * through a chain of callbacks: loadDrugStore may call loadComments, which calls loadStaff, and
 * loadStaff calls setupViewPager, so the pager is built only after every request in the chain
 * succeeded. The fragments and titles lists are shared state that each step appends to or inserts
 * into, and they must stay the same length and in the same order because the pager adapter reads
 * both by position. A failed request shows an indefinite snackbar whose retry reruns that same
 * step.
 */
package ir.bravalia.shafadoc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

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

import ir.bravalia.shafadoc.Utils.AppUtils;
import ir.bravalia.shafadoc.Utils.JalaliDate;
import ir.bravalia.shafadoc.models.Comment;
import ir.bravalia.shafadoc.models.Doctor;

public class DrugStoreActivity extends BaseActivity {

    CoordinatorLayout coordinatorLayout;
    View progressBar;
    TabLayout tabLayout;
    FloatingActionButton fabTell;
    /**
     * Pages of the pager, kept index-aligned with titles; rebuilt in loadDrugStore and grown by
     * loadComments and loadStaff.
     */
    List<Fragment> fragments;
    List<String> titles;
    /**
     * Read from the launching intent and default to 0 when absent; nodeId keys the store and staff
     * requests, docId keys the comments request and is passed to the staff and comments fragments.
     */
    long nodeId, docId;
    /**
     * filterText starts empty, and while it is empty loadDrugStore skips the comments request.
     */
    String nodeName = "", filterText = "";

    TextView tellText;

    @Override
    String getScreenName() {
        return "DrugStoreActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_store);
        coordinatorLayout = findViewById(R.id.coordinatorlayout);
        tabLayout = findViewById(R.id.tab_layout);
        progressBar = findViewById(R.id.progressBar);
        Intent intent = getIntent();
        nodeId = intent.getLongExtra("nodeId", 0);
        // getStringExtra returns null when the extra is missing, so the toolbar title can be null.
        nodeName = intent.getStringExtra("nodeName");
        docId = intent.getLongExtra("docId", 0);
        fabTell = findViewById(R.id.fab_tell);
        tellText = findViewById(R.id.tell_text);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(nodeName);
        setSupportActionBar(toolbar);
        // First request of the chain; the progress bar stays visible until setupViewPager or an
        // error hides it.
        loadDrugStore();
    }

    /**
     * Requests the store record; on success it creates both lists afresh, so a retry after a
     * failure discards pages from the earlier attempt.
     */
    public void loadDrugStore() {
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.getDrugStore(new ResponseCallback<String>() {
            @Override
            public void onError(String message) {
                progressBar.setVisibility(View.GONE);
                AppUtils.showSnackbar(DrugStoreActivity.this, coordinatorLayout,
                        getResources().getString(R.string.network_problem),
                        Snackbar.LENGTH_INDEFINITE, "سعی مجدد",
                        new Callable() {
                            @Override
                            public Object call() {
                                // Retry reruns the whole store request, which recreates both
                                // lists.
                                loadDrugStore();
                                progressBar.setVisibility(View.VISIBLE);
                                return null;
                            }
                        });
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    fragments = new ArrayList<>();
                    titles = new ArrayList<>();
                    // Every entry of images must carry image_url; a missing key throws
                    // JSONException and goes to onError.
                    JSONArray imagesArray = jsonObject.getJSONArray("images");
                    String[] images = new String[imagesArray.length()];
                    for (int i = 0; i < imagesArray.length(); i++) {
                        images[i] = imagesArray.getJSONObject(i).getString("image_url");
                    }
                    // Titles and fragments are added in pairs: images at index 0, then the about
                    // title here, with its info fragment added further down once the description
                    // is built.
                    titles.add("تصاویر");
                    fragments.add(ImagesFragment.newInstance(images));
                    titles.add("درباره");
                    final String tell = jsonObject.getString("tell");
                    tellText.setText(tell);
                    // The listener captures the final tell string; ACTION_DIAL opens the dialer
                    // with the number filled in and does not place the call itself.
                    fabTell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + tell));
                            startActivity(callIntent);
                        }
                    });
                    // The description is HTML with bold labels and br breaks, turned into styled
                    // text by Html.fromHtml below; any missing field throws and sends the whole
                    // response to onError.
                    String clinicDescription = "<b>تاریخ تاسیس: </b> " + jsonObject.getString("foundation") + "<br>";
                    clinicDescription += "<b>آدرس: </b> " + jsonObject.getString("address") + "<br>";
                    clinicDescription += "<b>ساعت کاری: </b> " + jsonObject.getString("worktime") + "<br>";
                    clinicDescription += "<b>تلفن: </b> " + jsonObject.getString("tell");
                    JSONObject centerObj = jsonObject.getJSONObject("location");
                    // Coordinates come from the nested location object and become the map centre
                    // passed to the info fragment.
                    LatLng center = new LatLng(centerObj.getDouble("map_latitude"), centerObj.getDouble("map_longitude"));
                    fragments.add(InfoFragment.newInstance(center, Html.fromHtml(clinicDescription),
                            jsonObject.getString("node_description"), nodeId));
                    // Both branches end in loadStaff, which builds the pager; the comments branch
                    // runs only when filterText is set.
                    if (!filterText.isEmpty()) {
                        loadComments();
                    } else {
                        loadStaff();
                    }
                } catch (JSONException e) {
                    // A malformed response is treated like a network failure, so the user gets the
                    // same retry snackbar.
                    onError(e.getMessage());
                }
            }
        }, getScreenName(), nodeId);
    }

    /**
     * Requests the people working at the store and turns each into a Doctor card with a fixed role
     * label and a text block.
     */
    private void loadStaff() {
        ApiClient.getStaff(new ResponseCallback<String>() {
            @Override
            public void onError(String message) {
                progressBar.setVisibility(View.GONE);
                AppUtils.showSnackbar(DrugStoreActivity.this, coordinatorLayout,
                        getResources().getString(R.string.network_problem),
                        Snackbar.LENGTH_INDEFINITE, "سعی مجدد",
                        new Callable() {
                            @Override
                            public Object call() {
                                // Retry reruns only the staff request; the lists built by
                                // loadDrugStore are kept.
                                loadStaff();
                                progressBar.setVisibility(View.VISIBLE);
                                return null;
                            }
                        });
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject;
                    ArrayList<Doctor> doctors = new ArrayList<>();
                    JSONObject root = new JSONObject(result);
                    // isNull is true both for an absent key and an explicit null, so the manager
                    // and technical staff entries are optional, while employees below is required.
                    if (!root.isNull("manager")) {
                        jsonObject = root.getJSONObject("manager");
                        Doctor doctorItem = new Doctor();
                        doctorItem.role = "مسئول داروخانه";
                        // info is an optional title prefix when type is doc, then name and family,
                        // a line break and the description, e.g. type doc, name A, family B,
                        // description C gives the prefix and A B on one line and C on the next.
                        doctorItem.info = (jsonObject.getString("type").equals("doc") ? "دکتر " : "") +
                                jsonObject.getString("name") + " " + jsonObject.getString("family") + "\n" +
                                jsonObject.getString("description");
                        doctorItem.avatar = jsonObject.getString("avatar");
                        doctors.add(doctorItem);
                    }
                    if (!root.isNull("technical_staffs")) {
                        jsonObject = root.getJSONObject("technical_staffs");
                        Doctor doctorItem = new Doctor();
                        doctorItem.role = "مسئول فنی";
                        doctorItem.info = (jsonObject.getString("type").equals("doc") ? "دکتر " : "") +
                                jsonObject.getString("name") + " " + jsonObject.getString("family") + "\n" +
                                jsonObject.getString("description");
                        doctorItem.avatar = jsonObject.getString("avatar");
                        doctors.add(doctorItem);
                    }
                    // A missing employees array throws JSONException, and the retry snackbar
                    // follows.
                    JSONArray jsonArray = root.getJSONArray("employees");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        Doctor doctorItem = new Doctor();
                        doctorItem.role = "مسئول فنی";
                        doctorItem.info = (jsonObject.getString("type").equals("doc") ? "دکتر " : "") +
                                jsonObject.getString("name") + " " + jsonObject.getString("family") + "\n" +
                                jsonObject.getString("description");
                        doctorItem.avatar = jsonObject.getString("avatar");
                        doctors.add(doctorItem);
                    }
                    // Inserting at index 1 keeps images first and pushes later tabs right, so
                    // [images, info] becomes [images, staff, info]; both inserts come after all
                    // parsing, so a parse failure leaves the lists untouched before a retry.
                    titles.add(1, "مسئولان");
                    fragments.add(1, StaffFragment.newInstance(doctors, nodeId, nodeName, 0, docId,
                            false, false, false));
                    // Last link of the chain; only now does the pager get its adapter.
                    setupViewPager();
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError(e.getMessage());
                }
            }
        }, getScreenName(), nodeId);
    }

    /**
     * Builds the pager from the finished lists, hides the progress bar and ties the tabs and the
     * call button to the selected page.
     */
    private void setupViewPager() {
        ViewPager viewPager = findViewById(R.id.viewpager);
        progressBar.setVisibility(View.GONE);
        androidx.fragment.app.m fragmentPagerAdapter = createPagerAdapter();
        viewPager.setAdapter(fragmentPagerAdapter);
        // Keeps every page alive off screen, e.g. 3 pages give a limit of 2, so switching tabs
        // does not recreate fragments.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        tabLayout.setTabTextColors(getResources().getColor(R.color.lightGray), getResources().getColor(R.color.white));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        // Opens on the last page, index 2 when there are 3 pages; the change listener is added
        // after this call, so this initial jump does not run onPageSelected and the call button
        // keeps its layout scale.
        viewPager.setCurrentItem(fragments.size() - 1);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // onPageScrolled reports the leftmost visible page, so the last fragment, cast to
            // InfoFragment, gets a flag that is true only while the last index is that leftmost
            // page.
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                ((InfoFragment) fragments.get(fragments.size() - 1)).isLastPageSelected
                        = i == fragments.size() - 1;
            }

            @Override
            public void onPageSelected(int position) {
                // The call button is only shown on the last page
                if (position == fragments.size() - 1) {
                    // Scaling to 1 or 0 animates the button in or out, and clickability is toggled
                    // with it so the hidden button cannot be tapped.
                    fabTell.animate().scaleX(1).scaleY(1).start();
                    fabTell.setClickable(true);
                }
                else {
                    fabTell.animate().scaleX(0).scaleY(0).start();
                    fabTell.setClickable(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // More than four tabs switch to scrollable mode instead of squeezing the titles into fixed
        // widths.
        if (fragments.size() > 4)
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    /**
     * Requests comments for docId rather than nodeId, adds a comments tab at the end, then
     * continues the chain with loadStaff.
     */
    private void loadComments() {
        ApiClient.getComments(new ResponseCallback<String>() {
            @Override
            public void onError(String message) {
                progressBar.setVisibility(View.GONE);
                AppUtils.showSnackbar(DrugStoreActivity.this, coordinatorLayout,
                        getResources().getString(R.string.network_problem),
                        Snackbar.LENGTH_INDEFINITE, "سعی مجدد",
                        new Callable() {
                            @Override
                            public Object call() {
                                // Retry reruns only the comments request.
                                loadComments();
                                progressBar.setVisibility(View.VISIBLE);
                                return null;
                            }
                        });
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONArray jsonArray = new JSONObject(result).getJSONArray("Comments");
                    ArrayList<Comment> comments = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject temp = jsonArray.getJSONObject(i);
                        // Top-level comments start at level 0; parseComment nests their replies
                        // beneath them.
                        comments.add(parseComment(0, temp));
                    }
                    titles.add("نظرات");
                    fragments.add(CommentsFragment.newInstance(comments, docId));
                    loadStaff();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, getScreenName(), docId);
    }

    /**
     * Recursively turns one comment object and its replies into a Comment tree, each reply one
     * level deeper than its parent, e.g. a comment at level 0 has replies at 1 and their replies
     * at 2.
     */
    private Comment parseComment(int level, JSONObject jsonObject) {
        Comment comment = new Comment();
        try {
            comment.level = level;
            // Incremented after being stored, so only the children receive the deeper level.
            level++;
            comment.id = jsonObject.getLong("id");
            comment.name = jsonObject.getString("client_name") + " " + jsonObject.getString("client_family");
            // Locale.ENGLISH keeps parsing independent of the device locale; the timestamp must
            // begin with the yyyy-MM-ddTHH:mm shape, and parse ignores any trailing text such as
            // seconds.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH);
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(fmt.parse(jsonObject.getString("comment_date")));
                // The Gregorian year, the zero-based Calendar month and the day are handed to
                // JalaliDate for the displayed date.
                JalaliDate jalaliDate = new JalaliDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                // Minutes are zero-padded and hours are not, so 09:05 is shown as 9:05 after the
                // Jalali date and a dash.
                comment.date = jalaliDate.format() + " - " + cal.get(Calendar.HOUR_OF_DAY) + ":" +
                        (cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE));
            } catch (ParseException e) {
                // An unparsable date is logged and leaves date unset, while the rest of the
                // comment is still read.
                e.printStackTrace();
            }
            comment.message = jsonObject.getString("comment_msg");
            JSONArray jsonArray = jsonObject.getJSONArray("replies");
            for (int j = 0; j < jsonArray.length(); j++) {
                JSONObject object = jsonArray.getJSONObject(j);
                // replies stays null for a comment without replies and is created on the first
                // one.
                if (comment.replies == null)
                    comment.replies = new ArrayList<>();
                comment.replies.add(parseComment(level, object));
            }
        } catch (JSONException e) {
            // A missing field stops parsing of this comment, and the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return comment;
    }

    /**
     * Adapter that reads count, titles and pages live from the shared lists, so both lists must
     * hold the same number of entries.
     */
    private androidx.fragment.app.m createPagerAdapter() {
        return new androidx.fragment.app.m(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        };
    }

    public void hideTellText() {
        // Fades the phone label by alpha only; the view keeps its visibility and its layout space.
        tellText.animate().alpha(0).start();
    }

    public void showTellText() {
        tellText.animate().alpha(1).start();
    }

    @Override
    public void onBackPressed() {
        // An open search view takes the back press first; only when it is closed does the activity
        // go back.
        MaterialSearchView searchView = findViewById(R.id.search_view);
        if (searchView.isSearchOpen())
            searchView.closeSearch();
        else
            super.onBackPressed();
    }
}
