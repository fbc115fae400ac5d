package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import ir.bravalia.shafadoc.activities.ClinicActivity;
import ir.bravalia.shafadoc.activities.DrugStoreActivity;
import ir.bravalia.shafadoc.activities.MapActivity;
import ir.bravalia.shafadoc.activities.NodeActivity;
import ir.bravalia.shafadoc.fragments.MapBottomSheet;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

/**
 * B9: the map. Google's map never becomes ready here (no Play services), so the markers' source
 * (getNodesLocation) and the bottom sheet a tapped centre opens are tried directly.
 */
public class MapTest extends AppTest {
    @Test
    public void centresGetLocationsAndTheSheetOpensTheirPages() throws Exception {
        // The screen the drawer's "map" item opens; on a first visit its help overlay is lifted by a tap.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent()).setup().get();
        assertEquals(View.GONE, map.findViewById(R.id.location_btn).getVisibility());
        map.findViewById(R.id.help).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.location_btn).getVisibility());

        // The markers' data: every centre with its kind and position.
        String[] reply = new String[1];
        Trans.getNodesLocation(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                reply[0] = response;
            }

            @Override
            public void onErrorResponse(String error) {
            }
        }, "MapActivity");
        waitUntil(() -> reply[0] != null);
        JSONArray nodes = new JSONArray(reply[0]);
        assertEquals(server.data.getAsJsonArray("nodes").size(), nodes.length());
        assertEquals("داروخانه", nodes.getJSONObject(2).getString("type_caption"));

        // A tapped office (type 3) 1.2 km away: its sheet, then its page.
        assertEquals(ClinicActivity.class.getName(), openFromSheet(map, 3).getComponent().getClassName());
        assertEquals(DrugStoreActivity.class.getName(), openFromSheet(map, 8).getComponent().getClassName());
        assertEquals(NodeActivity.class.getName(), openFromSheet(map, 1).getComponent().getClassName());
    }

    private static Intent openFromSheet(MapActivity map, int type) {
        MapBottomSheet sheet = new MapBottomSheet();
        sheet.first = new Location("test");
        sheet.first.setLatitude(35.701);
        sheet.first.setLongitude(51.391);
        sheet.latLng = new LatLng(35.7118, 51.391);
        sheet.nodeId = 2;
        sheet.type = type;
        sheet.nodeName = "مطب دکتر احمدی";
        sheet.show(map.getSupportFragmentManager(), sheet.getTag());
        map.getSupportFragmentManager().executePendingTransactions();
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
