/*
 * A ViewPager whose swiping depends on swipeEnabled, which the constructor sets to true and which
 * nothing in this class changes afterwards.
 */
package ir.bravalia.shafadoc.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class HackyViewPager extends ViewPager {
    private boolean swipeEnabled;


    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.swipeEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            try {
                // An IllegalArgumentException from the superclass is swallowed and treated as not
                // intercepting, so the touch stays with the child view.
                return super.onInterceptTouchEvent(event);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        // With swiping off, touches are neither intercepted nor consumed.
        return false;
    }
}
