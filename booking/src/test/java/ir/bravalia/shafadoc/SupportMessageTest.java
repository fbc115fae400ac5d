/*
 * Tests the support conversation screen against the test server for a user already logged in. The
 * setup writes the account preferences before building the activity, then waits for the adapter's
 * list to be loaded from the server, which holds one message from support. The tests send a
 * message that is stored, one the server answers with "false", and one too short to send, and they
 * also dial the support number from the menu.
 */
package ir.bravalia.shafadoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import ir.bravalia.shafadoc.Adapter.SupportMessageAdapter;
import ir.bravalia.shafadoc.activities.SupportMessageActivity;
import ir.bravalia.shafadoc.application.AppController;

/** The user's messages with support, sending one, calling support. */
public class SupportMessageTest extends AppTest {
    private SupportMessageActivity activity;
    private SupportMessageAdapter adapter;

    @Before
    public void logInAndOpen() {
        // commit() writes synchronously, so the activity created next already sees user 12 as
        // logged in with a token.
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putBoolean("logged", true).putLong("id", 12).putString("token", "seed-token").commit();
        ActivityController<SupportMessageActivity> controller = Robolectric.buildActivity(SupportMessageActivity.class).setup();
        activity = controller.get();
        adapter = (SupportMessageAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter();
        // The list stays null until the server's conversation has been loaded, and each test reads
        // it.
        waitUntil(() -> adapter.getList() != null);
    }

    @Test
    public void showsTheConversationAndSendsAQuestion() {
        assertEquals(1, adapter.getList().size());
        assertFalse(adapter.getList().get(0).fromClient);
        // A message from support is shown with view type 1.
        assertEquals(1, adapter.getItemViewType(0));

        EditText input = activity.findViewById(R.id.editText);
        input.setText("نوبت من برای فردا ثبت نشده است لطفا بررسی کنید");
        activity.findViewById(R.id.send_fab).performClick();
        // The list only grows once the server has accepted the message.
        waitUntil(() -> adapter.getList().size() == 2);

        assertTrue(adapter.getList().get(1).fromClient);
        assertEquals("نوبت من برای فردا ثبت نشده است لطفا بررسی کنید", adapter.getList().get(1).message);
        assertEquals("", input.getText().toString());
        // The server's stored conversation grows from one message to two, and the new one is
        // recorded as from the client.
        assertEquals(2, server.data.getAsJsonArray("support_messages").size());
        assertEquals("client", server.data.getAsJsonArray("support_messages").get(1).getAsJsonObject().get("creator_type").getAsString());
    }

    @Test
    public void aRejectedQuestionStaysInTheInput() {
        // This route replaces the send handler of this test's server, so the finally block
        // discards that server.
        server.route("POST", "support/messages/send", call -> "false");
        try {
            EditText input = activity.findViewById(R.id.editText);
            input.setText("نوبت من برای فردا ثبت نشده است لطفا بررسی کنید");
            activity.findViewById(R.id.send_fab).performClick();
            // The input is disabled while the request is in flight, so its being enabled again
            // marks the reply as handled.
            waitUntil(input::isEnabled);

            assertEquals(1, adapter.getList().size());
            assertEquals("نوبت من برای فردا ثبت نشده است لطفا بررسی کنید", input.getText().toString());
        } finally {
            // the next test gets a server with its own routes
            server.stop();
            server = null;
        }
    }

    @Test
    public void aQuestionOfFewerThanSixWordsIsNotSent() {
        EditText input = activity.findViewById(R.id.editText);
        // Four words, below the six the screen requires.
        input.setText("نوبت من ثبت نشده");
        activity.findViewById(R.id.send_fab).performClick();
        // Nothing should reach the server, so idling the main looper is enough to let the click
        // settle before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, adapter.getList().size());
        assertEquals(1, server.data.getAsJsonArray("support_messages").size());
        assertEquals("نوبت من ثبت نشده", input.getText().toString());
    }

    @Test
    public void callDialsTheSupportNumber() {
        // Set on the AppController singleton so that the dial intent carries a known number.
        AppController.getInstance().supportTell = "tel:02188776655";
        // A menu item with id 0 is expected to start the dial intent.
        activity.onOptionsItemSelected(new RoboMenuItem(0));

        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02188776655", dial.getDataString());
    }
}
