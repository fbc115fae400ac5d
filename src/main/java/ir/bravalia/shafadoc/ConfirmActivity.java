/*
 * Confirms a registration by taking a six-digit code, typed in or filled from an SMS obtained
 * through the SMS User Consent flow, and sending it with the national code to
 * ApiClient.confirmRegistration. onCreate starts a consent request, registers SmsReceiver for the
 * SMS_RETRIEVED broadcast and starts the resend countdown. launchSmsConsent opens the consent
 * screen, and its result comes back in onActivityResult under request code 1000. Resending calls
 * ApiClient.register again with the form fields kept in the "register" SharedPreferences, which a
 * successful confirmation clears. The timer and receiver are released on back, exit and destroy.
 */
package ir.bravalia.shafadoc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.material.textfield.TextInputLayout;

import ir.bravalia.shafadoc.Utils.AppUtils;

public class ConfirmActivity extends BaseActivity implements SmsReceiver.SmsConsentListener {

    SmsRetrieverClient smsClient;
    SmsReceiver smsReceiver;
    /**
     * Multiplier for the resend wait (attempt n waits n × 2 minutes); starts at 1 in onCreate and
     * grows after each successful resend.
     */
    int sendAttempt;
    /**
     * Tracks whether smsReceiver is currently registered, so the three release paths can each call
     * unregisterSmsReceiver without unregistering twice.
     */
    boolean receiverRegistered;
    CountDownTimer countDownTimer;
    Button confirmButton;
    TextInputLayout codeInputLayout;
    TextView codeEditText;

    /**
     * The code sent to the server; set only after the length check in the confirm click handler
     * passes.
     */
    String code;
    String nationalCode;
    String phoneNumber;

