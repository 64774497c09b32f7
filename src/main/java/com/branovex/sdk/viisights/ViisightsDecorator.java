/*
 * Loads scene and hotspot data for a player from a URI and reports it to a listener. load
 * registers two listeners on the player and starts a background download and parse; onPostExecute
 * stores the result in data, which PlayerPositionListener reads on each position change. Player
 * and listener are held through weak references, and PlayerStateListener calls release when the
 * player is destroyed or released.
 */
package com.branovex.sdk.viisights;

import android.net.Uri;
import android.os.AsyncTask;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerListener;
import com.branovex.android.player.PlayerEventListener;
import com.branovex.utils.IoUtil;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.lang.ref.WeakReference;
import java.util.List;

public class ViisightsDecorator {
  private WeakReference<PlayerController> player;

  /**
   * Package-visible for PlayerPositionListener; release does not clear it, so the previous result
   * stays until a new task finishes.
   */
  ViisightsData data;
  WeakReference<ViisightsListener> listener;

  private final PlayerControllerListener playerListener = new PlayerStateListener(this);
  private final PlayerEventListener positionListener = new PlayerPositionListener(this);

  public ViisightsDecorator() {
  }

  public void release() {
    if (player != null) {
      if (player.get() != null) {
        player.get().removeListener(playerListener);
      }
      player.clear();
    }
    if (listener != null) {
      listener.clear();
    }
  }

  public void load(Uri vsUri, PlayerController player, ViisightsListener listener) {
    // A null URI leaves any earlier load in place.
    if (vsUri == null) {
      return;
    }
    // Drops the earlier player and listener references before the new ones are stored.
    release();

    this.player = new WeakReference<>(player);
    this.listener = new WeakReference<>(listener);

    player.addListener(playerListener);
    player.addListener(positionListener);

    new DataLoadTask(vsUri, player).execute();
  }

  private class DataLoadTask extends AsyncTask<Void, Void, ViisightsData> {
    private final Uri uri;
    private final PlayerController player;

    DataLoadTask(Uri uri, PlayerController player) {
      this.uri = uri;
      this.player = player;
    }

    @Override
    protected ViisightsData doInBackground(Void... params) {
      try {
        // Runs off the main thread; any failure while reading or parsing is logged and yields
        // null.
        DataSource ds = player.getDataProviderOrCreate().createDataSource();

        String json = IoUtil.readString(new DataSourceInputStream(ds, new DataSpec(uri)));
        return ViisightsParser.parseViisightsData(json);

      } catch (Exception e) {
        Logger.error("ViisightsDecorator", "Error while loading data: " + e.getMessage(), e);

        return null;
      }

    }

    @Override
    protected void onPostExecute(ViisightsData viisightsData) {
      // A failed load stores null too, so position callbacks stop until a later load succeeds.
      data = viisightsData;

      if (listener != null &&
          listener.get() != null &&
          viisightsData != null) {
        listener.get().onDataLoaded(data);
      }
    }
  }

  public interface ViisightsListener {
    void onDataLoaded(ViisightsData data);

    void onScenesChanged(long positionMs, List<Scene> scenes);
  }
}
