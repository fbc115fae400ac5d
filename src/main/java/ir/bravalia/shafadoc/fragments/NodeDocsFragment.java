/*
 * Shows the doctors of one node in a list and lets the user narrow it in two ways: a text search
 * from the options menu that highlights the matching text, and a filter screen opened from the
 * floating button that returns a date or a speciality or taxonomy id. The first list, the node
 * details and the filter options arrive as fragment arguments and are read in onCreateView. That
 * method builds the one DocAdapter that every later step feeds through setList. The field docs
 * holds whatever list is current, so search only looks inside the last date or speciality result.
 * A date result either restores the hosting NodeActivity's doctors or calls getDoctors, which
 * reloads that day's doctors from the server.
 */
package ir.bravalia.shafadoc.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Adapter.DocAdapter;
import ir.bravalia.shafadoc.Models.DocModel;
import ir.bravalia.shafadoc.Models.HospitalSpModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.UI.MaterialSearchView;
import ir.bravalia.shafadoc.Utils.ConvertDate;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.DoctorsFilterActivity;
import ir.bravalia.shafadoc.activities.NodeActivity;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeDocsFragment extends IndexedFragment {
    /**
     * Created once in onCreateView, and only when the first list is non-empty; it stays null for
     * an empty list. Later filters replace its contents through setList instead of building a new
     * adapter.
     */
    DocAdapter docAdapter;
    private static final String TAG = "NodeDocsFragment";
    /**
     * The list the search box filters. It is replaced by each date or speciality result and may be
     * the hosting activity's own list object rather than a copy.
     */
    ArrayList<DocModel> docs;
    View no_result;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    /**
     * Saved bookmarks and reservation-time alarms read through Utils. They are read again in
     * onResume and passed to each adapter built here.
     */
    List<Long> bookmarks;
    View view;
    List<Pair<Long, Long>> alarms;
    long nodeId, docId;
    String nodeName;
    float reservationWaitingTime;
    boolean reservable = true, resTimeAlarmStatus = false, bookmarkStatus = false;
    /**
     * Maps the numeric degree in the server response to the Persian title shown to users. It is
     * filled in onCreateView before any response is parsed.
     */
    Map<Integer, String> degreeMap = new HashMap<>();
    List<HospitalSpModel> specialities = new ArrayList<>();
    List<HospitalSpModel> taxos = new ArrayList<>();
    /**
     * Filter state sent to the filter screen. When filterStatus is "0", a returned id is matched
     * against each doctor's specialities; any other value matches it against their taxonomy
     * entries.
     */
    String filterType = "",speciality = "", filterStatus = "0";
    int spId = 0;

    /**
     * Selected day in the calendar that ConvertDate converts from. A year of 0 means there is no
     * date filter, so the full list is used.
     */
    int year = 0, month = 0, day = 0;

    public NodeDocsFragment() {}

    /**
     * Full variant that also carries the filter lists and filterStatus. specs and taxos are cast
     * to ArrayList for the bundle, so callers must pass ArrayList instances or the cast throws
     * ClassCastException.
     */
    public static NodeDocsFragment newInstance(ArrayList<DocModel> docs, List<HospitalSpModel> specs, List<HospitalSpModel> taxos, long nodeId, String nodeName, float waitingTime, long docId, boolean reservable, boolean resTimeAlarmStatus, boolean bookmark, String filterStatus) {
        NodeDocsFragment n;
        n = new NodeDocsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("nodeId", nodeId);
        bundle.putString("nodeName", nodeName);
        bundle.putLong("docId", docId);
        bundle.putParcelableArrayList("docs", docs);
        bundle.putBoolean("reservable", reservable);
        bundle.putBoolean("resTimeAlarmStatus", resTimeAlarmStatus);
        bundle.putFloat("reservationWaitingTime", waitingTime);
        bundle.putBoolean("bookmarkStatus", bookmark);
        bundle.putString("filterStatus", filterStatus);
        bundle.putParcelableArrayList("specialities", (ArrayList<? extends Parcelable>) specs);
        bundle.putParcelableArrayList("taxos", (ArrayList<? extends Parcelable>) taxos);
        n.setArguments(bundle);
        return n;
    }

    /**
     * Variant with no filter data. onCreateView then leaves specialities and taxos empty and
     * filterStatus at its default "0".
     */
    public static NodeDocsFragment newInstance(ArrayList<DocModel> docs, long nodeId, String nodeName, float waitingTime, long docId, boolean reservable, boolean resTimeAlarmStatus, boolean bookmark) {
        NodeDocsFragment n;
        n = new NodeDocsFragment();
        Bundle b = new Bundle();
        b.putLong("nodeId", nodeId);
        b.putString("nodeName", nodeName);
        b.putLong("docId", docId);
        b.putParcelableArrayList("docs", docs);
        b.putBoolean("reservable", reservable);
        b.putBoolean("resTimeAlarmStatus", resTimeAlarmStatus);
        b.putFloat("reservationWaitingTime", waitingTime);
        b.putBoolean("bookmarkStatus", bookmark);
        n.setArguments(b);
        return n;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_node_docs, container, false);

        no_result = view.findViewById(R.id.error_layout);
        recyclerView = view.findViewById(R.id.recyclerview);
        progressBar = view.findViewById(R.id.progressBar);

        // Only keys 0 to 4 exist, so these are the only degree values the parser can translate.
        degreeMap.put(0, "هیات علمی");
        degreeMap.put(1, "دانشیار");
        degreeMap.put(2, "استادیار");
        degreeMap.put(3, "استاد");
        degreeMap.put(4, "ندارد");

        // Without arguments there is nothing to show, so the hosting activity is closed.
        Bundle bundle = this.getArguments();
        if (bundle != null) {

            docs = bundle.getParcelableArrayList("docs");
            // With an empty list nothing else is read from the bundle. No adapter or layout
            // manager is set, so docAdapter stays null, the options menu is not enabled and the
            // filter button, with nothing to filter, is hidden.
            if (docs.size() == 0) {
                no_result.setVisibility(View.VISIBLE);
                view.findViewById(R.id.filterFAB).setVisibility(View.GONE);
            } else {
                no_result.setVisibility(View.GONE);

                // A non-zero docId means one doctor was requested. The list is cut down to that
                // doctor if found and left whole if not. Search stays off because
                // setHasOptionsMenu is only called in the else branch.
                docId = bundle.getLong("docId", 0);
                if (docId != 0) {
                    // show only the requested doctor, if present
                    for (DocModel docModel : docs)
                        if (docModel.id == docId) {
                            docs.clear();
                            docs.add(docModel);
                            break;
                        }
                } else
                    setHasOptionsMenu(true);

                nodeName = bundle.getString("nodeName", "");
                nodeId = bundle.getLong("nodeId", 0);
                reservable = bundle.getBoolean("reservable", true);
                // A missing flag defaults to true here, even though the fields start as false.
                resTimeAlarmStatus = bundle.getBoolean("resTimeAlarmStatus", true);
                bookmarkStatus = bundle.getBoolean("bookmarkStatus", true);
                specialities.clear();
                if (bundle.getParcelableArrayList("specialities") != null)
                    specialities.addAll(bundle.<HospitalSpModel>getParcelableArrayList("specialities"));

                taxos.clear();
                if (bundle.getParcelableArrayList("taxos") != null)
                    taxos.addAll(bundle.<HospitalSpModel>getParcelableArrayList("taxos"));

                // Keeps the "0" default when the argument was not supplied, as happens with the
                // shorter newInstance.
                if (bundle.getString("filterStatus") != null)
                    filterStatus = bundle.getString("filterStatus");

                // Defaults to 1 when the argument is absent.
                reservationWaitingTime = bundle.getFloat("reservationWaitingTime", 1);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                // Read before the adapter is built so that rows open with the current bookmark and
                // alarm state.
                bookmarks = Utils.getBookmarks(getContext());
                alarms = Utils.getReservationTimeAlarms(getContext());
                // The (docId != 0) flag tells the adapter that the list shows a single requested
                // doctor.
                docAdapter = new DocAdapter(docs, bookmarks, alarms, getContext(), view, nodeId, nodeName, reservationWaitingTime, (docId != 0), reservable, resTimeAlarmStatus, bookmarkStatus);
                recyclerView.setAdapter(docAdapter);

            }
        } else
            getActivity().finish();

        // Opens the filter screen and passes it the current filter state. Request code 11 also
        // carries the speciality and taxonomy lists, request 10 carries only the date, and
        // onActivityResult branches on these two codes.
        view.findViewById(R.id.filterFAB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (specialities != null) {
                    startActivityForResult(new Intent(getContext(), DoctorsFilterActivity.class)
                                    .putExtra("year", year)
                                    .putExtra("month", month)
                                    .putExtra("day", day)
                                    .putParcelableArrayListExtra("specialities", (ArrayList<HospitalSpModel>) specialities)
                                    .putParcelableArrayListExtra("taxos", (ArrayList<HospitalSpModel>) taxos)
                                    .putExtra("filterType", filterType)
                                    .putExtra("speciality", speciality)
                                    .putExtra("sp_id", spId)
                                    .putExtra("filterStatus", filterStatus)
                            , 11);
                } else {
                    startActivityForResult(new Intent(getContext(), DoctorsFilterActivity.class)
                                    .putExtra("year", year)
                                    .putExtra("month", month)
                                    .putExtra("day", day)
                                    .putExtra("filterType", filterType)
                            , 10);
                }
            }
        });

        return view;
    }

    /**
     * Reloads doctors for the selected date. The adapter is emptied and the progress bar shown
     * while the request runs, and a good response replaces docs with newly parsed models. On a
     * parse error the list stays empty and the bar hidden, because both were changed before
     * parsing; a network error shows the no-result view.
     */
    private void getDoctors() {

        progressBar.setVisibility(View.VISIBLE);
        docAdapter.setList(new ArrayList<DocModel>());

        // year, month and day are in the calendar the filter screen returns; ConvertDate yields
        // the Gregorian parts that are sent with the request.
        ConvertDate cv = new ConvertDate(year, month, day, true);

        // The same day is sent as both range arguments, formatted as year-MM-dd with zero padding:
        // a month of 3 and a day of 7 become "03" and "07", while 12 stays "12".
        Trans.filterNodeDocs(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    progressBar.setVisibility(View.GONE);
                    String result = response;
                    JSONArray array = new JSONArray(result);
                    // docs is replaced, not cleared, so a list shared with the activity is left
                    // untouched.
                    docs = new ArrayList<>();
                    DocModel docModel;
                    // Each element holds a doc object, optional sp and Taxo arrays, a like count,
                    // a meta object and reserveStatus. A missing required key throws and stops the
                    // whole parse, leaving the adapter empty.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        docModel = new DocModel();
                        JSONObject obj = object.getJSONObject("doc");
                        docModel.id = obj.getLong("id");

                        // The types doc, dentist and general-practitioner get the "دکتر" prefix
                        // before the name. Dentist, general-practitioner and every other type also
                        // store their caption in doc_type, and other types get no prefix.
                        String doc_type = "";
                        switch (obj.getString("doc_type_name")) {
                            case "doc":
                                doc_type = "دکتر";
                                break;
                            case "dentist":
                                docModel.doc_type = obj.getString("doc_type_caption");
                                doc_type = "دکتر";
                                break;
                            case "general-practitioner":
                                docModel.doc_type = obj.getString("doc_type_caption");
                                doc_type = "دکتر";
                                break;
                            default:
                                docModel.doc_type = obj.getString("doc_type_caption");
                                break;
                        }

                        String name = (doc_type.isEmpty()?"":doc_type + " ") + obj.getString("doc_name") + " " + obj.getString("doc_family");
                        // A name containing the marker nodoc stands for the node itself, so the
                        // node's name is shown instead.
                        if (name.contains("nodoc"))
                            name = nodeName;

                        // Parsed as HTML, so the name can carry markup; filterDocs later rewrites
                        // it with highlight tags.
                        docModel.name = Html.fromHtml(name);

                        docModel.avatar = obj.getString("doc_avatar");

                        if (object.has("sp")) {
                            JSONArray spArray = object.getJSONArray("sp");
                            String name_speciality = "";
                            // Only the first speciality becomes the visible attribute text, and an
                            // empty array leaves that text blank.
                            if (spArray.length() != 0)
                                name_speciality = spArray.getJSONObject(0).getString("sp_name");

                            docModel.attributeNames = Html.fromHtml(name_speciality);

                            // Every speciality is kept in docModel.sp, the list onActivityResult
                            // searches when filterStatus is "0".
                            docModel.sp = new ArrayList<>();
                            for (int j = 0; j < spArray.length(); j++) {
                                HospitalSpModel hospitalSpModel = new HospitalSpModel(obj.getInt("id"), spArray.getJSONObject(j).getInt("id"), spArray.getJSONObject(j).getString("sp_name"));
                                docModel.sp.add(hospitalSpModel);
                            }
                        }

                        if (object.has("Taxo")) {
                            JSONArray taxoArray = object.getJSONArray("Taxo");
                            // Taxonomy entries are kept in docModel.taxo, the list
                            // onActivityResult searches when filterStatus is not "0".
                            docModel.taxo = new ArrayList<>();
                            for (int j = 0; j < taxoArray.length(); j++) {
                                HospitalSpModel hospitalSpModel = new HospitalSpModel(obj.getInt("id"), taxoArray.getJSONObject(j).getInt("taxonomy_id"), taxoArray.getJSONObject(j).getString("taxonomy_name"));
                                docModel.taxo.add(hospitalSpModel);
                            }
                        }

                        docModel.like = object.getInt("like");

                        JSONObject metaObject = object.getJSONObject("meta");
                        // Quote characters are stripped before HTML parsing; the same is done for
                        // fellowship, board certification and description.
                        if (metaObject.has("profiency"))
                            docModel.proficiency = Html.fromHtml(metaObject.getString("profiency").replace("\"", ""));

                        if (metaObject.has("degree")) {
                            int degree = metaObject.getInt("degree");
                            if (degreeMap.get(degree).toString() != "ندارد")
                                docModel.degree = degreeMap.get(degree).toString();
                        }

                        // The literal text "null" counts as absent, so no field is set for it.
                        if (metaObject.has("fellowship") && !"null".equals(metaObject.getString("fellowship")))
                            docModel.fellowship = Html.fromHtml(metaObject.getString("fellowship").replaceAll("\"", ""));

                        if (metaObject.has("board_certification") && !"null".equals(metaObject.getString("board_certification")))
                            docModel.boardCertification = Html.fromHtml(metaObject.getString("board_certification").replaceAll("\"", ""));

                        if (metaObject.has("description_of_node"))
                            docModel.description = metaObject.getString("description_of_node").replaceAll("\"", "");

                        docModel.reserveStatus = object.getInt("reserveStatus");
                        docs.add(docModel);

                    }

                    if(docs.isEmpty())
                        no_result.setVisibility(View.VISIBLE);
                    else
                        no_result.setVisibility(View.GONE);

                    docAdapter.setList(docs);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(String errorResponse) {
                progressBar.setVisibility(View.GONE);
                no_result.setVisibility(View.VISIBLE);
            }
        }, "NodeDocsFragment", nodeId,
                cv.getGregorianYear() + "-" + (cv.getGregorianMonth() < 10 ? "0" + cv.getGregorianMonth() : cv.getGregorianMonth()) + "-" + (cv.getGregorianDay() < 10 ? "0" + cv.getGregorianDay() : cv.getGregorianDay()),
                cv.getGregorianYear() + "-" + (cv.getGregorianMonth() < 10 ? "0" + cv.getGregorianMonth() : cv.getGregorianMonth()) + "-" + (cv.getGregorianDay() < 10 ? "0" + cv.getGregorianDay() : cv.getGregorianDay()));
    }

    /**
     * Filters docs by the search text and highlights it. A query of one character or none shows
     * the whole list with no highlight. A longer query keeps only doctors whose name, first
     * speciality, proficiency, board certification or fellowship contains the text as a
     * case-sensitive substring. For example, the query "card" turns a proficiency of "cardiology"
     * into "<font color='#FD6601'>card</font>iology", and that doctor is kept.
     */
    private void filterDocs(String searchType) {
        if (searchType.length() > 1) {

            List<DocModel> filterList = new ArrayList<>();
            boolean check;
            for (DocModel docModel : docs) {
                check = false;
                // Removes the previous query's highlight first, so the match test and the
                // replacement both see plain text.
                clearHighlight(docModel);
                if (docModel.name.toString().contains(searchType)) {
                    // Every occurrence is wrapped in the font tag, and the resulting string is
                    // parsed back into styled text.
                    docModel.name = Html.fromHtml(docModel.name.toString().replace(searchType, "<font color='#FD6601'>" + searchType + "</font>"));
                    check = true;
                }

                if (docModel.attributeNames != null && docModel.attributeNames.toString().contains(searchType)) {
                    docModel.attributeNames = Html.fromHtml(docModel.attributeNames.toString().replace(searchType, "<font color='#FD6601'>" + searchType + "</font>"));
                    check = true;
                }

                if (docModel.proficiency != null && docModel.proficiency.toString().contains(searchType)) {
                    docModel.proficiency = Html.fromHtml(docModel.proficiency.toString().replace(searchType, "<font color='#FD6601'>" + searchType + "</font>"));
                    check = true;
                }

                if (docModel.boardCertification != null && docModel.boardCertification.toString().contains(searchType)) {
                    docModel.boardCertification = Html.fromHtml(docModel.boardCertification.toString().replace(searchType, "<font color='#FD6601'>" + searchType + "</font>"));
                    check = true;
                }

                if (docModel.fellowship != null && docModel.fellowship.toString().contains(searchType)) {
                    docModel.fellowship = Html.fromHtml(docModel.fellowship.toString().replace(searchType, "<font color='#FD6601'>" + searchType + "</font>"));
                    check = true;
                }

                if (check)
                    filterList.add(docModel);
            }

            // Shows the no-result view only when not a single doctor matched.
            if(filterList.size() == 0)
                no_result.setVisibility(View.VISIBLE);
            else
                no_result.setVisibility(View.GONE);

            if (docAdapter == null) {
                docAdapter = new DocAdapter(filterList, bookmarks, alarms, getContext(), view, nodeId, nodeName, reservationWaitingTime, (docId != 0), reservable, resTimeAlarmStatus, bookmarkStatus);
            } else {
                docAdapter.setList(filterList);
            }

        } else {

            // Restores plain text on every doctor, so no highlight remains once the query is
            // cleared.
            for (DocModel docModel : docs)
                clearHighlight(docModel);

            if (docAdapter == null) {
                docAdapter = new DocAdapter(docs, bookmarks, alarms, getContext(), view, nodeId, nodeName, reservationWaitingTime, (docId != 0), reservable, resTimeAlarmStatus, bookmarkStatus);
            } else {
                docAdapter.setList(docs);
            }
            no_result.setVisibility(View.GONE);
        }
    }

    /**
     * Converting each styled field to String drops its spans and keeps only the text. Optional
     * fields that are null stay null, but name must be non-null.
     */
    private void clearHighlight(DocModel docModel) {
        docModel.name = docModel.name.toString();

        if (docModel.attributeNames != null)
            docModel.attributeNames = docModel.attributeNames.toString();

        if (docModel.proficiency != null)
            docModel.proficiency = docModel.proficiency.toString();

        if (docModel.boardCertification != null)
            docModel.boardCertification = docModel.boardCertification.toString();

        if (docModel.fellowship != null)
            docModel.fellowship = docModel.fellowship.toString();
    }

    /**
     * Only runs after setHasOptionsMenu was called, which happens for a non-empty list with no
     * requested doctor. The search view lives in the activity's layout and is looked up there.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        if (getActivity() != null) {

            final MaterialSearchView searchView = getActivity().findViewById(R.id.search_view);
            searchView.setMenuItem(item);
            searchView.setHintTextColor(getResources().getColor(R.color.lightGray));
            searchView.setBackIcon(getResources().getDrawable(R.drawable.back_icon));
            searchView.setHint(getString(R.string.search_hint));
            searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchView.hideKeyboard(searchView);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filters on every keystroke, so the list follows the text as it is typed.
                    filterDocs(newText);
                    return false;
                }
            });
        }
    }

    /**
     * Handles the two filter-screen results; other request codes and cancelled results change
     * nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A date result. A year of 0 means the date filter was cleared, so the hosting
        // NodeActivity's full doctor list is shown again; any other year reloads that day from the
        // server. Either way, filterType becomes "date".
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            year = data.getIntExtra("year", 0);
            month = data.getIntExtra("month", 0);
            day = data.getIntExtra("day", 0);

            if (year == 0) {

                // The cast assumes the host is a NodeActivity. getActivity returns null once the
                // fragment is detached, and then nothing changes.
                NodeActivity nodeActivity = (NodeActivity) getActivity();
                if (nodeActivity != null) {
                    docs = nodeActivity.doctors;
                    if (docs.isEmpty())
                        no_result.setVisibility(View.VISIBLE);
                    else
                        no_result.setVisibility(View.GONE);

                    docAdapter.setList(docs);
                }
            } else {
                getDoctors();
            }

            filterType = "date";
        }

        // A speciality result. An sp_id of -1 means no id came back, so the extras are read as a
        // date instead, exactly as for request 10.
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            List<DocModel> sp_docs = new ArrayList<>();
            NodeActivity nodeActivity = (NodeActivity) getActivity();
            if (nodeActivity != null) {
                int speciality_id = data.getIntExtra("sp_id", -1);
                no_result.setVisibility(View.GONE);
                if (speciality_id != -1) {

                    // When filterStatus is "0", the id is matched against each doctor's sp
                    // entries; any other value matches it against their taxo entries.
                    if (filterStatus.equals("0")) {
                        for (DocModel docModel : nodeActivity.doctors) {
                            for (int j = 0; j < docModel.sp.size(); j++)
                                if (docModel.sp.get(j).id == speciality_id) {
                                    sp_docs.add(docModel);
                                }
                        }
                    }else {
                        for (DocModel docModel : nodeActivity.doctors) {
                            for (int j = 0; j < docModel.taxo.size(); j++)
                                if (docModel.taxo.get(j).id == speciality_id) {
                                    sp_docs.add(docModel);
                                }
                        }
                    }

                    docAdapter.setList(sp_docs);
                    // docs gets a copy of the matches, so the search box then filters within this
                    // speciality only.
                    docs = new ArrayList<>(sp_docs);

                    if (sp_docs.isEmpty())
                        no_result.setVisibility(View.VISIBLE);
                    else
                        no_result.setVisibility(View.GONE);

                    speciality = data.getStringExtra("sp_name");
                    spId = speciality_id;
                    filterType = "speciality";
                    // The date is reset because a speciality filter replaces any date filter, so
                    // the next filter screen opens with no date.
                    year = 0;
                    month = 0;
                    day = 0;
                } else {
                    year = data.getIntExtra("year", 0);
                    month = data.getIntExtra("month", 0);
                    day = data.getIntExtra("day", 0);

                    if (year == 0) {
                        if (nodeActivity != null) {

                            docs = nodeActivity.doctors;
                            if (docs.isEmpty())
                                no_result.setVisibility(View.VISIBLE);
                            else
                                no_result.setVisibility(View.GONE);

                            docAdapter.setList(docs);

                        }
                    } else {
                        getDoctors();
                    }

                    filterType = "date";
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        bookmarks = Utils.getBookmarks(getContext());
        alarms = Utils.getReservationTimeAlarms(getContext());
        if (docAdapter != null)
            docAdapter.notifyDataSetChanged();
    }
}
