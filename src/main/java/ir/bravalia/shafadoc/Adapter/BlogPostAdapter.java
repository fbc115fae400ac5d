/*
 * Shows blog feed items as rows with a title and image, followed by one extra footer row.
 * getItemCount adds one to the list size, and getItemViewType marks the last position as type 1.
 * onCreateViewHolder picks the footer layout for that type and the post layout otherwise. Tapping
 * a post opens its link in a Custom Tab, while the footer opens the site's articles page. A
 * missing handler activity raises ActivityNotFoundException, which is caught, so the tap then does
 * nothing.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.bravalia.shafadoc.BuildConfig;
import ir.bravalia.shafadoc.Models.RSSFeedModel;
import ir.bravalia.shafadoc.R;

import java.util.List;

public class BlogPostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows are read straight from this list, so changes to it need a notify call to show.
     */
    List<RSSFeedModel> list;
    Context context;

    public BlogPostAdapter(List<RSSFeedModel> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 from getItemViewType is a post; any other type gets the footer.
        if (viewType == 0)
            return new BlogPostAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_blog_post, parent, false));
        else{
            return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_load_more_footer, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer needs no binding, since its constructor sets it up fully.
        if (holder instanceof BlogPostAdapter.ViewHolder) {
            BlogPostAdapter.ViewHolder holder1 = ((BlogPostAdapter.ViewHolder) holder);

            holder1.title.setText(list.get(position).title);

            // The placeholder image is shown while the post image loads.
            Glide.with(context)
                    .load(list.get(position).image)
                    .placeholder(R.mipmap.news_feed)
                    .into(holder1.image);
        }
    }

    @Override
    public int getItemCount() {
        // For example, 3 posts give 4 positions: 0 to 2 are posts and 3 is the footer; an empty
        // list still shows the footer alone.
        return list.size() + 1;
    }

    // The extra last position holds the "load more" footer
    @Override
    public int getItemViewType(int position) {
        // Only position list.size(), one past the last post, is the footer.
        if (position == list.size())
            return 1;
        else
            return 0;
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder{

        View loadMore;

        FooterViewHolder(View view){
            super(view);
            loadMore = view.findViewById(R.id.more_btn);
            // The footer always shows the more button and hides its progress bar, because loading
            // more is done by opening the site, not in place.
            loadMore.setVisibility(View.VISIBLE);
            view.findViewById(R.id.progressBar).setVisibility(View.GONE);
            loadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
                        builder.setShowTitle(true);
                        builder.enableUrlBarHiding();
                        builder.setSecondaryToolbarColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        CustomTabsIntent customTabsIntent = builder.build();
                        // NEW_TASK lets the launch work when the context is not an Activity
                        // context.
                        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The articles path is appended to BuildConfig.SU, which already ends with
                        // a slash.
                        customTabsIntent.launchUrl(context, Uri.parse(BuildConfig.SU + "fa/Articles"));
                    }catch (ActivityNotFoundException ignored){}
                }
            });
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView image;

        public ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            image = view.findViewById(R.id.image);

            // The whole row is clickable, not just the title or image.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
                        builder.setShowTitle(true);
                        builder.enableUrlBarHiding();
                        builder.setSecondaryToolbarColor(context.getResources().getColor(R.color.colorPrimaryDark));
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The position is read at click time, so the link matches the row now
                        // shown in this holder.
                        customTabsIntent.launchUrl(context, Uri.parse(list.get(getAdapterPosition()).link));
                    }catch (ActivityNotFoundException ex){
                        // Unlike the footer, a failed launch here is logged rather than silently
                        // dropped.
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
}
