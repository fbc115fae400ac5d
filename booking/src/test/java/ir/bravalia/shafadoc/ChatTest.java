/*
 * Tests the chat list and a single chat against the test server's HTTP chat service and its socket
 * server. A second socket plays the doctor, user 31, opposite the app's user 12. Before each test
 * the account is marked logged in and the splash is created, so the app's static socket connects
 * and the server lists both sockets as online. The doctor posts through asDoctor over HTTP and
 * emits on its own socket, while the app's outgoing messages are checked through the doctor's
 * "message recieved" events and the server's stored chat_messages. Every screen is built through
 * open so that closeSockets can destroy it, and after each test the static socket, its listeners
 * and ChatActivity's static LiveData are cleared so nothing carries over to the next test.
 */
package ir.bravalia.shafadoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;
import ir.bravalia.shafadoc.Models.Chat.OnlineUsers;
import ir.bravalia.shafadoc.activities.ChatActivity;
import ir.bravalia.shafadoc.activities.DetailChatActivity;
import ir.bravalia.shafadoc.activities.SplashActivity;
import stub.Chat;

/** The chat list and a chat's messages, with the doctor on the other end of the socket. */
public class ChatTest extends AppTest {
    /**
     * The doctor's own socket, kept apart from the app's SplashActivity.socket.
     */
    private Socket doctor;
    /**
     * Filled on the socket library's event thread while the test thread polls it, hence a
     * copy-on-write list.
     */
    private final List<String> doctorReceived = new CopyOnWriteArrayList<>();
    /**
     * Every controller built by open, so closeSockets can destroy each one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Builds and resumes a screen and remembers its controller for teardown.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @Before
    public void signInToTheChat() throws Exception {
        // The chat service's HTTP base is the test server's address with its "/api/" part removed.
        System.setProperty("shafadoc.chat", server.address().replace("/api/", ""));
        System.setProperty("shafadoc.chat.socket", Chat.socketAddress());
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before the splash reads them.
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putBoolean("logged", true).putLong("id", 12).putString("token", "seed-token").commit();
        // the splash, for a logged-in user, loads the user, signs into the chat and opens a new socket
        Socket earlier = SplashActivity.socket;
        // Only create is run. The test waits for SplashActivity.socket to be a new object and
        // connected, because the static field may still hold the previous test's socket.
        Robolectric.buildActivity(SplashActivity.class).create();
        waitUntil(() -> SplashActivity.socket != earlier && SplashActivity.socket.connected());
        // Signing in to the chat has stored the chat token for user 12.
        assertEquals("chat-token-12", app.getSharedPreferences("account", Context.MODE_PRIVATE).getString("chat_user_token", null));

        IO.Options own = new IO.Options();
        // forceNew gives the doctor its own connection instead of sharing the manager the client
        // keeps for the same address.
        own.forceNew = true;
        doctor = IO.socket(Chat.socketAddress(), own);
        // The first argument of each relayed message is kept as a string so it can be parsed as
        // JSON later.
        doctor.on("message recieved", args -> doctorReceived.add(String.valueOf(args[0])));
        // Emitted before connect: the client buffers it and sends it once connected, which joins
        // the socket to user 31.
        doctor.emit("setup", "31");
        doctor.connect();
        waitUntil(() -> doctor.connected());
        // both sockets are in their users' rooms once the server reports them online
        waitUntil(() -> online(SplashActivity.socket.id()) && online(doctor.id()));
    }

    /**
     * True once the server's online-users list, as the app last received it, contains the given
     * socket id.
     */
    private static boolean online(String socket) {
        List<OnlineUsers> users = SplashActivity.onlineUsers.getValue();
        return users != null && users.stream().anyMatch(user -> user.getSocket().equals(socket));
    }

