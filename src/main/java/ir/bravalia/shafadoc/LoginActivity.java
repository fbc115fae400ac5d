/*
 * Runs a login screen that checks the username and password fields, sends them through
 * Webservice.login and reacts to the reply. While a request is pending the inputs are disabled and
 * the buttons swapped for a progress bar. The reply text chooses the outcome: "false" means bad
 * credentials, "-3" opens a closing dialog, and anything else is parsed as an account JSON object,
 * saved to the "account" preferences, greeted, and the screen finished. onCreate must bind the
 * views before attemptLogin runs, whether attemptLogin is started by intent extras, the login
 * button or the keyboard's Done action.
 */
package ir.bravalia.shafadoc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONException;
import org.json.JSONObject;

import ir.bravalia.shafadoc.Utils.AppUtils;

public class LoginActivity extends BaseActivity
{
    EditText usernameInput;
    EditText passwordInput;

    ProgressBar progressBar;

    TextInputLayout usernameLayout;
    TextInputLayout passwordLayout;
    /**
     * Loaded once in onCreate and shared by both layouts, but only after any intent-driven
     * attemptLogin has already run.
     */
    Animation shakeAnimation;

    View loginButton;
    View registerButton;
    TextView forgotPasswordLink;
    /**
     * Opened in onCreate as the private "account" file and filled by AppUtils.saveAccount when a
     * login reply parses.
     */
    SharedPreferences accountPrefs;

