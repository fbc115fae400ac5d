/*
 * Shows one clinic node by chaining three requests in a fixed order: the node's doctor, then that
 * doctor's comments, then the node's images, phone and location. Each success callback starts the
 * next request, and the comments request needs the doctor's id. Each step adds a page to the
 * shared fragments list, which ends ordered images, comments, info; only then are the pager, tabs
 * and two floating buttons wired up. Any network error, and a parse error in the doctor step,
 * shows an indefinite snackbar whose action repeats just the failed step.
 */
package ir.bravalia.shafadoc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import ir.bravalia.shafadoc.l.Comment;
import ir.bravalia.shafadoc.l.Doctor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClinicActivity extends BaseActivity {

    /**
     * Node id from the launching intent, 0 when the extra is absent; sent with the doctor and
     * node-info requests.
     */
    long nodeId;
    TextView tellText;
    String nodeName;
    /**
     * Pager pages, filled across the load chain. Comments go in first at index 0, images are then
     * inserted at index 0 (pushing comments to 1), and info is appended at 2. setupViews and the
     * page listener cast by these fixed indices.
     */
    List<Fragment> fragments;
    /**
     * Filled by loadDoctor; its id keys the comments request and the whole object is passed to the
     * info page.
     */
    Doctor doctor;
    /**
     * Phone number read from node info, shown in tellText and used by the dial button.
     */
    String tell;
    CoordinatorLayout coordinatorLayout;
    View progressBar;
    FloatingActionButton fabTell;
    FloatingActionButton fab;

    @Override
    String getLogTag() {
        return "ClinicActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic);

        nodeId = getIntent().getLongExtra("nodeId", 0L);
        nodeName = getIntent().getStringExtra("nodeName");
        fabTell = findViewById(R.id.fab_tell);
        tellText = findViewById(R.id.tell_text);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(nodeName);
        setSupportActionBar(toolbar);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        coordinatorLayout = findViewById(R.id.coordinator);
        progressBar = findViewById(R.id.progressBar);

        fragments = new ArrayList<>();

        fabTell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in, so it places no
                    // call itself; if starting it throws, for example when no app handles it, a
                    // toast is shown instead.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + tell));
                    startActivity(callIntent);
                }catch (Exception e){
                    ir.bravalia.shafadoc.Utils.AppUtils.showToast(ClinicActivity.this, coordinatorLayout, getResources().getString(R.string.telephone_not_available), Toast.LENGTH_SHORT);
                }
            }
        });
        // Starts the doctor, comments, node-info chain; setupViews runs at its end.
        loadDoctor();
    }

    private void loadDoctor() {
        ApiClient.getDocsOfNode(new ResponseCallback<String>() {
            @Override
            public void onError(String error) {
                // Hides the spinner, then offers a retry that re-runs only this step and shows the
                // spinner again.
                progressBar.setVisibility(View.GONE);

                ir.bravalia.shafadoc.Utils.AppUtils.showSnackbarWithAction(ClinicActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem),
                        Snackbar.LENGTH_INDEFINITE,
                        "سعی مجدد", new Callable() {
                            @Override
                            public Object call() {
                                loadDoctor();
                                progressBar.setVisibility(View.VISIBLE);
                                return null;
                            }
                        });
            }

            @Override
            public void onSuccess(String response) {
                Log.d("getDocsOfNode", response);
                JSONObject jObjDoc;

                try {
                    JSONArray jArrDocs = new JSONArray(response);
                    // Only the first doctor of the node is used. An empty array throws here and
                    // goes to onError, so it is retried like a network failure.
                    jObjDoc = jArrDocs.getJSONObject(0);

                    JSONObject jObjInfo = jObjDoc.getJSONObject("doc");

                    doctor = new Doctor();
                    doctor.id = jObjInfo.getLong("id");
                    String prefix;
                    // Only unknown doctor types lose the title prefix; the plain "doc" type has no caption
                    switch (jObjInfo.getString("doc_type_name")) {
                        case "doc":
                            prefix = "دکتر";
                            break;
                        case "dentist":
                        case "general-practitioner":
                            prefix = "دکتر";
                            doctor.docTypeCaption = jObjInfo.getString("doc_type_caption");
                            break;
                        default:
                            prefix = "";
                            doctor.docTypeCaption = jObjInfo.getString("doc_type_caption");
                            break;
                    }
                    // With a prefix the name becomes prefix, space, first name, space, family;
                    // with the empty default prefix the leading space is dropped. The result is
                    // parsed as HTML.
                    doctor.name = Html.fromHtml((prefix.isEmpty() ? "" : prefix + " ") + jObjInfo.getString("doc_name") + " " + jObjInfo.getString("doc_family"));
                    doctor.avatar = jObjInfo.getString("doc_avatar");

                    // Only the first specialty is kept; an empty array gives an empty specialty.
                    JSONArray jObjSp = jObjDoc.getJSONArray("sp");
                    String sp = "";
                    if (jObjSp.length() != 0) {
                        sp += jObjSp.getJSONObject(0).getString("sp_name");
                    }
                    doctor.specialty = Html.fromHtml(sp);

                    doctor.likeCount = jObjDoc.getInt("like");
                    JSONObject jobjMeta = jObjDoc.getJSONObject("meta");

                    // Meta keys are optional, and absent ones leave the matching doctor fields
                    // unset. Double quotes are stripped from the text before HTML parsing.
                    if (jobjMeta.has("profiency")) {
                        doctor.proficiency = Html.fromHtml(jobjMeta.getString("profiency").replace("\"", ""));
                    }
                    if (jobjMeta.has("degree")) {
                        String degree = jobjMeta.getString("degree");
                        // The degree value is itself JSON text. A value of exactly two double
                        // quotes is skipped; otherwise it is parsed as an object and its name is
                        // stored unless it equals the literal compared below.
                        if (!degree.equals("\"\"")) {
                            JSONObject jObjDegree = new JSONObject(degree);
                            if (!jObjDegree.getString("name").equals("ندارد"))
                                doctor.degree = jObjDegree.getString("name");
                        }
                    }
                    if (jobjMeta.has("fellowship")) {
                        doctor.fellowship = Html.fromHtml(jobjMeta.getString("fellowship").replaceAll("\"" , ""));
                    }
                    if (jobjMeta.has("board_certifaction")) {
                        doctor.boardCertification = Html.fromHtml(jobjMeta.getString("board_certifaction").replaceAll("\"" , ""));
                    }
                    doctor.reserveStatus = jObjDoc.getInt("reserveStatus");
                    // Chained only after parsing, so the comments request has doctor.id.
                    loadComments();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse failures reuse the error path, giving the user the same retry
                    // snackbar.
                    onError(e.getMessage());
                }
            }
        }, getLogTag(), nodeId);
    }

    private void loadComments() {
        ApiClient.getComments(new ResponseCallback<String>() {
            @Override
            public void onError(String error) {
                // A retry here repeats only the comments request; the already parsed doctor is
                // kept.
                progressBar.setVisibility(View.GONE);
                ir.bravalia.shafadoc.Utils.AppUtils.showSnackbarWithAction(ClinicActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem),
                        Snackbar.LENGTH_INDEFINITE,
                        "سعی مجدد", new Callable() {
                            @Override
                            public Object call() {
                                loadComments();
                                progressBar.setVisibility(View.VISIBLE);
                                return null;
                            }
                        });
            }

            @Override
            public void onSuccess(String response) {
                Log.d("getComments", response);
                JSONObject jObjGetComments;

                try {
                    jObjGetComments = new JSONObject(response);
                    JSONArray jArrComments = jObjGetComments.getJSONArray("Comments");
                    ArrayList<Comment> comments = new ArrayList<>();
                    for (int i = 0; i < jArrComments.length(); i++) {
                        JSONObject jObjComment = jArrComments.getJSONObject(i);
                        // Top-level comments start at level 0; parseComment recurses into each
                        // one's replies.
                        comments.add(parseComment(0, jObjComment));
                    }
                    // Added to the still-empty list at index 0; it moves to index 1 when the
                    // images page is inserted.
                    fragments.add(CommentsFragment.newInstance(comments, doctor.id));

                    loadNodeInfo();
                } catch (JSONException e) {
                    // Unlike loadDoctor, onError is not called here, so no retry is offered.
                    e.printStackTrace();
                }
            }
        }, getLogTag(), doctor.id);
    }

    /**
     * Builds one comment and, depth-first, all its replies. A JSON error partway returns the
     * comment with only the fields read so far. A bad date leaves date unset, but the message and
     * replies are still read.
     */
    private Comment parseComment(int level, JSONObject jObjComment) {
        Comment comment = new Comment();
        try {
            // replies are parsed one nesting level deeper
            comment.level = level++;

            comment.id = jObjComment.getLong("id");
            comment.name = jObjComment.getString("client_name") + " " + jObjComment.getString("client_family");

            // parse reads from the start of the string and ignores any text after the minutes. For
            // example, 2020-03-05T09:07 gives hour 9 and minute 7, shown as the Jalali date
            // followed by " - 9:07". Minutes below 10 get a leading zero; hours do not.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH);
            try {
                Date date = format.parse(jObjComment.getString("comment_date"));
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar.MONTH is zero-based and is passed on unchanged.
                ir.bravalia.shafadoc.Utils.JalaliDate jalaliDate = new ir.bravalia.shafadoc.Utils.JalaliDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                comment.date = jalaliDate.format() + " - " + cal.get(Calendar.HOUR_OF_DAY) + ":" + (cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : cal.get(Calendar.MINUTE));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            comment.message = jObjComment.getString("comment_msg");
            JSONArray jArrReplies = jObjComment.getJSONArray("replies");
            for (int j = 0; j < jArrReplies.length(); j++) {
                JSONObject jObjReply = jArrReplies.getJSONObject(j);
                // replies stays null for a comment whose replies array is empty.
                if (comment.replies == null) {
                    comment.replies = new ArrayList<>();
                }
                comment.replies.add(parseComment(level, jObjReply));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comment;
    }

    /**
     * The returned object reports fragments.size() and fragments.get(i) live from the list. It
     * maps positions 0, 1 and any other to three fixed titles, in the images, comments, info
     * order.
     */
    private androidx.fragment.app.m createPagerAdapter() {
        return new androidx.fragment.app.m(getSupportFragmentManager()) {
            @Override
            public int d() {
                return fragments.size();
            }

            @Override
            public Fragment s(int i) {
                return fragments.get(i);
            }

            @Override
            public CharSequence f(int position) {
                switch (position) {
                    case 0:
                        return "تصاویر";
                    case 1:
                        return "نظرات";
                    default:
                        return "درباره";
                }
            }
        };
    }

    /**
     * Runs once all three pages exist. The comment button starts unclickable and the dial button
     * is shown, matching the page-2 state set by the change listener, because the pager opens on
     * page 2.
     */
    private void setupViews() {
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 1 is the comments page given the insertion order; 0L is passed when
                // opening a new comment.
                if(fragments != null && doctor != null) ((CommentsFragment) fragments.get(1)).openNewComment(0L);
            }
        });
        fab.setClickable(false);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(createPagerAdapter());
        // With three pages, a limit of 3 keeps every page attached while switching tabs.
        viewPager.setOffscreenPageLimit(3);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.I(getResources().getColor(R.color.lightGray), getResources().getColor(R.color.white));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        viewPager.setCurrentItem(2);
        viewPager.c(new ViewPager.j() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
                // The map on the info page is enabled only while position is 2; positions 0 and 1
                // disable it.
                switch (position) {
                    case 0:
                        ((InfoFragment) fragments.get(2)).mapEnabled = false;
                        break;
                    case 1:
                        ((InfoFragment) fragments.get(2)).mapEnabled = false;
                        break;
                    case 2:
                        ((InfoFragment) fragments.get(2)).mapEnabled = true;
                        break;
                }
            }

            @Override
            public void b(int position) {

            }

            @Override
            public void c(int position) {
                // Page 2 shows the dial button, page 1 the new-comment button, and page 0 neither.
                // Scale animates the showing and hiding, and setClickable keeps a hidden button
                // from taking taps.
                if (position == 2) {
                    fabTell.animate().scaleY(1).scaleX(1).start();
                    fab.animate().scaleY(0).scaleX(0).start();
                    fabTell.setClickable(true);
                    fab.setClickable(false);
                } else if (position == 1) {
                    fabTell.animate().scaleY(0).scaleX(0).start();
                    fab.animate().scaleY(1).scaleX(1).start();
                    fabTell.setClickable(false);
                    fab.setClickable(true);
                } else {
                    fabTell.animate().scaleY(0).scaleX(0).start();
                    fab.animate().scaleY(0).scaleX(0).start();
                    fabTell.setClickable(false);
                    fab.setClickable(false);
                }
            }
        });

        fabTell.animate().scaleX(1).scaleY(1).start();
    }

    /**
     * Last step of the chain. The images page is inserted at index 0 and the info page appended,
     * giving three pages before setupViews.
     */
    public void loadNodeInfo() {
        ApiClient.getNodeInfo(new ResponseCallback<String>() {
            @Override
            public void onError(String error) {
                progressBar.setVisibility(View.GONE);
                ir.bravalia.shafadoc.Utils.AppUtils.showSnackbarWithAction(ClinicActivity.this, coordinatorLayout, getResources().getString(R.string.network_problem),
                        Snackbar.LENGTH_INDEFINITE,
                        "سعی مجدد", new Callable() {
                            @Override
                            public Object call() {
                                loadNodeInfo();
                                progressBar.setVisibility(View.VISIBLE);
                                return null;
                            }
                        });
            }

            @Override
            public void onSuccess(String response) {
                Log.d("getNodeInfo", response);
                JSONObject jObjNodeInfo;

                try {
                    jObjNodeInfo = new JSONObject(response);

                    JSONArray jArrImages = jObjNodeInfo.getJSONArray("images");
                    String[] images = new String[jArrImages.length()];
                    // Each image entry contributes its image_url, in array order; an empty array
                    // gives an empty images page.
                    for (int i = 0; i < jArrImages.length(); i++) images[i] = jArrImages.getJSONObject(i).getString("image_url");

                    ImagesFragment i = ImagesFragment.newInstance(images);
                    fragments.add(0, i);

                    tell = jObjNodeInfo.getString("tell");
                    tellText.setText(tell);

                    JSONObject jObjLocation = jObjNodeInfo.getJSONObject("location");
                    // Both coordinates must be present as numbers, or the parse fails and the
                    // chain stops here.
                    LatLng latlng = new LatLng(jObjLocation.getDouble("map_latitude"), jObjLocation.getDouble("map_longitude"));

                    // Receives the doctor parsed in the first step together with node fields, and
                    // nodeId and nodeName from the intent.
                    fragments.add(InfoFragment.newInstance(
                            doctor,
                            latlng,
                            jObjNodeInfo.getString("node_description"),
                            jObjNodeInfo.getString("address"),
                            jObjNodeInfo.getString("worktime"),
                            nodeId, nodeName, jObjNodeInfo.getBoolean("resTimeAlarmStatus")
                    ));

                    // Views are built only after all three fragments exist. A parse failure in the
                    // comments or node info step leaves the progress bar showing.
                    setupViews();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } , getLogTag() , nodeId);
    }

    /**
     * Fades tellText out by alpha only, so it keeps its layout space; showTellText fades it back
     * in.
     */
    public void hideTellText() {
        tellText.animate().alpha(0).start();
    }

    public void showTellText() {
        tellText.animate().alpha(1).start();
    }
}
