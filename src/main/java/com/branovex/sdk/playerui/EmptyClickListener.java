/*
 * Click listener with an empty body; attaching it makes a view clickable so taps stop there.
 */
package com.branovex.sdk.playerui;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
    final PlayerControlsView owner;

    EmptyClickListener(PlayerControlsView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {// mark event as consumed!
    }
}
