/*
 * Plays one asset's media inside a fragment and picks the view that renders it. Loading media
 * reads the asset row by id, chooses the plain or effects player view from the asset's extra JSON,
 * and fills titles, logos, the controls layout and scene, hotspot and chapter URIs. It then opens
 * playback at once or waits for the player service. setupPlayer and teardownPlayer attach and
 * detach controls, seek preview, progress bars and data loaders around the lifecycle. onStop
 * either hands the player to the service under a media notification or releases it. Key and
 * trigger input drive seek preview and trick-play speed, and data callbacks turn scene lists into
 * chapters, hotspot plots and the weapon effect.
 */
package com.branovex.playmaker.app.player;

import android.app.Fragment;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.branovex.android.player.TimeWindow;
import com.branovex.android.player.controller.MultiControllerPlaylist;
import com.branovex.android.player.PlayerEventListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerService;
import com.branovex.android.player.PlayerView;
import com.branovex.playmaker.app.AppPreferences;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.a.ServiceBindings;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.data.Asset_Table;
import com.branovex.playmaker.app.views.AssetFeaturesView;
import com.branovex.playmaker.app.views.ChaptersViewDecorator;
import com.branovex.playmaker.app.views.SeekPreviewController;
import com.branovex.sdk.claws.ClawsBinder;
import com.branovex.sdk.claws.ClawsListener;
import com.branovex.sdk.playerui.PlayerControllerProgressBar;
import com.branovex.sdk.viisights.ContentClass;
import com.branovex.sdk.viisights.HotspotPlot;
import com.branovex.sdk.viisights.Scene;
import com.branovex.sdk.viisights.ViisightsData;
import com.branovex.sdk.viisights.ViisightsDecorator;
import com.branovex.sdk.viisights.ViisightsTracks;
import com.branovex.sdk.viisights.effects.GLPlayerView;
import com.branovex.utils.Logger;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts playback in one of two player views, the plain view or the effects view, and can hand the
 * player to PlayerService so it keeps playing in the background. It also receives the viisights
 * callbacks onScenesChanged and onDataLoaded.
 */
public class PlayerFragment extends Fragment implements ViisightsDecorator.ViisightsListener {

    protected static final String TAG = "PlayerFragment";

    @Bind(R.id.player_view)
    PlayerView playerViewMain;
    @Bind(R.id.player_view_effects)
    GLPlayerView playerViewEffects;

    /**
     * The view that playback goes through. It is set to playerViewMain in onCreateView and may be
     * switched to playerViewEffects by updatePlayerView before playback opens.
     */
    PlayerView activePlayerView;
    @Bind(R.id.player_controls)
    CustomControllerView playerControls;
    /**
     * Created in onCreateView around the chapters list and filled by onDataLoaded.
     */
    ChaptersViewDecorator chaptersDecorator;
    @Bind(R.id.loading_progress)
    PlayerControllerProgressBar loadingProgress;
    @Bind(R.id.top_container)
    View topContainer;
    @Bind(R.id.bottom_container) View bottomContainer;
    /**
     * Seek-preview helper. It is attached in setupPlayer and detached in teardownPlayer, and its
     * pending position drives key handling and the bottom bar tint.
     */
    SeekPreviewController controlsHelper;
    /**
     * Read only by updateControlsState, which returns at once while this is null.
     */
    private View chaptersButton;
    @Bind(R.id.chapters)
    RecyclerView chapters;

    /**
     * Non-null only while the player service is connected. loadMedia and onStop check it before
     * using the service.
     */
    PlayerService.PlayerBinder playerService;
    /**
     * Holds the arguments of the last loadMedia call until playback is opened, and is cleared
     * after openPlayback runs.
     */
    Bundle savedState;
    /**
     * These four values come from the asset's track info in bindAssetUi, resolved against
     * INTENT_URL. A non-null URI makes setupPlayer load that data and decides what the data
     * callbacks show.
     */
    private Uri weaponUri;
    private Uri hotspotsUri;
    private Uri chaptersUri;
    private String chapterUrlTemplate;
    private RelativeLayout logoLayout;

