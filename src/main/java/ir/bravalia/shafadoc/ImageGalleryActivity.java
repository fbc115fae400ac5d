/*
 * Shows the images named in the "images" intent extra in a swipeable pager, opening at the
 * position given by "index". Each page loads its file name from the server's files folder, with
 * spaces encoded, and returns the view as its own page key. A TabLayout linked to the pager gives
 * each tab 8 px side margins. Without the extra, the activity closes at once.
 */
package ir.bravalia.shafadoc;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;

public class ImageGalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        String[] images = getIntent().getStringArrayExtra("images");
        // finish does not end onCreate, so the return is needed before the null array would be
        // used below.
        if (images == null) {
            finish();
            return;
        }

        HackyViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return images.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                c.c.a.a.k imageView = new c.c.a.a.k(ImageGalleryActivity.this);
                c.b.a.c_2.u(ImageGalleryActivity.this)
                        .t("https://www.app-host.example/Content/images/Files/" + images[position].replaceAll(" ", "%20"))
                        .u0(imageView);
                container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return imageView;
            }

            @Override
            public void a(@NonNull ViewGroup container, final int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });

        // Defaults to the first image; ViewPager clamps an out-of-range index to the existing
        // pages.
        viewPager.setCurrentItem(getIntent().getIntExtra("index", 0));

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        int tabMargin = 8;
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Tab views are the children of the TabLayout's first child; each gets 8 px left and
            // right margins.
            View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            p.setMargins(tabMargin, 0, tabMargin, 0);
            tab.requestLayout();
        }
    }
}
