/*
 * Shows the outcome of a payment that returns to the app through an intent data URI, and logs the
 * purchase result with Answers. A failure URI gets an error dialog whose only button closes the
 * activity. A success URI stores a "reserved" flag in the "preferences" file and shows a dialog
 * with two choices. One choice opens ReservedTimesActivity, either at once or after a
 * ProgressActivity countdown whose length comes from the URI's last path segment. The other choice
 * just closes the activity.
 */
package ir.bravalia.shafadoc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;

public class PaymentCompletedActivity extends AppCompatActivity {

    /**
     * Set when the success dialog is built. The countdown subtracts the time passed since then, so
     * the whole wait is measured from when the dialog appeared.
     */
    long startTimeMillis=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        // Both an intent category and a data URI are required. A launch without either one, or
        // with a URI lacking "successful", finishes at once and shows nothing.
        if (getIntent().getCategories() != null && getIntent().getDataString() != null) {
            Log.d("PaymentCompleted",getIntent().getDataString());
            if (getIntent().getDataString().contains("successful")) {
                // "unsuccessful" itself contains "successful", so the outer test passes for both
                // outcomes and this inner test is what tells failure from success; testing in the
                // other order would send failures down the success path.
                if (getIntent().getDataString().contains("unsuccessful")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(R.layout.layout_dialog);
                    builder.setPositiveButton("ادامه", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    // getButton returns the buttons only after show() has created them, so the
                    // text-size calls must come after it. Unit 0 means pixels, which matches the
                    // pixel value that getDimension returns.
                    dialog.show();
                    dialog.setCancelable(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(0, getResources().getDimension(R.dimen.dialog_button_text_size));

                    ((TextView) dialog.findViewById(R.id.title)).setText("خطا!");
                    ((TextView) dialog.findViewById(R.id.text)).setText(getResources().getString(R.string.payment_not_successful));

                    Answers.getInstance().logPurchase(new PurchaseEvent().putSuccess(false));

                } else {
                    // Splits the whole URI string on '/'. The click handler reads only the last
                    // piece, so a URI ending in '/' leaves that piece as the segment before the
                    // slash.
                    final String[] parts = getIntent().getDataString().split("/");
                    startTimeMillis = System.currentTimeMillis();
                    // Writes the "reserved" flag before any button is pressed, so the flag is set
                    // even if the user only closes the dialog.
                    getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("reserved", true).apply();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(R.layout.layout_dialog);
                    builder.setPositiveButton("مشاهده لیست رزرو", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A last segment containing "shafadoc" means there is no waiting time,
                            // so the reserved list opens at once and this activity ends.
                            if (parts[parts.length - 1].contains("shafadoc")) {
                                Intent intent = new Intent(getApplicationContext(), ReservedTimesActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // the last path segment holds the preparation time in minutes
                                float duration = 1;
                                try {
                                    // Keeps the default of 1 minute if the segment is not a
                                    // number.
                                    duration = Float.parseFloat(parts[parts.length - 1]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                long now = System.currentTimeMillis();
                                // The remaining wait is the duration in milliseconds minus the
                                // time since the dialog appeared. For example, a duration of 2
                                // with a click after 30 s gives 120000 − 30000 = 90000 ms.
                                startActivity(new Intent(PaymentCompletedActivity.this, ProgressActivity.class).putExtra("message", "نوبت شما در حال آماده سازی است، لطفا چند لحظه صبر کنید.").putExtra("length", (long) (duration * 60000) - (now - startTimeMillis)));
                                Runnable checkTime = new Runnable() {
                                    @Override
                                    public void run() {
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                        startActivity(new Intent(PaymentCompletedActivity.this, ReservedTimesActivity.class));
                                    }
                                };
                                // Uses the same remaining time as the ProgressActivity countdown,
                                // so both finish together. RESULT_OK is then set for whoever
                                // started this activity, and ReservedTimesActivity opens.
                                new Handler().postDelayed(checkTime, (long) (duration * 60000 - (now - startTimeMillis)));
                            }
                        }
                    });
                    // The neutral button closes the activity without opening the reserved list.
                    builder.setNeutralButton("ادامه", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.setCancelable(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(0, getResources().getDimension(R.dimen.dialog_button_text_size));
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(0, getResources().getDimension(R.dimen.dialog_button_text_size));


                    ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
                    TextView text = ((TextView) dialog.findViewById(R.id.text));
                    SpannableString message = new SpannableString(getResources().getString(R.string.successful_reserve_message));


                    Drawable image = getResources().getDrawable(R.drawable.check_mark_green);
                    int fontSize = text.getLineHeight();
                    // Sizes the check mark as a square one text line high, so it lines up with the
                    // message text.
                    image.setBounds(0, 0, fontSize, fontSize);
                    ImageSpan span = new ImageSpan(image) {
                        @Override
                        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
                            Drawable drawable = getDrawable();
                            canvas.save();
                            // Places the icon's bottom at the line bottom and then raises it by
                            // half the font descent. For example, bottom 60, a 40 px icon and
                            // descent 10 give 20 − 5 = 15.
                            int transY = bottom - drawable.getBounds().bottom;
                            transY -= paint.getFontMetricsInt().descent / 2;
                            canvas.translate(x, transY);
                            drawable.draw(canvas);
                            canvas.restore();
                        }
                    };
                    // Puts the icon over the first character of the message, which means that
                    // string must be at least one character long.
                    message.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    text.setText(message);

                    Answers.getInstance().logCustom(new CustomEvent("Reservation"));
                    Answers.getInstance().logPurchase(new PurchaseEvent().putSuccess(true));

                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
