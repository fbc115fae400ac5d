/*
 * Shows two tabs of saved items by chaining two network calls. onCreate binds the views and calls
 * loadBookmarks, whose success handler parses each JSON entry into a Doctor with its clinic nodes
 * in the doctors list and only then calls loadAlarms. loadAlarms fills the bookmarks list with one
 * Doctor and one ClinicNode per entry, then calls setupViewPager. Both lists are activity fields
 * shared by the callbacks and the pager, so the pager is built only after both responses have
 * parsed. A network or parse failure hides the progress bar and passes LENGTH_INDEFINITE and a
 * retry callable for the failed step to AppUtils.showSnackbar.
 */
package ir.bravalia.shafadoc;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.m;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.bravalia.shafadoc.Utils.AppUtils;
import ir.bravalia.shafadoc.model.ClinicNode;
import ir.bravalia.shafadoc.model.Doctor;
import ir.bravalia.shafadoc.model.Node;

public class BookmarksActivity extends AppCompatActivity {
    ViewPager viewPager;
    TabLayout tabLayout;
    /**
     * Bookmarked doctors parsed in loadBookmarks, each with all its nodes; shown by
     * doctorsFragment.
     */
    ArrayList<Doctor> doctors = new ArrayList<>();
    /**
     * Despite the name, holds the entries parsed in loadAlarms; shown by bookmarksFragment on the
     * first tab.
     */
    ArrayList<Doctor> bookmarks = new ArrayList<>();

    ir.bravalia.shafadoc.DoctorsFragment doctorsFragment;
    ir.bravalia.shafadoc.BookmarksFragment bookmarksFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("علاقمندی‌ها");
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        viewPager = findViewById(R.id.viewPager);

        tabLayout = findViewById(R.id.tabLayout);

