/*
 * Covers the account screens against the users held in the server's JSON data, each test logging
 * in with the helper from AccountsTestBase. The profile test edits fields, saves, changes the
 * password, then uploads an avatar and fetches it back. The sub-user tests go through the
 * national-code dialog, the add form, removal and linking, and pass the insurance editor's result
 * to the list by hand. The last test follows the settings links and a stored city id. row() lays a
 * RecyclerView out at a fixed size so that view holders exist for the positions asked for, and
 * user() finds a server user by national code.
 */
package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ir.bravalia.shafadoc.activities.EditInsuranceActivity;
import ir.bravalia.shafadoc.activities.ProfileActivity;
import ir.bravalia.shafadoc.activities.SelectCityActivity;
import ir.bravalia.shafadoc.activities.SettingsActivity;
import ir.bravalia.shafadoc.activities.SubUserActivity;
import ir.bravalia.shafadoc.activities.UserSelectionActivity;

/** Profile, sub-users, insurance edit and patient choice, settings. */
public class ProfileTest extends AccountsTestBase {

    @Test
    public void profileIsEditedSavedAndReloadedAndTheAvatarUploaded() throws IOException {
        logIn("0012345679", "secret1");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The content view becomes visible once the profile has loaded; fields are read only after
        // that.
        waitUntil(() -> profile.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("علی", text(profile, R.id.name));
        // The year spinner's position is set from the seed user's stored birth date.
        assertEquals(70, ((Spinner) profile.findViewById(R.id.year)).getSelectedItemPosition());

        type(profile, R.id.name, "رضا");
        select(profile, R.id.insurance_spinner, 2);
        type(profile, R.id.edittxt_insur, "12345");
        select(profile, R.id.day, 0);
        select(profile, R.id.month, 0);
        // Day 0, month 0 and year position 75 together are saved as "1996-03-20T00:00:00", the
        // value checked below.
        select(profile, R.id.year, 75);
        profile.findViewById(R.id.female).performClick();
        profile.findViewById(R.id.save_btn).performClick();
        waitUntil(() -> "رضا".equals(account().getString("name", null)));
        // Insurance spinner position 2 is saved as insurance id 5, so the position is not the id.
        assertEquals(5, account().getInt("insur", 0));
        assertEquals("1996-03-20T00:00:00", account().getString("birthdate", null));
        assertEquals("12345", account().getString("insur_num", null));
        // Choosing female stores sex as true.
        assertTrue(account().getBoolean("sex", false));

        // The old token is kept: a new one appearing after the next save shows that the screen
        // logged in again with the new password.
        String token = account().getString("token", null);
        type(profile, R.id.password, "newpass1");
        type(profile, R.id.password_confirm, "newpass1");
        profile.findViewById(R.id.save_btn).performClick();
        // Saved with the password, the screen logs in again with it.
        waitUntil(() -> !token.equals(account().getString("token", null)));
        assertEquals("newpass1", user("0012345679").get("password").getAsString());

        // The avatar: a picture chosen in the gallery is handed back to the screen.
        File picture = new File(profile.getCacheDir(), "picked.jpg");
        // A 64 by 48 JPEG in the cache dir plays the picture picked in the gallery.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        profile.findViewById(R.id.avatar_container).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser's first item opens the gallery picker.
        chooser.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        // The file's URI is handed back as the picker's result, as the framework would on return.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitUntil(() -> account().getString("profile_image", null) != null);
        // The stored image address is the one the server now holds for the user.
        assertEquals(user("0012345679").get("ProfileImageUrl").getAsString(), account().getString("profile_image", null));
        // The address it stored answers with the uploaded picture, which the screen shows.
        HttpURLConnection image = (HttpURLConnection) new URL(account().getString("profile_image", null)).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals("image/jpeg", image.getContentType());
        try (InputStream in = image.getInputStream()) {
            Bitmap uploaded = BitmapFactory.decodeStream(in);
            // The served picture keeps the 64 by 48 size that was uploaded.
            assertEquals(64, uploaded.getWidth());
            assertEquals(48, uploaded.getHeight());
        }
        waitUntil(() -> ((ImageView) profile.findViewById(R.id.avatar)).getDrawable() != null);
    }

    @Test
    public void subUsersAreAddedWithTheFormsChecksRemovedAndLinked() {
        // A client not linked to the seed user, with national code 0034567895, is added for the
        // linking step at the end.
        JsonObject other = new JsonObject();
        other.addProperty("id", 40);
        other.addProperty("client_name", "نرگس");
        other.addProperty("client_family", "صالحی");
        other.addProperty("client_father", "جواد");
        other.addProperty("client_codemeli", "0034567895");
        other.addProperty("client_mobile", "09125556677");
        other.addProperty("client_birthdate", "1985-05-05T00:00:00");
        other.addProperty("client_insur", 1);
        other.addProperty("client_insur_num", "");
        other.addProperty("client_sex", true);
        server.data.getAsJsonArray("users").add(other);
        logIn("0012345679", "secret1");
        SubUserActivity subUsers = Robolectric.buildActivity(SubUserActivity.class).setup().get();
        RecyclerView list = subUsers.findViewById(R.id.recyclerview);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // One row at first: row 0 carries the add button that checkCode clicks.
        assertEquals(1, list.getAdapter().getItemCount());

        // A new national code opens the add form with the code filled in.
        checkCode(subUsers, "0045678911");
        // An unknown code opens the add form in row 0; the row is fetched again after the wait,
        // since the form shows only once the check has answered.
        View form = row(list, 0);
        waitUntil(() -> row(list, 0).findViewById(R.id.add_card).getVisibility() == View.VISIBLE);
        form = row(list, 0);
        assertEquals("0045678911", ((TextInputLayout) form.findViewById(R.id.codemeli_etxt)).getEditText().getText().toString());
        form.findViewById(R.id.add_btn).performClick();
        // Adding with the name empty sets an error on the name field.
        assertNotNull(((TextInputLayout) form.findViewById(R.id.name_etxt)).getError());

        ((TextInputLayout) form.findViewById(R.id.name_etxt)).getEditText().setText("سارا");
        ((TextInputLayout) form.findViewById(R.id.last_name_etxt)).getEditText().setText("رضایی");
        ((TextInputLayout) form.findViewById(R.id.father_etxt)).getEditText().setText("علی");
        ((TextInputLayout) form.findViewById(R.id.mobile_etxt)).getEditText().setText("09120000001");
        ((Spinner) form.findViewById(R.id.birth_day_spinner)).setSelection(15);
        ((Spinner) form.findViewById(R.id.birth_month_spinner)).setSelection(1);
        ((Spinner) form.findViewById(R.id.birth_year_spinner)).setSelection(81);
        // Spinner positions 15, 1 and 81 are what the new row shows as its birth date below, in
        // Persian digits.
        form.findViewById(R.id.add_btn).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("سارا", ((TextView) row(list, 1).findViewById(R.id.name_txt)).getText().toString());
        assertEquals("۱۳۸۰/۰۱/۱۵", ((TextView) row(list, 1).findViewById(R.id.birthdate_txt)).getText().toString());

        // Removing asks for confirmation; after the positive click the list is back to one row.
        row(list, 1).findViewById(R.id.remove_btn).performClick();
        clickPositive();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);

        // An existing client is linked by national code.
        checkCode(subUsers, "0034567895");
        // A code already held by a client links that client (id 40) instead of opening the form.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("نرگس", ((TextView) row(list, 1).findViewById(R.id.name_txt)).getText().toString());
    }

