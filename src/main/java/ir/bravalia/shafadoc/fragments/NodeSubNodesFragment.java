/*
 * Shows the child nodes of a node. newInstance stores the list under "subNodes", and onCreateView
 * reads it back and binds it to a RecyclerView through NodesAdapter. An empty or missing list
 * shows the error layout instead. Missing arguments leave the inflated layout unchanged.
 */
package ir.bravalia.shafadoc.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Adapter.NodesAdapter;
import ir.bravalia.shafadoc.Models.BaseNodeModel;
import ir.bravalia.shafadoc.R;

import java.util.ArrayList;

public class NodeSubNodesFragment extends IndexedFragment{


    

    public NodeSubNodesFragment() {
        // Required empty public constructor
    }

    /**
     *
     * @return A new instance of fragment NodeSubNodesFragment.
     */
    
    public static NodeSubNodesFragment newInstance(ArrayList<BaseNodeModel> subNodes) {
        NodeSubNodesFragment fragment = new NodeSubNodesFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("subNodes",subNodes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_node_sub_nodes, container, false);

        // The error layout is only ever made visible here, never hidden, so its starting
        // visibility comes from the layout file.
        View no_result = view.findViewById(R.id.error_layout);

        Bundle args = getArguments();
        if (args != null) {
            // The list is read from the bundle again on every view creation instead of being kept
            // in a field.
            ArrayList<BaseNodeModel> docNodes = args.getParcelableArrayList("subNodes");
            if (docNodes != null) {
                if (docNodes.size() == 0) {
                    no_result.setVisibility(View.VISIBLE);
                } else {
                    // The adapter gets the hosting activity and null as its third argument. The
                    // RecyclerView is looked up only when there are items to show.
                    NodesAdapter nodesAdapter = new NodesAdapter(docNodes,getActivity(),null);
                    RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.setAdapter(nodesAdapter);
                }
            } else {
                no_result.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }
}