    @Bind(R.id.viisights_overlay) View viisightsOverlay;
    @Bind(R.id.hotspots) HotspotPlot hotspotPlot;

    private ViisightsDecorator viisightsManager;
    private Asset currentAsset;
    private AppPreferences settings;
    /**
     * Read from AppPreferences in onCreateView. backgroundPlayback is true only when useService is
     * also true.
     */
    private boolean useService;
    private boolean backgroundPlayback;
    /**
     * keepControlsVisible is passed to the controls as force-visible in setupPlayer.
     */
    private boolean autoHideControls;
    private boolean keepControlsVisible;

    /**
     * Defaults to the two-row controller layout and is replaced only when the asset's
     * ui.controls_layout key is present.
     */
    private int controlsLayoutId = R.layout.cl_player_controller_view;

    /**
     * When set, the controls attach with a seek listener, and trigger input changes the speed of
     * its active controller.
     */
    MultiControllerPlaylist playerSession;
    private ProgressUpdater progressUpdater;
    /**
     * Created with the fragment, so the progress updater's runnables are posted to that thread's
     * looper.
     */
    private Handler handler = new Handler();
    private final ServiceConnection serviceConnection = new PlayerFragmentServiceConnection(this);
    private final ClawsListener clawsListener = new PlayerFragmentCallbacks(this);
    /**
     * Reports to clawsListener. It is bound in onResume and unbound in onStop, and its service
     * supplies the chapter items that updateControlsState counts.
     */
    private final ServiceBindings clawsSession = new ServiceBindings(clawsListener);

