/*
 * Forwards each player position change to the decorator's listener together with the scenes
 * covering that time.
 */
package com.branovex.sdk.viisights;

import com.branovex.android.player.PlaybackEventAdapter;

import java.util.List;

class PlayerPositionListener extends PlaybackEventAdapter {
  final ViisightsDecorator decorator;

  PlayerPositionListener(ViisightsDecorator decorator) {
    this.decorator = decorator;
  }

  @Override
  public void onPositionChanged(long positionMs) {
    // Skips the callback until data has loaded and while the weakly held listener is still
    // reachable.
    if (decorator.data != null &&
        decorator.listener != null &&
        decorator.listener.get() != null) {

      final List<Scene> scenes = decorator.data.getScenesAt(positionMs);
      decorator.listener.get().onScenesChanged(positionMs, scenes);
    }
  }
}
