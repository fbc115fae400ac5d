/*
 * Exercises a doctor's office page opened for node 2, which is a ViewPager with gallery, comments
 * and about fragments. On the about page, a logged-in user likes, bookmarks, sets a slot alarm,
 * calls and reserves, and each action is checked against the server data or the intent it starts.
 * Comments are shown with Persian dates, and new comments and replies reach both the server and
 * the list. Tapping a gallery image opens the full-screen gallery. A visitor who is not logged in
 * is sent to the login screen. open() builds the page and waits for its pager adapter;
 * nextStarted() takes started intents one at a time in order.
 */
package ir.bravalia.shafadoc.centres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.activities.ClinicActivity;
import ir.bravalia.shafadoc.activities.ImageGalleryActivity;
import ir.bravalia.shafadoc.activities.LoginActivity;
import ir.bravalia.shafadoc.activities.ReservationActivity;
import ir.bravalia.shafadoc.fragments.ClinicAboutFragment;
import ir.bravalia.shafadoc.fragments.CommentFragment;
import ir.bravalia.shafadoc.fragments.NodeImageGalleryFragment;

/** A doctor's office page, as search results, bookmarks and pushes open it. */
public class ClinicActivityTest extends CentreTest {

    private ClinicActivity open() {
        // The extras carry the node id 2 and its name. reserveType true goes along with them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClinicActivity.class)
                .putExtra("nodeId", 2L).putExtra("nodeName", "مطب دکتر احمدی").putExtra("reserveType", true);
        ClinicActivity activity = Robolectric.buildActivity(ClinicActivity.class, intent).setup().get();
        // The pager's adapter is set once the node's data has arrived; fragments are looked up
        // only after that.
        waitUntil(() -> ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter() != null);
        return activity;
    }

    private static Intent nextStarted() {
        // Each call removes one intent from the application's queue. Assertions therefore follow
        // the order in which the clicks started screens.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aboutTabLikesBookmarksAlarmsCallsAndReserves() {
        logIn();
        ClinicActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // The page opens on the last of its three pages, index 2.
        assertEquals(2, pager.getCurrentItem());
        android.view.View about = fragment(activity, ClinicAboutFragment.class).getView();
        assertEquals("دکتر علی احمدی", ((TextView) about.findViewById(R.id.doc_title)).getText().toString());

        about.findViewById(R.id.doc_like).performClick();
        TextView likes = about.findViewById(R.id.doc_like_txt);
        // The displayed count and the server's stored likes for the first doctor must both read 4
        // once the like request returns.
        waitUntil(() -> likes.getText().toString().equals("4"));
        assertEquals(4, server.data.getAsJsonArray("doctors").get(0).getAsJsonObject().get("likes").getAsInt());

        about.findViewById(R.id.bookmark_button).performClick();
        // The bookmark goes to the server for doctor 7 and is also kept locally.
        waitUntil(() -> seedUser().getAsJsonArray("bookmarks").size() == 1);
        assertEquals(7, seedUser().getAsJsonArray("bookmarks").get(0).getAsLong());
        assertTrue(Utils.getBookmarks(activity).contains(7L));

        about.findViewById(R.id.reserve_alarm_button).performClick();
        // The alarm pairs the page's node id 2 with doctor 7.
        waitUntil(() -> seedUser().getAsJsonArray("res_time_alarms").size() == 1);
        JsonObject alarm = seedUser().getAsJsonArray("res_time_alarms").get(0).getAsJsonObject();
        assertEquals(2, alarm.get("nodeId").getAsLong());
        assertEquals(7, alarm.get("docId").getAsLong());

        activity.findViewById(R.id.fab_tell).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // Tapping call opens the dialer with the office's number as a tel: URI; it does not place
        // the call directly.
        assertEquals("tel:02166112233", call.getDataString());

        about.findViewById(R.id.reserveButton).performClick();
        Intent reserve = nextStarted();
        assertEquals(ReservationActivity.class.getName(), reserve.getComponent().getClassName());
        // The reservation screen takes underscored keys, node_id and doc_id, unlike the nodeId key
        // used to open this page.
        assertEquals(2L, reserve.getLongExtra("node_id", 0));
        assertEquals(7L, reserve.getLongExtra("doc_id", 0));
    }