    /**
     * unregisterReceiver throws for a receiver that is not registered, so the flag check makes
     * repeated calls from onBackPressed, the exit button and onDestroy harmless.
     */
    private void unregisterSmsReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(smsReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void launchSmsConsent(Intent intent) {
        // The request code 1000 must match the check in onActivityResult, or the consent result
        // would be ignored.
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1000) {
            if ((resultCode == RESULT_OK) && intent != null) {
                String message = intent.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                if (message == null) return;

                // Only messages containing one of two spellings of the word, which differ in the
                // letter kaf, are used; other SMS content is dropped.
                if (message.contains("شفاداک") || message.contains("شفاداك")) {
                    // Strips everything except digits and dots, so "code: 123456" becomes
                    // "123456"; any other digits in the message would be joined onto the code.
                    codeEditText.setText(message.replaceAll("[^\\d.]", ""));
                }

            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The button is disabled until a callback re-enables it, which blocks duplicate submissions.
     * Both callbacks restore the content and hide the progress bar that the click handler showed.
     * Only the exact string "true" counts as accepted, and any other result is treated as a wrong
     * code.
     */
    public void submitCode() {
        confirmButton.setEnabled(false);
        ApiClient.confirmRegistration(new ResponseCallback<String>() {
            @Override
            public void onFailure(String error) {
                findViewById(R.id.content).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                AppUtils.showMessage(ConfirmActivity.this, "عدم برقراری ارتباط اینترنتی");
                confirmButton.setEnabled(true);
            }

            @Override
            public void onSuccess(String result) {
                findViewById(R.id.content).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                if (result.equals("true")) {
                    // Clears the saved registration form once confirmed, so the resend handler's
                    // stored fields are gone afterward.
                    getSharedPreferences("register", Context.MODE_PRIVATE).edit().clear().apply();
                    showSuccessDialog();
                    Answers.getInstance().logSignUp(new SignUpEvent()
                            .putMethod("User/Pass")
                            .putSuccess(true));
                } else {
                    Animation shake = AnimationUtils.loadAnimation(ConfirmActivity.this, R.anim.shake);
                    codeInputLayout.startAnimation(shake);
                    // Shows the layout's second child again, which the text watcher hides on each
                    // edit.
                    if (codeInputLayout.getChildCount() == 2) {
                        codeInputLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    }
                    codeInputLayout.setError("کد تایید اشتباه است!");
                    confirmButton.setEnabled(true);
                }
            }
        }, "ConfirmActivity", nationalCode, "" + code);
    }

    public void startResendCountdown() {
        findViewById(R.id.btn_sendsms).setEnabled(false);
        findViewById(R.id.count).setVisibility(View.VISIBLE);
        // Duration is sendAttempt × 120000 ms: 2 minutes on entry, 4 after one successful resend.
        countDownTimer = new CountDownTimer(sendAttempt * 60 * 2 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                // The remainder after whole minutes is padded to two digits by hand. For example,
                // 125 seconds gives minutes 2 and remainder 5, shown as "2:05", while 130 gives
                // "2:10". Only the minutes pass through formatNumber.
                if (seconds - seconds / 60 * 60 >= 10)
                    ((TextView) findViewById(R.id.count)).setText("برای ارسال مجدد کد تایید " + AppUtils.formatNumber((int) seconds / 60) + ":" + (seconds - seconds / 60 * 60) + " صبر کنید.");
                else
                    ((TextView) findViewById(R.id.count)).setText("برای ارسال مجدد کد تایید " + AppUtils.formatNumber((int) seconds / 60) + ":0" + (seconds - seconds / 60 * 60) + " صبر کنید.");
            }

            @Override
            public void onFinish() {
                findViewById(R.id.btn_sendsms).setEnabled(true);
                findViewById(R.id.count).setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. "ورود" opens LoginActivity
     * with the national code as username and the phone number as pass. "انصراف" shows a reminder
     * dialog whose only button finishes this activity.
     */
    public void showSuccessDialog() {

        AlertDialog.Builder build = new AlertDialog.Builder(this);

        build.setView(R.layout.layout_dialog);

        build.setPositiveButton("ورود", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent i = new Intent(ConfirmActivity.this, LoginActivity.class);
                i.putExtra("username", nationalCode);
                i.putExtra("pass", phoneNumber);
                startActivity(i);
                finish();
            }
        });

        build.setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // This local builder shadows the outer one; it is a separate dialog built after
                // the first is dismissed.
                AlertDialog.Builder build = new AlertDialog.Builder(ConfirmActivity.this);
                build.setView(R.layout.layout_dialog);
                build.setPositiveButton("ادامه", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                AlertDialog reminderDialog = build.create();
                reminderDialog.show();
                // getButton returns a button only after show(), so the text size is set after
                // showing.
                reminderDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                ((TextView) reminderDialog.findViewById(R.id.title)).setText("توجه!");
                ((TextView) reminderDialog.findViewById(R.id.text)).setText(Html.fromHtml("نام کاربری و رمزعبور خود را برای استفاده‌های بعدی به خاطر داشته باشید."));
            }

        });

        build.setCancelable(false);

        AlertDialog dialog = build.create();
        dialog.show();
        // The title and text views come from layout_dialog and can be looked up only once the
        // dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
        ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
        ((TextView) dialog.findViewById(R.id.text)).setText(Html.fromHtml("ثبت نام شما با موفقیت کامل گردید.<br>اکنون می‌توانید وارد سامانه شده و از پزشک مورد نظر خود نوبت بگیرید.<br><b>نام کاربری:<b/> " + nationalCode + "<br><b>رمز عبور:</b> " + phoneNumber));

    }

    @Override
    public void onBackPressed() {
        // Stops the countdown so its callbacks no longer touch this activity's views.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        unregisterSmsReceiver();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialised before super.onCreate so the fields are set before anything in the base
        // class runs.
        sendAttempt = 1;
        receiverRegistered = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);
        smsClient = SmsRetriever.getClient(this);
        // Passing null as the sender accepts a consent prompt for an SMS from any number.
        smsClient.startSmsUserConsent(null);
        smsReceiver = new SmsReceiver();
        registerReceiver(smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"));
        receiverRegistered = true;
        // The listener is how the receiver reaches launchSmsConsent on this activity.
        smsReceiver.setListener(this);
        setFinishOnTouchOutside(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        confirmButton = findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a minimum length of 6 is enforced; a longer entry is submitted as-is.
                if (codeEditText.getText().toString().length() < 6) {
                    codeInputLayout.setErrorEnabled(true);
                    codeInputLayout.setError("کد تایید باید 6رقمی باشد.");
                } else {
                    code = codeEditText.getText().toString();
                    submitCode();
                    // The form is swapped for the progress bar until one of submitCode's callbacks
                    // swaps it back.
                    findViewById(R.id.content).setVisibility(View.GONE);
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                }
            }
        });
        codeInputLayout = findViewById(R.id.confirm_edittxt);
        codeEditText = codeInputLayout.getEditText();
        Intent intent = getIntent();
        nationalCode = intent.getStringExtra("codemelli");
        phoneNumber = intent.getStringExtra("phonenumber");
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                unregisterSmsReceiver();
                finish();
            }
        });
        // The first resend wait starts as soon as the screen opens.
        startResendCountdown();
        findViewById(R.id.btn_sendsms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startResendCountdown();
                findViewById(R.id.btn_sendsms).setEnabled(false);
                findViewById(R.id.count).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.count)).setText("برای ارسال مجدد کد تایید " + AppUtils.formatNumber(sendAttempt) + " ثانیه صبر کنید.");
                // Registration data saved by the earlier form; missing keys fall back to empty
                // strings, 0, -1 or false.
                SharedPreferences sharedPref = getSharedPreferences("register", Context.MODE_PRIVATE);
                ApiClient.register(new ResponseCallback<String>() {
                    @Override
                    public void onFailure(String error) {
                        // On failure the wait is cancelled and the button re-enabled, so the user
                        // can retry at once; sendAttempt is left unchanged.
                        countDownTimer.cancel();
                        findViewById(R.id.btn_sendsms).setEnabled(true);
                        findViewById(R.id.count).setVisibility(View.GONE);
                        AppUtils.showMessage(ConfirmActivity.this, "عدم برقراری ارتباط اینترنتی");
                    }

                    @Override
                    public void onSuccess(String result) {
                        // Starts a new consent request for the fresh SMS, and the larger
                        // sendAttempt lengthens the next wait.
                        smsClient.startSmsUserConsent(null);
                        sendAttempt++;
                    }
                }, "ConfirmActivity", sharedPref.getString("fname", ""), sharedPref.getString("lname", ""),
                        sharedPref.getString("father", ""), sharedPref.getInt("sex", 0), sharedPref.getString("codemelli", ""),
                        AppUtils.convertDate(sharedPref.getString("year", "") + "/" + sharedPref.getString("month", "") + "/" + sharedPref.getString("day", "")), sharedPref.getString("mobile", ""),
                        sharedPref.getString("insur", ""), "" + sharedPref.getInt("insurance", 0), sharedPref.getInt("insuranceBox", -1), sharedPref.getBoolean("isForeigner", false));
            }
        });
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error text and hides the second child shown by a rejected
                // code.
                if (codeInputLayout.getChildCount() == 2) {
                    codeInputLayout.getChildAt(1).setVisibility(View.GONE);
                }
                codeInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Same release steps as onBackPressed, for when the activity is destroyed without going
        // back.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        unregisterSmsReceiver();
        super.onDestroy();
    }

    @Override
    String getScreenName() {
        return "ConfirmActivity";
    }
}
