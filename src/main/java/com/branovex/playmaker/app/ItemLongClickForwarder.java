/*
 * Shared long-click listener that maps the pressed child to its adapter position and returns the
 * result of the item long-click listener.
 */
package com.branovex.playmaker.app;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class ItemLongClickForwarder implements View.OnLongClickListener {
    final ItemClickSupport holder;

    ItemLongClickForwarder(ItemClickSupport holder) {
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        // forward long click listener
        if (holder.itemLongClickListener != null) {
            RecyclerView.ViewHolder holder = this.holder.recyclerView.getChildViewHolder(v);
            return this.holder.itemLongClickListener.onItemLongClick(this.holder.recyclerView,
                    holder.getAdapterPosition(),
                    v);
        }
        // With no listener set, returning false leaves the long press unconsumed, so the view's
        // default handling still applies.
        return false;
    }
}
