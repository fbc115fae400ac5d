/*
 * Extends class u and overrides setupWithViewPager so that, after the base setup runs, it loads a
 * font file from the app's assets and applies it in bold to one text view per adapter entry. It
 * finds each text view by position: child 0 of this layout is treated as the strip, and child 1 of
 * each strip child as the title.
 */
package ir.bravalia.shafadoc;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v4.view.z;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class CustomFontTabLayout extends android.support.design.widget.u {

    public CustomFontTabLayout(Context context) {
        super(context);
    }

    public CustomFontTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFontTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setupWithViewPager(ViewPager pager) {
        super.setupWithViewPager(pager);
        // The font is read from assets again on every call, so linking a new pager reloads it.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "iransansfont.ttf");
        if (tf != null) {
            // rebuild the tabs and give each tab's title view the custom font
            b();
            // Layout assumptions are hard-coded: if the strip lacks child j, or child 1 is not an
            // AppCompatTextView, the casts below throw.
            ViewGroup slidingTabStrip = (ViewGroup) getChildAt(0);
            z adapter = pager.getAdapter();
            int mTabsCount = adapter.b();
            for (int j = 0; j < mTabsCount; j++) {
                // This call runs before child j is fetched. Fetching index j relies on the strip
                // holding at least j+1 children by then.
                a(a().a(adapter.c(j)));
                ViewGroup tabView = (ViewGroup) slidingTabStrip.getChildAt(j);
                AppCompatTextView tabTextView = (AppCompatTextView) tabView.getChildAt(1);
                tabTextView.setTypeface(tf,Typeface.BOLD);
            }
        }

    }
}
