/*
 * Opens the drugstore page for node 3 and walks through its three pages: gallery, staff and about.
 * On the staff page, the toolbar search filters the list and pressing back restores it. The about
 * page shows the store's details, and the call button starts a dial intent with the store's
 * number. editText digs the input field out of the search view.
 */
package ir.bravalia.shafadoc.centres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.activities.DrugStoreActivity;
import ir.bravalia.shafadoc.fragments.DrugStoreAboutFragment;
import ir.bravalia.shafadoc.fragments.NodeDocsFragment;
import ir.bravalia.shafadoc.fragments.NodeImageGalleryFragment;

/** A drugstore's page, as search results and pushes open it. */
public class DrugStoreActivityTest extends CentreTest {

    @Test
    public void galleryStaffWithSearchAndAbout() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrugStoreActivity.class)
                .putExtra("nodeId", 3L).putExtra("nodeName", "داروخانه شفا");
        DrugStoreActivity activity = Robolectric.buildActivity(DrugStoreActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        waitUntil(() -> pager.getAdapter() != null);
        assertEquals(3, pager.getAdapter().getCount());
        // The staff page sits at index 1, which is why the search is tried after moving there.
        assertEquals("مسئولان", pager.getAdapter().getPageTitle(1));
        assertEquals(1, ((RecyclerView) fragment(activity, NodeImageGalleryFragment.class).getView()).getAdapter().getItemCount());

        View staffPage = fragment(activity, NodeDocsFragment.class).getView();
        RecyclerView staff = list(staffPage, R.id.recyclerview);
        assertEquals(2, staff.getAdapter().getItemCount());
        // A staff row's title shows the name and degree on two lines.
        assertEquals("دکتر رضا کریمی\nدکترای داروسازی", ((TextView) row(staff, 0).findViewById(R.id.doc_title2)).getText().toString());

        // on the staff tab, the search in the toolbar narrows the staff list
        pager.setCurrentItem(1);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's menu items are looked up only after the main looper has run.
        idle();
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        // Typing a query cuts the two staff rows down to one.
        editText(activity.findViewById(R.id.search_view)).setText("داروخانه");
        assertEquals(1, staff.getAdapter().getItemCount());
        // Back closes the search and restores both rows.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, staff.getAdapter().getItemCount());

        TextView info = fragment(activity, DrugStoreAboutFragment.class).getView().findViewById(R.id.info);
        // The about text includes both the founding year and the street address.
        assertTrue(info.getText().toString().contains("1380"));
        assertTrue(info.getText().toString().contains("شیراز، خیابان زند"));
        activity.findViewById(R.id.fab_tell).performClick();
        assertEquals("tel:07132223344", org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    static EditText editText(View view) {
        // Searched depth-first. The first EditText in child order is returned, or null if there is
        // none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
