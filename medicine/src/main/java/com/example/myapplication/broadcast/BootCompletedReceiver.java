/*
 * Routes broadcasts to the two services. A boot-completed broadcast starts
 * RescheduleAlarmsService. Any other broadcast, such as the alarm intents that both services
 * register with AlarmManager, is forwarded to AlarmService together with its reminder lists. The
 * lists are rebuilt at the start of every onReceive, so each delivery carries only its own
 * entries.
 */
package com.example.myapplication.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;

import com.example.myapplication.service.AlarmService;
import com.example.myapplication.service.RescheduleAlarmsService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * Parallel lists: index i in each one describes the same reminder, which is how AlarmService
     * reads them.
     */
    List<String> names;
    List<String> descriptions ;
    List<Integer> ids;
    List<Integer> medicineIds;



    /**
     * AlarmService uses this string as the visible name of every notification channel it creates.
     */
    public static String channelName = "channel-name";

    public static MediaPlayer alarmSound;

    int count = 0;
    String time = "";
    String startDate = "";
    int index = 0;



    /**
     * Copies each list extra only when it is present, then forwards the four lists and, if set,
     * the "time" extra. The "startDate" and "count" extras that the services put on the alarm
     * intent are not forwarded.
     */
    private void startAlarm(Context context, Intent intent) {
        if (intent.hasExtra("name")) {
            names.addAll(intent.getStringArrayListExtra("name"));
        }

        if (intent.hasExtra("desc")) {
            descriptions.addAll(intent.getStringArrayListExtra("desc"));
        }

        if (intent.hasExtra("id")) {
            ids.addAll(intent.getIntegerArrayListExtra("id"));
        }

        if (intent.hasExtra("m_id")) {
            medicineIds.addAll(intent.getIntegerArrayListExtra("m_id"));
        }
        Intent alarmIntent = new Intent(context, AlarmService.class);
        alarmIntent.putExtra("name", (Serializable) names);
        alarmIntent.putExtra("desc", (Serializable) descriptions);
        alarmIntent.putExtra("id", (Serializable) ids);
        alarmIntent.putExtra("m_id", (Serializable) medicineIds);
        if (intent.hasExtra("time")) {
            alarmIntent.putExtra("time", intent.getStringExtra("time"));
        }
        // On API 26 and later the service is started as a foreground service. This obliges
        // AlarmService to call startForeground, which it does for its last notification.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(alarmIntent);
        } else {
            context.startService(alarmIntent);
        }
    }

    private void startRescheduleService(Context context) {
        Intent serviceIntent = new Intent(context, RescheduleAlarmsService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            // A BOOT_COMPLETED receiver may start a background service; this one posts no notification.
            context.startService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // Fresh lists for each broadcast, so entries from an earlier call on the same instance are
        // not appended to this one.
        names = new ArrayList<>();
        descriptions = new ArrayList<>();
        ids = new ArrayList<>();
        medicineIds = new ArrayList<>();

        // The alarm intents built by the services carry no action, so they fall to the else
        // branch.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            startRescheduleService(context);

        } else {
            startAlarm(context, intent);

        }
    }

}
