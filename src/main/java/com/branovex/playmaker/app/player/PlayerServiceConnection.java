package com.branovex.playmaker.app.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerService;
import com.branovex.playmaker.app.AppPreferences;

class PlayerServiceConnection
    implements ServiceConnection {
  final PlayerFullscreenActivity activity;

  PlayerServiceConnection(PlayerFullscreenActivity activity) {
    this.activity = activity;
  }

  @Override public void onServiceConnected(ComponentName componentName,
                                           IBinder iBinder) {
    Log.i("PlayerActivity", "Connecting player service...");
    activity.playerService =
        (PlayerService.PlayerBinder) iBinder;
    // attached only chooses the branch below; the controller is set either way.
    boolean attached =
        activity.playerService.reconnectBackgroundPlayer(
            activity.playerView);
    // Always set the attached player
    activity.playerController
        .setPlayer(
            activity.playerView.getPlayerController());
    AppPreferences preferences =
        new AppPreferences(
            activity.getApplicationContext());
    // The subtitle style is reapplied from preferences on every connect.
    activity.playerView.getPlayerController().setSubtitleStyle(
        preferences.getSubtitleStyle(
            activity.getApplicationContext()));
    // Exactly one path runs: refresh an attached player, open the intent extras, or call the
    // lifecycle delegate's resume().
    if (attached) {
      // We just attached, simply trigger update
      activity.onPausedChanged(
          !activity.playerView.getPlayerController()
              .isPlaying());
      activity.setLoading(false);
    } else if (activity.intentExtras != null) {
      // Start the playback
      activity.playerController
          .open(activity.intentExtras);
    } else {
      // No loading, no player.
      activity.playerView.getLifecycleDelegate().resume();
    }
    activity.onSpeedChanged(
        activity.playerView.getPlayerController()
            .getPlaybackSpeed());
    // Cleared so a later reconnect takes the attached or resume() path instead of opening the same
    // extras again.
    activity.intentExtras = null;
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    Log.i("PlayerActivity",
        "Disconnecting from player service...");
    // Detach from the player
    activity.playerController.setPlayer((PlayerController) null);
    // playerService is still used here, so it may be nulled only after this call.
    activity.playerService.detachPlayer(
        activity.playerView, true);
    activity.playerService = null;
  }
}
