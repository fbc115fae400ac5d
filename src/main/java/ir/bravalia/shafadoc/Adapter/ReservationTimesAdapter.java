/*
 * Renders the reservation time slots of one date as RecyclerView rows. Each row shows a time
 * range, capacity, an optional description and a period icon, plus a reserve button whose label
 * and tint depend on the slot's ft_type. The adapter-wide description is appended to every row's
 * own description. Tapping a row's button sends the slot's id, formatted time, "date (dateDay)"
 * label, type and description back to the hosting ReservationActivity through showReserveActivity.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.res.ColorStateList;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Models.ReservationTimesModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.ReservationActivity;

import java.util.List;

public class ReservationTimesAdapter extends RecyclerView.Adapter<ReservationTimesAdapter.ViewHolder> {
    /**
     * Shared note added under every row's own description; it must not be null, because
     * onBindViewHolder calls isEmpty on it.
     */
    private String description;

    private final List<ReservationTimesModel> arrayList;
    private final ReservationActivity context;
    private final String date;
    private final String dateDay;

    /**
     * The list is held by reference and is not copied, so changes to it only show after the
     * adapter is notified.
     */
    ReservationTimesAdapter(List<ReservationTimesModel> arrayList, String description, String date, String dateDay, ReservationActivity context) {
        this.arrayList = arrayList;
        this.context = context;
        this.date = date;
        this.description = description;
        this.dateDay = dateDay;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView capacity;
        TextView description;
        Button button;
        ImageView avatar;
        /**
         * Captured once per holder from the inflated layout so that binding can restore the button
         * after a recycled row was restyled for a consultation type.
         */
        CharSequence defaultButtonText;
        ColorStateList defaultButtonTint;

        ViewHolder(View itemView) {
            super(itemView);

            time = itemView.findViewById(R.id.reserve_times_time);
            capacity = itemView.findViewById(R.id.reserve_times_capacity);
            button = itemView.findViewById(R.id.button);
            description = itemView.findViewById(R.id.reserve_times_description);
            avatar = itemView.findViewById(R.id.avatar);
            defaultButtonText = button.getText();
            defaultButtonTint = button.getBackgroundTintList();

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder whose row is being removed or re-laid out reports NO_POSITION; in
                    // that case the click is ignored instead of indexing the list with -1.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        ReservationTimesModel model = arrayList.get(position);
                        // A finish time of "00:00:00" means the slot has no end, so only the start
                        // is passed. For example, start "08:30:00" with finish "09:00:00" becomes
                        // "08:30 - 09:00". substring(0, 5) needs at least five characters.
                        if (model.finishtime.equals("00:00:00")) {
                            context.showReserveActivity(model.id, model.starttime.substring(0, 5), date + " (" + dateDay + ")", model.ft_type, model.description);
                        } else {
                            context.showReserveActivity(model.id, model.starttime.substring(0, 5) + " - " + model.finishtime.substring(0, 5), date + " (" + dateDay + ")", model.ft_type, model.description);
                        }
                    }
                }
            });

        }
    }

    @NonNull
    @Override
    public ReservationTimesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ReservationTimesAdapter.ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_layout_reservationtime, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReservationTimesAdapter.ViewHolder ViewHolder, int i) {

        ReservationTimesModel model = arrayList.get(i);

        // The hour is the text before the first colon, so start times must begin with digits, as
        // in "14:30:00" giving 14.
        int hour = Integer.parseInt(model.starttime.split(":")[0]);
        // The first row keeps -1, which lies outside every period, so it always gets an icon.
        int prevHour = -1;
        if (i > 0) {
            prevHour = Integer.parseInt(arrayList.get(i - 1).starttime.split(":")[0]);
        }

        // The time-of-day icon is shown only on the first slot of each period
        if (hour > 0 && hour <= 12) {
            // The icon is cleared when the previous slot is in the same period. For example, hours
            // 9, 10 and 14 give morning, none and noon.
            if (prevHour > 0 && prevHour <= 12) {
                ViewHolder.avatar.setImageDrawable(null);
            } else {
                ViewHolder.avatar.setImageResource(R.mipmap.morning);
            }
        } else if (hour > 12 && hour <= 16) {
            if (prevHour > 12 && prevHour <= 16) {
                ViewHolder.avatar.setImageDrawable(null);
            } else {
                ViewHolder.avatar.setImageResource(R.mipmap.noon);
            }
        } else if (hour > 16 && hour <= 19) {
            if (prevHour > 16 && prevHour <= 19) {
                ViewHolder.avatar.setImageDrawable(null);
            } else {
                ViewHolder.avatar.setImageResource(R.mipmap.evening);
            }
        } else {
            // Hour 0 and hours above 19 both belong to the night period, so a previous hour of 0
            // counts as the same period.
            if (prevHour == 0 || (prevHour > 19 && prevHour <= 24)) {
                ViewHolder.avatar.setImageDrawable(null);
            } else {
                ViewHolder.avatar.setImageResource(R.mipmap.night);
            }
        }

        if (model.finishtime.equals("00:00:00")) {
            ViewHolder.time.setText(Html.fromHtml("<b>ساعت: </b>" + Utils.convertNumberToPersian(model.starttime.substring(0, 5))));
        } else {
            ViewHolder.time.setText(Html.fromHtml("<b>ساعت: </b>" + Utils.convertNumberToPersian(model.starttime.substring(0, 5) + " - " + model.finishtime.substring(0, 5))));
        }

        // INVISIBLE rather than GONE keeps the button's space in full rows, so rows stay aligned.
        if (model.capacity != 0) {
            ViewHolder.capacity.setText(
                    Html.fromHtml("<b>ظرفیت: </b>" + Utils.convertNumberToPersian(model.capacity + "") + " نفر")
            );
            ViewHolder.button.setVisibility(View.VISIBLE);
        } else {
            ViewHolder.capacity.setText(Html.fromHtml("<font color='#FD6601'>ظرفیت تکمیل</font>"));
            ViewHolder.button.setVisibility(View.INVISIBLE);
        }
        // This local shadows the field. The row's own text comes first and the shared note follows
        // after a <br> only when both exist.
        String description = "";
        if (model.description != null && !model.description.isEmpty()) {
            description = "<b>توضیحات: </b>" + Utils.convertNumberToPersian(model.description);
        }
        if (!this.description.isEmpty()) {
            description += (!description.isEmpty() ? "<br>" : "") + this.description;
        }
        if (!description.isEmpty()) {
            ViewHolder.description.setText(Html.fromHtml(description));
            ViewHolder.description.setVisibility(View.VISIBLE);
        } else {
            // GONE collapses the empty description so rows without text take no height.
            ViewHolder.description.setVisibility(View.GONE);
        }
        // A null or other ft_type gets the button's text and tint from the layout.
        ViewHolder.button.setBackgroundTintList(ViewHolder.defaultButtonTint);
        // Both resets run on every bind, because a recycled holder would otherwise keep a previous
        // slot's consultation label and tint.
        ViewHolder.button.setText(ViewHolder.defaultButtonText);
        if (model.ft_type != null) {
            if (model.ft_type.equals("voice_adv")) {
                ViewHolder.button.setBackgroundTintList(context.getResources().getColorStateList(R.color.online_consultation));
                ViewHolder.button.setText("مشاوره تلفنی");
            } else if (model.ft_type.equals("video_adv")) {
                ViewHolder.button.setBackgroundTintList(context.getResources().getColorStateList(R.color.hosp));
                ViewHolder.button.setText("مشاوره تصویری");
            } else if (model.ft_type.equals("text_adv")) {
                ViewHolder.button.setBackgroundTintList(context.getResources().getColorStateList(R.color.attention));
                ViewHolder.button.setText("مشاوره متنی");
            }
        }
    }

    @Override
    public int getItemCount() {
        // The row count follows the list's current size on each call.
        return arrayList.size();
    }

}
