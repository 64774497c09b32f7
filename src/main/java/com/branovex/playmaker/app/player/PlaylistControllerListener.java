package com.branovex.playmaker.app.player;

import android.util.Log;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.controller.MultiControllerPlaylist;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.playmaker.app.AppPreferences;
import com.branovex.playmaker.app.data.Asset;

/**
 * Handles MultiControllerPlaylist events for PlayerPlaylistActivity. An item transition moves the
 * fragment onto the next controller and rebinds the asset UI. When the skip-on-error preference is
 * set, an error on the current item shows a message and calls getSecondarySurface. An error on any
 * other item is stored in pendingItem, so its later transition is skipped. The remaining callbacks
 * only log.
 */
class PlaylistControllerListener
    implements MultiControllerPlaylist.PlaylistListener {
  final PlayerPlaylistActivity activity;
  final AppPreferences preferences;

  PlaylistControllerListener(
      PlayerPlaylistActivity activity,
      AppPreferences preferences) {
    this.activity = activity;
    this.preferences = preferences;
  }

  /**
   * Returns the item unchanged, so each item loads with the config the activity built.
   */
  @Override public MediaItemConfig resolveNext(
      MediaItemConfig item, PlayerController controller) {
    Log.d("PlayerPlaylistActivity", "onControllerLoad");
    return item;
  }

  @Override
  public void onControllerReleased(PlayerController
      controller) {
    Log.d("PlayerPlaylistActivity", "onControllerRelease");
  }

  @Override
  public void onControllerError(PlayerController controller,
                BranovexPlayerException e,
                MediaItemConfig item) {
    Log.e("PlayerPlaylistActivity",
        "Playlist error: " + e.getMessage());
    // With the preference off, errors are only logged. Comparing with currentItem separates a
    // failure in the playing item from one in another item.
    if (preferences.isPlaylistNextOnError()) {
      if (item.equals(activity.currentItem)) {
        activity.playerFragment.showError(
            "Current playback failed, starting next",
            false);
        activity.playerController.getSecondarySurface();
      } else {
        activity.pendingItem = item;
      }
    }
  }

  @Override public void onItemTransition(MediaItemConfig item,
                          PlayerController previous,
                          PlayerController next) {
    Log.d("PlayerPlaylistActivity",
        "onItemChange: " + item.id);
    activity.currentItem = item;
    // A null next controller leaves only currentItem updated.
    if (next != null) {
      if (!item.equals(activity.pendingItem)) {
        // The old player is torn down first, then the controllers are chained and the view
        // switched to next. setupPlayer runs last, after the asset UI is bound.
        activity.playerFragment.teardownPlayer();
        MultiControllerPlaylist.chain(previous, next);
        activity.getPlayerController().setPlayerController(next);
        // item.id must parse as a long, or parseLong throws NumberFormatException.
        activity.playerFragment.bindAssetUi(item.toBundle(),
            Asset.get(Long.parseLong(item.id)));
        activity.playerFragment.setupPlayer();
      } else {
        // The new item already failed earlier, so it is skipped
        if (preferences.isPlaylistNextOnError()) {
          activity.playerFragment.showError(
              "Current playback failed, starting next", false);
          activity.playerController.getSecondarySurface();
        }
        // pendingItem is cleared even with the preference off, so a later transition to the same
        // item takes the normal path.
        activity.pendingItem = null;
      }
    }
  }


  @Override public void onLoopChanged(boolean loop) {
    Log.d("PlayerPlaylistActivity", "onPlaylistEndReached");
  }


  @Override public void onControllerCreated(PlayerController playerController) {
    Log.d("PlayerPlaylistActivity", "onControllerCreate");
  }

  @Override public void onControllerStopped(PlayerController playerController) {
    Log.d("PlayerPlaylistActivity", "onControllerDestroy");
  }
}
