/*
 * Shows hospital speciality titles as RecyclerView rows, each row a single text view holding one
 * model's title. Titles come from the array given at construction until setCatList supplies a
 * non-empty list, which then takes priority. getItemCount and onBindViewHolder apply the same
 * non-empty test, so the count and the source read during binding always agree.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Models.HospitalSpModel;
import ir.bravalia.shafadoc.R;

import java.util.ArrayList;
import java.util.List;

public class HospitalSpecialityAdapter extends RecyclerView.Adapter<HospitalSpecialityAdapter.ViewHolder> {
    private final HospitalSpModel[] catModels;
    private List<HospitalSpModel> catList;
    private final Context context;

    /**
     * Copies the given items into a fresh ArrayList, so later changes to the caller's list do not
     * reach the adapter, then redraws every row. Passing an empty list makes the adapter fall back
     * to the construction array.
     */
    public void setCatList(List<HospitalSpModel> data_list) {
        this.catList = new ArrayList<>();
        this.catList.addAll(data_list);
        notifyDataSetChanged();
    }


    public HospitalSpecialityAdapter(HospitalSpModel[] catModels, Context context) {
        this.catModels = catModels;
        this.context = context;
    }


    @NonNull
    @Override
    public HospitalSpecialityAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_hospital_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HospitalSpecialityAdapter.ViewHolder holder, int position) {
        // Uses the same test as getItemCount, so position is in range for whichever collection was
        // counted.
        if (catList != null && catList.size() > 0) {
            holder.cat_text.setText(catList.get(position).title);

        } else {
            // A null entry clears the text, so a recycled holder does not keep the previous
            // row's title.
            HospitalSpModel mainModel = catModels[position];
            if (mainModel != null) {
                holder.cat_text.setText(mainModel.title);
            } else {
                holder.cat_text.setText("");
            }

        }

    }


    @Override
    public int getItemCount() {
        // Example: with a 3-item list and a 5-item array the count is 3; after setCatList with an
        // empty list it becomes 5; with neither source it is 0.
        if (catList != null && catList.size() > 0) {
            return catList.size();
        } else if (catModels != null) {
            return catModels.length;
        }

        return 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView cat_text;

        ViewHolder(View itemView) {
            super(itemView);
            // The text view is looked up once per inflated row, so binding a recycled holder only
            // sets its text.
            cat_text = itemView.findViewById(R.id.cat_txt);
        }

    }
}
