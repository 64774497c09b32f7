/*
 * Shows the CMS stream list in a searchable, pull-to-refresh list and forwards user actions to a
 * StreamsPresenter. The presenter is created and binds its services in onAttach, and onDetach
 * unbinds them. The presenter calls back through StreamsPresenterView; showMessage and
 * setRefreshing post Runnables to the UI thread, and they do nothing once the fragment has no
 * activity. Taps go through presenter.onStreamSelected to playStream. Long presses go through
 * requestActionsDialog to showActionsDialog, which asks for storage permission before opening the
 * actions dialog.
 */
package com.branovex.playmaker.app.streamlist;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branovex.playmaker.app.AppPreferences;
import com.branovex.playmaker.app.PlayerLauncher;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.data.CmsService;

import java.util.List;

public class StreamsFragment extends Fragment implements
        StreamsPresenterView, SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener, StreamsListAdapter.OnItemClickListener {

    /** Presenter for this fragment */
    private StreamsPresenter presenter;

    /** Adapter for lists */
    private StreamsListAdapter adapter;

    /** Searchview element */
    private SearchView searchView;


    /**
     * Package-private so SnackbarRunnable and RefreshingRunnable can reach them; both are set in
     * onCreateView.
     */
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;


    private LinearLayoutManager layoutManager;

    // Asset waiting for the storage permission before its actions dialog opens.
    private Asset pendingAsset;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int PENDING_ASSET_REQUEST_CODE = 0;

    public StreamsFragment() {

    }


    @Override
    public void playStream(View view, Asset asset) {
        // With playlists enabled, the playlist is built from the tapped asset plus the adapter's
        // current items. A launch failure is shown as a snackbar instead of propagating.
        AppPreferences appPreferences = new AppPreferences(getActivity());
        try {
            if (!appPreferences.isPlaylistEnabled()) {
                PlayerLauncher.launch(getActivity(), asset);
            } else {
                PlayerLauncher.launchPlaylist(getActivity(), PlayerLauncher.buildPlaylistIds(asset, adapter.getItems()));
            }
        } catch (Exception e) {
            showMessage(e.getMessage());
        }
    }

    @Override
    public void showActionsDialog(Asset asset) {
        // Ask for the storage permission first if it is not granted yet
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A further long press before the answer replaces this, so only the newest asset's
            // dialog opens.
            this.pendingAsset = asset;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PENDING_ASSET_REQUEST_CODE);
        } else {
            new StreamActionsDialog(getActivity(), asset).show();
        }
    }

    @Override
    public void onServiceReady(CmsService.Local cmsService) {
        // Fills the list as soon as the CMS connects; this relies on adapter already having been
        // created in onCreateView.
        adapter.setItems(cmsService.getStreams());
    }

    @Override
    public void showMessage(String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new SnackbarRunnable(this, message));
        }
    }

    @Override
    public void showStreams(List<Asset> playlists) {
        if (getActivity() != null) {
            adapter.setItems(playlists);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new RefreshingRunnable(this, refreshing));
        }
    }

    @Override
    public void onRefresh() {
        // Swipe gesture path: the presenter stops the spinner itself when the user is not logged
        // in, or when data or an error arrives.
        presenter.refresh();
    }

    @Override
    public void onItemLongClick(View view, Asset asset) {
        presenter.requestActionsDialog(asset);
    }

    /**
     * Overridable factory for the list adapter, called from onCreateView.
     */
    protected StreamsListAdapter createAdapter() {
        return new StreamsListAdapter();
    }

    @Override
    public void onItemClick(View view, Asset asset) {
        presenter.onStreamSelected(view, asset);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Services are bound against the attaching context and unbound in onDetach, so each attach
        // pairs with one detach.
        presenter = new StreamsPresenter(this);
        presenter.bindServices(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this fragment instance, and so its fields, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // This fragment is the query listener, so the adapter is filtered as the user types.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_streams, container, false);

        recyclerView = rootView.findViewById(R.id.listView);
        recyclerView.setHasFixedSize(false);

        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        presenter.unbindServices(getActivity());
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // A menu refresh shows the spinner right away, since no swipe gesture has started it.
            swipeRefresh.setRefreshing(true);
            presenter.refresh();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops any spinner so it does not stay visible on return; swipeRefresh is null before
        // onCreateView.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.destroyDrawingCache();
            swipeRefresh.clearAnimation();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.setSearchQuery(newText);
        // Jumps to the top so the first match is visible after each filter change.
        recyclerView.scrollToPosition(0);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens on each change.
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant with a pending asset opens the dialog. On a denial or an empty result,
        // pendingAsset stays set until a later grant clears it.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingAsset != null) {
            if (requestCode == PENDING_ASSET_REQUEST_CODE) {
                new StreamActionsDialog(getActivity(), pendingAsset).show();
            }
            pendingAsset = null;
        }
    }
}
