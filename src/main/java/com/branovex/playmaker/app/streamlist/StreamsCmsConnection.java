/*
 * Connects a StreamsPresenter to the CMS service. On connect it stores the Local binder, registers
 * the presenter as listener, hands the service to the view so it can load streams, and matches the
 * refresh indicator to whether assets are downloading. The field is set first because each later
 * step reads it.
 */
package com.branovex.playmaker.app.streamlist;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.branovex.playmaker.app.data.CmsService;

class StreamsCmsConnection implements ServiceConnection {
    final StreamsPresenter presenter;

    StreamsCmsConnection(StreamsPresenter streamsPresenter) {
        this.presenter = streamsPresenter;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        presenter.cmsService = (CmsService.Local) service;
        presenter.cmsService.addListener(presenter);
        presenter.notifyServiceChanged(presenter.cmsService);
        presenter.setRefreshing(presenter.cmsService.isDownloadingAssets());
        Log.d(StreamsPresenter.TAG, "CmsService connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Unregisters before clearing, since the service is reached through the field.
        presenter.cmsService.removeListener(presenter);
        presenter.cmsService = null;
        Log.d(StreamsPresenter.TAG, "CmsService disconnected");
    }
}
