/*
 * Drives the consultation screens through Robolectric against the JSON data held by the shared
 * test server, which a test may edit before opening a screen. The list is opened with the extras
 * that home's tile sends. Its rows are awaited with waitUntil and bound through SearchTest's
 * helpers. Each click's started intent is read back from the activity's shadow and fed into the
 * next screen. The type chooser is checked both from a real list click and from hand-built intents
 * carrying an "advice_types" list, and the reservation intent it starts carries each type as a
 * "true" or "false" string.
 */
package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import ir.bravalia.shafadoc.activities.ConsultationActivity;
import ir.bravalia.shafadoc.activities.OnlineConsultationActivity;
import ir.bravalia.shafadoc.activities.ReservationActivity;

/** Phone consultation from home, its sorting by the nearest free slot, then the consultation type choice. */
public class ConsultationTest extends AppTest {
    @Test
    public void phoneConsultationLeadsToReservationWithTheChosenTypes() {
        // Logged in, so the consultation button goes on rather than to the log-in screen.
        Activity home = Robolectric.setupActivity(Activity.class);
        // commit writes synchronously, so the flag is already stored when the consultation
        // activity reads it during setup.
        home.getSharedPreferences("account", 0).edit().putBoolean("logged", true).commit();
        // As home's "phone consultation" tile opens it.
        Intent intent = new Intent(home, ConsultationActivity.class);
        intent.putExtra("type", "online_consultation");
        intent.putExtra("title", "مشاوره تلفنی");
        // The psychologist also answers by text alone at a second centre, listed after the first.
        JsonObject textOnly = ReservationTest.node(5).deepCopy();
        // deepCopy leaves centre 5 itself unchanged; the copy gets its own id, 50, and replaces
        // its advice object so that only text_adv is set.
        textOnly.addProperty("id", 50);
        textOnly.add("advices", JsonParser.parseString("{\"text_adv\":\"1\"}"));
        server.data.getAsJsonArray("nodes").add(textOnly);
        // Appending 50 to the third doctor's node list gives that doctor two centres, 5 first and
        // 50 after it, so the row below binds two sub-views.
        server.data.getAsJsonArray("doctors").get(2).getAsJsonObject().getAsJsonArray("nodes").add(50);
        ConsultationActivity consultation = Robolectric.buildActivity(ConsultationActivity.class, intent).setup().get();

        // Only consulting doctors and centres: the psychologist and the two online centres.
        waitUntil(() -> SearchTest.rows(consultation) == 3);
        int doctor = SearchTest.first(consultation);
        // View type 0 marks the doctor row; the centres are separate rows of other types.
        assertEquals(0, SearchTest.list(consultation).getAdapter().getItemViewType(doctor));
        ViewGroup subs = SearchTest.bind(consultation, doctor).findViewById(R.id.subs);
        // One child per centre of that doctor: node 5 at index 0, node 50 at index 1.
        assertEquals(2, subs.getChildCount());
        // The first centre's button offers its own types, not those of the text-only centre bound after it.
        subs.getChildAt(0).findViewById(R.id.online_reserve_btn).performClick();
        // The chooser is only started, not run; its intent is read from the shadow and opened by
        // hand below.
        Intent choice = shadowOf(consultation).getNextStartedActivity();
        assertEquals(OnlineConsultationActivity.class.getName(), choice.getComponent().getClassName());
        assertEquals(9L, choice.getLongExtra("doc_id", 0));
        ArrayList<String> offered = choice.getExtras().getStringArrayList("advice_types");
        // If the button used the centre bound last (node 50), text_adv would be present and voice
        // and video absent, failing this check.
        assertTrue(offered.contains("voice_adv") && offered.contains("video_adv") && !offered.contains("text_adv"));

        // The centre offers no text consultation: that choice is off. Ticking video goes on to reserve.
        OnlineConsultationActivity types = Robolectric.buildActivity(OnlineConsultationActivity.class, choice).setup().get();
        // Here button3 is the text choice; it is disabled because text_adv is missing from the
        // advice_types the list sent.
        assertFalse(types.findViewById(R.id.button3).isEnabled());
        types.findViewById(R.id.button1).performClick();
        types.findViewById(R.id.online_reserve_btn).performClick();
        Intent reserve = shadowOf(types).getNextStartedActivity();
        assertEquals(ReservationActivity.class.getName(), reserve.getComponent().getClassName());
        // node_id is 5, not 50, so the reservation keeps the centre whose button was clicked.
        assertEquals(5L, reserve.getLongExtra("node_id", 0));
        assertEquals(9L, reserve.getLongExtra("doc_id", 0));
        // After the one click on button1, video reads "true" and voice reads "false"; both travel
        // as strings, not boolean extras.
        assertEquals("true", reserve.getStringExtra("video_adv"));
        assertEquals("false", reserve.getStringExtra("voice_adv"));
    }