        loadBookmarks();
    }


    /**
     * Declared after onCreate but assigned there before loadBookmarks runs, so every snackbar call
     * has its anchor.
     */
    CoordinatorLayout coordinatorLayout;

    /**
     * Shows the progress bar and requests bookmarks tagged "BookmarksActivity"; the retry action
     * calls this method again. A successful parse appends to doctors, so the list is cleared on a
     * JSONException and a retry starts from an empty list.
     */
    void loadBookmarks() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        ApiClient.getBookmarks(new ResponseCallback<String>() {
            @Override
            public void onFailure(String s) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                AppUtils.showSnackbar(getApplicationContext(), coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() {
                        loadBookmarks();
                        return null;
                    }
                });
            }

            @Override
            public void onSuccess(String s) {
                Log.d("getBookmarks", s);
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Doctor doctor = new Doctor();

                        // The degree field holds JSON inside a string. It is skipped when that
                        // string is exactly two quote characters or the field is null, and
                        // doctor.degree stays unset when the nested name equals the string
                        // compared below.
                        if (!object.getString("degree").equals("\"\"") && !object.isNull("degree")) {

                            JSONObject degreeObject = new JSONObject(object.getString("degree"));

                            if (!degreeObject.getString("name").equals("ندارد")){
                                doctor.degree = degreeObject.getString("name");
                            }
                        }

                        String title = "";

                        // Only "doc", "dentist" and "general-practitioner" get the title prefix,
                        // and all but "doc" copy doc_type_caption. Any other type leaves title
                        // empty, so name becomes only doc_name and doc_family.
                        switch (object.getString("doc_type_name")) {
                            case "doc":
                                title = "دکتر";
                                break;
                            case "dentist":
                            case "general-practitioner":
                                title = "دکتر";
                                doctor.docTypeCaption = object.getString("doc_type_caption");
                                break;
                            default:
                                doctor.docTypeCaption = object.getString("doc_type_caption");
                                title = "";
                                break;
                        }
                        doctor.education = object.getString("education");

                        JSONArray specialties = object.getJSONArray("sp");

                        // Joins the sp_name values with ", " and then drops the last two
                        // characters. Names A and B give "A, B, " and then "A, B". An empty sp
                        // array leaves dsp empty.
                        StringBuilder specialty = new StringBuilder();

                        for (int j = 0; j < specialties.length(); j++) {
                            specialty.append(specialties.getJSONObject(j).getString("sp_name"));
                            specialty.append(", ");
                        }

                        String dsp = "";

                        if (!specialty.toString().isEmpty()) {
                            dsp = specialty.substring(0, specialty.length() - 2);
                        }

                        // Literal double quotes are stripped from certification, fellowship and
                        // proficiency before they are rendered with Html.fromHtml.
                        String certification = object.getString("board_certifaction").replaceAll("\"", "");

                        String name = title.isEmpty() ? "" : title + " ";
                        name += object.getString("doc_name") + " " + object.getString("doc_family");

                        String fellowship = object.getString("fellowship").replaceAll("\"", "");

                        String profiency = object.getString("profiency").replaceAll("\"", "");

                        doctor.specialties = Html.fromHtml(dsp);
                        doctor.certification = Html.fromHtml(certification);
                        doctor.fellowship = Html.fromHtml(fellowship);
                        doctor.proficiency = Html.fromHtml(profiency);
                        doctor.name = Html.fromHtml(name);
                        doctor.id = object.getLong("id");
                        doctor.avatar = object.getString("doc_avatar");
                        doctor.nodes = new ArrayList<>();

                        JSONArray nodesArray = object.getJSONArray("nodes");

                        for (int j = 0; j < nodesArray.length(); j++) {
                            doctor.nodes.add(parseNode(nodesArray.getJSONObject(j)));
                        }

                        // Every doctor from this response gets the same fixed type value.
                        doctor.type = 6;

                        doctors.add(doctor);

                    }

                    // Alarms load only after the whole array has parsed. On a JSONException the
                    // partial list is cleared and a retry is offered instead of calling loadAlarms.
                    loadAlarms();
                } catch (JSONException e) {
                    e.printStackTrace();
                    doctors.clear();
                    onFailure(e.getMessage());
                }
            }
        }, "BookmarksActivity");
    }

    /**
     * Runs only after the bookmarks response has fully parsed. Its retry re-requests alarms alone
     * and keeps the doctors list already filled; a JSONException clears only bookmarks.
     */
    void loadAlarms() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        ApiClient.getAlarms(new ResponseCallback<String>() {
            @Override
            public void onFailure(String s) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                AppUtils.showSnackbar(getApplicationContext(), coordinatorLayout, getResources().getString(R.string.network_problem), Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
                    @Override
                    public Object call() {
                        loadAlarms();
                        return null;
                    }
                });
            }

            @Override
            public void onSuccess(String s) {
                Log.d("getAlarms", s);
                try {
                    JSONArray jsonArray = new JSONArray(s);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // Each entry becomes its own Doctor with exactly one ClinicNode, so a
                        // doctor with several entries appears once per entry. The name is plain
                        // text prefixed by doc_type_caption, not rendered through Html.fromHtml as
                        // in loadBookmarks.
                        Doctor newDoctor = new Doctor();
                        newDoctor.id = object.getLong("doc_id");
                        newDoctor.name = object.getString("doc_type_caption") + " " + object.getString("doc_name") + " " + object.getString("doc_family");
                        newDoctor.avatar = object.getString("doc_avatar");

                        Node clinicNode = new ClinicNode();
                        clinicNode.id = object.getLong("node_id");
                        clinicNode.title = object.getString("type_caption") + " " + object.getString("node_title");

                        ArrayList<Node> nodes = new ArrayList<>();
                        nodes.add(clinicNode);

                        newDoctor.nodes = nodes;
                        bookmarks.add(newDoctor);
                    }
                    setupViewPager();
                } catch (JSONException e) {
                    e.printStackTrace();
                    bookmarks.clear();
                    onFailure(e.getMessage());
                }
            }
        }, "BookmarksActivity");
    }

    /**
     * Builds one ClinicNode from an entry of a bookmarked doctor's nodes array. Every node is
     * marked bookmarked, and a type_name not listed below falls back to type 1.
     */
    ClinicNode parseNode(JSONObject item) throws JSONException {
        ClinicNode node = new ClinicNode();
        node.title = Html.fromHtml(item.getString("type_caption") + " " + item.getString("node_title"));
        node.id = item.getInt("node_id");
        node.cityId = item.getInt("city_id");
        node.bookmarked = true;

        // Numeric node type code for each type name
        switch (item.getString("type_name")) {
            case "CounCenter":
                node.type = 4;
                break;
            case "Infirmary":
                node.type = 7;
                break;
            case "Clinic":
                node.type = 3;
                break;
            case "HospitalClinic":
                node.type = 5;
                break;
            case "Drugstore":
                node.type = 8;
                break;
            case "HCCenter":
                node.type = 9;
                break;
            case "Lab":
                node.type = 2;
                break;
            default:
                node.type = 1;
                break;
        }

        return node;
    }

    /**
     * Called only from loadAlarms after both lists are filled. It hides the progress bar and
     * builds both fragments from those lists.
     */
    void setupViewPager() {
        findViewById(R.id.progressBar).setVisibility(View.GONE);

        doctorsFragment = DoctorsFragment.newInstance(doctors);
        bookmarksFragment = BookmarksFragment.newInstance(bookmarks);

        tabLayout.setupWithViewPager(viewPager);

        // The adapter's s returns bookmarksFragment for position 0 and doctorsFragment for any
        // other position. d returns 2, so only those two pages exist, and f returns the matching
        // tab titles.
        viewPager.setAdapter(new m(A()) {
            @Override
            public Fragment s(int position) {
                if (position == 0) {
                    return bookmarksFragment;
                } else {
                    return doctorsFragment;
                }
            }

            @Override
            public int d() {
                return 2;
            }

            @Override
            public CharSequence f(int position) {
                if (position == 0)
                    return "اطلاع رسانی‌ها";
                else
                    return "علاقمندی‌ها";
            }
        });

        // Opens on position 1, the doctorsFragment page, not on the first tab.
        viewPager.setCurrentItem(1);
    }
}
