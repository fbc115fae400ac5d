/*
 * Turns incoming push data messages into system notifications. onMessageReceived wraps the data
 * map in a JSONObject and passes it to showNotification, which drops messages that lack a title or
 * message or are aimed at another user, runs the disabled-user handling when asked, and posts a
 * notification that opens a deep link or the splash screen.
 */
package ir.bravalia.shafadoc;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ir.bravalia.shafadoc.Utils.AppUtils;

public class FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("FCMService", "onMessageReceived");
        Log.d("data", remoteMessage.getData().toString());
        // JSON errors from the checks in showNotification end here and are only logged, with no
        // notification shown.
        JSONObject jsonObject = new JSONObject(remoteMessage.getData());
        try {
            showNotification(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showNotification(JSONObject jsonData) throws JSONException {
        if (jsonData == null) return;
        String title = jsonData.optString("title", ""), message = jsonData.optString("message", "");
        // Both title and message must be non-empty for anything to be shown.
        if (title.isEmpty() || message.isEmpty()) return;
        // The account preferences supply the signed-in id; in the check below a
        // ReserveCancelledByAdmin message passes even when its userId differs, and a userId
        // without a type throws JSONException.
        SharedPreferences preferences = getSharedPreferences("account", MODE_PRIVATE);
        // Messages addressed to another user are ignored
        if (jsonData.has("userId") &&
                !jsonData.getString("type").equals("ReserveCancelledByAdmin") &&
                preferences.getLong("id", 0) != jsonData.getLong("userId"))
            return;
        // A disabled-user message triggers the app's disabled-user handling and still shows its
        // notification.
        if (jsonData.has("type") && "UserDisabled".equals(jsonData.getString("type")))
            AppUtils.handleDisabledUser(this, null, false);
        Intent intent = new Intent(this, SplashActivity.class);
        // A uri field replaces the splash screen with a view intent for that link; either way the
        // whole payload travels along as pushData.
        String deepLinkUri = jsonData.optString("uri", null);
        if (deepLinkUri != null)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUri));
        intent.putExtra("pushData", jsonData.toString());
        // A random request code gives each notification its own PendingIntent instead of reusing a
        // matching one, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getResources().getString(R.string.default_notification_channel_id))
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setColor(getResources().getColor(R.color.colorPrimary))
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        int NOTIFICATION_MAX_CHAR_LIMIT = 50;
        // Messages over 50 characters get the big text style so they can be expanded to their full
        // length.
        if (message.length() > NOTIFICATION_MAX_CHAR_LIMIT) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            notificationBuilder.setStyle(style);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A random id posts a new notification each time instead of replacing the previous one.
        notificationManager.notify(new Random().nextInt() /* ID of notification */, notificationBuilder.build());
    }
}
