// TEMPORARY copy of issue 4's class (issue 6's branch only; drop at merge).
package ir.bravalia.shafadoc.Utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Leaves room of the given height (px) below the last row of a list. */
public class BottomOffsetDecoration extends RecyclerView.ItemDecoration {
    private final int bottomOffset;

    public BottomOffsetDecoration(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int count = state.getItemCount();
        if (count > 0 && parent.getChildAdapterPosition(view) == count - 1)
            outRect.set(0, 0, 0, bottomOffset);
    }
}
