/*
 * Base for debug list screens that show one vertical list of rows backed by the shared items list.
 * onCreateView inflates the layout and connects a LinearLayoutManager and an ItemAdapter; the
 * adapter reads items directly and asks the subclass's createViewHolder for each row. The header
 * label shows getTitle, or is hidden when that returns null. onStart requires the host activity to
 * implement PlayerHost and registers the fragment with it, throwing otherwise. Subclasses change
 * items and then notify adapter themselves.
 */
package com.branovex.sdk.debug.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branovex.debug.R;
import com.branovex.debug.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment<DataObject> extends Fragment implements PlayerHost.FragmentListener {

    /**
     * Read live by the adapter, so every change must be followed by the matching adapter
     * notification.
     */
    protected final List<DataObject> items = new ArrayList<>();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView.Adapter<ListViewHolder<DataObject>> adapter;
    protected RecyclerView recyclerView;

    abstract ListViewHolder<DataObject> createViewHolder(ViewGroup parent, int viewType);
    abstract String getTitle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cl_single_list, container, false);
        recyclerView = v.findViewById(ResourceIds.recyclerView);
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ItemAdapter<>(this);
        recyclerView.setAdapter(adapter);

        String title = getTitle();
        TextView lbl = v.findViewById(ResourceIds.label);
        // A null title hides the label entirely rather than showing empty text.
        if (title == null) {
            lbl.setVisibility(View.GONE);
        } else {
            lbl.setText(title);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if (activity instanceof PlayerHost) {
            ((PlayerHost)activity).addFragmentListener(this);
        } else {
            throw new RuntimeException("Hosting activity must implement PlayerViewActivity!");
        }
    }

    static abstract class ListViewHolder<DataObject> extends RecyclerView.ViewHolder {

        ListViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(DataObject dataObject);
    }

}
