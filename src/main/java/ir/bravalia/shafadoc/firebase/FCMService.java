/*
 * Handles incoming Firebase data messages for a signed-in user and turns them into plain
 * notifications, call screens or local broadcasts. A "running" flag in the "run" preferences gates
 * each message: once a message is handled, later ones are dropped until a main-thread callback
 * clears the flag 20 seconds after arrival. Messages without "remote_message_type" go to
 * sendNotificationNone. Call invitations open IncomingCallActivity, and invitation responses are
 * rebroadcast inside the process. When the app is not in the foreground, sendNotification then
 * posts a call notification with accept and cancel buttons and starts a looping ringtone and
 * vibration, held in static fields.
 */
package ir.bravalia.shafadoc.firebase;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.IncomingCallActivity;
import ir.bravalia.shafadoc.activities.SplashActivity;
import ir.bravalia.shafadoc.broadcastReceivers.HeadsUpNotificationActionReceiver;
import ir.bravalia.shafadoc.broadcastReceivers.NotificationPublisher;

import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onNewToken only defers to the superclass, so a refreshed token is not stored or sent anywhere by
 * this service.
 */
@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class FCMService extends FirebaseMessagingService {

    /**
     * Reassigned at the start of every message and also read by the delayed reset Runnable, which
     * uses whichever editor is current when it fires; all of them edit the same "run" file.
     */
    SharedPreferences.Editor editor;
    /**
     * Public and static, so any class in the app can reach the player and vibrator started by the
     * latest call notification.
     */
    public static MediaPlayer mediaPlayer;
    public static Vibrator vibrator;
    /**
     * Copy of the stored "running" flag taken when a message arrives; true means an earlier
     * message is still inside its 20 second window.
     */
    Boolean run = false;
    /**
     * Base that the message's doc_avatar value is appended to before it is passed to
     * IncomingCallActivity.
     */
    String docAvatarUrl = "https://clinic.example//Content/images/avatars/";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        editor = getSharedPreferences("run", MODE_PRIVATE).edit();
        SharedPreferences run = getSharedPreferences("run", MODE_PRIVATE);
        // The reset is scheduled for every message, including ones that are then ignored. Example:
        // a message at 0 s sets the flag, a second at 10 s is dropped but schedules another reset
        // at 30 s, and the reset at 20 s already clears the flag.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                editor.putBoolean("running", false);
                editor.apply();
            }
        }, 20000);

        // Read before anything is written, so this message sees the state left by earlier ones.
        this.run = run.getBoolean("running", false);
        SharedPreferences logged = getSharedPreferences("account", MODE_PRIVATE);
        // Both conditions must hold: no message handled in the last 20 seconds and a logged-in
        // account; otherwise the message is silently dropped.
        if (!this.run && logged.getBoolean("logged", false)) {
            // Set before any handling so that a message arriving during the next 20 seconds is
            // rejected; apply updates the in-memory preferences immediately and writes to disk
            // later.
            editor.putBoolean("running", true);
            editor.apply();
            String remoteMessage = (String) message.getData().get("remote_message_type");

            if (remoteMessage == null) {
                JSONObject json = null;
                // Built from the data map, whose values are strings; org.json's getLong and
                // similar getters convert those strings when read.
                json = new JSONObject(message.getData());
                try {
                    sendNotificationNone(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Plain pushes stop here and never reach the foreground check or the call
                // notification below.
                return;

            } else {
                if (remoteMessage.equals("remote_message_invitation") && !this.run) {
                    Intent intent = new Intent(getApplicationContext(), IncomingCallActivity.class);
                    intent.putExtra("meeting_type", message.getData().get("meeting_type"));
                    intent.putExtra("doc_name", message.getData().get("doc_name"));
                    intent.putExtra("doc_specialty", message.getData().get("doc_specialty"));
                    // Only the file name arrives in the message; the base is prepended to form the
                    // full avatar address.
                    intent.putExtra("doc_avatar", docAvatarUrl + message.getData().get("doc_avatar"));
                    intent.putExtra("remote_message_inviter_token", message.getData().get("remote_message_inviter_token"));
                    intent.putExtra("room", message.getData().get("room"));
                    // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
                    // service rather than from another activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);

                    startActivity(intent);
                    // Records in the "FCM" preferences that a meeting was started; this local
                    // editor shadows the field of the same name.
                    SharedPreferences fcm = getSharedPreferences("FCM", MODE_PRIVATE);
                    SharedPreferences.Editor editor = fcm.edit();
                    editor.putBoolean("startMeeting", true);
                    editor.apply();
                } else if (remoteMessage.equals("invitation_response")) {
                    // Delivered only inside this process, to receivers registered with
                    // LocalBroadcastManager for the "invitation_response" action.
                    Intent broadcast = new Intent("invitation_response");
                    broadcast.putExtra("invitation_response", message.getData().get("invitation_response"));

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
                }
            }
            // This runs for invitation and invitation_response messages alike. sendNotification
            // returns early when doc_name is missing. The importance of this app's own process is
            // examined.
            ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
            // Fills the importance of the calling process, which is then compared with the
            // foreground level.
            ActivityManager.getMyMemoryState(appProcessInfo);

            // Only post the call notification when another app is in the foreground
            // The call notification is posted only when this app's process is not in the
            // foreground.
            if (appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                JSONObject json;
                json = new JSONObject(message.getData());
                try {

                    // inKeyguardRestrictedInputMode reports whether the lock screen is currently
                    // shown.
                    KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
                    //Check if your cellphone is locked
                    if (km.inKeyguardRestrictedInputMode()) {

                        // The screen is woken before posting so the call notification appears on a
                        // lit display.
                        wakeUpScreen();
                        sendNotification(json);
                    } else {
                        sendNotification(json);
                    }
                } catch (JSONException e) {
                    // Reached when room or meeting_type is missing, because data.get throws for an
                    // absent key; in that case no call notification, ringtone or vibration is
                    // started.
                    e.printStackTrace();

                }
            }
        }
    }

    // Show a plain push notification that opens the app or the given uri
    private void sendNotificationNone(JSONObject data) throws JSONException {
        // Both title and message are required; optString returns the empty default for a missing
        // key, so either one missing or empty posts nothing.
        if(data == null)
            return;

        String title = data.optString("title", "");
        String message = data.optString("message", "");
        if (title.isEmpty() || message.isEmpty())
            return;

        SharedPreferences logged = this.getSharedPreferences("account", Context.MODE_PRIVATE);

        // When a userId is sent, "type" must also be present, since getString throws for a missing
        // key and the exception is caught and logged by the caller. Unless the type is
        // ReserveCancelledByAdmin, the push is dropped when userId differs from the stored account
        // id. Example: stored id 42 with userId "42" posts, with "7" returns, and the stored id
        // defaults to 0.
        if (data.has("userId") && !data.getString("type").equals("ReserveCancelledByAdmin"))
            if (logged.getLong("id", 0) != data.getLong("userId"))
                return;

        // The account is logged out and the notification is still posted afterwards.
        if (data.has("type") && "UserDisabled".equals(data.getString("type"))) {
            Utils.logOut(this, null, false);
        }


        Intent intentx = new Intent(this, SplashActivity.class);

        // optString with a null default returns null when the key is absent; a present uri
        // replaces the launch intent with an ACTION_VIEW intent, and pushData is attached to
        // whichever intent is used.
        String uri = data.optString("uri", null);
        if (uri != null) {
            intentx = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        intentx.putExtra("pushData", data.toString());
        PendingIntent pendingIntent;

        // From Android 12 every PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Intent matching ignores extras, so with request code 0 and FLAG_UPDATE_CURRENT a new
            // push to the same target replaces the extras of earlier pending notifications, and
            // tapping an older one delivers the newest pushData.
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intentx,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intentx,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }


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
        // Messages longer than 50 characters get an expandable big-text style so the full text can
        // be read.
        if (message.length() > 50)
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(message));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A random id keeps each push as a separate notification; two pushes with the same random
        // id would replace each other.
        notificationManager.notify(new Random().nextInt() /* ID of notification */, notificationBuilder.build());
    }

    // Send a notification with two buttons (Accept and Cancel)
    private void sendNotification(JSONObject data) throws JSONException {
        // Both doc_name and doc_specialty must end up non-empty, otherwise no call notification is
        // shown.
        if (data == null)
            return;

        String title = "";
        String contentText = "";
        // doc_name and doc_specialty are read when either is present; getString throws
        // JSONException when the other key is absent.
        if(!(data.isNull("doc_name") && data.isNull("doc_specialty"))) {
            title = data.getString("doc_name");
            contentText = data.getString("doc_specialty");
        }

        if (title.isEmpty() || contentText.isEmpty())
            return;

        //Accept button action
        Intent acceptIntent = new Intent(this, HeadsUpNotificationActionReceiver.class);
        acceptIntent.putExtra("type", "accept");
        acceptIntent.putExtra("room", String.valueOf(data.get("room")));
        acceptIntent.putExtra("meeting_type", String.valueOf(data.get("meeting_type")));
        // The distinct actions and request codes keep the accept and cancel PendingIntents apart,
        // so one does not overwrite the other.
        acceptIntent.setAction("RECEIVE_CALL");
        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        //Cancel Button action
        Intent cancelIntent = new Intent(this, HeadsUpNotificationActionReceiver.class);
        cancelIntent.putExtra("type", "cancel");
        cancelIntent.putExtra("room", String.valueOf(data.get("room")));
        cancelIntent.putExtra("meeting_type", String.valueOf(data.get("meeting_type")));
        cancelIntent.setAction("CANCEL_CALL");
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_ONE_SHOT lets each button fire only once, and FLAG_UPDATE_CURRENT refreshes room
        // and meeting_type when a new call reuses the same request codes.
        PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(this, 1200, acceptIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 1201, cancelIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The collapsed and expanded layouts use different view ids, so the same two
        // PendingIntents are bound to each layout separately.
        RemoteViews contentViewcollapsed = new RemoteViews(getPackageName(), R.layout.custom_notification);
        contentViewcollapsed.setImageViewResource(R.id.image, R.drawable.ic_stat_onesignal_default);
        contentViewcollapsed.setTextViewText(R.id.title, title);
        contentViewcollapsed.setTextViewText(R.id.text, contentText);
        RemoteViews contentViewexpanded = new RemoteViews(getPackageName(), R.layout.expanded_custom_notification);
        contentViewexpanded.setImageViewResource(R.id.image, R.drawable.ic_stat_onesignal_default);
        contentViewexpanded.setTextViewText(R.id.expand_title, title);
        contentViewexpanded.setTextViewText(R.id.expand_text, contentText);
        contentViewcollapsed.setOnClickPendingIntent(R.id.accept, acceptPendingIntent);
        contentViewcollapsed.setOnClickPendingIntent(R.id.cancel, cancelPendingIntent);
        contentViewexpanded.setOnClickPendingIntent(R.id.expand_accept, acceptPendingIntent);
        contentViewexpanded.setOnClickPendingIntent(R.id.expand_cancel, cancelPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        String ringtonePath = "android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.telephone_ring;
        Uri ringtoneUri = Uri.parse(ringtonePath);

        NotificationCompat.Builder notificationBuilder;
        // The channel is created on every call; recreating an existing channel id only updates its
        // name and description, so these light and vibration settings apply only when the channel
        // does not exist yet, and createChannel uses the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NotificationPublisher.CHANNEL_ID, NotificationPublisher.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            channel.setVibrationPattern(new long[]{1000L, 400L, 800L, 600L, 800L, 800L, 800L, 1000L});
            notificationManager.createNotificationChannel(channel);
            notificationBuilder = buildNotification(this, contentText, title, NotificationPublisher.CHANNEL_ID, contentViewcollapsed, contentViewexpanded);
            if (contentText.length() > 50)
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentText));
            notificationBuilder.setChannelId(NotificationPublisher.CHANNEL_ID);
        } else {
            // Before Android 8 there are no channels; this fallback shows a plain title and text
            // notification without the button layouts.
            notificationBuilder =
                    new NotificationCompat.Builder(
                            this, NotificationPublisher.CHANNEL_ID);

            notificationBuilder.setSmallIcon(R.drawable.ic_shafadoc_logo)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setAutoCancel(false)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }

        // The ringtone and vibration are started by code, apart from any sound or vibration the
        // channel applies.
        playRingtone();
        vibrate();
        // The fixed id 100 makes each new call replace the previous call notification and lets
        // other code cancel it by that id.
        notificationManager.notify(100 /* ID of notification */, notificationBuilder.build());

    }

    /**
     * The notification is ongoing, so it cannot be swiped away, and is marked as a high-priority
     * call that is visible on the lock screen; the accept and cancel actions come from the custom
     * views passed in.
     */
    public NotificationCompat.Builder buildNotification(Context context, String text, String title, String channelId, RemoteViews contentViewColapsed, RemoteViews contentViewExpanded) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_shafadoc_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setOngoing(true)
                .setCustomContentView(contentViewColapsed)
                .setCustomBigContentView(contentViewExpanded)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true);
        return builder;
    }

    /**
     * Defines the same channel id as sendNotification, with a different vibration pattern, a gray
     * light and a description; whichever of the two creates the channel first fixes these
     * settings.
     */
    public void createChannel() {
        String ringtonePath = "android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.telephone_ring;
        Uri ringtoneUri = Uri.parse(ringtonePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NotificationPublisher.CHANNEL_ID, NotificationPublisher.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            channel.setDescription("Call Notifications");
            channel.setLightColor(Color.GRAY);
            channel.enableLights(true);

            // Set the vibration pattern for notifications posted to this channel.
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L,
                    400L, 300L
                    , 200L, 400L});

            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // Save the channel to the system; all channels must be created before
            // its notification is posted
            NotificationManager notificationManager =
                    (NotificationManager) Objects.requireNonNull(getSystemService(NotificationManager.class));
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void playRingtone() {
        // The looping player is kept in a static field so other components can stop it. Each call
        // releases the previous player and replaces the reference to it.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // create returns an already prepared player, so start can follow directly; looping keeps
        // it ringing until another component stops or releases it.
        mediaPlayer = MediaPlayer.create(this, R.raw.call_ringtone);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    /**
     * The waveform alternates off and on durations starting with off: 1000 off, 400 on, 800 off,
     * 600 on, 800 off, 800 on, 800 off, 1000 on. Repeat index 5 then loops 800 on, 800 off, 1000
     * on until the static vibrator is cancelled.
     */
    private void vibrate() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{1000L, 400L, 800L, 600L, 800L, 800L, 800L, 1000L},
                    5));
        } else {
            vibrator.vibrate(new long[]{1000L, 400L, 800L, 600L, 800L, 800L, 800L, 1000L},
                    5);
        }
    }

    /**
     * Acts only while the screen is off. The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the
     * screen on, ON_AFTER_RELEASE keeps it lit briefly after release, and the partial lock keeps
     * the CPU running.
     */
    private void wakeUpScreen() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        if (!isScreenOn) {
            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
            // Both locks are acquired with a 10000 ms timeout, so they release themselves after
            // ten seconds without an explicit release call.
            wakeLock.acquire(10000);
            PowerManager.WakeLock cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            cpuWakeLock.acquire(10000);
        }
    }


}
