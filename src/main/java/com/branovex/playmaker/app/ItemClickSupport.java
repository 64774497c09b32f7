/*
 * Adds item click callbacks to a RecyclerView. One instance per RecyclerView is kept in the view's
 * tag under R.id.item_click_support. That instance registers a ChildAttachForwarder, which puts
 * the shared click and long-click forwarders on children as they attach. The forwarders read the
 * listener fields on each event, so a listener change reaches children that are already wired at
 * once.
 */
package com.branovex.playmaker.app;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemClickSupport {
    final RecyclerView recyclerView;

    OnItemClickListener itemClickListener;
    OnItemLongClickListener itemLongClickListener;

    View.OnClickListener clickForwarder = new ItemClickForwarder(this);
    View.OnLongClickListener longClickForwarder = new ItemLongClickForwarder(this);

    private RecyclerView.OnChildAttachStateChangeListener attachForwarder = new ChildAttachForwarder(this);

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Storing itself in the tag is what lets get find this instance on later calls.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachForwarder);
    }

    /**
     * Checks the tag first, so repeated calls reuse one instance instead of stacking extra attach
     * listeners on the same RecyclerView.
     */
    public static ItemClickSupport get(RecyclerView view) {
        ItemClickSupport holder = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (holder == null) {
            holder = new ItemClickSupport(view);
        }
        return holder;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, int position, View v);
    }
}