    /**
     * The field texts are read when this call is made, which is after attemptLogin has disabled
     * the inputs, so the values sent are the ones validated there.
     */
    private void requestLogin()
    {
        Webservice.login(new ResponseCallback<String>() {
            @Override
            public void onFailure(String errorMessage) {
                // The server's errorMessage is not shown; a generic network message is. The same
                // controls attemptLogin hid are restored so the user can retry.
                AppUtils.showMessage(LoginActivity.this, getString(R.string.network_problem));

                usernameInput.setEnabled(true);
                passwordInput.setEnabled(true);

                loginButton.setVisibility(View.VISIBLE);
                registerButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                forgotPasswordLink.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String response) {
                // The reply is either the literal "false", the literal "-3", or the account JSON;
                // the switch compares whole strings.
                switch (response) {
                    case "false":
                        AppUtils.showMessage(LoginActivity.this, getString(R.string.username_password_incorrect));

                        usernameLayout.startAnimation(shakeAnimation);
                        passwordLayout.startAnimation(shakeAnimation);
                        usernameInput.setEnabled(true);
                        passwordInput.setEnabled(true);
                        loginButton.setVisibility(View.VISIBLE);
                        registerButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        forgotPasswordLink.setVisibility(View.VISIBLE);

                        // The password help view appears only after wrong credentials;
                        // attemptLogin hides it again on the next submit.
                        findViewById(R.id.password_help).setVisibility(View.VISIBLE);

                        // Only this branch and the parsed-success branch log a login event; the
                        // deactivated and JSON-error paths log nothing.
                        Answers.getInstance().logLogin(new LoginEvent()
                                .putMethod("User/Pass")
                                .putSuccess(false));

                        break;

                    case "-3":
                        // Account is deactivated
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                        dialogBuilder.m(R.layout.layout_dialog);
                        dialogBuilder.j("بستن", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });

                        AlertDialog dialog = dialogBuilder.a();
                        dialog.show();
                        dialog.e(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialog_button_text_size));
                        ((TextView) dialog.findViewById(R.id.title)).setText("توجه!");
                        ((TextView) dialog.findViewById(R.id.text)).setText(R.string.deactive_account_error);
                        break;

                    default:
                        try {
                            // Any reply other than the two literals lands here, so non-JSON text
                            // goes to the catch block below.
                            JSONObject accountJSON = new JSONObject(response);
                            // The account is stored before the greeting fields are read, so if
                            // client_sex or client_family is missing the account is already saved
                            // while the catch block shows a network error.
                            AppUtils.saveAccount(accountPrefs, accountJSON);
                            String sex = "خانم";
                            // A client_sex of false switches the form of address to the male one;
                            // true keeps the female one. For example, true and family "Rahimi"
                            // gives the female title, a space, "Rahimi" and the welcome text.
                            if (!accountJSON.getBoolean("client_sex"))
                                 sex = "آقای";

                            AppUtils.showMessage(LoginActivity.this, sex + " " + accountJSON.getString("client_family") + " خوش آمدید." );

                            Answers.getInstance().logLogin(new LoginEvent()
                                    .putMethod("User/Pass")
                                    .putSuccess(true));
                            // Finishing happens only on a fully parsed reply; every other branch
                            // leaves the screen open.
                            finish();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppUtils.showMessage(LoginActivity.this, getString(R.string.network_problem));

                            usernameInput.setEnabled(true);
                            passwordInput.setEnabled(true);
                            loginButton.setVisibility(View.VISIBLE);
                            registerButton.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            forgotPasswordLink.setVisibility(View.VISIBLE);
                        }

                }
            }
        }, "LoginActivity", usernameInput.getText().toString(), passwordInput.getText().toString());
    }

    private void bindViews()
    {
        passwordLayout = (TextInputLayout) findViewById(R.id.edittxt_pass);
        usernameLayout = (TextInputLayout) findViewById(R.id.edittxt_id);
        loginButton = findViewById(R.id.btn_login);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        registerButton = findViewById(R.id.btn_register);
        forgotPasswordLink = (TextView)findViewById(R.id.forgetpassword);
        // Errors and shake animations are applied to the layouts, while text, enabling and focus
        // go through these inner fields.
        usernameInput = usernameLayout.getEditText();
        passwordInput = passwordLayout.getEditText();

        try {
            passwordLayout.setPasswordVisibilityToggleEnabled(true);
        } catch (NullPointerException e) {
            // The visibility toggle is optional; failures are ignored
        }
    }

    /**
     * The username is checked first, so with both fields empty only the username error shows.
     * Disabling the other layout's error clears any stale message from a previous attempt.
     */
    public void attemptLogin()
    {
        if (usernameInput.getText().toString().isEmpty()) {
            usernameLayout.requestFocus();
            usernameLayout.setError("نام کاربری نمی\u200cتواند خالی باشد.");

            passwordLayout.setErrorEnabled(false);
            usernameLayout.startAnimation(shakeAnimation);
        }
        else if (passwordInput.getText().toString().isEmpty()) {
            passwordLayout.requestFocus();
            passwordLayout.setError("رمز نمی\u200cتواند خالی باشد.");

            usernameLayout.setErrorEnabled(false);
            passwordLayout.startAnimation(shakeAnimation);
        }
        else {
            usernameLayout.setErrorEnabled(false);
            passwordLayout.setErrorEnabled(false);

            // Disabling the inputs and hiding the buttons prevents a second submit while the
            // request is in flight; the failure, wrong-password and parse-error paths undo exactly
            // these steps.
            usernameInput.setEnabled(false);
            passwordInput.setEnabled(false);

            findViewById(R.id.password_help).setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            forgotPasswordLink.setVisibility(View.GONE);

            usernameInput.clearFocus();
            passwordInput.clearFocus();

            requestLogin();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        Intent intent = getIntent();
        accountPrefs = getSharedPreferences("account", Context.MODE_PRIVATE);

        bindViews();
        // Both extras must be present; then the fields are filled and submitted immediately,
        // before the click and editor listeners below are attached.
        if (intent.getStringExtra("username") != null && intent.getStringExtra("pass") != null) {
            usernameInput.setText(intent.getStringExtra("username"));
            passwordInput.setText(intent.getStringExtra("pass"));
            attemptLogin();
        }
        passwordInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Width fills the screen while height wraps the content, so the window sizes to the form.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits. Returning false lets the system still apply its
                // default handling of the key.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    attemptLogin();

                return false;
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent registerIntent = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(registerIntent);
                // Finishing after starting the register screen means going back from it does not
                // return to this login form.
                finish();
            }
        });

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent forgetPasswordIntent = new Intent(getApplicationContext(), ForgetPasswordActivity.class);
                startActivity(forgetPasswordIntent);
                // As with register, this screen closes so the password-recovery screen replaces
                // it.
                finish();
            }
        });

    }

    @Override
    String getLogTag() {
        // The same tag string is passed to Webservice.login in requestLogin.
        return "LoginActivity";
    }
}
