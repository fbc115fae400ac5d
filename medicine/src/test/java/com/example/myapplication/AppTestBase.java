/*
 * These are static helpers shared by the Robolectric tests. They seed and query the app's database
 * through DatabaseHelper, compute expected dates and epoch minutes for a day offset, drive
 * MainActivity's day pages, and read the shadow alarm manager. Every date helper starts from
 * Calendar.getInstance, so expectations are relative to the moment the test runs, and a test that
 * crosses midnight can see two different todays. The UI helpers idle the main looper for 100 ms
 * after acting, so posted work runs before the next check.
 */
package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** What the tests share: the app's database, its pages, its alarms. */
abstract class AppTestBase {

    /**
     * The tests grant or deny these as one group. The alarm permission has no Manifest constant
     * here, so it is named by its string.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "com.android.alarm.permission.SET_ALARM", Manifest.permission.CAMERA};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // idleFor advances the paused looper's clock by 100 ms and runs everything due, including
        // delayed posts shorter than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until condition holds, waiting in real time for the app's worker threads (at most 10 s). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before each idle. The 5 ms sleep gives background threads real
        // time to progress between looper passes, and an AssertionError is thrown once the 10 s
        // have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Gregorian yyyy-MM-dd, dayOffset days from today. */
    static String dateEn(int dayOffset) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day(dayOffset).getTime());
    }

    static Calendar day(int dayOffset) {
        Calendar day = Calendar.getInstance();
        // add rolls over months and years. For example, an offset of 1 on 31 December gives 1
        // January of the next year.
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        return day;
    }

    /** Minutes since the epoch of that day at "HH:mm", local time. */
    static long minute(int dayOffset, String time) {
        Calendar at = day(dayOffset);
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.split(":")[0]));
        at.set(Calendar.MINUTE, Integer.parseInt(time.split(":")[1]));
        return at.getTimeInMillis() / 60000;
    }

    /** A daily medicine with one dose a day at time, on the given days; returns its row ids. */
    static List<Integer> seed(String name, String time, int... dayOffsets) {
        DatabaseHelper database = new DatabaseHelper(app());
        ContentValues medicine = new ContentValues();
        medicine.put("name", name);
        medicine.put("des", "توضیح " + name);
        medicine.put("type", "قرص");
        medicine.put("startDate", persian(dayOffsets[0]));
        medicine.put("stopDate", persian(dayOffsets[dayOffsets.length - 1]));
        medicine.put("daylenth", dayOffsets.length);
        medicine.put("repettype", "۱ بار در روز");
        // This uses the same time;count;type format that the add form writes to repettime.
        medicine.put("repettime", time + ";1;قرص");
        medicine.put("radioday", 1);
        medicine.put("DMYtype", "روز");
        long medicineId = database.insert("tbl_madicine", medicine);
        List<Integer> rows = new ArrayList<>();
        for (int dayOffset : dayOffsets) {
            ContentValues row = new ContentValues();
            row.put("m_id", medicineId);
            row.put("tim_n", time);
            row.put("dete_n", persian(dayOffset));
            row.put("date_en", dateEn(dayOffset));
            // Each insert returns the new row id, and the tests compare it with alarm request
            // codes.
            rows.add((int) database.insert("tbl_time_notifi", row));
        }
        database.close();
        return rows;
    }

    static String persian(int dayOffset) {
        Calendar day = day(dayOffset);
        DateHolder holder = new DateHolder();
        // The month is raised by one because Calendar months start at 0. DateHolder converts the
        // Gregorian date, and its parts are joined with slashes in the format stored in dete_n.
        holder.gregorianToPersian(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
        return holder.getYear() + "/" + holder.getMonth() + "/" + holder.getDay();
    }

    static int count(String sql, String... args) {
        DatabaseHelper database = new DatabaseHelper(app());
        android.database.Cursor cursor = database.rawQuery(sql, args);
        cursor.moveToFirst();
        // The first column of the first row is returned. Tests use this both for count(*) and for
        // reading a single id.
        int count = cursor.getInt(0);
        database.close();
        return count;
    }

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The dose rows of the day page dayOffset days from today. */
    static List<TextView> rows(MainActivity main, int dayOffset) {
        List<TextView> rows = new ArrayList<>();
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            // Only pages created with this dayOffset argument that currently have a view are read.
            // Other pages contribute nothing, so the list can be empty.
            if (page.getArguments().getInt("dayOffset") == dayOffset && page.getView() != null) {
                ViewGroup doses = page.getView().findViewById(R.id.day_doses);
                for (int i = 0; i < doses.getChildCount(); i++) rows.add((TextView) doses.getChildAt(i));
            }
        }
        return rows;
    }

    static TextView row(MainActivity main, int dayOffset, String name) {
        // Rows are matched by substring, so "Aspirin" would also match a row for "Aspirin 500".
        // The first match in page order wins.
        for (TextView row : rows(main, dayOffset)) if (row.getText().toString().contains(name)) return row;
        throw new AssertionError("no row " + name + " on day " + dayOffset + ": " + rows(main, dayOffset));
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    static int requestCode(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The app uses a dose's row id as the request code of its alarm's PendingIntent, and the
        // tests read it back here.
        return shadowOf(alarm.operation).getRequestCode();
    }
}
