/*
 * Walks reserving a slot across the screens of the flow, building each activity from the intent
 * the previous one started, since Robolectric launches none by itself. The test server's data is
 * the shared state: slot and node return its live records, which tests edit to set up a case and
 * read back to confirm a reservation or upload. Before each test, logIn stores the first seed
 * user, account id 12. row forces layout until a list position has a view holder. timesOfFirstDay
 * expands the first day, and choosePatient answers the patient-selection screen, after which the
 * reserve button becomes usable. Several tests add records to that data or change them, such as
 * capacities, lead days and extra slots.
 */
package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.EditInsuranceActivity;
import ir.bravalia.shafadoc.activities.NewReservationActivity;
import ir.bravalia.shafadoc.activities.ProgressActivity;
import ir.bravalia.shafadoc.activities.ReservationActivity;
import ir.bravalia.shafadoc.activities.ReservedTimesActivity;
import ir.bravalia.shafadoc.activities.UserSelectionActivity;

/** Reserving a doctor's slot, from the reserve button to my reservations. */
public class ReservationTest extends AppTest {

    /** Logs the seed account in, as the login screen does with the server's answer. */
    static void logIn() throws Exception {
        // Copies the first seed user so that adding Token does not change the server's own record.
        JSONObject user = new JSONObject(server.data.getAsJsonArray("users").get(0).toString());
        // The seed record keeps its token under token; the copy also gets Token, matching the
        // server's login answer that Utils.logIn is given.
        user.put("Token", user.getString("token"));
        Context context = RuntimeEnvironment.getApplication();
        Utils.logIn(context.getSharedPreferences("account", Context.MODE_PRIVATE), user);
    }

    /**
     * Linear scan by id over the server's slots; returns the live record, so addProperty on it
     * changes what later requests see. An unknown id throws AssertionError.
     */
    static JsonObject slot(long id) {
        for (int i = 0; i < server.data.getAsJsonArray("slots").size(); i++)
            if (server.data.getAsJsonArray("slots").get(i).getAsJsonObject().get("id").getAsLong() == id)
                return server.data.getAsJsonArray("slots").get(i).getAsJsonObject();
        throw new AssertionError("no slot " + id);
    }

    /**
     * Same lookup as slot, over the nodes array; edits to the result reach the next request for
     * that node.
     */
    static JsonObject node(long id) {
        for (int i = 0; i < server.data.getAsJsonArray("nodes").size(); i++)
            if (server.data.getAsJsonArray("nodes").get(i).getAsJsonObject().get("id").getAsLong() == id)
                return server.data.getAsJsonArray("nodes").get(i).getAsJsonObject();
        throw new AssertionError("no node " + id);
    }

    /** What the clinic page's reserve button sends for Dr. Ahmadi at his office. */
    static Intent doctorsReserveButton() {
        // node_id 2 and doc_id 7 select the doctor's office slots in the seed data; the first day
        // there holds slots 101 and 102.
        return new Intent(RuntimeEnvironment.getApplication(), ReservationActivity.class)
                .putExtra("node_id", 2L).putExtra("doc_id", 7L).putExtra("type", 0)
                .putExtra("avatar", "7.jpg").putExtra("name", "دکتر علی احمدی").putExtra("node", "مطب");
    }

