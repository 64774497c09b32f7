/*
 * Shared child click listener that maps the clicked view to its adapter position and calls the
 * ItemClickSupport's item click listener.
 */
package com.branovex.playmaker.app;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class ItemClickForwarder implements View.OnClickListener {
    final ItemClickSupport holder;

    ItemClickForwarder(ItemClickSupport holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (holder.itemClickListener != null) {
            RecyclerView.ViewHolder holder = this.holder.recyclerView.getChildViewHolder(v);
            // The position can be RecyclerView.NO_POSITION (-1) if the adapter has changes that
            // are not yet laid out.
            this.holder.itemClickListener.onItemClick(this.holder.recyclerView,
                    holder.getAdapterPosition(),
                    v);
        }
    }
}
