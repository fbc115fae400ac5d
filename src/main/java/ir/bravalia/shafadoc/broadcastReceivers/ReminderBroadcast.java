/*
 * Posts a consultation-time reminder on the "notifyAlarm" channel each time it is triggered. The
 * notification uses the app's bundled telephone ring as its sound.
 */
package ir.bravalia.shafadoc.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ir.bravalia.shafadoc.R;

public class ReminderBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Builds an android.resource URI from the package name and the raw resource id, so the
        // sound comes from the app itself.
        Uri speechSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/" + R.raw.telephone_ring);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notifyAlarm")
                .setSmallIcon(R.drawable.ic_shafadoc_logo)
                .setContentTitle("یادآوری زمان مشاوره")
                .setContentText("")
                .setSound(speechSound)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Display the notification.
        notificationManagerCompat.notify(200, builder.build());
    }
}
