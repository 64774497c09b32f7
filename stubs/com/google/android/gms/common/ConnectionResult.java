// Stand-in for Google Play services base (com.google.android.gms.common): only what this project uses.
package com.google.android.gms.common;

/**
 * Why a connection to Google Play services failed.
 */
public final class ConnectionResult {
    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }

    /** A result made from a bare status code carries no message. */
    public String getErrorMessage() {
        return null;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
