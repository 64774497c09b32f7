/*
 * Plays a 360° asset from its saved record to a running Player360Activity, then checks how the
 * cardboard button, Back and the close-button handler switch the PlayerView360's stereo mode. The
 * PlayerHost rule starts the stream server and the SDK before the test runs. PlayerLauncher is
 * called from a bare activity, and PlayerHost.startNext builds the screen from the intent that
 * launch recorded, so the launch has to come before startNext. The cardboard button's visibility
 * follows stereo mode: hidden while it is on, visible again once it is left.
 */
package com.branovex.playmaker.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.branovex.android.player.PlayerController;
import com.branovex.playmaker.app.PlayerLauncher;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.sdk.threesixty.PlayerView360;
import com.branovex.testing.Looping;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A 360° asset opens in the 360 screen and plays; the cardboard button turns stereo mode on and
 * hides itself; Back, and the screen's close-button handler, leave stereo mode.
 */
@RunWith(RobolectricTestRunner.class)
public class Player360Test {

    @Rule
    public final PlayerHost host = new PlayerHost();

    @Test
    public void threeSixtyScreenPlaysAndTogglesStereo() throws Exception {
        Asset asset = host.saveAsset(5, "Sphere");
        // The flag is set after saveAsset has already saved the record, so the asset is saved a
        // second time; without that save the stored record keeps the value saveAsset wrote.
        asset.threesixty = true;
        asset.save();
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerLauncher.launch(app, asset);
        Player360Activity screen = PlayerHost.startNext(app, Player360Activity.class);

        PlayerView360 view = screen.getPlayerController();
        PlayerController controller = view.getPlayerController();
        // Playback runs on posted work, so the test waits for the Playing state before it checks
        // that the loading spinner is gone.
        Looping.runUntil("playing", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
        assertEquals(View.GONE, screen.findViewById(R.id.loading_progress).getVisibility());

        View cardboard = screen.findViewById(R.id.cardboard_btn_land);
        assertFalse(view.getStereoModeEnabled());
        cardboard.performClick();
        assertTrue(view.getStereoModeEnabled());
        assertEquals(View.GONE, cardboard.getVisibility());

        // With stereo mode on, Back only leaves stereo mode; the isFinishing check below shows the
        // screen itself stays open.
        screen.onBackPressed();
        assertFalse(view.getStereoModeEnabled());
        assertEquals(View.VISIBLE, cardboard.getVisibility());
        assertFalse(screen.isFinishing());

        // The screen's close-button handler also leaves stereo mode.
        cardboard.performClick();
        assertTrue(view.getStereoModeEnabled());
        // The listener is built on the screen and its handler is called directly rather than
        // through a click.
        new FullscreenExitListener(screen).onCloseButtonClick();
        assertFalse(view.getStereoModeEnabled());
        assertEquals(View.VISIBLE, cardboard.getVisibility());
    }
}
