package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the support library's LinearLayoutManager: a vertical list of rows, as its
 * RecyclerView stand-in lays them out; it finds the first fully shown row and scrolls to a row.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    /**
     * @return the adapter position of the first row shown whole between the list's paddings,
     * or {@link RecyclerView#NO_POSITION}
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY() + recyclerView.getPaddingTop();
            int bottom = recyclerView.getScrollY() + recyclerView.getHeight() - recyclerView.getPaddingBottom();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getTop() >= top && child.getBottom() <= bottom) {
                    return recyclerView.getChildLayoutPosition(child);
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Always puts the row at the top; the library scrolls only as far as needed to show it.
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
    }
}
