/*
 * Shows live suggestions for typed text and opens the screen that fits the chosen suggestion. The
 * host calls filter on each text change. filter cancels any pending request and posts a new one a
 * second later; that request fetches suggestions for the latest text through Trans. The parsed
 * SuggestsModel items are kept in suggest, and the item click listener picks from them by position
 * to open a search, clinic, drugstore or node screen. The search button opens SearchActivity with
 * the current text.
 */
package ir.bravalia.shafadoc.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Adapter.SuggestListAdapter;
import ir.bravalia.shafadoc.Models.SuggestsModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.UI.SimpleDivider;
import ir.bravalia.shafadoc.activities.ClinicActivity;
import ir.bravalia.shafadoc.activities.DrugStoreActivity;
import ir.bravalia.shafadoc.activities.NodeActivity;
import ir.bravalia.shafadoc.activities.SearchActivity;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.interfaces.RecyclerItemClickListener;
import ir.bravalia.shafadoc.network.Trans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    private final static String TAG = "SearchFragment";

    /**
     * Latest text given to filter. The search button and the delayed request both read it, and
     * onCreateView replays it so text set before the view existed still takes effect.
     */
    String text = "";

    SuggestListAdapter suggestListAdapter;

    /**
     * Replaced as a whole by each suggestion response. Item clicks read it by adapter position, so
     * it has to match what the adapter shows.
     */
    List<SuggestsModel> suggest;

    View noResult;
    View searchbutton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);

        searchbutton = view.findViewById(R.id.search_btn);
        noResult = view.findViewById(R.id.no_result);

        searchbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),SearchActivity.class);
                intent.putExtra("title",text);
                intent.putExtra("query",text);
                startActivity(intent);
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
                new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View v, int position) {
                        // Type 0 is a specialty, 1 a clinic, 2 a drugstore and any other value a
                        // node, as mapped from node_type in the response.
                        SuggestsModel suggestsModel = suggest.get(position);
                        if(suggestsModel.type == 0){
                            // The trimmed title is the fallback query. The slug replaces it when
                            // it is present, non-empty and not the literal text "null".
                            String slug = suggestsModel.title.trim();
                            if(suggestsModel.slug != null && !suggestsModel.slug.isEmpty() && !suggestsModel.slug.equals("null")){
                                slug = suggestsModel.slug;
                            }
                            // When already inside SearchActivity, the query is updated in place
                            // instead of starting another SearchActivity.
                            if(getActivity().getClass() == SearchActivity.class){
                                ((SearchActivity)getActivity()).setQueryText(slug);
                            }else{

                                Intent intent = new Intent(getActivity(),SearchActivity.class);
                                intent.putExtra("query",slug);
                                intent.putExtra("title",suggestsModel.title.trim());
                                intent.addFlags(0x00010000);
                                startActivity(intent);
                            }
                        }else if(suggestsModel.type == 1){
                            Intent intent = new Intent(getContext(),ClinicActivity.class);
                            intent.putExtra("nodeId",suggestsModel.id);
                            intent.putExtra("nodeName",suggestsModel.title);
                            // If the phone-consultation phrase appears in the title or
                            // description, the clinic is opened for online reservation with voice
                            // and text advice types.
                            if(suggestsModel.title.contains("مشاوره تلفنی") || suggestsModel.desc.contains("مشاوره تلفنی")) {
                                intent.putExtra("reserveType", true);
                                intent.putExtra("onlineReserveType", true);
                                List<String> advType = new ArrayList<>();
                                advType.add("voice_adv");
                                advType.add("text_adv");
                                intent.putExtra("advice_types", (Serializable)advType);
                            }
                            startActivity(intent);
                        }else if(suggestsModel.type == 2){
                            Intent intent = new Intent(getContext(),DrugStoreActivity.class);
                            intent.putExtra("nodeId",suggestsModel.id);
                            intent.putExtra("nodeName",suggestsModel.title);
                            startActivity(intent);
                        }else {
                            Intent intent = new Intent(getContext(), NodeActivity.class);
                            // A docId other than -1 marks a doctor. The node name is then taken
                            // from the description, up to its first opening parenthesis.
                            if(suggestsModel.docId != -1) {
                                intent.putExtra("docId", suggestsModel.docId);
                                intent.putExtra("nodeName", suggestsModel.desc.substring(0, suggestsModel.desc.indexOf("(")).trim());
                            }else{
                                intent.putExtra("nodeName", suggestsModel.title.trim());
                            }
                            intent.putExtra("nodeId", suggestsModel.id);
                            startActivity(intent);
                        }
                    }
                }));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SimpleDivider(getActivity()));
        suggestListAdapter = new SuggestListAdapter(getContext());
        recyclerView.setAdapter(suggestListAdapter);
        // Reapplies the stored text now that searchbutton exists. This sets the button state and
        // schedules a request when the text is long enough.
        filter(text);

        return view;
    }

    /**
     * Created on the thread that constructs the fragment, normally the main thread, so posted work
     * runs there and may touch views.
     */
    Handler handler = new Handler();

    public void filter(String text) {

        // Removing the pending post first means fast typing sends only one request, one second
        // after the last change.
        handler.removeCallbacks(thread);
        this.text = text;
        // Before the fragment is attached, the text is stored but no view is touched; onCreateView
        // applies it later.
        if(!isAdded())
            return;

        // Only text of two or more characters enables searching: "a" only disables the button,
        // while "ab" enables it and schedules a request.
        if(text.length()>1){
            searchbutton.setEnabled(true);
            handler.postDelayed(thread, 1000);
        }else{
            searchbutton.setEnabled(false);
        }
    }

    /**
     * Used only as a Runnable posted to the handler and never started as a thread, so run executes
     * on the handler's thread.
     */
    private Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {

            // text is read when the Runnable runs, so the request uses the latest text, not the
            // text at posting time.
            Trans.getSuggests(new AsyncResponse<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONArray array = new JSONArray(response);
                        List<SuggestsModel> suggest = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            SuggestsModel suggestsModel = new SuggestsModel();
                            suggestsModel.title = jsonObject.getString("title");
                            if(jsonObject.has("slug") && jsonObject.getString("slug") != null && !jsonObject.getString("slug").isEmpty())
                                suggestsModel.slug = jsonObject.getString("slug");
                            String type =  jsonObject.getString("node_type");
                            switch (type){
                                case "spec":
                                    suggestsModel.type = 0;
                                    break;
                                case "clinic":
                                    suggestsModel.type = 1;
                                    break;
                                case "drugstore":
                                    suggestsModel.type = 2;
                                    break;
                                default:
                                    suggestsModel.type = 3;
                            }
                            suggestsModel.desc = jsonObject.getString("type");
                            suggestsModel.id = jsonObject.getLong("id");
                            // Every item needs a docId. A missing key throws, and the catch below
                            // then drops the whole response, leaving suggest unchanged.
                            suggestsModel.docId = jsonObject.getLong("docId");
                            suggestsModel.avatar = jsonObject.getString("img");
                            suggest.add(suggestsModel);
                        }
                        SearchFragment.this.suggest = suggest;

                        // The adapter gets the list and the query text only while the fragment is
                        // attached; the suggest field is updated either way.
                        if(isAdded())
                           suggestListAdapter.setList(suggest, text);

                        if(suggest.isEmpty()) {
                            noResult.setVisibility(View.VISIBLE);
                            if(isAdded()){
                                searchbutton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake_txt));
                            }
                        }else{
                            noResult.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Errors are ignored, so the previous suggestions stay on screen.
                @Override
                public void onErrorResponse(String response) {

                }
            },TAG,text);
        }
    });



}
