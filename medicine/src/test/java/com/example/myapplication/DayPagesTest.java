/*
 * These Robolectric tests cover MainActivity's day pager and the action sheet that opens from a
 * dose row. Data is seeded straight into the database before the activity starts. The pager is
 * then moved with its buttons and with direct setCurrentItem calls, and the tests read the day
 * label, each page's rows and the static sheet widgets MainActivity exposes. The tests for taking,
 * skipping and deleting check both the table columns written and which dose the shadow alarm
 * manager is left armed for.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.example.myapplication.service.RescheduleAlarmsService;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The day pages of MainActivity and the action sheet of a dose. */
@RunWith(RobolectricTestRunner.class)
public class DayPagesTest extends AppTestBase {

    private static String dayText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.txt_day)).getText().toString();
    }

    private static String persianDay(int dayOffset) {
        // Only the day-of-month part of the Persian date is kept, formatted the way the label
        // shows it.
        return DateFormatter.format(persian(dayOffset).split("/")[2]);
    }

    @Test
    public void browseDaysWithButtonsAndSwipes() {
        seed("Aspirin", "08:00", 0);
        seed("Brufen", "09:00", 1);
        MainActivity main = startMain();
        assertEquals(persianDay(0), dayText(main));
        assertEquals(1, rows(main, 0).size());
        assertTrue(row(main, 0, "Aspirin").getText().toString().startsWith("۰۸:۰۰"));
        View today = main.findViewById(R.id.btn_today);
        assertEquals(View.INVISIBLE, today.getVisibility());

        click(main.findViewById(R.id.btn_next_day));
        // Today sits at pager position 100, so one step forward is 101.
        assertEquals(101, MainActivity.viewPager.getCurrentItem());
        assertEquals(persianDay(1), dayText(main));
        row(main, 1, "Brufen");
        assertEquals(View.VISIBLE, today.getVisibility());

        click(today);
        assertEquals(100, MainActivity.viewPager.getCurrentItem());
        assertEquals(View.INVISIBLE, today.getVisibility());
        click(main.findViewById(R.id.btn_previous_day));
        assertEquals(persianDay(-1), dayText(main));
        assertTrue(rows(main, -1).isEmpty());

        // swipes: the pager moves by itself
        MainActivity.viewPager.setCurrentItem(100);
        idle();
        MainActivity.viewPager.setCurrentItem(101);
        idle();
        assertEquals(persianDay(1), dayText(main));
        assertEquals(View.VISIBLE, today.getVisibility());
        MainActivity.viewPager.setCurrentItem(100);
        idle();
        assertEquals(persianDay(0), dayText(main));
        assertEquals(View.INVISIBLE, today.getVisibility());
    }

    @Test
    public void markTakenAndSkipForTheDayArmTheNextPendingDose() throws Exception {
        // two doses later today, so that taking or skipping the first leaves the next one to arm
        Calendar soon = Calendar.getInstance();
        // Doses two and three minutes out stay in the future for the length of the test.
        soon.add(Calendar.MINUTE, 2);
        // If two minutes from now falls tomorrow, the test sleeps past midnight and recomputes, so
        // that both doses are seeded on the same day as today's page.
        if (soon.get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            Thread.sleep(3 * 60 * 1000); // too close to midnight: wait for the new day
            soon = Calendar.getInstance();
            soon.add(Calendar.MINUTE, 2);
        }
        String first = new SimpleDateFormat("HH:mm", Locale.US).format(soon.getTime());
        soon.add(Calendar.MINUTE, 1);
        String second = new SimpleDateFormat("HH:mm", Locale.US).format(soon.getTime());
        int aspirin = seed("Aspirin", first, 0).get(0);
        int brufen = seed("Brufen", second, 0).get(0);
        // Codeine is tomorrow's dose and is the only one left pending after both of today's doses
        // are handled.
        int codeine = seed("Codeine", "08:00", 1).get(0);
        MainActivity main = startMain();

        click(row(main, 0, "Aspirin"));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, MainActivity.bottomSheetBehavior.getState());
        assertTrue(MainActivity.txtSheetTitle.getText().toString().contains("Aspirin"));
        click(main.findViewById(R.id.btn_done));
        // Once the dose is taken, stat is 1 for its row.
        assertEquals(1, count("select stat from tbl_time_notifi where id=?", String.valueOf(aspirin)));
        assertTrue(row(main, 0, "Aspirin").getText().toString().contains(main.getString(R.string.dose_taken)));
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        assertEquals(brufen, requestCode(next));
        // With Aspirin taken, the alarm moves to Brufen's row at the second minute.
        assertEquals(minute(0, second), next.triggerAtTime / 60000);

        // a taken dose can be neither taken nor skipped again
        click(row(main, 0, "Aspirin"));
        // Both sheet buttons are disabled for a dose already taken.
        assertFalse(MainActivity.btnDone.isEnabled());
        assertFalse(MainActivity.btnDisableDay.isEnabled());

        click(row(main, 0, "Brufen"));
        assertTrue(MainActivity.btnDisableDay.isEnabled());
        click(main.findViewById(R.id.btn_disable_day));
        // Skipping the dose for the day sets status to 0 for Brufen's row.
        assertEquals(0, count("select status from tbl_time_notifi where id=?", String.valueOf(brufen)));
        assertTrue(row(main, 0, "Brufen").getText().toString().contains(main.getString(R.string.dose_off)));
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
        // Brufen's alarm has been replaced by a single alarm for Codeine tomorrow at 08:00.
        assertEquals(1, armed.size());
        assertEquals(codeine, requestCode(armed.get(0)));
        assertEquals(minute(1, "08:00"), armed.get(0).triggerAtTime / 60000);
    }

    @Test
    public void deleteRemovesBothTablesAndCancelsItsAlarm() {
        List<Integer> aspirin = seed("Aspirin", "08:00", 1, 2);
        int brufen = seed("Brufen", "09:00", 1).get(0);
        // The reschedule service is run directly, without a boot broadcast, to arm the first due
        // dose: Aspirin's day-1 row.
        Robolectric.buildService(RescheduleAlarmsService.class).create().startCommand(0, 1);
        assertEquals((int) aspirin.get(0), requestCode(alarms().peekNextScheduledAlarm()));
        MainActivity main = startMain();
        click(main.findViewById(R.id.btn_next_day));
        click(row(main, 1, "Aspirin"));
        click(main.findViewById(R.id.btn_delete));
        // The delete is polled for with waitUntil rather than checked once, in case it completes
        // after several looper passes.
        waitUntil(() -> count("select count(*) from tbl_madicine where name=?", "Aspirin") == 0);

        assertEquals(0, count("select count(*) from tbl_madicine where name=?", "Aspirin"));
        // Both of Aspirin's notification rows are gone, matched by their ids.
        assertEquals(0, count("select count(*) from tbl_time_notifi where id in (?, ?)", String.valueOf(aspirin.get(0)), String.valueOf(aspirin.get(1))));
        assertEquals(1, rows(main, 1).size());
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
        // Cancelling Aspirin's alarm leaves only Brufen's alarm armed.
        assertEquals(1, armed.size());
        assertEquals(brufen, requestCode(armed.get(0)));
    }
}
