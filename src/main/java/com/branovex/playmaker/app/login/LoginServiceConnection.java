/*
 * Links LoginPresenter to CmsService. On connect, it stores the binder in the presenter, registers
 * the presenter as a listener and hides the progress state unless a login is already in progress.
 * On disconnect, it removes the listener and clears the binder.
 */
package com.branovex.playmaker.app.login;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.branovex.playmaker.app.data.CmsService;

class LoginServiceConnection implements ServiceConnection {

    final LoginPresenter presenter;

    LoginServiceConnection(LoginPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        presenter.service = (CmsService.Local) service;
        presenter.service.addListener(presenter);

        // A login still running in the service keeps the progress state, for example one restored
        // after the fragment was recreated.
        if (!presenter.service.isLoggingIn()) {
            if (presenter.viewRef.get() != null) {
                presenter.viewRef.get().hideLoading();
            }
        }
        Log.d(LoginPresenter.LOG_TAG, "CmsService connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        presenter.service.removeListener(presenter);
        presenter.service = null;
        Log.d(LoginPresenter.LOG_TAG, "CmsService disconnected");
    }
}