    @Test
    public void aPatientsInsuranceIsEditedAndTheChosenPatientReturned() {
        logIn("0012345679", "secret1");
        JsonObject self = user("0012345679");
        // The patient is a copy of the seed user with its own id, name and code, with password and
        // token removed; its id is added to the seed user's sub_users.
        JsonObject patient = self.deepCopy();
        patient.addProperty("id", 41);
        patient.addProperty("client_name", "مینا");
        patient.addProperty("client_codemeli", "0045678911");
        patient.remove("password");
        patient.remove("token");
        server.data.getAsJsonArray("users").add(patient);
        self.getAsJsonArray("sub_users").add(41);

        SubUserActivity subUsers = Robolectric.buildActivity(SubUserActivity.class).setup().get();
        RecyclerView list = subUsers.findViewById(R.id.recyclerview);
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 2);
        row(list, 1).findViewById(R.id.edit_btn).performClick();
        Intent edit = shadowOf(subUsers).getNextStartedActivity();
        // The edit button starts the insurance editor with the patient's id, 41.
        assertEquals(41, edit.getLongExtra("userId", 0));

        EditInsuranceActivity editor = Robolectric.buildActivity(EditInsuranceActivity.class, edit).setup().get();
        select(editor, R.id.insurance_spinner, 2);
        type(editor, R.id.edittxt_insur, "777");
        editor.findViewById(R.id.edit_btn).performClick();
        waitUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Position 2 comes back as insuranceId 5, as on the profile screen.
        assertEquals(5, shadowOf(editor).getResultIntent().getIntExtra("insuranceId", 0));
        // The editor's result is handed to the sub-user screen by hand, as the framework would
        // when the editor closes.
        shadowOf(subUsers).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        // Insurance id 5 is shown by name in the patient's row.
        waitUntil(() -> "سلامت".equals(((TextView) row(list, 1).findViewById(R.id.insurance_txt)).getText().toString()));
        assertEquals("777", user("0045678911").get("client_insur_num").getAsString());

