package ir.bravalia.shafadoc.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** A thin grey line under each row, inset by the given padding (px) on both sides. */
public class SimpleDivider extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final float padding;

    public SimpleDivider(Context context, float padding) {
        this.padding = padding;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            float y = child.getBottom();
            canvas.drawLine(parent.getPaddingLeft() + padding, y, parent.getWidth() - parent.getPaddingRight() - padding, y, paint);
        }
    }
}
