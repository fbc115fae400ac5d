package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.LoginActivity;
import ir.bravalia.shafadoc.application.AppController;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;

/** Base of the account screens' tests: helpers. */
public abstract class AccountsTestBase extends AppTest {

    /** What the splash does first: the insurances into AppController. */
    static void loadBootstrap() {
        Utils.getInsurances(new AsyncResponse<Void>() {
            @Override
            public void onResponse(Void response) {
            }

            @Override
            public void onErrorResponse(String error) {
            }
        });
        waitUntil(() -> AppController.getInstance().insurances != null);
    }

    /**
     * The SMS Retriever's broadcast for a received message: the screen opens the consent prompt,
     * which hands the message back.
     */
    static void deliverSms(Activity activity, String sms) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("consent")), SmsRetriever.SEND_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals("consent", prompt.getAction());
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
    }

    static SharedPreferences account() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("account", 0);
    }

    /** Types into an EditText, or into the EditText of a TextInputLayout. */
    static void type(Activity activity, int id, String text) {
        View view = activity.findViewById(id);
        EditText editText = view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (EditText) view;
        editText.setText(text);
    }

    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return (view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (TextView) view).getText().toString();
    }

    static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest custom toast. */
    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_txt)).getText().toString();
    }

    /** Captcha replies the app has taken in this test. */
    private static int captchasReceived;

    /** A captcha's request is done once its reply has been handed to the screen, which then holds its token. */
    @Before
    public void countCaptchas() {
        captchasReceived = 0;
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("/captcha"))
                captchasReceived++;
        });
    }

    /**
     * The answer the server keeps for the captcha it drew last, once the app has its reply (else null):
     * the server stores the answer before it sends the image, and an answer typed before the token
     * arrives goes out without it.
     */
    static String captchaAnswer() {
        if (captchasReceived == 0 || !server.data.has("captchas")) return null;
        String answer = null;
        for (Map.Entry<String, JsonElement> e : server.data.getAsJsonObject("captchas").entrySet())
            answer = e.getValue().getAsString();
        return answer;
    }

    /** The text of the last SMS the server sent to the mobile, or null. */
    static String lastSms(String mobile) {
        if (!server.data.has("sms")) return null;
        String text = null;
        for (JsonElement e : server.data.getAsJsonArray("sms")) {
            JsonObject sms = e.getAsJsonObject();
            if (sms.get("mobile").getAsString().equals(mobile)) text = sms.get("text").getAsString();
        }
        return text;
    }

    /** Logs in as a user would when the app hands the log-in screen the credentials. */
    static void logIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent()
                .putExtra("username", username).putExtra("pass", password)).setup().get();
        waitUntil(login::isFinishing);
        assertTrue(account().getBoolean("logged", false));
    }
}
