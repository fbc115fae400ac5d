package ir.bravalia.shafadoc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import b.g.m.s;
import b.n.a.c_2;

/**
 * Swipe refresh layout whose scroll check uses whichever of the empty view
 * and the content view is currently shown.
 */
public class SwipeRefreshLayoutWithEmpty extends c_2 {
    /**
     * The first ViewGroup child, found once and then reused even if children change later.
     */
    private ViewGroup cachedContainer;

    public SwipeRefreshLayoutWithEmpty(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Throws instead of returning null when no child is a ViewGroup.
     */
    private ViewGroup getContainer() {
        if (cachedContainer != null)
            return cachedContainer;
        // Lookup container view
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ViewGroup) {
                cachedContainer = (ViewGroup) getChildAt(i);
                break;
            }
        }
        if (cachedContainer != null)
            return cachedContainer;
        else
            throw new RuntimeException("Container view not found");
    }

    // Container holds the empty view at index 0 and the content view at index 1.
    @Override
    public boolean c() {
        ViewGroup container = getContainer();
        if (container == null)
            return false;
        if (container.getChildCount() != 2)
            throw new RuntimeException("Container must have an empty view and content view");
        View emptyView = container.getChildAt(0);
        View contentView = container.getChildAt(1);
        // The empty view takes precedence whenever it is VISIBLE. Otherwise the content view at
        // index 1 is checked.
        if (emptyView.getVisibility() == View.VISIBLE)
            contentView = emptyView;
        else
            contentView = container.getChildAt(1);
        return s.d(contentView, -1);
    }


}
