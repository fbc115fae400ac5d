/*
 * Shows an incoming consultation screen over the lock screen and rings until the user answers. It
 * first stops any ringtone and vibration that `FCMService` started, then runs only while the
 * "startMeeting" flag in the "FCM" preferences is set. The doctor's avatar, name and specialty and
 * the call type come from intent extras. Accepting opens a conference page for the room in an
 * external viewer; rejecting clears the flag. While the screen is started, a local
 * "invitation_response" broadcast of type invitation_canceled closes it. The ringer is stopped on
 * accept, in `onStop` and in `onDestroy`.
 */
package ir.bravalia.shafadoc.activities;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.common.util.concurrent.ListenableFuture;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Constants;
import ir.bravalia.shafadoc.firebase.FCMService;
import ir.bravalia.shafadoc.network.FCMApis;
import ir.bravalia.shafadoc.network.RetrofitClientFirebase;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IncomingCallActivity extends AppCompatActivity {
    /**
     * Created by `vibrate()` and `playRingtone()` near the end of `onCreate`, so both stay null
     * when `onCreate` returns early.
     */
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    private PreviewView myPreviewView;
    /**
     * Lets `onRequestPermissionsResult` tell the camera request apart from others.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;
    /**
     * Stays empty when the intent has no "room" extra, which then yields an empty room parameter
     * in the conference URL.
     */
    private String room = "";
    Boolean startMeeting= false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        // The camera permission is requested before the "startMeeting" check, so the prompt can
        // appear even when the screen closes right away.
        checkPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_CODE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.alpha(666)));
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(100);

        // The notification service's static ringer is silenced so that only this screen's own
        // ringtone and vibration play.
        if (FCMService.mediaPlayer != null){
            FCMService.mediaPlayer.release();
        }
        if (FCMService.vibrator != null){
            FCMService.vibrator.cancel();
        }
        SharedPreferences sharedPreferencesFCM = getSharedPreferences("FCM", Context.MODE_PRIVATE);
        // The call screen runs only while the "startMeeting" flag in the "FCM" preferences is set.
        // Otherwise the app restarts at SplashActivity in a fresh task, and onCreate returns right
        // after finish() so the rest of it does not run.
        startMeeting = sharedPreferencesFCM.getBoolean("startMeeting",false);
        if (!startMeeting){
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // On API 33 and above the activity-level calls and a keyguard dismiss request are used;
        // older versions get the same effect through window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager != null){
                keyguardManager.requestDismissKeyguard(this,null);
            }
        }else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
        }

        ImageView accept = findViewById(R.id.imageAcceptInvitation);
        ImageView reject = findViewById(R.id.imageRejectInvitation);
        ImageView call_type = findViewById(R.id.imageCallInvitationType);
        TextView call_type_text = findViewById(R.id.textCallInvitationType);
        final ImageView doc_avatar = findViewById(R.id.imageDoctorImage);
        final TextView doc_name = findViewById(R.id.textDoctorName);
        final TextView spec_name = findViewById(R.id.textDoctorSpecialty);
        myPreviewView = findViewById(R.id.camera_preview);

        // The extras bundle is read without a null check, so the launching intent must carry
        // extras; an unknown meeting type keeps the layout's default icon and text.
        String meeting_type = getIntent().getExtras().getString("meeting_type");
        if (meeting_type != null && (!meeting_type.isEmpty())){
            if (meeting_type.equals("video")){
                call_type.setImageResource(R.drawable.ic_videocam);
                call_type_text.setText(getResources().getString(R.string.video_call_tpe));
            }else if (meeting_type.equals("audio")){
                call_type.setImageResource(R.drawable.ic_voice_call);
                call_type_text.setText(getResources().getString(R.string.voice_call_type));
            }else if (meeting_type.equals("chat")){
                call_type.setImageResource(R.drawable.ic_chat);
                call_type_text.setText(getResources().getString(R.string.chat_type));
            }
        }
        String doc_avatar_url = getIntent().getExtras().getString("doc_avatar");
        Glide.with(IncomingCallActivity.this)
                .load(doc_avatar_url)
                .into(doc_avatar);
        String doc_name_str = getIntent().getExtras().getString("doc_name");
        doc_name.setText(doc_name_str);
        String spec_name_str = getIntent().getExtras().getString("doc_specialty");
        spec_name.setText(spec_name_str);
        if (getIntent().getExtras().getString("room") != null){
            room = getIntent().getExtras().getString("room");
        }
        // The ringer is stopped here only when both objects exist. The user's display name is
        // "name" and "family" from the "account" preferences joined by a space, and the activity
        // finishes once the conference link has been handed to a viewer.
        accept.setOnClickListener(v -> {
            if (mediaPlayer!= null && vibrator!= null){
                vibrator.cancel();
                mediaPlayer.release();
            }
            SharedPreferences sharedPreferences = getSharedPreferences("account",MODE_PRIVATE);
            // query values are percent-encoded so they cannot add or alter parameters
            String conf_url = "https://conf.clinic.example/Room2?room="+Uri.encode(room)+"&name="+
                    Uri.encode(sharedPreferences.getString("name","")+" "+sharedPreferences.getString("family",""));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(conf_url));
            startActivity(intent);
            finish();
        });
        // Clearing the flag means a later launch without a fresh invitation goes to the splash
        // screen instead of ringing.
        reject.setOnClickListener(v -> {
            SharedPreferences.Editor editor = getSharedPreferences("FCM",MODE_PRIVATE).edit();
            editor.putBoolean("startMeeting",false);
            editor.apply();
            finish();
        });
        vibrate();
        playRingtone();
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.call_anim);
        accept.startAnimation(animation);
        reject.startAnimation(animation);
    }

    /**
     * The ringtone loops until it is released on accept, stop or destroy.
     */
    private void playRingtone() {
        mediaPlayer = MediaPlayer.create(this,R.raw.call_ringtone);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }
    /**
     * Even entries of the pattern are pauses and odd entries are vibrations, in milliseconds.
     * Repeat index 5 makes the pattern loop from its sixth entry (an 800 ms vibration) until it is
     * cancelled.
     */
    private void vibrate() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{1000,400,800,600,800,800,800,1000},5));
        }else {
            vibrator.vibrate(new long[]{1000,400,800,600,800,800,800,1000},5);
        }
    }
    /**
     * Binds a front-camera preview to this activity's lifecycle once the camera provider is ready.
     * `unbindAll` first removes earlier bindings so repeated calls do not stack use cases.
     */
    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(myPreviewView.getSurfaceProvider());
                CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this,cameraSelector,preview);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }
    /**
     * Asks only when the permission is currently denied; the answer arrives in
     * `onRequestPermissionsResult` with the given code.
     */
    public void checkPermission(String permission, int requestCode){
        if (ContextCompat.checkSelfPermission(IncomingCallActivity.this,permission)== PackageManager.PERMISSION_DENIED){
            ActivityCompat.requestPermissions(IncomingCallActivity.this,new String[]{permission},requestCode);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_CODE){
            // An empty result, as when the request is interrupted, is treated the same as a
            // refusal and shows the toast.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, "اجازه دسترسی به دوربین داده نشده است.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Builds a JSON body with the response type under "data" and the receiver token under "to".
     * Any exception while building or sending is shown as a toast and closes the screen.
     */
    private void sendingInvitationResponse(String type, String receiver_token){
        try{
            JSONObject requestObj = new JSONObject();

            JSONObject dataObj = new JSONObject();
            dataObj.put("remote_message_type","invitation_response");
            dataObj.put("invitation_response",type);

            requestObj.put("data",dataObj);
            requestObj.put("to",receiver_token);

            sendingRemoteMessage(requestObj.toString(),type);
        }catch (Exception exception){
            Toast.makeText(this, exception.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    /**
     * A successful send closes the screen unless the type is "invitation_accepted"; an HTTP error
     * always closes it; a network failure leaves it open.
     */
    private void sendingRemoteMessage(String remoteMessage, String type){
        RetrofitClientFirebase.getRetrofit().create(FCMApis.class)
                .sendRemoteMessage(Constants.getRemoteMessageHeaders(), remoteMessage)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if (response.isSuccessful()){
                            if (!type.equals("invitation_accepted")){
                                finish();
                            }
                        }else {
                            finish();
                        }
                    }
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                    }
                });
    }
    /**
     * Only the "invitation_canceled" type acts: it shows a toast and closes the screen; other
     * types are ignored.
     */
    private final BroadcastReceiver invitationResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getExtras().getString("invitation_response");
            if (type.equals("invitation_canceled")){

                Toast.makeText(context,"مشاوره لغو شد",Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in `onStop`, so cancellations are received only while
        // the screen is started.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(invitationResponseReceiver, new IntentFilter("invitation_response"));
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Stops the ring whenever the screen leaves the foreground, e.g. after accept hands off to
        // the viewer.
        vibrator.cancel();
        mediaPlayer.release();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(invitationResponseReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null checks cover the early return in `onCreate`, where the ringer is never created.
        if (vibrator != null){
            vibrator.cancel();
        }
        if (mediaPlayer != null){
            mediaPlayer.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
