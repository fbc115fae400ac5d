package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.bravalia.shafadoc.activities.ClinicActivity;
import ir.bravalia.shafadoc.activities.FilterActivity;
import ir.bravalia.shafadoc.activities.NodeActivity;
import ir.bravalia.shafadoc.activities.SearchActivity;
import ir.bravalia.shafadoc.activities.SelectCityActivity;
import ir.bravalia.shafadoc.activities.SelectSpecialtyActivity;

/** Search results from home, paging, the ad row, filters, distance sorting, the empty view, a consultation without slots. */
public class SearchTest extends AppTest {
    /** The search screen as a home tile (MainActivity's grid) or the home search box opens it. */
    static SearchActivity open(String query, String title, String type) {
        Intent intent = new Intent(Robolectric.setupActivity(Activity.class), SearchActivity.class);
        intent.putExtra("query", query);
        if (title != null) intent.putExtra("title", title);
        if (type != null) {
            intent.putExtra("type", type);
            intent.putExtra("visibleTypes", type);
        }
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    /** Result rows shown (the ad row and the load-more footer left out). */
    static int rows(Activity activity) {
        RecyclerView.Adapter<?> adapter = list(activity).getAdapter();
        int rows = 0;
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemViewType(i) != 2 && adapter.getItemViewType(i) != 4) rows++;
        return rows;
    }

