package com.branovex.playmaker.app.player;

import android.os.Bundle;
import android.util.Log;

import com.branovex.android.drm.DrmTodayException;
import com.branovex.android.player.DisplayInfo;
import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;

class PlayerEventAdapter
    extends PlaybackEventAdapter {
  final PlaybackController owner;

  PlayerEventAdapter(PlaybackController owner) {
    this.owner = owner;
  }

  @Override public void onSeekRangeChanged(long rangeStartMs,
                          long rangeEndMs) {
    // The range is kept for later progress and scale updates, and progress is refreshed with it
    // right away.
    owner.rangeStart = rangeStartMs;
    owner.rangeEnd = rangeEndMs;
    // Refresh the progress bar here as well
    long duration =
        owner.player.getContentDurationUs();
    owner.callbacks.onProgress(
        owner.player.getPositionUs(), duration, owner.rangeStart,
        owner.rangeEnd);
  }

  @Override public void onPlaybackStateChanged(
      PlayerController.PlaybackState state) {
    switch (state) {
    // States not listed below change nothing.
    default:
      break;
    case Buffering:
      long duration = 0;
      if (owner.player != null) {
        duration =
            owner.player.getContentDurationUs();
      }
      // Progress is sent without a range (-1, -1) and only once the duration is known. Buffering
      // then falls through and shows loading, like Idle and Preparing.
      if (duration > 0) {
        owner.callbacks.onProgress(
            owner.player.getPositionUs(),
            duration, -1, -1);
      }
    case Idle:
    case Preparing:
      owner.callbacks.setLoading(true);
      break;
    case Pausing:
      owner.callbacks.setLoading(false);
      owner.callbacks.onPausedChanged(true);
      break;
    case Playing:
      owner.callbacks.setLoading(false);
      owner.callbacks.onPausedChanged(false);
      break;
    case Finished:
      // End of playback
      owner.callbacks.setLoading(false);
      break;
    }
  }

  @Override
  public void onDisplayChanged(
      DisplayInfo displayInfo, boolean displayPermitted) {
    // Controls visibility, loading and fullscreen all follow displayPermitted.
    owner.callbacks
        .onControlsVisibilityChanged(displayPermitted);
    owner.callbacks.setLoading(displayPermitted);
    owner.callbacks.onFullscreenChanged(displayPermitted);
  }

  @Override
  public void onError(BranovexPlayerException error) {
    // For type 22 the state goes into a new bundle via saveState() before releasePlayer(), and
    // openBundle() reopens from it. A failed reopen is only logged.
    if (error.getType() == 22) {
      if (owner.player != null) {
        Log.w(
            PlaybackController.TAG,
            "Behind live edge, restarting playback");
        Bundle bundle = new Bundle();
        owner.player.saveState(bundle);
        owner.player.releasePlayer();
        try {
          owner.player.openBundle(bundle);
        } catch (Exception e) {
          Log.e(
              PlaybackController.TAG,
              "Error reopening: " + e, e);
        }
      }
    }
    // Only an OMA SecurityException two causes deep triggers onFinished, which runs before
    // onError.
    if (error.getCause() instanceof DrmTodayException
        && error
        .getCause().getCause() instanceof com.branovex.sdk.oma.SecurityException) {
      // Security error reported by the OMA plugin
      owner.callbacks.onFinished();
    }
    // onError runs for every error, including after the restart above.
    owner.callbacks.onError(error);
  }

  @Override public void onPositionChanged(long positionMs) {
    long duration =
        owner.player.getContentDurationUs();
    owner.callbacks.onProgress(
        owner.player.getPositionUs(), duration, owner.rangeStart,
        owner.rangeEnd);
    owner.callbacks.onDurationChanged(duration);
    // Scale is the buffered position over duration, or that /1000 over rangeEnd when the duration
    // is unknown. For example, a buffered position of 5,000,000 and rangeEnd = 10,000 give 0.5; with neither value set, scale is 0.
    double scale = 0;
    if (duration > 0) {
      scale = (double)
          owner.player.getBufferedPositionUs() /
          duration;
    } else if (owner.rangeEnd > 0) {
      scale =
          (double) owner.player
              .getBufferedPositionUs() /
              1000.0 / (double) owner.rangeEnd;
    }
    owner.callbacks.onScaleChanged(scale);
  }
}
