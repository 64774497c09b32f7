/*
 * Declares one method through which an implementer hands out its PlayerViewHolder.
 */
package com.branovex.android.ui;

import com.branovex.android.player.PlayerViewHolder;

public interface PlayerControllerProvider {

    PlayerViewHolder getPlayerController();
}
