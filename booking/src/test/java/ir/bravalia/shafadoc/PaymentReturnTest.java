/*
 * Tests the return from online payment into the app for slot 101 at centre 2, with the seed user
 * logged in before each test. payOnline() switches the centre to online payment, reserves from the
 * new-reservation screen and gives back the payment page that was started. returnFromPayment()
 * fetches that page over HTTP and opens the link it answers with, through the same deep-link
 * resolution a browser would trigger. The unpaid case shows a failure dialog and keeps the
 * capacity; in the paid case, the test itself posts the reservation to the server first, then
 * follows the dialog to a progress screen and, a minute later, the receipt.
 */
package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ir.bravalia.shafadoc.activities.NewReservationActivity;
import ir.bravalia.shafadoc.activities.PaymentCompletedActivity;
import ir.bravalia.shafadoc.activities.ProgressActivity;
import ir.bravalia.shafadoc.activities.ReservedTimesWebViewActivity;

/** The return from online payment, with the outcome the billing stand-in gives. */
public class PaymentReturnTest extends AppTest {

    /** Reserves Dr. Ahmadi's 9:00 slot at a centre that takes payment online; gives the payment page opened. */
    static Uri payOnline() {
        // Set before the screen opens, so the reserve button goes to payment instead of reserving
        // directly.
        ReservationTest.node(2).addProperty("paymentMode", "Online");
        Intent toNew = new Intent(RuntimeEnvironment.getApplication(), NewReservationActivity.class)
                .putExtra("ftId", 101L).putExtra("nodeId", 2L).putExtra("date", "1405/1/1").putExtra("time", "09:00 - 09:30");
        NewReservationActivity newReservation = Robolectric.buildActivity(NewReservationActivity.class, toNew).setup().get();
        ReservationTest.choosePatient(newReservation);
        newReservation.findViewById(R.id.reserveButton).performClick();
        // With online payment the screen finishes and the payment page is started from the
        // application context, so it is read from the application's shadow.
        assertTrue(newReservation.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
    }

    /**
     * Plays the browser: opens the payment page on this machine (the site reads the address's
     * "//fa" as "/fa") and follows its link back into the app.
     */
    static PaymentCompletedActivity returnFromPayment(Uri paymentPage) throws Exception {
        String link;
        // The page path may begin with "//"; replaceFirst collapses the leading slashes to one,
        // and "/api/" is cut from the server address. For example, "//fa/mobilePayment/101/12" is
        // fetched as "/fa/mobilePayment/101/12" from the site root.
        try (InputStream in = new URL(server.address().replace("/api/", "") + paymentPage.getPath().replaceFirst("^/+", "/")).openStream()) {
            // The whole response body is taken as the link back into the app.
            link = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return openReturnLink(link);
    }

    /** The browser opens the payment page's link back into the app. */
    static PaymentCompletedActivity openReturnLink(String link) {
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity confirms that the manifest routes this browsable VIEW link to
        // PaymentCompletedActivity before the activity is built with it.
        assertEquals(PaymentCompletedActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(deepLink, 0).activityInfo.name);
        return Robolectric.buildActivity(PaymentCompletedActivity.class, deepLink).setup().get();
    }

    @Before
    public void logInSeedUser() throws Exception {
        ReservationTest.logIn();
    }

    @Test
    public void unpaidShowsTheFailure() throws Exception {
        Uri paymentPage = payOnline();
        // The payment path names slot 101 and user 12.
        assertEquals("/fa/mobilePayment/101/12", paymentPage.getPath().replaceFirst("^//", "/"));
        PaymentCompletedActivity activity = returnFromPayment(paymentPage);
        assertEquals(activity.getString(R.string.payment_not_successful),
                ((TextView) ReservationTest.latestDialog().findViewById(R.id.text)).getText().toString());
        // Nothing was paid, so the slot's capacity stays at 2.
        assertEquals(2, ReservationTest.slot(101).get("capacity").getAsInt());
    }

    @Test
    public void paidShowsSuccessThenTheReceipt() throws Exception {
        payOnline();
        // the bank's side, played by this test alone: the payment goes through, the centre reserves
        // the slot, and the payment page links back with the reservation
        HttpURLConnection reserve = (HttpURLConnection) new URL(server.address() + "reservation/reserve").openConnection();
        // Posting ftId and userId with the seed token reserves the slot on the server, as the
        // payment's completion would; the server answers {"return":true}.
        reserve.setRequestMethod("POST");
        reserve.setDoOutput(true);
        reserve.setRequestProperty("Authorization", "Bearer seed-token");
        reserve.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = reserve.getOutputStream()) {
            out.write("ftId=101&userId=12".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("{\"return\":true}", new String(reserve.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The return link carries reservation id 900.
        PaymentCompletedActivity activity = openReturnLink("shafadoc://payment/successful/900/1");
        // The paid reservation took one place: capacity went from 2 to 1.
        assertEquals(1, ReservationTest.slot(101).get("capacity").getAsInt());
        // Cleared so the next started activity read below is one that the dialog's button starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ReservationTest.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ProgressActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A minute of main-looper time passes after the progress screen before the receipt screen
        // is started.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        Intent receipt = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReservedTimesWebViewActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals(900L, receipt.getLongExtra("id", 0));
        // The receipt opens with the id and the "/fa/PrintV3/" path as extras.
        assertEquals("/fa/PrintV3/", receipt.getStringExtra("url"));
    }
}