    @Test
    public void commentsShowTheirDatesAndTakeNewCommentsAndReplies() {
        logIn();
        ClinicActivity activity = open();
        CommentFragment comments = fragment(activity, CommentFragment.class);
        // list() lays the RecyclerView out first; without that, no view holder exists for position
        // 0.
        android.view.View first = row(list(comments.getView(), R.id.recyclerView), 0);
        // 2024-05-01 is 12 Ordibehesht 1403 (month 2, not 1)
        assertEquals(Utils.convertNumberToPersian("1403/02/12 - 9:07"), ((TextView) first.findViewById(R.id.date)).getText().toString());
        // The first seeded comment has one reply nested under it.
        assertEquals(1, ((android.view.ViewGroup) first.findViewById(R.id.replies)).getChildCount());

        // The floating button opens the comment form dialog that addComment then fills.
        activity.findViewById(R.id.fab).performClick();
        addComment("نوبت دهی منظم بود");
        RecyclerView list = list(comments.getView(), R.id.recyclerView);
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // The list's two rows are top-level comments, while the server's array also holds replies.
        // The new comment is at index 2 and has parent_id 0, which marks a top-level comment.
        JsonObject added = server.data.getAsJsonArray("comments").get(2).getAsJsonObject();
        assertEquals(7, added.get("doc_id").getAsLong());
        assertEquals(0, added.get("parent_id").getAsLong());
        assertEquals("علی", added.get("client_name").getAsString());

        // a reply to the new comment goes under it, on the server and in the list
        row(laidOut(list), 1).findViewById(R.id.reply).performClick();
        addComment("ممنون");
        // The list is laid out again on every check, because the row's replies change after the
        // earlier layout pass.
        waitUntil(() -> ((android.view.ViewGroup) row(laidOut(list), 1).findViewById(R.id.replies)).getChildCount() == 1);
        // The reply is stored at index 3, and its parent_id is the new comment's id.
        assertEquals(added.get("id").getAsLong(), server.data.getAsJsonArray("comments").get(3).getAsJsonObject().get("parent_id").getAsLong());
    }

    private static void addComment(String text) {
        // The form is the most recent dialog, so the button that opens it must be clicked just
        // before.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.comment_text)).setText(text);
        form.findViewById(R.id.comment_add).performClick();
    }

    @Test
    public void galleryOpensTheFullScreenGallery() {
        // No login is needed to view the gallery.
        ClinicActivity activity = open();
        NodeImageGalleryFragment gallery = fragment(activity, NodeImageGalleryFragment.class);
        // The gallery fragment's root view is the RecyclerView itself. It is laid out so that a
        // row exists at position 0.
        row(laidOut((androidx.recyclerview.widget.RecyclerView) gallery.getView()), 0).performClick();
        Intent intent = nextStarted();
        assertEquals(ImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c1.jpg", intent.getStringArrayExtra("images")[0]);
        // The started intent is reused as is, so the full-screen gallery shows exactly the image
        // list it carries, one page for one image.
        ImageGalleryActivity full = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) full.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void aVisitorIsSentToLogInToBookmarkOrComment() {
        // No logIn() here, so the page runs as a guest.
        ClinicActivity activity = open();
        fragment(activity, ClinicAboutFragment.class).getView().findViewById(R.id.bookmark_button).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.fab).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        JsonArray bookmarks = seedUser().getAsJsonArray("bookmarks");
        // The bookmark click started the login screen instead of sending a request, so the
        // server's bookmarks stay empty.
        assertEquals(0, bookmarks.size());
    }
}
