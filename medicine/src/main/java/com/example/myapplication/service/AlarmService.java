/*
 * Shows medicine reminders when an alarm broadcast arrives, then arms the next alarm. When
 * onStartCommand receives the parallel name, description and id lists, it builds one heads-up
 * notification per entry with accept and cancel buttons, starts looping sound and vibration on the
 * last one, and then calls reloadAlarms. With no "name" extra it goes straight to reloadAlarms.
 * reloadAlarms finds the earliest pending row in tbl_time_notifi, and scheduleForDateTime gathers
 * every pending row at that same date and time. loadMedicine appends each medicine's name and
 * description to the shared lists, and once the list size equals the matched-row count,
 * scheduleAlarm registers one exact broadcast that carries them. The lists and alarmManager are
 * instance state shared by these calls, so the lists must be reset first and alarmManager must be
 * set before scheduling.
 */
package com.example.myapplication.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.example.myapplication.DatabaseHelper;
import com.example.myapplication.DateHolder;
import com.example.myapplication.MedicineAlarm;
import com.example.myapplication.R;
import com.example.myapplication.broadcast.BootCompletedReceiver;
import com.example.myapplication.utils.HeadsUpNotificationActionReceiver;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlarmService extends Service {
    /**
     * Static so they outlive a single command. onCreate creates both, and onDestroy releases the
     * player and cancels the vibration.
     */
    public static Vibrator vibrator;

    public static MediaPlayer alarmPlayer;

    /**
     * Rebuilt for each notification as "CHANNEL" plus the entry's ids value, so reminders with
     * different ids get separate channels.
     */
    public static String channelId = "";

    /**
     * Parallel lists filled by loadMedicine: ids holds the tbl_madicine id and medicineIds holds
     * the tbl_time_notifi row id of the same entry.
     */
    List<String> names;
    List<String> descriptions;
    List<Integer> ids;
    List<Integer> medicineIds;

    DatabaseHelper dbHelper;

    AlarmManager alarmManager;

    /**
     * The "time" extra of the last alarm intent, copied into every accept and cancel intent.
     */
    String time = "";


    /**
     * FLAG_ONE_SHOT lets each button's PendingIntent fire only once. FLAG_UPDATE_CURRENT replaces
     * the extras of an existing PendingIntent with the same request code and intent.
     */
    private PendingIntent createBroadcast(Context context, int requestCode, Intent intent) {
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The date holds three slash-separated numbers, the Persian date converted to Gregorian, and the
     * time is "HH:mm". Seconds and milliseconds are set to zero.
     */
    private long computeTriggerMillis(MedicineAlarm medicineAlarm) {
        // For example, date "1402/5/10" and time "08:30" give parts {"1402","5","10"} and hour 8,
        // minute 30.
        String[] parts = medicineAlarm.getDate().split("/");

        String[] timeParts = medicineAlarm.getTime().split(":");

        DateHolder dateHolder = new DateHolder();
        dateHolder.persianToGregorian(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));

        Calendar pickerCalendar = Calendar.getInstance();
        pickerCalendar.set(Calendar.YEAR, dateHolder.getYear());
        // Calendar.MONTH is zero-based, so the month from DateHolder is shifted down by one.
        pickerCalendar.set(Calendar.MONTH, dateHolder.getMonth() - 1);
        pickerCalendar.set(Calendar.DAY_OF_MONTH, dateHolder.getDay());
        pickerCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
        pickerCalendar.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
        pickerCalendar.set(Calendar.SECOND, 0);
        pickerCalendar.set(Calendar.MILLISECOND, 0);

        return pickerCalendar.getTimeInMillis();
    }
    /**
     * The date and time are parsed again only to skip times already past; the alarm itself fires
     * at timeInMillis. Only hour and minute are set here, so the comparison keeps the current
     * second and millisecond.
     */
    private void scheduleAlarm(String date, String time, int medicineId,
                               long timeInMillis, Context context,int m_id_,int count_) {
        String[] parts = date.split("/");
        String[] timeParts = time.split(":");

        DateHolder dateHolder = new DateHolder();
        dateHolder.persianToGregorian(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));

        Calendar pickerCalendar = Calendar.getInstance();
        pickerCalendar.set(Calendar.YEAR, dateHolder.getYear());
        pickerCalendar.set(Calendar.MONTH, dateHolder.getMonth() - 1);
        pickerCalendar.set(Calendar.DAY_OF_MONTH, dateHolder.getDay());
        pickerCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
        pickerCalendar.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));

        if (System.currentTimeMillis() > pickerCalendar.getTimeInMillis()) return;

        Intent intent = new Intent(context, BootCompletedReceiver.class);

        // The lists are ArrayLists, so the receiver's getStringArrayListExtra and
        // getIntegerArrayListExtra read them back.
        intent.putExtra("name", (Serializable) names);
        intent.putExtra("startDate", date);
        intent.putExtra("desc", (Serializable) descriptions);
        intent.putExtra("id", (Serializable) ids);
        intent.putExtra("m_id", (Serializable) medicineIds);
        intent.putExtra("count",count_);
        intent.putExtra("time", time);


        // The request code is the time row id passed in as m_id_, which is the same value
        // scheduleForDateTime cancels with. An equal PendingIntent makes setExact replace the
        // earlier alarm rather than add a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, m_id_,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

