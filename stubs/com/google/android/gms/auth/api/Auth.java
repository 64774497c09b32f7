// Stand-in for Google Play services auth (com.google.android.gms.auth.api): only what this project uses.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Entry points of Google sign-in. Nothing can sign in here: no account is ever signed in, so a
 * sign-in result is always unsuccessful and signing out has nothing to do.
 */
public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(SIGN_IN_ACTION);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            // The intent's data is never read and the result never has an account, so isSuccess is
            // always false here; the library reads the signed-in account from that data.
            return new GoogleSignInResult(null);
        }

        // Does nothing and returns nothing here, where the library signs out and returns a
        // PendingResult of the status.
        @Override
        public void signOut(GoogleApiClient client) {
        }
    };

    private static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private Auth() {
    }
}
