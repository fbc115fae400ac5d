/*
 * Shows a message from the "message" extra, a looping animation, and a countdown in whole seconds
 * that closes the activity when it runs out. The length in milliseconds comes from the "length"
 * extra; PaymentCompletedActivity fills both extras.
 */
package ir.bravalia.shafadoc;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ProgressActivity extends AppCompatActivity {

    CountDownTimer timer;
    TextView progressTextView;

    @Override
    public void finish() {
        // Stops the countdown first, so a closed screen gets no more ticks and onFinish does not
        // call finish a second time.
        timer.cancel();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setFinishOnTouchOutside(false);
        progressTextView = findViewById(R.id.progressTextView);
        TextView messageTextView = findViewById(R.id.message_text_view);
        messageTextView.setText(getIntent().getStringExtra("message"));
        // A missing "length" gives 0, so the countdown ends almost at once and the activity
        // closes. Ticks come once per second.
        timer = new CountDownTimer(getIntent().getLongExtra("length", 0), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The cast applies before the division, so 4500 ms left shows as 4.
                progressTextView.setText("" + (int) millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {
                finish();
            }
        };
        timer.start();

        c.b.a.c_2.u(this).s(R.mipmap.printer_gif).u0((ImageView) findViewById(R.id.animationImageView));
    }

    @Override
    protected void onDestroy() {
        // Also cancels here, for when the activity is destroyed without going through finish().
        timer.cancel();
        super.onDestroy();
    }
}
