/*
 * Hands a playing player from PlayerActivity to PlayerService and back, with the notification as
 * the link between them. Both preferences are written and the service is bound before the screen
 * is launched. Stopping the screen moves the controller to the service, which shows a foreground
 * notification. Robolectric does not fire PendingIntents, so the test pulls the saved intents out
 * of them: it delivers the action intents to onStartCommand and builds new screens from the
 * content intent. Every step waits on the looper for the player state it expects. The same
 * controller object must come back into the new screen.
 */
package com.branovex.playmaker.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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
 * Background playback: with the player service and background playback on, leaving the player
 * screen hands the playing player to PlayerService with a notification whose Pause action pauses
 * it, and the notification brings the same player back into a player screen; its Stop action ends
 * the screen, the player and the service, and leaves no notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPlaybackTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    @Test
    public void playerMovesToTheServiceAndBack() throws Exception {
        // A bare activity serves as the context for the preferences, the launcher and the
        // notification manager.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes at once, so both switches are set before any player screen reads them.
        prefs.edit().putBoolean(app.getString(R.string.prefs_general_use_service_key), true)
                .putBoolean(app.getString(R.string.prefs_general_background_playback_key), true).commit();
        // Bound before the launch, so the screen can find the service when it is stopped.
        PlayerService service = SdkHost.bindService(PlayerService.class);

        // Robolectric only records the started activity; getNextStartedActivity returns that
        // intent so the screen can be built from it.
        PlayerLauncher.launch(app, host.saveAsset(3, "Background"));
        Intent launch = shadowOf(app).getNextStartedActivity();
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, launch).setup();
        // The screen's wrapper is unwrapped to the controller itself, which is compared by
        // identity later.
        PlayerController controller = screen.get().getPlayerController().getPlayerController();
        Looping.runUntil("playing", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);

        // Leaving the screen: the service holds the player, which goes on playing.
        screen.pause().stop();
        Looping.idle();
        // The screen no longer holds this controller, yet the player keeps playing under the
        // service.
        assertNotSame(controller, screen.get().getPlayerController().getPlayerControllerOrNull());
        assertEquals(PlayerController.PlaybackState.Playing, controller.getPlaybackState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Background", notification.extras.getString(Notification.EXTRA_TITLE));
        // While the player is playing, the first action is Pause.
        assertEquals("Pause", notification.actions[0].title.toString());

        // The notification's Pause action reaches the player.
        Intent pause = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(pause, 0, 1);
        Looping.runUntil("pausing", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 is updated in place, and its first action now offers Play.
        assertEquals("Play", shadowOf(notifications).getNotification(1).actions[0].title.toString());

        // Back through the notification: a player screen gets the same player from the service.
        Intent[] back = shadowOf(notification.contentIntent).getSavedIntents();
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class, back[back.length - 1]).setup().get();
        // The handover is asynchronous, so the looper runs until the new screen holds the very
        // same controller.
        Looping.runUntil("the player back", () -> again.getPlayerController().getPlayerControllerOrNull() == controller);
        assertSame(controller, again.getPlayerController().getPlayerController());
        // Taking the player back does not resume it; it stays paused.
        Looping.runUntil("paused again", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);

        // Stop in the notification of a second background run: the screen finishes, the player is
        // destroyed and the service stops, and no notification is left.
        ActivityController<PlayerActivity> last = Robolectric.buildActivity(PlayerActivity.class, back[back.length - 1]).setup();
        Looping.runUntil("the player back", () -> last.get().getPlayerController().getPlayerControllerOrNull() != null);
        last.pause().stop();
        Looping.idle();
        Notification running = shadowOf(service).getLastForegroundNotification();
        // Stop is the last action of the running notification, after the play or pause action.
        Intent stop = shadowOf(running.actions[running.actions.length - 1].actionIntent).getSavedIntent();
        // Start id 2 follows the id used for the Pause delivery.
        service.onStartCommand(stop, 0, 2);
        Looping.idle();
        assertTrue(last.get().isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Stopping removed the foreground notification and left none behind.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
