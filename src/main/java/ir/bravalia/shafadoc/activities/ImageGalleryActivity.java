/*
 * Shows a zoomable, swipeable gallery of server images whose file names arrive in the "images"
 * extra. It opens at the page given by the "index" extra. Each page is a `PhotoView` filled by
 * Glide from a fixed folder URL, and a tab strip mirrors the pages.
 */
package ir.bravalia.shafadoc.activities;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.tabs.TabLayout;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.UI.HackyViewPager;

public class ImageGalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        String[] images = getIntent().getStringArrayExtra("images");

        // Without the names array there is nothing to page through, so the screen closes, and the
        // return stops the rest of `onCreate` from running.
        if (images == null) {
            finish();
            return;
        }

        HackyViewPager viewPager = findViewById(R.id.viewpager);
        // One page per file name; `destroyItem` and `isViewFromObject` work directly on the
        // `PhotoView` that `instantiateItem` returns.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.length;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                PhotoView photoView = new PhotoView(ImageGalleryActivity.this);
                // Spaces in a file name become %20 so it fits in the URL; no other character is
                // encoded.
                Glide.with(ImageGalleryActivity.this)
                        .load("https://clinic.example//Content/images/Files/"
                                + images[position].replaceAll(" ", "%20"))
                        .into(photoView);
                container.addView(photoView, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                return photoView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        // Without an "index" extra the gallery opens on the first image.
        viewPager.setCurrentItem(getIntent().getIntExtra("index", 0));

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // The tab views sit inside the `TabLayout`'s first child, and each gets 8-pixel horizontal
        // margins.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            p.setMargins(8, 0, 8, 0);
            tab.requestLayout();
        }
    }
}
