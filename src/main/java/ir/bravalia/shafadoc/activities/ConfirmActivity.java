/*
 * Runs the sign-up code check. onCreate starts SMS User Consent listening, registers the receiver
 * and starts the first resend countdown. The confirm button passes the typed code to confirm(),
 * and a "true" reply leads to showmessage() and on to LoginActivity. An SMS that reaches
 * onSmsReceived is shown to the user for consent, and onActivityResult copies its digits into the
 * code field. Resend rebuilds the registration request from the "register" preferences, and the
 * registered flag lets the back, exit and destroy paths each release the receiver without a second
 * unregister.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.material.textfield.TextInputLayout;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.broadcastReceivers.SMSBroadcastReceiver;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

/**
 * Implements the receiver's listener so the consent intent from an incoming SMS comes back to this
 * activity through onSmsReceived.
 */
public class ConfirmActivity extends BaseActivity implements SMSBroadcastReceiver.OnSmsReceivedListener {

    /**
     * @Tag
     */
    private static final String TAG = "ConfirmActivity";

    /**
     * @View
     */
    TextInputLayout textInputLayout;
    Button confirm_btn;
    TextView textView;

    /**
     * @Params
     */
    String codemelli;
    String phonenumber;
    CountDownTimer countDownTimer;
    /**
     * Multiplier for the 120-second resend wait. It is raised only after a resend succeeds, so the
     * first two waits are 120 s and the third is 240 s.
     */
    int time = 1;
    /**
     * Created with the activity so the same instance can be registered in onCreate and later
     * passed to unregisterReceiver.
     */
    SMSBroadcastReceiver smsBroadcastReceiver = new SMSBroadcastReceiver();
    SmsRetrieverClient smsRetriever;
    /**
     * True only while the receiver is registered. unregister() checks it because unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    boolean registered = false;
    /**
     * Filled from the field on a valid click, then sent by confirm().
     */
    String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        // Stops the timer and releases the receiver before leaving. The callback disables itself
        // around onBackPressed() so the dispatcher runs the default back handling instead of
        // calling this callback again.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (countDownTimer != null)
                    countDownTimer.cancel();
                unregister();
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });

        /**
         * Start listening for an incoming one-time SMS, read with the user's consent.
         */
        smsRetriever = SmsRetriever.getClient(this);
        // A null sender means an SMS from any sender can trigger the consent prompt.
        smsRetriever.startSmsUserConsent(null);

        /**
         * Register the receiver for retrieved SMS messages.
         */
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // From Android 13 a runtime-registered receiver must state whether it is exported.
        // SEND_PERMISSION limits which senders can deliver this broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(smsBroadcastReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
        }
        // Set right after registering so each later cleanup path knows there is something to
        // release.
        registered = true;

        /**
         * Get notified by the receiver when an SMS message has been received
         */
        smsBroadcastReceiver.setOnSmsReceivedListener(this);

        /**
         * Full width, wrapped height
         */
        setFinishOnTouchOutside(false);
        this.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);

        /**
         * @Elements
         */
        confirm_btn = (Button) findViewById(R.id.confirm_btn);
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the length is checked, so any text of six or more characters is sent.
                // textView is assigned further down, but clicks can only happen after onCreate has
                // finished.
                if (textView.getText().toString().length() < 6) {
                    textInputLayout.setErrorEnabled(true);
                    textInputLayout.setError("کد تایید باید 6رقمی باشد.");
                } else {
                    code = textView.getText().toString();
                    confirm();
                    // The content is hidden while the request runs, and both confirm() callbacks
                    // make it visible again.
                    findViewById(R.id.content).setVisibility(View.GONE);
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                }
            }
        });
        textInputLayout = (TextInputLayout) findViewById(R.id.confirm_edittxt);
        textView = textInputLayout.getEditText();

        Intent intent = getIntent();
        codemelli = intent.getStringExtra("codemelli");
        phonenumber = intent.getStringExtra("phonenumber");

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (countDownTimer != null)
                    countDownTimer.cancel();
                unregister();
                finish();
            }
        });

        // The resend button starts disabled for time × 120 seconds as soon as the screen opens.
        countdown();
        findViewById(R.id.btn_sendsms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown starts before the request so the button stays disabled while
                // waiting. The error callback cancels it and enables the button again.
                countdown();
                findViewById(R.id.btn_sendsms).setEnabled(false);
                findViewById(R.id.count).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.count)).setText("برای ارسال مجدد کد تایید " + Utils.convertNumberToPersian(time) + " ثانیه صبر کنید.");
                // Missing preference keys fall back to "", 0, -1 or false. The date is joined as
                // year/month/day before Utils.convertNumberToEnglish, and the insurance int is
                // sent as a string.
                SharedPreferences sharedPreferences = getSharedPreferences("register", MODE_PRIVATE);
                Trans.register(new AsyncResponse<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Listening restarts for the new SMS, and time++ lengthens the next
                        // countdown.
                        smsRetriever.startSmsUserConsent(null);
                        time++;
                    }

                    @Override
                    public void onErrorResponse(String message) {
                        // countDownTimer cannot be null here because countdown() ran just before
                        // the request.
                        countDownTimer.cancel();
                        findViewById(R.id.btn_sendsms).setEnabled(true);
                        findViewById(R.id.count).setVisibility(View.GONE);
                        Utils.customToast(ConfirmActivity.this, "عدم برقراری ارتباط اینترنتی");
                    }
                }, TAG,
                        sharedPreferences.getString("fname", ""),
                        sharedPreferences.getString("lname", ""),
                        sharedPreferences.getString("father", ""),
                        sharedPreferences.getInt("sex", 0),
                        sharedPreferences.getString("codemelli", ""),
                        Utils.convertNumberToEnglish(sharedPreferences.getString("year", "")
                                + "/" + sharedPreferences.getString("month", "")
                                + "/" + sharedPreferences.getString("day", "")), sharedPreferences.getString("mobile", ""),
                        sharedPreferences.getString("insur", ""), (sharedPreferences.getInt("insurance", 0)) + "",
                        sharedPreferences.getInt("insuranceBox", -1),
                        sharedPreferences.getBoolean("isForeigner", false));
            }
        });

        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit clears the error. When the layout has exactly two children, the
                // second one is hidden, mirroring the failure branch in confirm().
                if (textInputLayout.getChildCount() == 2)
                    textInputLayout.getChildAt(1).setVisibility(View.GONE);
                textInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The same cleanup as the back and exit paths. The registered flag turns a repeated
        // unregister into a no-op.
        if (countDownTimer != null)
            countDownTimer.cancel();
        unregister();
        super.onDestroy();
    }

    @Override
    String getTAG() {
        return TAG;
    }

    private void unregister() {
        if (registered) {
            unregisterReceiver(smsBroadcastReceiver);
            registered = false;
        }
    }

    /**
     * Disables resend, shows the count view and replaces countDownTimer with a new timer. Callers
     * cancel the timer through that field.
     */
    public void countdown() {
        findViewById(R.id.btn_sendsms).setEnabled(false);
        findViewById(R.id.count).setVisibility(View.VISIBLE);
        // The duration is time × 120 000 ms with a tick every second. For example, time = 1 gives
        // 120 000 ms.
        countDownTimer = new CountDownTimer(time * 120 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into minutes and seconds. For example, 95 000 ms gives
                // 95 s, minutes 1 and seconds 35, shown as "1:35". 65 000 ms gives seconds 5,
                // which takes the else branch and is padded to "1:05".
                long seconds = millisUntilFinished / 1000;
                long minutes = seconds / 60;
                seconds = (seconds - minutes * 60);
                if (seconds >= 10) {
                    ((TextView) findViewById(R.id.count)).setText("برای ارسال مجدد کد تایید " + Utils.convertNumberToPersian((int) minutes) + ":" + seconds + " صبر کنید.");
                } else {
                    ((TextView) findViewById(R.id.count)).setText("برای ارسال مجدد کد تایید " + Utils.convertNumberToPersian((int) minutes) + ":0" + seconds + " صبر کنید.");
                }
            }

            @Override
            public void onFinish() {
                // Once the wait ends, resend is available again and the count text is hidden.
                findViewById(R.id.btn_sendsms).setEnabled(true);
                findViewById(R.id.count).setVisibility(View.GONE);
            }
        };
        countDownTimer.start();
    }

    /**
     * Shows a dialog that cannot be cancelled, listing codemelli as the username and phonenumber
     * as the password. The positive button opens LoginActivity with these as extras and finishes.
     * The negative button opens a second reminder dialog whose single button finishes the
     * activity.
     */
    public void showmessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.layout_dialog);
        builder.setPositiveButton("ورود", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(ConfirmActivity.this, LoginActivity.class);
                intent.putExtra("username", codemelli);
                intent.putExtra("pass", phonenumber);
                startActivity(intent);
                finish();
            }
        });

        builder.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfirmActivity.this);
                builder.setView(R.layout.layout_dialog);
                builder.setPositiveButton("ادامه", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // getButton returns null until the dialog is shown, so the button text size is set
                // after show().
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                ((TextView) alertDialog.findViewById(R.id.title)).setText("توجه!");
                ((TextView) alertDialog.findViewById(R.id.text)).setText(Html.fromHtml("نام کاربری و رمزعبور خود را برای استفاده‌های بعدی به خاطر داشته باشید."));
            }
        });

        // Cancelling is turned off so the dialog can only be closed with one of its two buttons.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Set after show() for the same reason as the reminder dialog, because the button does not
        // exist before that.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
        ((TextView) alertDialog.findViewById(R.id.title)).setText("توجه!");
        ((TextView) alertDialog.findViewById(R.id.text)).setText(Html.fromHtml("ثبت نام شما با موفقیت کامل گردید.<br>اکنون می‌توانید وارد سامانه شده و از پزشک مورد نظر خود نوبت بگیرید.<br><b>نام کاربری:<b/> " + codemelli + "<br><b>رمز عبور:</b> " + phonenumber));
    }

    /**
     * Disables confirm while the request is in flight. Every reply restores the content view, and
     * only the wrong-code and network-error paths enable the button again.
     */
    public void confirm() {
        confirm_btn.setEnabled(false);
        Trans.confirmRegCode(new AsyncResponse<String>() {
            @Override
            public void onResponse(String responre) {
                findViewById(R.id.content).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                // Only the exact body "true" counts as success, and any other body is treated as a
                // wrong code. Clearing "register" on success means a later resend would send only
                // default values.
                if (responre.equals("true")) {
                    getSharedPreferences("register", MODE_PRIVATE).edit().clear().apply();
                    showmessage();
                } else {
                    // Shakes the field, shows the second child when there are two, and sets the
                    // error text so the user can retry.
                    Animation animation = AnimationUtils.loadAnimation(ConfirmActivity.this, R.anim.shake);
                    textInputLayout.startAnimation(animation);
                    if (textInputLayout.getChildCount() == 2)
                        textInputLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    textInputLayout.setError("کد تایید اشتباه است!");
                    confirm_btn.setEnabled(true);
                }
            }

            @Override
            public void onErrorResponse(String message) {
                findViewById(R.id.content).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Utils.customToast(ConfirmActivity.this, "عدم برقراری ارتباط اینترنتی");
                confirm_btn.setEnabled(true);
            }
        }, TAG, codemelli, "" + code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 matches the request code used in onSmsReceived. Results for other request codes are
        // not passed to super.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null) {
                // Get SMS message content
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                if (message == null) return;
                // Only a message containing either of the two spellings is used. Every character
                // except digits and dots is removed, so "X: 123456" becomes "123456".
                if (message.contains("شفاداک") || message.contains("شفاداك"))// Filter the meaningful sms
                    textView.setText(message.replaceAll("[^\\d.]", ""));
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSmsReceived(Intent intent) {
        // The intent from the receiver opens the system consent prompt, and its result comes back
        // to onActivityResult with request code 1000.
        startActivityForResult(intent, 1000);
    }
}