    @After
    public void closeSockets() {
        // Screens are destroyed first, so they are gone before the sockets close.
        for (ActivityController<?> controller : opened)
            controller.pause().stop().destroy();
        doctor.disconnect();
        // the socket ends with the test, and with it the listeners this test's screens put on it
        SplashActivity.socket.off();
        SplashActivity.socket.disconnect();
        // and the last message the socket handed on, which a chat opened later would show again
        ChatActivity.recivedMessage = new MutableLiveData<>();
    }

    /** The doctor's side: a call to the chat service with the doctor's chat token. */
    private static String asDoctor(String path, String form) throws Exception {
        // Sends a form-encoded POST to the chat service as the doctor, using the doctor's bearer
        // token.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.address() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer chat-token-31");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // getInputStream throws on an HTTP error status, so a refused call fails the test.
        // Otherwise the whole reply body is returned, for example a sent message's JSON.
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        return body.toString("UTF-8");
    }

    /** Lays the list out as a 1000x2000 screen would and gives its rows' count. */
    private static int rows(RecyclerView list) {
        // Robolectric does not lay out views by itself. Measuring and laying out makes the
        // RecyclerView bind its rows, and the child count is the number that fit in 2000 pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theChatListShowsUnreadCountsOnlineDotsAndNewMessages() throws Exception {
        ChatActivity chats = open(ChatActivity.class, null);
        RecyclerView list = chats.findViewById(R.id.recyclerView);
        // Without an item animator, an updated row replaces the old one instead of both staying as
        // children during a change animation.
        list.setItemAnimator(null);
        waitUntil(() -> rows(list) == 1);

        View row = list.getChildAt(0);
        assertEquals("علی احمدی", text(row, R.id.name_chat));
        assertEquals("سلام، سوال خود را بپرسید.", text(row, R.id.message_chat));
        // One unread message from the doctor.
        assertEquals("1", text(row, R.id.number_chat));
        // The online dot changes only after the online-users list reaches the adapter, so the test
        // polls the drawable's resource id.
        waitUntil(() -> rows(list) == 1 && shadowOf(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.user_state)).getDrawable())
                .getCreatedFromResId() == R.drawable.online_user);

        // The service stores the message first. The JSON it returns is what the doctor's socket
        // then emits as the new message.
        String sent = asDoctor("chat/send", "chatId=c1&content=%D9%86%D8%AA%DB%8C%D8%AC%D9%87+%D8%A2%D8%B2%D9%85%D8%A7%DB%8C%D8%B4&time=10:05&type=text");
        doctor.emit("new message", sent);
        // The row updates in place: still a single row, its unread count goes from 1 to 2, and it
        // shows the new text as the last message.
        waitUntil(() -> rows(list) == 1 && text(list.getChildAt(0), R.id.number_chat).equals("2"));
        assertEquals("نتیجه آزمایش", text(list.getChildAt(0), R.id.message_chat));
    }

    private DetailChatActivity openTheChat() {
        ChatActivity chats = open(ChatActivity.class, null);
        RecyclerView list = chats.findViewById(R.id.recyclerView);
        waitUntil(() -> rows(list) == 1);
        // Clicking the row starts DetailChatActivity, and the intent is recorded instead of being
        // run.
        list.getChildAt(0).performClick();
        Intent open = shadowOf(chats).getNextStartedActivity();
        assertEquals(DetailChatActivity.class.getName(), open.getComponent().getClassName());
        // the system hands the chat on in a parcel
        Parcel parcel = Parcel.obtain();
        // Writing the intent out and reading it back gives the screen a copy, so its extras must
        // survive being parcelled.
        open.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return open(DetailChatActivity.class, delivered);
    }

    @Test
    public void aMessageIsSentStoredAndRelayedToTheDoctor() {
        DetailChatActivity chat = openTheChat();
        RecyclerView messages = chat.findViewById(R.id.recyclerView);
        // The chat's history holds the doctor's greeting alone.
        waitUntil(() -> messages.getAdapter().getItemCount() == 1);
        // opening the chat marks the doctor's message read
        waitUntil(() -> server.data.getAsJsonArray("chat_messages").get(0).getAsJsonObject().getAsJsonArray("readBy").size() == 1);

        ((EditText) chat.findViewById(R.id.message)).setText("سلام دکتر، فشار خونم بالاست");
        chat.findViewById(R.id.sendIcon).performClick();
        // The app's message is passed on to the doctor's socket.
        waitUntil(() -> doctorReceived.size() == 1);

        JsonObject relayed = JsonParser.parseString(doctorReceived.get(0)).getAsJsonObject();
        assertEquals("سلام دکتر، فشار خونم بالاست", relayed.get("content").getAsString());
        // The relayed message names user 12 as its sender, and the server now stores it after the
        // doctor's message.
        assertEquals("12", relayed.getAsJsonObject("sender").get("_id").getAsString());
        assertEquals(2, server.data.getAsJsonArray("chat_messages").size());
    }

    @Test
    public void aReplyQuotesTheMessage() {
        DetailChatActivity chat = openTheChat();
        RecyclerView messages = chat.findViewById(R.id.recyclerView);
        messages.setItemAnimator(null);
        waitUntil(() -> rows(messages) == 1);

        // A long press on the doctor's message shows the reply bar.
        messages.getChildAt(0).performLongClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.replyParent).getVisibility());
        chat.findViewById(R.id.replyLayout).performClick();
        assertEquals("سلام، سوال خود را بپرسید.", ((TextView) chat.findViewById(R.id.ReplyUserMessage)).getText().toString());
        ((EditText) chat.findViewById(R.id.message)).setText("بله، سوالی دارم");
        chat.findViewById(R.id.sendIcon).performClick();
        waitUntil(() -> doctorReceived.size() == 1);

        JsonObject stored = server.data.getAsJsonArray("chat_messages").get(1).getAsJsonObject();
        // The stored reply points at m1, the id of the quoted first message.
        assertEquals("m1", stored.get("replyTo").getAsString());
        // Waits until the second row is bound with its reply layout, then checks both the quoted
        // text and the user's own text.
        waitUntil(() -> rows(messages) == 2 && messages.getChildAt(1).findViewById(R.id.replyUserText) != null);
        assertEquals("سلام، سوال خود را بپرسید.", text(messages.getChildAt(1), R.id.replyUserText));
        assertEquals("بله، سوالی دارم", text(messages.getChildAt(1), R.id.firstUserText));
    }

    @Test
    public void aPickedDocumentIsUploadedAndSent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File picked = new File(app.getFilesDir(), "picked/report.txt");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), "قند خون ناشتا ۹۵".getBytes(StandardCharsets.UTF_8));
        // the phone's providers: the picker's files and the permission helper's
        ProviderInfo files = new ProviderInfo();
        files.authority = "ir.bravalia.shafadoc.provider";
        files.grantUriPermissions = true;
        // FileProvider accepts its provider info only when grantUriPermissions is set.
        Robolectric.buildContentProvider(FileProvider.class).create(files);
        Robolectric.setupContentProvider(TedPermissionProvider.class, "ir.bravalia.shafadoc.tedpermissionprovider");
        // Granted in advance so the permission helper has nothing to ask for.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DetailChatActivity chat = openTheChat();
        RecyclerView messages = chat.findViewById(R.id.recyclerView);
        messages.setItemAnimator(null);
        waitUntil(() -> rows(messages) == 1);

        chat.findViewById(R.id.attachIcon).performClick();
        // the permission helper's screen finds the permissions granted and hands on to the picker
        open(TedPermissionActivity.class, shadowOf(chat).getNextStartedActivity());
        // The chooser starts after the permission screen, so it is the next intent recorded on the
        // chat.
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        Uri uri = FileProvider.getUriForFile(app, "ir.bravalia.shafadoc.provider", picked);
        Intent pickedFile = new Intent().setData(uri);
        // Hands the FileProvider URI back as the picked file, the way a picker would.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, pickedFile);
        // a message typed while the file uploads
        ((EditText) chat.findViewById(R.id.message)).setText("جواب آزمایش را فرستادم");
        chat.findViewById(R.id.sendIcon).performClick();
        // Two relays are expected: the document once its upload is done, and the typed text.
        waitUntil(() -> doctorReceived.size() == 2);
        // each waiting entry is replaced by its own message from the server
        waitUntil(() -> rows(messages) == 3 && messages.getAdapter().getItemViewType(1) == 0
                && text(messages.getChildAt(2), R.id.firstUserText).equals("جواب آزمایش را فرستادم"));

        // The order of the two relays depends on when the upload finishes, so the document is
        // whichever one has type "document".
        JsonObject relayed = JsonParser.parseString(doctorReceived.get(0)).getAsJsonObject();
        if (!relayed.get("type").getAsString().equals("document"))
            relayed = JsonParser.parseString(doctorReceived.get(1)).getAsJsonObject();
        assertEquals("document", relayed.get("type").getAsString());
        String path = relayed.get("content").getAsString();
        // The server stores the upload under a name that ends with a dash and the original file
        // name.
        assertTrue(path.endsWith("-report.txt"));
        // The relative path is fetched from the server root, and its bytes must equal the picked
        // file's.
        try (InputStream in = new URL(server.address().replace("/api/", "") + path).openStream()) {
            assertEquals("قند خون ناشتا ۹۵", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The device's media store: a saved file's bytes land in one file. */
    public static class Documents extends ReservationTest.Pictures {
        /**
         * Set by the test before the provider is registered; every openFile call targets this one
         * file.
         */
        static File saved;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert returns the same item URI, ending in /1.
            return Uri.withAppendedPath(uri, "1");
        }
    }

    @Test
    public void theDoctorsDocumentIsDownloaded() throws Exception {
        Documents.saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved");
        // Registered under the "media" authority so the app's MediaStore insert and write reach
        // Documents.
        Robolectric.setupContentProvider(Documents.class, "media");
        String boundary = "b0";
        // The doctor uploads the document directly with a hand-built multipart body that uses the
        // boundary b0.
        HttpURLConnection upload = (HttpURLConnection) new URL(server.address() + "upload/document").openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.setRequestProperty("Authorization", "Bearer chat-token-31");
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(("--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"advice.txt\"\r\n\r\nروزی دو لیوان آب").getBytes(StandardCharsets.UTF_8));
            // and bytes that are no text, as a scan or a PDF holds
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 0x00, (byte) 0x80});
            // Closing boundary of the multipart body.
            out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The reply body is the stored path, which becomes the content of a document message the
        // doctor sends.
        String path = new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        asDoctor("chat/send", "chatId=c1&type=document&time=10:10&content=" + path);

        DetailChatActivity chat = openTheChat();
        RecyclerView messages = chat.findViewById(R.id.recyclerView);
        messages.setItemAnimator(null);
        // Two rows: the greeting and the doctor's document.
        waitUntil(() -> rows(messages) == 2);
        // The row shows the stored file name, which is the last segment of the path.
        String name = path.substring(path.lastIndexOf('/') + 1);
        assertEquals(name, text(messages.getChildAt(1), R.id.second_doc_name));

        messages.getChildAt(1).performClick();
        // Clicking the document downloads it, and the wait ends once exactly one MediaStore insert
        // has been made.
        waitUntil(() -> shadowOf(chat.getContentResolver()).getInsertStatements().size() == 1);
        ContentValues saved = shadowOf(chat.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(name, saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("text/plain", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        try (InputStream in = new URL(server.address().replace("/api/", "") + path).openStream()) {
            // The saved file must match what the server serves byte for byte, including the bytes
            // that are not text.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Documents.saved.toPath()));
        }
    }
}
