package ir.bravalia.shafadoc.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Adapter.BookmarksAdapter;
import ir.bravalia.shafadoc.Models.DocModel;
import ir.bravalia.shafadoc.R;

import java.util.ArrayList;

/**
 * The bookmarked doctors, each with its centres; an empty list shows the empty view.
 */
public class BookmarksFragment extends Fragment {

    /**
     * The framework needs this no-argument constructor to rebuild the fragment from its saved
     * arguments.
     */
    public BookmarksFragment() {
    }

    public static BookmarksFragment newInstance(ArrayList<DocModel> bookmarks) {
        BookmarksFragment fragment = new BookmarksFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("bookmarks", bookmarks);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        // No arguments and no "bookmarks" entry both yield null, which the next line turns into an
        // empty list.
        ArrayList<DocModel> bookmarks = getArguments() == null ? null : getArguments().<DocModel>getParcelableArrayList("bookmarks");
        if (bookmarks == null)
            bookmarks = new ArrayList<>();
        // The empty view is decided only here, from the list as it arrived.
        view.findViewById(R.id.error_layout).setVisibility(bookmarks.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new BookmarksAdapter(bookmarks, getContext(), view));
        return view;
    }
}
