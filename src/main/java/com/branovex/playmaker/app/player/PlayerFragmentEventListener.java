package com.branovex.playmaker.app.player;

import com.branovex.android.player.Ia;
import com.branovex.android.player.d_2;
import com.branovex.android.player.exceptions.BranovexPlayerException;

class PlayerFragmentEventListener extends d_2 {
    final PlayerFragment fragment;

    PlayerFragmentEventListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(Ia.l playbackState) {
        if (playbackState == Ia.l.Playing) {
            fragment.controlsHelper.d();
        }

    }

    @Override
    public void a(BranovexPlayerException e) {
        // The message reads "type : cause". The flag is true only when the severity equals 2.
        fragment.showError(BranovexPlayerException.typeString(e.getType()) + " : " + e.getCauseMessage(), e.getSeverity() == 2);
    }
}
