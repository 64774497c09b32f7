/*
 * Shows the downloads list in a RecyclerView and turns row actions into presenter calls. The
 * presenter is created and registered with the context in onAttach and unregistered in onDetach,
 * and it pushes lists back through showDownloads into the adapter built in onCreateView. Resume,
 * delete and fetch-license first need write access to external storage. When that is missing, the
 * item is parked in pendingItem and a permission request is sent with an action-specific code.
 * onRequestPermissionsResult then replays the matching presenter call. Pausing and playback need
 * no permission check.
 */
package com.branovex.playmaker.app.downloads;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.branovex.playmaker.app.PlayerLauncher;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.player.PlayerActivity;
import com.branovex.sdk.downloader.Download;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class DownloadsFragment extends Fragment implements DownloadsListView, DownloadsListAdapter.ItemActionListener {
    private RecyclerView recyclerView;
    private DownloadsListAdapter adapter;
    private DownloadsListPresenter presenter;
    private Handler handler;
    /**
     * The one download waiting on a permission answer; each new gated action overwrites it, so
     * only the latest request can be replayed.
     */
    private Download pendingItem;

    /**
     * These request codes tell onRequestPermissionsResult which presenter call to replay, so they
     * must stay distinct from each other.
     */
    private final int resumeRequestCode = 0;
    private final int deleteRequestCode = 1;
    private final int fetchRequestCode = 2;

    public DownloadsFragment() {
    }

    @Override
    public void onFetchLicense(View view, int position, Download item) {
        // Cleared first so an item left over from an earlier denied request is never replayed by
        // this request's answer.
        pendingItem = null;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No write access yet, try again
            pendingItem = item;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, fetchRequestCode);
        } else {
            presenter.retryDownload(item);
        }
    }

    @Override
    public void onResumeOrPause(View view, int position, Download item, boolean doResume) {
        // Only state 3 opens the player here; any other state goes to resume or pause depending on
        // doResume.
        if (item.getState() == 3) {
            Intent i = new Intent(getContext(), PlayerActivity.class);
            // getDownloadId is parsed into a Long; the adapter only lists downloads whose id
            // parses as a number, so items reaching here are parseable.
            i.putExtra("Asset-ID", Long.valueOf(item.getDownloadId()));
            i.putExtra("INTENT_URL", item.getLocalUrl());
            i.putExtra("INTENT_DRM_CONFIGURATION", item.getContentInfo());
            startActivity(i);
        } else if (doResume) {
            pendingItem = null;
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // No write access yet, try again
                pendingItem = item;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, resumeRequestCode);
            } else {
                presenter.resumeDownload(item);
            }
        } else {
            // Pausing needs no storage permission, so it goes straight to the presenter.
            presenter.pauseDownload(item);
        }
    }

    @Override
    public void onItemClick(View view, Download item) {
        // A row tap uses PlayerLauncher rather than the explicit PlayerActivity intent built in
        // onResumeOrPause; other states just get a message.
        if (item.getState() == 3) {
            PlayerLauncher.launchDownload(getActivity(), item);
        } else {
            showMessage("Download not completed yet", false);
        }
    }

    @Override
    public void showMessage(String message, boolean indefinite) {
        // The snackbar is anchored on the list, so it needs onCreateView to have run; the action
        // has no listener.
        Snackbar.make(recyclerView, message, indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();

    }

    @Override
    public void onDelete(View view, int position, Download item) {
        pendingItem = null;
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No write access yet, try again
            pendingItem = item;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, deleteRequestCode);
        } else {
            presenter.deleteDownload(item);
        }
    }

    @Override
    public void showDownloads(List<Download> downloads) {
        adapter.setItems(downloads);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new presenter is made on every attach, because a retained fragment can be detached and
        // attached again while onCreate runs only once.
        presenter = new DownloadsListPresenter(this);
        presenter.register(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Report that this fragment has an options menu
        setHasOptionsMenu(true);
        // With the instance retained, fields such as pendingItem survive a configuration change of
        // the host activity.
        setRetainInstance(true);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_download_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reports row actions back to this fragment through ItemActionListener.
        adapter = new DownloadsListAdapter(this);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the register call in onAttach, so each presenter is unregistered once when
        // its host goes away.
        presenter.unregister(getActivity());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked because every request here asks for a single
        // permission. On denial, pendingItem stays set until the next gated action clears it.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && pendingItem!=null) {
            // Permission granted
            if (requestCode == resumeRequestCode) {
                presenter.resumeDownload(pendingItem);
            } else if (requestCode == deleteRequestCode) {
                presenter.deleteDownload(pendingItem);
            } else if (requestCode == fetchRequestCode) {
                presenter.retryDownload(pendingItem);
            }
            // Cleared after the replay so a later result for the same code cannot run the action
            // twice.
            pendingItem = null;
        }
    }
}