alarmManager.setExact(AlarmManager.RTC_WAKEUP,timeInMillis,pendingIntent);
    }

    private void showNotification(int index, Context context, RemoteViews collapsedView, RemoteViews expandedView) {
        // Channel creation and notify both use this per-entry id, so entries sharing an ids value
        // share one channel and one notification slot.
        channelId = "CHANNEL"+ids.get(index);

        NotificationCompat.Builder notificationBuilder;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, BootCompletedReceiver.channelName, NotificationManager.IMPORTANCE_HIGH);

            channel.enableLights(true);

            channel.enableVibration(true);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Alternating off and on durations in milliseconds, starting with a 1000 ms pause.
            channel.setVibrationPattern(new long[] {
                    1000,
                    400,
                    800,
                    600,
                    800,
                    800,
                    800,
                    1000
            });

            notificationManager.createNotificationChannel(channel);

            notificationBuilder = buildNotificationBuilder(context,
                    descriptions.get(index),
                    " \u06cc\u0627\u062f\u0622\u0648\u0631\u06cc \u0632\u0645\u0627\u0646 \u0645\u0635\u0631\u0641 \u062f\u0627\u0631\u0648\u06cc " + names.get(index),
                    channelId,
                    collapsedView,
                    expandedView);

            // Descriptions over 50 characters get BigTextStyle so the full text can show when
            // expanded.
            if (descriptions.get(index).length() > 50) {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(descriptions.get(index)));
            }
            notificationBuilder.setChannelId(channelId);

        } else {
            // Below API 26, channels do not exist and the builder's channel id is not used by the
            // platform.
            notificationBuilder = new NotificationCompat.Builder(context, channelId);

            notificationBuilder
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(" \u06cc\u0627\u062f\u0622\u0648\u0631\u06cc \u0632\u0645\u0627\u0646 \u0645\u0635\u0631\u0641 \u062f\u0627\u0631\u0648\u06cc " + names.get(index))
                    .setContentText(descriptions.get(index))
                    .setCustomContentView(collapsedView)
                    .setCustomBigContentView(expandedView)
                    .setAutoCancel(false);
        }

        wakeScreen();

        // Only the last entry goes through startForeground, which answers the
        // startForegroundService call from the receiver. Earlier entries are posted with notify,
        // keyed by their ids value.
        if (index == names.size()-1) {
            startForeground(ids.get(index), notificationBuilder.build());
        } else {
            notificationManager.notify(ids.get(index), notificationBuilder.build());
        }
    }

    /**
     * The action is set to the type so the accept and cancel intents are never equal as
     * PendingIntents, because extras are not part of that comparison.
     */
    private Intent createActionIntent(Context context, String type, int medId, int id) {
        Intent intent = new Intent(context, HeadsUpNotificationActionReceiver.class);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        intent.putExtra("m_id", medId);
        intent.putExtra("time", time);
        // "ides" carries the whole ids list, while "id" and "m_id" identify this one entry.
        intent.putExtra("ides", (Serializable) ids);

        if (type.equals("accept")) intent.setAction("accept");
        if (type.equals("cancel")) intent.setAction("cancel");

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * Selects every pending row (status 1, stat 0) at exactly the given date and time. Column 0 is
     * the row id, 1 the medicine id, 2 the time, 3 the date and 6 date_en. For each row, any
     * broadcast registered with that row id as request code is cancelled, and then loadMedicine is
     * called.
     */
    private void scheduleForDateTime(String day, String time, Context context) {
        Cursor c = dbHelper.rawQuery("select * from tbl_time_notifi " + "" +
                "where (date(date_en)==date('" + day + "') and time(tim_n)==time('" + time + "'))" +
                "and status==1 and stat==0 " +
                "ORDER BY date(date_en),time(tim_n)");

        while (c.moveToNext()) {

            MedicineAlarm medicineAlarm = new MedicineAlarm();
            medicineAlarm.setId(c.getInt(0));
            medicineAlarm.setMedicineId(c.getInt(1));
            medicineAlarm.setTime(c.getString(2));
            medicineAlarm.setDate(c.getString(3));
            medicineAlarm.setStatus(c.getInt(4));
            medicineAlarm.setStat(c.getInt(5));
            medicineAlarm.setDateEn(c.getString(6));

            if(alarmManager != null) {
                // This local AlarmManager shadows the field; the field's null check only decides
                // whether the cancel runs.
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Intent intent = new Intent(context, BootCompletedReceiver.class);

                PendingIntent fpi = PendingIntent.getBroadcast(context, c.getInt(0), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                alarmManager.cancel(fpi);
            }

            // c.getCount() is the number of matched rows; loadMedicine schedules only when the
            // lists reach that size.
            loadMedicine(c.getInt(0),medicineAlarm.getMedicineId(),medicineAlarm.getDate(),
                    medicineAlarm.getTime(),computeTriggerMillis(medicineAlarm),context,c.getCount());
        }
        c.close();
    }

    /**
     * Builds the collapsed and expanded custom views with the same title and message. Both views'
     * accept and cancel buttons use the same two PendingIntents.
     */
    private void buildNotification(int i) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.diver_accept_action_heads_up_notification);
        contentView.setImageViewResource(R.id.image, R.drawable.ic_notification);
        contentView.setTextViewText(R.id.app_name_text, " \u06cc\u0627\u062f\u0622\u0648\u0631\u06cc \u0632\u0645\u0627\u0646 \u0645\u0635\u0631\u0641 \u062f\u0627\u0631\u0648\u06cc " + names.get(i));
        contentView.setTextViewText(R.id.message_text, descriptions.get(i));

        RemoteViews contentView2 = new RemoteViews(getPackageName(), R.layout.diver_accept_action_heads_up_expanded_notification);
        contentView2.setImageViewResource(R.id.image, R.drawable.ic_notification);
        contentView2.setTextViewText(R.id.expanded_app_name_text, " \u06cc\u0627\u062f\u0622\u0648\u0631\u06cc \u0632\u0645\u0627\u0646 \u0645\u0635\u0631\u0641 \u062f\u0627\u0631\u0648\u06cc " + names.get(i));
        contentView2.setTextViewText(R.id.expanded_message_text, descriptions.get(i));

        Intent intentAccept = createActionIntent(this, "accept", medicineIds.get(i),ids.get(i));
        Intent intentDecline = createActionIntent(this, "cancel", medicineIds.get(i),ids.get(i));

        // The request codes are derived from the entry's ids value: for id 5, accept uses 7 and
        // cancel uses 3.
        PendingIntent pendingIntentAccept = createBroadcast(this, ids.get(i) + 2, intentAccept);
        PendingIntent pendingIntentDecline = createBroadcast(this, ids.get(i) -2, intentDecline);

        contentView.setOnClickPendingIntent(R.id.action_1_btn, pendingIntentAccept);
        contentView.setOnClickPendingIntent(R.id.action_2_btn, pendingIntentDecline);

        contentView2.setOnClickPendingIntent(R.id.expanded_action_1_btn, pendingIntentAccept);
        contentView2.setOnClickPendingIntent(R.id.expanded_action_2_btn, pendingIntentDecline);

        showNotification(i, this, contentView, contentView2);
    }

    /**
     * From API 20, and only when the screen is off and not interactive, this takes a full wake
     * lock that turns the screen on plus a partial CPU lock. Both are timed at 10000 ms, so they
     * release on their own. Below API 20 nothing happens.
     */
    private void wakeScreen() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        boolean isScreenOn = pm.isScreenOn();
        if (Build.VERSION.SDK_INT >= 20) {
            // only wake the device when the screen is off
            if (!isScreenOn && !pm.isInteractive()) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MH24_SCREENLOCK");
                int second = 10000;
                wl.acquire(second);
                PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MH24_SCREENLOCK");
                wl_cpu.acquire(second);
            }
        }
    }

    /**
     * Used only on API 26 and later. CATEGORY_CALL with PRIORITY_HIGH asks for heads-up display,
     * setOnlyAlertOnce suppresses repeat alerts on update, and this path auto-cancels, unlike the
     * pre-O branch.
     */
    @TargetApi(26)
    public NotificationCompat.Builder buildNotificationBuilder(Context context, String message, String title, String id, RemoteViews collapsedRemoteView, RemoteViews notificationRemoteView) {
            return new NotificationCompat.Builder(context, id)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setColor(context.getResources().getColor(R.color.purple_200))
                    .setOnlyAlertOnce(true)
                    .setCustomContentView(collapsedRemoteView)
                    .setCustomBigContentView(notificationRemoteView)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true);
    }

    /**
     * Finds the next pending reminder: rows today at or after the current second, or on any later
     * date, sorted by date and time. LIMIT 1 keeps only the earliest one, whose date_en and tim_n
     * are then used to gather every row at that moment.
     */
    public void reloadAlarms(Context context) {

        names = new ArrayList<>();
        descriptions = new ArrayList<>();
        ids = new ArrayList<>();
        medicineIds = new ArrayList<>();

        // Locale.US keeps ASCII digits, so these strings compare correctly with the values
        // SQLite's date() and time() return.
        String dateNow = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String timeNow = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());

        dbHelper = new DatabaseHelper(context);

        String query = "select * from tbl_time_notifi " + "" +
                "where ((date(date_en)=='" + dateNow + "' and time(tim_n)>='" + timeNow + "') or " +
                "date(date_en)>'" + dateNow + "') and " +
                "status==1 and stat==0 " +
                "ORDER BY date(date_en),time(tim_n) LIMIT 1";
        Cursor c1 = dbHelper.rawQuery(query);

        if (c1 != null) {
            while (c1.moveToNext()) {
                scheduleForDateTime(c1.getString(6), c1.getString(2), context);
            }
            c1.close();
        }
        // loadMedicine opens and closes its own helper, so closing this one after the loop does
        // not affect it.
        dbHelper.close();

    }


    /**
     * Here m_id is the time row id and id is the medicine id. Each medicine row found appends one
     * entry to all four lists. For example, with two rows at the same moment cont is 2: the first
     * call leaves the size at 1 and does nothing, and the second call reaches 2 and schedules one
     * alarm carrying both.
     */
    public void loadMedicine(int m_id,int id,String startDate,String time,long triggerMillis,Context context,int cont) {

        DatabaseHelper dbHelper = new DatabaseHelper(context);

        Cursor c = dbHelper.rawQuery("select * from tbl_madicine where id=" + id);

        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
            descriptions.add(c.getString(c.getColumnIndex("des")));
            medicineIds.add(m_id);
            ids.add(id);


            if (cont == names.size()) {

                scheduleAlarm(startDate,time,id,triggerMillis,context,m_id,cont);

            }
        }
        c.close();
        dbHelper.close();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance and set to loop; it is started only for the last
        // notification and stops only when the service is destroyed.
        alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
        alarmPlayer.setLooping(true);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

    }



    @Override
    public void onDestroy() {
        super.onDestroy();

        // The vibrator is cancelled only inside this branch, that is, only when the player was
        // still set.
        if(alarmPlayer != null){
            alarmPlayer.release();
            alarmPlayer = null;
            vibrator.cancel();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Must be set before either branch, because both can reach scheduleAlarm through
        // reloadAlarms.
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // A null intent comes from a START_STICKY restart, and an intent without "name" has no
        // reminder lists; both cases only rearm the next alarm.
        if(intent == null || !intent.hasExtra("name")){
            reloadAlarms(this);
        }else{

            ArrayList<String> receivedNames = intent.getStringArrayListExtra("name");

            if(receivedNames != null) {
                names = new ArrayList<>();
                descriptions = new ArrayList<>();
                ids = new ArrayList<>();
                medicineIds = new ArrayList<>();

                names.addAll(intent.getStringArrayListExtra("name"));
                descriptions.addAll(intent.getStringArrayListExtra("desc"));
                ids.addAll(intent.getIntegerArrayListExtra("id"));
                medicineIds.addAll(intent.getIntegerArrayListExtra("m_id"));

                time = intent.getStringExtra("time");
                int i;

                // Each entry gets its own notification; sound and vibration start once, after the
                // last one is built.
                for (i = 0; i < names.size(); ++i) {

                    buildNotification(i);
                    if (i == names.size()-1)
                    {
                        alarmPlayer.start();
                        // Repeat index 0 loops the whole pattern: 100 ms of vibration every 1100
                        // ms until cancelled.
                        vibrator.vibrate(new long[] { 0, 100, 1000 }, 0);

                    }}

                // Runs after the notifications are built, because reloadAlarms replaces the lists
                // with empty ones before loading the next reminder.
                reloadAlarms(this);

            }


        }

        // START_STICKY lets the system restart the service with a null intent, which the first
        // branch handles.
        return START_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Rearms the next alarm when the app's task is swiped away.
        reloadAlarms(this);
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
