/*
 * Drives the app under Robolectric from the splash screen to home as a user with no saved city,
 * printing each step to standard output. The splash must finish first, because the intent it
 * starts last is what MainActivity is built from. Every start request home makes during setup is
 * drained, and only the city picker is acted on by clicking its third row. Home is then paused and
 * resumed so that it shows the chosen city before its title, tiles and drawer are printed.
 */
package ir.bravalia.shafadoc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ir.bravalia.shafadoc.activities.MainActivity;
import ir.bravalia.shafadoc.activities.SelectCityActivity;
import ir.bravalia.shafadoc.activities.SplashActivity;

/**
 * The booking app's start command (see README): the stand-in server, then the app from its splash as a
 * new user: the city picker (the first city offered), then home, whose contents it prints.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        System.out.println("Stand-in server at " + server.address());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash only finishes after its startup loading, so home's intent is not ready before
        // this.
        waitUntil(splash::isFinishing);
        Intent toHome = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash loaded config, cities and insurances; opens " + toHome.getComponent().getShortClassName());

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, toHome).setup();
        Intent started;
        // getNextStartedActivity pops one intent per call, so the loop ends once every start
        // request home made has been read.
        while ((started = shadowOf(home.get()).getNextStartedActivity()) != null) {
            // Implicit intents have a null component and are skipped along with every screen other
            // than the picker.
            if (started.getComponent() == null || !started.getComponent().getClassName().equals(SelectCityActivity.class.getName()))
                continue;
            SelectCityActivity cityPicker = Robolectric.buildActivity(SelectCityActivity.class, started).setup().get();
            RecyclerView cities = cityPicker.findViewById(R.id.recyclerView);
            // The picker's adapter is set only after its city list arrives.
            waitUntil(() -> cities.getAdapter() != null);
            // Idling the main looper lays out the rows, so that
            // findViewHolderForAdapterPosition(2) finds a holder.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // rows: the detected city (none here), "all cities", then the cities
            TextView firstCity = cities.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.title);
            System.out.println("City picker opened; choosing " + firstCity.getText());
            // Clicking the row picks that city, which home reads back on its next resume.
            cities.findViewHolderForAdapterPosition(2).itemView.performClick();
        }
        home.pause().resume();

        MainActivity main = home.get();
        System.out.println("Home screen:");
        System.out.println("  title: " + ((TextView) main.findViewById(R.id.city_title)).getText());
        // The tile labels are printed from the string array resource, not read from the grid's
        // views.
        System.out.println("  tiles: " + String.join(" | ", main.getResources().getStringArray(R.array.main_items)));
        NavigationView drawer = main.findViewById(R.id.nav_view);
        System.out.println("  drawer: " + ((TextView) drawer.getHeaderView(0).findViewById(R.id.patient_name_txt)).getText()
                + " / " + ((TextView) drawer.getHeaderView(0).findViewById(R.id.login_logout_txt)).getText());
        Menu menu = drawer.getMenu();
        StringBuilder items = new StringBuilder();
        // Every title after the first is preceded by " | ", so no separator leads the list.
        for (int i = 0; i < menu.size(); i++)
            items.append(i == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
        System.out.println("  drawer items: " + items);
    }
}
