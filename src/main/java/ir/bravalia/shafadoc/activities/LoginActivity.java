/*
 * Runs a three-panel sign-in screen. The user first enters an ID in the check panel, the server
 * says whether that ID exists, and the screen then switches to either the password panel or the
 * registration panel. Each step checks its input locally, calls one Trans method with an
 * AsyncResponse callback, and changes panel or control visibility from that callback. The login,
 * user-check and mobile-check steps hide their button behind a progress bar and show it again on a
 * network error. The shared state between steps is panel visibility, the account preferences and
 * the captcha token; a good login stores the server's JSON and closes the activity, while
 * registration and password recovery hand off to other activities.
 */
package ir.bravalia.shafadoc.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Constants;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * Returned by getTAG and passed as the tag argument of every Trans call in this class.
     */
    private static final String TAG = "LoginActivity";
    EditText idtextview;
    EditText passwordtextview;
    View login_btn;
    View backbtn;
    Animation shake;
    TextInputLayout passlayout;
    TextInputLayout idlayout;
    ProgressBar progressBar;
    ProgressBar progressBar1;
    ProgressBar progressBar2;
    TextView forgetPassword;
    TextInputLayout idlayout1;
    EditText idtextview1;
    /**
     * Three sibling panels share the screen: user_exist_parent asks for the ID, login_parent for
     * the password and register_parent for a phone number and captcha. Handlers move between them
     * only by changing visibility.
     */
    LinearLayout user_exist_parent;
    LinearLayout register_parent;
    LinearLayout login_parent;
    View check_user;
    EditText registerEdittext;
    EditText phoneEdittext;
    TextInputLayout idlayout2;
    TextInputLayout idlayout3;
    View btn_register;
    View btn_back_register;
    EditText captchaEdittext;
    ImageView imgCaptcha;
    ImageView imgRenewCaptcha;
    /**
     * Token of the captcha currently shown. getCaptcha sets it on success, and a captcha network
     * error or a renew tap clears it to null. checkMobile sends it together with the typed answer.
     */
    private String captchaToken;

    /**
     * Private preferences file named account. Utils.logIn writes the signed-in user into it, and
     * it is then passed to Utils.upsertPatientToMongodb.
     */
    SharedPreferences account;

    @Override
    String getTAG() {
        return TAG;
    }

    /**
     * Finds the views before handling the extras, because that handling writes into the fields
     * that references() fills. An intent carrying both username and pass logs in straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final Intent i = getIntent();
        account = getSharedPreferences("account", MODE_PRIVATE);
        references();
        if (i.getStringExtra("username") != null && i.getStringExtra("pass") != null) {
            idtextview.setText(i.getStringExtra("username"));
            passwordtextview.setText(i.getStringExtra("pass"));
            dologin();
        }

        // Checked after the auto-login branch, so with all three extras the password panel is
        // shown while that login request runs.
        if (i.getStringExtra("parent") != null && i.getStringExtra("parent").equals("login_parent")) {
            user_exist_parent.setVisibility(View.GONE);
            login_parent.setVisibility(View.VISIBLE);
            idtextview.setText(i.getStringExtra("username"));
        }

        // setInputType replaces the earlier input type with a plain no-suggestions text type, so
        // the password mask has to be put back through the transformation method on the next line.
        passwordtextview.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordtextview.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Full width, with the height following the content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // The second help text appears only when AppController is set to confirm the mobile number
        // on registration.
        findViewById(R.id.password_help2).setVisibility(AppController.getInstance().confirmMobileNumberOnRegister ? View.VISIBLE : View.GONE);

        shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dologin();
            }
        });
        // Done on the keyboard submits like the button. Returning false leaves the editor's
        // default handling in place.
        passwordtextview.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dologin();
                }
                return false;
            }
        });
        // Returns from the password panel to the ID panel and brings back the check button that
        // docheck hid.
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_exist_parent.setVisibility(View.VISIBLE);
                login_parent.setVisibility(View.GONE);
                check_user.setVisibility(View.VISIBLE);
                progressBar1.setVisibility(View.GONE);
                idlayout1.requestFocus();
            }
        });
        // Returns from the register panel to the ID panel and restores the same controls as the
        // password panel's back button.
        btn_back_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_exist_parent.setVisibility(View.VISIBLE);
                register_parent.setVisibility(View.GONE);
                backbtn.setVisibility(View.VISIBLE);
                check_user.setVisibility(View.VISIBLE);
                progressBar1.setVisibility(View.GONE);
            }
        });
        // getPhoneNumber hides this progress bar again on every outcome: success, unreadable reply
        // and network error.
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                getPhoneNumber();
            }
        });

        check_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                docheck();
            }
        });
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPhone();
            }
        });

        // Done on the ID field also submits the whole login, so a missing password is caught by
        // dologin's empty-password check.
        idtextview.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dologin();
                }
                return false;
            }
        });


        // Until the new captcha arrives the token stays null. A checkMobile call made in between
        // would therefore send null rather than the token of the image being replaced.
        imgRenewCaptcha.setOnClickListener(view -> {
            captchaEdittext.setText("");
            captchaToken = null;
            getCaptcha();
        });
    }


    /**
     * Binds every view field. Each text field comes from its TextInputLayout through getEditText,
     * so a layout must be found before its field is read.
     */
    private void references() {
        passlayout = findViewById(R.id.edittxt_pass);
        idlayout = findViewById(R.id.edittxt_id);
        login_btn = findViewById(R.id.btn_login);
        progressBar = findViewById(R.id.progressBar);
        backbtn = findViewById(R.id.btn_back);
        forgetPassword = findViewById(R.id.forgetpassword);
        idtextview = idlayout.getEditText();
        passwordtextview = passlayout.getEditText();

        try {
            passlayout.setPasswordVisibilityToggleEnabled(true);
        } catch (NullPointerException ignored) {
        }

        idlayout1 = findViewById(R.id.check_user_edittxt_id);
        idlayout2 = findViewById(R.id.edittxt_id_register);
        idlayout3 = findViewById(R.id.edittxt_phone);
        check_user = findViewById(R.id.check_user_btn);
        progressBar1 = findViewById(R.id.progressBar1);
        progressBar2 = findViewById(R.id.progressBar_register);
        idtextview1 = idlayout1.getEditText();
        user_exist_parent = findViewById(R.id.check_user_existing_parent);
        login_parent = findViewById(R.id.login_parent);
        registerEdittext = idlayout2.getEditText();
        phoneEdittext = idlayout3.getEditText();
        register_parent = findViewById(R.id.register_parent);
        btn_back_register = findViewById(R.id.btn_back_register);
        btn_register = findViewById(R.id.btn_register);
        captchaEdittext = findViewById(R.id.edittxt_captcha);
        imgCaptcha = findViewById(R.id.imgCaptcha);
        imgRenewCaptcha = findViewById(R.id.imgRenewCaptcha);
    }

    /**
     * Sends the current field values and branches on the raw reply. "-3" shows a notice dialog
     * whose button or cancel closes the activity. "false" means wrong credentials and re-enables
     * the form. Any other text is parsed as the user's JSON.
     */
    private void login() {
        Trans.login(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                switch (response) {
                    case "-3":
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setView(R.layout.layout_dialog);
                        builder.setOnCancelListener(d -> finish());
                        builder.setPositiveButton("بستن", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                        // The dialog's button and inner views exist only after show(), so the
                        // button text size, title and message are set after that call.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                        ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.deactive_account_error);
                        return;
                    case "false":
                        Utils.customToast(LoginActivity.this, getString(R.string.username_password_incorrect));
                        // Both layouts shake because a "false" reply does not say which field was
                        // wrong.
                        idlayout.startAnimation(shake);
                        passlayout.startAnimation(shake);
                        idtextview.setEnabled(true);
                        passwordtextview.setEnabled(true);
                        login_btn.setVisibility(View.VISIBLE);
                        backbtn.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        forgetPassword.setVisibility(View.VISIBLE);
                        findViewById(R.id.password_help).setVisibility(View.VISIBLE);
                        break;
                    default:
                        try {
                            JSONObject jObj = new JSONObject(response);

                            // Picks one of two titles from the boolean client_sex and joins it
                            // with client_family to make the welcome toast.
                            String text = "آقای";
                            if (jObj.getBoolean("client_sex"))
                                text = "خانم";
                            String welcome = text + " " + jObj.getString("client_family") + " خوش آمدید.";
                            // The user is stored in the preferences before those same preferences
                            // are passed to the upsert call. The activity then closes.
                            Utils.logIn(account, jObj);

                            Utils.customToast(LoginActivity.this, welcome);
                            Utils.upsertPatientToMongodb(account);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is neither "-3", "false" nor valid JSON with these keys
                            // ends here. The form is restored without any message to the user.
                            idtextview.setEnabled(true);
                            passwordtextview.setEnabled(true);
                            login_btn.setVisibility(View.VISIBLE);
                            backbtn.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            forgetPassword.setVisibility(View.VISIBLE);
                        }
                }
            }

            @Override
            public void onErrorResponse(String error) {
                Utils.customToast(LoginActivity.this, getString(R.string.network_problem));
                idtextview.setEnabled(true);
                passwordtextview.setEnabled(true);
                login_btn.setVisibility(View.VISIBLE);
                backbtn.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                forgetPassword.setVisibility(View.VISIBLE);
            }
        }, TAG, idtextview.getText().toString(), passwordtextview.getText().toString());
    }

    /**
     * Stops at the first empty field, shows the error on that field and clears the other field's
     * error. When both fields are filled, it locks the form, swaps the buttons for the progress
     * bar and calls login().
     */
    public void dologin() {
        if (idtextview.getText().toString().isEmpty()) {
            idlayout.requestFocus();
            idlayout.setError("نام کاربری نمی\u200cتواند خالی باشد.");
            passlayout.setErrorEnabled(false);
            idlayout.startAnimation(shake);
            return;
        }
        if (passwordtextview.getText().toString().isEmpty()) {
            passlayout.requestFocus();
            passlayout.setError("رمز نمی\u200cتواند خالی باشد.می");
            idlayout.setErrorEnabled(false);
            passlayout.startAnimation(shake);
            return;
        }

        // Clears errors that an earlier empty-field attempt may have left on either layout.
        idlayout.setErrorEnabled(false);
        passlayout.setErrorEnabled(false);

        // The fields stay disabled for the whole request and are enabled again only on "false",
        // on an unreadable reply or on a network error. login() reads both fields when it builds
        // the request.
        idtextview.setEnabled(false);
        passwordtextview.setEnabled(false);

        findViewById(R.id.password_help).setVisibility(View.GONE);
        login_btn.setVisibility(View.GONE);
        backbtn.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        forgetPassword.setVisibility(View.GONE);
        idtextview.clearFocus();
        passwordtextview.clearFocus();
        login();
    }

    /**
     * Asks the server whether the ID in the check panel exists. "true" copies the ID into the
     * password panel and shows it. "false" copies it into the register panel and loads a captcha.
     * Any other reply returns to the check panel with its button visible again.
     */
    private void checkUser() {
        Trans.checkUser(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                switch (response) {
                    case "true":
                        user_exist_parent.setVisibility(View.GONE);
                        login_parent.setVisibility(View.VISIBLE);
                        idtextview.setText(idtextview1.getText().toString());
                        login_btn.setVisibility(View.VISIBLE);
                        backbtn.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        forgetPassword.setVisibility(View.VISIBLE);
                        findViewById(R.id.password_help).setVisibility(View.VISIBLE);
                        break;
                    case "false":
                        user_exist_parent.setVisibility(View.GONE);
                        register_parent.setVisibility(View.VISIBLE);
                        registerEdittext.setText(idtextview1.getText().toString());
                        getCaptcha();
                        break;
                    default:
                        login_parent.setVisibility(View.GONE);
                        user_exist_parent.setVisibility(View.VISIBLE);
                        check_user.setVisibility(View.VISIBLE);
                        progressBar1.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onErrorResponse(String error) {
                Utils.customToast(LoginActivity.this, getString(R.string.network_problem));
                check_user.setVisibility(View.VISIBLE);
                progressBar1.setVisibility(View.GONE);
            }
        }, TAG, idtextview1.getText().toString());
    }

    /**
     * The reply is JSON with a token and a Base64 image. The decoded bytes go straight to Glide as
     * a bitmap. A parse or decode failure shows the error drawable instead, as does a network
     * error.
     */
    private void getCaptcha() {
        Trans.getCaptcha(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);

                    captchaToken = jObj.getString("token");
                    byte[] img = Base64.decode(jObj.getString("image"), Base64.DEFAULT);
                    Glide.with(LoginActivity.this)
                            .asBitmap()
                            .load(img)
                            .placeholder(R.drawable.captcha_error)
                            .into(imgCaptcha);
                } catch (Exception e) {
                    e.printStackTrace();
                    Glide.with(LoginActivity.this)
                            .load(R.drawable.captcha_error)
                            .into(imgCaptcha);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                captchaToken = null;
                Utils.customToast(LoginActivity.this, getString(R.string.network_problem));
                Glide.with(LoginActivity.this)
                        .load(R.drawable.captcha_error)
                        .into(imgCaptcha);
            }
        }, TAG);
    }

    /**
     * Sends the register ID, phone, captcha token and typed captcha answer. IsSuccess true opens
     * registration. IsSuccess false shows the server Message, if any, and restores the register
     * buttons. A missing key or bad JSON restores them too and leaves only the register panel
     * visible.
     */
    private void checkMobile() {
        Trans.checkMobileV3(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);

                    if (jObj.getBoolean("IsSuccess")) {
                        openRegister();
                    } else {
                        String message = jObj.optString("Message");
                        if (!message.isEmpty())
                            Utils.customToast(LoginActivity.this, message);

                        idlayout3.setErrorEnabled(false);
                        progressBar2.setVisibility(View.GONE);
                        findViewById(R.id.buttons_layout2).setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    register_parent.setVisibility(View.VISIBLE);
                    user_exist_parent.setVisibility(View.GONE);
                    login_parent.setVisibility(View.GONE);
                    progressBar2.setVisibility(View.GONE);
                    findViewById(R.id.buttons_layout2).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                Utils.customToast(LoginActivity.this, getString(R.string.network_problem));
                progressBar2.setVisibility(View.GONE);
                findViewById(R.id.buttons_layout2).setVisibility(View.VISIBLE);
            }
        }, TAG, registerEdittext.getText().toString(), phoneEdittext.getText().toString(), captchaToken, captchaEdittext.getText().toString());
    }

    /**
     * Passes the register panel's ID as national_code and finishes this activity, so back
     * navigation from registration does not return here.
     */
    private void openRegister() {
        Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
        intent.putExtra("national_code", registerEdittext.getText().toString());
        startActivity(intent);
        finish();
    }

    /**
     * Accepts two ID shapes. Exactly 10 characters must pass the national-code check digit;
     * exactly 12 characters go to the server with no local check. Empty input marks the field with
     * an error, and any other length shows the incorrect-ID toast.
     */
    public void docheck() {
        if (idtextview1.getText().toString().length() == 10) {
            if (validationNationalCode(idtextview1.getText().toString())) {
                idlayout1.setErrorEnabled(false);
                check_user.setVisibility(View.GONE);
                progressBar1.setVisibility(View.VISIBLE);
                idtextview1.clearFocus();
                checkUser();
            } else
                Utils.customToast(LoginActivity.this, getString(R.string.username_incorrect));
        } else {
            if (idtextview1.getText().toString().length() == 12) {
                checkUser();
            } else {
                if (idtextview1.getText().toString().isEmpty()) {
                    idlayout1.requestFocus();
                    idlayout1.setError("نام کاربری نمی\u200cتواند خالی باشد.");
                    idlayout1.startAnimation(shake);
                } else {
                    Utils.customToast(LoginActivity.this, getString(R.string.username_incorrect));
                }
            }
        }
    }

    /**
     * Stops at the first failed check, in this order: empty, shorter than 11 characters, phone
     * pattern, then empty captcha answer.
     */
    public void checkPhone() {
        if (phoneEdittext.getText().toString().isEmpty()) {
            idlayout3.requestFocus();
            idlayout3.setError("شماره موبایل نمی\u200cتواند خالی باشد.");
            idlayout3.startAnimation(shake);
            return;
        }
        if (phoneEdittext.getText().toString().length() < 11) {
            Utils.customToast(LoginActivity.this, "شماره موبایل نامعتبر هست");
            return;
        }

        // The pattern takes an optional +98 or 0, then 9 and nine more digits, so 09121234567
        // passes. The ten-character 9121234567 also matches, but the length check above already
        // rejects it. The match runs on the result of Constants.ToEnglishNumber, not on the raw
        // text.
        if (!Constants.ToEnglishNumber(phoneEdittext.getText().toString()).matches("(\\+98|0)?9\\d{9}")) {
            Utils.customToast(LoginActivity.this, "شماره موبایل نامعتبر هست");
            return;
        }

        if (captchaEdittext.length() == 0) {
            Utils.customToast(LoginActivity.this, "کد امنیتی را وارد کنید");
            return;
        }

        idlayout3.setErrorEnabled(false);
        progressBar2.setVisibility(View.VISIBLE);
        findViewById(R.id.buttons_layout2).setVisibility(View.GONE);
        checkMobile();
    }

    // Checks the check digit of a 10-digit national code (weighted sum mod 11).
    private static boolean validationNationalCode(String code) {
        if (code.length() != 10)
            return false;

        // Digits are taken from the right, so c[0] is the last (check) digit and c[9] the first.
        // Dividing ten times stores a leading zero as a zero entry even though the long drops it.
        long code_L = Long.parseLong(code);
        byte[] c = new byte[10];
        for (int i = 0; i < 10; ++i, code_L /= 10)
            c[i] = (byte) (code_L % 10);

        int s = 0;
        // The first nine digits get weights 10 down to 2, left to right. For 1234567891: s =
        // 1*10+2*9+3*8+4*7+5*6+6*5+7*4+8*3+9*2 = 210, and r = 210 % 11 = 1.
        for (int i = 9; i > 0; --i)
            s += c[i] * (i + 1);
        int r = s % 11;
        // For a remainder of 0 or 1 the check digit must equal r, so 1234567891 passes. For a
        // larger r it must be 11 - r; for example, r = 7 needs 4.
        if (r < 2)
            return c[0] == r;
        else return c[0] + r == 11;
    }

    /**
     * Sends the ID from the password panel. The reply is a JSON array whose elements are joined
     * from last to first, so ["a","b","c"] becomes "cba". That string goes to
     * ForgetPasswordActivity along with the ID.
     */
    private void getPhoneNumber() {
        Trans.getPhoneNumber(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("getPhoneNumber", response);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    String phone = "";
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        phone += jsonArray.getString(i);
                    }
                    Intent intent = new Intent(getApplicationContext(), ForgetPasswordActivity.class);
                    intent.putExtra("national_code", idtextview.getText().toString());
                    intent.putExtra("mobile", phone);
                    startActivity(intent);
                    finish();
                    progressBar.setVisibility(View.GONE);

                } catch (JSONException e) {
                    // A reply that is not a JSON array is treated as an unknown user, and the
                    // error is shown on the ID layout.
                    if (idlayout.getChildCount() == 2)
                        idlayout.getChildAt(1).setVisibility(View.VISIBLE);
                    idlayout.setError("کاربری با این کد ملی یا شناسه اتباع خارجی موجود نمی\u200cباشد.");
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                // A network failure only hides the progress bar and shows no message.
                progressBar.setVisibility(View.GONE);
            }
        }, TAG, idtextview.getText().toString());
    }
}
