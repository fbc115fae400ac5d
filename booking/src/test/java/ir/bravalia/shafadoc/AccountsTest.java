/*
 * Drives the log-in, registration, confirmation and password-reset screens with Robolectric
 * against the test server. Each test types into fields and clicks buttons, then polls with
 * waitUntil for a reply: a section becoming visible, the activity finishing, or a captcha or SMS
 * appearing in the server's data. Where one screen hands on to another, the test takes the next
 * started intent and builds the target activity from it. Results are read from the "account"
 * preferences or the last custom toast, and the base classes reset the server data and log-in
 * state before each test.
 */
package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.material.textfield.TextInputLayout;
import com.jaredrummler.materialspinner.MaterialSpinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ir.bravalia.shafadoc.activities.ConfirmActivity;
import ir.bravalia.shafadoc.activities.ForgetPasswordActivity;
import ir.bravalia.shafadoc.activities.LoginActivity;
import ir.bravalia.shafadoc.activities.RegisterActivity;
import ir.bravalia.shafadoc.application.AppController;

/** Log in, register, confirm code, national-code check and the password reset. */
public class AccountsTest extends AccountsTestBase {

    @Test
    public void logInAsksForThePasswordOfAKnownCodeAndRejectsAWrongOne() {
        // setup() runs create, start and resume, so the screen is showing before anything is typed
        // into it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A national code the server already knows, so the check opens the password section
        // instead of the registration one.
        type(login, R.id.check_user_edittxt_id, "0012345679");
        login.findViewById(R.id.check_user_btn).performClick();
        // The code check goes over the network, so the test polls for login_parent instead of
        // asserting straight away.
        waitUntil(() -> login.findViewById(R.id.login_parent).getVisibility() == View.VISIBLE);

        type(login, R.id.edittxt_pass, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The toast is read only once btn_login is visible again, which is taken as the sign that
        // the refusal has been handled.
        waitUntil(() -> login.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.username_password_incorrect), lastToast());

        type(login, R.id.edittxt_pass, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        // A correct password finishes the activity, and by then the account preferences hold the
        // user's name and a welcome toast has been shown.
        waitUntil(login::isFinishing);
        assertEquals("علی", account().getString("name", null));
        assertEquals("آقای رضایی خوش آمدید.", lastToast());
    }

    @Test
    public void aNationalCodeFailingItsCheckDigitShowsItsMessageAndSendsNothing() {
        List<Object> sent = new ArrayList<>();
        // Records every request queued on the app's Volley queue from here on, so the test can
        // show that an invalid code never reaches the network.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request);
        });
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Differs from the known code 0012345679 only in its last digit, so the check in the app
        // turns it down.
        type(login, R.id.check_user_edittxt_id, "0012345678");
        login.findViewById(R.id.check_user_btn).performClick();
        // One idle is enough because the rejection happens without a server round trip.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.username_incorrect), lastToast());
        assertTrue(sent.isEmpty());
        // The check button stays visible, so the user can correct the code and try again.
        assertEquals(View.VISIBLE, login.findViewById(R.id.check_user_btn).getVisibility());
    }

    @Test
    public void aNetworkFailureWhileCheckingTheCodeOrTheMobileBringsTheirButtonsBack() {
        // Fills AppController.insurances before the screen opens, as the splash would.
        loadBootstrap();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.check_user_edittxt_id, "0023456787");
        login.findViewById(R.id.check_user_btn).performClick();
        // The server does not know this code, so the registration section appears. captchaAnswer()
        // turning non-null means the captcha reply and its token reached the screen before the
        // server address is switched.
        waitUntil(() -> login.findViewById(R.id.register_parent).getVisibility() == View.VISIBLE && captchaAnswer() != null);
        // The address is saved so the finally block can restore it.
        String address = System.getProperty("shafadoc.server");
        // Port 1 on loopback, where nothing is expected to listen, makes every request from here
        // on fail with a connection error.
        System.setProperty("shafadoc.server", "http://127.0.0.1:1/api/");
        try {
            type(login, R.id.edittxt_phone, "09351234567");
            ((EditText) login.findViewById(R.id.edittxt_captcha)).setText("12345");
            login.findViewById(R.id.btn_register).performClick();
            waitUntil(() -> login.findViewById(R.id.buttons_layout2).getVisibility() == View.VISIBLE);
            // buttons_layout2 is visible and the progress bar is gone, so the failure path has
            // brought the register buttons back.
            assertEquals(View.GONE, login.findViewById(R.id.progressBar_register).getVisibility());

            // Goes back to the code step, whose check now also fails on the network.
            login.findViewById(R.id.btn_back_register).performClick();
            login.findViewById(R.id.check_user_btn).performClick();
            waitUntil(() -> login.findViewById(R.id.check_user_btn).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, login.findViewById(R.id.progressBar1).getVisibility());
            // A network failure gets its own toast, which differs from the wrong-code message.
            assertEquals(login.getString(R.string.network_problem), lastToast());
        } finally {
            System.setProperty("shafadoc.server", address);
        }
    }

    @Test
    public void aNewCodeRegistersWithTheSmsCodeAndLogsIn() {
        // Both the server's config and the app's already-loaded flag are set, so the bootstrap and
        // the register screen agree that the mobile must be confirmed by SMS.
        server.data.getAsJsonObject("config").addProperty("confirmMobileNumberOnRegister", true);
        AppController.getInstance().confirmMobileNumberOnRegister = true;
        loadBootstrap();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.check_user_edittxt_id, "0023456787");
        login.findViewById(R.id.check_user_btn).performClick();
        waitUntil(() -> login.findViewById(R.id.register_parent).getVisibility() == View.VISIBLE && captchaAnswer() != null);

        type(login, R.id.edittxt_phone, "09351234567");
        ((EditText) login.findViewById(R.id.edittxt_captcha)).setText(captchaAnswer());
        login.findViewById(R.id.btn_register).performClick();
        waitUntil(login::isFinishing);
        // The log-in screen finishes and starts RegisterActivity. The test builds that activity
        // from the very intent that was started.
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), opened.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, opened).setup().get();
        waitUntil(() -> register.findViewById(R.id.register_content).getVisibility() == View.VISIBLE);
        // The code arrives by SMS: the consent screen's result fills the code field.
        deliverSms(register, lastSms("09351234567"));
        // deliverSms answers the consent prompt with the SMS text, and the screen has to pull a
        // six-digit code out of it.
        String code = text(register, R.id.edittxt_smscode);
        assertEquals(6, code.length());

        type(register, R.id.edittxt_fname, "مریم");
        type(register, R.id.edittxt_lname, "کاظمی");
        type(register, R.id.edittxt_fathername, "رضا");
        type(register, R.id.edittxt_codemelli, "0023456787");
        type(register, R.id.edittxt_mobile, "09351234567");
        // These are positions in the day, month and year spinners, not the values themselves. The
        // birthdate asserted below is what the app derives from the entries at these positions.
        select(register, R.id.day, 12);
        select(register, R.id.month, 5);
        select(register, R.id.year, 71);
        // Choosing female is checked further down as the stored sex flag being true.
        register.findViewById(R.id.female).performClick();
        register.findViewById(R.id.btn_reg).performClick();
        waitUntil(() -> register.findViewById(R.id.success_view).getVisibility() == View.VISIBLE);

        register.findViewById(R.id.btn_login).performClick();
        waitUntil(register::isFinishing);
        // After logging in, the account holds the national code, the birthdate in ISO date-time
        // form, and the sex flag.
        assertEquals("0023456787", account().getString("codemeli", null));
        assertEquals("1991-08-03T00:00:00", account().getString("birthdate", null));
        assertTrue(account().getBoolean("sex", false));
    }

    @Test
    public void aWrongRegistrationSmsCodeIsRefused() {
        server.data.getAsJsonObject("config").addProperty("confirmMobileNumberOnRegister", true);
        AppController.getInstance().confirmMobileNumberOnRegister = true;
        loadBootstrap();
        // Opens the screen directly with a national_code extra, skipping the log-in screen. The
        // controller is kept so the activity can be torn down at the end.
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class,
                new Intent().putExtra("national_code", "0023456787")).setup();
        RegisterActivity register = controller.get();
        waitUntil(() -> register.findViewById(R.id.register_content).getVisibility() == View.VISIBLE);
        type(register, R.id.edittxt_fname, "مریم");
        type(register, R.id.edittxt_lname, "کاظمی");
        type(register, R.id.edittxt_fathername, "رضا");
        type(register, R.id.edittxt_codemelli, "0023456787");
        type(register, R.id.edittxt_mobile, "09351234567");
        // This code was never sent by SMS, so the server refuses it.
        type(register, R.id.edittxt_smscode, "123456");
        select(register, R.id.day, 1);
        select(register, R.id.month, 1);
        select(register, R.id.year, 60);
        register.findViewById(R.id.btn_reg).performClick();
        // The refusal appears in a dialog whose text view carries the message, and the success
        // view stays hidden.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("کد وارد شده صحیح نمی‌باشد.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, register.findViewById(R.id.success_view).getVisibility());

        // Leaving the screen lets go of the SMS receiver.
        controller.pause().stop().destroy();
        // Once the activity is destroyed, no receiver is registered for SMS_RETRIEVED_ACTION any
        // longer.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)).isEmpty());
    }

    @Test
    public void confirmResendsTheCodeChecksItAndOpensLogIn() {
        // ConfirmActivity starts from a registration form already saved in the "register"
        // preferences. The date fields are stored as strings of Persian digits.
        SharedPreferences.Editor form = RuntimeEnvironment.getApplication().getSharedPreferences("register", 0).edit();
        form.putString("fname", "سارا").putString("lname", "نوری").putString("father", "حسین").putInt("sex", 1)
                .putString("codemelli", "0034567895").putString("year", "۱۳۷۰").putString("month", "۵").putString("day", "۱۲")
                .putString("mobile", "09127776655").putString("insur", "").putInt("insurance", 1).apply();
        ConfirmActivity confirm = Robolectric.buildActivity(ConfirmActivity.class, new Intent()
                .putExtra("codemelli", "0034567895").putExtra("phonenumber", "09127776655")).setup().get();
        // The resend button waits out its countdown first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // The button is enabled only after the countdown ends.
        assertTrue(confirm.findViewById(R.id.btn_sendsms).isEnabled());
        confirm.findViewById(R.id.btn_sendsms).performClick();
        // The resend counts as done once the server has recorded a new SMS for this mobile.
        waitUntil(() -> lastSms("09127776655") != null);

        type(confirm, R.id.confirm_edittxt, "000000");
        confirm.findViewById(R.id.confirm_btn).performClick();
        // A wrong code puts an error on the TextInputLayout instead of opening anything.
        waitUntil(() -> ((TextInputLayout) confirm.findViewById(R.id.confirm_edittxt)).getError() != null);

        // The code is the SMS text with every non-digit removed.
        type(confirm, R.id.confirm_edittxt, lastSms("09127776655").replaceAll("[^\\d]", ""));
        confirm.findViewById(R.id.confirm_btn).performClick();
        // A correct code opens an AlertDialog, and its positive button leads on to the log-in
        // screen.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, so the started intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(confirm).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());

        // The intent from the confirm screen carries enough for the log-in screen to log in by
        // itself. It finishes without any typing, and the name from the saved form ends up in the
        // account.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened).setup().get();
        waitUntil(login::isFinishing);
        assertEquals("سارا", account().getString("name", null));
    }

    @Test
    public void forgottenPasswordIsResetBySmsToTheMobileOnFile() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.check_user_edittxt_id, "0012345679");
        login.findViewById(R.id.check_user_btn).performClick();
        waitUntil(() -> login.findViewById(R.id.login_parent).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.forgetpassword).performClick();
        waitUntil(login::isFinishing);
        Intent opened = shadowOf(login).getNextStartedActivity();
        // The forget link passes on the mobile on file with its middle digits masked.
        assertEquals("0912***0000", opened.getStringExtra("mobile"));

        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, opened).setup().get();
        waitUntil(() -> captchaAnswer() != null);
        ((EditText) forget.findViewById(R.id.edittxt_captcha)).setText(captchaAnswer());
        // btn_phone1 sends the reset code to the mobile on file.
        forget.findViewById(R.id.btn_phone1).performClick();
        waitUntil(() -> forget.findViewById(R.id.forget_password2).getVisibility() == View.VISIBLE);

        // The server's unmasked mobile for this code is 09120000000, which fits the mask above.
        resetAndLogIn(forget, lastSms("09120000000"), "newpass1");
    }

    @Test
    public void forgottenPasswordIsResetAfterTheIdentityCheckToANewMobile() {
        // Created here but filled only by the listener added after the identity check, so the
        // check's own requests are not counted.
        List<Object> sent = new ArrayList<>();
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, new Intent()
                .putExtra("national_code", "0012345679").putExtra("mobile", "0912***0000")).setup().get();
        waitUntil(() -> captchaAnswer() != null);
        // btn_phone2 takes the path for a user who cannot use the mobile on file, and it begins
        // with an identity check.
        forget.findViewById(R.id.btn_phone2).performClick();
        type(forget, R.id.edittxt_codemelli, "0012345679");
        type(forget, R.id.edittxt_fathername, "حسن");
        ((MaterialSpinner) forget.findViewById(R.id.spinner_year)).setSelectedIndex(71);
        ((MaterialSpinner) forget.findViewById(R.id.spinner_month)).setSelectedIndex(5);
        ((MaterialSpinner) forget.findViewById(R.id.spinner_day)).setSelectedIndex(12);
        // The national code, father's name and birth-date spinner positions must match the
        // server's record for step five to open.
        forget.findViewById(R.id.btn_confirm4).performClick();
        waitUntil(() -> forget.findViewById(R.id.forget_password5).getVisibility() == View.VISIBLE);

        // A malformed mobile is flagged and not sent.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request);
        });
        ((EditText) forget.findViewById(R.id.edittxt_captcha)).setText(captchaAnswer());
        // Starts with 1 instead of 09, so the mobile is refused locally. The error shows at once
        // and nothing is queued, which is why there is no wait before the asserts.
        type(forget, R.id.edittxt_mobile, "19351234567");
        forget.findViewById(R.id.btn_confirm5).performClick();
        assertTrue(sent.isEmpty());
        assertNotNull(((TextInputLayout) forget.findViewById(R.id.edittxt_mobile)).getError());

        type(forget, R.id.edittxt_mobile, "09351234567");
        forget.findViewById(R.id.btn_confirm5).performClick();
        // A valid mobile gets the code and goes back to step two, the code and new-password form
        // that the other reset path also uses.
        waitUntil(() -> forget.findViewById(R.id.forget_password2).getVisibility() == View.VISIBLE);

        resetAndLogIn(forget, lastSms("09351234567"), "newpass2");
    }

    /**
     * Shared ending of both reset paths. The SMS fills the code field with its digits, a new
     * password is set, and step three offers log-in. Logging in must leave the account logged in
     * under national code 0012345679.
     */
    private void resetAndLogIn(ForgetPasswordActivity forget, String sms, String password) {
        deliverSms(forget, sms);
        assertEquals(sms.replaceAll("[^\\d]", ""), text(forget, R.id.edittxt_code));
        type(forget, R.id.edittxt_new_password, password);
        forget.findViewById(R.id.btn_confirm2).performClick();
        waitUntil(() -> forget.findViewById(R.id.forget_password3).getVisibility() == View.VISIBLE);
        forget.findViewById(R.id.btn_login).performClick();
        waitUntil(forget::isFinishing);
        assertTrue(account().getBoolean("logged", false));
        assertEquals("0012345679", account().getString("codemeli", null));
    }
}
