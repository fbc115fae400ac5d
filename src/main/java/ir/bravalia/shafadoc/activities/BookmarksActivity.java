/*
 * Loads two lists for one screen in strict order: bookmarked doctors first, then reservation-time
 * alarms. Only after both parse does it build a two-tab pager, with alarms at position 0 and
 * bookmarks at position 1. Each Trans callback parses a JSON array into DocModel objects and
 * appends them to the activity's bookmarks and alarms fields, which the fragments receive when the
 * pager is set up. The progress bar is shown at the start of each request and hidden by the pager
 * setup or by an error path. An error path shows an indefinite snackbar whose retry repeats only
 * the step that failed.
 */
package ir.bravalia.shafadoc.activities;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import ir.bravalia.shafadoc.Models.DocModel;
import ir.bravalia.shafadoc.Models.NodeModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.fragments.AlarmsFragment;
import ir.bravalia.shafadoc.fragments.BookmarksFragment;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksActivity extends AppCompatActivity {

    private static final String TAG = "BookmarksActivity";
    CoordinatorLayout coordinatorLayout;
    TabLayout tabLayout;
    ViewPager viewPager;

    /**
     * Filled by getBookmarks before getAlarms runs; a parse failure clears it, so a retry starts
     * from an empty list.
     */
    ArrayList<DocModel> bookmarks = new ArrayList<>();
    /**
     * Filled by getAlarms and handed to AlarmsFragment; a parse failure in that step clears it.
     */
    ArrayList<DocModel> alarms = new ArrayList<>();
    /**
     * Both fragments are created only in setUpViewPager, once both lists are loaded, and the pager
     * adapter returns these same instances.
     */
    BookmarksFragment bookmarksFragment;
    AlarmsFragment alarmsFragment;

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

        // Starts the chain getBookmarks, then getAlarms, then setUpViewPager; no tabs are shown
        // until all three have run.
        getBookmarks();
    }

    void setUpViewPager(){
        // Runs only after both requests succeed, so this hides the spinner last shown by
        // getAlarms.
        findViewById(R.id.progressBar).setVisibility(View.GONE);

        bookmarksFragment = BookmarksFragment.newInstance(bookmarks);
        alarmsFragment = AlarmsFragment.newInstance(alarms);

        // Linked before the adapter is set; TabLayout builds its two tabs from getPageTitle once
        // the adapter below is attached.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the alarms tab and any other position, here only 1, is bookmarks;
                // getPageTitle follows the same split.
                if (position == 0)
                    return alarmsFragment;
                return bookmarksFragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                if (position == 0)
                    return "اطلاع رسانی‌ها";
                return "علاقمندی‌ها";
            }

            @Override
            public int getCount() {
                // Fixed at two pages, matching the two branches in getItem and getPageTitle.
                return 2;
            }
        });

        // Opens on the bookmarks tab rather than on the alarms tab at position 0.
        viewPager.setCurrentItem(1);
    }

    /**
     * Shows the progress bar, fetches bookmarks and chains to getAlarms on success. A server error
     * shows an indefinite snackbar whose retry calls this method again. A JSONException clears the
     * partial list and is handled as a server error, so neither getAlarms nor the pager setup runs.
     */
    void getBookmarks(){
        // Shown again on each retry, because the error path hides it.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        Trans.getBookmarks(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("getBookmarks", response);

                try {
                    // The response must be a top-level JSON array; anything else throws
                    // JSONException and goes to the catch below.
                    JSONArray array = new JSONArray(response);

                    for (int i=0; i<array.length(); i++){
                        JSONObject object = array.getJSONObject(i);
                        DocModel model = new DocModel();

                        // A degree is read only when its string form is not two literal quote
                        // characters and not JSON null. It is then used only when the value is a
                        // nested object whose name is not ندارد; otherwise model.degree is left
                        // unset.
                        if (!object.getString("degree").equals("\"\"") && !object.isNull("degree")){

                            if (object.get("degree") instanceof JSONObject) {
                                // The object is re-parsed from its string form rather than cast,
                                // and has("name") keeps a missing name from throwing.
                                JSONObject degreeObj = new JSONObject(object.getString("degree"));
                                if (degreeObj.has("name")){
                                    if (!degreeObj.getString("name").equals("ندارد"))
                                        model.degree = degreeObj.getString("name");
                                }
                            }

                        }

                        String prefixValue = "";

                        // "doc" sets the prefix but no doc_type. "dentist" has no break, so it
                        // falls into the general-practitioner branch and also sets doc_type from
                        // doc_type_caption. Any other name gets no prefix but still gets a
                        // doc_type.
                        switch (object.getString("doc_type_name")){
                            case "doc":
                                prefixValue = "دکتر";
                                break;
                            case "dentist":
                                prefixValue = "دکتر";
                            case "general-practitioner":
                                prefixValue = "دکتر";
                                model.doc_type = object.getString("doc_type_caption");
                                break;
                            default:
                                prefixValue = "";
                                model.doc_type = object.getString("doc_type_caption");
                        }

                        model.education = object.getString("education");

                        // Each speciality is appended as "name, ", so ["A","B"] builds "A, B, ";
                        // the trailing comma and space are cut below to leave "A, B".
                        JSONArray specialListArray = object.getJSONArray("sp");
                        StringBuilder specials = new StringBuilder();

                        for (int j=0; j<specialListArray.length(); j++){
                            specials.append(specialListArray.getJSONObject(j).getString("sp_name"));
                            specials.append(", ");
                        }

                        String attributeNames = "";
                        // An empty sp array leaves the builder empty, and substring would then get
                        // a negative end index and throw; the guard keeps attributeNames as "".
                        if (!specials.toString().isEmpty())
                            attributeNames = specials.substring(0, specials.length()-2);

                        // Every double quote is removed, so a value wrapped in quotes arrives as
                        // bare text; fellowship and proficiency are cleaned the same way.
                        String boardCertification = object.getString("board_certifaction")
                                .replaceAll("\"", "");

                        // The prefix and its space are added only when a prefix was chosen: prefix
                        // P, name A and family B give "P A B", while an empty prefix gives "A B".
                        String name = (prefixValue.isEmpty()?"":prefixValue +" ") +
                                object.getString("doc_name") + " " +
                                object.getString("doc_family");

                        String fellowship = object.getString("fellowship")
                                .replaceAll("\"", "");

                        String proficiency = object.getString("profiency")
                                .replaceAll("\"", "");

                        // Every display text goes through Html.fromHtml, so HTML markup in the
                        // server strings is rendered as styled text instead of shown raw.
                        model.attributeNames = Html.fromHtml(attributeNames);
                        model.boardCertification = Html.fromHtml(boardCertification);
                        model.fellowship = Html.fromHtml(fellowship);
                        model.proficiency = Html.fromHtml(proficiency);
                        model.name = Html.fromHtml(name);

                        model.id = object.getLong("id");
                        model.avatar = object.getString("doc_avatar");
                        // Each entry of nodes becomes one NodeModel through parseNode; an empty
                        // array gives an empty membership list.
                        model.memberShip = new ArrayList<>();

                        JSONArray nodes = object.getJSONArray("nodes");
                        for (int j=0; j<nodes.length(); j++){
                            model.memberShip.add(parseNode(nodes.getJSONObject(j)));
                        }

                        // Every bookmark entry is given type 6.
                        model.type = 6;
                        bookmarks.add(model);
                    }

                    // Called only after the whole array parses, so one bad entry anywhere stops
                    // both the alarms request and the pager setup.
                    getAlarms();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Entries added before the failing one are dropped, so the retry does not add
                    // them twice.
                    bookmarks.clear();
                    onErrorResponse("خطا در دریافت اطلاعات");
                }

            }

            @Override
            public void onErrorResponse(String error) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);

                Utils.customSnackBarForServerError(getApplicationContext(),
                        coordinatorLayout,
                        error,
                        Snackbar.LENGTH_INDEFINITE,
                        "سعی مجدد", new Callable() {
                            @Override
                            public Object call() {
                                getBookmarks();
                                return null;
                            }
                        });
            }
        }, TAG);
    }

    /**
     * Builds one membership node whose display name is the type caption followed by the node
     * title, with reservation always marked available. A missing key throws JSONException, which
     * the catch in getBookmarks turns into the error path. type_name is matched exactly, so any
     * unlisted or differently cased name falls back to type 1.
     */
    NodeModel parseNode(JSONObject docNodeJsonObj) throws JSONException {
        NodeModel model = new NodeModel();
        model.name = Html.fromHtml(docNodeJsonObj.getString("type_caption") + " " +
                docNodeJsonObj.getString("node_title"));
        model.id = docNodeJsonObj.getInt("node_id");
        model.cityId = docNodeJsonObj.getInt("city_id");
        model.reservationStatus = true;

        switch (docNodeJsonObj.getString("type_name")) {
            case "Clinic":
                model.type = 3;
                break;
            case "Lab":
                model.type = 2;
                break;
            case "HCCenter":
                model.type = 9;
                break;
            case "Infirmary":
                model.type = 7;
                break;
            case "Drugstore":
                model.type = 8;
                break;
            case "CounCenter":
                model.type = 4;
                break;
            case "HospitalClinic":
                model.type = 5;
                break;
            default:
                model.type = 1;
                break;
        }

        return model;
    }

    void getAlarms(){
        // Shown again because this request can also start from the retry snackbar, after the error
        // path has hidden the spinner.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        Trans.getReservationTimeAlarms(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("getAlarms", response);

                try {
                    // Each alarm becomes a DocModel holding only id, name, avatar and one
                    // membership node; its id comes from doc_id, not from id as in bookmarks.
                    JSONArray array = new JSONArray(response);
                    for (int i=0; i<array.length(); i++){
                        JSONObject object = array.getJSONObject(i);

                        DocModel model = new DocModel();
                        model.id = object.getLong("doc_id");
                        // Unlike in bookmarks, the name is plain text with the type caption as its
                        // prefix and is not passed through Html.fromHtml.
                        model.name = object.getString("doc_type_caption") + " " +
                                object.getString("doc_name") + " " +
                                object.getString("doc_family");
                        model.avatar = object.getString("doc_avatar");

                        NodeModel nodeModel = new NodeModel();
                        // This node carries only id and name; type, city and reservation status
                        // are left unset, unlike nodes built by parseNode.
                        nodeModel.id = object.getLong("node_id");
                        nodeModel.name = object.getString("type_caption") + " " +
                                object.getString("node_title");

                        model.memberShip = new ArrayList<>();
                        model.memberShip.add(nodeModel);

                        alarms.add(model);
                    }

                    // The last step of the chain, reached only when both lists have parsed.
                    setUpViewPager();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Clears the partial alarms so the retry, which calls only getAlarms, does not
                    // add them twice; the bookmarks already loaded are kept.
                    alarms.clear();
                    onErrorResponse("خطا در دریافت اطلاعات");
                }
            }

            @Override
            public void onErrorResponse(String error) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);

                // The retry repeats only the alarms request, so the bookmarks are not fetched
                // again.
                Utils.customSnackBarForServerError(getApplicationContext(),
                        coordinatorLayout,
                        error,
                        Snackbar.LENGTH_INDEFINITE,
                        "سعی مجدد", new Callable() {
                            @Override
                            public Object call() {
                                getAlarms();
                                return null;
                            }
                        });
            }
        }, TAG);
    }
}
