/*
 * These Robolectric tests cover the alarm chain. A boot broadcast leads to the reschedule service
 * arming one alarm, and firing an alarm starts the alarm service. That service posts one
 * notification per medicine due and plays a sound. Before each test four medicines are written
 * straight to the database, so their ids and due minutes are known. The notification buttons are
 * exercised by inflating each notification's RemoteViews into a plain FrameLayout and clicking the
 * inflated views.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.myapplication.broadcast.BootCompletedReceiver;
import com.example.myapplication.service.AlarmService;
import com.example.myapplication.service.RescheduleAlarmsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Locale;

/** Reboot, the alarm, its notifications and their buttons. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends AppTestBase {

    /**
     * These hold the tbl_time_notifi row ids of each medicine's seeded doses, not the medicine
     * ids.
     */
    private List<Integer> aspirin, brufen;

    @Before
    public void seedDoses() {
        // Both of these doses are in the past, so a boot never arms them. The row from yesterday
        // is the one the alarm test marks as taken.
        seed("Old", "07:00", -2, -1); // so that row ids and medicine ids differ
        // Aspirin and Brufen are due at the same minute tomorrow, so one alarm must carry both.
        aspirin = seed("Aspirin", "08:00", 1);
        brufen = seed("Brufen", "08:00", 1);
        // Codeine is due later, on day 2, and must not be the alarm that is armed.
        seed("Codeine", "09:00", 2);
    }

    /** BOOT_COMPLETED as the system sends it; returns the alarm the app armed. */
    private ShadowAlarmManager.ScheduledAlarm boot() {
        // Robolectric only records started services, so the service the receiver started is taken
        // from the queue and run by hand.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(RescheduleAlarmsService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(RescheduleAlarmsService.class, service).create().startCommand(0, 1);
        return alarms().peekNextScheduledAlarm();
    }

    @Test
    public void bootArmsTheNextDueDoses() {
        ShadowAlarmManager.ScheduledAlarm alarm = boot();
        // Only one alarm is armed, although two doses are due at that minute.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(minute(1, "08:00"), alarm.triggerAtTime / 60000);
        // The request code is the row id of Brufen's dose, the later inserted of the two rows due
        // at that minute.
        assertEquals((int) brufen.get(0), requestCode(alarm));
        Intent extras = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BootCompletedReceiver.class.getName(), extras.getComponent().getClassName());
        // Both medicines due at that minute travel in the list extras, in insert order.
        assertEquals(List.of("Aspirin", "Brufen"), extras.getStringArrayListExtra("name"));
        assertEquals(List.of(aspirin.get(0), brufen.get(0)), extras.getIntegerArrayListExtra("m_id"));
    }

    @Test
    public void onAPhoneSetToPersianBootArmsTheSameDoses() {
        Locale phone = Locale.getDefault();
        // The default locale changes, which changes how formatters write digits and dates. The
        // armed minute must stay the same, and finally restores the locale for the tests that
        // follow.
        Locale.setDefault(new Locale("fa", "IR"));
        try {
            assertEquals(minute(1, "08:00"), boot().triggerAtTime / 60000);
        } finally {
            Locale.setDefault(phone);
        }
    }

    @Test
    public void alarmNotifiesEachMedicineAndItsButtonsAnswer() {
        // Every data source the alarm player opens reports a 1400 ms duration and no preparation
        // delay, so the shadow player can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1400, 0));
        // Aspirin is taken in cycles: 3 cycles of 5 days on, 2 days off
        DatabaseHelper database = new DatabaseHelper(app());
        // Setting radioday to 4 and filling dore switches Aspirin to cycles. The details page
        // below then shows the cycle count of 3.
        database.getWritableDatabase().execSQL("update tbl_madicine set radioday=4, dore=? where name=?", new Object[]{"3,5,روز,2,روز", "Aspirin"});
        database.close();
        // taking yesterday's dose arms the next alarm, the way MainActivity arms it
        MainActivity main = startMain();
        click(main.findViewById(R.id.btn_previous_day));
        // Old has its only remaining dose on yesterday's page. Marking it taken arms the next
        // pending alarm, which is tomorrow's 08:00.
        click(row(main, -1, "Old"));
        click(main.findViewById(R.id.btn_done));
        // Firing sends the alarm's pending intent, and the app's receiver answers by starting
        // AlarmService.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        Intent fired = shadowOf(app()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), fired.getComponent().getClassName());
        ServiceController<AlarmService> service = Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        int aspirinId = count("select id from tbl_madicine where name=?", "Aspirin");
        int brufenId = count("select id from tbl_madicine where name=?", "Brufen");
        // Notifications are posted under the medicine id, not the row id.
        Notification first = notifications.getNotification(aspirinId);
        assertNotNull(first);
        assertNotNull(notifications.getNotification(brufenId));
        assertTrue(AlarmService.alarmPlayer.isPlaying());
        assertEquals(minute(1, "08:00"), alarms().peekNextScheduledAlarm().triggerAtTime / 60000);

        // "accept" on Aspirin's notification: its details open, the sound stops
        FrameLayout shade = new FrameLayout(app());
        // The notification's RemoteViews are inflated into a plain layout so its buttons can be
        // clicked like ordinary views.
        shade.addView(first.contentView.apply(app(), shade));
        shade.findViewById(R.id.action_1_btn).performClick();
        idle();
        assertFalse(AlarmService.alarmPlayer.isPlaying());
        assertEquals(null, notifications.getNotification(aspirinId));
        Intent details = shadowOf(app()).getNextStartedActivity();
        assertEquals(ShowdataActivity.class.getName(), details.getComponent().getClassName());
        ShowdataActivity show = Robolectric.buildActivity(ShowdataActivity.class, details).setup().get();
        assertEquals("Aspirin", ((TextView) show.findViewById(R.id.txt_name)).getText().toString());
        // The description includes a dose line built from the count 1 and the type of the seeded
        // repettime.
        assertTrue(((TextView) show.findViewById(R.id.txtdesc)).getText().toString().contains("نحوه مصرف دارو: 1 قرص"));
        assertEquals("۳", ((TextView) show.findViewById(R.id.info_draft)).getText().toString());
        assertEquals(1, ((RecyclerView) show.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());

        // the service lives on for Brufen, so a later alarm plays again
        service.startCommand(0, 2);
        assertTrue(AlarmService.alarmPlayer.isPlaying());

        // "cancel" on the last notification dismisses it and ends the alarm
        Notification last = notifications.getNotification(brufenId);
        shade.removeAllViews();
        shade.addView(last.contentView.apply(app(), shade));
        // Cancelling the last remaining notification both removes it and stops AlarmService.
        shade.findViewById(R.id.action_2_btn).performClick();
        idle();
        assertEquals(null, notifications.getNotification(brufenId));
        assertEquals(AlarmService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
