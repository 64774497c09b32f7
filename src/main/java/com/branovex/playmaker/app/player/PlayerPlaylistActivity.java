package com.branovex.playmaker.app.player;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.branovex.android.player.PlayerView;
import com.branovex.android.player.controller.MultiControllerPlaylist;
import com.branovex.android.ui.PlayerControllerProvider;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.playmaker.app.AppPreferences;
import com.branovex.playmaker.app.PlayerLauncher;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.a.ServiceBindings;
import com.branovex.playmaker.app.a.ServiceCallbacks;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.data.CmsServiceConnection;
import com.branovex.sdk.claws.ClawsListener;
import com.branovex.sdk.downloader.DownloadBinder;
import com.branovex.sdk.downloader.DownloadService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Playlist player screen. It turns the asset ids from the intent into MediaItemConfig entries
 * ordered by playlist position and passes them to a MultiControllerPlaylist, which the
 * PlayerFragment uses as its player session. PlaylistControllerListener handles item changes and
 * errors by reading and writing currentItem, pendingItem, playerFragment and playerController.
 * Preferences set preloading, looping and skip-on-error. The download and CMS bindings open in
 * onResume and close in onStop.
 */
public class PlayerPlaylistActivity
    extends AppCompatActivity
    implements PlayerControllerProvider, ServiceCallbacks {

  PlayerFragment playerFragment;
  MultiControllerPlaylist playerController;
  /**
   * Position, in the sorted playlist, of the asset whose id came first in the intent array.
   */
  private int currentIndex;
  /**
   * Holds an item whose controller reported an error before it became current, so the later
   * transition to it can be skipped.
   */
  MediaItemConfig pendingItem;
  MediaItemConfig currentItem;
  DownloadBinder downloadBinder;
  private final ClawsListener playerListener =
      new PlaylistClawsListener(this);
  private ServiceBindings downloadManager =
      new ServiceBindings(
          playerListener);
  private final ServiceConnection serviceConnection =
      new DownloadServiceConnection(this);
  private CmsServiceConnection cmsConnection =
      new CmsServiceConnection();

  /**
   * With one id, that asset is used without the playlist-position check. With several ids, missing
   * assets and assets with a negative position are dropped, the rest are sorted by position, and
   * currentIndex points at the first id. For example, ids [7, 3, 9] with positions 2, 0, 1 sort to
   * 3, 9, 7, so currentIndex is 2. If the first id was dropped, currentIndex stays 0. Null or
   * empty input gives an empty list.
   */
  private ArrayList<MediaItemConfig> loadPlaylist(
      long[] assetIds) {
    ArrayList<MediaItemConfig> items =
        new ArrayList<MediaItemConfig>();
    ArrayList<Asset> assets =
        new ArrayList<Asset>();
    currentIndex = 0;
    if (assetIds != null && assetIds.length > 0) {
      if (assetIds.length == 1) {
        assets.add(Asset.get(assetIds[0]));
      } else {
        for (long id: assetIds) {
          Asset asset = Asset.get(id);
          if (asset != null && asset
              .getPlaylistPosition() >= 0) {
            assets.add(asset);
          }
        }
        Collections.sort(assets,
            new PlaylistPositionComparator());
        for (Asset asset: assets) {
          if (asset.id == assetIds[0]) {
            currentIndex = assets.indexOf(asset);
          }
        }
      }
      for (Asset asset: assets) {
        // Reuse the launcher intent to build the player config
        Intent intent =
            PlayerLauncher
                .createDefaultIntent(
                    this, asset);
        Bundle bundle = intent.getExtras();
        // An asset whose intent carries no extras is logged and left out of items.
        if (bundle != null) {
          items.add(new MediaItemConfig.Builder(
              bundle).build());
        } else {
          Log.e("PlayerPlaylistActivity",
              "Can not add player config" +
                  " from null bundle");
        }
      }
    }
    return items;
  }

  @Override
  public PlayerView getPlayerController() {
    return playerFragment.getPlayerView();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_player_playlist);
    AppPreferences preferences =
        new AppPreferences(this);
    FragmentManager fragmentManager =
        this.getFragmentManager();
    playerFragment =
        (PlayerFragment) fragmentManager
            .findFragmentById(R.id.player_fragment);
    // The controller must exist before setPlayerSession and the lifecycle listener hookup, because
    // both receive it.
    playerController =
        new MultiControllerPlaylist(this,
            new PlaylistControllerListener(this, preferences));
    playerFragment.setPlayerSession(playerController);
    getPlayerController().getLifecycleDelegate()
        .setListener(playerController);

    // If the extra is missing, getLongArrayExtra returns null and loadPlaylist turns that into an
    // empty list.
    ArrayList<MediaItemConfig> items =
        loadPlaylist(getIntent()
            .getLongArrayExtra(
                "PLAYLIST_ASSET_IDS_KEY"));
    // Both settings are applied before setPlaylistAt(currentIndex, items) receives the list.
    playerController.setPreloadTime(
        preferences.isPlaylistThreshold()
            ? Integer.MAX_VALUE : -1);
    playerController.setRepeat(preferences.isLoop());
    playerController.setPlaylistAt(currentIndex, items);
  }

  /**
   * Like onKeyDown, this gives the fragment the first chance at generic motion events before the
   * default handling.
   */
  @Override
  public boolean onGenericMotionEvent(
      MotionEvent motionEvent) {
    if (playerFragment != null) {
      if (playerFragment
          .handleMotionEvent(motionEvent)) {
        return true;
      }
    }
    return super.onGenericMotionEvent(motionEvent);
  }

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
    bindService(
        new Intent(this, DownloadService.class),
        serviceConnection, Context.BIND_AUTO_CREATE);
    cmsConnection.bind(this);
  }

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

  /**
   * One try block covers all three unbinds: if one call throws, the remaining calls are skipped
   * and the error is ignored.
   */
  @Override
  protected void onStop() {
    super.onStop();
    try {
      cmsConnection.unbind(this);
      downloadManager.unbind();
      unbindService(serviceConnection);
    } catch (Exception ignore) {
    }
  }

  /**
   * Sorts assets by ascending playlist position and throws for a null asset or a negative
   * position. The subtraction cannot overflow because both values are non-negative ints; for
   * example, positions 2 and 5 give -3.
   */
  private static final class PlaylistPositionComparator
      implements Comparator<Asset> {
    @Override
    public int compare(Asset lhs, Asset rhs) {
      if (lhs == null || rhs == null) {
        throw new NullPointerException(
            "Cannot compare null assets");
      }
      int lpos = lhs.getPlaylistPosition();
      int rpos = rhs.getPlaylistPosition();
      if (lpos < 0 || rpos < 0) {
        throw new IllegalArgumentException(
            "Both playlist positions should be >= 0: " +
                lpos + ", " + rpos);
      }
      return lpos - rpos;
    }
  }
}
