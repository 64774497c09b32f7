// Stand-in for androidx.recyclerview (androidx.recyclerview.widget): only what this project uses.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling list of the adapter's items. Each item gets a view holder from the adapter, bound
 * to its position; the holders' views are laid out in a row or column, as the layout manager's
 * orientation says, inside a scroll view. Adapter notifications insert, remove and re-bind them.
 */
public class RecyclerView extends FrameLayout {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;

    private Adapter<ViewHolder> adapter;
    private LinearLayoutManager layout;
    private FrameLayout scroller;
    private LinearLayout content;
    /** The holders of the shown items, in adapter order. */
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnChildAttachStateChangeListener> attachListeners = new ArrayList<>();
    private boolean hasFixedSize;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.observers.remove(this);
        }
        removeAllHolders();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observers.add(this);
        }
        dataSetChanged();
    }

    /** Builds the scroll view and item row or column for the manager's orientation and fills it. */
    public void setLayoutManager(LinearLayoutManager layout) {
        removeAllHolders();
        if (scroller != null) {
            removeView(scroller);
        }
        if (this.layout != null) {
            this.layout.recyclerView = null;
        }
        this.layout = layout;
        scroller = null;
        content = null;
        if (layout != null) {
            layout.recyclerView = this;
            boolean vertical = layout.orientation == VERTICAL;
            scroller = vertical ? new ScrollView(getContext()) : new HorizontalScrollView(getContext());
            content = new LinearLayout(getContext());
            content.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            scroller.addView(content, vertical
                    ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            dataSetChanged();
        }
    }

    /** Size changes of the content then need no new layout of the list itself. */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public void addOnChildAttachStateChangeListener(OnChildAttachStateChangeListener listener) {
        attachListeners.add(listener);
    }

    /** The holder whose item view is the given view. */
    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
    }

    public void scrollToPosition(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                scrollToItem(position, false);
            }
        });
    }

    public void smoothScrollToPosition(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                scrollToItem(position, true);
            }
        });
    }

    private void scrollToItem(int position, boolean smooth) {
        if (scroller == null || position < 0 || position >= holders.size()) {
            return;
        }
        View item = holders.get(position).itemView;
        if (scroller instanceof ScrollView) {
            if (smooth) {
                ((ScrollView) scroller).smoothScrollTo(0, item.getTop());
            } else {
                scroller.scrollTo(0, item.getTop());
            }
        } else {
            if (smooth) {
                ((HorizontalScrollView) scroller).smoothScrollTo(item.getLeft(), 0);
            } else {
                scroller.scrollTo(item.getLeft(), 0);
            }
        }
    }

    /** The adapter position of the first item that shows at least in part, NO_POSITION if none. */
    int firstVisiblePosition() {
        if (scroller == null) {
            return NO_POSITION;
        }
        boolean vertical = scroller instanceof ScrollView;
        int start = vertical ? scroller.getScrollY() : scroller.getScrollX();
        int end = start + (vertical ? scroller.getHeight() : scroller.getWidth());
        for (int i = 0; i < holders.size(); i++) {
            View v = holders.get(i).itemView;
            int from = vertical ? v.getTop() : v.getLeft();
            int to = vertical ? v.getBottom() : v.getRight();
            if (to > start && from < end) {
                return i;
            }
        }
        return NO_POSITION;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return scroller != null && scroller.canScrollVertically(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return scroller != null && scroller.canScrollHorizontally(direction);
    }

    // Adapter changes

    private void dataSetChanged() {
        if (content == null) {
            return;
        }
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            itemRemoved(holders.size() - 1);
        }
        for (int i = 0; i < count; i++) {
            if (i < holders.size()) {
                adapter.onBindViewHolder(holders.get(i), i);
            } else {
                itemInserted(i);
            }
        }
        requestLayoutIfNeeded();
    }

    private void itemInserted(int position) {
        if (content == null || position < 0 || position > holders.size()) {
            return;
        }
        // Every item gets its own new holder and nothing is recycled. The view type is always 0,
        // whereas androidx passes adapter.getItemViewType(position) and reuses holders of items
        // that scroll out of view.
        ViewHolder holder = adapter.onCreateViewHolder(this, 0);
        holder.owner = this;
        holders.add(position, holder);
        adapter.onBindViewHolder(holder, position);
        int index = layout.reverseLayout ? holders.size() - 1 - position : position;
        content.addView(holder.itemView, index);
        for (OnChildAttachStateChangeListener l : new ArrayList<>(attachListeners)) {
            l.onChildViewAttachedToWindow(holder.itemView);
        }
    }

    private void itemRemoved(int position) {
        if (content == null || position < 0 || position >= holders.size()) {
            return;
        }
        ViewHolder holder = holders.remove(position);
        holder.owner = null;
        content.removeView(holder.itemView);
        for (OnChildAttachStateChangeListener l : new ArrayList<>(attachListeners)) {
            l.onChildViewDetachedFromWindow(holder.itemView);
        }
    }

    private void itemChanged(int position) {
        if (content != null && position >= 0 && position < holders.size()) {
            adapter.onBindViewHolder(holders.get(position), position);
        }
    }

    private void removeAllHolders() {
        while (!holders.isEmpty()) {
            itemRemoved(holders.size() - 1);
        }
    }

    private void requestLayoutIfNeeded() {
        if (!hasFixedSize) {
            requestLayout();
        }
    }

    /**
     * Gives the list its items: a holder per item, created once and bound again on changes.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(observers)) {
                rv.dataSetChanged();
            }
        }

        public final void notifyItemChanged(int position) {
            for (RecyclerView rv : new ArrayList<>(observers)) {
                rv.itemChanged(position);
            }
        }

        public final void notifyItemInserted(int position) {
            for (RecyclerView rv : new ArrayList<>(observers)) {
                rv.itemInserted(position);
                rv.requestLayoutIfNeeded();
            }
        }

        public final void notifyItemRemoved(int position) {
            for (RecyclerView rv : new ArrayList<>(observers)) {
                rv.itemRemoved(position);
                rv.requestLayoutIfNeeded();
            }
        }
    }

    /**
     * An item's view, and where that item now is in the adapter.
     */
    public abstract static class ViewHolder {
        public final View itemView;
        RecyclerView owner;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return owner == null ? NO_POSITION : owner.holders.indexOf(this);
        }

        public final int getLayoutPosition() {
            // This is always the same as the adapter position, since updates take effect at once.
            // In androidx the two can differ until the next layout pass.
            return getAdapterPosition();
        }
    }

    public interface OnChildAttachStateChangeListener {
        void onChildViewAttachedToWindow(View view);

        void onChildViewDetachedFromWindow(View view);
    }
}
