/*
 * A bottom sheet whose caller fills its public fields before showing it. onSaveInstanceState
 * writes those fields to the saved state, and onCreate reads them back, so a sheet rebuilt by the
 * system still has its data. onCreateView reads first and latLng without checks, so both must be
 * set before the view is built. It fills the title and distance and wires two buttons: one hands a
 * geo: URI to a map app, the other opens the page chosen by type and closes the sheet.
 */
package ir.bravalia.shafadoc.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.ClinicActivity;
import ir.bravalia.shafadoc.activities.DrugStoreActivity;
import ir.bravalia.shafadoc.activities.NodeActivity;

/**
 * The sheet MapActivity opens for a tapped centre: its name, its distance from the user's
 * location (first), a button that routes to it in a map app and one that opens its page
 * (type 3 an office, 8 a drugstore, anything else a centre).
 */
public class MapBottomSheet extends BottomSheetDialogFragment {
    /**
     * The caller sets these public fields directly before showing; they have no default beyond
     * Java's own.
     */
    public Location first;
    public LatLng latLng;
    public long nodeId;
    public int type;
    public String nodeName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        // Only a recreated sheet has saved state; on first creation the fields stay as the caller
        // set them.
        if (savedInstanceState != null) {
            first = savedInstanceState.getParcelable("first");
            latLng = savedInstanceState.getParcelable("latLng");
            nodeId = savedInstanceState.getLong("nodeId");
            type = savedInstanceState.getInt("type");
            nodeName = savedInstanceState.getString("nodeName");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("first", first);
        outState.putParcelable("latLng", latLng);
        outState.putLong("nodeId", nodeId);
        outState.putInt("type", type);
        outState.putString("nodeName", nodeName);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_bottom_sheet, container, false);
        ((TextView) view.findViewById(R.id.node_title)).setText(nodeName);

        // Straight-line distance in metres, shown in km from 1000 m up.
        float[] results = new float[1];
        // distanceBetween writes the straight-line result into results[0].
        Location.distanceBetween(first.getLatitude(), first.getLongitude(), latLng.latitude, latLng.longitude, results);
        int metres = Math.round(results[0]);
        // Example: 1234.6 m rounds to 1235, then 1235/100 is 12.35, which rounds to 12 and is
        // divided by 10 to give 1.2 km; 999.6 m rounds to 1000 and shows 1.0 km.
        String distance = metres >= 1000
                ? Utils.convertNumberToPersian(String.valueOf(Math.round(metres / 100f) / 10f)) + " کیلومتر"
                : Utils.convertNumberToPersian(metres) + " متر";
        ((TextView) view.findViewById(R.id.distance)).setText(distance);

        view.findViewById(R.id.navigation_btn).setOnClickListener(v -> {
            // The point appears both as the centre and as the q query, so the map app drops a
            // marker there.
            String geoUri = "geo:" + latLng.latitude + "," + latLng.longitude + "?q=" + latLng.latitude + "," + latLng.longitude;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)));
            } catch (ActivityNotFoundException e) {
                Utils.customToast(getActivity(), "اپلیکیشنی برای مسیریابی موجود نمی‌باشد.");
            }
        });

        view.findViewById(R.id.node_activity_btn).setOnClickListener(v -> {
            Class<?> page;
            // Only the two constants checked here get their own pages; every other type opens
            // NodeActivity.
            if (type == Utils.CLINIC)
                page = ClinicActivity.class;
            else if (type == Utils.DRUGSTORE)
                page = DrugStoreActivity.class;
            else
                page = NodeActivity.class;
            Intent intent = new Intent(getActivity(), page);
            intent.putExtra("nodeId", nodeId);
            intent.putExtra("nodeName", nodeName);
            startActivity(intent);
            // The sheet closes as soon as the page is launched.
            dismiss();
        });
        return view;
    }
}
