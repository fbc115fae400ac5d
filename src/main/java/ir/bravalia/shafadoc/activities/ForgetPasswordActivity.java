/*
 * Drives a multi-step password recovery screen whose five panels are LinearLayouts switched
 * between visible and gone, with each step's network call made through Trans and answered
 * asynchronously through AsyncResponse callbacks. From the first panel the user either has a code
 * sent to the mobile number passed in the launching intent, or goes through an identity check
 * (national code, father's name, birth date) and then types a mobile number. Both routes need the
 * server captcha loaded by getCaptcha, and both lead to the panel where the SMS code and a new
 * password are submitted. A success shows the final panel, and logging in from it, by button or in
 * onDestroy, stores the account in the "account" preferences. An SMS broadcast receiver,
 * registered in onCreate and released at most once through the registered flag, feeds the SMS user
 * consent flow that fills the code field from the received message.
 */
package ir.bravalia.shafadoc.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.material.textfield.TextInputLayout;
import com.jaredrummler.materialspinner.MaterialSpinner;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Constants;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.broadcastReceivers.SMSBroadcastReceiver;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the receiver's listener so that each retrieved SMS reaches onSmsReceived on this
 * activity.
 */
public class ForgetPasswordActivity extends BaseActivity implements SMSBroadcastReceiver.OnSmsReceivedListener  {
    // LogCat tag
    private static final String TAG = "ForgetPasswordActivity";

    AppCompatButton btn_confirm2, btn_confirm4, btn_confirm5, btn_back1, btn_back2, btn_back3, btn_back4, btn_phone1, btn_phone2, btn_login;
    LinearLayout forget_password1, forget_password2, forget_password3, forget_password4, forget_password5, llCaptchaContainer;
    TextView textView, newPasswordTextView, newPassTitle, username, title;
    TextInputLayout textInputLayout1, newPasswordTextInputLayout, codemelliLayout, mobileLayout, fathernameLayout;
    EditText edittxt_fathername, edittxt_codemel, edittext_mobile, captchaEdittext;
    ProgressBar progressBar, progressBar2;
    ArrayAdapter yearadapter, monthadapter, dayadapter;
    MaterialSpinner spinner_day, spinner_month, spinner_year;

    /**
     * Multiplier for the wait in countdown: with time at 1 the timer runs 1 * 3 * 60000 = 180000
     * ms, three minutes.
     */
    int time = 1;
    Intent intent;
    Animation shake;
    CountDownTimer countDownTimer;
    SharedPreferences account;
    SmsRetrieverClient smsRetriever;
    /**
     * True only between registerReceiver in onCreate and the first unregister call, so
     * unregisterReceiver runs at most once even when both the back callback and onDestroy call
     * unregister; unregistering twice would throw IllegalArgumentException.
     */
    boolean registered = false;
    SMSBroadcastReceiver smsBroadcastReceiver;
    ImageView imgCaptcha, imgRenewCaptcha;
    /**
     * Server token for the captcha image on screen; it is sent with the typed captcha in
     * checkMobileV3 calls and set to null when the captcha is renewed or cannot be fetched.
     */
    private String captchaToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        smsBroadcastReceiver = new SMSBroadcastReceiver();

