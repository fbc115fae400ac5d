package ir.bravalia.shafadoc.centres;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;

import ir.bravalia.shafadoc.AppTest;

/** Helpers of the centre pages' tests: log the seed user in, find a page's fragments and rows. */
abstract class CentreTest extends AppTest {

    /** Logs the seed user in as Utils.logIn leaves the account (the seed gives the user a token). */
    static void logIn() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putBoolean("logged", true).putLong("id", 12).putString("name", "علی").putString("family", "رضایی")
                .putString("token", "seed-token").commit();
    }

    static JsonObject seedUser() {
        return server.data.getAsJsonArray("users").get(0).getAsJsonObject();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Lays the list out (Robolectric gives views no size) so its rows exist, and returns it. */
    static RecyclerView list(View root, int id) {
        return laidOut(root.findViewById(id));
    }

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the main looper a little ahead, so that posted frame callbacks (menus) run too. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

}
