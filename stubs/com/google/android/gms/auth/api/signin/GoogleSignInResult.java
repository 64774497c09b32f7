// Stand-in for Google Play services auth (com.google.android.gms.auth.api.signin): only what this project uses.
package com.google.android.gms.auth.api.signin;

/**
 * The outcome of a sign-in: successful when it has an account.
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Judged by the account alone here; the library judges success by the result's Status.
     */
    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
