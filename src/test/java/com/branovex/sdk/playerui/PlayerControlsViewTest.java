package com.branovex.sdk.playerui;

import static com.branovex.sdk.playerui.LocalDashServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.track.VideoQuality;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The control bar driving a player that plays a local stream: play/pause toggles the playback, and
 * the quality and audio dialogs change what the player plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsViewTest {

    private LocalDashServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalDashServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void controlsDriveThePlayer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.startSdk(activity);

        LinearLayout root = new LinearLayout(activity);
        PlayerView playerView = new PlayerView(activity);
        PlayerControlsView controls = new PlayerControlsView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.controller_layout_id, "@layout/cl_player_controller_view").build());
        root.addView(playerView, new LinearLayout.LayoutParams(640, 360));
        root.addView(controls);
        activity.setContentView(root);
        controls.attachToPlayerView(playerView);

        PlayerController controller = playerView.getPlayerController();
        Bundle extras = new Bundle();
        extras.putString("INTENT_URL", server.url("/dash/manifest.mpd"));
        controller.openBundle(extras);
        assertTrue(idleUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing, 10000));

        // Play/pause.
        controls.findViewById(IdRes.presto_play_pause_button).performClick();
        assertTrue(idleUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing, 5000));
        assertFalse(controller.isPlaying());
        controls.findViewById(IdRes.presto_play_pause_button).performClick();
        assertTrue(idleUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing, 5000));

        // Quality dialog: "Auto" and the two qualities; picking one pins it.
        controls.findViewById(IdRes.presto_select_video_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getCount());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        VideoQuality chosen = controller.getVideoQualities().get(1);
        shadowOf(dialog.getListView()).performItemClick(2);
        assertTrue(idleUntil(() -> controller.getVideoQualityMode() == -2, 5000));
        assertEquals(chosen.toFormat().id, controller.getAbrConfig().manualSelection.id);

        // Audio dialog: "Disable", English, German; picking German switches the audio.
        controls.findViewById(IdRes.presto_select_audio_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(2);
        assertTrue(idleUntil(() -> controller.getSelectedAudioTrack() != null
                && "de".equals(controller.getSelectedAudioTrack().getLanguage()), 5000));
    }
}
