/*
 * Turns a registration failure into a player error. run dispatches a BranovexPlayerException built
 * from the stored code and message to the registration thread's owning controller, then destroys
 * that controller.
 */
package com.branovex.android.player;

import com.branovex.android.player.exceptions.BranovexPlayerException;

/**
 * Task that reports an error during registration to the player and notifies the owner.
 */
class ErrorReportTask implements Runnable {
    final PlayerController.RegistrationThread owner;
    final int errorCode;
    final String message;

    ErrorReportTask(PlayerController.RegistrationThread owner, int errorCode, String message) {
        this.owner = owner;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public void run() {
        PlayerController.dispatchError(owner.owner, new BranovexPlayerException(2, errorCode, null, null, message));
        // Destroy comes after dispatch, so listeners receive the error before the controller is
        // torn down.
        owner.owner.destroy();
    }
}
