/*
 * Runnable that forwards a close-button press to the player's closeButtonListener, reading it at
 * run time and skipping when null.
 */
package com.branovex.sdk.threesixty;

class CloseButtonRunnable implements Runnable {

    final PlayerView360 playerView;

    CloseButtonRunnable(PlayerView360 playerView) {
        this.playerView = playerView;
    }

    @Override
    public void run() {
        if (this.playerView.closeButtonListener != null) {
            this.playerView.closeButtonListener.onCloseButtonClick();
        }
    }
}
