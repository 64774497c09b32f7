/*
 * A media-player control bar: it inflates a configurable layout of buttons, time labels and a seek
 * bar, and turns clicks, D-pad and media keys, seek-bar drags and taps or swipes on the player
 * surface into calls on a bound PlayerController. bindPlayer, reached directly or through the
 * attach methods, stores the controller, player view and surface provider in weak references,
 * registers listeners and syncs the UI at once. onPlayerStateChanged and updateTimeDisplay take a
 * state or microsecond positions and set enabled state, labels and seek bar progress. A
 * VisibilityControl shows and hides the bar; by default it is an AutoHideController configured
 * from XML attributes, and clicks, key events and seek drags are each wrapped in show() and hide()
 * calls on it. Track, quality, subtitle and scaling choices open dialogs through the Activity's
 * FragmentManager, labelled by replaceable converters, and unbindPlayer removes the listeners and
 * clears the references.
 */
package com.branovex.sdk.playerui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GestureDetectorCompat;

import com.branovex.android.analytics.PlaybackController;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerEventListener;
import com.branovex.android.player.PlayerViewHolder;
import com.branovex.android.player.SurfaceProvider;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.android.subtitles.SubtitleStyle;
import com.branovex.android.ui.PlayerControllerProvider;
import com.branovex.utils.Converter;
import com.branovex.utils.Logger;
import com.branovex.utils.StringFormatter;
import com.branovex.sdk.playerui.dialog.AudioTrackDialog;
import com.branovex.sdk.playerui.dialog.ScalingModeDialog;
import com.branovex.sdk.playerui.dialog.TrackSelectionDialog;
import com.branovex.sdk.playerui.dialog.VideoTrackDialog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class PlayerControlsView extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Color state list resource used by applyButtonTint; it is read only during initViews, so a
     * change takes effect on the next inflate, such as one triggered by setControllerLayoutId.
     */
    protected int buttonStateColors = ColorRes.presto_controls_button_state_colors;
    /**
     * Each view field is looked up by id in initViews and stays null when the inflated layout
     * lacks that id; the update methods check for null before using them.
     */
    protected TextView currentTimeView, totalTimeView;
    protected View rewindButton, fastForwardButton, skipForwardButton, skipBackButton;
    protected View playPauseButton, nextButton, previousButton;
    protected View selectVideoButton, selectAudioButton, selectSubtitleButton, selectScaleButton;
    protected TextView playbackSpeedText;
    protected SeekBar seekBar;
    /**
     * isSeeking is true between onStartTrackingTouch and onStopTrackingTouch; while it is set,
     * updateTimeDisplay leaves the seek bar progress alone so playback updates don't pull the
     * thumb away from the user's finger.
     */
    boolean isSeeking, forceVisible;
    /**
     * When true, setTranslationY moves the subtitle vertical offset along with the bar.
     */
    private boolean animateSubtitleMargins;
    /**
     * Layout inflated by initViews; the controller_layout_id attribute or setControllerLayoutId
     * replaces the default.
     */
    private int controllerLayoutId = LayoutRes.cl_player_controller_view;
    /**
     * The bound player objects are held weakly, so this view doesn't keep them alive: callers must
     * hold their own strong references, and every read goes through get(), which returns null once
     * they are collected or unbindPlayer has cleared them.
     */
    private WeakReference<PlayerViewHolder> playerView;
    /**
     * Target of horizontal swipes and of the next/previous and R1/L1 keys; when it is null or
     * cleared, those inputs change nothing in playback.
     */
    private WeakReference<SurfaceProvider> seekListener;
    /**
     * Optional observer of user seeks; bindPlayer carries it over when rebinding.
     */
    private WeakReference<PlaybackSeekListener> seekBarListener;
    WeakReference<PlayerController> playerController;
    /**
     * Bounds used to map the seek bar when the content duration is negative, with -1 meaning
     * unset; they are multiplied by 1000 before being set against the microsecond positions, and a
     * seek bar update based on them needs windowEnd > 0.
     */
    long windowStart = -1, windowEnd = -1;
    /**
     * Position in microseconds chosen by the current drag: seeded in onStartTrackingTouch, updated
     * in onProgressChanged and passed to seekToAdjusted in onStopTrackingTouch.
     */
    private long seekPosition;
    /**
     * Last state passed to onPlayerStateChanged; updateTimeDisplay uses it to choose between real
     * times and the unknown-time text, so starting at Idle shows the unknown-time text until a
     * state arrives.
     */
    private PlayerController.PlaybackState playerState = PlayerController.PlaybackState.Idle;
    /**
     * Adds the "Live " prefix to the total time label.
     */
    boolean isLive;

    /**
     * Skip amounts in milliseconds; they are multiplied by 1000 before seekBy, so the default
     * 10000 becomes 10,000,000.
     */
    private int skipIncreaseMs = 10000, skipDecreaseMs = 10000;

    /**
     * Copy-on-write list: notification iterates over a snapshot, so a listener can add or remove
     * listeners from its callback without a ConcurrentModificationException.
     */
    private final List<VisibilityListener> visibilityListeners = new CopyOnWriteArrayList<>();
    /**
     * Assigned in the constructor before initViews; the key, click, seek and gesture handlers call
     * it without a null check, so passing null to setVisibilityController makes those handlers
     * throw.
     */
    VisibilityControl visibilityController;
    boolean shownOnStart = true;
    /**
     * When false, toggleControls only ever shows the bar, so a tap or a short fling never hides
     * it.
     */
    private boolean toggleVisibility = true;

    /**
     * Registered on the controller in bindPlayer and removed in unbindPlayer.
     */
    private final PlayerEventListener playerListener = new PlaybackPositionListener(this);
    /**
     * Added to and removed from the controller's analytics callbacks together with playerListener.
     */
    private PlaybackController.PlaybackListener controllerListener = new ControlsVisibilityListener(this);
    /**
     * Label converters handed to the subtitle, quality, audio and scaling dialogs when they are
     * created; the setters replace them, and the change applies to dialogs opened afterwards.
     */
    private Converter<SubtitleTrack, String> subtitleConverter = new SubtitleTrackNameConverter(this);
    private Converter<VideoQuality, String> videoConverter = new VideoTrackNameConverter(this);
    private Converter<AudioTrack, String> audioConverter = new AudioTrackNameConverter(this);
    private Converter<Integer, String> scalingConverter = new ScalingModeDialog.LabelConverter();

    public PlayerControlsView(Context context) {
        this(context, null);
    }

    public PlayerControlsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerControlsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without attrs, as for a view created in code, the controller keeps its own defaults;
        // with attrs, each missing attribute falls back to the value given here, e.g. auto-hide on
        // with a delay of 5000 and an animation duration of 200.
        AutoHideController autoHideController = new AutoHideController(this);
        if (attrs != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(
                    attrs, StyleableRes.PlayerControllerView, 0, 0);
            // The layout id must be read before initViews below, because that method inflates
            // controllerLayoutId.
            controllerLayoutId = array.getResourceId(StyleableRes.PlayerControllerView_controller_layout_id, LayoutRes.cl_player_controller_view);
            toggleVisibility = array.getBoolean(StyleableRes.PlayerControllerView_toggle_visibility, true);
            autoHideController.setAutoHideEnabled(array.getBoolean(StyleableRes.PlayerControllerView_auto_hide, true));
            autoHideController.setAutoHideTimeout(array.getInt(StyleableRes.PlayerControllerView_auto_hide_delay, 5000));
            autoHideController.setAnimationDuration(array.getInt(StyleableRes.PlayerControllerView_animation_duration, 200));
            autoHideController.setAnimateEnabled(array.getBoolean(StyleableRes.PlayerControllerView_animation_enabled, true));
            autoHideController.setGravity(array.getInt(StyleableRes.PlayerControllerView_animation_view_position, Gravity.BOTTOM));
        }
        setVisibilityController(autoHideController);
        initViews(context);
    }

    /**
     * Speed 1.0 hides the label with INVISIBLE, which keeps its layout space; any other speed is
     * formatted with "%.0f", so 2.0 shows "2x" and -1.0 shows "-1x".
     */
    void updateSpeedText(float currentSpeed) {
        if (playbackSpeedText != null) {
            if (currentSpeed == 1.f) {
                playbackSpeedText.setText("");
                playbackSpeedText.setVisibility(INVISIBLE);
            } else {
                playbackSpeedText.setVisibility(VISIBLE);
                String speedText = StringFormatter.format(Locale.ENGLISH, "%.0fx", currentSpeed);
                playbackSpeedText.setText(speedText);
            }
        }
    }

    /**
     * Both arguments are in microseconds. The labels show real times only in Playing, Pausing and
     * Finished, show the unknown-time string in Preparing and Idle, and stay unchanged in
     * Buffering; the seek bar moves only while no drag is active and when a positive duration or a
     * window end exists.
     */
    @SuppressLint("SetTextI18n")
    void updateTimeDisplay(long currentTime, long totalTime) {
        if (playerState == PlayerController.PlaybackState.Playing || playerState == PlayerController.PlaybackState.Pausing || playerState == PlayerController.PlaybackState.Finished) {
            // Converts to whole seconds by truncation for formatTime, e.g. 125,900,000 becomes
            // 125.
            long time = TimeUnit.SECONDS.convert(totalTime, TimeUnit.MICROSECONDS);
            long position = TimeUnit.SECONDS.convert(currentTime, TimeUnit.MICROSECONDS);
            if (currentTimeView != null) {
                currentTimeView.setText(StringFormatter.formatTime((int) position, true));
            }
            if (totalTimeView != null) {
                final String prefix = isLive ? "Live " : "";
                totalTimeView.setText(prefix + StringFormatter.formatTime((int) time, true));
            }
        } else if (playerState == PlayerController.PlaybackState.Preparing || playerState == PlayerController.PlaybackState.Idle) {
            final String text = getResources().getString(StringRes.presto_controls_text_unknown_time);
            if(totalTimeView != null) {
                totalTimeView.setText(text);
            }
            if (currentTimeView != null) {
                currentTimeView.setText(text);
            }
        }
        if (seekBar != null && !isSeeking && (totalTime > 0 || windowEnd > 0)) {
            float val;
            // A non-negative duration maps the position as a fraction of it: with a max of 1000,
            // 30,000,000 of 120,000,000 gives 0.25 and progress 250, and a buffered position of
            // 60,000,000 sets the secondary progress to 500.
            if (totalTime >= 0) {
                val = currentTime / ((float) totalTime);
                if (this.playerController != null) {
                    final long bufferedUs = this.playerController.get().getBufferedPositionUs();
                    if (bufferedUs > 0) {
                        final int value = (int) (seekBar.getMax() * (bufferedUs / (float) totalTime));
                        seekBar.setSecondaryProgress(value);
                    }
                }
            } else {
                // With a negative duration the window bounds, times 1000, are used instead:
                // windowStart 0, windowEnd 60000 and position 15,000,000 give 15,000,000 /
                // 60,000,000 = 0.25.
                val = (currentTime - windowStart * 1000) / (float) ((windowEnd - windowStart) * 1000);
            }
            // ceil rounds partial steps up, so 249.2 becomes 250.
            int progress = (int) Math.ceil(seekBar.getMax() * val);
            seekBar.setProgress(progress);
        }
    }

    /**
     * Records the new state for updateTimeDisplay, then syncs enabled state, the play/pause
     * selection and the time labels; a selected play/pause button means paused or finished.
     */
    void onPlayerStateChanged(PlayerController.PlaybackState state, PlayerController controller) {
        PlayerController.PlaybackState oldState = playerState;
        this.playerState = state;
        boolean enabled;
        switch (state) {
            case Idle:
            case Preparing:
                setEnabled(false);
                break;
            case Buffering:
                updateTimeDisplay(controller.getPositionUs(), controller.getContentDurationUs());
                // Buffering keeps the controls enabled only when it follows an active state such
                // as Playing or Pausing; buffering right after Idle or Preparing, or repeated
                // buffering, disables them.
                enabled = oldState != null && oldState != PlayerController.PlaybackState.Buffering && oldState != PlayerController.PlaybackState.Idle && oldState != PlayerController.PlaybackState.Preparing;
                setEnabled(enabled);
                break;
            case Pausing:
                if (playPauseButton != null) {
                    playPauseButton.setSelected(true);
                }
                updateTimeDisplay(controller.getPositionUs(), controller.getContentDurationUs());
                break;
            case Playing:
                if (playPauseButton != null) {
                    playPauseButton.setSelected(false);
                }
                updateTimeDisplay(controller.getPositionUs(), controller.getContentDurationUs());
                setEnabled(true);
                break;
            // Finished marks the button as Pausing does, but it neither refreshes the times nor
            // changes the enabled state.
            case Finished:
                if (playPauseButton != null) {
                    playPauseButton.setSelected(true);
                }
                break;
        }
    }

    /**
     * Trickplay steps one unit toward rewind and jumps over 0 from 1: 1 becomes -1, -1 becomes -2
     * and 3 becomes 2. The label is then refreshed from the speed the controller reports, not from
     * newSpeed.
     */
    private void decreaseSpeed(PlayerController controller) {
        if (controller != null) {
            final float currentSpeed = controller.getPlaybackSpeed();
            float newSpeed = -1;
            if (currentSpeed != 1) {
                newSpeed = currentSpeed - 1;
            }
            controller.setTrickplaySpeed(newSpeed);
            updateSpeedText(controller.getPlaybackSpeed());
        }
    }

    /**
     * Mirror of decreaseSpeed: -1 becomes 1, 1 becomes 2 and -3 becomes -2.
     */
    private void increaseSpeed(PlayerController controller) {
        if (controller != null) {
            final float currentSpeed = controller.getPlaybackSpeed();
            float newSpeed = 1;
            if (currentSpeed != -1) {
                newSpeed = currentSpeed + 1;
            }
            controller.setTrickplaySpeed(newSpeed);
            updateSpeedText(controller.getPlaybackSpeed());
        }
    }

    /**
     * Seeks relative to the current position; the millisecond setting is multiplied by 1000, so
     * the default moves by -10,000,000.
     */
    private void skipBack(PlayerController controller) {
        if (controller != null) {
            controller.seekBy(-skipDecreaseMs * 1000);
        }
    }

    private void skipForward(PlayerController controller) {
        if (controller != null) {
            controller.seekBy(skipIncreaseMs * 1000);
        }
    }

    /**
     * Both callers check the weak reference first, so the controller is non-null here. From
     * Finished it seeks to 0 before starting, so play restarts from the beginning instead of at
     * the end.
     */
    private void togglePlayPause(PlayerController controller) {
        if (controller.isPlaying()) {
            controller.pausePlayback();
        } else {
            if(controller.getPlaybackState() == PlayerController.PlaybackState.Finished) {
                controller.seekToAdjusted(0);
            }
            controller.startPlayback();
        }
    }

    /**
     * The dialog methods share one pattern: resolve the player view and the FragmentManager, log
     * an error and stop when either is missing, otherwise build the dialog with its title and
     * converter and show it under a fixed tag. This one also catches and logs any exception thrown
     * while building or showing.
     */
    public void showAudioDialog() {
        final PlayerViewHolder playerView = getPlayerView();
        if (playerView == null) {
            Logger.error("PlayerControlsView", "Unable to resolve the Player View. Default dialogs can not be used!");
        } else {
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                Logger.error("PlayerControlsView", "Unable to get fragment manager! Please provide a FragmentManager explicitly to show dialogs!");
            } else {
                try {
                    final TrackSelectionDialog dialog = TrackSelectionDialog.newInstance(playerView, getResources().getString(StringRes.presto_controls_language_selection_dialog_title), true, true, audioConverter);
                    dialog.show(fragmentManager, "select_audio");
                } catch (Exception e) {
                    Logger.error("PlayerControlsView", "Error while preparing audio selection dialog: " + e.getMessage(), e);
                }
            }
        }
    }

    public void showQualityDialog() {
        final PlayerViewHolder playerView = getPlayerView();
        if (playerView == null) {
            Logger.error("PlayerControlsView", "Unable to resolve the Player View. Default dialogs can not be used!");
        } else {
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                Logger.error("PlayerControlsView", "Unable to get fragment manager! Please provide a FragmentManager explicitly to show dialogs!");
            } else {
                // Opens only when the controller reports a non-null track list; otherwise nothing
                // happens and nothing is logged.
                if (playerView.getPlayerController().getTrackList() != null) {
                    final AudioTrackDialog dialog = AudioTrackDialog.newInstance(playerView, getResources().getString(StringRes.presto_controls_quality_selection_dialog_title), true, videoConverter);
                    dialog.show(fragmentManager, "qualities");
                }
            }
        }
    }

    /**
     * Called from setVisibility only when the visibility value really changes.
     */
    protected void notifyVisibilityListeners(int visibility) {
        for (VisibilityListener listener : visibilityListeners) {
            listener.onVisibilityChanged(visibility);
        }
    }

    /**
     * Also used by setControllerLayoutId to re-inflate; removeAllViews drops the old layout first,
     * so swapping layouts doesn't stack two copies of the controls.
     */
    protected void initViews(Context context) {
        removeAllViews();
        inflate(context, controllerLayoutId, this);
        currentTimeView = findViewById(IdRes.presto_current_time);
        totalTimeView = findViewById(IdRes.presto_total_time);
        seekBar = findViewById(IdRes.presto_seek_bar);
        rewindButton = findViewById(IdRes.presto_rewind_button);
        fastForwardButton = findViewById(IdRes.presto_fastforward_button);
        skipForwardButton = findViewById(IdRes.presto_skip_forward_button);
        skipBackButton = findViewById(IdRes.presto_skip_back_button);
        playPauseButton = findViewById(IdRes.presto_play_pause_button);
        nextButton = findViewById(IdRes.presto_next_button);
        previousButton = findViewById(IdRes.presto_previous_button);
        selectVideoButton = findViewById(IdRes.presto_select_video_button);
        selectAudioButton = findViewById(IdRes.presto_select_audio_button);
        selectSubtitleButton = findViewById(IdRes.presto_select_subtitle_button);
        selectScaleButton = findViewById(IdRes.presto_select_scale_button);
        playbackSpeedText = findViewById(IdRes.presto_playback_speed_text);

        // Tint is applied once, at inflate time, to whichever of these buttons exist and are
        // ImageViews.
        applyButtonTint(
                rewindButton,
                fastForwardButton,
                skipForwardButton,
                skipBackButton,
                playPauseButton,
                nextButton,
                previousButton,
                selectAudioButton,
                selectVideoButton,
                selectSubtitleButton,
                selectScaleButton
        );

        // The labels and the seek bar are kept out of focus so D-pad navigation moves only across
        // the buttons; the seek bar is changed by touch.
        if (currentTimeView != null) {
            currentTimeView.setFocusable(false);
            currentTimeView.setFocusableInTouchMode(false);
        }
        if (totalTimeView != null) {
            totalTimeView.setFocusable(false);
            totalTimeView.setFocusableInTouchMode(false);
        }
        if (seekBar != null) {
            seekBar.setFocusable(false);
            seekBar.setFocusableInTouchMode(false);
        }

        // Next and previous are tinted but get no click listener here, and onClick has no branch
        // for them.
        setButtonClickListeners(
                playPauseButton,
                rewindButton,
                fastForwardButton,
                skipBackButton,
                skipForwardButton,
                selectAudioButton,
                selectVideoButton,
                selectSubtitleButton,
                selectScaleButton
        );

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
        }
        // disable the view
        setEnabled(false);
        // Setting a click listener makes the container clickable, so touches on the bar's
        // background are consumed by it rather than passing to views beneath.
        setOnClickListener(new EmptyClickListener(this));
    }

    public void bindPlayer(PlayerController controller, PlayerViewHolder playerView, SurfaceProvider seekListener) {
        // Drops listeners and references of any previously bound controller before replacing them,
        // so one view never listens to two players. The seek bar listener is kept.
        final PlaybackSeekListener keptSeekBarListener = seekBarListener != null ? seekBarListener.get() : null;
        unbindPlayer();
        if (keptSeekBarListener != null) {
            seekBarListener = new WeakReference<>(keptSeekBarListener);
        }

        // The controller is dereferenced right after being wrapped, so it must be non-null; only
        // the weak reference is kept.
        playerController = new WeakReference<>(controller);
        playerController.get().addListener(playerListener);

        if(playerView != null) {
            this.playerView = new WeakReference<>(playerView);

            // Gestures are detected on the player view's root view, and this replaces any touch
            // listener already set there.
            View view = playerView.getRootView();
            GestureDetectorCompat gestureDetector = new GestureDetectorCompat(view.getContext(), new GestureListener());
            view.setOnTouchListener(new GestureTouchListener(this, gestureDetector));
        }
        // The provider may be null; swipes then only toggle the controls, and the next/previous
        // keys are consumed without action.
        this.seekListener = new WeakReference<>(seekListener);
        controller.getAnalyticsCallbacks().addListener(controllerListener);
        // Pulls the current state and speed at once so the controls match a player that is already
        // playing or paused instead of waiting for its next event.
        onPlayerStateChanged(controller.getPlaybackState(), controller);
        updateSpeedText(controller.getPlaybackSpeed());
    }

    /**
     * Attach this view to a {@link PlayerViewHolder}.
     * If the playerViewHolder's PlayerController implements {@link SurfaceProvider}, it is used
     * for the swipe gestures and the previous/next keys on the controlled area
     * @param playerView the player view to be attached to
     */
    public void attachToPlayerView(PlayerViewHolder playerView) {
        final PlayerController playerController = playerView.getPlayerController();
        final SurfaceProvider surfaceProvider;
        if(playerController instanceof  SurfaceProvider) {
            surfaceProvider = (SurfaceProvider) playerController;
        } else{
            surfaceProvider = null;
        }
        bindPlayer(playerController, playerView, surfaceProvider);
    }

    /**
     * Attach this view to a {@link PlayerViewHolder}.
     * The given {@link SurfaceProvider} is used for the swipe gestures and the previous/next keys
     * on the controlled area.
     * @param playerView the player view to be attached to
     * @param surfaceProvider the target of the swipe gestures and the previous/next keys
     */
    public void attachToPlayerViewWithSeekListener(PlayerViewHolder playerView, SurfaceProvider surfaceProvider) {
        final PlayerController playerController = playerView.getPlayerController();
        bindPlayer(playerController , playerView, surfaceProvider);
    }

    /**
     * Shows through the visibility controller and gives play/pause the focus so D-pad navigation
     * starts there.
     */
    public void showControls(boolean animate) {
        visibilityController.showAnimated(animate);
        playPauseButton.requestFocus();
    }

    /**
     * DrawableCompat.wrap lets setTintList apply the state colors across platform versions, and
     * the wrapped drawable is set back on the view so the tint takes effect; the color then
     * follows each button's state, such as enabled or pressed.
     */
    protected void applyButtonTint(View... buttons) {
        final ColorStateList colorStateList = getResources().getColorStateList(buttonStateColors);
        for (View button : buttons) {
            if (button != null && button instanceof ImageView) {
                ImageView imageView = (ImageView) button;
                Drawable drawable = imageView.getDrawable();
                Drawable buttonDrawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTintList(buttonDrawable, colorStateList);
                imageView.setImageDrawable(buttonDrawable);
            }
        }
    }

    /**
     * Acts only on ACTION_DOWN and only while a controller is bound and alive. Every key it
     * consumes returns true, including next/previous when there is no surface provider, so
     * dispatchKeyEvent doesn't pass those keys on. Up and down arrows are consumed only to reveal
     * hidden controls; while the bar is visible they fall through to false and move focus as
     * usual.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        if (playerController != null && playerController.get() != null) {
            final int keyCode = event.getKeyCode();
            final PlayerController controller = playerController.get();
            final SurfaceProvider surfaceProvider = seekListener == null ? null : seekListener.get();

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        controller.startPlayback();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        controller.pausePlayback();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        togglePlayPause(controller);
                        return true;
                    // The R1/L1 game-pad shoulder buttons share the next and previous media-key
                    // branches.
                    case KeyEvent.KEYCODE_BUTTON_R1:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if (surfaceProvider != null) {
                            surfaceProvider.getSecondarySurface();
                        }
                        return true;
                    case KeyEvent.KEYCODE_BUTTON_L1:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (surfaceProvider != null) {
                            surfaceProvider.getPrimarySurface();
                        }
                        return true;
                    case KeyEvent.KEYCODE_CAPTIONS:
                        showSubtitleDialog();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                        showAudioDialog();
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        increaseSpeed(controller);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        decreaseSpeed(controller);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (!visibilityController.isVisible()) {
                            showControls(true);
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Same resolve-and-log pattern as showAudioDialog, without the exception handling.
     */
    public void showScalingDialog() {
        final PlayerViewHolder playerView = getPlayerView();
        if (playerView == null) {
            Logger.error("PlayerControlsView", "Unable to resolve the Player View. Default dialogs can not be used!");
        } else {

            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                Logger.error("PlayerControlsView", "Unable to get fragment manager! Please provide a FragmentManager explicitly to show dialogs!");
            } else {
                final ScalingModeDialog dialog = ScalingModeDialog.newInstance(playerView, getResources().getString(StringRes.presto_controls_scaling_selection_dialog_title), scalingConverter);
                dialog.show(fragmentManager, "select_scale");
            }
        }
    }

    public void setForceVisible(boolean forceVisible) {
        this.forceVisible = forceVisible;
    }

    /**
     * Makes this view the click handler of each non-null button, so onClick routes them by id.
     */
    protected void setButtonClickListeners(View... buttons) {
        for (View v : buttons) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    public void showSubtitleDialog() {
        final PlayerViewHolder playerView = getPlayerView();
        if (playerView == null) {
            Logger.error("PlayerControlsView", "Unable to resolve the Player View. Default dialogs can not be used!");
        } else {
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager == null) {
                Logger.error("PlayerControlsView", "Unable to get fragment manager! Please provide a FragmentManager explicitly to show dialogs!");
            } else {
                final VideoTrackDialog subtitleDialog = VideoTrackDialog.newInstance(playerView, getResources().getString(StringRes.presto_controls_subtitle_selection_dialog_title), true, subtitleConverter);
                subtitleDialog.show(fragmentManager, "select_subtitle");
            }
        }
    }

    /**
     * Every key event first calls show(), then goes to handleKeyEvent and, only if that did not
     * consume it, to the normal view dispatch. A consumed event also triggers an animated show,
     * hide() runs last in every case, and the caller gets the combined result.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        visibilityController.show();
        final boolean handled = handleKeyEvent(event) || super.dispatchKeyEvent(event);
        if(handled) {
            visibilityController.showAnimated(true);
        }
        visibilityController.hide();
        return handled;
    }

    /**
     * Removing the listeners needs a live controller; if it was already collected, only the
     * references are cleared. The references are cleared rather than nulled, so later checks see a
     * non-null reference whose get() returns null.
     */
    public void unbindPlayer() {
        if (playerController != null && playerController.get() != null) {
            final PlayerController controller = playerController.get();
            controller.removeListener(playerListener);
            controller.getAnalyticsCallbacks().removeListener(controllerListener);
        }
        if (playerController != null) {
            playerController.clear();
        }
        if (playerView != null) {
            playerView.clear();
        }
        if (seekListener != null) {
            seekListener.clear();
        }
        if(seekBarListener != null) {
            seekBarListener.clear();
        }
    }

    /**
     * Dialogs use the platform FragmentManager of the hosting Activity; a context that is not an
     * Activity, such as a wrapper, gives null and the dialog methods log instead of showing.
     */
    protected FragmentManager getFragmentManager() {
        try {
            return ((Activity) getContext()).getFragmentManager();
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * A context implementing PlayerControllerProvider takes precedence over the view stored by
     * bindPlayer; with neither, null is returned.
     */
    protected PlayerViewHolder getPlayerView() {
        if (getContext() instanceof PlayerControllerProvider) {
            return ((PlayerControllerProvider) getContext()).getPlayerController();
        }
        if (playerView != null) {
            return playerView.get();
        }
        return null;
    }

    public VisibilityControl getVisibilityController() {
        return visibilityController;
    }

    /**
     * Acts only while a controller is bound and alive; each click is wrapped in show() and hide()
     * on the visibility controller, as key events and seek drags are.
     */
    @Override
    public void onClick(View v) {
        if (playerController != null && playerController.get() != null) {
            visibilityController.show();
            PlayerController controller = playerController.get();
            int id = v.getId();
            if (id == IdRes.presto_play_pause_button) {
                togglePlayPause(controller);
            } else if (id == IdRes.presto_skip_back_button) {
                skipBack(controller);
            } else if (id == IdRes.presto_skip_forward_button) {
                skipForward(controller);
            } else if (id == IdRes.presto_fastforward_button) {
                increaseSpeed(controller);
            } else if (id == IdRes.presto_rewind_button) {
                decreaseSpeed(controller);
            } else if (id == IdRes.presto_select_video_button) {
                showQualityDialog();
            } else if (id == IdRes.presto_select_audio_button) {
                showAudioDialog();
            } else if (id == IdRes.presto_select_subtitle_button) {
                showSubtitleDialog();
            } else if (id == IdRes.presto_select_scale_button) {
                showScalingDialog();
            }
            visibilityController.hide();
        }
    }

    /**
     * Only user changes count: setProgress calls from updateTimeDisplay arrive with fromUser false
     * and so never seek.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (playerController != null && playerController.get() != null && fromUser) {
            final long duration = playerController.get().getContentDurationUs();

            if (duration > 0 || windowEnd > 0) {
                // Maps progress back to microseconds: with a max of 1000, progress 400 and
                // duration 50,000,000 give 20,000,000. With a negative duration the window is
                // used: start 10000, end 70000 and progress 500 give (10000 + 30000) * 1000 =
                // 40,000,000.
                final double val = (progress / (double) seekBar.getMax());
                if (duration >= 0) {
                    this.seekPosition = (long) (duration * val);
                } else {
                    this.seekPosition = (windowStart + (long) ((windowEnd - windowStart) * val)) * 1000L;

                }
                // Previews the target time in the labels while isSeeking keeps the bar itself
                // untouched; the player seeks only when tracking stops.
                updateTimeDisplay(seekPosition, duration);
                if (seekBarListener != null && seekBarListener.get() != null) {
                    seekBarListener.get().onSeek(seekPosition, progress / (double) seekBar.getMax());
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Seeding with the current position makes a touch that never moves the thumb seek to where
        // playback already is.
        isSeeking = true;
        if (playerController != null && playerController.get() != null) {
            seekPosition = playerController.get().getPositionUs();
        }
        visibilityController.show();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isSeeking = false;

        if (playerController != null && playerController.get() != null) {
            // seekPosition starts at the current position when tracking begins and then follows
            // user-driven progress changes, so this seeks to the last dragged position.
            playerController.get().seekToAdjusted(seekPosition);
        }

        // Balances the show() made in onStartTrackingTouch.
        visibilityController.hide();

        if (seekBarListener != null && seekBarListener.get() != null) {
            seekBarListener.get().onSeekEnded();
        }
    }

    public void setAnimateSubtitleMargins(boolean animate) {
        this.animateSubtitleMargins = animate;
    }

    public void setAudioTrackConverter(Converter<AudioTrack, String> audioConverter) {
        this.audioConverter = audioConverter;
    }

    /**
     * Re-inflates at once: the new buttons get fresh listeners and tint, but initViews ends with
     * setEnabled(false), so the controls stay disabled until the next player state change, even
     * with a player bound.
     */
    public void setControllerLayoutId(final int controllerLayoutId) {
        this.controllerLayoutId = controllerLayoutId;
        initViews(getContext());
        requestLayout();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabled buttons are also made unfocusable, so D-pad navigation skips them.
        super.setEnabled(enabled);

        final PlayerController controller = playerController != null ? playerController.get() : null;

        if (playPauseButton != null) {
            playPauseButton.setEnabled(enabled);
            playPauseButton.setFocusable(enabled);
        }
        if (rewindButton != null) {
            rewindButton.setEnabled(enabled);
            rewindButton.setFocusable(enabled);
        }
        if (fastForwardButton != null) {
            fastForwardButton.setEnabled(enabled);
            fastForwardButton.setFocusable(enabled);
        }
        if (skipBackButton != null) {
            skipBackButton.setEnabled(enabled);
            skipBackButton.setFocusable(enabled);
        }
        if (skipForwardButton != null) {
            skipForwardButton.setEnabled(enabled);
            skipForwardButton.setFocusable(enabled);
        }
        // without a controller the track buttons follow the enabled state alone
        if (selectAudioButton != null) {
            // With a controller, the matching list must also be non-empty: enabled true with zero
            // subtitle tracks leaves the subtitle button disabled.
            selectAudioButton.setEnabled((controller == null || controller.getAudioTracks().size() > 0) & enabled);
            selectAudioButton.setFocusable((controller == null || controller.getAudioTracks().size() > 0) & enabled);
        }
        if (selectVideoButton != null) {
            selectVideoButton.setEnabled((controller == null || controller.getVideoQualities().size() > 0) & enabled);
            selectVideoButton.setFocusable((controller == null || controller.getVideoQualities().size() > 0) & enabled);
        }
        if (selectSubtitleButton != null) {
            selectSubtitleButton.setEnabled((controller == null || controller.getSubtitleTracks().size() > 0) & enabled);
            selectSubtitleButton.setFocusable(enabled & (controller == null || controller.getSubtitleTracks().size() > 0));
        }
        if (selectScaleButton != null) {
            selectScaleButton.setEnabled(enabled);
            selectScaleButton.setFocusable(enabled);
        }
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
    }

    public void setScalingModeConverter(Converter<Integer, String> scalingConverter) {
        this.scalingConverter = scalingConverter;
    }

    /**
     * Set the seek listener.
     * @param seekBarListener the listener notified about seek bar changes
     */
    public void setSeekBarListener(PlaybackSeekListener seekBarListener) {
        // The old reference is cleared and a new weak one made, so the caller must keep the
        // listener strongly reachable or it may be collected; passing null leaves a reference
        // whose get() is null, which the seek callbacks treat as no listener.
        if (this.seekBarListener != null) {
            this.seekBarListener.clear();
        }
        this.seekBarListener = new WeakReference<>(seekBarListener);
    }

    /**
     * Milliseconds, multiplied by 1000 in skipBack.
     */
    public void setSkipDecreaseMs(int skipDecreaseMs) {
        this.skipDecreaseMs = skipDecreaseMs;
    }

    public void setSkipIncreaseMs(int skipIncreaseMs) {
        this.skipIncreaseMs = skipIncreaseMs;
    }

    public void setSubtitleTrackConverter(Converter<SubtitleTrack, String> subtitleConverter) {
        this.subtitleConverter = subtitleConverter;
    }

    /**
     * When enabled, each translation change recomputes the subtitle offset as -(height + 100 -
     * translationY) / 2 with integer division: a 200 px high bar at translation 0 gives -150, and
     * at translation 200 it gives -50.
     */
    @Override
    public void setTranslationY(float translationY) {
        if (animateSubtitleMargins) {
            if (playerController != null) {
                final PlayerController controller = playerController.get();
                if (controller != null) {
                    final SubtitleStyle subtitleManager = controller.getSubtitleStyle();
                    if (subtitleManager != null) {
                        final int height = getHeight();
                        final int seekHeight = 100;
                        final int verticalOffset = -(height + seekHeight - (int) translationY) / 2;
                        // The style is rebuilt from the current one so only the vertical offset
                        // changes.
                        final SubtitleStyle.Builder builder = SubtitleStyle.Builder.from(subtitleManager);
                        builder.setVerticalOffset(verticalOffset);
                        controller.setSubtitleStyle(builder.build());
                    }
                }
            }

        }

        // The view itself is translated in every case, after any subtitle update.
        super.setTranslationY(translationY);
    }

    public void setVideoTrackConverter(Converter<VideoQuality, String> videoConverter) {
        this.videoConverter = videoConverter;
    }

    /**
     * Listeners hear only real changes: setting VISIBLE twice notifies once.
     */
    @Override
    public void setVisibility(int visibility) {
        final int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        if (oldVisibility != visibility) {
            notifyVisibilityListeners(visibility);
        }
    }

    /**
     * Replaces the constructor's AutoHideController; the handlers call it unchecked, so it must be
     * non-null.
     */
    public void setVisibilityController(VisibilityControl visibilityController) {
        this.visibilityController = visibilityController;
    }

    /**
     * Simple listener interface for reporting current seekbar progress
     */
    public interface PlaybackSeekListener {
        /**
         * Called when the seekbar progress changes
         *
         * @param position the new playback position
         * @param percent the new position in relation to the whole duration 0 - 1
         */
        void onSeek(long position, double percent);

        /**
         * Called when seeking has ended
         */
        void onSeekEnded();
    }

    /**
     * Notified from setVisibility with the new visibility, after the change and only when it
     * differs from the old value.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * Handles gestures on the player's root view: a confirmed single tap toggles the controls, and
     * a fling either calls the surface provider or, when it is not a clear horizontal swipe,
     * toggles the controls as well.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A swipe needs more than 100 px of horizontal travel and a horizontal speed above 100
         * px/s.
         */
        private static final float SWIPE_LENGTH_THRESHOLD = 100;
        private static final float SWIPE_SPEED_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleControls();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            if (seekListener != null && seekListener.get() != null) {
                float xDiff = e2.getX() - e1.getX();
                float yDiff = e2.getY() - e1.getY();
                // A fling counts as a swipe only when horizontal travel exceeds vertical and both
                // thresholds are passed: xDiff 150, yDiff 20 and velocityX 500 call
                // getPrimarySurface; xDiff -150 calls getSecondarySurface; xDiff 80 falls through
                // to toggling.
                if (Math.abs(xDiff) > Math.abs(yDiff)
                        && Math.abs(xDiff) > SWIPE_LENGTH_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_SPEED_THRESHOLD) {
                    if (xDiff > 0) {
                        seekListener.get().getPrimarySurface();
                    } else {
                        seekListener.get().getSecondarySurface();
                    }
                    result = true;
                }

            }
            if (!result) {
                // only toggle if we didn't swipe first
                toggleControls();
            }
            // Reports the fling as consumed whether or not it swiped.
            return true;
        }
    }

    /**
     * With toggleVisibility false this always calls showAnimated, so tapping can't hide the bar.
     */
    private void toggleControls() {
        if (toggleVisibility && getVisibilityController().isVisible()) {
            getVisibilityController().hideAnimated(true);
        } else {
            getVisibilityController().showAnimated(true);
        }
    }
}
