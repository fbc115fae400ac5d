/*
 * Shows a swipeable pager of ads with one page per AdModel in the intent's "ads" list, plus a
 * close button that finishes the screen. Each page is inflated only when the pager asks for it. It
 * is filled with the ad's title, description and Glide-loaded image, and its button starts an
 * ACTION_VIEW intent on the ad's url. The pages are plain views, not fragments, so the adapter
 * itself adds each page to the container and removes it when the pager drops it.
 */
package ir.bravalia.shafadoc.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ir.bravalia.shafadoc.Models.AdModel;
import ir.bravalia.shafadoc.R;

/** The ads MainActivity hands over in the "ads" extra, one page each; a page's button opens its link. */
public class AdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);
        ArrayList<AdModel> ads = getIntent().getParcelableArrayListExtra("ads");
        // A missing extra leaves an empty list, so the pager shows zero pages instead of failing
        // in getCount.
        if (ads == null)
            ads = new ArrayList<>();
        // Copied into a final local so the anonymous adapter and its click listeners can capture
        // it.
        final ArrayList<AdModel> list = ads;
        findViewById(R.id.close).setOnClickListener(v -> finish());
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                AdModel ad = list.get(position);
                View page = LayoutInflater.from(AdActivity.this).inflate(R.layout.fragment_ad, container, false);
                ((TextView) page.findViewById(R.id.title)).setText(ad.title);
                ((TextView) page.findViewById(R.id.description)).setText(ad.description);
                Glide.with(AdActivity.this).load(ad.image).into((ImageView) page.findViewById(R.id.image));
                page.findViewById(R.id.button).setOnClickListener(v -> {
                    try {
                        // If no installed app can open the url, the exception is swallowed and the
                        // tap does nothing.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)));
                    } catch (ActivityNotFoundException ignored) {
                    }
                });
                // ViewPager only keeps the returned key, so the adapter must attach the page to
                // the container itself.
                container.addView(page);
                return page;
            }

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the page view as its key, so identity is the whole
                // check.
                return view == object;
            }
        });
    }
}
