/*
 * Binds a list of DoseTime rows to the item_entry view. Editing is on only when the adapter is
 * built in AddMedicinActivity. A count edit is written back into the DoseTime the holder is bound
 * to, which is an item of the list the caller passed.
 */
package com.example.myapplication.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.myapplication.AddMedicinActivity;
import com.example.myapplication.DoseTime;
import com.example.myapplication.R;

import java.util.List;

/**
 * The doses of a day: time, count and form. On the add screen a tap on a time opens the time
 * picker and the count can be changed; elsewhere the rows only show.
 */
public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.EntryHolder> {

    private final Context context;
    private final List<DoseTime> doseTimes;
    private final boolean editable;

    public EntryAdapter(Context context, List<DoseTime> doseTimes) {
        this.context = context;
        this.doseTimes = doseTimes;
        // Decided once from the context: built in AddMedicinActivity, the rows can be edited;
        // anywhere else they only show.
        this.editable = context instanceof AddMedicinActivity;
    }

    @Override
    public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EntryHolder(LayoutInflater.from(context).inflate(R.layout.item_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(EntryHolder holder, int position) {
        DoseTime doseTime = doseTimes.get(position);
        // Unbinding first matters because setText on count fires the TextWatcher. Without it, a
        // recycled holder would write this row's count into the DoseTime it showed before.
        holder.doseTime = null;
        holder.time.setText(doseTime.time);
        // Falls back to dose when count is unset, the name ShowdataActivity fills in.
        holder.count.setText(doseTime.count != null ? doseTime.count : doseTime.dose);
        // Likewise falls back to form when type is unset.
        holder.type.setText(doseTime.type != null ? doseTime.type : doseTime.form);
        holder.count.setEnabled(editable);
        // Rebinding only after the texts are set means later edits go to this row's DoseTime.
        holder.doseTime = doseTime;
    }

    @Override
    public int getItemCount() {
        return doseTimes.size();
    }

    class EntryHolder extends RecyclerView.ViewHolder {
        final TextView time, type;
        final EditText count;
        DoseTime doseTime;

        EntryHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.entry_time);
            count = itemView.findViewById(R.id.entry_count);
            type = itemView.findViewById(R.id.entry_type);
            time.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The static picker call gets no row position, so which dose it changes is up
                    // to AddMedicinActivity.
                    if (editable) AddMedicinActivity.showTimePicker();
                }
            });
            count.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Stores the typed text as the count only on the add screen, and only while a
                    // DoseTime is bound.
                    if (doseTime != null && editable) doseTime.count = s.toString();
                }
            });
        }
    }
}
