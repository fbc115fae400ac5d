/*
 * These Robolectric tests fill in the add-medicine form through its views, as a user would. They
 * check each save by querying tbl_madicine and tbl_time_notifi directly and by inspecting the
 * shadow alarm manager. Every test begins with the permissions granted and MainActivity open.
 * openAdd starts the form from the intent MainActivity actually started, so it sees the same
 * extras. openEdit reaches the update intent through a day page's row and its action sheet. type,
 * select and click each idle the main looper afterwards, so listeners have run before the next
 * step reads the form.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mikelau.croperino.CropImage;
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Adding and editing a medicine on AddMedicinActivity, opened from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddMedicineTest extends AppTestBase {

    /**
     * openEdit replaces this with a freshly started instance, so later clicks go to the activity
     * whose day pages show the rows saved so far.
     */
    private MainActivity main;

    @Before
    public void openMain() {
        // The permissions are granted before each test so that saves do not stop at a permission
        // request. The edit test denies them later on purpose.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        main = startMain();
    }

    private AddMedicinActivity openAdd(Intent intent) {
        // setup drives create, start, resume and visible, so the form's views are laid out and can
        // be clicked. The idle then runs work the form posted while starting.
        AddMedicinActivity add = Robolectric.buildActivity(AddMedicinActivity.class, intent).setup().get();
        idle();
        return add;
    }

    private AddMedicinActivity openAdd() {
        click(main.findViewById(R.id.img_add));
        // Whatever extras MainActivity put on the intent for its add button are passed through to
        // the form unchanged.
        return openAdd(shadowOf(main).getNextStartedActivity());
    }

    /** The form of a new medicine named "Weekly", taken weekly on the ticked days for the given number of days. */
    private AddMedicinActivity openWeekly(String days, int... dayBoxes) {
        AddMedicinActivity add = openAdd();
        click(add.findViewById(R.id.weeklyIcon));
        type(add, R.id.nameEditText, "Weekly");
        type(add, R.id.durationEditText, days);
        // Clicking a CheckBox toggles it, so passing the same id twice would leave that day
        // unticked.
        for (int box : dayBoxes) click(add.findViewById(box));
        return add;
    }

    /** The edit form of the medicine's row on the day page dayOffset days from today, opened from the row's sheet. */
    private AddMedicinActivity openEdit(int dayOffset, String name) {
        // A new MainActivity is started so that its day pages load the rows saved since the
        // previous one was created.
        main = startMain();
        // Each tap moves one page forward, so dayOffset must be zero or more.
        for (int day = 0; day < dayOffset; day++) click(main.findViewById(R.id.btn_next_day));
        click(row(main, dayOffset, name));
        click(main.findViewById(R.id.btn_edit));
        // The intent is polled for with waitUntil, not read after a single idle, so a start that
        // lands after several looper passes is still caught.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The form is opened in update mode only when "val" is "update". The assertion fails if
        // the sheet opened it in any other mode.
        assertEquals("update", edit.getStringExtra("val"));
        return openAdd(edit);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    private static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        idle();
    }

    /**
     * This is a depth-first walk that appends every NumberPicker under view in child order, so
     * index 0 is the first wheel in the layout.
     */
    private static void collect(View view, List<NumberPicker> pickers) {
        if (view instanceof NumberPicker) pickers.add((NumberPicker) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), pickers);
        }
    }

    /**
     * Each result row becomes its columns joined by "|", followed by a newline. For example, one
     * medicine gives "5|Aspirin\n", so a whole table compares as one string. An empty result gives
     * "". The helper opens its own DatabaseHelper and closes it after reading.
     */
    private static String query(String sql, String... args) {
        DatabaseHelper database = new DatabaseHelper(app());
        android.database.Cursor cursor = database.rawQuery(sql, args);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) rows.append(i > 0 ? "|" : "").append(cursor.getString(i));
            rows.append('\n');
        }
        database.close();
        return rows.toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the crop writes and ImageView.setImageURI decodes a real image
    public void addDailyWithFormTimesDatesAndPhoto() throws Exception {
        AddMedicinActivity add = openAdd();
        type(add, R.id.nameEditText, "Amoxicillin");
        type(add, R.id.descriptionEditText, "after food");
        select(add, R.id.typeSpinner, 1);
        select(add, R.id.repeatSpinner, 1); // twice a day: 11:00 and 23:00
        RecyclerView times = add.findViewById(R.id.timeRecyclerView);
        // Position 1 of the repeat spinner produces two dose rows in the time list.
        assertEquals(2, times.getAdapter().getItemCount());

        // a tap on a time opens the picker; 8:30 respaces both doses
        click(times.getChildAt(0).findViewById(R.id.entry_time));
        assertEquals(View.VISIBLE, add.findViewById(R.id.timePickerLayout).getVisibility());
        ((NumberPicker) add.findViewById(R.id.hourPicker)).setValue(8);
        ((NumberPicker) add.findViewById(R.id.minutePicker)).setValue(6);
        click(add.findViewById(R.id.timePickerApply));

        // start date: tomorrow on the Persian date picker (today near the end of a month)
        click(add.findViewById(R.id.startDateText));
        // "tpd" is the tag under which the form shows the date picker fragment. Its wheels are
        // then found by walking the dialog's decor view.
        AlertDialog picker = (AlertDialog) ((DatePickerDialog) add.getFragmentManager().findFragmentByTag("tpd")).getDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), wheels);
        // The first wheel is the one the assertion treats as the day of the month. If it reads
        // below 29 it is raised by one and the start becomes tomorrow; otherwise the start stays
        // today. For example, 12 becomes 13 and start is 1, while 30 stays 30 and start is 0. This
        // avoids stepping past a short month's end.
        int start = wheels.get(0).getValue() < 29 ? 1 : 0;
        wheels.get(0).setValue(wheels.get(0).getValue() + start);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The form shows dates after DigitConverter.dateToPersian, so the expected text goes
        // through the same conversion.
        assertEquals(DigitConverter.dateToPersian(persian(start)), ((TextView) add.findViewById(R.id.startDateText)).getText().toString());
        type(add, R.id.durationEditText, "3");
        // Typing the duration recomputes the stop date as three days after the chosen start.
        assertEquals(DigitConverter.dateToPersian(persian(start + 3)), ((TextView) add.findViewById(R.id.stopDateText)).getText().toString());

        // photo: the camera is offered a file to write; here the gallery is used, then crop, then confirm
        click(add.findViewById(R.id.hintLabel));
        click(add.findViewById(R.id.cameraButton));
        // Each getNextStartedActivityForResult call removes the request it returns, so the later
        // call gets the gallery request and not the camera one.
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        click(add.findViewById(R.id.galleryButton));
        ShadowActivity.IntentForResult gallery = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picked = new File(app().getCacheDir(), "picked.png");
        // A real PNG from the source tree is copied into the cache so that the returned URI points
        // at a decodable file. The relative path assumes the module directory is the working
        // directory.
        Files.copy(Paths.get("src/main/res/drawable/ic_add.png"), picked.toPath());
        shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
        // Only create is run on the crop activity. Its result code is then handed back to the form
        // as the crop result, with no data intent.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).create().get();
        shadowOf(add).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), null);
        idle();
        assertEquals(View.VISIBLE, add.findViewById(R.id.photoPreviewLayout).getVisibility());
        click(add.findViewById(R.id.confirmImageButton));
        assertEquals(View.VISIBLE, add.findViewById(R.id.photoPreview).getVisibility());

        click(add.findViewById(R.id.saveIcon));
        assertTrue(add.isFinishing());
        // endsWith is used because the id in the first column is assigned by the database and is
        // not known beforehand.
        String medicine = query("select id, name, des, type, radioday, repettime, daylenth from tbl_madicine");
        // repettime holds each dose as time;count;type, and doses are separated by commas.
        // radioday is 1 for this daily form, and type stores the label at spinner position 1.
        assertTrue(medicine, medicine.endsWith("|Amoxicillin|after food|شربت|1|08:30;1;شربت,20:30;1;شربت|3\n"));
        // The first "|"-separated field is the new medicine's id. The expected rows and the image
        // name are built from it.
        String id = medicine.split("\\|")[0];
        StringBuilder expected = new StringBuilder();
        // now and next are in minutes since the epoch. next stays 0 until the first dose that is
        // not in the past.
        long now = System.currentTimeMillis() / 60000, next = 0;
        for (int day = start; day < start + 3; day++) {
            for (String time : new String[]{"08:30", "20:30"}) {
                expected.append(id).append('|').append(time).append('|').append(persian(day)).append('|').append(dateEn(day)).append('\n');
                // Doses before now are skipped. For example, at 10:00 with start 0, today's 08:30
                // is passed over and today's 20:30 is the dose the alarm must be set for.
                if (next == 0 && minute(day, time) >= now) next = minute(day, time);
            }
        }
        // One notification row is written per day and time, in insert order: day by day, with the
        // morning dose before the evening one. Each row carries both the Persian and the Gregorian
        // date.
        assertEquals(expected.toString(), query("select m_id, tim_n, dete_n, date_en from tbl_time_notifi order by id"));
        assertEquals(next, alarms().peekNextScheduledAlarm().triggerAtTime / 60000);
        // The cropped photo is stored in the bravalia folder of external storage, named after the
        // medicine id.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "bravalia/" + id + ".jpg").exists());
    }

    @Test
    public void eachRepeatModeWritesItsDays() {
        // weekly on Saturday and Monday for 7 days: one dose on each
        AddMedicinActivity add = openWeekly("7", R.id.saturdayCheckBox, R.id.mondayCheckBox);
        click(add.findViewById(R.id.saveIcon));
        String weekly = query("select date_en from tbl_time_notifi t join tbl_madicine m on m.id=t.m_id where m.name=?", "Weekly");
        // Seven days cover each weekday exactly once, so two ticked days give exactly two rows.
        assertEquals(weekly, 2, weekly.split("\n").length);
        for (String date : weekly.split("\n")) {
            Calendar day = Calendar.getInstance();
            // The date is parsed from yyyy-MM-dd. The month is reduced by one because Calendar
            // months start at 0.
            day.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1, Integer.parseInt(date.substring(8)));
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            assertTrue(date, weekday == Calendar.SATURDAY || weekday == Calendar.MONDAY);
        }

        // every 2 days for 5 days: days 0, 2 and 4
        add = openAdd();
        click(add.findViewById(R.id.intervalIcon));
        type(add, R.id.nameEditText, "Interval");
        type(add, R.id.durationEditText, "5");
        // A 5-day span with step 2 counts today as day 0, which gives offsets 0, 2 and 4.
        type(add, R.id.intervalEditText, "2");
        click(add.findViewById(R.id.saveIcon));
        assertEquals(dateEn(0) + "\n" + dateEn(2) + "\n" + dateEn(4) + "\n",
                query("select date_en from tbl_time_notifi t join tbl_madicine m on m.id=t.m_id where m.name=? order by t.id", "Interval"));
        // baze stores the interval number and its unit, separated by a comma.
        assertEquals("2,روز\n", query("select baze from tbl_madicine where name=?", "Interval"));

        // two cycles of 2 days on, 1 day off: days 0, 1, 3 and 4
        add = openAdd();
        click(add.findViewById(R.id.cycleIcon));
        type(add, R.id.nameEditText, "Cycle");
        type(add, R.id.cycleCountEditText, "2");
        type(add, R.id.cycleIntervalEditText, "2");
        // Two cycles of two days on and one day off give on-days 0, 1, 3 and 4. No off day is
        // written after the last cycle.
        type(add, R.id.cycleDurationEditText, "1");
        click(add.findViewById(R.id.saveIcon));
        assertEquals(dateEn(0) + "\n" + dateEn(1) + "\n" + dateEn(3) + "\n" + dateEn(4) + "\n",
                query("select date_en from tbl_time_notifi t join tbl_madicine m on m.id=t.m_id where m.name=? order by t.id", "Cycle"));
        // dore stores the cycle count, the on length and its unit, then the off length and its
        // unit.
        assertEquals("2,2,روز,1,روز\n", query("select dore from tbl_madicine where name=?", "Cycle"));
    }

    @Test
    public void mistakesShowTheirMessageAndSaveNothing() {
        AddMedicinActivity add = openAdd();
        ((ImageView) add.findViewById(R.id.photoPreview)).setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The duration is filled in but the name is left empty, so the name check fails first.
        type(add, R.id.durationEditText, "3");
        click(add.findViewById(R.id.saveIcon));
        assertEquals("لطفا نام دارو را وارد کنید", ShadowToast.getTextOfLatestToast());

        // The weekly mode now has a name but no ticked day, so the day check is the one that
        // fails.
        click(add.findViewById(R.id.weeklyIcon));
        type(add, R.id.nameEditText, "Weekly");
        click(add.findViewById(R.id.saveIcon));
        assertEquals("لطفا روزهای مصرف را مشخص کنید", ShadowToast.getTextOfLatestToast());

        // a zero typed on the on-screen keyboard, which sends no key event
        click(add.findViewById(R.id.intervalIcon));
        // setText sends no key event, so the zero reaches the form only through its check at save
        // time.
        type(add, R.id.intervalEditText, "0");
        click(add.findViewById(R.id.saveIcon));
        assertEquals("مدت زمان مصرف دارو باید بیشتر از 0 باشد", ShadowToast.getTextOfLatestToast());
        // None of the three rejected saves left a medicine row, a time row or an image.
        assertEquals(0, count("select count(*) from tbl_madicine"));
        assertEquals(0, count("select count(*) from tbl_time_notifi"));
        String[] images = new File(Environment.getExternalStorageDirectory(), "bravalia").list();
        assertTrue(images == null || images.length == 0);
    }

    @Test
    public void editFromTheDaySheetReplacesTheMedicine() {
        AddMedicinActivity add = openAdd();
        type(add, R.id.nameEditText, "Aspirin");
        type(add, R.id.durationEditText, "2");
        click(add.findViewById(R.id.saveIcon));
        // count reads the first column of the first row, which here is the only medicine's id.
        int oldId = count("select id from tbl_madicine");

        AddMedicinActivity form = openEdit(0, "Aspirin");
        assertEquals("Aspirin", ((EditText) form.findViewById(R.id.nameEditText)).getText().toString());
        // The "2" typed earlier comes back in the form's own digit script.
        assertEquals("۲", ((EditText) form.findViewById(R.id.durationEditText)).getText().toString());
        // No repeat was selected when saving, so the form reloads a single dose time.
        assertEquals(1, ((RecyclerView) form.findViewById(R.id.timeRecyclerView)).getAdapter().getItemCount());
        type(form, R.id.nameEditText, "");
        click(form.findViewById(R.id.saveIcon));
        assertEquals("لطفا نام دارو را وارد کنید", ShadowToast.getTextOfLatestToast());
        // The rejected edit left the stored name unchanged.
        assertEquals("Aspirin\n", query("select name from tbl_madicine"));

        // without the permissions, the save waits for them and goes on once they are granted
        shadowOf(app()).denyPermissions(PERMISSIONS);
        type(form, R.id.nameEditText, "Aspirin 500");
        click(form.findViewById(R.id.saveIcon));
        // The save asks for permissions instead of writing. The reply grants them with an all-zero
        // results array, because zero is PackageManager.PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(PERMISSIONS);
        form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);

        assertEquals("Aspirin 500\n", query("select name from tbl_madicine"));
        // The edit replaces the medicine. Rows under the old id are gone, and the two days of the
        // edited medicine are written again.
        assertEquals(0, count("select count(*) from tbl_time_notifi where m_id=?", String.valueOf(oldId)));
        assertEquals(2, count("select count(*) from tbl_time_notifi t join tbl_madicine m on m.id=t.m_id"));
    }

    @Test
    public void editingAWeeklyMedicineKeepsItsTimes() {
        AddMedicinActivity add = openWeekly("14", R.id.saturdayCheckBox, R.id.mondayCheckBox, R.id.wednesdayCheckBox);
        // The first dose is set to 06:00 (hour 6, minute wheel 0) so the edit can be checked for
        // keeping a non-default time.
        click(((RecyclerView) add.findViewById(R.id.timeRecyclerView)).getChildAt(0).findViewById(R.id.entry_time));
        ((NumberPicker) add.findViewById(R.id.hourPicker)).setValue(6);
        ((NumberPicker) add.findViewById(R.id.minutePicker)).setValue(0);
        click(add.findViewById(R.id.timePickerApply));
        click(add.findViewById(R.id.saveIcon));
        String doses = query("select date_en, tim_n from tbl_time_notifi order by id");

        // This finds the offset of the first saved dose date, which is the first ticked weekday
        // from today. The edit is opened from that day's page, where the row appears.
        int day = 0;
        while (!doses.startsWith(dateEn(day))) day++;
        AddMedicinActivity form = openEdit(day, "Weekly");
        TextView time = ((RecyclerView) form.findViewById(R.id.timeRecyclerView)).getChildAt(0).findViewById(R.id.entry_time);
        assertEquals("06:00", time.getText().toString());
        click(form.findViewById(R.id.saveIcon));
        // Saving the edit without changes must write the same dates and times in the same order.
        // Row ids are not compared.
        assertEquals(doses, query("select date_en, tim_n from tbl_time_notifi order by id"));
    }
}
