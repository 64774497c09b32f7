// Stand-in for androidx.recyclerview (androidx.recyclerview.widget): only what this project uses.
package androidx.recyclerview.widget;

import android.content.Context;

/**
 * Lays a RecyclerView's items out in one column (VERTICAL) or one row (HORIZONTAL).
 */
public class LinearLayoutManager {
    /**
     * Unlike androidx, this class extends no RecyclerView.LayoutManager, and setLayoutManager
     * accepts only this class.
     */
    final int orientation;
    final boolean reverseLayout;
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
        this(context, RecyclerView.VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        this.orientation = orientation;
        this.reverseLayout = reverseLayout;
    }

    /** The adapter position of the first item on screen, or -1 when none is laid out. */
    public int findFirstVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstVisiblePosition();
    }
}