    /**
     * Whether the list shows an ad row (its image arrives through Glide after the batch). The tests
     * wait for it before changing the search: an ad still loading then would be placed by the next
     * search's page count.
     */
    static boolean adShown(Activity activity) {
        RecyclerView.Adapter<?> adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemViewType(i) == 4) return true;
        return false;
    }

    /** The position of the first result row. */
    static int first(Activity activity) {
        RecyclerView.Adapter<?> adapter = list(activity).getAdapter();
        int i = 0;
        while (adapter.getItemViewType(i) == 4) i++;
        return i;
    }

    /** A row as the list shows it (laid out tall enough to hold every row). */
    static View bind(Activity activity, int position) {
        return layOut(list(activity)).findViewHolderForAdapterPosition(position).itemView;
    }

    static RecyclerView layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list;
    }

    /** Runs the filter screen the way SearchActivity opens it, lets change() set it, and hands its result back. */
    static void filter(Activity search, java.util.function.Consumer<FilterActivity> change) {
        search.findViewById(R.id.fab_filter).performClick();
        Intent request = shadowOf(search).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), request.getComponent().getClassName());
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request).setup().get();
        change.accept(filter);
        filter.findViewById(R.id.filter_btn).performClick();
        shadowOf(search).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    static void tapRow(RecyclerView list, int position) {
        View row = layOut(list).getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static EditText searchText(View searchView) {
        if (searchView instanceof EditText) return (EditText) searchView;
        if (searchView instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) searchView).getChildCount(); i++) {
                EditText found = searchText(((ViewGroup) searchView).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void homeTileShowsPagedResultsWithAnAd() {
        // Home's first tile: clinics and infirmaries (types 5 and 7).
        SearchActivity search = open("کلینیک درمانگاه", "کلینیک و درمانگاه", "57");
        RecyclerView.Adapter<?> adapter = list(search).getAdapter();
        // First page: 10 of the 11 infirmaries, the footer, and the page's ad at its index (2).
        waitUntil(() -> adapter.getItemCount() == 12);
        assertEquals(10, rows(search));
        assertEquals(4, adapter.getItemViewType(2));
        assertEquals(2, adapter.getItemViewType(11));

        // "More" loads the last one; the list is then complete, without a footer.
        bind(search, 11).findViewById(R.id.more_btn).performClick();
        waitUntil(() -> rows(search) == 11);
        assertEquals(12, adapter.getItemCount());

        // The ad opens the office it advertises.
        bind(search, 2).performClick();
        Intent page = shadowOf(search).getNextStartedActivity();
        assertEquals(ClinicActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(2L, page.getLongExtra("nodeId", 0));
    }

    @Test
    public void anEmptyResultShowsTheEmptyView() {
        SearchActivity search = open("ناموجود", null, null);
        waitUntil(() -> search.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(search));
    }

    @Test
    public void filtersChangeTheResults() {
        // From the home search box: the cardiologist (offices at centres 2 and 1) and office 2.
        SearchActivity search = open("قلب", null, null);
        // each search's ad is placed once its image is ready: wait for it, so that it lands in its own list
        waitUntil(() -> rows(search) == 2 && adShown(search));

        // Types: hospitals only leaves the doctor (through his hospital). Sorting by the nearest
        // free slot shows it on his office, which has one.
        filter(search, f -> {
            CheckBox hospitals = ((ViewGroup) f.findViewById(R.id.filter_container)).findViewWithTag("1");
            hospitals.setChecked(true);
            ((Switch) f.findViewById(R.id.reserve_time)).setChecked(true);
        });
        waitUntil(() -> rows(search) == 1 && list(search).getAdapter().getItemViewType(first(search)) == 0 && adShown(search));
        ViewGroup offices = bind(search, first(search)).findViewById(R.id.subs);
        assertTrue(((TextView) offices.getChildAt(0).findViewById(R.id.text)).getText().toString().contains("نزدیک‌ترین زمان خالی"));
        assertFalse(((TextView) offices.getChildAt(1).findViewById(R.id.text)).getText().toString().contains("نزدیک‌ترین زمان خالی"));

        // Specialty, picked on SelectSpecialtyActivity through its search: the dentist.
        filter(search, f -> {
            f.findViewById(R.id.filter_speciality_text).performClick();
            Intent pick = shadowOf(f).getNextStartedActivity();
            assertEquals(SelectSpecialtyActivity.class.getName(), pick.getComponent().getClassName());
            SelectSpecialtyActivity specialty = Robolectric.buildActivity(SelectSpecialtyActivity.class, pick).setup().get();
            searchText(specialty.findViewById(R.id.search_view)).setText("دندان");
            tapRow(specialty.findViewById(R.id.recyclerView), 0);
            assertTrue(specialty.isFinishing());
            shadowOf(f).receiveResult(pick, shadowOf(specialty).getResultCode(), shadowOf(specialty).getResultIntent());
            assertEquals("دندانپزشکی", ((TextView) f.findViewById(R.id.filter_speciality_text)).getText().toString());
        });
        waitUntil(() -> rows(search) == 1 && ((TextView) bind(search, first(search)).findViewById(R.id.search_title)).getText().toString().contains("کریمی")
                && adShown(search));
        assertEquals("دندانپزشکی", search.getSupportActionBar().getTitle().toString());

        // City: Mashhad has none of them.
        filter(search, f -> {
            f.findViewById(R.id.filter_city_text).performClick();
            Intent pick = shadowOf(f).getNextStartedActivity();
            assertEquals(SelectCityActivity.class.getName(), pick.getComponent().getClassName());
            shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("cityId", 3));
        });
        waitUntil(() -> search.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void distanceSortingUsesTheLocationHandedToTheActivity() {
        SearchActivity search = open("کلینیک درمانگاه", "کلینیک و درمانگاه", "57");
        waitUntil(() -> rows(search) == 10);
        // Nearest-first from infirmary No. 11: it comes first, and the rows show distances.
        Location here = new Location("test");
        here.setLatitude(35.80);
        here.setLongitude(51.50);
        search.onLocationChanged(here);
        filter(search, f -> {
            Switch distance = f.findViewById(R.id.distance);
            assertTrue(distance.isEnabled());
            distance.setChecked(true);
        });
        waitUntil(() -> rows(search) == 10 && ((TextView) bind(search, first(search)).findViewById(R.id.search_title)).getText().toString().contains("شماره 11"));
        assertTrue(((TextView) bind(search, first(search)).findViewById(R.id.search_address)).getText().toString().contains("فاصله"));
    }

    @Test
    public void anOfficeRowOpensAsAnOfficeAndMissingTitlesStayHidden() {
        SearchActivity search = open("مطب", null, "3");
        waitUntil(() -> rows(search) == 1);
        bind(search, first(search)).findViewById(R.id.search_more_button).performClick();
        assertEquals(NodeActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // Its like is counted on the server.
        bind(search, first(search)).findViewById(R.id.like).performClick();
        waitUntil(() -> server.data.getAsJsonArray("nodes").get(1).getAsJsonObject().get("likes").getAsInt() == 3);

        // A doctor whose board certification and fellowship are stored as "null" shows neither line (not the word null).
        SearchActivity skin = open("پوست", null, null);
        waitUntil(() -> rows(skin) == 1);
        View doctor = bind(skin, first(skin));
        assertEquals(View.GONE, doctor.findViewById(R.id.search_board_certifaction).getVisibility());
        assertEquals(View.GONE, doctor.findViewById(R.id.search_fellowship).getVisibility());
        assertNotNull(((TextView) doctor.findViewById(R.id.search_title)).getText());
        assertFalse(((TextView) doctor.findViewById(R.id.search_title)).getText().toString().contains("null"));
    }

    @Test
    public void aConsultationWithNoSlotsDefinedIsOff() {
        // The psychologist has no slots at his online centre.
        server.data.getAsJsonArray("slots").remove(ReservationTest.slot(104));
        SearchActivity search = open("روانشناسی", null, null);
        waitUntil(() -> rows(search) == 2);
        ViewGroup centres = bind(search, first(search)).findViewById(R.id.subs);
        TextView online = centres.getChildAt(0).findViewById(R.id.online_reserve_btn);
        assertFalse(online.isEnabled());
        assertEquals("نوبت مشاوره تعریف نشده", online.getText().toString());
    }
}
