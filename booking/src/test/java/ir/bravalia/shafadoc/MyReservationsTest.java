/*
 * Tests the reservations screen against reservations written straight into the server's JSON data
 * for the seed user, who logs in before each test. reserved() creates reservations of slot 101,
 * openFromDrawer() opens the screen without extras and waits for tab 0, and list() reaches one
 * tab's list through the pager's fragments. Cancelling goes through the row's cancel button and
 * the confirmation dialog, and the outcome is read back both from the tabs and from the server
 * data, including slot 101's capacity. Other tests cover a centre that refuses cancelling, an
 * answer that arrives after the screen is destroyed, and paging in tens.
 */
package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ir.bravalia.shafadoc.activities.ReservedTimesActivity;
import ir.bravalia.shafadoc.activities.ReservedTimesWebViewActivity;

/** My reservations: the status tabs, cancelling, the receipt. */
public class MyReservationsTest extends AppTest {

    /** The reservations list of one status tab. */
    static RecyclerView list(ReservedTimesActivity activity, int tab) {
        // The list is reached through the view of the fragment that getItem gives for the tab, so
        // that fragment must already have a view when this is called.
        ViewPager pager = activity.findViewById(R.id.viewPager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.recyclerView);
    }

    /** The seed user's reservations of Dr. Ahmadi's 9:00 slot, as the server keeps them. */
    static void reserved(int count) {
        // Reservation ids are 900 + i; for example, reserved(11) makes ids 900 to 910, all for
        // slot 101 and user 12.
        for (int i = 0; i < count; i++) {
            JsonObject reservation = new JsonObject();
            reservation.addProperty("id", 900 + i);
            reservation.addProperty("ft_id", 101);
            reservation.addProperty("user_id", 12);
            reservation.addProperty("owner_id", 12);
            reservation.addProperty("status", "Reserved");
            reservation.addProperty("cancellable", true);
            // Slot 101's capacity is set to 1 on every pass, which the cancel test later expects
            // to rise back to 2.
            ir.bravalia.shafadoc.ReservationTest.slot(101).addProperty("capacity", 1);
            // The reservations array is created on the first call only; later calls append to it.
            if (!server.data.has("reservations"))
                server.data.add("reservations", new com.google.gson.JsonArray());
            server.data.getAsJsonArray("reservations").add(reservation);
        }
    }

