// Stand-in for Google Play services base (com.google.android.gms.common): only what this project uses.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Reports Google Play services errors to the user. There is no Play services app to resolve an
 * error here, so the dialog only tells the error code.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** A dialog for the error, or null for success (0). */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == 0) {
            return null;
        }
        // requestCode is not used: this is an alert with only an OK button, where the library's
        // dialog can start an install or update of Play services with that code.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
