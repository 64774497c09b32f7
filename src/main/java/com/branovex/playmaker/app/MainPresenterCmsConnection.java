/*
 * Binds MainPresenter to CmsService. On connect it stores the local binder on the presenter,
 * subscribes the presenter to service events, and has it pick the first screen and login state. On
 * disconnect it undoes the subscription.
 */
package com.branovex.playmaker.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.branovex.playmaker.app.data.CmsService;

class MainPresenterCmsConnection implements ServiceConnection {

    final MainPresenter presenter;

    MainPresenterCmsConnection(final MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Assign first: showInitialFragmentForState and updateLoginState both read cmsService.
        presenter.cmsService = (CmsService.Local) service;
        // Subscribing first means that service events raised during the calls below already reach
        // the presenter.
        presenter.cmsService.addListener(presenter);
        // Initial fragment
        presenter.showInitialFragmentForState();
        presenter.updateLoginState();
        Log.d(MainPresenter.TAG, "CmsService connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Remove the listener while the reference still exists; it is nulled next.
        presenter.cmsService.removeListener(presenter);
        presenter.cmsService = null;
        Log.d(MainPresenter.TAG, "CmsService disconnected");
    }
}
