package ir.bravalia.shafadoc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.bravalia.shafadoc.AppTest;
import ir.bravalia.shafadoc.R;

/**
 * The map. Google's map never becomes ready here (no Play services), so no marker is drawn and no
 * position arrives by itself; a tapped centre is handed to the screen's own cluster item handler.
 */
public class MapTest extends AppTest {
    @Test
    public void aTappedCentreOpensItsSheetAndItsPage() {
        // The screen the drawer's "map" item opens; on a first visit its help overlay is lifted by a tap.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent()).setup().get();
        assertEquals(View.GONE, map.findViewById(R.id.location_btn).getVisibility());
        map.findViewById(R.id.help).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.location_btn).getVisibility());

        // the user's position, as onLocationChanged keeps it; the centres 1.2 km away
        map.lastLocation = new Location("test");
        map.lastLocation.setLatitude(35.701);
        map.lastLocation.setLongitude(51.391);
        assertEquals(ClinicActivity.class.getName(), openFromSheet(map, 3).getComponent().getClassName());
        assertEquals(DrugStoreActivity.class.getName(), openFromSheet(map, 8).getComponent().getClassName());
        assertEquals(NodeActivity.class.getName(), openFromSheet(map, 1).getComponent().getClassName());
    }

    private static Intent openFromSheet(MapActivity map, int type) {
        map.onClusterItemClick(map.new mClusterItem(new LatLng(35.7118, 51.391), "مطب دکتر احمدی", type, 2));
        map.getSupportFragmentManager().executePendingTransactions();
        Fragment sheet = map.getSupportFragmentManager().getFragments().get(map.getSupportFragmentManager().getFragments().size() - 1);
        View view = sheet.getView();
        assertEquals("مطب دکتر احمدی", ((TextView) view.findViewById(R.id.node_title)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.distance)).getText().toString().contains("کیلومتر"));
        view.findViewById(R.id.node_activity_btn).performClick();
        Intent page = shadowOf(map).getNextStartedActivity();
        assertEquals(2L, page.getLongExtra("nodeId", 0));
        assertEquals("مطب دکتر احمدی", page.getStringExtra("nodeName"));
        return page;
    }
}
