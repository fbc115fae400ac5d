/*
 * Tests search from the home screen. The search action is opened, text is typed into the first
 * EditText found inside the search view, and main-looper time is advanced so the suggestion list
 * updates. A single letter leaves the search button off and brings no suggestions. Longer queries
 * bring rows whose taps start ClinicActivity, NodeActivity or SearchActivity, each checked by its
 * extras.
 */
package ir.bravalia.shafadoc.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.time.Duration;

import ir.bravalia.shafadoc.AppTest;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.activities.ClinicActivity;
import ir.bravalia.shafadoc.activities.MainActivity;
import ir.bravalia.shafadoc.activities.MainActivityTest;
import ir.bravalia.shafadoc.activities.NodeActivity;
import ir.bravalia.shafadoc.activities.SearchActivity;

public class SearchFragmentTest extends AppTest {

    /**
     * Depth-first search that checks the view itself first, then children in index order. It
     * returns the first EditText met, or null when the tree has none.
     */
    static EditText searchBox(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = searchBox(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Types the text into home's search box and lets the suggestion delay pass. */
    static RecyclerView type(MainActivity home, String text) {
        searchBox(home.findViewById(R.id.search_view)).setText(text);
        // Advances main-looper time by 1100 ms so the pending suggestion request can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return home.findViewById(R.id.container).findViewById(R.id.recyclerview);
    }

    @Test
    public void typedTextShowsSuggestionsAndATapOpensItsPage() {
        MainActivity home = MainActivityTest.startHome(false).get();
        home.findViewById(R.id.toolbar).findViewById(R.id.action_search).performClick();

        RecyclerView suggestions = type(home, "ا");
        // One letter is too short: the search button stays disabled.
        assertFalse(home.findViewById(R.id.search_btn).isEnabled());
        // Even after two more seconds the one-letter query brings no suggestions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, suggestions.getAdapter().getItemCount());

        type(home, "احمدی");
        // Suggestions arrive asynchronously, so the test waits for all three rows.
        waitUntil(() -> suggestions.getAdapter().getItemCount() == 3);
        MainActivityTest.started(home);
        MainActivityTest.tap(suggestions, 0);
        Intent clinic = MainActivityTest.startedOf(home, ClinicActivity.class);
        // The first suggestion is a clinic: it opens ClinicActivity with node 2.
        assertEquals(2L, clinic.getLongExtra("nodeId", 0));
        MainActivityTest.tap(suggestions, 1);
        Intent node = MainActivityTest.startedOf(home, NodeActivity.class);
        // The second is a doctor at a hospital. It opens the hospital's NodeActivity in doctor
        // mode, with docId 7 and the hospital's name.
        assertEquals(7L, node.getLongExtra("docId", 0));
        assertEquals("بیمارستان مهر", node.getStringExtra("nodeName"));

        type(home, "قلب");
        waitUntil(() -> suggestions.getAdapter().getItemCount() == 1);
        MainActivityTest.tap(suggestions, 0);
        // A speciality suggestion opens SearchActivity, with the speciality as its query string.
        assertEquals("قلب-و-عروق-icon", MainActivityTest.startedOf(home, SearchActivity.class).getStringExtra("query"));
    }
}