        // Back press tears down the timer, the SMS receiver and this activity's queued requests,
        // then disables itself for a moment so the dispatcher's second dispatch reaches the
        // default back handling instead of looping back into this callback.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                unregister();
                AppController.getInstance().removeFromRequestQueue(ForgetPasswordActivity.this);

                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        };

        this.getOnBackPressedDispatcher().addCallback(this, callback);

        references();
        shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        intent = getIntent();
        // Utils.logIn writes the logged-in account into this private preferences file.
        account = getSharedPreferences("account", MODE_PRIVATE);
        smsRetriever = SmsRetriever.getClient(this);
        IntentFilter smsIntentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);

        // On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, a flag that
        // lower levels lack; both paths pass SEND_PERMISSION, so only broadcasters holding it
        // reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsBroadcastReceiver, smsIntentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(smsBroadcastReceiver, smsIntentFilter, SmsRetriever.SEND_PERMISSION, null);
        }

        // The first panel's SMS button names the number the code goes to, taken from the intent's
        // mobile extra; without that extra the layout's own label stays.
        if (intent.getStringExtra("mobile") != null) {
            btn_phone1.setText("ارسال پیامک به شماره\n" + intent.getStringExtra("mobile"));
        }

        registered = true;
        smsBroadcastReceiver.setOnSmsReceivedListener(this);
        // Stretches the window to full width while its height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // textView and newPasswordTextView are the edit fields inside the code and new-password
        // layouts; btn_confirm2, btn_login and onDestroy read them, and onActivityResult fills the
        // code from an SMS.
        textInputLayout1 = findViewById(R.id.edittxt_code);
        textView = textInputLayout1.getEditText();
        newPasswordTextInputLayout = findViewById(R.id.edittxt_new_password);
        newPasswordTextView = newPasswordTextInputLayout.getEditText();

        // The captcha is requested at once because the first panel's SMS button and btn_confirm5
        // both refuse to go on until it is typed.
        getCaptcha();

        // Clearing the typed text and the token before the new request keeps an old token from
        // being sent with text read from a new image.
        imgRenewCaptcha.setOnClickListener(v -> {
            captchaEdittext.setText("");
            captchaToken = null;
            getCaptcha();
        });

        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });

        // Submits the received code with the new password; the two fields are checked in that
        // order, and the first empty one is focused, flagged and shaken.
        btn_confirm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textView.getText().toString().isEmpty()) {
                    textInputLayout1.requestFocus();
                    textInputLayout1.setError("کد فعالسازی نمی‌تواند خالی باشد.");
                    textInputLayout1.startAnimation(shake);
                    return;
                } else if (newPasswordTextView.getText().toString().isEmpty()) {
                    newPasswordTextInputLayout.requestFocus();
                    newPasswordTextInputLayout.setError("رمز نمی‌تواند خالی باشد.");
                    newPasswordTextInputLayout.startAnimation(shake);
                    return;
                }

                progressBar.setVisibility(ProgressBar.VISIBLE);
                AsyncResponse asyncResponse = new AsyncResponse<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(ProgressBar.GONE);

                        // Only "true" and "0" are handled; any other reply just hides the spinner
                        // and leaves the panel as it is.
                        switch (response) {
                            // The final panel shows the new password and, as username, the
                            // intent's national code; btn_login and onDestroy use the same pair
                            // for the login.
                            case "true":
                                title.setText("اتمام فرایند");
                                forget_password3.setVisibility(LinearLayout.VISIBLE);
                                forget_password2.setVisibility(LinearLayout.GONE);
                                forget_password1.setVisibility(LinearLayout.GONE);
                                newPassTitle.setText("رمز عبور جدید: " + newPasswordTextView.getText().toString());
                                username.setText("نام کاربری: " + intent.getStringExtra("national_code"));
                                break;

                            case "0":
                                Utils.customToast(ForgetPasswordActivity.this, "کد فعالسازی وارد شده صحیح نمی‌باشد.");
                                break;
                        }
                    }

                    @Override
                    public void onErrorResponse(String error) {
                        Utils.customToast(ForgetPasswordActivity.this, getString(R.string.network_problem));
                        textView.setEnabled(true);
                        newPasswordTextView.setEnabled(true);
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                };

                Trans.forgetPasswordV2(asyncResponse, TAG, textView.getText().toString(), newPasswordTextView.getText().toString());
            }
        });


        // Typing in the code field clears its error, and when the layout holds two children the
        // second one is hidden too.
        textView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textInputLayout1.getChildCount() == 2)
                    textInputLayout1.getChildAt(1).setVisibility(View.GONE);
                textInputLayout1.setError(null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Returns to LoginActivity with the national code prefilled as the username, then closes
        // this screen.
        btn_back1.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("parent", "login_parent");
            intent.putExtra("username", this.intent.getStringExtra("national_code"));
            startActivity(intent);
            finish();
        });

        // Back from the code panel to the first panel; the captcha row, hidden when the code panel
        // opened, is shown again.
        btn_back2.setOnClickListener(v -> {
            llCaptchaContainer.setVisibility(LinearLayout.VISIBLE);
            forget_password1.setVisibility(LinearLayout.VISIBLE);
            forget_password2.setVisibility(LinearLayout.GONE);
        });

        // Back from the identity panel to the first panel, with the captcha row shown.
        btn_back3.setOnClickListener(v -> {
            forget_password4.setVisibility(LinearLayout.GONE);
            llCaptchaContainer.setVisibility(LinearLayout.VISIBLE);
            forget_password1.setVisibility(LinearLayout.VISIBLE);
        });

        // Back from the mobile panel to the identity panel; btn_back4 is bound to the btn_back5
        // view in references.
        btn_back4.setOnClickListener(v -> {
            forget_password5.setVisibility(LinearLayout.GONE);
            forget_password4.setVisibility(LinearLayout.VISIBLE);
        });

        // Sends the code to the intent's mobile number; the captcha must be typed first, and
        // without a national_code extra the tap does nothing.
        btn_phone1.setOnClickListener(v -> {
            if(captchaEdittext.length() == 0)
                Utils.customToast(this, "کد امنیتی را وارد کنید");
            else if (intent.getStringExtra("national_code") != null)
                checkMobile(intent.getStringExtra("national_code"), intent.getStringExtra("mobile"));
        });

        // Switches from the first panel to the identity panel, which leads through btn_confirm4 to
        // the panel where a mobile number is typed.
        btn_phone2.setOnClickListener(v -> {
            forget_password1.setVisibility(LinearLayout.GONE);
            forget_password4.setVisibility(LinearLayout.VISIBLE);
        });

        // Logs in with the intent's national code and the new password just set; success finishes
        // the activity.
        btn_login.setOnClickListener(v -> {
            login(intent.getStringExtra("national_code"), newPasswordTextView.getText().toString());
        });


        spinner_day = findViewById(R.id.spinner_day);
        spinner_month = findViewById(R.id.spinner_month);
        spinner_year = findViewById(R.id.spinner_year);

        // Index 0 of each spinner counts as no selection in btn_confirm4, and the month is sent as
        // its index, so the month array's order sets the numbers sent.
        String[] year = getResources().getStringArray(R.array.year);
        String[] month = getResources().getStringArray(R.array.month);
        String[] day = getResources().getStringArray(R.array.day);

        yearadapter = new ArrayAdapter<>(this, R.layout.spinner_layout, year);
        monthadapter = new ArrayAdapter<>(this, R.layout.spinner_layout, month);
        dayadapter = new ArrayAdapter<>(this, R.layout.spinner_layout, day);

        spinner_year.setAdapter(yearadapter);
        spinner_month.setAdapter(monthadapter);
        spinner_day.setAdapter(dayadapter);

        fathernameLayout = findViewById(R.id.edittxt_fathername);
        edittxt_fathername = fathernameLayout.getEditText();

        codemelliLayout = findViewById(R.id.edittxt_codemelli);
        edittxt_codemel = codemelliLayout.getEditText();

        // Identity check: the national code, then the father's name, then all three date parts
        // must be set; if any spinner is still at index 0 the else branch shows a toast.
        btn_confirm4.setOnClickListener(v -> {
            if (edittxt_codemel.getText().toString().isEmpty()) {
                codemelliLayout.requestFocus();
                codemelliLayout.setError("نام کاربری نمی‌تواند خالی باشد.");
                codemelliLayout.startAnimation(shake);
                return;
            } else if (edittxt_fathername.getText().toString().isEmpty()) {
                fathernameLayout.requestFocus();
                fathernameLayout.setError("نام پدر نمیتواند خالی باشد");
                fathernameLayout.startAnimation(shake);
                return;
            } else if (spinner_year.getSelectedIndex() != 0 && spinner_month.getSelectedIndex() != 0 && spinner_day.getSelectedIndex() != 0) {
                // Year and day go out as their displayed text with digits passed through
                // Utils.convertNumberToEnglish, and the month as its index; a month at index 5
                // gives a date such as 1370/5/12, with no zero padding.
                String date = Utils.convertNumberToEnglish(spinner_year.getText().toString()) + "/" + spinner_month.getSelectedIndex() + "/" + Utils.convertNumberToEnglish(spinner_day.getText().toString());

                AsyncResponse asyncResponse = new AsyncResponse<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A "true" reply opens the mobile panel, "false" reports wrong data, and
                        // any other reply is ignored.
                        switch (response) {
                            case "true":
                                forget_password4.setVisibility(LinearLayout.GONE);
                                forget_password5.setVisibility(LinearLayout.VISIBLE);
                                break;

                            case "false":
                                Utils.customToast(ForgetPasswordActivity.this, "اطلاعات وارد شده صحیح نمی‌باشد");
                                break;
                        }
                    }

                    @Override
                    public void onErrorResponse(String error) {
                        Utils.customToast(ForgetPasswordActivity.this, getString(R.string.network_problem));
                    }
                };

                Trans.validateForgetSenario(asyncResponse, TAG, edittxt_fathername.getText().toString(), date, edittxt_codemel.getText().toString(), "");
            } else {
                Utils.customToast(ForgetPasswordActivity.this, "تاریخ تولد نمیتواند خالی باشد");
            }
        });

        // Checks run in order: mobile filled, captcha typed, at least 11 characters, then the
        // pattern; only a pattern failure skips the focus and shake.
        btn_confirm5.setOnClickListener(v -> {
            if (edittext_mobile.getText().toString().isEmpty()) {
                mobileLayout.requestFocus();
                mobileLayout.setError("شماره موبایل را وارد کنید");
                mobileLayout.startAnimation(shake);
                return;
            }
            if(captchaEdittext.length() == 0) {
                Utils.customToast(this, "کد امنیتی را وارد کنید");
                return;
            }
            if (edittext_mobile.getText().toString().length() < 11) {
                mobileLayout.requestFocus();
                mobileLayout.setError("شماره موبایل نامعتبر هست");
                mobileLayout.startAnimation(shake);
                return;
            } else {
                String persianMobile = edittext_mobile.getText().toString();
                // Digits are converted first because \d in Java's default regex matches ASCII
                // digits only, so a number typed in Persian digits would never match.
                String ToEnglishNumber = Constants.ToEnglishNumber(persianMobile);
                // Optional +98 or 0, then 9 and nine digits: 09121234567 matches as 0, 9,
                // 121234567. A bare 9121234567 would match too, but the 11-character check stops
                // it earlier.
                Pattern pattern = Pattern.compile("(\\+98|0)?9\\d{9}");
                Matcher matcher = pattern.matcher(ToEnglishNumber);
                if (matcher.matches()) {
                    mobileLayout.setErrorEnabled(false);
                } else {
                    mobileLayout.setError("شماره موبایل نامعتبر هست");
                    return;
                }
            }

            progressBar2.setVisibility(ProgressBar.VISIBLE);

            AsyncResponse asyncResponse = new AsyncResponse<String>() {
                @Override
                public void onResponse(String response) {
                    progressBar2.setVisibility(ProgressBar.GONE);

                    // The reply is JSON with IsSuccess; a missing IsSuccess or a non-JSON body
                    // lands in the catch and shows a toast with the parser's message.
                    try {
                        JSONObject jo = new JSONObject(response);
                        boolean isCorrect = jo.getBoolean("IsSuccess");

                        if (isCorrect) {
                            // Clears any old code so the field holds only what the coming SMS or
                            // the user enters.
                            textView.setText("");

                            llCaptchaContainer.setVisibility(LinearLayout.GONE);
                            forget_password5.setVisibility(LinearLayout.GONE);
                            forget_password2.setVisibility(LinearLayout.VISIBLE);
                            // A null sender lets the consent prompt match an SMS from any number;
                            // the result comes back through the receiver and onSmsReceived.
                            smsRetriever.startSmsUserConsent(null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
                            builder.setView(R.layout.layout_dialog);
                            builder.setPositiveButton("ادامه", null);
                            AlertDialog dialog = builder.create();
                            // The dialog's custom views are looked up only after show(), because
                            // its content is set up when it is shown.
                            dialog.show();

                            ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
                            ((TextView) dialog.findViewById(R.id.text)).setText(getResources().getString(R.string.forgetpassword_successful_message));
                        } else {
                            // optString yields an empty string when Message is absent, and a
                            // generic message is shown then.
                            String message = jo.optString("Message");

                            if (!message.isEmpty())
                                Utils.customToast(ForgetPasswordActivity.this, message);
                            else
                                Utils.customToast(ForgetPasswordActivity.this, "اطلاعات وارد شده صحیح نمی باشد");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.customToast(ForgetPasswordActivity.this, "خطا در دریافت اطلاعات: " + e.getMessage());
                    }
                }

                @Override
                public void onErrorResponse(String error) {
                    Utils.customToast(ForgetPasswordActivity.this, getString(R.string.network_problem));
                }
            };

            // The mobile is sent with converted digits, together with the intent's national code
            // and the captcha token and text.
            Trans.checkMobileV3(asyncResponse, TAG, intent.getStringExtra("national_code"), Constants.ToEnglishNumber(edittext_mobile.getText().toString()), captchaToken, captchaEdittext.getText().toString());
        });
    }

    /**
     * Binds most views; the code and new-password fields and the date spinners are bound later in
     * onCreate, and the national-code and father-name fields are looked up again there.
     */
    private void references() {
        btn_back1 = findViewById(R.id.btn_back1);
        btn_back2 = findViewById(R.id.btn_back2);
        btn_back3 = findViewById(R.id.btn_back3);
        btn_back4 = findViewById(R.id.btn_back5);

        btn_phone1 = findViewById(R.id.btn_phone1);
        btn_phone2 = findViewById(R.id.btn_phone2);

        forget_password1 = findViewById(R.id.forget_password1);
        forget_password2 = findViewById(R.id.forget_password2);
        forget_password3 = findViewById(R.id.forget_password3);
        forget_password4 = findViewById(R.id.forget_password4);
        forget_password5 = findViewById(R.id.forget_password5);

        btn_confirm2 = findViewById(R.id.btn_confirm2);
        btn_confirm4 = findViewById(R.id.btn_confirm4);
        btn_confirm5 = findViewById(R.id.btn_confirm5);
        btn_login = findViewById(R.id.btn_login);
        progressBar = findViewById(R.id.progressBar);
        progressBar2 = findViewById(R.id.progressBar2);
        newPassTitle = findViewById(R.id.title3);
        username = findViewById(R.id.title4);
        title = findViewById(R.id.title);
        codemelliLayout = findViewById(R.id.edittxt_codemelli);
        fathernameLayout = findViewById(R.id.edittxt_fathername);
        mobileLayout = findViewById(R.id.edittxt_mobile);

        edittxt_codemel = codemelliLayout.getEditText();
        edittxt_fathername = fathernameLayout.getEditText();
        edittext_mobile = mobileLayout.getEditText();

        llCaptchaContainer = findViewById(R.id.llCaptchaContainer);
        captchaEdittext = findViewById(R.id.edittxt_captcha);
        imgCaptcha = findViewById(R.id.imgCaptcha);
        imgRenewCaptcha = findViewById(R.id.imgRenewCaptcha);
    }

    private void sendForgetRequest() {
        countdown();
        textView.setEnabled(false);

        AsyncResponse asyncResponse = new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                time++;
                textView.setEnabled(true);
                switch (response) {
                    case "true":
                        smsRetriever.startSmsUserConsent(null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
                        builder.setView(R.layout.layout_dialog);
                        builder.setPositiveButton("ادامه", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
                        ((TextView) dialog.findViewById(R.id.text)).setText(getResources().getString(R.string.forgetpassword_successful_message));
                        break;

                    default:
                        builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
                        builder.setView(R.layout.layout_dialog);
                        builder.setPositiveButton("ادامه", null);
                        dialog = builder.create();
                        dialog.show();

                        ((TextView) dialog.findViewById(R.id.title)).setText("خطا!");
                        ((TextView) dialog.findViewById(R.id.text)).setText(getResources().getString(R.string.forgetpassword_unsuccessful_message));

                        break;
                }
            }

            @Override
            public void onErrorResponse(String error) {
                textView.setEnabled(true);
                Utils.customToast(ForgetPasswordActivity.this, "عدم برقراری ارتباط اینترنتی");
            }
        };

        Trans.forgetPassword(asyncResponse, TAG, textView.getText().toString());
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // unregister does nothing if the back callback has already released the receiver.
        unregister();
        AppController.getInstance().removeFromRequestQueue(this);

        // Leaving while the final panel is still visible logs in with the new password. login
        // hides that panel before finishing, so the destroy that follows does not log in again.
        if (forget_password3.getVisibility() == LinearLayout.VISIBLE)
            login(intent.getStringExtra("national_code"), newPasswordTextView.getText().toString());

        super.onDestroy();
    }

    /**
     * Returns the same tag that the Trans calls here are made with.
     */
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
     * Shows the count view and runs a timer of time × 3 minutes that ticks each second; onFinish
     * hides the view again.
     */
    public void countdown() {
        findViewById(R.id.count).setVisibility(View.VISIBLE);

        countDownTimer = new CountDownTimer(time * 3 * 60000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Example: with 125000 ms left, second is 125, minute 2 and a 5, shown as 2:05
                // with the minute in Persian digits; the seconds are padded by hand when below 10.
                long second = millisUntilFinished / 1000;
                long minute = second / 60;
                long a = second - minute * 60;

                if (a >= 10)
                    ((TextView) findViewById(R.id.count)).setText("برای ارسال مجدد کد تایید " + Utils.convertNumberToPersian((int) second / 60) + ":" + a + " صبر کنید.");
                else
                    ((TextView) findViewById(R.id.count)).setText("برای ارسال مجدد کد تایید " + Utils.convertNumberToPersian((int) second / 60) + ":0" + a + " صبر کنید.");

            }

            public void onFinish() {
                findViewById(R.id.count).setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * For request code 1 the activity finishes if the result array is empty, as with a cancelled
     * request, or if the first permission was denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    }
                } else
                    finish();
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        switch (requestCode) {
            // SMS user consent result
            case 1000:
                // Request 1000 is the SMS user consent screen started by onSmsReceived; a non-OK
                // result means the user declined, and nothing is filled.
                if ((resultCode == RESULT_OK) && intent != null) {
                    String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);

                    if (message == null) return;

                    // The message must contain the brand word, accepted with either the Persian or
                    // the Arabic form of its last letter; the new-password phrase is likewise
                    // accepted with either form of yeh.
                    if (message.contains("شفاداک") || message.contains("شفاداك")) {
                        if (message.contains("رمز عبور جدید") || message.contains("رمز عبور جديد")) {
                            // In a new-password message the code is on the fourth line. A line
                            // such as "code: 12.345" keeps only digits and dots, giving 12.345,
                            // and then the dots are dropped, giving 12345.
                            String[] smsList = message.split("\n");
                            if (smsList.length >= 4) {
                                String str = smsList[3].replaceAll("[^\\d.]", "");
                                textView.setText(str.replace(".", ""));
                            }
                        }

                        // Activation-code messages carry the code on the second line; if both
                        // phrases appear, this later branch replaces the value set above.
                        if (message.contains("کد فعال سازی")) {
                            String[] smsList = message.split("\n");
                            if (smsList.length >= 2) {
                                String str = smsList[1].replaceAll("[^\\d.]", "");
                                textView.setText(str.replace(".", ""));
                            }
                        }
                    }
                }
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * Launches the intent delivered by SMSBroadcastReceiver under request code 1000, so
     * onActivityResult can read the SMS text once the user consents.
     */
    @Override
    public void onSmsReceived(Intent intent) {
        startActivityForResult(intent, 1000);
    }

    /**
     * Requests a captcha. The JSON reply's token is kept for checkMobileV3, and its Base64 image
     * is decoded and loaded by Glide. A parse failure or a network error shows the captcha_error
     * image instead, and only the network error clears the token.
     */
    private void getCaptcha() {
        AsyncResponse asyncResponse = new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    captchaToken = jo.getString("token");

                    Glide.with(ForgetPasswordActivity.this).asBitmap().load(Base64.decode(jo.getString("image"), Base64.DEFAULT)).placeholder(R.drawable.captcha_error).into(imgCaptcha);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Glide.with(ForgetPasswordActivity.this).load(R.drawable.captcha_error).into(imgCaptcha);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                captchaToken = null;
                Utils.customToast(ForgetPasswordActivity.this, getString(R.string.network_problem));
                Glide.with(ForgetPasswordActivity.this).load(R.drawable.captcha_error).into(imgCaptcha);
            }
        };

        Trans.getCaptcha(asyncResponse, TAG);
    }

    /**
     * Checks the given national code and mobile with the current captcha. Success moves from the
     * first panel to the code panel and starts SMS consent, a refusal shows the server's Message
     * if there is one, and an unparsable reply restores the first panel with its captcha.
     */
    private void checkMobile(String nationalCode, String mobile) {
        AsyncResponse asyncResponse = new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    boolean isCorrect = jo.getBoolean("IsSuccess");

                    if (isCorrect) {
                        llCaptchaContainer.setVisibility(LinearLayout.GONE);
                        forget_password1.setVisibility(LinearLayout.GONE);
                        forget_password2.setVisibility(LinearLayout.VISIBLE);
                        smsRetriever.startSmsUserConsent(null);

                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
                        builder.setView(R.layout.layout_dialog);
                        builder.setPositiveButton("ادامه", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
                        ((TextView) dialog.findViewById(R.id.text)).setText(getResources().getString(R.string.forgetpassword_successful_message));
                    } else {
                        String message = jo.optString("Message");

                        if (!message.isEmpty())
                            Utils.customToast(ForgetPasswordActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    llCaptchaContainer.setVisibility(LinearLayout.VISIBLE);
                    forget_password1.setVisibility(LinearLayout.VISIBLE);
                    forget_password2.setVisibility(LinearLayout.GONE);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                Utils.customToast(ForgetPasswordActivity.this, getString(R.string.network_problem));
            }
        };

        Trans.checkMobileV3(asyncResponse, TAG, nationalCode, mobile, captchaToken, captchaEdittext.getText().toString());
    }

    /**
     * Logs in and handles three kinds of reply: "-3" for a deactivated account, "false" for wrong
     * credentials, and anything else parsed as the account JSON.
     */
    private void login(String nationalCode, String password) {
        AsyncResponse asyncResponse = new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                switch (response) {
                    case "-3":
                        // Hiding the final panel stops onDestroy from starting another login when
                        // the dialog's button finishes the activity.
                        forget_password3.setVisibility(LinearLayout.GONE);
                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgetPasswordActivity.this);
                        builder.setView(R.layout.layout_dialog);
                        builder.setPositiveButton("بستن", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                        ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.deactive_account_error);
                        break;

                    case "false":
                        Utils.customToast(ForgetPasswordActivity.this, getString(R.string.username_password_incorrect));
                        progressBar.setVisibility(View.GONE);
                        break;

                    default:
                        try {
                            JSONObject jo = new JSONObject(response);
                            // Utils.logIn stores the account fields into the account preferences
                            // before the welcome toast, and the upsert call then receives the same
                            // preferences.
                            Utils.logIn(account, jo);

                            // A client_sex of true selects the title for women, false the one for
                            // men.
                            String honorific = jo.getBoolean("client_sex") ? "خانم" : "آقای";
                            Utils.customToast(ForgetPasswordActivity.this, honorific + " " + jo.getString("client_family") + " خوش آمدید.");
                            Utils.upsertPatientToMongodb(account);

                            // Hidden before finish so that onDestroy does not log in a second
                            // time.
                            forget_password3.setVisibility(LinearLayout.GONE);
                            finish();
                        } catch (JSONException e) {
                            // A reply that is neither a known code nor valid JSON is only logged,
                            // and the final panel stays visible.
                            e.printStackTrace();
                        }

                        break;
                }
            }

            @Override
            public void onErrorResponse(String error) {
                Utils.customToast(ForgetPasswordActivity.this, getString(R.string.network_problem));
                progressBar.setVisibility(View.GONE);
            }
        };

        Trans.login(asyncResponse, TAG, nationalCode, password);
    }
}
