/*
 * Handles the rewind and fast-forward media keys for the fragment's custom controller view. It
 * consumes both the press and the other key actions, so these two keys never fall through to other
 * handling. All remaining keys return false.
 */
package com.branovex.playmaker.app.player;

import android.view.KeyEvent;

class ControllerKeyListener implements CustomControllerView.KeyEventHandler {

    final PlayerFragment fragment;

    ControllerKeyListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleKey(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    // The session may be null; the key is still consumed in that case.
                    if (fragment.playerSession != null) {
                        fragment.playerSession.getPrimarySurface();
                    }
                    return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    if (fragment.playerSession != null) {
                        fragment.playerSession.getSecondarySurface();
                    }
                    return true;
            }
        } else {
            // Key-up and other non-down actions for the two keys are consumed without acting, so
            // only the down action reaches the session.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    return true;
            }
        }
        // Any other key is left unhandled so the view can process it normally.
        return false;
    }
}
