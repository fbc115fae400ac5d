/*
 * Fills the home screen with ten icon tiles, each pairing an image fetched with Glide and a title
 * from the main_items string array. The row position indexes both the icon file name array and the
 * title array, so entries at the same index describe the same tile.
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

import ir.bravalia.shafadoc.R;

public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private String[] iconsTitle;
    /**
     * Path placed between the host and the icon file name in each image URL.
     */
    private final String fileUrl = "/Content/assets/global/img/icons/";
    /**
     * Index order must match the main_items title array, since both are read with the same
     * position.
     */
    private String[] icons = new String[]{"hospital_clinic.png","hospital.png","clinic.png","paraclinic.png","specs.png","center.png","online_consultation.png","lab.png","news.png","drugstore.png"};

    public MainAdapter(Context context) {
        this.context = context;
        iconsTitle = context.getResources().getStringArray(R.array.main_items);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_main_icon, parent, false);
        return new IconViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates IconViewHolder, so this check holds for every row.
        if (holder instanceof IconViewHolder) {
            IconViewHolder iconHolder = (IconViewHolder) holder;
            // Example: position 1 loads the host, then fileUrl, then "hospital.png", and shows the
            // second title of main_items.
            Glide.with(context).load("https://appointments.example/" + fileUrl + icons[position]).into(iconHolder.image);
            iconHolder.title.setText(iconsTitle[position]);
        }
    }

    @Override
    public int getItemCount() {
        // The fixed count equals the ten entries of icons, and main_items must hold at least ten
        // titles for binding to stay in range.
        return 10;
    }



    class IconViewHolder extends RecyclerView.ViewHolder {
        ImageView comming_soon;
        TextView title;
        ImageView image;

        IconViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
        }
    }





}
