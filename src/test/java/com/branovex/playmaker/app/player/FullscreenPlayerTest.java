/*
 * Checks that the fullscreen player screen drives the player with its own controls and can go to
 * the background and come back. The test uses the default launch intent, retargeted at
 * PlayerFullscreenActivity. It works the play/pause button, media keys passed straight to
 * onKeyDown, and the seek bar callbacks in the order a drag produces: start tracking, progress
 * change, stop tracking. Before the screen is stopped the player is playing again. The service's
 * notification must then lead back to a fullscreen screen that takes over the same controller.
 */
package com.branovex.playmaker.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerService;
import com.branovex.playmaker.app.PlayerLauncher;
import com.branovex.playmaker.app.R;
import com.branovex.testing.Looping;
import com.branovex.testing.SdkHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The legacy fullscreen player: its own controls drive the player (play/pause button, media keys,
 * seek bar with the time it previews), and in the background its own notification brings the
 * service's player back into a fullscreen screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenPlayerTest {

    /**
     * Supplies the local server and saves the asset that the screen plays.
     */
    @Rule
    public final PlayerHost host = new PlayerHost();

    @Test
    public void fullscreenControlsAndItsNotification() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // Both switches are needed for the player to move to the service when the screen stops;
        // commit() writes them at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.prefs_general_use_service_key), true)
                .putBoolean(app.getString(R.string.prefs_general_background_playback_key), true).commit();
        // Bound before the screen exists, so the service is there when the screen goes to the
        // background.
        PlayerService service = SdkHost.bindService(PlayerService.class);
        // Retargeting the default launch intent sends its extras to the fullscreen screen instead
        // of the default player screen.
        Intent intent = PlayerLauncher.createDefaultIntent(app, host.saveAsset(9, "Legacy"))
                .setClass(app, PlayerFullscreenActivity.class);
        ActivityController<PlayerFullscreenActivity> screen =
                Robolectric.buildActivity(PlayerFullscreenActivity.class, intent).setup();
        PlayerFullscreenActivity activity = screen.get();
        // The controller is compared by identity at the end, so it is kept here.
        PlayerController controller = activity.getPlayerController().getPlayerController();
        Looping.runUntil("playing", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);

        // Play/pause button and the media keys.
        activity.findViewById(R.id.play_pause_btn).performClick();
        Looping.runUntil("pausing", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);
        // The key events reach the activity directly, with no dispatch through the window.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        Looping.runUntil("playing on PLAY", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        Looping.runUntil("pausing on PAUSE", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);

        // Seek bar: the drag previews the time, the release seeks (3 s of the 4 s stream).
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // Tracking must start first so the progress change below is taken as a drag that only
        // previews the time.
        activity.onStartTrackingTouch(seekBar);
        // Three quarters of the bar's maximum, whatever that maximum is, stands for 3 s of the 4 s
        // stream, so the label reads "00:03".
        activity.onProgressChanged(seekBar, seekBar.getMax() * 3 / 4, true);
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        // Only the release seeks the player.
        activity.onStopTrackingTouch(seekBar);
        // Positions are in microseconds, so 3_000_000 is the 3 s chosen above.
        Looping.runUntil("the seek", () -> controller.getPositionUs() >= 3_000_000L);
        // The player is still paused from the PAUSE key, so this click starts it again before the
        // screen is stopped.
        activity.findViewById(R.id.play_pause_btn).performClick();
        Looping.runUntil("playing", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);

        // To the background with the screen's own notification, and back through it.
        screen.pause().stop();
        Looping.idle();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Legacy", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent[] back = shadowOf(notification.contentIntent).getSavedIntents();
        // The last intent of the content intent targets the fullscreen screen, not the default
        // player screen.
        assertEquals(PlayerFullscreenActivity.class.getName(), back[back.length - 1].getComponent().getClassName());
        PlayerFullscreenActivity again = Robolectric.buildActivity(PlayerFullscreenActivity.class, back[back.length - 1])
                .setup().get();
        // The new screen takes the controller asynchronously, so the looper runs until it holds
        // the same one.
        Looping.runUntil("the player back", () -> again.getPlayerController().getPlayerControllerOrNull() == controller);
        // Reads the screen's field directly to confirm that the same player object is in place.
        assertSame(controller, again.playerController.player);
        // The player went to the background while playing, and it is playing again in the new
        // screen.
        Looping.runUntil("playing again", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
    }
}
