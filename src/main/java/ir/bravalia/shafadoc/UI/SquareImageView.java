/*
 * Image view that measures with its height spec replaced by whichever of the two incoming specs is
 * the larger int.
 */
package ir.bravalia.shafadoc.UI;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        this(context, null);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int finalWidthMeasureSpec = widthMeasureSpec;

        // The raw spec ints are compared, so the packed mode bits take part along with the size;
        // the width spec is passed on unchanged.
        if (widthMeasureSpec > heightMeasureSpec) {
            finalWidthMeasureSpec = widthMeasureSpec;
        } else {
            finalWidthMeasureSpec = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, finalWidthMeasureSpec);
    }
}
