/*
 * Fragment showing the stream list with pull-to-refresh and a search box. onAttach creates a
 * StreamsLoader and starts a scan. The loader reports back through the StreamsView methods, which
 * toggle the refresh spinner and hand the found assets to the adapter. Search text filters the
 * adapter as it changes, and tapping a row goes through the loader to onStreamPlay, which launches
 * the player. Subclasses change the list by overriding createAdapter.
 */
package com.branovex.playmaker.app.streamlist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branovex.playmaker.app.PlayerLauncher;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;

import java.util.List;

public class StreamsListFragment extends Fragment
        implements StreamsView,
        SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, StreamsListAdapter.OnItemClickListener {

    private RecyclerView recyclerView;
    private StreamsListAdapter adapter;
    private StreamsLoader loader;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private SearchView searchView;

    @Override
    public void onStreamPlay(final View cardView, final Asset a) {
        PlayerLauncher.launch(getActivity(), a);
    }

    @Override
    public void showStreams(List<Asset> value) {
        // Results can arrive after the fragment is detached, in which case they are dropped.
        if (getActivity() != null) {
            adapter.setItems(value);
        }
    }

    @Override
    public void setLoading(boolean b) {
        // refreshLayout is null until onCreateView runs, and the first scan begins earlier, in
        // onAttach.
        if (getActivity() != null && refreshLayout != null) {
            refreshLayout.setRefreshing(b);
        }
    }

    @Override
    public void onRefresh() {
        loader.startScan();
    }

    @Override
    public void onItemLongClick(View view, Asset item) {
    }

    @Override
    public void onItemClick(View view, Asset item) {
        // Routed through the loader, which calls onStreamPlay back and logs any exception thrown
        // while launching.
        loader.play(view, item);
    }

    /**
     * Hook for subclasses to supply a differently filtered or sorted adapter; it is called on each
     * onCreateView.
     */
    protected StreamsListAdapter createAdapter() {
        return new StreamsListAdapter();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs on every attach, so each attach creates a new loader and starts another
        // scan.
        loader = new StreamsLoader(this);
        loader.startScan();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retained across configuration changes, so the instance and its fields survive while its
        // views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        final MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_streams, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);

        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        // The fragment receives row clicks; long clicks are accepted and ignored.
        adapter.setOnItemClickListener(this);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);


        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);

        return view;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            loader.startScan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh animation when leaving the screen; the scan itself is not cancelled
        // here.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.destroyDrawingCache();
            refreshLayout.clearAnimation();
        }
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        adapter.setSearchQuery(newText);
        // Filters on every keystroke and scrolls back to the top of the filtered list.
        recyclerView.scrollToPosition(0);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        // Returning false leaves submit handling to the SearchView's default behaviour.
        return false;
    }
}
