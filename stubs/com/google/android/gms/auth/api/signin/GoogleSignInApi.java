// Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin): only what this project uses.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Google sign-in through a GoogleApiClient.
 */
public interface GoogleSignInApi {
    /** The intent that starts the sign-in screen; its result goes to getSignInResultFromIntent. */
    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    void signOut(GoogleApiClient client);
}
