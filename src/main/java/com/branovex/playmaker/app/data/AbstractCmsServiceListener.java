/*
 * Supplies empty bodies for every CmsService.Listener callback. A subclass overrides only the
 * events it handles, and all other events are ignored.
 */
package com.branovex.playmaker.app.data;

import com.google.android.gms.common.ConnectionResult;

public abstract class AbstractCmsServiceListener implements CmsService.Listener {
    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onDataUpdated() {

    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public void onConnectionError(ConnectionResult connectionResult) {

    }

    @Override
    public void onLoginError(String message) {

    }

    @Override
    public void onLoginSuccess() {

    }

    @Override
    public void onDataAccessError(String message) {

    }
}
