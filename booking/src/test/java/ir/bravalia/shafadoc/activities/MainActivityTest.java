/*
 * Tests the home screen and the screens it opens: the tiles and nested lists that start
 * SearchActivity with query and type extras, a first-run city choice from a location, the drawer's
 * entries, update prompts and ads taken from the server config, the blog feed, and drawer items
 * gated on login. The helpers are shared: startHome runs the splash and builds home from the
 * intent the splash started, and tap sends a finger-like down and up pair. started and startedOf
 * empty the activity's queue of started intents, so each call sees only what was started since the
 * previous call, and the order of the checks relies on this.
 */
package ir.bravalia.shafadoc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import ir.bravalia.shafadoc.AppTest;
import ir.bravalia.shafadoc.Models.AdModel;
import ir.bravalia.shafadoc.R;

public class MainActivityTest extends AppTest {

    /** The splash, then home as it opens; with a city already chosen unless firstRun. */
    public static ActivityController<MainActivity> startHome(boolean firstRun) {
        // With cityId 1 committed before the splash runs, home opens with a city and does not ask
        // for one.
        if (!firstRun)
            RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putInt("cityId", 1).commit();
        SplashActivity splash = SplashActivityTest.startSplash(null);
        // Home is built from the intent the splash started last, as it would be on a device.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // Runs what home posted during setup, such as server replies, before the caller inspects
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Taps a list row the way a finger does (down, up), for the lists' RecyclerItemClickListener. */
    public static void tap(RecyclerView list, int position) {
        // Scrolling, then measuring and laying out the list at its own current size, attaches the
        // row, because findViewByPosition returns null for rows that are not laid out.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        View row = list.getLayoutManager().findViewByPosition(position);
        // The centre of the row in the list's coordinates, which is where the touch events land.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event, so the gesture reads as a tap and not a
        // long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click's posted work, such as starting an activity, run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activities started since the last call, by class name. */
    public static List<Intent> started(android.app.Activity activity) {
        List<Intent> intents = new ArrayList<>();
        // Each call pops an intent, so a second call to started returns an empty list.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            intents.add(i);
        return intents;
    }

    /**
     * Drains the whole queue and returns the first intent for the given screen; other intents are
     * dropped, and null is returned when none matches.
     */
    public static Intent startedOf(android.app.Activity activity, Class<?> screen) {
        for (Intent i : started(activity))
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
                return i;
        return null;
    }

    @Test
    public void tilesOpenTheirScreens() {
        MainActivity home = startHome(false).get();
        assertEquals("شهر:   تهران", ((TextView) home.findViewById(R.id.city_title)).getText().toString());
        // Under the default config, home starts no update prompt.
        assertNull(startedOf(home, UpdateActivity.class));
        RecyclerView tiles = home.findViewById(R.id.recyclerview);

        tap(tiles, 0);
        Intent clinics = startedOf(home, SearchActivity.class);
        assertEquals("57", clinics.getStringExtra("type"));
        assertEquals("کلینیک درمانگاه", clinics.getStringExtra("query"));
        tap(tiles, 9);
        Intent drugstores = startedOf(home, SearchActivity.class);
        assertEquals("8", drugstores.getStringExtra("type"));
        assertEquals("داروخانه", drugstores.getStringExtra("title"));
        tap(tiles, 7);
        // Tile 7's search limits the visible types to "0215", while its type extra is not checked
        // here.
        assertEquals("0215", startedOf(home, SearchActivity.class).getStringExtra("visibleTypes"));
        tap(tiles, 6);
        assertEquals("online_consultation", startedOf(home, ConsultationActivity.class).getStringExtra("type"));
        tap(tiles, 8);
        assertNotNull(startedOf(home, BlogPostsActivity.class));
    }

    @Test
    public void specialtyAndParaClinicListsOpenSearches() {
        MainActivity home = startHome(false).get();
        RecyclerView tiles = home.findViewById(R.id.recyclerview);

        tap(tiles, 4);
        // Tile 4 puts the specialty list as the first child of the container.
        RecyclerView specs = (RecyclerView) ((ViewGroup) home.findViewById(R.id.container)).getChildAt(0);
        assertEquals(43, specs.getAdapter().getItemCount());
        tap(specs, 0);
        Intent allergy = startedOf(home, SearchActivity.class);
        // The query carries the "-icon" suffix, while the speciality extra holds the plain name.
        assertEquals("آلرژی-icon", allergy.getStringExtra("query"));
        assertEquals("آلرژی", allergy.getStringExtra("speciality"));

        // Back takes the specialty list away, so that after tile 3 the container's first child is
        // the para-clinic list.
        home.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        tap(tiles, 3);
        RecyclerView paraClinic = (RecyclerView) ((ViewGroup) home.findViewById(R.id.container)).getChildAt(0);
        assertEquals(8, paraClinic.getAdapter().getItemCount());
        tap(paraClinic, 1);
        Intent optometry = startedOf(home, SearchActivity.class);
        assertEquals("بینایی-سنجی-para-icon", optometry.getStringExtra("query"));
        assertEquals("03", optometry.getStringExtra("visibleTypes"));
    }

    /** Play services present, so the city picker asks for a location. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Returns 0, the value of ConnectionResult.SUCCESS.
            return 0;
        }
    }

    /** The fused location service of Play services, which can't run here: stopping updates does nothing. */
    @Implements(className = "com.google.android.gms.internal.location.zzbb")
    public static class ShadowFusedLocation {
        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            // Returns null without running the real removeLocationUpdates.
            return null;
        }
    }

    @Test
    @Config(shadows = {ShadowPlayServicesPresent.class, ShadowFusedLocation.class})
    public void firstRunCityChoiceOffersTheNearestCity() {
        // Without a saved cityId, home starts the city picker, which is read back from its queue.
        ActivityController<MainActivity> home = startHome(true);
        Intent pick = startedOf(home.get(), SelectCityActivity.class);
        SelectCityActivity cityPicker = Robolectric.buildActivity(SelectCityActivity.class, pick).setup().get();
        Location shiraz = new Location("test");
        shiraz.setLatitude(29.61);
        shiraz.setLongitude(52.53);
        // The location is handed straight to the picker, so no location service runs.
        cityPicker.onLocationChanged(shiraz);
        RecyclerView cities = cityPicker.findViewById(R.id.recyclerView);
        waitUntil(() -> cities.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // With a location known, position 0 holds the detected city.
        View detected = cities.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((TextView) detected.findViewById(R.id.title)).getText().toString().contains("شیراز"));

        detected.findViewById(R.id.submitButton).performClick();
        // Submitting the detected city finishes the picker at once.
        assertTrue(cityPicker.isFinishing());
        // Home shows a newly chosen city only after a resume.
        home.pause().resume();
        assertEquals("شهر:   شیراز", ((TextView) home.get().findViewById(R.id.city_title)).getText().toString());
    }

    @Test
    public void drawerOpensHelpAboutShareAndTheSitesPages() {
        MainActivity home = startHome(false).get();
        NavigationView drawer = home.findViewById(R.id.nav_view);

        // Drawer items are driven by calling onNavigationItemSelected directly, not by clicks in
        // the drawer.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.help));
        Intent help = startedOf(home, HelpActivity.class);
        ViewPager pages = Robolectric.buildActivity(HelpActivity.class, help).setup().get().findViewById(R.id.view_pager);
        assertEquals(3, pages.getAdapter().getCount());
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_info));
        assertNotNull(startedOf(home, AboutActivity.class));
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_share));
        // Earlier calls drained the queue, so index 0 is the intent started by the item just
        // selected.
        Intent share = started(home).get(0);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The shared text sits in the chooser's wrapped intent under EXTRA_TEXT.
        assertEquals(home.getString(R.string.share_text_myket),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_faq));
        assertTrue(started(home).get(0).getDataString().endsWith("/fa/Page/help"));
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.doc_signup));
        assertTrue(started(home).get(0).getDataString().endsWith("/fa/fordoc"));
    }

    @Test
    public void serverDrivenUpdatePromptsAndAds() {
        JsonObject config = server.data.getAsJsonObject("config");
        // The config names an update with force false, while the appInfo entry adds a
        // ForceUpdateBefore value; the test expects both a plain update prompt and a forced one.
        config.addProperty("code", 30029);
        config.addProperty("force", false);
        config.addProperty("updateUrl", "http://127.0.0.1/app.apk");
        server.data.getAsJsonArray("appInfo").get(0).getAsJsonObject().addProperty("ForceUpdateBefore", "3.8");
        server.data.add("ads", JsonParser.parseString("[{\"ads_title\":\"چکاپ سالانه\",\"ads_content\":\"با تخفیف\","
                + "\"ads_link\":\"http://127.0.0.1/ad/1\",\"ads_img_address\":\"http://127.0.0.1/ad/1.jpg\"}]"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);

        MainActivity home = startHome(false).get();
        List<Intent> intents = new ArrayList<>();
        // Intents arrive one by one as server replies are handled, and each started call drains
        // the queue, so they are gathered across polls until three screens with components have
        // started.
        waitUntil(() -> {
            intents.addAll(started(home));
            return intents.stream().filter(i -> i.getComponent() != null).count() >= 3;
        });
        Intent update = null, forceUpdate = null, ads = null;
        for (Intent i : intents) {
            // Implicit intents map to an empty name, so they match no screen.
            String screen = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (screen.equals(UpdateActivity.class.getName())) update = i;
            if (screen.equals(ForceUpdateActivity.class.getName())) forceUpdate = i;
            if (screen.equals(AdActivity.class.getName())) ads = i;
        }
        assertFalse(update.getBooleanExtra("force", true));
        assertEquals(View.VISIBLE, Robolectric.buildActivity(UpdateActivity.class, update).setup().get()
                .findViewById(R.id.dismiss_btn).getVisibility());
        // The forced update clears the task, which is checked through the flag bitmask.
        assertTrue((forceUpdate.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The ads reach AdActivity as a parcelable list under "ads".
        ArrayList<AdModel> adList = ads.getParcelableArrayListExtra("ads");
        assertEquals("چکاپ سالانه", adList.get(0).title);
        AdActivity adScreen = Robolectric.buildActivity(AdActivity.class, ads).setup().get();
        assertNotNull(SplashActivityTest.findText(adScreen.findViewById(R.id.pager), "چکاپ سالانه"));
    }

    @Test
    public void blogPostsShowTheServedFeed() {
        BlogPostsActivity blog = Robolectric.buildActivity(BlogPostsActivity.class).setup().get();
        RecyclerView posts = blog.findViewById(R.id.recyclerView);
        // The adapter is set only once the feed has arrived; the idle after it lays out the rows.
        waitUntil(() -> posts.getAdapter() != null);
        assertEquals(3, posts.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        View first = posts.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("ده نکته برای سلامت قلب", ((TextView) first.findViewById(R.id.title)).getText().toString());
        first.performClick();
        // Clicking a post opens its article's web address.
        assertEquals("http://127.0.0.1/fa/Articles/1", shadowOf(blog).getNextStartedActivity().getDataString());
    }

    @Test
    public void myReservationsAndBookmarksAreOnlyForALoggedInUser() {
        ActivityController<MainActivity> home = startHome(false);
        android.view.Menu menu = ((NavigationView) home.get().findViewById(R.id.nav_view)).getMenu();
        // The OR is false only when both items are disabled.
        assertFalse(menu.findItem(R.id.events).isEnabled() || menu.findItem(R.id.bookmarks).isEnabled());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()
                .putExtra("username", "0012345679").putExtra("pass", "secret1")).setup().get();
        // LoginActivity logs in with the username and pass extras and finishes on success.
        waitUntil(login::isFinishing);
        // Home enables the items again on resume.
        home.pause().resume();
        assertTrue(menu.findItem(R.id.events).isEnabled() && menu.findItem(R.id.bookmarks).isEnabled());
        ((NavigationView) home.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.login_logout_txt).performClick();
        // Tapping the header's login/logout text logs out and disables both items again without a
        // resume.
        assertFalse(menu.findItem(R.id.events).isEnabled() || menu.findItem(R.id.bookmarks).isEnabled());
    }
}