        // Before a reservation the patient is chosen from the account holder and the sub-users.
        UserSelectionActivity selection = Robolectric.buildActivity(UserSelectionActivity.class).setup().get();
        // Three rows here; the row at position 1 is patient 41, and its result carries parent id
        // 12 and insurance id 5.
        RecyclerView users = selection.findViewById(R.id.recyclerview);
        waitUntil(() -> users.getAdapter() != null);
        assertEquals(3, users.getAdapter().getItemCount());
        row(users, 1).findViewById(R.id.select_btn).performClick();
        assertTrue(selection.isFinishing());
        Intent chosen = shadowOf(selection).getResultIntent();
        assertEquals(41, chosen.getLongExtra("id", 0));
        assertEquals(12, chosen.getLongExtra("parentId", 0));
        assertEquals(5, chosen.getIntExtra("insuranceId", 0));
    }

    @Test
    public void settingsOpenProfileSubUsersAndCityAndShowTheChosenCity() {
        logIn("0012345679", "secret1");
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // The city text starts at "همه" before any city is stored; it is awaited before the links
        // are clicked.
        waitUntil(() -> "همه".equals(text(settings, R.id.city_text)));
        settings.findViewById(R.id.edit_profile_layout).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.sub_user_layout).performClick();
        assertEquals(SubUserActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.default_city_layout).performClick();
        assertEquals(SelectCityActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The city picker stores the choice; back on this screen it shows.
        settings.getSharedPreferences("preferences", 0).edit().putInt("cityId", 2).apply();
        // City id 2 was written straight to "preferences", as the picker would; pausing and
        // resuming makes the screen read it again.
        controller.pause().resume();
        assertEquals("شیراز", text(settings, R.id.city_text));
        // The controller is taken down at the end of the test.
        controller.pause().stop().destroy();
    }

    /** Opens the national-code dialog of the sub-user list and sends the code. */
    private static void checkCode(SubUserActivity subUsers, String code) {
        RecyclerView list = subUsers.findViewById(R.id.recyclerview);
        // The add button in row 0 opens the national-code dialog.
        row(list, 0).findViewById(R.id.add_sub_user_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.codemeli_etxt)).getEditText().setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the dialog is dismissed, so callers see the list after the code was sent.
        waitUntil(() -> !dialog.isShowing());
    }

    /**
     * Clicks the positive button of the latest dialog, then idles the main looper so the work
     * posted by that click runs.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at a position, after laying the list out. */
    private static View row(RecyclerView list, int position) {
        // Idling first lets pending adapter updates run before layout.
        shadowOf(Looper.getMainLooper()).idle();
        // Laid out at 1080 wide and up to 20000 high, so the rows asked for are bound; a position
        // still not laid out gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Linear search of the server's users by client_codemeli; it gives null when no user has the
     * code, and fails on an entry that has no client_codemeli.
     */
    private static JsonObject user(String code) {
        for (JsonElement e : server.data.getAsJsonArray("users"))
            if (e.getAsJsonObject().get("client_codemeli").getAsString().equals(code))
                return e.getAsJsonObject();
        return null;
    }
}
