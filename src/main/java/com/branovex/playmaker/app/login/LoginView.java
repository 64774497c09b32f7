/*
 * Screen operations the login presenter and service connection call: loading state, messages,
 * errors, button state, login result.
 */
package com.branovex.playmaker.app.login;

import com.google.android.gms.common.ConnectionResult;

public interface LoginView {
    void showLoading();

    void showConnectionError(ConnectionResult connectionResult);

    void showMessage(String message);

    void setLoginEnabled(boolean enabled);

    void hideLoading();

    void onTokenReceived(String token);
}
