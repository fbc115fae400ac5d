/*
 * Shows a list of doctor entries whose rows each carry the doctor's name, first membership name
 * and an avatar loaded by Glide. Each row's alarm button opens a confirmation dialog. On confirm,
 * Trans.removeReservationTimeAlarm is called with the first membership id and the doctor id. Only
 * in its success callback is the matching (membership id, doctor id) pair dropped from the list
 * stored through Utils, and the model removed from the shared list with a row-removal
 * notification. A failed request only shows a toast.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.bravalia.shafadoc.Models.DocModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import java.util.List;

public class AlarmsAdapter extends RecyclerView.Adapter<AlarmsAdapter.ViewHolder> {

    /**
     * Held by reference and shrunk in place after a successful removal, so whoever passed the list
     * in sees those removals too.
     */
    private final List<DocModel> arrayList;
    private final Context context;
    private final String docAvatarUrl;
    private final View view;

    public AlarmsAdapter(List<DocModel> arrayList, Context context, View view) {
        this.arrayList = arrayList;
        this.context = context;
        this.view = view;
        // Each model's avatar file name is appended to this base path when the row is bound.
        docAvatarUrl = "https://clinic.example//Content/images/avatars/";
    }

    @NonNull
    @Override
    public AlarmsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false leaves attaching the row to RecyclerView while still
        // applying the parent's layout params.
        return new AlarmsAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_alarm, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AlarmsAdapter.ViewHolder holder, int position) {
        DocModel model = arrayList.get(position);

        holder.title.setText(model.name);
        // Every model must carry at least one membership entry, since the first one is read here
        // and again when the alarm is removed.
        holder.title2.setText(model.memberShip.get(0).name);
        // Glide loads asynchronously and center-crops into the view, so a recycled holder is
        // simply given a new request.
        Glide.with(context).load(docAvatarUrl + model.avatar).centerCrop().into(holder.avatar);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * An inner, non-static class, so its listeners can reach the adapter's context and list.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView title2;
        TextView title;
        ImageView avatar;
        ImageView alarmButton;

        public ViewHolder(View view) {
            super(view);

            title2 = view.findViewById(R.id.doc_title2);
            title = view.findViewById(R.id.doc_title);
            avatar = view.findViewById(R.id.avatar);
            alarmButton = view.findViewById(R.id.reserve_alarm_button);
            // The listener is attached once, when the holder is created; the row it acts on is
            // resolved at click time, so recycled holders act on their current row.
            alarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Title and text views in this layout are filled only after show(), once the
                    // layout is part of the dialog.
                    builder.setView(R.layout.layout_dialog);
                    builder.setPositiveButton("بله",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Guards against reading a row from an already emptied list.
                                    if(arrayList.isEmpty())
                                        return;
                                    // The model is captured here so the callback removes this
                                    // doctor even if positions shift while the request is pending.
                                    DocModel model = arrayList.get(getAdapterPosition());
                                    // The row and the stored entry are removed only once the
                                    // server has answered successfully.
                                    Trans.removeReservationTimeAlarm(new AsyncResponse<String>() {
                                        @Override
                                        public void onErrorResponse(String error) {
                                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onResponse(String response) {
                                            // Drop the stored (membership id, doctor id) alarm entry as well
                                            List<Pair<Long, Long>> reservationTimeAlarms =
                                                    Utils.getReservationTimeAlarms(context);
                                            // Ids are boxed to Long so the new Pair can equal the
                                            // stored Pair<Long, Long> entries; with no match the
                                            // list is written back unchanged.
                                            reservationTimeAlarms.remove(new Pair<>(Long.valueOf(model.memberShip.get(0).id), Long.valueOf(model.id)));
                                            Utils.setReservationTimeAlarms(context, reservationTimeAlarms);

                                            // The index is looked up again, using DocModel's
                                            // equals, because rows may have moved since the click;
                                            // if the model is already gone, nothing is removed.
                                            int index = arrayList.indexOf(model);
                                            if (index < 0)
                                                return;
                                            arrayList.remove(index);
                                            // The list must shrink before this call so
                                            // getItemCount already matches the notified removal.
                                            AlarmsAdapter.this.notifyItemRemoved(index);
                                        }
                                    }, "", model.memberShip.get(0).id, model.id);
                                }
                            });

                    // A null listener leaves the negative button just dismissing the dialog.
                    builder.setNegativeButton("خیر", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // getButton is only usable after show(), hence the sizing here; getDimension
                    // returns pixels, matching COMPLEX_UNIT_PX.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            context.getResources().getDimension(R.dimen.dialog_button_text_size));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            context.getResources().getDimension(R.dimen.dialog_button_text_size));

                    ((TextView)dialog.findViewById(R.id.title)).setText("حذف اطلاع رسانی");
                    ((TextView)dialog.findViewById(R.id.text)).setText("آیا از حذف این پزشک از لیست اطلاع رسانی\u200cهای خود مطمئن هستید؟");
                }
            });
        }
    }
}
