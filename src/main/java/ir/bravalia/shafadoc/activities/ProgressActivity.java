/*
 * Shows a message and an animated printer image while counting down the milliseconds passed in the
 * length extra. It updates a seconds display every second and closes itself when the count ends.
 * The timer is cancelled in both finish and onDestroy, so ticks stop as soon as the activity
 * starts closing.
 */
package ir.bravalia.shafadoc.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import ir.bravalia.shafadoc.R;

public class ProgressActivity extends AppCompatActivity {

    CountDownTimer countDownTimer;
    TextView progressTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setFinishOnTouchOutside(false);

        progressTextView = findViewById(R.id.progressTextView);

        TextView messageTextView = findViewById(R.id.message_text_view);
        messageTextView.setText(getIntent().getStringExtra("message"));

        // A missing length defaults to 0, and CountDownTimer then calls onFinish almost at once,
        // as it does for a negative length.
        countDownTimer = new CountDownTimer(getIntent().getLongExtra("length", 0), 1000) {

            public void onTick(long millisUntilFinished) {
                // The cast applies before the division, so for example 115000 ms is shown as 115.
                progressTextView.setText((int) millisUntilFinished / 1000 + "");
            }

            public void onFinish() {
                finish();
            }
        };
        countDownTimer.start();

        ImageView icon = findViewById(R.id.animationImageView);
        Glide.with(this).load(R.mipmap.printer_gif).into(icon);
    }

    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Cancelling here as well as in onDestroy stops ticks as soon as finish is called, whether
        // from onFinish or from elsewhere.
        countDownTimer.cancel();
        super.finish();
    }
}
