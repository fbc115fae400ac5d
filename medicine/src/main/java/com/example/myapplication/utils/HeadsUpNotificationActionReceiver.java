/*
 * Handles the accept and cancel buttons of an alarm heads-up notification. On each broadcast it
 * silences the shared alarm sound, player and vibrator, then reads the notification id, time and
 * id list from the extras. It cancels the notification and, on accept, opens ShowdataActivity with
 * that id and time. The alarm service is stopped only when this notification is the last one in
 * the id list, and system dialogs are then closed.
 */
package com.example.myapplication.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.myapplication.ShowdataActivity;
import com.example.myapplication.broadcast.BootCompletedReceiver;
import com.example.myapplication.service.AlarmService;

import java.util.ArrayList;
import java.util.List;

public class HeadsUpNotificationActionReceiver extends BroadcastReceiver {

    List<Integer> notificationIds;
    int notificationId,messageId;
    Context receiverContext;

    String time="";
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getExtras() == null)
            return;
        receiverContext = context;
        // Playback stops before any action is handled, whatever the action is.
        if(BootCompletedReceiver.alarmSound!=null) {
            BootCompletedReceiver.alarmSound.release();
        }
        if(AlarmService.alarmPlayer!=null) {
            AlarmService.alarmPlayer.pause();
            AlarmService.vibrator.cancel();
        }
        // get the action from the current intent
        String action = intent.getAction();
        notificationId = intent.getIntExtra("id", 0);
        messageId=intent.getIntExtra("m_id",0);
        // This must be set before handleAction runs, because openShowdata reads this field rather
        // than a parameter.
        time=intent.getStringExtra("time");

        notificationIds=new ArrayList<>();
        notificationIds.addAll(intent.getIntegerArrayListExtra("ides"));


        if (action != null) {
            handleAction(context, action);
        }
        // stop the alarm service once the last pending notification is handled
        if(notificationIds.get(notificationIds.size()-1)==notificationId)
            context.stopService(new Intent(context, AlarmService.class));
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    }

    private void handleAction(Context context, String action) {

        if (action.equals("accept")) {
            NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManger.cancel(notificationId);
            openShowdata(context,notificationId);
        } else if (action.equals("cancel")) {
            NotificationManager notificationManger = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManger.cancel(notificationId);
        }

    }
    public void openShowdata(Context context,int mid) {


        Intent notificationIntent = new Intent(context, ShowdataActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TASK drops
        // any existing task first.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("m_id",mid);
        notificationIntent.putExtra("time",time);
        context.startActivity(notificationIntent);
    }
}
