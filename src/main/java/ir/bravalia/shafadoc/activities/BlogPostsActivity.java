/*
 * Fetches the site's RSS feed through Trans under this screen's tag, parses it into RSSFeedModel
 * items and lists them in a vertical RecyclerView. The spinner is shown before each request and
 * hidden on either outcome. A network error and a feed that fails to parse both end in an
 * indefinite snackbar, and its retry action calls getPosts again, which sends a fresh request.
 * Because the request carries TAG, BaseActivity.finish cancels it if the screen closes first.
 */
package ir.bravalia.shafadoc.activities;

import android.os.Bundle;
import android.util.Xml;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ir.bravalia.shafadoc.Adapter.BlogPostAdapter;
import ir.bravalia.shafadoc.Models.RSSFeedModel;
import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.Utils.Utils;
import ir.bravalia.shafadoc.interfaces.AsyncResponse;
import ir.bravalia.shafadoc.network.Trans;

/** The latest health news: the posts of the site's RSS feed, each opening its article. */
public class BlogPostsActivity extends BaseActivity {
    private static final String TAG = "BlogPostsActivity";
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_posts);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("اخبار سلامت");
        setSupportActionBar(toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        getPosts();
    }

    private void getPosts() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        Trans.getBlogPosts(new AsyncResponse<String>() {
            @Override
            public void onResponse(String response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    // A feed with no items gives an adapter with no rows, not an error.
                    recyclerView.setAdapter(new BlogPostAdapter(parseFeed(response), BlogPostsActivity.this));
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                    // A parse failure goes down the same path as a network error, so it gets the
                    // same snackbar and retry.
                    onErrorResponse("خطا در دریافت اخبار");
                }
            }

            @Override
            public void onErrorResponse(String message) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Utils.customSnackBarForServerError(BlogPostsActivity.this, findViewById(R.id.coordinatorLayout), message,
                        Snackbar.LENGTH_INDEFINITE, "تلاش دوباره", new Callable() {
                            @Override
                            public Object call() {
                                getPosts();
                                return null;
                            }
                        });
            }
        }, TAG);
    }

    /** The feed's items: title, link, and the image of the enclosure. */
    static List<RSSFeedModel> parseFeed(String feed) throws XmlPullParserException, IOException {
        List<RSSFeedModel> list = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(feed));
        RSSFeedModel item = null;
        // The parser is walked event by event until END_DOCUMENT. item is non-null only between an
        // item's start and end tags, so the channel's own title and link, which come before the
        // first item, are skipped.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("item")) {
                    item = new RSSFeedModel();
                } else if (item != null && name.equals("title")) {
                    item.title = parser.nextText().trim();
                } else if (item != null && name.equals("link")) {
                    item.link = parser.nextText().trim();
                } else if (item != null && name.equals("enclosure")) {
                    // Reads the enclosure's "url" attribute; an enclosure without one leaves image
                    // null.
                    item.image = parser.getAttributeValue(null, "url");
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item") && item != null) {
                list.add(item);
                item = null;
            }
        }
        return list;
    }

    @Override
    String getTAG() {
        return TAG;
    }
}
