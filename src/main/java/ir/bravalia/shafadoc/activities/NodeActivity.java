/*
 * Builds a centre's page from four requests run strictly one after another, each started only from
 * the previous one's success. They fetch node info (image urls and the reservation-alarm flag),
 * then doctors, then services, then sub-centres, and finally prepareViewPager builds the tabs.
 * Results pass between steps through the activity's fields, so the pager is built only after every
 * earlier field is filled. When the server reports an error for a step, an indefinite snackbar
 * offers a retry that reruns only that step, and the chain goes on from there. All four requests
 * carry TAG, so BaseActivity.finish cancels whatever is still pending.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import ir.bravalia.shafadoc.Models.BaseNodeModel;
import ir.bravalia.shafadoc.Models.DocModel;
import ir.bravalia.shafadoc.Models.HospitalSpModel;
import ir.bravalia.shafadoc.Models.NodeModel;
import ir.bravalia.shafadoc.Models.ServiceModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.UI.MaterialSearchView;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.fragments.IndexedFragment;
import ir.bravalia.shafadoc.fragments.NodeDocsFragment;
import ir.bravalia.shafadoc.fragments.NodeImageGalleryFragment;
import ir.bravalia.shafadoc.fragments.NodeServicesFragment;
import ir.bravalia.shafadoc.fragments.NodeSubNodesFragment;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page of a centre (hospital, lab, clinic of a hospital…): tabs for its doctors, services,
 * sub-centres and images. With a docId it shows that one doctor. The loads run as a chain, like
 * DrugStoreActivity's: node info, doctors, services, sub-centres, then the pager.
 */
public class NodeActivity extends BaseActivity {

