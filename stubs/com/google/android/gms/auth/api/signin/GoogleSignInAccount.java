// Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin): only what this project uses.
package com.google.android.gms.auth.api.signin;

/**
 * A signed-in Google account.
 */
public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
