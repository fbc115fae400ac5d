/*
 * Shows help pictures in a swipeable pager with a matching tab strip. The page count comes from
 * `AppController`'s `helpCount`, and each page loads its picture with Glide from a fixed server
 * path.
 */
package ir.bravalia.shafadoc.activities;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import ir.bravalia.shafadoc.R;
import ir.bravalia.shafadoc.application.AppController;

public class HelpActivity extends AppCompatActivity {

    /**
     * Page pictures are named by appending a 1-based index and ".jpg" to this path, so position 0
     * loads help1.jpg.
     */
    private final String fileUrl = "/Content/assets/global/img/help/help";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        ViewPager viewPager = findViewById(R.id.view_pager);
        // Each page is a fresh `ImageView` that is added to the container and returned. That is
        // why `isViewFromObject` can compare by identity and `destroyItem` can remove the object
        // directly.
        viewPager.setAdapter(new PagerAdapter() {
            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(HelpActivity.this);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));

                Glide.with(HelpActivity.this)
                        .load("https://clinic.example/" + fileUrl + (position + 1) + ".jpg")
                        .centerCrop()
                        .into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public int getCount() {
                return AppController.getInstance().helpCount;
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
        viewPager.setCurrentItem(0);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // The tab views sit inside the `TabLayout`'s first child; each gets 8-pixel left and right
        // margins, and `requestLayout` applies the change.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            p.setMargins(8, 0, 8, 0);
            tab.requestLayout();
        }
    }
}
