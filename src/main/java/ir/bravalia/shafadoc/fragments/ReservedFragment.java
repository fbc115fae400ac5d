/*
 * Lists a user's reservations of one status type, page by page, with pull-to-refresh.
 * fetchReservedList requests the current page through Trans. It shows the swipe spinner for page 0
 * and the adapter's loading row for later pages. parse turns the JSON array into
 * ReservedTimesModel rows, gives them to the adapter and advances the page. Refresh and reset both
 * set the page back to 0 and clear the adapter before fetching. The adapter and page counter
 * outlive view recreation, so onCreateView fetches only when nothing has been loaded yet.
 */
package ir.bravalia.shafadoc.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.bravalia.shafadoc.Adapter.ReservedTimesAdapter;
import ir.bravalia.shafadoc.Models.ReservedTimesModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.ConvertDate;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservedFragment extends Fragment {

    /**
     * Status filter sent with each request. parse adds a batch to the adapter only when this
     * equals the status of the batch's last item.
     */
    String type;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    ReservedTimesAdapter reservedTimesAdapter;
    View notFound;
    long userId;
    /**
     * Index of the next page to request. A value of 0 means nothing has been loaded; parse
     * increments it after every parsed response.
     */
    int page = 0;

    public ReservedFragment() {
    }

    public static ReservedFragment newInstance(long userId,String type) {
        ReservedFragment fragment = new ReservedFragment();
        Bundle args = new Bundle();
        args.putLong("userId",userId);
        args.putString("type",type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        // Both arguments are read straight from getArguments(), so this fragment must be created
        // through newInstance.
        type = getArguments().getString("type");
        userId = getArguments().getLong("userId");

        swipeRefreshLayout = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_reserved, container, false);

        recyclerView = swipeRefreshLayout.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter is kept across view recreation so loaded rows survive. The RecyclerView from
        // the new inflate still has to be given it.
        if(reservedTimesAdapter == null) {
            reservedTimesAdapter = new ReservedTimesAdapter(this,userId);
        }

        if(recyclerView.getAdapter() == null)
        recyclerView.setAdapter(reservedTimesAdapter);


        notFound = swipeRefreshLayout.findViewById(R.id.error_layout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The page is reset and the adapter cleared before fetching, so the new first page
                // replaces the old rows instead of being appended to them.
                page = 0;
                reservedTimesAdapter.refreshAdapter();
                notFound.setVisibility(View.GONE);

                fetchReservedList();

            }
        });

        // A recreated view with page above 0 already has its rows in the adapter, so no request is
        // made. It only shows the empty state again if the adapter holds nothing.
        if(page == 0) {
            fetchReservedList();
        }else if(reservedTimesAdapter.getItemCount() == 0 ) {
            notFound.setVisibility(View.VISIBLE);
        }

        return swipeRefreshLayout;
    }

    /**
     * Does nothing until onCreateView has created the adapter; fetchReservedList also relies on
     * swipeRefreshLayout, which is set there too.
     */
    public void reset(){
        page = 0;
        if(reservedTimesAdapter != null) {
            reservedTimesAdapter.refreshAdapter();

            fetchReservedList();

        }
    }

    public void fetchReservedList(){


        if( page == 0){
            // Skipped when a user pull has already started the spinner. Otherwise setRefreshing is
            // posted to the view's message queue instead of being called directly during view
            // creation.
            if(!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
        }else {
            reservedTimesAdapter.showLoading();

        }

        // The request carries the tag, user id, status type and current page. Its callbacks either
        // parse the result or clear the loading indicators.
        Trans.getReservedTimes(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    parse(new JSONArray(response));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not a JSON array is treated as no result. For the first page
                    // the not-found view is shown; otherwise the loading row is removed. page is
                    // not advanced here.
                    swipeRefreshLayout.setRefreshing(false);
                    if(page == 0) {
                        notFound.setVisibility(View.VISIBLE);
                    }else {
                        reservedTimesAdapter.removeLoadMore();
                    }
                }
            }

            @Override
            public void onErrorResponse(String response) {
                // On a request error, page 0 only stops the spinner and does not show the
                // not-found view. Later pages also remove the loading row.
                swipeRefreshLayout.setRefreshing(false);
                if(page > 0) {
                    reservedTimesAdapter.removeLoadMore();
                }
            }
        },"ReservedTimesActivity",userId,type,page);

    }


    private List<ReservedTimesModel> parse(JSONArray response) throws JSONException {

        List<ReservedTimesModel> times = new ArrayList<>();


        // One bold span bolds the leading label of each text field. Each setSpan end index is the
        // length of that label.
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        String status = "";
        for(int i = 0; i < response.length(); i++){
            JSONObject jsonObject = response.getJSONObject(i);
            ReservedTimesModel model = new ReservedTimesModel();
            model.ft_id = jsonObject.getLong("id");

            String date = jsonObject.getString("ft_date");
            String iranianDate = "";
            // The date is cut at fixed positions, so it must follow the yyyy-mm-dd layout. The
            // parts go through ConvertDate, and a month or day below 10 gets a leading zero, so
            // month 3 becomes 03.
            int year = Integer.parseInt(date.substring(0,4));
            int month = Integer.parseInt(date.substring(5,7));
            int day = Integer.parseInt(date.substring(8,10));
            ConvertDate convertDate = new ConvertDate(year,month,day);
            iranianDate += "تاریخ: " + convertDate.getIranianYear() + "/" + ( convertDate.getIranianMonth() < 10 ? ("0" + convertDate.getIranianMonth()) : convertDate.getIranianMonth()) + "/"  + ( convertDate.getIranianDay() < 10 ? ("0" + convertDate.getIranianDay()) : convertDate.getIranianDay());
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(iranianDate);
            spannableStringBuilder.setSpan(styleSpan, 0, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            model.date = spannableStringBuilder;

            // Clinic rows show only the type caption, all in bold. Other rows add the node title
            // after the bold caption.
            if(jsonObject.getString("typename").equals("Clinic")) {
                spannableStringBuilder = new SpannableStringBuilder(jsonObject.getString("type_caption"));
                spannableStringBuilder.setSpan(styleSpan, 0, jsonObject.getString("type_caption").length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                model.node_title = spannableStringBuilder;
            }else{
                spannableStringBuilder = new SpannableStringBuilder(jsonObject.getString("type_caption") + " " + jsonObject.getString("node_title"));
                spannableStringBuilder.setSpan(styleSpan, 0, jsonObject.getString("type_caption").length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                model.node_title = spannableStringBuilder;
            }

            if(jsonObject.has("on_time")){
                String time = "ساعت حضور: ";
                // Times are cut to their first five characters, so 08:30:00 is shown as 08:30.
                time += jsonObject.getString("on_time").substring(0,5);
                spannableStringBuilder = new SpannableStringBuilder(time);
                spannableStringBuilder.setSpan(styleSpan, 0, 11, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                model.time = spannableStringBuilder;
            }else {
                String time = "زمان: ";
                // A to-time of 00:00:00 means only the from-time is shown. Otherwise both are
                // shown as "to - of", in that order.
                if (jsonObject.getString("ft_to_time").equals("00:00:00")) {
                    time += jsonObject.getString("ft_of_time").substring(0,5);
                } else {
                    time += jsonObject.getString("ft_to_time").substring(0, 5) + " - " + jsonObject.getString("ft_of_time").substring(0,5);
                }
                spannableStringBuilder = new SpannableStringBuilder(time);
                spannableStringBuilder.setSpan(styleSpan, 0, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                model.time = spannableStringBuilder;
            }
            model.res_status = jsonObject.getString("res_status");
            // Overwritten on every item, so after the loop it holds only the last item's status.
            status = model.res_status;

            if(jsonObject.has("ft_type")) {
                model.ft_type = jsonObject.getString("ft_type");
            }
            model.node_id = jsonObject.getLong("node_id");
            // A non-null "service" field marks a service reservation, which is titled with the
            // service name. Otherwise the doctor name is used, unless it contains "nodoc", in
            // which case title is left unset.
            model.isService = !jsonObject.isNull("service");

            if(!model.isService) {
                if (!jsonObject.getString("doc").contains("nodoc")) {
                    String doc = "دکتر: ";
                    doc += jsonObject.getString("doc");
                    spannableStringBuilder = new SpannableStringBuilder(doc);
                    spannableStringBuilder.setSpan(styleSpan, 0, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    model.title = spannableStringBuilder;
                }
            } else{
                String doc = "خدمت: ";
                doc += jsonObject.getString("service");
                spannableStringBuilder = new SpannableStringBuilder(doc);
                spannableStringBuilder.setSpan(styleSpan, 0, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                model.title = spannableStringBuilder;
            }
            model.res_id =  jsonObject.getLong("resId");
            // cancellable is read only for Reserved rows; every other row keeps the model's
            // default.
            if(model.res_status.equals("Reserved")){
                model.cancelable = jsonObject.getBoolean("cancellable");
            }

            times.add(model);
        }

        List<ReservedTimesModel> newTimes = new ArrayList<>();
        newTimes.addAll(times);

        if (page == 0 && newTimes.isEmpty()){
            notFound.setVisibility(View.VISIBLE);
        }else {
            notFound.setVisibility(View.GONE);
        }

        // An empty batch removes the loading row. A non-empty batch is added only when the type
        // matches. The flag passed is true when fewer than 10 items arrived: 7 items gives true,
        // 10 gives false.
        if(newTimes.isEmpty()) {
            reservedTimesAdapter.removeLoadMore();
        }else{
            if(type.equals(status)) {
                reservedTimesAdapter.addItems(newTimes, (newTimes.size() < 10));
            }
        }

        swipeRefreshLayout.setRefreshing(false);
        // page advances even when the batch was empty or not added.
        page++;
        return times;
    }

}
