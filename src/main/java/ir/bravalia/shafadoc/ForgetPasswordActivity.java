/*
 * Resets a forgotten password in two server steps, then passes the new credentials to
 * LoginActivity. The forget button calls ApiClient.getPhoneNumber for the entered national code
 * and shows the number in a confirmation dialog. Confirming runs requestPasswordReset, which
 * starts a resend countdown and calls ApiClient.resetPassword. The new password comes from the
 * user typing it and pressing login, or from an SMS that SmsReceiver passes to startSmsConsent,
 * whose result onActivityResult parses. The timer, the receiver registration and pending requests
 * are released in onBackPressed and onDestroy.
 */
package ir.bravalia.shafadoc;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONException;

import ir.bravalia.shafadoc.Utils.AppUtils;

public class ForgetPasswordActivity extends BaseActivity implements SmsReceiver.SmsConsentListener {

    /**
     * Multiplier for the countdown length; starts at 1 and grows after each successful reset
     * response.
     */
    int sendAttempts = 1;
    CountDownTimer countDownTimer;
    c.d.a.a.a.a.d.b_2 smsClient;
    /**
     * Guards unregisterReceiver, so the receiver is unregistered only once even when both
     * onBackPressed and onDestroy run.
     */
    boolean smsReceiverRegistered = false;
    SmsReceiver smsReceiver = new SmsReceiver();
    TextView nationalCodeInput;
    TextView newPasswordInput;
    Button forgetButton;

