/*
 * Sits between LoginView and the CmsService.Local binder, which LoginServiceConnection sets and
 * clears. The login methods do nothing until a service is bound and the view is still alive, and
 * each one logs out an existing session first. CmsService reports back through the Listener
 * methods: a login error hides the progress state and shows a message, and a success hands
 * pendingUsername to the view.
 */
package com.branovex.playmaker.app.login;

import android.content.Intent;
import android.content.ServiceConnection;

import com.branovex.playmaker.app.data.CmsService;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;

import java.lang.ref.WeakReference;

public class LoginPresenter implements CmsService.Listener {
    static final String LOG_TAG = "com.branovex.playmaker.app.login.b";

    CmsService.Local service;
    public final ServiceConnection serviceConnection = new LoginServiceConnection(this);
    final WeakReference<LoginView> viewRef;
    /**
     * Set on every login call, even before a service is bound. The Google paths don't set it, so
     * onLoginSuccess reports whatever value the last login call left here.
     */
    private String pendingUsername;

    public LoginPresenter(LoginView view) {
        viewRef = new WeakReference<>(view);
    }

    public void loginWithGoogle(LoginFragment fragment) {
        if (service != null && viewRef.get() != null) {
            if (service.isLoggedIn()) {
                service.logout();
            }
            viewRef.get().showLoading();
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(service.getGoogleApiClient());
            // Request code 0 is the one LoginFragment.onActivityResult checks for.
            fragment.startActivityForResult(signInIntent, 0);
        }
    }

    public void loginWithGoogleToken(String idToken) {
        if (service != null && viewRef.get() != null) {
            if (service.isLoggedIn()) {
                service.logout();
            }
            viewRef.get().showLoading();
            service.loginGoogleToken(idToken);
        }
    }

    public void login(String username, String password) {
        pendingUsername = username;
        if (service != null && viewRef.get() != null) {
            if (service.isLoggedIn()) {
                service.logout();
            }
            service.login(username, password);
            viewRef.get().showLoading();
        }
    }

    public void showLoadingIfConnected() {
        if (service != null && viewRef.get() != null) {
            viewRef.get().showLoading();
        }
    }

    public void validateCredentials(String username, String password) {
        if (viewRef.get() != null) {
            // Enabled only when both values are non-null and non-empty: "a" with "b" enables the
            // button, and "a" with "" disables it.
            viewRef.get().setLoginEnabled(username != null && !username.isEmpty() && password != null && !password.isEmpty());
        }
    }

    @Override
    public void onConnectionError(ConnectionResult result) {
        if (viewRef.get() != null) {
            viewRef.get().showConnectionError(result);
        }
    }

    @Override
    public void onDataAccessError(String error) {

    }

    @Override
    public void onDataUpdated() {

    }

    @Override
    public void onLoginError(String error) {
        if (viewRef.get() != null) {
            viewRef.get().hideLoading();
            viewRef.get().showMessage("Login Error. Check your username and password.");
        }
    }

    @Override
    public void onLoginSuccess() {
        if (viewRef.get() != null) {
            // Passes the stored username, not a value from the service.
            viewRef.get().onTokenReceived(pendingUsername);
        }
    }

    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onServiceDisconnected() {

    }
}
