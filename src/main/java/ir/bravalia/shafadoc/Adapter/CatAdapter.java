/*
 * Shows category tiles, each with a title and an icon loaded by Glide from a fixed host, the icons
 * path, the model's img value and ".png". Tiles come from the constructor array until setCatList
 * supplies a non-empty list. From then on that list drives both getItemCount and onBindViewHolder,
 * and an empty list falls back to the array.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.bravalia.shafadoc.Models.CatModel;
import ir.bravalia.shafadoc.R;

import java.util.ArrayList;
import java.util.List;

public class CatAdapter extends RecyclerView.Adapter<CatAdapter.ViewHolder> {
    private final String fileUrl = "/Content/assets/global/img/icons/";
    private final CatModel[] catModels;
    private final Context context;

    private List<CatModel> catList;

    public CatAdapter(CatModel[] catModels, Context context) {
        this.catModels = catModels;
        this.context = context;
    }

    /**
     * Copies the entries into a new ArrayList, so later changes to the caller's list do not alter
     * the adapter. It then rebinds every tile.
     */
    public void setCatList(List<CatModel> catList) {
        this.catList = new ArrayList<>();
        this.catList.addAll(catList);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CatAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CatAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Uses the same condition as getItemCount, so positions always index the source that was
        // counted.
        if (catList != null && catList.size() > 0) {
            holder.cat_text.setText(catList.get(position).title);
            Glide.with(context)
                    .load("https://doctors.example/" + fileUrl + catList.get(position).img + ".png")
                    .centerCrop().into(holder.cat_img);
        } else {
            CatModel model = catModels[position];
            // Null slots in the array are skipped, which leaves that holder's views as they were.
            if (model != null) {
                holder.cat_text.setText(model.title);
                Glide.with(context)
                        .load("https://doctors.example/" + fileUrl + model.img + ".png")
                        .centerCrop().into(holder.cat_img);
            }
        }
    }

    @Override
    public int getItemCount() {
        // For example, a catList of 4 gives 4. An empty catList with an array of 10 gives 10. A
        // null list with a null array gives 0.
        if (catList != null && catList.size() > 0) {
            return catList.size();
        } else {
            if (catModels != null) return catModels.length;
        }
        return 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView cat_text;
        ImageView cat_img;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            cat_text = itemView.findViewById(R.id.cat_txt);
            cat_img = itemView.findViewById(R.id.cat_img);
        }
    }
}