    /**
     * Locks the national code field and the forget button while the request runs. On success the
     * field is unlocked, but the button waits for the countdown to finish. On a network error both
     * are unlocked at once. Only a reply of exactly "true" reveals the new password field.
     */
    private void requestPasswordReset() {
        this.startCountdown();
        this.nationalCodeInput.setEnabled(false);
        this.forgetButton.setEnabled(false);

        ApiClient.resetPassword(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // Counted before the reply is checked, so a "false" reply also lengthens the next
                // wait.
                sendAttempts++;
                nationalCodeInput.setEnabled(true);
                if (response.equals("true")) {
                    findViewById(R.id.new_password_layout).setVisibility(View.VISIBLE);

                    smsClient.m(null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
                    builder.m(R.layout.layout_dialog);
                    builder.j("ادامه", null);
                    AlertDialog dialog = builder.a();
                    dialog.show();

                    ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
                    ((TextView) dialog.findViewById(R.id.text))
                            .setText(getResources().getString(R.string.forgetpassword_successful_message));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
                    builder.m(R.layout.layout_dialog);
                    builder.j("ادامه", null);
                    AlertDialog dialog = builder.a();
                    dialog.show();

                    ((TextView) dialog.findViewById(R.id.title)).setText("خطا!");
                    ((TextView) dialog.findViewById(R.id.text))
                            .setText(getResources().getString(R.string.forgetpassword_unsuccessful_message));
                }
            }

            @Override
            public void onError(String error) {
                forgetButton.setEnabled(true);
                nationalCodeInput.setEnabled(true);
                AppUtils.showMessage(ForgetPasswordActivity.this, "عدم برقراری ارتباط اینترنتی");
            }

        }, "ForgetPasswordActivity", this.nationalCodeInput.getText().toString());

    }

    private void unregisterSmsReceiver() {
        if (smsReceiverRegistered) {
            unregisterReceiver(smsReceiver);
            smsReceiverRegistered = false;
        }
    }

    /**
     * Any running timer is cancelled first, so only one countdown updates the count view.
     */
    public void startCountdown() {
        findViewById(R.id.count).setVisibility(View.VISIBLE);
        // The waiting time grows by three minutes with every attempt.
        if (countDownTimer != null)
            countDownTimer.cancel();
        // The length is 180000 ms times sendAttempts, ticking every second: 3 minutes for the
        // first request, 6 for the second.
        countDownTimer = new CountDownTimer(3 * (60 * 1000) * this.sendAttempts, 1000) {

            @Override
            public void onFinish() {
                // Allows resending once the whole wait has passed.
                forgetButton.setEnabled(true);
                findViewById(R.id.count).setVisibility(View.GONE);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into minutes and seconds. At 125000 ms, seconds is
                // 125, minutes 2 and rest 5, and the zero-padded branch prints 2:05. Minutes go
                // through AppUtils.formatNumber; seconds are appended as they are.
                long seconds = millisUntilFinished / 1000;
                long rest = seconds - (seconds / 60) * 60;
                if (rest >= 10)
                    ((TextView) ForgetPasswordActivity.this.findViewById(R.id.count))
                            .setText("برای ارسال مجدد کد تایید "
                                    + AppUtils.formatNumber((int) seconds / 60) + ":" + rest + " صبر کنید.");
                else
                    ((TextView) ForgetPasswordActivity.this.findViewById(R.id.count))
                            .setText("برای ارسال مجدد کد تایید "
                                    + AppUtils.formatNumber((int) seconds / 60) + ":0" + rest + " صبر کنید.");
            }
        };
        countDownTimer.start();
    }

    @Override
    public void startSmsConsent(Intent consent) {
        // Request code 1000 is the one onActivityResult matches.
        startActivityForResult(consent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null) {
                // The message text comes from the SMS User Consent result extra; handling stops if
                // it is missing.
                String telegramCode = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                if (telegramCode == null)
                    return;
                // Accepts two spellings of each of two fixed phrases, so a message matches
                // whichever letter form it uses; other messages are ignored.
                if ((telegramCode.contains("شفاداک") || telegramCode.contains("شفاداك")) &&
                        (telegramCode.contains("رمز عبور جدید") || telegramCode.contains("رمز عبور جديد"))) {
                    // The new password is read from the digits of the fourth line.
                    String[] blocks = telegramCode.split("\n");
                    // Messages with fewer than four lines are ignored. \d matches only ASCII
                    // digits here, and the dots are then removed as well, so a line "pass: 12.34"
                    // yields "1234".
                    if (blocks.length >= 4) {
                        newPasswordInput.setText(blocks[3].replaceAll("[^\\d.]", "").replace(".", ""));
                        Intent intent = new Intent(ForgetPasswordActivity.this, LoginActivity.class);
                        // The password is read back from the field so it goes through
                        // normalizeInput just like a typed one.
                        intent.putExtra("pass", AppUtils.normalizeInput(this.newPasswordInput.getText().toString()));
                        intent.putExtra("username", AppUtils.normalizeInput(this.nationalCodeInput.getText().toString()));
                        startActivity(intent);
                        finish();
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the timer, the receiver and this activity's requests before leaving, so they no
        // longer update this screen.
        if (countDownTimer != null)
            countDownTimer.cancel();
        unregisterSmsReceiver();
        AppController.getInstance().cancelRequests(this);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        smsClient = c.d.a.a.a.a.d.a_2.a(this);

        // Paired with unregisterSmsReceiver; smsReceiverRegistered records that registration
        // happened.
        registerReceiver(smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"));
        smsReceiverRegistered = true;
        smsReceiver.setListener(this);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextInputLayout nationalCodeLayout = findViewById(R.id.edittxt_codemelli);

        this.nationalCodeInput = nationalCodeLayout.getEditText();

        newPasswordInput = ((TextInputLayout) findViewById(R.id.edittxt_new_password)).getEditText();

        nationalCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard acts like the forget button. forgetButton is
                // assigned further down, which works because this only runs on user input.
                // Returning false lets the default editor action run too.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    forgetButton.callOnClick();
                }
                return false;
            }
        });

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password field blocks navigation; otherwise both fields are normalized
                // and passed to LoginActivity as "pass" and "username".
                if (newPasswordInput.getText().toString().isEmpty())
                    AppUtils.showMessage(ForgetPasswordActivity.this, "رمز عبور نمیتواند خالی باشد");
                else {
                    Intent intent = new Intent(ForgetPasswordActivity.this, LoginActivity.class);
                    intent.putExtra("pass", AppUtils.normalizeInput(newPasswordInput.getText().toString()));
                    intent.putExtra("username", AppUtils.normalizeInput(nationalCodeInput.getText().toString()));
                    startActivity(intent);
                    finish();
                }
            }
        });

        this.forgetButton = findViewById(R.id.forgetpasswordbtn);
        this.forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiClient.getPhoneNumber(new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        Log.d("getPhoneNumber", response);
                        try {
                            // The phone number parts arrive in reverse order.
                            JSONArray arr = new JSONArray(response);
                            String phone = "";
                            // Joins the parts from last to first: ["56", "34", "12"] becomes
                            // "123456".
                            for (int i = arr.length() - 1; i >= 0; i--)
                                phone += arr.getString(i);

                            AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
                            builder.m(R.layout.layout_dialog);
                            builder.j("تایید", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The reset is only requested after the user confirms the
                                    // shown number.
                                    requestPasswordReset();
                                }
                            });
                            builder.g("انصراف", null);
                            AlertDialog dialog = builder.a();
                            dialog.show();

                            ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
                            ((TextView) dialog.findViewById(R.id.text)).setText("شماره موبایل ثبت شده\u200cی شما در سامانه " + phone
                                    + " است. در صورت تایید، رمز عبور جدید به این شماره پیامک خواهد شد.");
                        } catch (JSONException e) {
                            // A reply that is not a JSON array is treated as an unknown national
                            // code: the layout's second child is shown if present, and the field
                            // gets an error.
                            if (nationalCodeLayout.getChildCount() == 2)
                                nationalCodeLayout.getChildAt(1).setVisibility(View.VISIBLE);
                            nationalCodeLayout.setError("کاربری با این کد ملی یا شناسه اتباع خارجی موجود نمی\u200cباشد.");
                        }
                    }

                    @Override
                    public void onError(String error) {
                        AppUtils.showMessage(ForgetPasswordActivity.this, "عدم برقراری ارتباط اینترنتی");
                    }

                }, "ForgetPasswordActivity", nationalCodeInput.getText().toString());
            }
        });

        this.nationalCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the code hides the error view and its message again.
                if (nationalCodeLayout.getChildCount() == 2)
                    nationalCodeLayout.getChildAt(1).setVisibility(View.GONE);
                nationalCodeLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        // Same cleanup as onBackPressed; the flag makes a second unregister call do nothing.
        unregisterSmsReceiver();
        AppController.getInstance().cancelRequests(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 1, a denied or empty result closes the screen; the arrays are empty
        // when the permission request was interrupted.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    finish();
            } else {
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    String getPageName() {
        return "ForgetPasswordActivity";
    }
}
