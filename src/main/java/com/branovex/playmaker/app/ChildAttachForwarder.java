/*
 * Puts the shared click and long-click forwarders of an ItemClickSupport on each RecyclerView
 * child as it attaches to the window.
 */
package com.branovex.playmaker.app;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class ChildAttachForwarder implements RecyclerView.OnChildAttachStateChangeListener {
    final ItemClickSupport holder;

    ChildAttachForwarder(ItemClickSupport holder) {
        this.holder = holder;
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {

    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        // The listeners are checked at attach time, so a child that was already attached when a
        // listener was first set gets no forwarder until it attaches again.
        if (holder.itemClickListener != null) {
            view.setOnClickListener(holder.clickForwarder);
        }
        if (holder.itemLongClickListener != null) {
            view.setOnLongClickListener(holder.longClickForwarder);
        }
    }
}
