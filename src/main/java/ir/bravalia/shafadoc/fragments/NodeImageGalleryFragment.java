/*
 * Shows an array of image strings from the arguments in a three-column grid through
 * ImageGalleryAdapter, with horizontal spacing added by an inner item decoration. The inflated
 * layout is itself the RecyclerView, and missing arguments close the hosting activity.
 */
package ir.bravalia.shafadoc.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Adapter.ImageGalleryAdapter;
import ir.bravalia.shafadoc.R;

public class NodeImageGalleryFragment extends IndexedFragment {

    public NodeImageGalleryFragment() {}

    public static NodeImageGalleryFragment newInstance(String[] images) {
        NodeImageGalleryFragment nodeImageGalleryFragment = new NodeImageGalleryFragment();
        Bundle b = new Bundle();
        b.putStringArray("images", images);
        nodeImageGalleryFragment.setArguments(b);
        return nodeImageGalleryFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_image_gallery, container, false);

        // The span count of 3 must match the modulo in SpacesItemDecoration, or the edge spacing
        // lands on the wrong cells.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),3));
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.gallery_margin)));

        Bundle bundle = this.getArguments();
        if(bundle != null) {
            recyclerView.setAdapter(new ImageGalleryAdapter(bundle.getStringArray("images"),getContext()));
        }
        else
            getActivity().finish();

        return recyclerView;
    }

    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);

            if(pos % 3 == 0){
                outRect.left = space;
                outRect.right = space;
            }
            else {
                outRect.right = space;
            }
        }
    }
}
