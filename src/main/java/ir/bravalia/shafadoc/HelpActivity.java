/*
 * Shows a swipeable series of help images with a tab indicator. The page count comes from
 * AppController.helpPageCount. Each page is an ImageView that loads a numbered help image from the
 * server, using position + 1, so page 0 shows image 1. The tabs are linked to the pager and each
 * tab view gets side margins.
 */
package ir.bravalia.shafadoc;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                // Read each time the pager asks, so it follows the current value held by
                // AppController.
                return AppController.getInstance().helpPageCount;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(HelpActivity.this);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                c.b.a.c_2.u(HelpActivity.this)
                        .t("https://www.app-host.example/Content/assets/global/img/help/help" + (position + 1) + ".jpg")
                        .d()
                        .u0(imageView);
                // The view is added to the container and also returned as the page key, which
                // isViewFromObject compares by identity.
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void a(@NonNull ViewGroup container, final int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });

        viewPager.setCurrentItem(0);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        int tabMargin = 8;
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // The tab views are the children of the TabLayout's first child; each gets 8 px on the
            // left and right, and requestLayout applies the change.
            View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            p.setMargins(tabMargin, 0, tabMargin, 0);
            tab.requestLayout();
        }
    }
}