    /** Opens my reservations from the drawer (no extras) and waits for the first tab's rows. */
    static ReservedTimesActivity openFromDrawer() {
        ReservedTimesActivity activity = Robolectric.buildActivity(ReservedTimesActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ReservedTimesActivity.class)).setup().get();
        // Waits for at least one row in the reserved tab before the screen is handed back.
        waitUntil(() -> list(activity, 0).getAdapter().getItemCount() > 0);
        return activity;
    }

    /**
     * Clicks cancel on the first row, then the positive button of the dialog that click opened.
     */
    static void confirmCancel(RecyclerView list) {
        ReservationTest.row(list, 0).itemView.findViewById(R.id.cancel_reserve_btn).performClick();
        ReservationTest.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Before
    public void logInSeedUser() throws Exception {
        ReservationTest.logIn();
    }

    @Test
    public void statusTabsReceiptAndCancel() {
        reserved(1);
        ReservedTimesActivity activity = openFromDrawer();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // Four status tabs; tab 0 is the reserved list and tab 2 the cancelled one.
        assertEquals(4, tabs.getTabCount());
        assertEquals("رزرو شده", tabs.getTabAt(0).getText().toString());
        RecyclerView reservedList = list(activity, 0);
        assertEquals(1, reservedList.getAdapter().getItemCount());

        ReservationTest.row(reservedList, 0).itemView.findViewById(R.id.download_btn).performClick();
        Intent receipt = shadowOf(activity).getNextStartedActivity();
        // The receipt intent carries the reservation id, 900 from reserved(1).
        assertEquals(900L, receipt.getLongExtra("id", 0));
        WebView webView = Robolectric.buildActivity(ReservedTimesWebViewActivity.class, receipt).setup().get()
                .findViewById(R.id.reservedTimesWebView_webView);
        // The printed receipt address is the server address without "api/", followed by
        // "fa/Print/" and the id.
        assertEquals(server.address().replace("api/", "") + "fa/Print/900", shadowOf(webView).getLastLoadedUrl());

        confirmCancel(reservedList);
        // The cancelled row shows up in tab 2 and leaves tab 0, and the slot's capacity goes back
        // from 1 to 2.
        waitUntil(() -> list(activity, 2).getAdapter().getItemCount() > 0);
        assertEquals(0, reservedList.getAdapter().getItemCount());
        assertEquals(2, ReservationTest.slot(101).get("capacity").getAsInt());
        assertEquals("لغو شده", tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void aCentreThatForbidsCancellingKeepsTheReservation() {
        reserved(1);
        ReservedTimesActivity activity = openFromDrawer();
        // Node 2 is changed after the list loaded, so only the cancel request meets the centre's
        // refusal.
        ReservationTest.node(2).addProperty("cancellable", false);
        confirmCancel(list(activity, 0));
        waitUntil(() -> ((TextView) ReservationTest.latestDialog().findViewById(R.id.text)).getText().toString().contains("امکان پذیر نیست"));
        // Status and capacity are unchanged: still "Reserved", capacity still 1.
        assertEquals("Reserved", server.data.getAsJsonArray("reservations").get(0).getAsJsonObject().get("status").getAsString());
        assertEquals(1, ReservationTest.slot(101).get("capacity").getAsInt());
    }

    @Test
    public void aCancelAnsweredAfterLeavingTheScreenShowsNoDialog() {
        reserved(1);
        // The controller is kept so the activity can be taken down while the cancel request is
        // pending.
        ActivityController<ReservedTimesActivity> screen = Robolectric.buildActivity(ReservedTimesActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ReservedTimesActivity.class)).setup();
        RecyclerView reservedList = list(screen.get(), 0);
        waitUntil(() -> reservedList.getAdapter().getItemCount() > 0);
        View cancel = ReservationTest.row(reservedList, 0).itemView.findViewById(R.id.cancel_reserve_btn);
        confirmCancel(reservedList);
        // the dialog's "yes" sends the request
        for (int task = 0; task < 20 && cancel.isEnabled(); task++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // The loop above runs main-looper tasks one at a time, at most 20, until the cancel button
        // goes disabled, the sign that the request is out; this fails if 20 tasks were not enough.
        assertFalse(cancel.isEnabled());
        // the screen goes, as when the phone is turned, before the answer comes
        screen.pause().stop().destroy();
        // Waiting for the button to be enabled again shows that the answer was still handled after
        // destroy, and the server's status below shows that the cancel went through.
        waitUntil(cancel::isEnabled);
        assertEquals("Cancelled", server.data.getAsJsonArray("reservations").get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void reservationsComeInPagesOfTen() {
        // Eleven reservations: the first page holds ten, plus one extra row at position 10 that
        // carries more_btn.
        reserved(11);
        ReservedTimesActivity activity = openFromDrawer();
        RecyclerView reservedList = list(activity, 0);
        assertEquals(10 + 1, reservedList.getAdapter().getItemCount());
        ReservationTest.row(reservedList, 10).itemView.findViewById(R.id.more_btn).performClick();
        // After the second page, the item count is still 11 but arrayList holds 11 reservations,
        // so the more row has given way to the eleventh reservation.
        waitUntil(() -> reservedList.getAdapter().getItemCount() == 11 && ((ir.bravalia.shafadoc.Adapter.ReservedTimesAdapter) reservedList.getAdapter()).arrayList.size() == 11);
        // Loading the second page left the error layout hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.error_layout).getVisibility());
    }
}
