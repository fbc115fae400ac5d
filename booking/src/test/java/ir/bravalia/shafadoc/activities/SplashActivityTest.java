/*
 * Drives SplashActivity under Robolectric through a guest start, a logged-in start, two failed
 * starts that are completed from the retry button, and starts carrying a push payload. Each test
 * lets the splash run until it finishes itself, then reads the screen it started with
 * getNextStartedActivity. The tests share state with the rest of the suite: the "shafadoc.server"
 * system property, the test server's JSON in server.data, and the "account" shared preferences.
 * Any of these that a test changes must be set before the activity is built. The findText helper
 * walks the view tree to locate the retry control by its text.
 */
package ir.bravalia.shafadoc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Collections;

import ir.bravalia.shafadoc.AppTest;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.application.AppController;

public class SplashActivityTest extends AppTest {

    /**
     * Builds the activity through setup() and then blocks until isFinishing() is true. Callers can
     * then assert on the one activity the splash launched. A null intent is passed straight on,
     * which gives a start with no pushData extra.
     */
    static SplashActivity startSplash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        waitUntil(splash::isFinishing);
        return splash;
    }

    @Test
    public void guestStartLoadsConfigCitiesAndInsurancesThenOpensHome() {
        // With no account stored, the expected cities, insurances, support number, help count and
        // node links can only have come from the server's seed data.
        SplashActivity splash = startSplash(null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        AppController app = AppController.getInstance();
        assertEquals("تهران", app.cities.get(0).name.toString());
        assertEquals(3, app.cities.size());
        assertEquals(4, app.insurances.size());
        assertEquals("tel:02188776655", app.supportTell);
        assertEquals(3, app.helpCount);
        // Each node link is a pair of a title and its URL, and the first seed entry comes first in
        // the list.
        assertEquals(Pair.create("بیمارستان نمونه", "http://127.0.0.1/node/1"), app.nodesLinks.get(0));
    }

    @Test
    public void loggedInStartStoresTheUsersProfileBookmarksAndSlotAlarms() {
        // The user must carry the same token that is stored in the preferences below, or the
        // server would not recognise the account. It is set here, before the splash is built.
        JsonObject user = server.data.getAsJsonArray("users").get(0).getAsJsonObject();
        user.addProperty("token", "tok-12");
        user.add("bookmarks", JsonParser.parseString("[7]"));
        user.add("res_time_alarms", JsonParser.parseString("[{\"nodeId\":2,\"docId\":7}]"));
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the logged-in flag and token are already stored when
        // the activity first reads them.
        context.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putBoolean("logged", true).putString("token", "tok-12").commit();

        SplashActivity splash = startSplash(null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("علی", context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("name", ""));
        // The server's [7] comes back as a list of Long. The alarm {nodeId:2, docId:7} comes back
        // as the pair (2L, 7L), node first.
        assertEquals(Collections.singletonList(7L), Utils.getBookmarks(context));
        assertEquals(Collections.singletonList(Pair.create(2L, 7L)), Utils.getReservationTimeAlarms(context));
    }

    @Test
    public void serverDownShowsRetryThatCompletesTheStartOnceItIsBack() throws Exception {
        // The real address is kept so the finally block can restore it for the following tests.
        String address = System.getProperty("shafadoc.server");
        int closedPort;
        // Port 0 lets the system pick a free port, and the socket is closed when the try ends.
        // Nothing listens on that port afterwards, so every request to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("shafadoc.server", "http://127.0.0.1:" + closedPort + "/api/");
        try {
            // No intent is given, so this is a plain guest start pointed at the dead address.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            ViewGroup root = splash.findViewById(R.id.coordinatorLayout);
            // The retry control is searched for under the whole coordinator layout, because it
            // appears only after the requests fail.
            waitUntil(() -> findText(root, "تلاش دوباره") != null);
            // The splash has not moved on to the home screen while the server is unreachable.
            assertFalse(splash.isFinishing());

            // The address is restored before the click. The retry reaching the server and
            // finishing proves that the address is read again when the requests are resent.
            System.setProperty("shafadoc.server", address);
            findText(root, "تلاش دوباره").performClick();
            waitUntil(splash::isFinishing);
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // This runs even if an assertion fails, so the bad address cannot leak into other
            // tests.
            System.setProperty("shafadoc.server", address);
        }
    }

    @Test
    public void aFailedUserRequestIsSentAgainByTheRetry() {
        Context context = RuntimeEnvironment.getApplication();
        // the server knows no account by this token until the test gives it to the user
        context.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putBoolean("logged", true).putString("token", "tok-12").commit();
        // The stored token belongs to no user yet, so the user request fails and the retry control
        // appears.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup root = splash.findViewById(R.id.coordinatorLayout);
        waitUntil(() -> findText(root, "تلاش دوباره") != null);

        // Only after the token is given to the seed user can the resent request succeed and store
        // the user's name.
        server.data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("token", "tok-12");
        findText(root, "تلاش دوباره").performClick();
        waitUntil(splash::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("علی", context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("name", ""));
    }

    @Test
    public void pushPayloadsOpenTheirScreens() {
        // "DFB":false must arrive as force=false. The default of true in getBooleanExtra makes a
        // missing extra fail this check.
        SplashActivity splash = startSplash(new Intent().putExtra("pushData", "{\"type\":\"UpdateAvailable\",\"DFB\":false}"));
        Intent update = shadowOf(splash).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertFalse(update.getBooleanExtra("force", true));

        // For a slot-alarm push, nodeType 3 becomes the "type" extra and doc_id 7 becomes the
        // "doc_id" long extra.
        splash = startSplash(new Intent().putExtra("pushData", "{\"type\":\"ResTimeAlarm\",\"doc_id\":7,\"node_id\":2,\"avatar\":\"7.jpg\","
                + "\"description\":\"\",\"nodeName\":\"مطب دکتر احمدی\",\"nodeType\":3,\"docName\":\"علی احمدی\"}"));
        Intent reservation = shadowOf(splash).getNextStartedActivity();
        assertEquals(ReservationActivity.class.getName(), reservation.getComponent().getClassName());
        assertEquals(3, reservation.getIntExtra("type", 0));
        assertEquals(7L, reservation.getLongExtra("doc_id", 0));

        splash = startSplash(new Intent().putExtra("pushData", "{\"type\":\"ClinicProfile\",\"nodeId\":2,\"title\":\"مطب دکتر احمدی\"}"));
        Intent clinic = shadowOf(splash).getNextStartedActivity();
        assertEquals(ClinicActivity.class.getName(), clinic.getComponent().getClassName());
        assertEquals(2L, clinic.getLongExtra("nodeId", 0));

        // A URL push starts an intent whose data string is the URL itself.
        splash = startSplash(new Intent().putExtra("pushData", "{\"type\":\"URL\",\"url\":\"http://127.0.0.1/news/1\"}"));
        assertEquals("http://127.0.0.1/news/1", shadowOf(splash).getNextStartedActivity().getDataString());
        // Nothing else is left in the started-activity queue after the URL screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** The view showing exactly this text, or null. */
    static View findText(View view, String text) {
        // contentEquals compares characters, so a styled CharSequence with the same text still
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        // The search is depth-first, and children are tried in index order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The first match found in a subtree stops the search, so the earliest view in
                // tree order wins.
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        // Reached for a non-matching leaf, or for a group with no match anywhere below it.
        return null;
    }
}
