package com.branovex.playmaker.app.player;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.ui.PlayerControllerProvider;
import com.branovex.playmaker.app.R;
import com.branovex.sdk.threesixty.PlayerView360;

/**
 * Fullscreen activity that hosts a PlayerView360 and exposes it as the player controller. onCreate
 * wires up the views, a buffering listener and the close and cardboard buttons, then opens
 * playback from the intent extras. onStart, onResume and onStop drive the view's lifecycle
 * delegate. The stereoModeEnabled field holds the stereo state: updateStereoMode pushes it to the
 * view and hides the cardboard button while stereo is on, and a back press leaves stereo mode
 * before it leaves the activity.
 */
public class Player360Activity
    extends AppCompatActivity
    implements PlayerControllerProvider {
  private PlayerView360 playerView;
  private ProgressBar loadingProgress;
  boolean stereoModeEnabled;
  private ImageButton cardboardButton;
  private final PlaybackEventAdapter playerListener
      = new BufferingStateListener(this);

  /**
   * Needs playerView and cardboardButton, which onCreate looks up. onResume calls it so the view
   * matches the field again.
   */
  final void updateStereoMode() {
    playerView
        .setStereoModeEnabled(stereoModeEnabled);
    cardboardButton.setVisibility(
        stereoModeEnabled ? View.GONE :
            View.VISIBLE);
  }

  @Override
  public PlayerView360 getPlayerController() {
    return playerView;
  }

  public void setLoadingVisible(boolean visible) {
    loadingProgress.setVisibility(visible ? View.VISIBLE
        :
            View.GONE);
  }

  @Override public void onBackPressed() {
    // In stereo mode 'back' means 'exit stereo mode'
    if (playerView.getStereoModeEnabled()) {
      stereoModeEnabled = false;
      updateStereoMode();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_player_360);
    playerView =
        (PlayerView360) findViewById(R.id.player_view);
    loadingProgress = (ProgressBar) findViewById(
        R.id.loading_progress);
    cardboardButton =
        (ImageButton) findViewById(R.id.cardboard_btn_land);
    stereoModeEnabled = false;
    cardboardButton
        .setOnClickListener(new FullscreenToggleListener(this));
    playerView.getPlayerController()
        .addListener(playerListener);
    // Without extras nothing is opened. If the bundle fails to load, the error is logged and the
    // activity stays open with no media.
    if (getIntent().getExtras() != null) {
      try {
        playerView.getPlayerController().openBundle(
            getIntent().getExtras());
      } catch (Exception e) {
        Log.e("PlayerActivity",
            "Error while loading bundle: " +
                e.getMessage(), e);
      }
    }
    playerView.setOnCloseButtonClickListener(
        new FullscreenExitListener(this));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    playerView.getPlayerController()
        .removeListener(playerListener);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so the system bars are hidden again each time the activity returns to
    // the foreground.
    hideSystemUi();
    playerView.getLifecycleDelegate().resume();
    updateStereoMode();
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerView.getLifecycleDelegate().start(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    playerView.getLifecycleDelegate()
        .release(false);
  }

  /**
   * ORs the hide-navigation and fullscreen flags into the current visibility flags, which keeps
   * any bits already set. Sticky immersive mode is added only when SDK_INT is 18 or above.
   */
  public void hideSystemUi() {
    int flag =
        getWindow().getDecorView().getSystemUiVisibility() |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN;
    if (Build.VERSION.SDK_INT >= 18) {
      flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }
    this.getWindow().getDecorView()
        .setSystemUiVisibility(flag);
  }
}
