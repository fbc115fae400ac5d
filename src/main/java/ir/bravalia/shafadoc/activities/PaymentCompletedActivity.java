/*
 * Handles the return from a payment page through an intent whose data string is a URL, and reports
 * the outcome in a dialog that cannot be cancelled. A data string containing "unsuccessful" gives
 * an error dialog. One containing "successful" otherwise records the time, sets the reserved flag
 * in preferences and offers to show the receipt. That path depends on the last URL segment. If it
 * contains "shafadoc", the user goes to ReservedTimesActivity. Otherwise the segment is read as a
 * wait in minutes: a ProgressActivity countdown runs, and after the same delay
 * ReservedTimesWebViewActivity opens with the id from the second-to-last segment.
 */
package ir.bravalia.shafadoc.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ir.bravalia.shafadoc.R;

public class PaymentCompletedActivity extends AppCompatActivity {

    /**
     * This is set when success is detected, so the later wait can subtract the time already spent
     * on the dialog.
     */
    long reservedTimeMillis = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the window do not close it, so the user has to leave through a dialog
        // button.
        setFinishOnTouchOutside(false);
        // Only intents carrying both categories and a data string are handled; anything else
        // finishes at once.
        if (getIntent().getCategories() != null && getIntent().getDataString() != null) {
            Log.d("PaymentCompleted", getIntent().getDataString());
            // Because "unsuccessful" contains "successful" as a substring, this test passes for
            // both outcomes and the inner check tells them apart. A URL with neither word
            // finishes.
            if (getIntent().getDataString().contains("successful")) {
                if (getIntent().getDataString().contains("unsuccessful")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(R.layout.layout_dialog);
                    builder.setPositiveButton("ادامه", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.setCancelable(false);

                    // AlertDialog creates its buttons only in show(), so this has to come after
                    // it. getDimension returns pixels, hence COMPLEX_UNIT_PX.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                    ((TextView) dialog.findViewById(R.id.title)).setText("خطا!");
                    ((TextView) dialog.findViewById(R.id.text)).setText(getResources().getString(R.string.payment_not_successful));
                } else {
                    // Splitting on "/" makes the last element the final path segment and the one
                    // before it the reservation id. For example, a data string ending in /42/3
                    // gives id 42 and a 3-minute wait.
                    String[] urlParts = getIntent().getDataString().split("/");
                    for (int i = 0; i < urlParts.length; i++) {
                    }

                    // The reserved flag is written as soon as success is seen, before any button
                    // is pressed.
                    reservedTimeMillis = System.currentTimeMillis();
                    getSharedPreferences("preferences", MODE_PRIVATE).edit().putBoolean("reserved", true).apply();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(R.layout.layout_dialog);
                    builder.setPositiveButton("مشاهده قبض", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // When the last segment contains "shafadoc", no wait is applied and
                            // the reserved-times list opens directly.
                            if (urlParts[urlParts.length - 1].contains("shafadoc")) {
                                Intent intent = new Intent(getApplicationContext(), ReservedTimesActivity.class);
                                startActivity(intent);
                                finish();
                            } else {

                                float minutes;
                                try {
                                    // Any value Float.parseFloat accepts is taken as minutes; a
                                    // segment it rejects falls back to 1 minute.
                                    minutes = Float.parseFloat(urlParts[urlParts.length - 1]);
                                } catch (Exception e) {
                                    minutes = 1;
                                    e.printStackTrace();
                                }
                                long currentTime = System.currentTimeMillis();
                                // The countdown length is the wait minus the time elapsed since
                                // success. With 3 minutes and 20000 ms spent on the dialog, 180000
                                // - 20000 = 160000 ms, which shows as 160 seconds.
                                startActivity(new Intent(PaymentCompletedActivity.this, ProgressActivity.class).putExtra("message", "نوبت شما در حال آماده سازی است، لطفا چند لحظه صبر کنید.").putExtra("length", (long) (minutes * 60000) - (currentTime - reservedTimeMillis)));

                                // This runs after the same delay as the countdown. It returns
                                // RESULT_OK and opens the receipt web view for the id parsed from
                                // the second-to-last segment. That segment must be a decimal long,
                                // or Long.parseLong throws.
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        setResult(RESULT_OK);
                                        finish();

                                        Intent intent = new Intent(PaymentCompletedActivity.this, ReservedTimesWebViewActivity.class);
                                        intent.putExtra("id", Long.parseLong((urlParts[urlParts.length - 2])));
                                        intent.putExtra("url", "/fa/PrintV3/");
                                        startActivity(intent);
                                        finish();
                                    }
                                };

                                // The Handler is bound to the looper of the thread running this
                                // click, which is the UI thread, so the runnable runs there once
                                // the delay has passed.
                                Handler handler = new Handler();
                                handler.postDelayed(r, (long) (minutes * 60000 - (currentTime - reservedTimeMillis)));

                            }
                        }
                    });
                    builder.setNeutralButton("ادامه", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.setCancelable(false);

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                    ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
                    TextView textView = dialog.findViewById(R.id.text);
                    SpannableString ss = new SpannableString(getResources().getString(R.string.successful_reserve_message));
                    Drawable d = getResources().getDrawable(R.drawable.check_mark_green);
                    // The check-mark icon is sized to a square one text line high so it sits
                    // inline with the message.
                    int h = textView.getLineHeight();
                    d.setBounds(0, 0, h, h);
                    // The custom draw puts the icon's bottom on the line bottom, then lifts it by
                    // half the font descent. For example, bottom 60, icon height 40 and descent 8
                    // give transY = 60 - 40 - 4 = 16. save/restore keeps the translation from
                    // affecting later drawing.
                    ImageSpan span = new ImageSpan(d) {
                        @Override
                        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                            Drawable b = getDrawable();
                            canvas.save();
                            int transY = bottom - b.getBounds().bottom;
                            transY -= paint.getFontMetricsInt().descent / 2;
                            canvas.translate(x, transY);
                            b.draw(canvas);
                            canvas.restore();
                        }
                    };
                    // The span covers the first character of the message and the icon takes its
                    // place, so the string resource needs at least one character.
                    ss.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    textView.setText(ss);
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
