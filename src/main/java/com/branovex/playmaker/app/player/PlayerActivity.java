package com.branovex.playmaker.app.player;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.branovex.android.player.PlayerView;
import com.branovex.android.ui.PlayerControllerProvider;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.a.ServiceBindings;
import com.branovex.playmaker.app.a.ServiceCallbacks;
import com.branovex.playmaker.app.data.CmsServiceConnection;
import com.branovex.sdk.claws.ClawsListener;
import com.branovex.sdk.downloader.DownloadBinder;
import com.branovex.sdk.downloader.DownloadService;

/**
 * Single-item player screen that hosts a PlayerFragment and exposes its PlayerView as the player
 * controller. On a fresh start onCreate loads media from the intent extras; after recreation it
 * loads the playback bundle that onSaveInstanceState stored. Service bindings follow the visible
 * lifecycle: the ServiceBindings helper, the downloader service and the CMS connection are bound
 * in each onResume and released in onStop.
 */
public class PlayerActivity
    extends AppCompatActivity
    implements PlayerControllerProvider, ServiceCallbacks {

  private PlayerFragment playerFragment;
  DownloadBinder playbackService;
  private final ClawsListener playerListener =
      new PlayerActivityCallbacks(this);
  private ServiceBindings downloadManager =
      new ServiceBindings(
          playerListener);
  private final ServiceConnection serviceConnection =
      new DownloaderServiceConnection(this);
  private CmsServiceConnection cmsConnection =
      new CmsServiceConnection();

  @Override
  public PlayerView getPlayerController() {
    return playerFragment.getPlayerView();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_player);
    FragmentManager fragmentManager =
        this.getFragmentManager();
    playerFragment =
        (PlayerFragment) fragmentManager.
            findFragmentById(R.id.player_fragment);

    // setup player
    if (savedInstanceState == null) {
      Log.d("PlayerActivity",
          "Opening playback from intent bundle");
      playerFragment.loadMedia(
          getIntent().getExtras());
    } else {
      Log.d("PlayerActivity",
          "Opening playback from saved state bundle");
      Bundle playbackState =
          savedInstanceState.getBundle(
              "SAVED_PLAYBACK_STATE_BUNDLE_KEY");
      playerFragment.loadMedia(playbackState);
    }
  }

  /**
   * The fragment gets the first chance at every key. Keys it does not handle, or any key while the
   * fragment is null, go to the default handling.
   */
  @Override public boolean onKeyDown(int keyCode,
                                     KeyEvent event) {
    if (playerFragment != null) {
      if (playerFragment.handleKeyEvent(event)) {
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume() {
    super.onResume();
    downloadManager.bind(this);
    // BIND_AUTO_CREATE creates the downloader service if it is not running. unbindService in
    // onStop undoes this binding.
    bindService(
        new Intent(this, DownloadService.class),
        serviceConnection, Context.BIND_AUTO_CREATE);
    cmsConnection.bind(this);
  }

  /**
   * The playback bundle is stored only when the fragment returns one, under the same key that
   * onCreate reads it back from.
   */
  @Override public void onSaveInstanceState(
      Bundle outState) {
    Bundle playbackState = playerFragment.saveState();
    if (playbackState != null) {
      outState.putBundle(
          "SAVED_PLAYBACK_STATE_BUNDLE_KEY",
          playbackState);
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // All three unbinds share one try block. An exception from an earlier call skips the later
    // calls and is swallowed.
    try {
      cmsConnection.unbind(this);
      downloadManager.unbind();
      unbindService(serviceConnection);
    } catch (Exception ignore) {
    }
  }
}
