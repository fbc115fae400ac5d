package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ir.bravalia.shafadoc.activities.ReservedTimesActivity;

/** B16: my reservations: the status tabs, cancelling, the receipt. */
public class MyReservationsTest extends AppTest {

    /** The reservations list of one status tab. */
    static RecyclerView list(ReservedTimesActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.recyclerView);
    }
}
