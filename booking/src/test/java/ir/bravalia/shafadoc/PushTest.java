/*
 * Feeds data-only push messages to FCMService.onMessageReceived, as Firebase would, and checks the
 * results through Robolectric shadows: posted notifications, started activities and preferences.
 * Before each test, loggedIn stores account id 12 as logged in, so a userId of "12" matches and
 * "99" does not. Call invitations depend on how the process is ranked, set by ownProcess. Ranked
 * foreground, the service opens IncomingCallActivity directly. Ranked cached, it posts
 * notification 100, whose accept broadcast then leads to a conference view intent.
 */
package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Collections;

import ir.bravalia.shafadoc.activities.IncomingCallActivity;
import ir.bravalia.shafadoc.activities.SplashActivity;
import ir.bravalia.shafadoc.broadcastReceivers.HeadsUpNotificationActionReceiver;
import ir.bravalia.shafadoc.firebase.FCMService;

/** Data messages handed to the push service, as Firebase would hand them. */
public class PushTest extends AppTest {
    private Application app;
    private FCMService service;
    private NotificationManager notifications;

    @Before
    public void loggedIn() {
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the service built a few lines later already reads logged
        // true and id 12 from the "account" preferences.
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putBoolean("logged", true).putLong("id", 12).putString("name", "علی").putString("family", "رضایی").commit();
        // Robolectric's ShadowMediaPlayer refuses a data source it has no MediaInfo for; this
        // provider gives default info for any source, so sound played by the service doesn't fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        service = Robolectric.buildService(FCMService.class).create().get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Arguments alternate key, value, key, value, so message("a", "1", "b", "2") adds two entries;
     * an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static RemoteMessage message(String... keysAndValues) {
        // The builder needs a destination address; the service's handling reads only the data map
        // built below.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2)
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        return builder.build();
    }

    @Test
    public void aPushPostsANotificationThatOpensTheSplashWithItsPayload() throws Exception {
        service.onMessageReceived(message("title", "پاسخ پشتیبانی", "message", "به پرسش شما پاسخ داده شد", "type", "SupportAnswer", "userId", "12"));

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("پاسخ پشتیبانی", shadowOf(notification).getContentTitle().toString());
        // The saved intent is the one wrapped in the notification's content PendingIntent, i.e.
        // what a tap would launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        // pushData carries the push's data as a JSON string, so the type survives the trip through
        // the splash screen.
        assertEquals("SupportAnswer", new JSONObject(tap.getStringExtra("pushData")).getString("type"));
    }

    @Test
    public void pushesForAnotherAccountOrWithinTwentySecondsAreDropped() {
        // userId 99 is not the logged-in id 12, so nothing is posted.
        service.onMessageReceived(message("title", "نوبت", "message", "نوبت شما لغو شد", "type", "ReserveByClient", "userId", "99"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // The id matches now, but the push is still dropped; the test's name ties this to a
        // twenty-second window.
        service.onMessageReceived(message("title", "نوبت", "message", "نوبت شما ثبت شد", "type", "ReserveByClient", "userId", "12"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // Advancing the main looper clock by 21 s clears that window, so the same push is posted
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        service.onMessageReceived(message("title", "نوبت", "message", "نوبت شما ثبت شد", "type", "ReserveByClient", "userId", "12"));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aDisabledUserIsLoggedOut() {
        service.onMessageReceived(message("title", "حساب", "message", "حساب شما غیرفعال شد", "type", "UserDisabled", "userId", "12"));

        // The disabled-user push clears the logged flag and still shows a notification.
        assertFalse(app.getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("logged", false));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    private RemoteMessage invitation() {
        return message("remote_message_type", "remote_message_invitation", "meeting_type", "video", "doc_name", "دکتر علی احمدی",
                "doc_specialty", "قلب و عروق", "doc_avatar", "7.jpg", "remote_message_inviter_token", "t", "room", "r42");
    }

    /** How the system ranks this app's process: foreground while one of its screens is in front. */
    private void ownProcess(int importance) {
        // Only pid and importance matter here; the null package list is not checked by these
        // tests.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        own.importance = importance;
        // Replaces the processes ActivityManager reports with this one entry, so the service sees
        // only the importance set here.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(own));
    }

    @Test
    public void aCallInvitationOpensTheCallScreen() {
        ownProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        service.onMessageReceived(invitation());

        // With the process in front, the invitation becomes a started activity carrying the
        // doctor's name, specialty and room as extras.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("دکتر علی احمدی", call.getStringExtra("doc_name"));
        assertEquals("قلب و عروق", call.getStringExtra("doc_specialty"));
        assertEquals("r42", call.getStringExtra("room"));
        // startMeeting is set in the "FCM" preferences when the call screen is opened; the cancel
        // test below starts from that state.
        assertTrue(app.getSharedPreferences("FCM", Context.MODE_PRIVATE).getBoolean("startMeeting", false));
        // Id 100 is the call notification, which the foreground path does not post.
        assertNull(shadowOf(notifications).getNotification(100));
    }

    @Test
    public void withAnotherAppInFrontTheCallNotificationAcceptsIntoTheConference() throws Exception {
        ownProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);

        service.onMessageReceived(invitation());
        // Drains whatever activity was started, so the conference intent read after the accept is
        // the next one.
        shadowOf(app).getNextStartedActivity();
        Notification call = shadowOf(notifications).getNotification(100);
        assertEquals("دکتر علی احمدی", shadowOf(call).getContentTitle().toString());

        // FLAG_NO_CREATE returns the PendingIntent the service already registered for request code
        // 1200 and this receiver action, or null if none exists; a missing accept action therefore
        // fails at send.
        PendingIntent accept = PendingIntent.getBroadcast(app, 1200, new Intent(app, HeadsUpNotificationActionReceiver.class).setAction("RECEIVE_CALL"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        accept.send();
        // The broadcast is delivered on the main looper, so it must run before the receiver's
        // activity start can be read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent conference = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, conference.getAction());
        // The conference address carries the invitation's room r42 and the account's first and
        // family names joined by a space.
        assertEquals("https://conf.clinic.example/Room2?room=r42&name=علی رضایی", conference.getDataString());
        // Accepting also removes call notification 100.
        assertNull(shadowOf(notifications).getNotification(100));
    }

    @Test
    public void theDoctorCancellingClosesTheCallScreen() {
        // Sets the state a foreground invitation leaves behind.
        app.getSharedPreferences("FCM", Context.MODE_PRIVATE).edit().putBoolean("startMeeting", true).commit();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // doc_avatar points at the test server, so the screen's avatar request has a reachable
        // address.
        IncomingCallActivity call = Robolectric.buildActivity(IncomingCallActivity.class,
                new Intent(app, IncomingCallActivity.class).putExtra("meeting_type", "audio").putExtra("doc_avatar", server.address() + "avatars/7.jpg"))
                .setup().get();

        // A cancelled invitation response sent to the service, with no userId or title.
        service.onMessageReceived(message("remote_message_type", "invitation_response", "invitation_response", "invitation_canceled"));
        // Runs what the service posts to the main looper, which is where the call screen is
        // closed.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(call.isFinishing());
    }
}