    /**
     * Polls until the given adapter position is bound and returns its holder;
     * findViewHolderForAdapterPosition gives null for positions not yet laid out.
     */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        waitUntil(() -> {
            // Each poll measures and lays out the list again, so rows from adapter changes made
            // since the last pass get view holders; 5000 pixels of height keeps the rows these
            // tests use inside the laid-out area.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 5000);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Opens the reservation screen and expands the first day; gives that day's list of times. */
    static RecyclerView timesOfFirstDay(ReservationActivity activity) {
        RecyclerView dates = activity.findViewById(R.id.recyclerview);
        // The dates list ends with a row holding the load-more button (one day gives two items in
        // the online test), so more than one item means at least one day has arrived.
        waitUntil(() -> dates.getAdapter().getItemCount() > 1);
        row(dates, 0).itemView.performClick();
        // the day's row is drawn again with its times
        waitUntil(() -> {
            // The nested list is looked up again on every poll because the click rebinds the day's
            // row, and the earlier view may be replaced.
            RecyclerView times = row(dates, 0).itemView.findViewById(R.id.recyclerview);
            return times.getAdapter() != null && times.getVisibility() == View.VISIBLE;
        });
        return row(dates, 0).itemView.findViewById(R.id.recyclerview);
    }

    /** Hands back the patient the user chose on the patient screen. */
    static void choosePatient(NewReservationActivity activity) {
        activity.findViewById(R.id.changeUserButton).performClick();
        // The change-user button must start UserSelectionActivity for a result; the returned
        // intent is answered directly instead of running that screen.
        Intent selection = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserSelectionActivity.class.getName(), selection.getComponent().getClassName());
        // Patient id 12 belongs to the logged-in account, so the server accepts it; the refusal
        // test below uses 99 instead.
        shadowOf(activity).receiveResult(selection, Activity.RESULT_OK, new Intent().putExtra("id", 12L)
                .putExtra("insuranceId", 1).putExtra("insuranceNumber", "").putExtra("name", "علی رضایی")
                .putExtra("codemeli", "0012345679"));
        // The reserve button turns enabled only after a patient is handed back.
        waitUntil(() -> activity.findViewById(R.id.reserveButton).isEnabled());
    }

    static AlertDialog latestDialog() {
        // ShadowDialog keeps the most recently shown dialog; the cast assumes it is an androidx
        // AlertDialog, which the result dialogs here are.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Before
    public void logInSeedUser() throws Exception {
        logIn();
    }

    @Test
    public void reserveFromDoctorsButton() {
        ReservationActivity reservation = Robolectric.buildActivity(ReservationActivity.class, doctorsReserveButton()).setup().get();
        RecyclerView times = timesOfFirstDay(reservation);
        // The first day of this doctor has two times: slot 101 at position 0 and slot 102 at
        // position 1.
        assertEquals(2, times.getAdapter().getItemCount());
        row(times, 0).itemView.findViewById(R.id.button).performClick();
        Intent toNew = shadowOf(reservation).getNextStartedActivityForResult().intent;
        assertEquals(101L, toNew.getLongExtra("ftId", 0));

        NewReservationActivity newReservation = Robolectric.buildActivity(NewReservationActivity.class, toNew).setup().get();
        choosePatient(newReservation);
        // The protocol text shown after the patient is chosen must mention arriving fifteen
        // minutes early, written in Persian digits.
        assertTrue(((TextView) newReservation.findViewById(R.id.protocolTextView)).getText().toString().contains("۱۵ دقیقه زودتر"));

        newReservation.findViewById(R.id.changeInsuranceButton).performClick();
        Intent toInsurance = shadowOf(newReservation).getNextStartedActivityForResult().intent;
        assertEquals(EditInsuranceActivity.class.getName(), toInsurance.getComponent().getClassName());
        assertEquals(12L, toInsurance.getLongExtra("userId", 0));
        // Insurance id 4 with number 123 comes back as the edit screen's result; the screen shows
        // that insurance's name.
        shadowOf(newReservation).receiveResult(toInsurance, Activity.RESULT_OK, new Intent().putExtra("insuranceId", 4).putExtra("insuranceNumber", "123"));
        waitUntil(() -> newReservation.findViewById(R.id.reserveButton).isEnabled());
        assertEquals("بیمه: تامین اجتماعی", ((TextView) newReservation.findViewById(R.id.insurance_support_text)).getText().toString());

        // Accepting the rules is what keeps the button usable.
        newReservation.findViewById(R.id.ruleCheckBox).performClick();
        // Unchecking the rules box disables the button; the second click rechecks it before
        // reserving.
        assertFalse(newReservation.findViewById(R.id.reserveButton).isEnabled());
        newReservation.findViewById(R.id.ruleCheckBox).performClick();
        newReservation.findViewById(R.id.reserveButton).performClick();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        // Slot 101 starts with capacity 2 (the refusal test checks it stays 2), so a successful
        // reservation leaves 1.
        assertEquals(1, slot(101).get("capacity").getAsInt());

        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent toProgress = shadowOf(newReservation).getNextStartedActivity();
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class, toProgress).setup().get();
        // A minute of main-looper time lets the progress screen run to its end and finish itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        assertTrue(progress.isFinishing());
        // The reservations screen is started by the new-reservation activity, with the patient's
        // id 12 as userId.
        Intent toReserved = shadowOf(newReservation).getNextStartedActivity();
        assertEquals(ReservedTimesActivity.class.getName(), toReserved.getComponent().getClassName());
        assertEquals(12L, toReserved.getLongExtra("userId", 0));

        ReservedTimesActivity reserved = Robolectric.buildActivity(ReservedTimesActivity.class, toReserved).setup().get();
        // The first list of the reservations screen, taken through the helper of the reservations
        // tests.
        RecyclerView list = MyReservationsTest.list(reserved, 0);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        TextView doctor = row(list, 0).itemView.findViewById(R.id.reserved_doctor);
        assertEquals("دکتر: علی احمدی", doctor.getText().toString());
    }

    @Test
    public void theRulesBoxAgreesWithTheReserveButton() {
        ReservationActivity reservation = Robolectric.buildActivity(ReservationActivity.class, doctorsReserveButton()).setup().get();
        row(timesOfFirstDay(reservation), 0).itemView.findViewById(R.id.button).performClick();
        NewReservationActivity newReservation = Robolectric.buildActivity(NewReservationActivity.class,
                shadowOf(reservation).getNextStartedActivityForResult().intent).setup().get();
        choosePatient(newReservation);
        CheckBox rules = newReservation.findViewById(R.id.ruleCheckBox);
        // The rules box starts checked, and the button follows each click.
        assertTrue(rules.isChecked());
        rules.performClick();
        assertFalse(newReservation.findViewById(R.id.reserveButton).isEnabled());
        rules.performClick();
        assertTrue(newReservation.findViewById(R.id.reserveButton).isEnabled());
    }

    @Test
    public void aSlotThatFillsShowsFullAndCannotBeTaken() {
        ReservationActivity reservation = Robolectric.buildActivity(ReservationActivity.class, doctorsReserveButton()).setup().get();
        RecyclerView times = timesOfFirstDay(reservation);
        // Position 1 of the first day is slot 102.
        row(times, 1).itemView.findViewById(R.id.button).performClick();
        Intent toNew = shadowOf(reservation).getNextStartedActivityForResult().intent;
        assertEquals(102L, toNew.getLongExtra("ftId", 0));
        // Someone else takes the last place meanwhile.
        slot(102).addProperty("capacity", 0);
        NewReservationActivity newReservation = Robolectric.buildActivity(NewReservationActivity.class,
                toNew.putExtra("ft_type", "Default")).setup().get();
        choosePatient(newReservation);
        newReservation.findViewById(R.id.reserveButton).performClick();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(newReservation.getString(R.string.unsuccessful_reserve),
                ((TextView) latestDialog().findViewById(R.id.text)).getText().toString());

        // The times list shows the slot as full, and the day once all its slots are full.
        RecyclerView again = timesOfFirstDay(Robolectric.buildActivity(ReservationActivity.class, doctorsReserveButton()).setup().get());
        // A fresh reservation screen shows the full slot with its button invisible and a
        // full-capacity note in its capacity text.
        assertEquals(View.INVISIBLE, row(again, 1).itemView.findViewById(R.id.button).getVisibility());
        assertTrue(((TextView) row(again, 1).itemView.findViewById(R.id.reserve_times_capacity)).getText().toString().contains("ظرفیت تکمیل"));
        // With slot 101 also at 0, every slot of the first day is full, so the day's own row
        // carries the full-capacity note.
        slot(101).addProperty("capacity", 0);
        ReservationActivity full = Robolectric.buildActivity(ReservationActivity.class, doctorsReserveButton()).setup().get();
        RecyclerView dates = full.findViewById(R.id.recyclerview);
        waitUntil(() -> dates.getAdapter().getItemCount() > 1);
        assertTrue(((TextView) row(dates, 0).itemView.findViewById(R.id.reserve_date_txt)).getText().toString().contains("ظرفیت تکمیل"));
    }

    @Test
    public void aPatientOfAnotherAccountIsRefusedWithTheServersMessage() {
        // Opens the new-reservation screen directly with slot 101's ids, skipping the times list.
        Intent toNew = new Intent(RuntimeEnvironment.getApplication(), NewReservationActivity.class)
                .putExtra("ftId", 101L).putExtra("nodeId", 2L).putExtra("date", "1405/1/1").putExtra("time", "09:00 - 09:30");
        NewReservationActivity newReservation = Robolectric.buildActivity(NewReservationActivity.class, toNew).setup().get();
        newReservation.findViewById(R.id.changeUserButton).performClick();
        Intent selection = shadowOf(newReservation).getNextStartedActivityForResult().intent;
        // Patient id 99 is outside the logged-in account.
        shadowOf(newReservation).receiveResult(selection, Activity.RESULT_OK, new Intent().putExtra("id", 99L)
                .putExtra("insuranceId", 1).putExtra("insuranceNumber", "").putExtra("name", "دیگری").putExtra("codemeli", "0000000000"));
        waitUntil(() -> newReservation.findViewById(R.id.reserveButton).isEnabled());
        newReservation.findViewById(R.id.reserveButton).performClick();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        // The dialog shows the server's refusal text as sent, and slot 101 keeps its capacity of
        // 2.
        assertEquals("این بیمار در حساب کاربری شما نیست.", ((TextView) latestDialog().findViewById(R.id.text)).getText().toString());
        assertEquals(2, slot(101).get("capacity").getAsInt());
    }

    @Test
    public void theCentresLeadDaysHideEarlierSlots() {
        // Two lead days: the first bookable day is the third from today, after the slots (day 2).
        node(2).addProperty("time_def_day", 2);
        ReservationActivity reservation = Robolectric.buildActivity(ReservationActivity.class, doctorsReserveButton()).setup().get();
        // The text view turns visible for an empty result, and the dates list holds no items, not
        // even the load-more row.
        waitUntil(() -> reservation.findViewById(R.id.textview).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) reservation.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void loadMoreInOnlineModeFetchesOnlineDates() {
        // Dr. Mohammadi's phone consultations: one in the first month, one in the second, and an
        // ordinary slot in the second month that the online list must not show.
        com.google.gson.JsonArray slots = server.data.getAsJsonArray("slots");
        // deepCopy keeps slot 104's other fields while new ids and days are set; date values such
        // as +40 are day offsets from today, matching the LocalDate check below.
        JsonObject voiceLater = slot(104).deepCopy();
        voiceLater.addProperty("id", 106);
        voiceLater.addProperty("date", "+40");
        slots.add(voiceLater);
        JsonObject ordinary = voiceLater.deepCopy();
        ordinary.addProperty("id", 107);
        ordinary.addProperty("date", "+45");
        // Same day range and fields as the voice copy, but of type Default, so an online listing
        // must leave it out.
        ordinary.addProperty("type", "Default");
        slots.add(ordinary);
        // node 5 and doc 9 pick the consultation slots, and voice_adv true selects voice
        // consultations.
        Intent online = new Intent(RuntimeEnvironment.getApplication(), ReservationActivity.class)
                .putExtra("node_id", 5L).putExtra("doc_id", 9L).putExtra("name", "دکتر رضا محمدی").putExtra("node", "مشاوره")
                .putExtra("video_adv", "false").putExtra("voice_adv", "true").putExtra("text_adv", "false");
        ReservationActivity reservation = Robolectric.buildActivity(ReservationActivity.class, online).setup().get();
        RecyclerView dates = reservation.findViewById(R.id.recyclerview);
        // Two items: the first month's voice day plus the load-more row.
        waitUntil(() -> dates.getAdapter().getItemCount() == 2);
        row(dates, 1).itemView.findViewById(R.id.more_btn).performClick();
        // Load more adds only the +40 voice day, giving three items; the +45 Default slot stays
        // out.
        waitUntil(() -> dates.getAdapter().getItemCount() == 3);
        String second = ((TextView) row(dates, 1).itemView.findViewById(R.id.reserve_date_txt)).getText().toString();
        java.time.LocalDate day = java.time.LocalDate.now().plusDays(40);
        ir.bravalia.shafadoc.Utils.ConvertDate expected = new ir.bravalia.shafadoc.Utils.ConvertDate(day.getYear(), day.getMonthValue(), day.getDayOfMonth());
        // The second row's text starts with today plus 40 days converted to the Iranian calendar
        // and written in Persian digits.
        assertTrue(second, second.startsWith(Utils.convertNumberToPersian(expected.getIranianDate())));
        // After pending main-looper work runs the count is still three, so no later response adds
        // the ordinary slot.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, dates.getAdapter().getItemCount());
    }

    /** The device's pictures, as the media store lists them. */
    public static class Pictures extends android.content.ContentProvider {
        /**
         * Set before the provider is registered; every query answers with this single path.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the DATA column is given; it holds a file path that a reader of the media store
            // can open directly.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{android.provider.MediaStore.Images.Media.DATA});
            // Returns the same single row whatever the uri, projection, selection or sort order.
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aSlotWithAnAttachmentUploadsThePickedFile() throws Exception {
        // A real 4×4 PNG file in the cache directory, so the upload has actual bytes whose length
        // can be checked.
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "scan.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Pictures.path = picture.getPath();
        // Registered under the media authority, so media store image queries in this test reach
        // Pictures and list only this file.
        Robolectric.setupContentProvider(Pictures.class, "media");
        // Started by the system from the manifest on a device; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(com.gun0912.tedpermission.provider.TedPermissionProvider.class, "ir.bravalia.shafadoc.tedpermissionprovider");
        // Both storage permissions are granted up front, so the permission check passes without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);

        ReservationActivity reservation = Robolectric.buildActivity(ReservationActivity.class, doctorsReserveButton()).setup().get();
        row(timesOfFirstDay(reservation), 1).itemView.findViewById(R.id.button).performClick();
        Intent toNew = shadowOf(reservation).getNextStartedActivityForResult().intent;
        // Slot 102 needs an attachment, and the screen shows the upload section for it.
        assertEquals("IsAttached", toNew.getStringExtra("ft_type"));
        NewReservationActivity newReservation = Robolectric.buildActivity(NewReservationActivity.class, toNew).setup().get();
        assertEquals(View.VISIBLE, newReservation.findViewById(R.id.uploadParent).getVisibility());
        choosePatient(newReservation);
        // No file yet: reserving waits for it.
        newReservation.findViewById(R.id.reserveButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Without a file the reservation is not sent, so slot 102's capacity of 1 is untouched.
        assertEquals(1, slot(102).get("capacity").getAsInt());

        newReservation.findViewById(R.id.select_file_btn).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // TedPermission checks the permission on its own screen, which then calls back.
        Intent permissionScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(com.gun0912.tedpermission.TedPermissionActivity.class, permissionScreen).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The picker is a fragment added to the new-reservation screen under this tag; its gallery
        // lists what Pictures returns.
        androidx.fragment.app.Fragment picker = newReservation.getSupportFragmentManager().findFragmentByTag("TedBottomSheetDialogFragment");
        RecyclerView gallery = picker.getView().findViewById(R.id.rc_gallery);
        // Position 0 is the only picture in the gallery, the PNG written above.
        row(gallery, 0).itemView.performClick();
        assertEquals("scan.png", ((TextView) picker.getView().findViewById(R.id.tv_caption_filename)).getText().toString());
        ((TextView) picker.getView().findViewById(R.id.et_caption_desc)).setText("نسخه پزشک");
        picker.getView().findViewById(R.id.btn_caption_done).performClick();
        // The upload is done once the server holds one attachment and the progress bar is gone.
        waitUntil(() -> server.data.has("attachments") && server.data.getAsJsonArray("attachments").size() == 1
                && newReservation.findViewById(R.id.my_progressBar).getVisibility() == View.GONE);
        JsonObject attachment = server.data.getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals(102, attachment.get("ft_id").getAsLong());
        assertEquals(12, attachment.get("user_id").getAsLong());
        assertEquals("نسخه پزشک", attachment.get("caption").getAsString());
        // The recorded size equals the file's byte length, so the whole file was sent.
        assertEquals(picture.length(), attachment.get("size").getAsLong());

        newReservation.findViewById(R.id.reserveButton).performClick();
        // With the file attached, reserving goes through and slot 102 drops from 1 to 0.
        waitUntil(() -> slot(102).get("capacity").getAsInt() == 0);
    }

    @Test
    public void aServiceListsItsDaysAndTimes() {
        // A service at node 4 uses serviceId instead of doc_id, and its days and times come
        // through the same screen.
        Intent service = new Intent(RuntimeEnvironment.getApplication(), ReservationActivity.class)
                .putExtra("node_id", 4L).putExtra("serviceId", 21L).putExtra("name", "آزمایش خون").putExtra("node", "آزمایشگاه نور");
        RecyclerView times = timesOfFirstDay(Robolectric.buildActivity(ReservationActivity.class, service).setup().get());
        assertEquals(1, times.getAdapter().getItemCount());
        // The single time's capacity text holds the Persian digit for five.
        assertTrue(((TextView) row(times, 0).itemView.findViewById(R.id.reserve_times_capacity)).getText().toString().contains("۵"));
    }
}
