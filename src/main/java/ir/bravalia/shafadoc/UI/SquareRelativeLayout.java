/*
 * Applies the same measuring rule as SquareImageView to a RelativeLayout. The width spec is passed
 * on untouched, and RelativeLayout's own measuring then runs on the adjusted pair of specs.
 */
package ir.bravalia.shafadoc.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Measures with the height spec replaced by the larger of the two incoming specs.
 */
public class SquareRelativeLayout extends RelativeLayout {


    public SquareRelativeLayout(Context context) {
        this(context, null);
    }


    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int finalWidthMeasureSpec;
        // The specs are compared as packed int values, mode and size together, not by size alone;
        // when they are equal, the height spec is used, which is the same value.
        if (widthMeasureSpec > heightMeasureSpec) {
            finalWidthMeasureSpec = widthMeasureSpec;
        } else {
            finalWidthMeasureSpec = heightMeasureSpec;
        }

        super.onMeasure(widthMeasureSpec, finalWidthMeasureSpec);
    }
}
