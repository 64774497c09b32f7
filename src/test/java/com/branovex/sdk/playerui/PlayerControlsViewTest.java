/*
 * Builds an activity holding a 640×360 PlayerView and a PlayerControlsView inflated from the
 * cl_player_controller_view layout, attaches the controls to the view and opens a DASH stream from
 * the local StreamServer. Each control is then clicked, and Looping polls until the view's
 * PlayerController reports the matching state: Pausing and Playing for the button, a pinned
 * quality for the video dialog, and German audio for the audio dialog. The seek-bar step first
 * plays past one second, so a reset of the position would show.
 */
package com.branovex.sdk.playerui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.testing.Looping;
import com.branovex.testing.SdkHost;
import com.branovex.testing.StreamServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The control bar driving a player that plays a local stream: play/pause toggles the playback, and
 * the quality and audio dialogs change what the player plays, and a touch of the seek bar without
 * a drag leaves the position where it was.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsViewTest {

    @Rule
    public final StreamServer server = new StreamServer();

    @Test
    public void controlsDriveThePlayer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkHost.start(activity);

        LinearLayout root = new LinearLayout(activity);
        PlayerView playerView = new PlayerView(activity);
        // The attribute picks the layout the controls inflate; the IdRes views found below come
        // from that layout.
        PlayerControlsView controls = new PlayerControlsView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.controller_layout_id, "@layout/cl_player_controller_view").build());
        root.addView(playerView, new LinearLayout.LayoutParams(640, 360));
        root.addView(controls);
        activity.setContentView(root);
        // From here on the controls drive the controller that playerView owns.
        controls.attachToPlayerView(playerView);

        PlayerController controller = playerView.getPlayerController();
        Bundle extras = new Bundle();
        extras.putString("INTENT_URL", server.url("/dash/manifest.mpd"));
        controller.openBundle(extras);
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);

        // Play/pause.
        controls.findViewById(IdRes.presto_play_pause_button).performClick();
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);
        assertFalse(controller.isPlaying());
        controls.findViewById(IdRes.presto_play_pause_button).performClick();
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);

        // Quality dialog: "Auto" and the two qualities; picking one pins it.
        controls.findViewById(IdRes.presto_select_video_button).performClick();
        // Idling runs the click's posted work, so the dialog exists before getLatestDialog reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // There are three rows: Auto at row 0, which is checked while the player chooses the
        // quality itself, then the two qualities.
        assertEquals(3, dialog.getListView().getCount());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Row 2 holds quality 1, because the Auto row shifts every quality down by one.
        VideoQuality chosen = controller.getVideoQualities().get(1);
        shadowOf(dialog.getListView()).performItemClick(2);
        // The test waits for mode -2, after which the ABR config's manual selection must carry the
        // chosen format's id.
        Looping.runUntil(() -> controller.getVideoQualityMode() == -2);
        assertEquals(chosen.toFormat().id, controller.getAbrConfig().manualSelection.id);

        // Audio dialog: "Disable", English, German; picking German switches the audio.
        controls.findViewById(IdRes.presto_select_audio_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getCount());
        // Row 2 is German, after Disable at row 0 and English at row 1.
        shadowOf(dialog.getListView()).performItemClick(2);
        Looping.runUntil(() -> controller.getSelectedAudioTrack() != null
                && "de".equals(controller.getSelectedAudioTrack().getLanguage()));

        // Touching the seek bar and letting go without a drag keeps the position.
        Looping.playUntil("a second played", () -> controller.getPositionUs() > 1_000_000);
        SeekBar seekBar = controls.findViewById(IdRes.presto_seek_bar);
        // A start followed by a stop with no progress change between them is how a tap without a
        // drag arrives.
        controls.onStartTrackingTouch(seekBar);
        controls.onStopTrackingTouch(seekBar);
        Looping.idle();
        assertTrue(String.valueOf(controller.getPositionUs()), controller.getPositionUs() > 1_000_000);
    }
}