    private static final String TAG = "NodeActivity";
    /**
     * Every doctor of the centre; NodeDocsFragment goes back to it when a filter is cleared.
     */
    public ArrayList<DocModel> doctors = new ArrayList<>();
    /**
     * fragments and fragmentsTitles are parallel lists indexed by tab position. prepareViewPager
     * fills both in the same order, and the adapter reads both by position.
     */
    List<IndexedFragment> fragments;
    List<String> fragmentsTitles;
    /**
     * specialities and taxos hold the union of all doctors' specialities and taxonomies, each id
     * only once. getDoctors rebuilds them on each attempt.
     */
    ArrayList<HospitalSpModel> specialities = new ArrayList<>();
    ArrayList<HospitalSpModel> taxos = new ArrayList<>();
    ArrayList<ServiceModel> services = new ArrayList<>();
    CoordinatorLayout coordinatorLayout;
    View progressBar;
    /**
     * nodeId and docId come from the intent and are 0 when the extra is absent; docId is passed on
     * to the doctors' fragment unchanged.
     */
    long nodeId;
    long docId;
    String nodeName = "";
    /**
     * One url per element of node info's "images" array. It stays null until getNodeInfo succeeds,
     * which always happens before the pager is built.
     */
    String[] images;
    /**
     * Taken from node info and handed to the doctors' fragment.
     */
    boolean resTimeAlarmStatus = false;
    /**
     * Maps server degree codes 0–4 to labels. onCreate fills it before the first request, so
     * parseDoc can always look codes up.
     */
    Map<Integer, String> degreeMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node);
        // Back closes an open search first, as on the drugstore page.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MaterialSearchView searchView = findViewById(R.id.search_view);
                if (searchView.isSearchOpen()) {
                    searchView.closeSearch();
                    return;
                }
                // Disabling this callback before dispatching again lets the next handler, or the
                // default one that finishes the activity, take the press. Re-enabling it keeps
                // search-closing working for later presses.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
        Utils.applyBottomSystemBarInset(this);
        coordinatorLayout = findViewById(R.id.coordinator);
        progressBar = findViewById(R.id.progressBar);
        Intent intent = getIntent();
        nodeId = intent.getLongExtra("nodeId", 0);
        docId = intent.getLongExtra("docId", 0);
        // The null check keeps nodeName at "" when the extra is absent, so parseDoc and the
        // services never receive a null centre name.
        if (intent.getStringExtra("nodeName") != null)
            nodeName = intent.getStringExtra("nodeName");
        String docName = intent.getStringExtra("docName");
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A doctor's name, when given, titles the screen instead of the centre's name.
        toolbar.setTitle(docName != null ? docName : nodeName);
        setSupportActionBar(toolbar);
        degreeMap.put(0, "هیات علمی");
        degreeMap.put(1, "دانشیار");
        degreeMap.put(2, "استادیار");
        degreeMap.put(3, "استاد");
        degreeMap.put(4, "ندارد");
        getNodeInfo();
    }

    @Override
    String getTAG() {
        return TAG;
    }

    /**
     * Retries a failed step from the snackbar, showing the spinner again.
     */
    private void showError(String error, final Runnable retry) {
        // The spinner is hidden while the snackbar waits; the retry shows it again before
        // rerunning the step.
        progressBar.setVisibility(View.GONE);
        Utils.customSnackBarForServerError(this, coordinatorLayout, error, Snackbar.LENGTH_INDEFINITE, "سعی مجدد", new Callable() {
            @Override
            public Object call() {
                progressBar.setVisibility(View.VISIBLE);
                retry.run();
                return null;
            }
        });
    }

    void getNodeInfo() {
        progressBar.setVisibility(View.VISIBLE);
        Trans.getNodeInfo(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // getJSONArray and getBoolean throw when their key is missing, which sends
                    // this step to its own retry.
                    JSONArray jsonArray = jsonObject.getJSONArray("images");
                    images = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++)
                        images[i] = jsonArray.getJSONObject(i).getString("image_url");
                    resTimeAlarmStatus = jsonObject.getBoolean("resTimeAlarmStatus");
                    // Moves to the next link of the chain only after both fields are set.
                    getDoctors();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError(e.getMessage(), NodeActivity.this::getNodeInfo);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                showError(error, NodeActivity.this::getNodeInfo);
            }
        }, TAG, nodeId);
    }

    /**
     * Fills doctors and the lists of specialities and clinics (taxonomies) the filter offers.
     */
    void getDoctors() {
        Trans.getDocsOfNode(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    // Fresh lists on every attempt, so a retry after a half-read response does not
                    // keep entries from the failed try.
                    doctors = new ArrayList<>();
                    specialities = new ArrayList<>();
                    taxos = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++)
                        doctors.add(parseDoc(array.getJSONObject(i)));
                    // Merges by id. For example, two doctors who both list speciality id 7 add one
                    // entry, taken from the first doctor.
                    for (DocModel docModel : doctors) {
                        addMissing(specialities, docModel.sp);
                        addMissing(taxos, docModel.taxo);
                    }
                    getServices();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError(e.getMessage(), NodeActivity.this::getDoctors);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                showError(error, NodeActivity.this::getDoctors);
            }
        }, TAG, nodeId);
    }

    /**
     * A linear scan keeps the first model seen for each id and preserves the order in which models
     * arrive; a model whose id is already in into is skipped.
     */
    private static void addMissing(List<HospitalSpModel> into, List<HospitalSpModel> from) {
        for (HospitalSpModel model : from) {
            boolean present = false;
            for (HospitalSpModel known : into)
                if (known.id == model.id) {
                    present = true;
                    break;
                }
            if (!present)
                into.add(model);
        }
    }

    /**
     * One element of getDocsOfNode, read as NodeDocsFragment reads the same shape.
     */
    private DocModel parseDoc(JSONObject object) throws JSONException {
        DocModel docModel = new DocModel();
        JSONObject obj = object.getJSONObject("doc");
        docModel.id = obj.getLong("id");
        String doc_type = "";
        // doc_type_name decides the prefix and the caption. "doc" gets only the prefix, "dentist"
        // and "general-practitioner" get both, and any other type gets only the caption with no
        // prefix.
        switch (obj.getString("doc_type_name")) {
            case "doc":
                doc_type = "دکتر";
                break;
            case "dentist":
            case "general-practitioner":
                docModel.doc_type = obj.getString("doc_type_caption");
                doc_type = "دکتر";
                break;
            default:
                docModel.doc_type = obj.getString("doc_type_caption");
                break;
        }
        // For example, a prefix, a name and a family give "prefix name family"; without a prefix
        // the result is just "name family".
        String name = (doc_type.isEmpty() ? "" : doc_type + " ") + obj.getString("doc_name") + " " + obj.getString("doc_family");
        // A name containing the marker "nodoc" is replaced by the centre's name.
        if (name.contains("nodoc"))
            name = nodeName;
        // fromHtml turns entities and markup in the server text into displayable styled text.
        docModel.name = Html.fromHtml(name);
        docModel.avatar = obj.getString("doc_avatar");
        docModel.sp = new ArrayList<>();
        JSONArray spArray = object.getJSONArray("sp");
        // attributeNames holds only the first speciality's name; an empty "sp" array leaves it
        // unset.
        if (spArray.length() != 0)
            docModel.attributeNames = Html.fromHtml(spArray.getJSONObject(0).getString("sp_name"));
        for (int j = 0; j < spArray.length(); j++)
            docModel.sp.add(new HospitalSpModel(obj.getInt("id"), spArray.getJSONObject(j).getInt("id"), spArray.getJSONObject(j).getString("sp_name")));
        docModel.taxo = new ArrayList<>();
        // "Taxo" may be missing. optJSONArray then returns null, the loop condition stops at once,
        // and taxo stays empty.
        JSONArray taxoArray = object.optJSONArray("Taxo");
        for (int j = 0; taxoArray != null && j < taxoArray.length(); j++)
            docModel.taxo.add(new HospitalSpModel(obj.getInt("id"), taxoArray.getJSONObject(j).getInt("taxonomy_id"), taxoArray.getJSONObject(j).getString("taxonomy_name")));
        docModel.like = object.getInt("like");
        JSONObject meta = object.getJSONObject("meta");
        if (meta.has("profiency"))
            docModel.proficiency = Html.fromHtml(meta.getString("profiency").replace("\"", ""));
        // A code whose label equals the one stored for code 4 leaves degree unset. A code outside
        // 0–4 gets null from the map, so degree is also null.
        if (meta.has("degree") && !"ندارد".equals(degreeMap.get(meta.getInt("degree"))))
            docModel.degree = degreeMap.get(meta.getInt("degree"));
        // The literal text "null" counts as absent, as it does for board_certification below.
        if (meta.has("fellowship") && !"null".equals(meta.getString("fellowship")))
            docModel.fellowship = Html.fromHtml(meta.getString("fellowship").replaceAll("\"", ""));
        if (meta.has("board_certification") && !"null".equals(meta.getString("board_certification")))
            docModel.boardCertification = Html.fromHtml(meta.getString("board_certification").replaceAll("\"", ""));
        if (meta.has("description_of_node"))
            docModel.description = meta.getString("description_of_node").replaceAll("\"", "");
        // reserveStatus is required; if it is missing, the exception sends the whole doctors step
        // to retry.
        docModel.reserveStatus = object.getInt("reserveStatus");
        return docModel;
    }

    void getServices() {
        Trans.getServicesOfNode(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    services = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        ServiceModel serviceModel = new ServiceModel();
                        serviceModel.id = object.getLong("id");
                        serviceModel.name = object.getString("service_caption");
                        serviceModel.avatar = object.getString("avatar");
                        serviceModel.description = object.getString("description");
                        // getBoolean requires both flags. nodeId and nodeName are copied so that
                        // each service carries its centre to the services tab.
                        serviceModel.reservationStatus = object.getBoolean("reservation_status");
                        serviceModel.hasCapacity = object.getBoolean("has_capacity");
                        serviceModel.nodeId = nodeId;
                        serviceModel.nodeName = nodeName;
                        services.add(serviceModel);
                    }
                    getSubNodes();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                showError(error, NodeActivity.this::getServices);
            }
        }, TAG, nodeId);
    }

    void getSubNodes() {
        Trans.getSubNodesOfNode(new AsyncResponse<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    ArrayList<BaseNodeModel> subNodes = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        NodeModel nodeModel = new NodeModel();
                        nodeModel.id = object.getLong("node_id");
                        // The display name puts the type caption before the title, separated by a
                        // space.
                        nodeModel.name = object.getString("type_caption") + " " + object.getString("node_title");
                        nodeModel.avatar = object.getString("avatar");
                        nodeModel.like = object.getInt("likes");
                        nodeModel.type = typeOf(object.getString("type_name"));
                        nodeModel.address = object.getString("address");
                        nodeModel.worktime = object.getString("worktime");
                        nodeModel.tell = object.getString("tell");
                        nodeModel.reservationStatus = object.getBoolean("reservation_status");
                        subNodes.add(nodeModel);
                    }
                    // This is the last link of the chain, so the pager is built only after all
                    // four responses were read.
                    prepareViewPager(subNodes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                showError(error, NodeActivity.this::getSubNodes);
            }
        }, TAG, nodeId);
    }

    /**
     * The type code of a centre's type_name, as BookmarksActivity.parseNode maps it.
     */
    private static int typeOf(String typeName) {
        // "Hospital" and any type name not listed fall through to HOSPITAL.
        switch (typeName) {
            case "Clinic":
                return Utils.CLINIC;
            case "Lab":
                return Utils.LAB;
            case "HCCenter":
                return Utils.HC_CENTER;
            case "Infirmary":
                return Utils.INFIRMARY;
            case "Drugstore":
                return Utils.DRUGSTORE;
            case "CounCenter":
                return Utils.COUN_CENTER;
            case "HospitalClinic":
                return Utils.HOSPITAL_CLINIC;
            default:
                return Utils.HOSPITAL;
        }
    }

    /**
     * Doctors, services, sub-centres and images, in that order; the doctors' filter lists its
     * clinics (taxonomies) when the centre has any, else its specialities.
     */
    private void prepareViewPager(ArrayList<BaseNodeModel> subNodes) {
        fragments = new ArrayList<>();
        fragmentsTitles = new ArrayList<>();
        fragmentsTitles.add("پزشکان");
        // A copy: the fragment narrows its list to docId and filters it.
        fragments.add(NodeDocsFragment.newInstance(new ArrayList<>(doctors), specialities, taxos, nodeId, nodeName, 1, docId, true, resTimeAlarmStatus, true, taxos.isEmpty() ? "0" : "1"));
        fragmentsTitles.add("خدمات");
        fragments.add(NodeServicesFragment.newInstance(services, nodeId, nodeName));
        fragmentsTitles.add("زیرمجموعه‌ها");
        fragments.add(NodeSubNodesFragment.newInstance(subNodes));
        fragmentsTitles.add("تصاویر");
        fragments.add(NodeImageGalleryFragment.newInstance(images));

        // The spinner is hidden only once all four steps have succeeded.
        progressBar.setVisibility(View.GONE);
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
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
        });
        // With a limit of size − 1, all four tabs stay alive, so switching tabs never recreates a
        // fragment or repeats its loading.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setTabTextColors(getResources().getColor(R.color.lightGray), getResources().getColor(R.color.white));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
    }
}
