/*
 * Shows search suggestions. Each row has its title highlighted where it contains the search text,
 * plus a description line, a type icon and, for non-zero types, an avatar. setList replaces the
 * whole list and the search term together and redraws every row. Until it is called the list is
 * empty, so no row is bound.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.bravalia.shafadoc.Models.SuggestsModel;
import ir.bravalia.shafadoc.R;

import java.util.ArrayList;
import java.util.List;

public class SuggestListAdapter extends RecyclerView.Adapter<SuggestListAdapter.ViewHolder> {

    private List<SuggestsModel> list;
    private final Context context;
    /**
     * Term to highlight. It must be non-null whenever the list has items, since binding passes it
     * to String.replace.
     */
    private String searched;

    final class ViewHolder extends RecyclerView.ViewHolder {

        ImageView type_img;
        TextView suggest_title;
        TextView suggest_type;
        ImageView avatar;

        ViewHolder(View itemView) {
            super(itemView);

            type_img = itemView.findViewById(R.id.type_img);
            suggest_title = itemView.findViewById(R.id.title);
            suggest_type = itemView.findViewById(R.id.type);
            avatar = itemView.findViewById(R.id.avatar);

        }
    }

    public SuggestListAdapter(final Context context) {

        this.context = context;
        this.list = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_layout_suggest, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {


        SuggestsModel s = list.get(position);

        // Every exact, case-sensitive occurrence is wrapped in a colored font tag and the result
        // is parsed as HTML. For title "cardio center" and term "card", the row shows "cardio
        // center" with only "card" colored.
        viewHolder.suggest_title.setText(Html.fromHtml(s.title.replace(searched, "<font color='#FD6601'>"+searched+"</font>")));
        viewHolder.suggest_type.setText(s.desc);
        // Type 0 hides the avatar and other types show it; both branches set visibility because
        // recycled holders keep the last row's setting.
        if (s.type == 0) {
            viewHolder.type_img.setImageResource(R.drawable.spe_small_icon);
            viewHolder.avatar.setVisibility(View.GONE);
        } else {
            viewHolder.type_img.setImageResource(R.drawable.hosp_small_icon);
            viewHolder.avatar.setVisibility(View.VISIBLE);

            Glide.with(context)
                    .load("https://clinic-portal.example/" + s.avatar)
                    .centerCrop()
                    .into(viewHolder.avatar);

        }
    }

    public void setList(List<SuggestsModel> list, String searched) {
        this.list = list;
        this.searched = searched;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

}
