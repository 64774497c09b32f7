/*
 * Mediates between the stream list view and the CMS and download services. bindServices binds both
 * services; StreamsCmsConnection and StreamsDownloadConnection fill in cmsService and
 * downloadService when the bindings connect, and the presenter also listens for CMS events.
 * Refresh, login-success and data callbacks end in pushStreams. That method hands the CMS's
 * current stream list to the view, or an empty list when no CMS is bound. The view is held weakly,
 * and each call to it is skipped once it has been collected.
 */
package com.branovex.playmaker.app.streamlist;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;

import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.data.CmsService;
import com.branovex.sdk.downloader.DownloadBinder;
import com.branovex.sdk.downloader.DownloadService;
import com.google.android.gms.common.ConnectionResult;

import java.lang.ref.WeakReference;
import java.util.Collections;

public class StreamsPresenter implements CmsService.Listener {

    public static final String TAG = "com.branovex.playmaker.app.streamlist.y";

    /**
     * Binding onto the CMS service
     */
    private final ServiceConnection cmsConnection = new StreamsCmsConnection(this);

    /**
     * Binding onto the download service
     */
    private final ServiceConnection downloadConnection = new StreamsDownloadConnection(this);

    /**
     * Weak reference to the view
     */
    private WeakReference<StreamsPresenterView> viewRef;

    /**
     * Service instances
     */
    CmsService.Local cmsService;
    DownloadBinder downloadService;


    public StreamsPresenter(StreamsPresenterView view) {
        this.viewRef = new WeakReference<>(view);
    }

    void notifyServiceChanged(CmsService.Local cmsService) {
        if (viewRef.get() != null) {
            viewRef.get().onServiceReady(cmsService);
        }
    }

    /**
     * Shows a message in the view
     *
     * @param message Message to show
     */
    private void showMessage(String message) {
        if (viewRef.get() != null) {
            viewRef.get().showMessage(message);
        }
    }

    void setRefreshing(boolean refreshing) {
        if (viewRef.get() != null) {
            viewRef.get().setRefreshing(refreshing);
        }
    }

    public void refresh() {
        // Without a bound, logged-in CMS there is no fetch, so the spinner is stopped and the
        // available streams are pushed at once. Otherwise the spinner stays on until onDataUpdated
        // or onDataAccessError arrives.
        if (cmsService != null && cmsService.isLoggedIn()) {
            cmsService.refreshRemoteData();
        } else {
            setRefreshing(false);
            showMessage("You are not logged in the CMS.");
            pushStreams();
        }
    }

    public void bindServices(Context context) {
        context.bindService(new Intent(context, CmsService.class), cmsConnection, Context.BIND_AUTO_CREATE);
        context.bindService(new Intent(context, DownloadService.class), downloadConnection, Context.BIND_AUTO_CREATE);
    }

    public void requestActionsDialog(Asset asset) {
        if (viewRef.get() != null) {
            viewRef.get().showActionsDialog(asset);
        }
    }

    public void onStreamSelected(View view, Asset asset) {
        if (viewRef.get() != null) {
            // The play count is recorded only while the CMS is bound; playback starts either way.
            if (cmsService != null) {
                cmsService.incrementPlayCount(asset);
            }
            viewRef.get().playStream(view, asset);
        }
    }

    private void pushStreams() {
        if (viewRef.get() != null) {
            if (cmsService != null) {
                viewRef.get().showStreams(cmsService.getStreams());
            } else {
                viewRef.get().showStreams(Collections.<Asset>emptyList());
            }
        }
    }

    public void unbindServices(Context context) {
        try {
            if (cmsService != null) {
                cmsService.removeListener(this);
            }
            // Both bindings are unbound without checking their fields. If unbinding cmsConnection
            // throws, the download unbind is skipped and the exception is swallowed.
            context.unbindService(cmsConnection);
            context.unbindService(downloadConnection);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Connection events need no action here, because the connection objects already track binding
     * state.
     */
    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onLoginError(String errorMessage) {

    }

    @Override
    public void onLoginSuccess() {
        // Login success can make streams available, so the list is pushed again.
        pushStreams();
    }

    @Override
    public void onConnectionError(ConnectionResult connectionResult) {

    }

    @Override
    public void onDataAccessError(String errorMessage) {
        // An error still ends the refresh and falls back to the streams the CMS already holds.
        showMessage("Failed to getDownload stream list.");
        setRefreshing(false);
        pushStreams();
    }

    @Override
    public void onDataUpdated() {
        showMessage("Stream list updated.");
        setRefreshing(false);
        pushStreams();
    }
}
