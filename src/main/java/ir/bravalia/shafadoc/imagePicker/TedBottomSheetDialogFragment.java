/*
 * An image picker sheet that shares a BaseBuilder with its creator: the builder holds the
 * listener, the peek height and the selected Uri, and both the sheet and its grid adapter read and
 * write it. create() attaches the builder, and show() adds the sheet under a fixed tag.
 * onCreateView loads file Uris from MediaStore into pictures and shows them in a 3-column grid. A
 * tap stores the pick in the builder, shows the caption panel and rebinds the grid to move the
 * highlight. The done button passes the pick and the caption to the listener, and onStart applies
 * the peek height.
 */
package ir.bravalia.shafadoc.imagePicker;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ir.bravalia.shafadoc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet listing the device's pictures, newest first. Tapping one opens the caption
 * panel with its file name; confirming hands the picture and the typed caption to the listener.
 */
public class TedBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri, String caption);
    }

    public interface OnMultiImageSelectedListener {
        void onImagesSelected(List<Uri> uriList);
    }

    /**
     * Set only by BaseBuilder.create and never saved, so a sheet the system rebuilds has null here
     * and onCreate dismisses it.
     */
    private BaseBuilder<?> builder;
    /**
     * Positions in this list match adapter positions, so the click handler and onBindViewHolder
     * index it directly.
     */
    private final List<Uri> pictures = new ArrayList<>();

    /**
     * Uses one fixed tag for every picker shown this way.
     */
    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "TedBottomSheetDialogFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker rebuilt by the system has lost its listener, so it closes.
        if (builder == null)
            dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tedbottompicker_content_view, container, false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.tedbottompicker_title);
        loadPictures();
        RecyclerView gallery = view.findViewById(R.id.rc_gallery);
        gallery.setLayoutManager(new GridLayoutManager(getContext(), 3));
        gallery.setAdapter(new GalleryAdapter());
        view.findViewById(R.id.btn_caption_done).setOnClickListener(v -> {
            // Done with no selection, or with no listener, just closes the sheet; the caption is
            // read from the field at the moment of the tap.
            if (builder != null && builder.onImageSelectedListener != null && builder.selectedUri != null)
                builder.onImageSelectedListener.onImageSelected(builder.selectedUri,
                        ((EditText) view.findViewById(R.id.et_caption_desc)).getText().toString());
            // The loss-allowing form still closes the sheet if its state has already been saved.
            dismissAllowingStateLoss();
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // A peek height of 0 or less keeps the default; otherwise the Material sheet view inside
        // the dialog is looked up and its behaviour adjusted.
        if (dialog != null && builder != null && builder.peekHeight > 0) {
            View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null)
                BottomSheetBehavior.from(sheet).setPeekHeight(builder.peekHeight);
        }
    }

    /**
     * Clearing first keeps a rebuilt view from doubling the list; the query reads only the DATA
     * path column, newest first by DATE_ADDED.
     */
    private void loadPictures() {
        pictures.clear();
        try (Cursor cursor = requireContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor == null)
                return;
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a path are skipped, and each path becomes a file Uri.
                if (path != null)
                    pictures.add(Uri.fromFile(new File(path)));
            }
        } catch (RuntimeException e) {
            // No media store: the list stays empty.
        }
    }

    /**
     * The pick goes into the builder even when the view is gone; a full refresh clears the old
     * highlight and sets the new one.
     */
    private void select(Uri uri) {
        builder.selectedUri = uri;
        View view = getView();
        if (view == null)
            return;
        view.findViewById(R.id.caption_parent).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_caption_filename)).setText(uri.getLastPathSegment());
        ((RecyclerView) view.findViewById(R.id.rc_gallery)).getAdapter().notifyDataSetChanged();
    }

    private class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.Holder> {
        class Holder extends RecyclerView.ViewHolder {
            final ImageView thumbnail;

            Holder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.iv_thumbnail);
                itemView.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    // NO_POSITION occurs while the adapter is mid-update; the tap is then dropped
                    // instead of indexing out of range.
                    if (position != RecyclerView.NO_POSITION)
                        select(pictures.get(position));
                });
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.tedbottompicker_grid_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Uri uri = pictures.get(position);
            // The cell matching builder.selectedUri by equals is highlighted, so a Uri set in
            // advance through setSelectedUri shows as picked when it equals the file Uri.
            holder.itemView.setSelected(uri.equals(builder.selectedUri));
            // Glide ties the load to the thumbnail view, scaling and cropping it to fill the cell.
            Glide.with(holder.thumbnail).load(uri).centerCrop().into(holder.thumbnail);
        }

        @Override
        public int getItemCount() {
            return pictures.size();
        }
    }

    /**
     * Collects the picker's settings and listeners; create() makes the sheet.
     */
    public abstract static class BaseBuilder<T extends BaseBuilder<T>> {
        protected final FragmentActivity fragmentActivity;
        protected OnImageSelectedListener onImageSelectedListener;
        protected OnMultiImageSelectedListener onMultiImageSelectedListener;
        /**
         * Package-private and zero by default, and zero leaves the sheet's peek height unchanged.
         */
        int peekHeight;
        /**
         * A single selection shared by every sheet this builder creates, so a later create()
         * starts with the previous pick.
         */
        Uri selectedUri;

        protected BaseBuilder(FragmentActivity fragmentActivity) {
            this.fragmentActivity = fragmentActivity;
        }

        /**
         * The unchecked cast returns the concrete builder type, so chained calls keep the
         * subclass's own setters.
         */
        @SuppressWarnings("unchecked")
        public T setPeekHeight(int peekHeight) {
            this.peekHeight = peekHeight;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setSelectedUri(Uri selectedUri) {
            this.selectedUri = selectedUri;
            return (T) this;
        }

        /**
         * Creates the sheet but does not show it; the caller still calls show.
         */
        public TedBottomSheetDialogFragment create() {
            TedBottomSheetDialogFragment fragment = new TedBottomSheetDialogFragment();
            fragment.builder = this;
            return fragment;
        }
    }
}
