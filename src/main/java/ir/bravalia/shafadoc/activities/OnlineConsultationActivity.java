/*
 * Shows a doctor's avatar, name and node, lets the user pick one or more consultation kinds
 * (video, voice, text) from a toggle group, and forwards the choice to ReservationActivity. Extras
 * from the launching intent supply the doctor and node identifiers and the list of allowed advice
 * types. Buttons for types not in that list are disabled. The toggle listener keeps three Boolean
 * flags in step with the checked buttons. The reserve button reads those flags, but first sends
 * users who are not logged in to LoginActivity.
 */
package ir.bravalia.shafadoc.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OnlineConsultationActivity extends AppCompatActivity {

    long node_id, doc_id;
    String avatar, name, nodeName, description;
    String docAvatarUrl, nodeAvatarUrl, serviceAvatarUrl;

    /**
     * There is one flag per consultation kind, set only by the toggle listener. All three start
     * false, so the reserve button refuses to proceed until at least one is checked.
     */
    Boolean video_adv = false, voice_adv = false, text_adv = false;
    EditText caption;
    List<String> advice_types;
    MaterialButtonToggleGroup toggleGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_consultation);

        docAvatarUrl = "https://clinic-portal.example//Content/images/avatars/";
        nodeAvatarUrl = "https://clinic-portal.example//Content/images/Files/";
        serviceAvatarUrl = "https://clinic-portal.example//Content/assets/global/img/";

        // This is overwritten below by the list from the extras, which is null when that key is
        // absent.
        advice_types = new ArrayList<>();
        toggleGroup = findViewById(R.id.toggleButton);

        // The channel is registered before the extras are checked, so it exists even when the
        // activity finishes straight away for lack of extras.
        createNotificationChannel();

        Bundle extras = getIntent().getExtras();
        // finish() does not stop onCreate from running on, so every other setup step sits in the
        // else branch.
        if (extras == null) {
            finish();
        } else {
            avatar = extras.getString("avatar");
            name = extras.getString("name");
            nodeName = extras.getString("node");
            node_id = extras.getLong("node_id");
            doc_id = extras.getLong("doc_id");
            // The expected entries are the strings video_adv, voice_adv and text_adv. Any kind
            // missing from the list gets its button disabled below, while a null list leaves all
            // three buttons enabled.
            advice_types = extras.getStringArrayList("advice_types");

            if (advice_types != null) {
                // An empty list makes zero passes, so every button stays enabled, just as with a
                // null list.
                for (int i = 0; i < advice_types.size(); i++) {
                    if (!advice_types.contains("voice_adv")) {
                        // button2 is voice, button1 is video and button3 is text, matching the
                        // checkedId mapping in the toggle listener below.
                        MaterialButton button = toggleGroup.findViewById(R.id.button2);
                        button.setEnabled(false);
                    }
                    if (!advice_types.contains("video_adv")) {
                        MaterialButton button = toggleGroup.findViewById(R.id.button1);
                        button.setEnabled(false);
                    }
                    if (!advice_types.contains("text_adv")) {
                        MaterialButton button = toggleGroup.findViewById(R.id.button3);
                        button.setEnabled(false);
                    }
                }
            }
            // The avatar extra is handed to Glide as it is; centerCrop fills the circular view
            // without stretching the image.
            Glide.with(this).load(avatar).centerCrop().into((CircleImageView) findViewById(R.id.avatar1));

            ((TextView) findViewById(R.id.name_txt)).setText(name);
            ((TextView) findViewById(R.id.node_txt)).setText(nodeName);

            //toggle group button listener
            toggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
                @Override
                public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                    // checkedId names the button whose state changed and isChecked gives its new
                    // state, so each flag mirrors exactly one button and unchecking sets it back
                    // to false.
                    if (checkedId == R.id.button1) {
                        video_adv = isChecked;
                    }
                    if (checkedId == R.id.button2) {
                        voice_adv = isChecked;
                    }
                    if (checkedId == R.id.button3) {
                        text_adv = isChecked;
                    }
                }
            });

            //button در لحظه
            findViewById(R.id.online_reserve_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Login state is read from the logged key in the account preferences, which
                    // counts as false when it was never written.
                    if (getSharedPreferences("account",MODE_PRIVATE).getBoolean("logged",false)) {
                        if (!video_adv && !voice_adv && !text_adv) {
                            // With no kind checked, a snackbar prompt is shown instead of starting
                            // the reservation.
                            Utils.customSnackBar(OnlineConsultationActivity.this, view, "لطفا نوع مشاوره را انتخاب کنید", 0);
                        } else {
                            Intent intent = new Intent(OnlineConsultationActivity.this, ReservationActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("node_id", node_id);
                            intent.putExtra("node", nodeName);
                            intent.putExtra("doc_id", doc_id);
                            intent.putExtra("avatar", avatar);
                            intent.putExtra("name", name);
                            // The flags travel as the strings "true" or "false" rather than as
                            // booleans, so the receiver must read them as string extras.
                            intent.putExtra("video_adv", String.valueOf(video_adv));
                            intent.putExtra("voice_adv", String.valueOf(voice_adv));
                            intent.putExtra("text_adv", String.valueOf(text_adv));
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(OnlineConsultationActivity.this,LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    }
                }
            });
        }
    }

    /**
     * Registers the notifyAlarm channel at default importance. On older versions nothing is done.
     * Creating a channel whose id already exists does not add a second one, so calling this on
     * every onCreate is allowed.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "AlarmReminder";
            String description = "channel for reminder reserve times";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("notifyAlarm", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
