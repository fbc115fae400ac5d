/*
 * Holds one list of DocModel items and shows it. newInstance stores the list in the fragment's
 * arguments, and the framework keeps those arguments when it rebuilds the fragment. onCreateView
 * reads the list back, falls back to an empty list, sets the empty view once and passes the list,
 * the context and the root view to AlarmsAdapter.
 */
package ir.bravalia.shafadoc.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Adapter.AlarmsAdapter;
import ir.bravalia.shafadoc.Models.DocModel;
import ir.bravalia.shafadoc.R;

import java.util.ArrayList;

/**
 * The doctors at a centre the user asked to be told about when slots appear; an empty list shows the empty view.
 */
public class AlarmsFragment extends Fragment {

    /**
     * The framework needs this empty public constructor to recreate the fragment, so data must
     * arrive through newInstance and not through constructor arguments.
     */
    public AlarmsFragment() {
    }

    public static AlarmsFragment newInstance(ArrayList<DocModel> alarms) {
        AlarmsFragment fragment = new AlarmsFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("alarms", alarms);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarms, container, false);
        // A missing bundle and a missing key both end as null here, and both become an empty list
        // below, so the adapter never receives null.
        ArrayList<DocModel> alarms = getArguments() == null ? null : getArguments().<DocModel>getParcelableArrayList("alarms");
        if (alarms == null)
            alarms = new ArrayList<>();
        // This is the only place the empty view is decided, from the list as it was passed in.
        view.findViewById(R.id.error_layout).setVisibility(alarms.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new AlarmsAdapter(alarms, getContext(), view));
        return view;
    }
}
