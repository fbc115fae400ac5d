package ir.bravalia.shafadoc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import ir.bravalia.shafadoc.Utils.Utils;
import stub.StubServer;

/** Base of the booking app's tests: the stand-in server on loopback, fresh data for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;

    @Before
    public void startServer() throws IOException {
        if (server == null)
            server = StubServer.start(0);
        // each Robolectric sandbox has its own copy of this class and its server
        System.setProperty("shafadoc.server", server.address());
        server.reset();
        // a new start: no token kept from another test's account
        Utils.logOut(RuntimeEnvironment.getApplication(), null, false);
    }

    /** On a device FirebaseInitProvider starts Firebase with the process; Robolectric creates providers on first use. */
    @Before
    public void startFirebase() {
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("ir.bravalia.shafadoc.firebaseinitprovider").close();
    }

    @After
    public void stopFirebase() {
        for (FirebaseApp app : FirebaseApp.getApps(RuntimeEnvironment.getApplication()))
            app.delete();
    }

    /** Runs the main looper until the condition holds (server replies arrive on it), or fails after 10 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
