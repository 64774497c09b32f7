/*
 * Shows a video full screen and drives it either directly through the PlayerView's own controller
 * or through a bound PlayerService, depending on a stored preference. Player callbacks for
 * progress, duration, speed, format, errors and pause state are mirrored into two parallel control
 * sets: an inline portrait set and a landscape overlay. Orientation picks the layout. In landscape
 * the overlay, the top controls and the system bars are hidden by a delayed handler message that
 * every interaction restarts. The lifecycle sets the order: onCreate opens content directly when
 * no service is used, onResume binds or reattaches, and onStop either hands the player to the
 * service with a notification or releases it.
 */
package com.branovex.playmaker.app.player;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.SharedElementCallback;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.GestureDetectorCompat;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerService;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.ui.PlayerControllerProvider;
import com.branovex.playmaker.app.AppPreferences;
import com.branovex.playmaker.app.R;
import com.branovex.utils.StringFormatter;
import com.google.android.exoplayer2.Format;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class PlayerFullscreenActivity extends AppCompatActivity implements PlaybackCallbacks,
    SeekBar.OnSeekBarChangeListener, PlayerControllerProvider,
    View.OnSystemUiVisibilityChangeListener {

    /**
     * Posts one delayed message that hides the landscape overlay, the top controls and the system
     * bars. The activity is held through a WeakReference, so a pending message does not keep a
     * destroyed activity reachable through this handler.
     */
    static class HideControlsHandler extends Handler {
        private final WeakReference<PlayerFullscreenActivity> activityRef;
        /**
         * Looked up lazily on the first scheduleHide call and then reused.
         */
        private AccessibilityManager accessibilityManager;

        public HideControlsHandler(PlayerFullscreenActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Restarts a 3 second countdown. Any pending hide is removed before the new message is
         * posted, so repeated calls push the hide back instead of stacking several hides.
         */
        final void scheduleHide() {
            if (accessibilityManager == null && activityRef.get() != null) {
                accessibilityManager = (AccessibilityManager) activityRef.get().getSystemService(Context.ACCESSIBILITY_SERVICE);
            }
            if (accessibilityManager.isTouchExplorationEnabled()) {
                // Don't hide automatically when touch exploration is on.
                return;
            }
            cancelHide();
            sendMessageDelayed(obtainMessage(0), 3 * DateUtils.SECOND_IN_MILLIS);
        }

        void cancelHide() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 0 is the only kind this handler posts. The reference check skips the work
            // once the activity has been collected.
            if (msg.what == 0 && activityRef.get() != null) {
                activityRef.get().hideLandControls();
                activityRef.get().hideTopControls();
                activityRef.get().hideSystemUi();
            }
        }
    }

    @Bind(R.id.player_View)
    PlayerView playerView;

    @Bind(R.id.loading_progress)
    ProgressBar loadingProgress;

    @Bind(R.id.title_panel)
    View titlePanel;

    @Bind(R.id.player_container)
    FrameLayout playerContainer;

    @Bind(R.id.top_controls)
    ViewGroup topControls;

    @Bind(R.id.play_pause_btn)
    ImageButton playPauseButton;

    @Bind(R.id.forward_btn)
    ImageButton forwardButton;

    @Bind(R.id.rewind_btn)
    ImageButton rewindButton;

    @Bind(R.id.controls_container)
    View controlsContainer;

    @Bind(R.id.time_current)
    TextView timeCurrent;

    @Bind(R.id.time_total)
    TextView timeTotal;

    @Bind(R.id.seek_bar)
    SeekBar seekBar;

    @Bind(R.id.play_pause_btn_land)
    ImageButton playPauseButtonLand;

    @Bind(R.id.forward_btn_land)
    ImageButton forwardButtonLand;

    @Bind(R.id.rewind_btn_land)
    ImageButton rewindButtonLand;

    @Bind(R.id.controls_container_land)
    View controlsContainerLand;

    @Bind(R.id.time_current_land)
    TextView timeCurrentLand;

    @Bind(R.id.time_total_land)
    TextView timeTotalLand;

    @Bind(R.id.seek_bar_land)
    SeekBar seekBarLand;

    @Bind(R.id.select_quality)
    ImageButton qualityButton;

    @Bind(R.id.select_subtitles)
    ImageButton subtitlesButton;

    @Bind(R.id.select_audio)
    ImageButton audioButton;

    @Bind(R.id.select_scale)
    ImageButton scaleButton;

    @Bind(R.id.logo_container)
    ViewGroup logoContainer;

    @Bind(R.id.logo_text)
    TextView logoText;

    @Bind(R.id.fast_forward)
    ImageButton fastForwardBtn;

    @Bind(R.id.fast_forward_land)
    ImageButton fastForwardBtnLand;

    @Bind(R.id.fast_rewind)
    ImageButton fastRewindBtn;

    @Bind(R.id.fast_rewind_land)
    ImageButton fastRewindBtnLand;

    @Bind(R.id.speed)
    TextView speedText;

    @Bind(R.id.metadata_container)
    ViewGroup metadataContainer;

    @Bind(R.id.metadata_resolution)
    TextView metadataResolution;

    @Bind(R.id.meta_quality_text)
    TextView metadataQuality;

    private Snackbar errorSnackbar;

    /**
     * Kept in a final field so the same callback instance lives as long as the activity.
     */
    private final SharedElementCallback lifecycleCallback =
            new TransitionCallback(this);

    private final ServiceConnection serviceConnection = new PlayerServiceConnection(this);

    /**
     * Set from outside this file once the service connects. onStop clears it after unbinding, and
     * it guards the service branch there.
     */
    PlayerService.PlayerBinder playerService;

    private String title;

    /**
     * Shared by every path that shows or hides controls. Its single pending message is what makes
     * the auto-hide restartable.
     */
    final HideControlsHandler hideHandler = new HideControlsHandler(this);

    /**
     * True in the landscape layout, false in portrait. It gates hiding the system bars, reacting
     * to their return, and pausing the auto-hide during a seek drag.
     */
    private boolean controlsHidden;

    /**
     * Set when showLandControls runs and read by toggleControls to decide between restarting the
     * hide countdown and showing the overlay.
     */
    boolean landControlsShown;

    /**
     * Can only be true when the service is used. The preference alone is not enough.
     */
    private boolean keepPlayingInBackground;

    private GestureDetectorCompat gestureDetector;

    private int surfaceType;

    private boolean showLogo;

    private boolean showMetadata;

    private AppPreferences settings;

    private boolean useService;

    /**
     * formatBuilder is the Formatter's output buffer. formatTime empties it before each use;
     * otherwise results would pile up in it.
     */
    private final StringBuilder formatBuilder = new StringBuilder();

    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    /**
     * Every button, key and seek action goes through this controller. Its player is either the
     * view's own controller or one supplied from the service side.
     */
    PlaybackController playerController;

    /**
     * True between the start and end of a seek-bar drag. While it is set, onProgress and
     * onScaleChanged leave the bars alone so playback updates do not fight the user's finger.
     */
    private boolean isSeeking;

    boolean isBuffering;

    boolean isPaused;

    boolean isExiting;

    /**
     * Last dragged position as a 0..1 fraction of the bar. It is applied only when the drag ends.
     */
    private float seekFraction;

    /**
     * Set to null once the content has been opened directly. On the service path it is left set
     * after onCreate.
     */
    Bundle intentExtras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_fullscreen);
        // Must run right after setContentView: every @Bind field is null until this call.
        ButterKnife.bind(this);
        // These three views are looked up without binding. title and url are null-checked below
        // before use.
        TextView title = ((TextView) findViewById(R.id.title));
        TextView url = ((TextView) findViewById(R.id.url));
        ImageView poster = ((ImageView) findViewById(R.id.imageView));
        intentExtras = getIntent().getExtras();
        settings = new AppPreferences(this);
        showLogo = settings.isBranovexLogoShown();
        showMetadata = settings.isShowMeta();
        surfaceType = settings.getViewType();
        // The surface type has to reach the view before a controller is attached to it below.
        playerView.setSurfaceType(surfaceType);
        playerController = new PlaybackController(this);
        useService = settings.isUseService();
        keepPlayingInBackground = useService && settings.isBackgroundPlayback();

        if (!useService) {
            // Without the service, the controller is attached before open so that open has a
            // player to act on.
            playerController.setPlayer(playerView.getPlayerController());
        }
        seekBar.setOnSeekBarChangeListener(this);
        seekBarLand.setOnSeekBarChangeListener(this);
        // The spinner starts visible and stays until a setLoading(false) callback arrives.
        setLoading(true);
        // The listener is registered on the view's own controller in both modes, so callbacks
        // reach this activity even when playback runs through the service.
        playerView.getPlayerController().getAnalyticsCallbacks().addListener(new PlayerEventListener(this));
        if (intentExtras != null) {
            if (title != null) {
                // The header falls back to "No Title", while the landscape logo text below falls
                // back to an empty string.
                this.title = intentExtras.getString("INTENT_TITLE", "No Title");
                title.setText(this.title);
            }
            if (url != null) {
                url.setText(intentExtras.getString("INTENT_URL", ""));
            }
            logoText.setText(intentExtras.getString("INTENT_TITLE", ""));

            if (!useService) {
                playerView.getPlayerController().setSubtitleStyle(settings.getSubtitleStyle(this));
                playerController.open(intentExtras);
                intentExtras = null;
            }
        }
        // Confirmed single taps anywhere the activity receives touches toggle the controls,
        // through onTouchEvent.
        gestureDetector = new GestureDetectorCompat(this, new SingleTapListener());

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        getWindow().setBackgroundDrawableResource(R.drawable.player_window_background);

        // The starting layout follows the current orientation. Later changes arrive through
        // onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyLandscapeLayout();
        } else {
            applyPortraitLayout();
        }
    }

    /**
     * Shows the spinner and the player view again and restarts playback on the view's own
     * controller.
     */
    final void resetPlayer() {
        loadingProgress.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.VISIBLE);
        playerView.getPlayerController().startPlayback();
    }


    /**
     * Shows the title panel and inline controls and gives the player a fixed 240dp height,
     * converted with the screen density (density 2.0 gives 480 px). The scheduled hide still
     * animates the top and landscape controls out, but leaves the system bars, because
     * hideSystemUi does nothing while controlsHidden is false.
     */
    private void applyPortraitLayout() {
        controlsHidden = false;

        controlsContainerLand.setVisibility(View.GONE);
        titlePanel.setVisibility(View.VISIBLE);
        controlsContainer.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        logoContainer.setVisibility(View.GONE);
        metadataContainer.setVisibility(View.GONE);

        playerContainer.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
        hideHandler.scheduleHide();

        // Visibility 0 clears all system UI flags, bringing the status and navigation bars back
        // after landscape hid them.
        clearSystemUiFlags();

        topControls.setPadding(0, 0, 0, 0);
    }

    private void clearSystemUiFlags() {
        getWindow().getDecorView().setSystemUiVisibility(0);
    }

    /**
     * controlsHidden is set first because hideSystemUi below only acts when it is true. The
     * overlay is parked 500 px down and fully transparent, so showLandControls animates it up and
     * in from there.
     */
    private void applyLandscapeLayout() {
        controlsHidden = true;

        titlePanel.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        controlsContainer.setVisibility(View.GONE);
        if (showLogo)
            logoContainer.setVisibility(View.VISIBLE);
        if (showMetadata)
            metadataContainer.setVisibility(View.VISIBLE);
        playerContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Any countdown left over from portrait is cancelled before the immediate hide, then a
        // fresh one is started.
        hideHandler.cancelHide();
        controlsContainerLand.setTranslationY(500);
        controlsContainerLand.setAlpha(0);

        hideTopControls();
        hideLandControls();
        hideSystemUi();

        hideHandler.scheduleHide();
    }

    /**
     * Hides both system bars and lays content out behind them with stable insets. The immersive
     * flag is not set, so a touch brings the bars back, which reaches onSystemUiVisibilityChange.
     */
    private void hideSystemUi() {
        if (controlsHidden) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is ignored. The event always continues to the superclass, whose
        // result is returned.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerView.getLifecycleDelegate().start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the service, the controller is wired once the binding connects. Without it, the
        // view's controller is attached again and the speed label is synced to its current speed.
        if (useService) {
            bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            playerController.setPlayer(playerView.getPlayerController());
            playerView.getLifecycleDelegate().resume();
            onSpeedChanged(playerView.getPlayerController().getPlaybackSpeed());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs only if the service actually connected. If it did not, the else branch below
        // releases the view even though the service was requested.
        if (useService && playerService != null) {
            // Background play only applies when the activity is stopping without finishing. The
            // player is attached to the service together with a notification that reopens this
            // screen.
            if (keepPlayingInBackground && !isFinishing()) {
                playerService.attachPlayer(playerView, 1, buildNotification(), true);
            } else {
                playerService.detachPlayer(playerView, true);
            }
            unbindService(serviceConnection);
            // After unbinding, both the controller's player and the binder reference are dropped,
            // so onResume's new binding starts from nothing.
            playerController.setPlayer(((PlayerController) null));
            playerService = null;
        } else {
            // keepPlayingInBackground is false whenever the service is off, so on the plain path
            // this passes false.
            playerView.getLifecycleDelegate().release(keepPlayingInBackground);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user are reported, and only as a preview. For example, progress 250 on
        // a bar with max 1000 reports 0.25 without seeking.
        if (fromUser) {
            seekFraction = ((float) progress) / seekBar.getMax();
            playerController.reportProgress(seekFraction);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeeking = true;
        // A release without a drag seeks to where the bar stands now.
        seekFraction = ((float) seekBar.getProgress()) / seekBar.getMax();
        // Cancel scheduled hiding of the controls while seeking.
        if (controlsHidden) {
            hideHandler.cancelHide();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isSeeking = false;
        // The seek happens once, on release, using the last dragged fraction, or the bar's own.
        playerController.seekToFraction(seekFraction);
        // Re-schedule hiding.
        if (controlsHidden) {
            hideHandler.scheduleHide();
        }
    }

    @Override
    public void onScaleChanged(double fraction) {
        // Updates are skipped mid-drag. The value is rounded up, so fraction 0.4321 on a bar with
        // max 1000 gives 433.
        if (!isSeeking) {
            seekBar.setSecondaryProgress((int) Math.ceil(seekBar.getMax() * fraction));
            seekBarLand.setSecondaryProgress((int) Math.ceil(seekBarLand.getMax() * fraction));
        }
    }

    @Override
    public void onSpeedChanged(float speed) {
        // The label is hidden at exactly normal speed and shown with an "x" suffix for any other
        // value.
        if (speed == 1f) {
            speedText.setVisibility(View.GONE);
        } else {
            speedText.setVisibility(View.VISIBLE);
            speedText.setText(StringFormatter.format(Locale.ENGLISH, "%.0fx", speed));
        }
    }

    @Override
    public void onDurationChanged(long durationUs) {
        // Microseconds are truncated to milliseconds. For example, 90,500,000 µs becomes 90,500
        // ms, which shows as "01:30".
        long durationMs = TimeUnit.MILLISECONDS.convert(durationUs, TimeUnit.MICROSECONDS);
        timeTotal.setText(formatTime(durationMs));
        timeTotalLand.setText(formatTime(durationMs));
    }

    @Override
    public void onProgress(long positionUs, long durationUs, long rangeStartMs, long rangeEndMs) {
        String formattedTime = formatTime(TimeUnit.MILLISECONDS.convert(positionUs, TimeUnit.MICROSECONDS));
        timeCurrent.setText(formattedTime);
        timeCurrentLand.setText(formattedTime);

        // The time text updates on every call. The bars move only when there is a known length and
        // no drag is in progress.
        if ((durationUs > 0 || rangeEndMs > 0) && !isSeeking) {
            float fraction;
            if (durationUs >= 0) {
                // A non-negative duration is used directly. Otherwise the range end, given in
                // milliseconds, is scaled to microseconds to match positionUs.
                fraction = ((float) positionUs) / durationUs;
            } else {
                fraction = ((float) positionUs) / (rangeEndMs * 1000);
            }
            // Example: position 30,000,000 µs over a duration of 120,000,000 µs gives 0.25, so a
            // bar with max 1000 is set to 250.
            seekBar.setProgress((int) Math.ceil(seekBar.getMax() * fraction));
            seekBarLand.setProgress((int) Math.ceil(seekBar.getMax() * fraction));

            // Both bars are enabled only while the view's controller reports that it is not
            // playing.
            seekBar.setEnabled(!playerView.getPlayerController().isPlaying());
            seekBarLand.setEnabled(!playerView.getPlayerController().isPlaying());
        }
    }

    @Override
    public void onError(BranovexPlayerException e) {
        Snackbar snackbar;
        // Type 20 creates an indefinite snackbar and keeps it in errorSnackbar. Type 21 only
        // dismisses that kept one and shows nothing new.
        if (e.getType() == 20) {
            errorSnackbar = Snackbar.make(playerView, BranovexPlayerException.typeString(e.getType()) + " : " + e.getCauseMessage(), Snackbar.LENGTH_INDEFINITE);
            snackbar = errorSnackbar;
        } else if (e.getType() == 21) {
            if (errorSnackbar != null) {
                errorSnackbar.dismiss();
            }
            snackbar = null;
        } else {
            // Every other type is shown once, indefinitely when severity is 2 and for the long
            // duration otherwise.
            int duration = e.getSeverity() == 2 ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG;
            snackbar = Snackbar.make(playerView, BranovexPlayerException.typeString(e.getType()) + " : " + e.getCauseMessage(), duration);
        }
        if (snackbar != null) {
            snackbar.show();
        }
    }

    @Override
    public void onFormatChanged(Format trackFormat, VideoQuality videoQuality) {
        // Both metadata views get the same "widthxheight @ bitrate" text. Both are cleared when
        // either the format or the quality is missing.
        if (trackFormat != null && videoQuality != null) {
            String quality = String.format(Locale.US, "%dx%d @ %s",
                    videoQuality.getWidth(),
                    videoQuality.getHeight(),
                    StringFormatter.formatBitrate(videoQuality.getBitrate()));
            metadataResolution.setText(quality);
            metadataQuality.setText(quality);
        } else {
            metadataResolution.setText("");
            metadataQuality.setText("");
        }
    }

    @Override
    public void onPausedChanged(boolean paused) {
        // The icon shows the action a tap will perform: a play icon while paused, a pause icon
        // while playing.
        int drawable = paused ? R.drawable.ic_play_circle_outline_black_64 : R.drawable.ic_pause_circle_outline_black_64;
        playPauseButton.setImageResource(drawable);
        playPauseButtonLand.setImageResource(drawable);
    }

    public boolean onPlayerTapped(View view) {
        // Returns true only in the portrait layout; see toggleControls.
        return toggleControls();
    }

    @Override
    public void setLoading(boolean isLoading) {
        loadingProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFullscreenChanged(boolean isFullscreen1) {
        // Only leaving fullscreen changes anything: the logo is forced visible. Entering
        // fullscreen leaves views as they are.
        if (!isFullscreen1) {
            logoContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onControlsVisibilityChanged(boolean isVisible) {
        // Every control in both sets gets the same state, enabled only when the controls are
        // visible and the analytics callbacks report that nothing is playing.
        boolean enabled = isVisible && !playerView.getPlayerController().getAnalyticsCallbacks().isPlaying();
        playPauseButton.setEnabled(enabled);
        forwardButton.setEnabled(enabled);
        rewindButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        playPauseButtonLand.setEnabled(enabled);
        forwardButtonLand.setEnabled(enabled);
        rewindButtonLand.setEnabled(enabled);
        seekBarLand.setEnabled(enabled);
        qualityButton.setEnabled(enabled);
        audioButton.setEnabled(enabled);
        scaleButton.setEnabled(enabled);
        subtitlesButton.setEnabled(enabled);
    }

    @Override
    public void finishAfterTransition() {
        // Playback is paused and the view released before the transition starts. The custom return
        // transition is only set on Lollipop and later, where Transition exists.
        isExiting = true;
        playerView.getPlayerController().pausePlayback();
        playerView.releaseView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setReturnTransition(buildExitTransition());
        }
        super.finishAfterTransition();
    }

    @Override
    public void onFinished() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Device Time Mismatch");
        builder.setMessage("The device time was adjusted and the local licenses are not available. Should we delete the licenses stored on this device?");
        // The button listeners receive this activity. The positive choice is wired to the license
        // deletion the message asks about.
        builder.setNegativeButton("Cancel", new NoOpDialogClickListener(this));
        builder.setPositiveButton("Delete Licenses", new OmaDialogClickListener(this));
        builder.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Handling the change here keeps the activity alive, so the same player continues and only
        // the layout is switched.
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyLandscapeLayout();
        } else {
            applyPortraitLayout();
        }
    }

    @OnClick({R.id.forward_btn, R.id.forward_btn_land, R.id.rewind_btn, R.id.rewind_btn_land,
            R.id.play_pause_btn, R.id.play_pause_btn_land, R.id.fast_forward, R.id.fast_forward_land,
            R.id.fast_rewind, R.id.fast_rewind_land
    })
    public void onControlsClicked(View view) {
        // Each portrait id and its landscape twin share a case, so both sets behave the same.
        switch (view.getId()) {
            case R.id.play_pause_btn:
            case R.id.play_pause_btn_land: {
                playerController.togglePlayPause();
                break;
            }
            case R.id.forward_btn:
            case R.id.forward_btn_land: {
                playerController.fastForward();
                break;
            }
            case R.id.rewind_btn:
            case R.id.rewind_btn_land: {
                playerController.rewind();
                break;
            }
            case R.id.fast_forward:
            case R.id.fast_forward_land: {
                playerController.speedUp();
                break;
            }
            case R.id.fast_rewind:
            case R.id.fast_rewind_land: {
                playerController.slowDown();
                break;
            }
        }
    }

    @OnClick(R.id.select_quality)
    public void onSelectQualityClick() {

    }

    @OnClick(R.id.select_subtitles)
    public void onSelectSubtitleClick() {

    }

    @OnClick(R.id.select_audio)
    public void onSelectAudioClick() {

    }

    @OnClick(R.id.select_scale)
    public void onSelectScaleClick() {

    }

    private void hideTopControls() {
        // Slides the top controls up by their own height while fading them out over 250 ms.
        topControls.animate().setDuration(250)
                .translationY(-topControls.getHeight())
                .alpha(0)
                .setListener(new TopControlsHideListener(this));
    }

    @Override
    public PlayerView getPlayerController() {
        // Returns the PlayerView itself, not a controller object, to satisfy
        // PlayerControllerProvider.
        return playerView;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // In landscape, the bars coming back after a touch also brings back the overlay and the
        // top controls.
        if (controlsHidden && visibility == View.VISIBLE) {
            showLandControls();
            showTopControls();
        }
    }

    private boolean toggleControls() {
        boolean handled = false;
        // Landscape: if the overlay is already up, a tap only restarts the 3 second countdown;
        // otherwise the overlay and top controls are shown. Portrait: the top controls are shown
        // and the tap is reported as handled.
        if (controlsHidden) {
            if (landControlsShown) {
                hideHandler.cancelHide();
                hideHandler.scheduleHide();
            } else {
                showLandControls();
                showTopControls();
            }
        } else {
            showTopControls();
            handled = true;
        }
        return handled;
    }

    private void showTopControls() {
        // Made visible before animating, since the hide path may leave it transparent and moved
        // off its place.
        topControls.setVisibility(View.VISIBLE);
        topControls.animate().setDuration(250)
                .translationY(0)
                .alpha(1)
                .setListener(new ControllerAnimatorListener(this));
    }

    public int getNavigationBarHeight() {
        int result = 0;

        // Reads the platform's navigation_bar_height dimension by name. A result of 0 means the id
        // was not found.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void showLandControls() {
        boolean translateControls = true;
        landControlsShown = true;
        controlsContainerLand.setVisibility(View.VISIBLE);
        // The nav-bar adjustments only apply when the device has no permanent menu key. With one,
        // the overlay just returns to its own position.
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        if (!hasMenuKey) {
            Rect displayFrame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The bar's position is inferred by comparing the visible frame with the display size.
            // A bottom edge equal to the display height adds navigation-bar padding on the right.
            // Only a right edge equal to the display width lifts the overlay by the navigation-bar
            // height.
            boolean hasBarOnBottom = (dm.heightPixels == displayFrame.bottom);
            boolean hasBarOnRight = (dm.widthPixels == displayFrame.right);
            if (!hasBarOnRight) {
                translateControls = false;
            }
            getResources();
            if (hasBarOnBottom) {
                topControls.setPadding(0, getStatusBarHeight(), getNavigationBarHeight(), 0);
                controlsContainerLand.setPadding(0, 0, getNavigationBarHeight(), 0);
            } else {
                topControls.setPadding(0, getStatusBarHeight(), 0, 0);
                controlsContainerLand.setPadding(0, 0, 0, 0);
            }
        } else {
            translateControls = false;
        }
        controlsContainerLand.animate().setDuration(250)
                .translationY(translateControls ? -getNavigationBarHeight() : 0)
                .alpha(1)
                .setListener(new ControllerHideAnimatorListener(this));
    }

    private void hideLandControls() {
        // Slides the overlay down by its own height and fades it out. The flag that records it as
        // shown is not changed here.
        controlsContainerLand.animate().setDuration(250)
                .translationY(controlsContainerLand.getHeight())
                .alpha(0)
                .setListener(new LandControlsHideListener(this));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final Transition buildExitTransition() {
        // The player surface is hidden before the transition starts, so only the container and
        // title panel animate.
        playerView.setVisibility(View.GONE);

        TransitionSet transitionSet = new TransitionSet();
        TransitionSet horizontalSet = new TransitionSet();
        // The player container slides up and fades, the title panel slides down, and the whole set
        // runs for 150 ms.
        horizontalSet.addTarget(findViewById(R.id.player_container));
        Slide slide = new Slide(Gravity.TOP);
        horizontalSet.addTransition(slide);
        horizontalSet.addTransition(new Fade());
        transitionSet.addTransition(horizontalSet);
        Slide controlsSlide = new Slide(Gravity.BOTTOM);
        controlsSlide.addTarget(findViewById(R.id.title_panel));
        transitionSet.addTransition(controlsSlide);
        transitionSet.setDuration(150);
        return transitionSet;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final Animator buildEnterAnimation() {
        View revealView = findViewById(R.id.player_container);
        int cx = (revealView.getWidth()) / 2;
        int cy = (revealView.getHeight()) / 2;
        // The reveal starts at the top center (cx, 0) and is returned unstarted. A radius of
        // max(width, height) covers the whole view: in a 1080x608 view, the farthest corner from
        // (540, 0) is about 813 px away, which is within 1080.
        int finalRadius = Math.max(revealView.getWidth(), revealView.getHeight());
        Animator anim = ViewAnimationUtils.createCircularReveal(revealView, cx, 0, 0, finalRadius);
        anim.setDuration(350);
        anim.addListener(new FullscreenAnimationEndListener(this));
        revealView.setVisibility(View.VISIBLE);
        return anim;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Every key-down event first toggles the controls, including keys that then fall through
        // to the superclass.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            toggleControls();
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                playerController.togglePlayPause();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                playerController.pause();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                playerController.play();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                playerController.rewind();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                playerController.fastForward();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_CAPTIONS) {
                onSelectSubtitleClick();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_PROG_GREEN) {
                onSelectQualityClick();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK) {
                onSelectAudioClick();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_PROG_RED) {
                onSelectScaleClick();
                return true;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    private String formatTime(long milliseconds) {
        // Hours appear only when non-zero. For example, 3,725,000 ms gives 1:02:05 and 90,000 ms
        // gives 01:30.
        long totalSeconds = milliseconds / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private Notification buildNotification() {
        Bundle state = new Bundle();
        // The player's saved state plus the title become the extras of the reopening intent, so
        // tapping the notification can restore playback. The content text uses INTENT_URL only if
        // saveState wrote that key.
        playerView.getPlayerController().saveState(state);
        state.putString("INTENT_TITLE", title);
        Intent intent = new Intent(getApplicationContext(), PlayerFullscreenActivity.class);
        intent.putExtras(state);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The parent stack gives back navigation from the reopened screen. Request code 0 with
        // FLAG_UPDATE_CURRENT makes a later notification replace the extras of an existing pending
        // intent.
        stackBuilder.addParentStack(PlayerFullscreenActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent contentIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        // Ongoing and not auto-cancelled, so the notification stays while playback continues in
        // the background.
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentTitle(title);
        builder.setContentText(state.getString("INTENT_URL"));

        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.large_movie_poster));
        builder.setSmallIcon(R.drawable.cl_logo_no_background);
        builder.setContentIntent(contentIntent);
        return builder.build();
    }

    /**
     * Reacts only to confirmed single taps, which arrive after the double-tap window has passed.
     * It always consumes them.
     */
    class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onPlayerTapped(playerView);
            return true;
        }
    }
}