    @Test
    public void sortingByTheNearestFreeSlotShowsItOnTheCentre() {
        // As home's "phone consultation" tile opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsultationActivity.class)
                .putExtra("type", "online_consultation").putExtra("title", "مشاوره تلفنی");
        // No log-in flag is set here; the list is opened straight from the application context.
        ConsultationActivity consultation = Robolectric.buildActivity(ConsultationActivity.class, intent).setup().get();
        waitUntil(() -> SearchTest.rows(consultation) == 2 && SearchTest.adShown(consultation));
        // The filter sheet's view is handed to the lambda, which ticks its reserve_time switch to
        // sort by the nearest free slot.
        SearchTest.filter(consultation, f -> ((Switch) f.findViewById(R.id.reserve_time)).setChecked(true));
        // The same row count and ad are awaited again before the sorted list is read.
        waitUntil(() -> SearchTest.rows(consultation) == 2 && SearchTest.adShown(consultation));
        // The psychologist's online centre has a free slot tomorrow.
        ViewGroup subs = SearchTest.bind(consultation, SearchTest.first(consultation)).findViewById(R.id.subs);
        // Matched as a substring, since the slot's time is written beside the label in the same
        // text view.
        assertTrue(((TextView) subs.getChildAt(0).findViewById(R.id.text)).getText().toString().contains("نزدیک‌ترین زمان خالی"));
    }

    @Test
    public void aDoctorOfferingTextAloneHasTheOtherTypesOff() {
        // Built by hand with an advice list holding text_adv alone, as a doctor offering only text
        // consultation would send.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineConsultationActivity.class).putExtra("node_id", 5L).putExtra("doc_id", 9L)
                .putExtra("advice_types", new ArrayList<>(Arrays.asList("text_adv")));
        OnlineConsultationActivity types = Robolectric.buildActivity(OnlineConsultationActivity.class, intent).setup().get();
        // button1 and button2 stay off because their types are missing from the list; only button3
        // remains enabled.
        assertFalse(types.findViewById(R.id.button1).isEnabled());
        assertFalse(types.findViewById(R.id.button2).isEnabled());
        assertTrue(types.findViewById(R.id.button3).isEnabled());
    }

    @Test
    public void withEveryTypeUntickedReservingAsksForOne() {
        Activity home = Robolectric.setupActivity(Activity.class);
        // Same log-in flag as the first test, so reserving is not diverted to the log-in screen.
        home.getSharedPreferences("account", 0).edit().putBoolean("logged", true).commit();
        // As the consultation list opens it for Dr. Mohammadi, who offers voice and video.
        Intent intent = new Intent(home, OnlineConsultationActivity.class).putExtra("node_id", 5L).putExtra("doc_id", 9L)
                .putExtra("advice_types", new ArrayList<>(Arrays.asList("voice_adv", "video_adv")));
        OnlineConsultationActivity types = Robolectric.buildActivity(OnlineConsultationActivity.class, intent).setup().get();
        // Each enabled button that is checked gets one click to untick it; disabled buttons are
        // skipped, so none are ticked afterwards whatever their default state.
        for (int id : new int[]{R.id.button1, R.id.button2, R.id.button3}) {
            MaterialButton button = types.findViewById(id);
            if (button.isEnabled() && button.isChecked())
                button.performClick();
        }
        types.findViewById(R.id.online_reserve_btn).performClick();
        // Idling the main looper lets the snackbar be shown before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // No activity was started: reserving with no type stays on this screen.
        assertNull(shadowOf(types).getNextStartedActivity());
        // The snackbar's text view is found through the material library's own id.
        assertEquals("لطفا نوع مشاوره را انتخاب کنید",
                ((TextView) types.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
    }
}
