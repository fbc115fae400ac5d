/*
 * Image view whose onMeasure passes the width spec as the height spec whenever it is the larger
 * int.
 */
package ir.bravalia.shafadoc;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    /**
     * Layout-inflation constructor; it delegates with a default style attribute of 0.
     */
    public SquareImageView(Context context,
                           AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height uses the larger of the two measure specs
        heightMeasureSpec = widthMeasureSpec > heightMeasureSpec?widthMeasureSpec:heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public SquareImageView(Context context,
                           AttributeSet attributeSet,
                           int i) {
        super(context, attributeSet,i);
    }
}
