/*
 * Checks the bookmarks screen, which has a bookmarks page and a slot-alarms page in one ViewPager.
 * It shows that removing an entry on either page updates both the server and the list. Before each
 * test, the seed user is logged in with doctor 7 bookmarked on the server and in local storage,
 * and with an alarm for node 2 and doctor 7. The city list is replaced by a single city. Each test
 * opens the screen, waits for its pager adapter, taps a row's remove button and accepts the
 * confirmation dialog with confirm().
 */
package ir.bravalia.shafadoc.centres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import ir.bravalia.shafadoc.Models.CitiesModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.BookmarksActivity;
import ir.bravalia.shafadoc.activities.ClinicActivity;
import ir.bravalia.shafadoc.activities.NodeActivity;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.fragments.AlarmsFragment;
import ir.bravalia.shafadoc.fragments.BookmarksFragment;

/** Bookmarks and slot alarms, from the drawer's "bookmarks" item. */
public class BookmarksActivityTest extends CentreTest {

    @Before
    public void bookmarkedAndAlarmed() {
        // Must run before the screen is built, since the screen reads the account from the
        // preferences.
        logIn();
        seedUser().getAsJsonArray("bookmarks").add(7);
        JsonObject alarm = new JsonObject();
        alarm.addProperty("nodeId", 2);
        alarm.addProperty("docId", 7);
        seedUser().getAsJsonArray("res_time_alarms").add(alarm);
        ArrayList<Long> bookmarks = new ArrayList<>();
        bookmarks.add(7L);
        // The local copy is seeded as well as the server's. The bookmark test checks both sides
        // after the removal.
        Utils.setBookmarks(RuntimeEnvironment.getApplication(), bookmarks);
        // the splash has loaded the cities
        CitiesModel tehran = new CitiesModel();
        tehran.id = 1;
        tehran.name = "تهران";
        // A fresh single-entry list with city id 1. A centre's row text ends with this city's name
        // in parentheses.
        AppController.getInstance().cities = new ArrayList<>();
        AppController.getInstance().cities.add(tehran);
    }

    private static BookmarksActivity open() {
        BookmarksActivity activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        // The pager gets its adapter only after the screen's data arrives, so fragments and rows
        // are not looked up before that.
        waitUntil(() -> ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter() != null);
        return activity;
    }

    /**
     * Accepts whichever dialog was shown last, so it must be called right after the click that
     * opens the confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void removingABookmarkUpdatesServerAndList() {
        BookmarksActivity activity = open();
        // The screen opens on the page at index 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        RecyclerView bookmarks = list(fragment(activity, BookmarksFragment.class).getView(), R.id.recyclerView);
        assertEquals(1, bookmarks.getAdapter().getItemCount());
        View doctor = row(bookmarks, 0);
        ViewGroup centres = doctor.findViewById(R.id.subs);
        // Bookmarked doctor 7 lists two centres, an office first and then a hospital.
        assertEquals(2, centres.getChildCount());
        assertEquals("مطب مطب دکتر احمدی (تهران)\n", ((TextView) centres.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // the office opens the clinic page, the hospital the node page of this doctor
        centres.getChildAt(0).performClick();
        assertEquals(ClinicActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        centres.getChildAt(1).performClick();
        Intent node = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NodeActivity.class.getName(), node.getComponent().getClassName());
        assertEquals(7L, node.getLongExtra("docId", 0));

        // Removing asks for confirmation first; nothing is sent until confirm() accepts.
        doctor.findViewById(R.id.bookmark_button).performClick();
        confirm();
        // The server's array emptying shows the request was handled. The adapter and the local
        // bookmarks must then be empty too.
        waitUntil(() -> seedUser().getAsJsonArray("bookmarks").size() == 0);
        assertEquals(0, bookmarks.getAdapter().getItemCount());
        assertTrue(Utils.getBookmarks(activity).isEmpty());
    }

    @Test
    public void removingASlotAlarmUpdatesServerAndList() {
        BookmarksActivity activity = open();
        RecyclerView alarms = list(fragment(activity, AlarmsFragment.class).getView(), R.id.recyclerView);
        assertEquals(1, alarms.getAdapter().getItemCount());
        assertEquals("مطب مطب دکتر احمدی", ((TextView) row(alarms, 0).findViewById(R.id.doc_title2)).getText().toString());
        row(alarms, 0).findViewById(R.id.reserve_alarm_button).performClick();
        confirm();
        // This is a live reference to the server's array, so the lambda sees it shrink once the
        // removal request lands.
        JsonArray left = seedUser().getAsJsonArray("res_time_alarms");
        waitUntil(() -> left.size() == 0);
        assertEquals(0, alarms.getAdapter().getItemCount());
    }
}
