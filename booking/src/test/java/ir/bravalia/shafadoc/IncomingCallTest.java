/*
 * Opens the incoming call screen with the extras a call invitation carries and checks the caller
 * text it shows and where accept and reject lead. setUp stores the user's name and family in the
 * account preferences, gives every media source default info and locks the keyguard. Each test
 * sets the "startMeeting" flag in the "FCM" preferences before opening the screen. Rejecting
 * writes it false, and a screen opened after that starts the splash and finishes.
 */
package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import ir.bravalia.shafadoc.activities.IncomingCallActivity;
import ir.bravalia.shafadoc.activities.SplashActivity;

/** The incoming call screen the call invitation opens. */
public class IncomingCallTest extends AppTest {
    /**
     * Application context, set in setUp and used by open() and the preference checks.
     */
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("name", "علی").putString("family", "رضایی").commit();
        // Robolectric's MediaPlayer wants media info for each data source; this provider answers
        // any source with default info, so the ringtone's player can be set up without a real
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // the call comes in on a locked phone (the screen asks to dismiss the keyguard)
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    private IncomingCallActivity open(String meetingType) {
        // Every call comes from the same doctor and room; only meeting_type varies between tests.
        // The avatar address points at the test server.
        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("meeting_type", meetingType)
                .putExtra("doc_name", "دکتر علی احمدی").putExtra("doc_specialty", "قلب و عروق")
                .putExtra("doc_avatar", server.address() + "avatars/7.jpg").putExtra("room", "r42");
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    @Test
    public void acceptOpensTheConferenceRoom() {
        app.getSharedPreferences("FCM", Context.MODE_PRIVATE).edit().putBoolean("startMeeting", true).commit();
        IncomingCallActivity activity = open("video");

        assertEquals("دکتر علی احمدی", ((TextView) activity.findViewById(R.id.textDoctorName)).getText().toString());
        assertEquals("قلب و عروق", ((TextView) activity.findViewById(R.id.textDoctorSpecialty)).getText().toString());
        // A "video" meeting is labelled with the video_call_tpe string.
        assertEquals(app.getString(R.string.video_call_tpe), ((TextView) activity.findViewById(R.id.textCallInvitationType)).getText().toString());

        activity.findViewById(R.id.imageAcceptInvitation).performClick();
        Intent conference = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, conference.getAction());
        // The conference address is built from the "room" extra and the stored name and family,
        // joined by a space and URI-encoded into the name parameter.
        assertEquals("https://conf.clinic.example/Room2?room=r42&name=" + android.net.Uri.encode("علی رضایی"), conference.getDataString());
        // Accepting hands the call to the conference link and closes this screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rejectClosesAndALaterLaunchGoesToTheSplash() {
        app.getSharedPreferences("FCM", Context.MODE_PRIVATE).edit().putBoolean("startMeeting", true).commit();
        IncomingCallActivity activity = open("audio");
        // An "audio" meeting is labelled with voice_call_type.
        assertEquals(app.getString(R.string.voice_call_type), ((TextView) activity.findViewById(R.id.textCallInvitationType)).getText().toString());

        activity.findViewById(R.id.imageRejectInvitation).performClick();
        assertTrue(activity.isFinishing());
        // The default given here is true, so this passes only if rejecting actually wrote false.
        assertFalse(app.getSharedPreferences("FCM", Context.MODE_PRIVATE).getBoolean("startMeeting", true));

        IncomingCallActivity again = open("audio");
        // The flag is still false from the rejection, so this second screen forwards to the splash
        // instead of ringing.
        assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
