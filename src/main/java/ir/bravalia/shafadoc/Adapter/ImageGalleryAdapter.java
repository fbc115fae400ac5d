/*
 * Shows image thumbnails loaded with Glide and opens ImageGalleryActivity at the tapped image. The
 * same file name array drives the row count, the thumbnail URLs and the extra handed to the
 * gallery screen. Each thumbnail URL is a fixed base path joined with the file name.
 */
package ir.bravalia.shafadoc.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.activities.ImageGalleryActivity;

public class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.ViewHolder> {
    private final String url;
    private String[] list;
    private Context context;

    public ImageGalleryAdapter(String[] list, Context context) {
        this.list = list;
        this.context = context;
        // Base path that every file name in list is appended to when building a thumbnail URL.
        this.url = "https://appointments.example//Content/images/Files/Thumb/";
    }

    @NonNull
    @Override
    public ImageGalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_image_gallery, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageGalleryAdapter.ViewHolder holder, int position) {
        // Spaces are replaced with %20 so names containing spaces form a valid URL, e.g. "a b.jpg"
        // loads the base path plus "a%20b.jpg". centerCrop fills the view while keeping the aspect
        // ratio.
        Glide.with(context).load(url + list[position].replaceAll(" ", "%20")).centerCrop().into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return list.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            // The row layout's root view is cast directly, so that root must be an ImageView.
            imageView = (ImageView) view;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ImageGalleryActivity.class);
                    intent.putExtra("images", list);
                    // The position is read at click time, so it is the holder's current index even
                    // after recycling; the gallery receives the whole array and opens at this
                    // index.
                    intent.putExtra("index", getAdapterPosition());
                    // Android requires this flag when an activity is started from a context that
                    // is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }
    }
}
