// Placeholder until the lead merges the search issue's NodesAdapter: lists the centres' names only.
package ir.bravalia.shafadoc.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ir.bravalia.shafadoc.Models.BaseNodeModel;

public class NodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List arrayList;

    public NodesAdapter(List arrayList, Context context, View view) {
        this.arrayList = arrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(((BaseNodeModel) arrayList.get(position)).name);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }
}
