/*
 * Drives the centre page in Robolectric: open builds NodeActivity from an intent and returns only
 * once its pager has an adapter, so the tests can read the four tabs' fragment views straight
 * away. The filter tests chain activities by hand. Each started-for-result intent is taken from
 * the shadow, an activity is built from it, and its result intent is fed back to the caller with
 * receiveResult. The chain runs node page, then DoctorsFilterActivity, then
 * SelectHospitalSpecialtyActivity.
 */
package ir.bravalia.shafadoc.centres;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.activities.DoctorsFilterActivity;
import ir.bravalia.shafadoc.activities.NodeActivity;
import ir.bravalia.shafadoc.activities.SelectHospitalSpecialtyActivity;
import ir.bravalia.shafadoc.fragments.NodeDocsFragment;
import ir.bravalia.shafadoc.fragments.NodeImageGalleryFragment;
import ir.bravalia.shafadoc.fragments.NodeServicesFragment;
import ir.bravalia.shafadoc.fragments.NodeSubNodesFragment;

/** The page of a hospital (any centre but an office or a drugstore), as search results and pushes open it. */
public class NodeActivityTest extends CentreTest {

    /**
     * A docId of 0 means no doctor, so the page opens with no docId or docName extras and lists
     * all the centre's doctors. Any other id opens the page for that one doctor.
     */
    private static NodeActivity open(long nodeId, long docId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NodeActivity.class)
                .putExtra("nodeId", nodeId).putExtra("nodeName", "بیمارستان مهر");
        if (docId != 0)
            intent.putExtra("docId", docId).putExtra("docName", "دکتر مریم کریمی");
        NodeActivity activity = Robolectric.buildActivity(NodeActivity.class, intent).setup().get();
        // The tabs exist only once the pager has an adapter, and the callers read fragment views
        // right after this returns.
        waitUntil(() -> ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter() != null);
        return activity;
    }

    /**
     * The doctors tab's list, found by the NodeDocsFragment it lives in.
     */
    private static RecyclerView doctors(NodeActivity activity) {
        return list(fragment(activity, NodeDocsFragment.class).getView(), R.id.recyclerview);
    }

    /**
     * The name text of the row at that position; the row must already be laid out.
     */
    private static String doctor(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.doc_title)).getText().toString();
    }

    @Test
    public void doctorsServicesSubCentresAndGallery() {
        NodeActivity activity = open(1, 0);
        // Four tabs: doctors, services, sub-centres and gallery.
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        RecyclerView doctors = doctors(activity);
        assertEquals(2, doctors.getAdapter().getItemCount());
        assertEquals("دکتر علی احمدی", doctor(doctors, 0));
        // Centre 1 has no services, so that tab shows its error layout instead of a list.
        assertEquals(View.VISIBLE, fragment(activity, NodeServicesFragment.class).getView().findViewById(R.id.error_layout).getVisibility());
        RecyclerView subNodes = list(fragment(activity, NodeSubNodesFragment.class).getView(), R.id.recyclerview);
        assertEquals(1, subNodes.getAdapter().getItemCount());
        // The gallery fragment's root view is itself the RecyclerView, so no findViewById is
        // needed.
        assertEquals(2, ((RecyclerView) fragment(activity, NodeImageGalleryFragment.class).getView()).getAdapter().getItemCount());

        // a doctor's row opens his page at this centre
        row(doctors, 1).performClick();
        // The click starts NodeActivity again, not a doctor screen, with the tapped doctor's id
        // (8) as docId.
        Intent doctorPage = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NodeActivity.class.getName(), doctorPage.getComponent().getClassName());
        assertEquals(8L, doctorPage.getLongExtra("docId", 0));
        // Opened for doctor 8, the doctors tab narrows to that doctor. The row shows the same name
        // that open puts into docName.
        NodeActivity one = open(1, 8);
        RecyclerView alone = doctors(one);
        assertEquals(1, alone.getAdapter().getItemCount());
        assertEquals("دکتر مریم کریمی", doctor(alone, 0));
    }

    @Test
    public void theDateFilterAsksTheServerForThatDay() {
        NodeActivity activity = open(1, 0);
        // The filter button starts DoctorsFilterActivity for a result, read back on the next line.
        fragment(activity, NodeDocsFragment.class).getView().findViewById(R.id.filterFAB).performClick();
        Intent filter = shadowOf(activity).getNextStartedActivityForResult().intent;
        DoctorsFilterActivity filterActivity = Robolectric.buildActivity(DoctorsFilterActivity.class, filter).setup().get();
        ((android.widget.Switch) filterActivity.findViewById(R.id.date_switch)).setChecked(true);
        // Turning the date switch on shows the date picker; idle lets that run before the test
        // answers it.
        idle();
        // the picker is up; the user picks the day three days on (slot 103 of doctor 8)
        PersianCalendar day = new PersianCalendar();
        // addPersianDate moves the Persian date three days on, crossing into the next month when
        // needed.
        day.addPersianDate(Calendar.DAY_OF_MONTH, 3);
        // Answers the picker directly. The month passed is PersianCalendar's 0-based one.
        filterActivity.onDateSet(null, day.getPersianYear(), day.getPersianMonth(), day.getPersianDay());
        filterActivity.findViewById(R.id.filter_button).performClick();
        Intent result = shadowOf(filterActivity).getResultIntent();
        // The result carries the month 1-based: a picker month of 0 comes back as 1.
        assertEquals(day.getPersianMonth() + 1, result.getIntExtra("month", 0));

        shadowOf(activity).receiveResult(filter, Activity.RESULT_OK, result);
        RecyclerView doctors = doctors(activity);
        // The filtered list is fetched from the server, so the test waits until it has shrunk to
        // the single doctor with a slot that day.
        waitUntil(() -> doctors.getAdapter().getItemCount() == 1);
        assertEquals("دکتر مریم کریمی", doctor(list(fragment(activity, NodeDocsFragment.class).getView(), R.id.recyclerview), 0));
    }

    @Test
    public void theSpecialityFilterPicksFromTheCentresSpecialities() {
        // Without a chosen city the speciality flow would run as a first start; see cityChosen.
        cityChosen();
        NodeActivity activity = open(1, 0);
        fragment(activity, NodeDocsFragment.class).getView().findViewById(R.id.filterFAB).performClick();
        Intent filter = shadowOf(activity).getNextStartedActivityForResult().intent;
        DoctorsFilterActivity filterActivity = Robolectric.buildActivity(DoctorsFilterActivity.class, filter).setup().get();
        ((android.widget.Switch) filterActivity.findViewById(R.id.sp_switch)).setChecked(true);
        // Switching the speciality filter on starts the speciality picker for a result at once.
        Intent pick = shadowOf(filterActivity).getNextStartedActivityForResult().intent;
        assertEquals(SelectHospitalSpecialtyActivity.class.getName(), pick.getComponent().getClassName());

        SelectHospitalSpecialtyActivity picker = Robolectric.buildActivity(SelectHospitalSpecialtyActivity.class, pick).setup().get();
        RecyclerView specialities = laidOut(picker.findViewById(R.id.recyclerView));
        assertEquals(2, specialities.getAdapter().getItemCount());
        // The row is tapped with touch events sent to the list rather than with performClick on
        // the row.
        tap(specialities, row(specialities, 0));
        Intent picked = shadowOf(picker).getResultIntent();
        // The picked speciality comes back as the title extra.
        assertEquals("قلب و عروق", picked.getStringExtra("title"));

        shadowOf(filterActivity).receiveResult(pick, Activity.RESULT_OK, picked);
        filterActivity.findViewById(R.id.filter_button).performClick();
        // The filter's result goes to the node page. Here the list is checked with no wait, unlike
        // the date filter.
        shadowOf(activity).receiveResult(filter, Activity.RESULT_OK, shadowOf(filterActivity).getResultIntent());
        RecyclerView doctors = doctors(activity);
        assertEquals(1, doctors.getAdapter().getItemCount());
        assertEquals("دکتر علی احمدی", doctor(doctors, 0));

        // reopened with that filter and confirmed as it stands, it keeps the same speciality
        fragment(activity, NodeDocsFragment.class).getView().findViewById(R.id.filterFAB).performClick();
        // The reopened filter is built from the intent the page now starts, so it carries the
        // current filter.
        Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
        DoctorsFilterActivity reopened = Robolectric.buildActivity(DoctorsFilterActivity.class, again).setup().get();
        reopened.findViewById(R.id.filter_button).performClick();
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, shadowOf(reopened).getResultIntent());
        // The same RecyclerView object stays in the tab, so the reference taken before reopening
        // still shows the new count.
        assertEquals(1, doctors.getAdapter().getItemCount());
        assertEquals("دکتر علی احمدی", doctor(doctors(activity), 0));
    }

    @Test
    public void aCentreWithNoDoctorsOffersNoDoctorFilter() {
        // Centre 4 has no doctors: the doctors tab shows its error layout and hides the filter
        // button.
        NodeActivity lab = open(4, 0);
        View page = fragment(lab, NodeDocsFragment.class).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.filterFAB).getVisibility());
    }

    /** The city is chosen (not a first run), so the speciality picker may be left. */
    private static void cityChosen() {
        // commit writes synchronously, so the value is stored before the next activity reads it.
        // Mode 0 is MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putInt("cityId", 1).commit();
    }

    private static void tap(RecyclerView list, View child) {
        // The coordinates are 5 pixels inside the child's top-left corner. getLeft and getTop are
        // relative to the list, so the event hits that row.
        float x = child.getLeft() + 5, y = child.getTop() + 5;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP fall 10 ms apart at the same point, so the list sees a tap, not a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
