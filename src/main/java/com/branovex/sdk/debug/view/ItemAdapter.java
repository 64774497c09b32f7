/*
 * Adapter with no data of its own: count and binding read the owning fragment's items on every
 * call, and row creation is passed to the fragment's createViewHolder, so the fragment must notify
 * it after each change to items.
 */
package com.branovex.sdk.debug.view;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

class ItemAdapter<DataObject> extends RecyclerView.Adapter<BaseListFragment.ListViewHolder<DataObject>> {

    final BaseListFragment<DataObject> fragment;

    ItemAdapter(BaseListFragment<DataObject> fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onBindViewHolder(BaseListFragment.ListViewHolder<DataObject> holder, int position) {
        holder.bind(fragment.items.get(position));
    }
    @Override
    public int getItemCount() {
        return fragment.items.size();
    }
    @Override
    public BaseListFragment.ListViewHolder<DataObject> onCreateViewHolder(ViewGroup parent, int viewType) {
        return fragment.createViewHolder(parent, viewType);
    }
}