    /**
     * Builds an ongoing media notification for background playback and writes INTENT_TITLE, plus
     * Asset-ID when an asset is loaded, into args. Tapping the notification reopens this
     * fragment's activity with those args, on top of PlayerFullscreenActivity's parent stack. The
     * three action PendingIntents share request code 0 but differ by intent action, so they stay
     * distinct.
     */
    Notification buildNotification(PlayerController.PlaybackState playbackState, Bundle args) {
        String assetName = currentAsset == null ? "Video Playback" : currentAsset.name;
        args.putString("INTENT_TITLE", assetName);
        if (currentAsset != null) {
            args.putLong("Asset-ID", currentAsset.id);
        }
        Intent intent = new Intent(getActivity(), getActivity().getClass());
        intent.putExtras(args);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
        stackBuilder.addParentStack(PlayerFullscreenActivity.class);
        stackBuilder.addNextIntent(intent);

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity().getApplicationContext());

        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentTitle(assetName);
        builder.setContentText(args.getString("INTENT_URL"));
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.large_movie_poster));
        builder.setSmallIcon(R.drawable.cl_logo_no_background);
        builder.setContentIntent(resultPendingIntent);
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle());
        NotificationCompat.Action.Builder actionBuilder;
        // Only Playing adds Pause and only Pausing adds Play. Any other state shows just Stop.
        if (playbackState == PlayerController.PlaybackState.Playing) {
            PendingIntent pauseIntent = PendingIntent.getService(getActivity().getApplicationContext(),
                    0,
                    new Intent(getActivity().getApplicationContext(), PlayerService.class)
                            .setAction("com.branovex.playmaker.app.player.action.pause")
                            .addCategory("com.branovex.playmaker.app.player.intent.player"),
                    0);
            actionBuilder = new NotificationCompat.Action.Builder(R.drawable.cl_ic_pause, "Pause", pauseIntent);
            builder.addAction(actionBuilder.build());
        } else if (playbackState == PlayerController.PlaybackState.Pausing) {
            PendingIntent playIntent = PendingIntent.getService(getActivity().getApplicationContext(),
                    0,
                    new Intent(getActivity().getApplicationContext(), PlayerService.class)
                            .setAction("com.branovex.playmaker.app.player.action.play")
                            .addCategory("com.branovex.playmaker.app.player.intent.player"),
                    0);
            actionBuilder = new NotificationCompat.Action.Builder(R.drawable.cl_ic_play_arrow, "Play", playIntent);
            builder.addAction(actionBuilder.build());
        }
        // The release action is always added. PlayerActionReceiver.isStopIntent answers it by
        // finishing the activity.
        PendingIntent closeIntent = PendingIntent.getService(getActivity().getApplicationContext(),
                0,
                new Intent(getActivity().getApplicationContext(), PlayerService.class)
                        .setAction("com.branovex.playmaker.app.player.action.release")
                        .addCategory("com.branovex.playmaker.app.player.intent.player"),
                0);
        actionBuilder = new NotificationCompat.Action.Builder(
                R.drawable.cl_ic_close,
                "Stop",
                closeIntent);
        builder.addAction(actionBuilder.build());
        return builder.build();
    }

    /**
     * Chooses the render view for an asset. It uses playerViewEffects when extra is a JSON object
     * whose "tracks" object has a "viisights" key, for example {"tracks":{"viisights":...}}, and
     * playerViewMain in every other case. That includes a null asset, empty extra, no "tracks" key
     * (getJSONObject throws, the error is logged and the main view stays) and malformed JSON.
     */
    private void updatePlayerView(Asset asset) {
        activePlayerView = playerViewMain;
        if (asset != null) {
            String extra = asset.extra;
            if (extra != null && !extra.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(asset.extra);
                    JSONObject tracks = jsonObject.getJSONObject("tracks");

                    if (tracks != null) {
                        if (tracks.has("viisights")) {
                            activePlayerView = playerViewEffects;
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error while loading extra data!");

                }
            }
        }
    }


    /**
     * Each call adds a new PlayerFragmentEventListener to the controller before opening the
     * bundle. Any exception is logged and shown as an error that stays until dismissed, because
     * longDuration is true.
     */
    final void openPlayback(Bundle arguments) {
        try {
            configurePlayerController();
            activePlayerView.getPlayerController().addListener(new PlayerFragmentEventListener(this));
            activePlayerView.getPlayerController().openBundle(arguments);
        } catch (Exception e) {
            Log.e(TAG, "Unable to open playback: " + e.getMessage(), e);
            showError(e.getMessage(), true);
        }
    }

    private void configurePlayerController() {
        // Subtitle style is set before openBundle so that it is in place when playback opens.
        activePlayerView.getPlayerController().setSubtitleStyle(settings.getSubtitleStyle(getActivity()));
    }


    /**
     * Enables the chapters button only when the chapters service is bound, an asset is loaded and
     * the service has at least one item. Otherwise the button is neither enabled nor focusable.
     */
    final void updateControlsState() {
        if (chaptersButton != null) {

            ClawsBinder session = clawsSession.getClawsService();
            if (session == null) {
                chaptersButton.setEnabled(false);
                chaptersButton.setFocusable(false);
            } else {
                boolean hasChapters = clawsSession.getClawsService().getItems().size() > 0;
                chaptersButton.setEnabled(currentAsset != null && hasChapters);
                chaptersButton.setFocusable(currentAsset != null && hasChapters);
            }
        }
    }

    /**
     * A missing Asset-ID reads as -1, and any negative id clears currentAsset without a query.
     */
    protected Asset loadAsset(final Bundle arguments) {
        final long assetId = arguments.getLong("Asset-ID", -1L);
        if (assetId >= 0) {
            // Selects the Asset row whose id matches. querySingle gives null when no row matches,
            // so currentAsset can be null even for a valid-looking id.
            currentAsset = (Asset) com.raizlabs.android.dbflow.sql.language.SQLite.select(new c.g.a.a.e.a.a.b_2[0]).from(Asset.class)
                    .where(new c.g.a.a.e.a.p[]{Asset_Table.id.eq(assetId)}).querySingle();
            return currentAsset;
        } else {
            currentAsset = null;
            return null;
        }
    }

    /**
     * Connects the UI to activePlayerView's controller, so it must run after updatePlayerView and
     * bindAssetUi have chosen the view and set the data URIs. teardownPlayer undoes these steps.
     */
    protected void setupPlayer() {
        PlayerController playerController = activePlayerView.getPlayerController();
        if (playerSession != null) {
            playerControls.attachToPlayerViewWithSeekListener(activePlayerView, playerSession);
        } else {
            playerControls.attachToPlayerView(activePlayerView);
        }
        // The bottom bar is visible only when its preference was on in onCreateView. The updater
        // then runs every 50 ms until teardownPlayer removes it.
        boolean showBottomProgressBar = getActivity().findViewById(R.id.bottomProgressBar).getVisibility() == View.VISIBLE;
        if (showBottomProgressBar) {
            progressUpdater = new ProgressUpdater();
            handler.postDelayed(progressUpdater, 50);
        }

        controlsHelper.attach();
        loadingProgress.bindPlayer(playerController);

        // Each non-null URI triggers its own load, and each adds a progress listener to the same
        // controller. Results arrive through onScenesChanged and onDataLoaded.
        if (weaponUri != null) {
            viisightsManager.load(weaponUri, playerController, this);
            playerController.addListener(new HotspotProgressTracker(this, playerController));
        }
        if (chaptersUri != null) {
            viisightsManager.load(chaptersUri, playerController, this);
            playerController.addListener(new ChaptersProgressListener(this));
        }
        if (hotspotsUri != null) {
            viisightsManager.load(hotspotsUri, playerController, this);
            playerController.addListener(new HotspotProgressTrackerAlt(this, playerController));
        }

        playerControls.setForceVisible(keepControlsVisible);
        playerControls.setAnimateSubtitleMargins(settings.isAnimateSubtitles());


    }

    /**
     * Null or empty text clears the view and hides it with GONE. Non-empty text only sets the text
     * and does not make a hidden view visible again.
     */
    protected void setTextViewText(int textViewId, String text) {
        if (getView() == null) {
            return;
        }
        TextView textView = (TextView) getView().findViewById(textViewId);
        if (textView != null) {
            if (text != null && !text.isEmpty()) {
                textView.setText(text);
            } else {
                textView.setText("");
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runnable that redraws the bottom progress bar and reschedules itself every 50 ms, including
     * ticks where nothing is drawn.
     */
    private class ProgressUpdater implements Runnable {
        private final ColorStateList idleTint = ColorStateList.valueOf(Color.parseColor("#fefefe"));
        private final ColorStateList progressTint = ColorStateList.valueOf(Color.parseColor("#d2232a"));

        @Override
        public void run() {
            PlayerController playerController = activePlayerView.getPlayerController();
            long contentDuration = playerController.getContentDurationUs();
            long position = playerController.getPositionUs();

            // Draws only once both duration and position are positive, so nothing is drawn before
            // the media length is known.
            if (contentDuration > 0 && position > 0) {
                ProgressBar pg2 = (ProgressBar) getActivity().findViewById(R.id.bottomProgressBar);
                ColorStateList list = progressTint;
                // A positive pending seek-preview position is shown in place of playback position,
                // with the white tint instead of the red one.
                if (controlsHelper != null && controlsHelper.getPendingPosition() > 0) {
                    position = controlsHelper.getPendingPosition();
                    list = idleTint;
                }
                pg2.setProgressTintList(list);
                // Scales position to parts per thousand of the duration. For example, position
                // 30,000,000 with duration 120,000,000 gives 250. The multiply is done in long
                // before the cast to int.
                int progress = (int) ((position * 1000) / contentDuration);
                if (Build.VERSION.SDK_INT >= 24) {
                    pg2.setProgress(progress, true);
                } else {
                    pg2.setProgress(progress);
                }
            }
            handler.postDelayed(this, 50);
        }
    }

    /**
     * Acts only when weapon data was requested. It shows the effect when any scene in the list has
     * a content class named exactly "WEAPON" and hides it otherwise, including when the list is
     * empty.
     */
    @Override
    public void onScenesChanged(long positionUs, List<Scene> scenes) {
        if (weaponUri != null) {
            boolean weaponsFound = false;
            for (Scene scene : scenes) {
                for (ContentClass c : scene.contentClasses) {
                    if ("WEAPON".equals(c.name)) {
                        weaponsFound = true;
                        break;
                    }
                }
                if (weaponsFound) {
                    break;
                }
            }
            playerViewEffects.setEffectVisible(weaponsFound);
        }
    }

    /**
     * Fills the asset UI and works out data URIs and the controls layout from asset.extra and its
     * metadata. The controls layout is passed on even when the fragment has no view yet.
     */
    protected void bindAssetUi(Bundle arguments, Asset asset) {
        if (arguments == null) {
            return;
        }
        View root = getView();
        if (root != null) {
            // Save logo layout
            View branoVexLayout = this.logoLayout.getChildAt(0);
            // The logo layout is expected to start with two default logo children. They are saved
            // before clearing so that logos added by an earlier call are dropped.
            View drmLayout = this.logoLayout.getChildAt(1);

            // Remove all children, except the two default logos
            this.logoLayout.removeAllViews();

            // The defaults go back in at indices 0 and 1, and asset logos are appended after them.
            this.logoLayout.addView(branoVexLayout);
            this.logoLayout.addView(drmLayout);
            if (asset != null) {
                String url = arguments.getString("INTENT_URL");
                setTextViewText(R.id.title, asset.name);
                setTextViewText(R.id.byline, asset.byline);
                setTextViewText(R.id.description, asset.notes);

                // Set the features section
                AssetFeaturesView features = (AssetFeaturesView) root.findViewById(R.id.features);
                // Feature display is delegated to the view, which reads the asset directly.
                features.updateFromAsset(asset);

                // Viisights
                ViisightsTracks trackInfo = ViisightsTracks.parse(asset.extra);
                // When parse yields null, the four URI fields keep the values they already had.
                if (trackInfo != null) {
                    weaponUri = trackInfo.getViisightsUri(url);
                    hotspotsUri = trackInfo.getHotspotsUri(url);
                    chaptersUri = trackInfo.getScenesUri(url);
                    chapterUrlTemplate = trackInfo.getThumbsUri(url);
                }

                // Controls layout and provider logos
                String extra = asset.extra;
                // Controls layout: "single_row" picks the one-row layout, and any other string
                // picks the default. The ui object is applied before logos, so a JSON error while
                // reading logos still keeps a chosen layout.
                if (extra != null && !extra.isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(asset.extra);
                        if (json.has("ui")) {
                            JSONObject ui = json.getJSONObject("ui");
                            if (ui.has("controls_layout")) {
                                String controlsLayout = ui.getString("controls_layout");
                                controlsLayoutId = controlsLayout.equals("single_row") ? R.layout.cl_player_controls_view_one_row : R.layout.cl_player_controller_view;
                            }
                        }
                        if (json.has("logos")) {
                            JSONArray urls = json.getJSONArray("logos");
                            // 8 dp converted to pixels, for example 16 px at density 2.0. It is
                            // used as the left margin between logos.
                            int px8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                            for (int i = 0; i < urls.length(); i++) {
                                String logoUrl = urls.getString(i);
                                ImageView logo = new ImageView(getActivity());

                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                params.setMargins(px8, 0, 0, 0);
                                logoLayout.addView(logo, params);

                                // Each logo is loaded asynchronously from its URL into its
                                // ImageView, with both source and transformed images kept in the
                                // disk cache.
                                com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(getActivity()).load(logoUrl);
                                request.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
                                request.into(logo);

                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error while loading extra data!");

                    }
                }

                Map<String, String> metaData = asset.getMetaData();
                // Each flag is true only for a case-insensitive "true", so a missing key hides its
                // view. The top frame is shown when either title or byline is shown.
                if (metaData != null) {
                    boolean showTitle = "true".equalsIgnoreCase(metaData.get("showTitle"));
                    boolean showByline = "true".equalsIgnoreCase(metaData.get("showByline"));
                    boolean showFrame = showTitle || showByline;
                    root.findViewById(R.id.top_container).setVisibility(showFrame ? View.VISIBLE : View.GONE);
                    root.findViewById(R.id.title).setVisibility(showTitle ? View.VISIBLE : View.GONE);
                    root.findViewById(R.id.byline).setVisibility(showByline ? View.VISIBLE : View.GONE);
                }
            }
        }
        playerControls.setControllerLayoutId(controlsLayoutId);
    }

    protected void setPlayerSession(MultiControllerPlaylist session) {
        playerSession = session;
    }

    protected void showError(String text, boolean longDuration) {
        View view = getView();
        if (view != null) {
            // An indefinite snackbar stays until dismissed, while LENGTH_LONG hides itself after a
            // while.
            Snackbar.make(view, text, longDuration ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * While the controls are visible, every event goes to them. While hidden, key-up and other
     * non-down events are declined, and down events drive the seek preview.
     */
    public boolean handleKeyEvent(KeyEvent event) {
        if (playerControls == null || playerControls.getVisibility() != View.VISIBLE) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_BUTTON_B:
                    // Back cancels a pending seek preview instead of leaving, and falls through to
                    // the controls only when no preview is pending.
                    if (controlsHelper.getPendingPosition() > 0) {
                        controlsHelper.cancel();
                        return true;
                    }
                    return playerControls.dispatchKeyEvent(event);
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // Confirm keys commit a pending seek first. The controls receive the key only
                    // when commitSeek reports nothing to commit.
                    if (controlsHelper.commitSeek()) {
                        return true;
                    } else {
                        return playerControls.dispatchKeyEvent(event);
                    }
                // Left and right always move the seek preview and are consumed.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    controlsHelper.seekBackward();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    controlsHelper.seekForward();
                    return true;
                default:
                    return playerControls.dispatchKeyEvent(event);
            }
        } else {
            return playerControls.dispatchKeyEvent(event);
        }
    }

    /**
     * Maps the analog triggers to trick-play speed. D-pad sources are declined so that their
     * events go through handleKeyEvent. The method always returns false.
     */
    public boolean handleMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_DPAD)
                == InputDevice.SOURCE_DPAD) {
            return false;
        }

        // Process the movements
        float rt = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        float lt = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);

        float speed = 1.0f;
        // With both triggers at rest the speed stays 1.0. Otherwise right trigger 1.0 gives 32,
        // 0.5 gives 16.5, and left trigger 1.0 then scales by 0.01, so rt 1 with lt 1 gives 0.32,
        // and lt 1 alone gives 0.01.
        if (rt != 0.0f || lt != 0.0f) {
            // Normalize speed [1.0 - 32.0] normal to ff
            speed = (rt * 31f) + 1f;
            // Add brakes
            speed = (1f - 0.99f * lt) * speed;
        }

        // Speed applies only to the session's active controller, so without a session the computed
        // value is discarded.
        if (playerSession != null) {
            PlayerController playerController = playerSession.getActiveController();
            Log.v(TAG, "Setting speed: " + speed);
            playerController.setTrickplaySpeed(speed);
        }

        return false;
    }

    /**
     * Returns null when buildCurrentConfig() yields null; otherwise a new bundle filled by it.
     */
    public Bundle saveState() {
        Bundle args = null;
        if (activePlayerView.getPlayerController().buildCurrentConfig() != null) {
            args = new Bundle();
            activePlayerView.getPlayerController().buildCurrentConfig().save(args);
        }
        return args;
    }

    /**
     * Null arguments return null and leave currentAsset and the controls as they were.
     */
    protected Asset loadAssetAndRefresh(Bundle arguments) {
        if (arguments == null) {
            return null;
        }
        Asset asset = loadAsset(arguments);

        updateControlsState();

        return asset;
    }

    public PlayerView getPlayerView() {
        return activePlayerView;
    }

    /**
     * Loading runs in order: asset, render view, UI, then playback. When the service is in use but
     * not yet connected, playback is not opened and the arguments stay in savedState.
     */
    public void loadMedia(Bundle arguments) {
        if (arguments != null) {
            savedState = arguments;

            Asset asset = loadAssetAndRefresh(arguments);
            updatePlayerView(asset);
            bindAssetUi(arguments, asset);

            if (!useService || playerService != null) {
                openPlayback(arguments);

                savedState = null;
            }
        }
    }

    @Override
    public void onDataLoaded(ViisightsData data) {
        // Chapters are built only when a scenes URI was set. Each content class whose first
        // attribute has a non-empty value becomes one chapter, so one scene can produce several.
        if (chaptersUri != null) {
            List<TimeWindow> chapters = new ArrayList<>();
            for (Scene scene : data.scenes) {
                for (ContentClass content : scene.contentClasses) {
                    if (content.attributes != null && content.attributes.length > 0) {
                        String name = content.attributes[0].value;
                        if (name != null && !name.isEmpty()) {
                            Uri preview = null;
                            if (chapterUrlTemplate != null) {
                                // scene.startMs divided by 1000 plus 2 fills "$index$". For
                                // example, scene.startMs 12000 gives index 14.
                                int index = (int) (scene.startMs / 1000) + 2;
                                String chapterUrl = chapterUrlTemplate.replace("$index$", Integer.toString(index));
                                preview = Uri.parse(chapterUrl);
                            }
                            chapters.add(new TimeWindow(scene.startMs, scene.endMs, name, preview));
                        }
                    }
                }
            }
            // For each index i from 1 up to size-2, chapter i's startTime minus 1 is passed to
            // setEndTime() of chapter i-1. With 4 chapters, chapters 0 and 1 are updated.
            for (int i = 0; i < chapters.size() - 1; i++) {
                if (i > 0) {
                    chapters.get(i - 1).setEndTime(chapters.get(i).startTime - 1);
                }
            }
            // The list is shown even when no chapter was built.
            this.chapters.setVisibility(View.VISIBLE);
            chaptersDecorator.setChapters(chapters, activePlayerView.getPlayerController());
        }
        // Hotspot data and weapon data both write to the same plot. When both URIs are set, the
        // weapon block runs last, so the plot ends with weapon scenes and no hotspots.
        if (hotspotsUri != null) {
            // Add hotspots
            hotspotPlot.setHotspots(data.hotspotCategories);
            hotspotPlot.setScenes(null, null);
            hotspotPlot.setVisibility(View.VISIBLE);
        }
        if (weaponUri != null) {
            hotspotPlot.setHotspots(null);
            hotspotPlot.setScenes(data.scenes, "WEAPON");
            hotspotPlot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses setupPlayer. The progress updater is removed even if it was never posted.
     */
    protected void teardownPlayer() {
        playerControls.unbindPlayer();
        controlsHelper.detach();
        loadingProgress.unbindPlayer();
        viisightsManager.release();
        handler.removeCallbacks(progressUpdater);
    }


    //-------------------------------------------------------------------------------------------
    //---------- START: lifecycle methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        // Fields bound here are used by every later step, so binding must come first.
        ButterKnife.bind(this, view);
        activePlayerView = playerViewMain;

        chaptersDecorator = new ChaptersViewDecorator(chapters, 0);
        this.viisightsManager = new ViisightsDecorator();
        logoLayout = (RelativeLayout) view.findViewById(R.id.logo_layout);

        settings = new AppPreferences(getActivity().getApplicationContext());
        useService = settings.isUseService();
        // Background playback is possible only through the service.
        backgroundPlayback = useService && settings.isBackgroundPlayback();

        // From here on, settings is the local SharedPreferences and hides the AppPreferences field
        // of the same name.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        autoHideControls = settings.getBoolean(getString(R.string.prefs_ui_auto_hide_key), true);
        keepControlsVisible = settings.getBoolean(getString(R.string.prefs_ui_keep_controls_key), false);
        // The non-short-circuit OR reads both flags. The whole logo row is hidden only when both
        // are off, and each logo is then hidden on its own.
        if (!(settings.getBoolean(getString(R.string.prefs_ui_show_branovex_logo_key), false) |
                settings.getBoolean(getString(R.string.prefs_ui_show_drmtoday_logo_key), false))) {
            view.findViewById(R.id.logo_layout).setVisibility(View.GONE);
        }
        if (!settings.getBoolean(getString(R.string.prefs_ui_show_branovex_logo_key), false)) {
            view.findViewById(R.id.branovex_logo).setVisibility(View.GONE);
        }
        if (!settings.getBoolean(getString(R.string.prefs_ui_show_drmtoday_logo_key), false)) {
            view.findViewById(R.id.drmtoday_logo).setVisibility(View.GONE);
        }
        if (!settings.getBoolean(getString(R.string.prefs_ui_show_byline_key), true)) {
            view.findViewById(R.id.byline).setVisibility(View.GONE);
        }
        if (!settings.getBoolean(getString(R.string.prefs_ui_show_title_key), true)) {
            view.findViewById(R.id.title).setVisibility(View.GONE);
        }
        if (!settings.getBoolean(getString(R.string.prefs_ui_show_description_key), true)) {
            view.findViewById(R.id.description).setVisibility(View.GONE);
        }
        if (!settings.getBoolean(getString(R.string.prefs_ui_show_features_key), true)) {
            view.findViewById(R.id.features).setVisibility(View.GONE);
        }
        // The bottom bar is shown only on request. setupPlayer reads this visibility to decide
        // whether to start the progress updater.
        if (settings.getBoolean(getString(R.string.prefs_ui_show_bottom_progressbar_key), false)) {
            View progress = view.findViewById(R.id.bottomProgressBar);
            progress.setVisibility(View.VISIBLE);
        }
        playerControls.setKeyHandler(new ControllerKeyListener(this));
        // Built with playerViewMain, because activePlayerView has not yet been switched by
        // updatePlayerView at this point.
        controlsHelper = new SeekPreviewController(activePlayerView, bottomContainer,  playerControls);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Connect the player to the service (that will keep the player open
        // in the background)
        if (useService) {
            Intent intent = new Intent(getActivity(), PlayerService.class);
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupPlayer();
            activePlayerView.getLifecycleDelegate().resume();
        }
        clawsSession.bind(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts whichever view is active at this point.
        activePlayerView.getLifecycleDelegate().start(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Background handoff needs backgroundPlayback and a non-finishing activity. Otherwise the
        // service detaches the player, and without a connected service the view releases the
        // player itself.
        if (useService && playerService != null) {
            // When the activity is not finishing, the player is handed to the service with a
            // notification offering Pause. The same args bundle passed to saveState() is reused for the
            // notification intent and kept by the receiver.
            if (backgroundPlayback && !getActivity().isFinishing()) {
                Bundle args = new Bundle();
                activePlayerView.getPlayerController().saveState(args);
                playerService.attachPlayerWithCallback(
                        activePlayerView, 1, buildNotification(PlayerController.PlaybackState.Playing, args), true,
                        new PlayerActionReceiver(activePlayerView.getPlayerController(), args)
                );
            } else {
                playerService.detachPlayer(activePlayerView, true);
            }
        } else {
            activePlayerView.getLifecycleDelegate().release(false);
        }
        if (useService) {
            // Unbinds whenever the service was requested, matching the bind in onResume.
            getActivity().unbindService(serviceConnection);
        }

        clawsSession.unbind();
        // Runs after the player has been handed off or released, so the UI detaches last.
        teardownPlayer();
    }

    /**
     * Answers notification actions for a player handed to the service. It registers a state
     * listener when created and removes it in release.
     */
    final class PlayerActionReceiver implements PlayerService.ServiceCallback {

        Bundle state;
        final PlayerFragment fragment = PlayerFragment.this;
        private PlayerController player;
        private PlayerEventListener stateListener = new NotificationStateListener(this);


        PlayerActionReceiver(PlayerController player, Bundle state) {
            this.player = player;
            this.state = state;
            this.player.addListener(stateListener);
        }

        @Override
        public boolean isStopIntent(Intent intent) {
            Logger.debug(TAG, "Player action: " + intent.getAction());
            if (intent.hasCategory("com.branovex.playmaker.app.player.intent.player")) {
                if ("com.branovex.playmaker.app.player.action.release".equals(intent.getAction())) {
                    getActivity().finish();
                    return true;
                } else if ("com.branovex.playmaker.app.player.action.play".equals(intent.getAction())) {
                    if (player != null) {
                        player.startPlayback();
                    }
                } else if ("com.branovex.playmaker.app.player.action.pause".equals(intent.getAction())) {
                    if (player != null) {
                        player.pausePlayback();
                    }
                }

            }
            return false;
        }

        @Override
        public void release() {
            if (player != null) {
                player.removeListener(stateListener);
                player = null;
            }
        }
    }
}
