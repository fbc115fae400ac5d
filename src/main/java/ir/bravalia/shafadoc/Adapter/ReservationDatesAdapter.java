/*
 * Lists reservation dates for one node, each row expandable into a nested list of time slots, with
 * an optional trailing footer for loading more dates. Dates arrive in pages through addItems. The
 * footer button asks the ReservationActivity for the next page and shows a spinner until
 * hideLoading is called; removeFooter drops the footer row. Tapping a date fetches its slots
 * through Trans.getReserveTimes, parses, filters and sorts them, and stores a
 * ReservationTimesAdapter on that date's model, which binding then attaches. Tapping again
 * collapses the row by clearing that adapter.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Models.ReservationDatesModel;
import ir.bravalia.shafadoc.Models.ReservationTimesModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.ConvertDate;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.ReservationActivity;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReservationDatesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Dates in display order; while footer is true the footer occupies index arrayList.size().
     */
    private final List<ReservationDatesModel> arrayList;
    private final ReservationActivity context;
    private final long node_id;
    private final long id_2;
    /**
     * Passed to every ReservationTimesAdapter built for an expanded date.
     */
    private String description;
    /**
     * Starts true, so the footer shows its spinner until hideLoading switches it to the load-more
     * button.
     */
    private boolean loading = true;
    /**
     * While true, getItemCount adds one footer row after the dates.
     */
    private boolean footer = true;
    /**
     * Forwarded unchanged with every reserve-times request.
     */
    private boolean service;

    /**
     * Online consultation types; a non-empty list switches to online mode, which derives the
     * request flags, keeps only slots whose ft_type matches an entry, and makes the footer page
     * through getOnlineReserveData.
     */
    List<String> onlineReserve=new ArrayList<>();
    /**
     * These three stay null unless onlineReserve is non-empty when a holder is created, and are
     * sent as they are with the request.
     */
    String voice_adv=null;
    String video_adv=null;
    String text_adv=null;
    public ReservationDatesAdapter(ReservationActivity context, String description, long node_id, long id_2, boolean service) {
        this.context = context;
        this.node_id = node_id;
        this.id_2 = id_2;
        this.description = description;
        this.service = service;
        this.arrayList = new ArrayList<>();
    }

    /**
     * Appends without clearing or removing duplicates. The flags are derived in
     * onCreateViewHolder, so they reflect this list as it stands when a holder is created.
     */
    public void setOnlineReserveList(List<String> dataList){
        this.onlineReserve.addAll(dataList);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Derive the online consultation flags sent with the reserve-times request
        if(onlineReserve.size()>0){
            voice_adv="false";
            video_adv="false";
            text_adv="false";
            // Example: ["voice_adv", "text_adv"] gives voice_adv "True", video_adv "false" and
            // text_adv "True"; unknown entries change nothing.
            for(int i=0;i<onlineReserve.size();i++){
                if(onlineReserve.get(i).equals("voice_adv")){
                    voice_adv="True";
                }else if(onlineReserve.get(i).equals("video_adv")){
                    video_adv="True";
                }else if(onlineReserve.get(i).equals("text_adv")){
                    text_adv="True";
                }

            }
        }



        // Type 0 is a date row and type 1 the footer, as chosen by getItemViewType.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_reservationdate, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_load_more_footer, parent, false);
            return new FooterViewHolder(view);

        }
    }

    /**
     * Appends a page after the dates already shown; earlier pages are kept.
     */
    public void addItems(final List<ReservationDatesModel> list) {
        arrayList.addAll(list);
        notifyDataSetChanged();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            ReservationDatesModel model = arrayList.get(position);
            String date = model.date;
            // The fixed substrings expect the year at characters 0–3, the month at 5–6 and the day
            // at 8–9, as in a yyyy-MM-dd date; a shorter or non-numeric string throws here.
            int year = Integer.parseInt(date.substring(0, 4));
            int month = Integer.parseInt(date.substring(5, 7));
            int day = Integer.parseInt(date.substring(8, 10));
            ConvertDate convertDate = new ConvertDate(year, month, day);
            // Shows the Iranian date with Persian digits, followed in parentheses by the weekday,
            // the day number and the month name.
            viewHolder.date.setText(Utils.convertNumberToPersian(convertDate.getIranianDate()) + " (" + convertDate.getdayofweeks() + " " + Utils.convertNumberToPersian(convertDate.getIranianDay() + "") + " " + convertDate.getMonthString() + ")");
            // Even positions get a white card and odd ones colorBack2, alternating down the list.
            if(position%2==0){
                viewHolder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));
            }else {
                viewHolder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorBack2));
            }

            // A full date gets an orange capacity notice appended to its label and never shows
            // slots.
            if (model.isFull) {
                viewHolder.date.setText(Html.fromHtml(viewHolder.date.getText() + " - " + "<font color='#FD6601'>ظرفیت تکمیل</font>"));
                viewHolder.recyclerView.setVisibility(View.GONE);
            }else if (model.reservationTimesAdapter != null) {
                viewHolder.recyclerView.setAdapter(model.reservationTimesAdapter);
                viewHolder.recyclerView.setVisibility(View.VISIBLE);
            }else {
                // Hidden explicitly so a recycled holder does not show another date's slots.
                viewHolder.recyclerView.setVisibility(View.GONE);
            }
        } else {
            // Every other holder is the footer, since onCreateViewHolder makes only these two
            // types.
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
            if (loading) {
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.loadMore.setVisibility(View.GONE);
            } else {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.loadMore.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches the footer from its spinner back to the load-more button.
     */
    public void hideLoading() {
        loading = false;
        notifyDataSetChanged();
    }

    /**
     * Called only from the footer button; hiding the button while loading keeps it from being
     * pressed again.
     */
    private void showLoading() {
        loading = true;
        notifyDataSetChanged();
    }

    public void removeFooter() {
        this.footer = false;
        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        // Example: with 5 dates, position 5 is the footer. Once removeFooter runs the count equals
        // the size, so this position is never reached.
        if (position == arrayList.size()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        if (footer) {
            return arrayList.size() + 1;
        } else {
            return arrayList.size();
        }

    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        RecyclerView recyclerView;
        TextView date;
        CardView cardView;
        View progressBar;

        ViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.reserve_date_txt);
            cardView = view.findViewById(R.id.card_view);
            progressBar = view.findViewById(R.id.progressBar);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
            // Each date row owns a vertical list for its time slots.
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // No left inset; the right inset comes from the reservation_time_right_margin
            // dimension.
            Divider divider = new Divider(context, 0, (int) context.getResources().getDimensionPixelSize(R.dimen.reservation_time_right_margin));
            recyclerView.addItemDecoration(divider);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int pos = getAdapterPosition();
                    // NO_POSITION means the holder has no current row, so the tap is ignored.
                    if (pos != RecyclerView.NO_POSITION) {
                        ReservationDatesModel model = arrayList.get(getAdapterPosition());
                        if (!model.isFull) {
                            // An expanded date collapses; clearing the adapter makes later binds
                            // show it collapsed as well.
                            if (model.reservationTimesAdapter != null) {
                                recyclerView.setVisibility(View.GONE);
                                progressBar.setVisibility(View.GONE);
                                model.reservationTimesAdapter = null;
                            } else {
                                // A collapsed date shows the spinner until the request answers.
                                progressBar.setVisibility(View.VISIBLE);
                                AsyncResponse<String> callback=new AsyncResponse<String>() {
                                    @Override
                                    public void onResponse(String result) {
                                        // Runs after the request returns, by which time this
                                        // holder may be bound to another date. The results are
                                        // stored on the captured model, and its row is redrawn.
                                        Log.d("getReserveTimes", result);
                                        try {
                                            progressBar.setVisibility(View.GONE);
                                            List<ReservationTimesModel> reservationTimesArray = new ArrayList<>();
                                            JSONArray jsonArray = new JSONArray(result);
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject json = jsonArray.getJSONObject(i);
                                                ReservationTimesModel node = new ReservationTimesModel();


                                                // Online mode keeps a slot only when its ft_type
                                                // equals an entry of onlineReserve; slots with a
                                                // null ft_type are dropped.
                                                if(onlineReserve.size()>0){
                                                    for(int j=0;j<onlineReserve.size();j++){
                                                        if(!json.isNull("ft_type")){
                                                            node.ft_type = json.getString("ft_type");

                                                            if (onlineReserve.get(j).equals(json.getString("ft_type"))) {
                                                                node.id = json.getLong("id");
                                                                node.capacity = json.getInt("ft_capacity");
                                                                node.starttime = json.getString("ft_of_time");
                                                                node.finishtime = json.getString("ft_to_time");
                                                                node.description = json.getString("ft_description");
                                                                reservationTimesArray.add(node);
                                                            }
                                                        }

                                                    }
                                                }else {
                                                    // Regular mode keeps every slot; ft_type is copied
                                                    // only when the JSON holds a non-null value.
                                                    node.id = json.getLong("id");
                                                    node.capacity = json.getInt("ft_capacity");
                                                    node.starttime = json.getString("ft_of_time");
                                                    node.finishtime = json.getString("ft_to_time");
                                                    node.description = json.getString("ft_description");
                                                    if(!json.isNull("ft_type")){
                                                        node.ft_type = json.getString("ft_type");
                                                    }

                                                    reservationTimesArray.add(node);
                                                }

                                            }


                                            // The label's Iranian date is rebuilt from the
                                            // captured model, not from whatever this holder now
                                            // shows.
                                            String date = model.date;
                                            int year = Integer.parseInt(date.substring(0, 4));
                                            int month = Integer.parseInt(date.substring(5, 7));
                                            int day = Integer.parseInt(date.substring(8, 10));
                                            ConvertDate convertDate = new ConvertDate(year, month, day);

                                            // Sorts slots by start time parsed as HH:mm:ss, e.g.
                                            // "09:30:00" before "14:00:00". A parse failure
                                            // compares as equal, and since Collections.sort is
                                            // stable such slots keep their relative order.
                                            Collections.sort(reservationTimesArray, new Comparator<ReservationTimesModel>() {
                                                @Override
                                                public int compare(ReservationTimesModel firstObject, ReservationTimesModel secondObject) {
                                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                                                    try {
                                                        return simpleDateFormat.parse(firstObject.starttime).compareTo(simpleDateFormat.parse(secondObject.starttime));
                                                    } catch (ParseException e) {
                                                        return 0;
                                                    }
                                                }
                                            });

                                            // The Iranian date is joined as year/month/day without
                                            // zero padding and passed with the weekday to the slot
                                            // list.
                                            model.reservationTimesAdapter = new ReservationTimesAdapter(reservationTimesArray, description, convertDate.getIranianYear() + "/" + convertDate.getIranianMonth() + "/" + convertDate.getIranianDay(), convertDate.getdayofweeks(), context);
                                            // indexOf finds the model's current row even if more
                                            // pages were added meanwhile; the redraw binds the new
                                            // adapter into whichever holder shows that row.
                                            notifyItemChanged(arrayList.indexOf(model));

                                        } catch (JSONException e) {
                                            // A parse error only logs; the spinner was already
                                            // hidden and the model keeps no adapter, so the row
                                            // stays collapsed.
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onErrorResponse(String error) {
                                        // The model is left unchanged, so tapping the date again
                                        // repeats the request.
                                        progressBar.setVisibility(View.GONE);
                                        Utils.customToast(context, "عدم برقراری ارتباط اینترنتی");
                                    }
                                };
                                // The request carries both node ids, the raw date string, the
                                // service flag and the three online flags.
                                Trans.getReserveTimes(callback, context.getTAG(), id_2, node_id, model.date,service,voice_adv,video_adv,text_adv);
                            }
                        }
                    }
                }
            });
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        View loadMore;
        View progressBar;

        FooterViewHolder(@NonNull View itemView) {
            super(itemView);
            this.loadMore = itemView.findViewById(R.id.more_btn);
            this.progressBar = itemView.findViewById(R.id.progressBar);
            this.loadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner is shown before asking the activity for the next page, which
                    // replaces the button until hideLoading.
                    showLoading();
                    // The online flow pages its own dates.
                    if (onlineReserve.size() > 0)
                        context.getOnlineReserveData();
                    else
                        context.getData();
                }
            });
        }
    }

    /**
     * Draws the line_divider drawable under each child row, inset horizontally by the given
     * margins.
     */
    private class Divider extends RecyclerView.ItemDecoration {
        private Drawable mDivider;
        int leftMargin;
        int rightMargin;

        Divider(Context context, int leftMargin, int rightMargin) {
            this.mDivider = context.getResources().getDrawable(R.drawable.line_divider);
            this.leftMargin = leftMargin;
            this.rightMargin = rightMargin;
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The horizontal bounds are the same for every child: the padding plus the insets.
            int left = parent.getPaddingLeft() + leftMargin;
            int right = parent.getWidth() - parent.getPaddingRight() - rightMargin;
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Each line starts at the child's bottom edge plus its bottom margin and is as
                // tall as the drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
