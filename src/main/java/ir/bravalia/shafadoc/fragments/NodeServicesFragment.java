/*
 * Shows the list of services for one node. newInstance puts the services, node id and node name
 * into the argument bundle. onCreateView reads them back and fills a RecyclerView through
 * ServiceAdapter, or shows the error layout when the list is empty.
 */
package ir.bravalia.shafadoc.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.bravalia.shafadoc.Adapter.ServiceAdapter;
import ir.bravalia.shafadoc.Models.ServiceModel;
import ir.bravalia.shafadoc.R;

import java.util.ArrayList;

public class NodeServicesFragment extends IndexedFragment {

    
    RecyclerView recyclerView;
    
    /**
     * Filled from the "services" argument in onCreateView; it stays null when there are no
     * arguments or no list.
     */
    ArrayList<ServiceModel> services;
    String nodeName;
    long nodeId;
    View no_result;

    
    public NodeServicesFragment() {
        // Required empty public constructor
    }

    /**
     *
     * @return A new instance of fragment NodeServicesFragment.
     */
    
    public static NodeServicesFragment newInstance(ArrayList<ServiceModel> services, long nodeId,String nodeName) {
        NodeServicesFragment fragment = new NodeServicesFragment();
        Bundle args = new Bundle();
        args.putLong("nodeId",nodeId);
        args.putString("nodeName",nodeName);
        args.putParcelableArrayList("services",services);
        fragment.setArguments(args);
        return fragment;
    }

    View view;

    
    ServiceAdapter serviceAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_node_services, container, false);

        no_result = view.findViewById(R.id.error_layout);

        recyclerView = view.findViewById(R.id.recyclerView);

        // With no arguments the hosting activity is finished. With arguments but no "services"
        // entry, neither the list nor the error layout is touched, so both keep their inflated
        // visibility.
        Bundle args = getArguments();
        if (args != null) {
            services = args.getParcelableArrayList("services");
            if (services != null) {
                if (services.size() == 0) {
                    no_result.setVisibility(View.VISIBLE);
                } else {
                    no_result.setVisibility(View.GONE);

                    // The node name and id are read only when there is something to list, because
                    // only the adapter uses them. Missing values fall back to an empty name and id
                    // 0.
                    nodeName  = args.getString("nodeName","");
                    nodeId  = args.getLong("nodeId",0);

                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    // Besides the list and the node id and name, the adapter also gets this
                    // fragment's root view.
                    serviceAdapter = new ServiceAdapter(services,getContext(), view, nodeId, nodeName);
                    recyclerView.setAdapter(serviceAdapter);
                }
            }
        } else {
            getActivity().finish();
        }

        return view;
    }

}
