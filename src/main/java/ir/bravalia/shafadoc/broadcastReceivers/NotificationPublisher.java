/*
 * Posts a prebuilt Notification carried in the intent, under an id that is also passed in the
 * intent. It continues only when the context, cast to an Activity, reports a calling activity from
 * the app's own package. On Android O and newer it first registers a high-importance channel.
 */
package ir.bravalia.shafadoc.broadcastReceivers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NotificationPublisher extends BroadcastReceiver {
    /**
     * Extra keys that senders must use. CHANNEL_ID and CHANNEL_NAME are also used as the literal
     * channel id and channel name.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    public static String CHANNEL_ID =  "channel-id";
    public static String CHANNEL_NAME =  "channel-name";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("alarm", "received");
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (((Activity) context).getCallingActivity() == null || !((Activity) context).getCallingActivity().getPackageName().equals("ir.bravalia.shafadoc"))
            return;
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // A missing id falls back to 0, so such notifications replace one another.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);

        if (notificationManager != null) {
            // Creating the channel on every broadcast is harmless, because an existing channel
            // with the same id is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(id, notification);
        }
    }
}
