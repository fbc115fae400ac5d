/*
 * Handles taps on the action buttons of an incoming-meeting notification. onReceive first records
 * startMeeting=true in the "FCM" preferences and stops the ringing by releasing FCMService's
 * static media player and cancelling its vibrator. It then dispatches on the "type" extra.
 * "accept" opens the conference room URL, built from the room and the user's stored name, in an
 * external viewer, and both "accept" and "cancel" remove notification 100. Finally it closes the
 * system dialogs.
 */
package ir.bravalia.shafadoc.broadcastReceivers;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;

import ir.bravalia.shafadoc.firebase.FCMService;

public class HeadsUpNotificationActionReceiver extends BroadcastReceiver {
    Context context;
    @Override
    public void onReceive(Context context, Intent intent) {


        // An intent with no extras is ignored completely: no flag is written and the ring is not
        // stopped.
        if (intent != null && intent.getExtras() != null) {
            this.context = context;
            SharedPreferences sharedPreferences = context.getSharedPreferences("FCM",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Written for every tapped action, including "cancel" and unknown types.
            editor.putBoolean("startMeeting", true);
            editor.apply();

            if (FCMService.mediaPlayer != null)
                FCMService.mediaPlayer.release();
            if (FCMService.vibrator != null)
                FCMService.vibrator.cancel();


            String type = intent.getStringExtra("type");
            String room = intent.getStringExtra("room");
            String meetingType = intent.getStringExtra("meeting_type");
            if (type != null) {
                performClickAction(context, type, room, meetingType);
            }

            // Collapses the notification shade, so the opened room is not hidden behind it.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    private void performClickAction(Context context, String clickAction, String room, String meetingType) {
        if (clickAction.equals("accept")) {
            SharedPreferences account = context.getSharedPreferences("account", Context.MODE_PRIVATE);
            // Given room "r1" and a stored name "A" with family "B", this builds
            // "...Room2?room=r1&name=A B". Missing names become empty strings.
            String url = "https://conf.clinic.example/Room2?room=" + room + "&name=" + account.getString("name", "") + " " + account.getString("family", "");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Required because the activity is started from a receiver's context, not from an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both actions clear the same notification id, 100.
            notificationManager.cancel(100);
        } else if (clickAction.equals("cancel")) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(100);
        }
    }

    /**
     * Unlocks the keyguard and acquires a full wake lock that turns the screen on. It reads the
     * context field, so it works only after onReceive has stored that field.
     */
    private void wakeUpScreen() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("MyKeyguardLock");
        keyguardLock.disableKeyguard();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        wakeLock.acquire();
    }
}
