/*
 * Walks through the default player screen from start to finish. An asset with thumbnail and
 * subtitle tracks in its extra is saved, MainActivity's list is opened, the item is clicked, and
 * the PlayerActivity it starts is built with PlayerHost.startNext. The test then drives the
 * control bar through clicks and through the seek bar's change listener, and waits with Looping
 * for each effect on the PlayerController. Dialogs are opened with openDialog. The last step lets
 * the player thread die, so a process-wide uncaught-exception handler is installed for it and
 * cleared again in tearDown.
 */
package com.branovex.playmaker.app.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.playmaker.app.AppPreferences;
import com.branovex.playmaker.app.MainActivity;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.sdk.playerui.IdRes;
import com.branovex.playmaker.app.Host;
import com.branovex.testing.Looping;
import com.branovex.thumbnail.ThumbnailPlugin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The default player screen: a stream tapped in the app's stream list opens in PlayerActivity and
 * plays; the control bar pauses, plays and seeks, and its dialogs change the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PlayerScreenTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    @After
    public void tearDown() {
        // The handler set in the subtitle step applies to the whole process; clearing it here
        // stops it from catching thread failures in later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void streamFromTheListPlaysAndTheControlsDriveIt() throws Exception {
        Asset asset = host.saveAsset(7, "Local DASH");
        // The thumbnail URL is relative and uses $index$, with one image per sprite (a 1 by 1
        // grid) and one sprite per second. The subtitle URL is an absolute URL on the local
        // server.
        asset.extra = "{\"language\":\"de\",\"tracks\":{\"thumbnails\":{\"url\":\"thumbs/sprite_$index$.jpg\",\"timeMs\":1000,"
                + "\"gridWidth\":1,\"gridHeight\":1},\"subtitles\":[{\"name\":\"English\",\"mime\":\"text/vtt\","
                + "\"language\":\"en\",\"url\":\"" + host.server.url("/subs/en.vtt") + "\"}]}}";
        asset.save();
        ByteArrayOutputStream sprite = new ByteArrayOutputStream();
        // Any decodable JPEG will do here; the same bytes are served for every sprite.
        ImageIO.write(new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB), "jpg", sprite);
        // Sprites 1 to 4 cover each second of the 4 s stream. They sit under /dash/ next to the
        // manifest, so the relative thumbs/ URL resolves to them.
        for (int second = 1; second <= 4; second++) {
            host.server.files.put("/dash/thumbs/sprite_" + second + ".jpg", sprite.toByteArray());
        }
        new AppPreferences(RuntimeEnvironment.getApplication()).setViewFragment(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Looping.runUntil("the stream list", () -> Host.shows(main, "7 Local DASH"));
        Host.click(main, "7 Local DASH");

        PlayerActivity player = PlayerHost.startNext(main, PlayerActivity.class);
        PlayerController controller = player.getPlayerController().getPlayerController();
        Looping.runUntil("playing", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
        // Shows that the player opened this asset's own manifest and not some other stream.
        assertEquals(host.server.url("/dash/manifest.mpd"), controller.getContentUrl());
        // The asset's language picks the German audio.
        assertEquals("de", controller.getSelectedAudioTrack().getLanguage());

        // Play/pause.
        View controls = player.findViewById(R.id.player_controls);
        controls.findViewById(IdRes.presto_play_pause_button).performClick();
        Looping.runUntil("pausing", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);
        controls.findViewById(IdRes.presto_play_pause_button).performClick();
        Looping.runUntil("playing again", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);

        // Seek: a drag of the seek bar to three quarters; its preview loads the JPEG sprite of the
        // dragged position (one thumbnail a sprite, one a second) into the thumbnail cache.
        SeekBar seekBar = controls.findViewById(IdRes.presto_seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // setProgress alone is not a drag, so the listener is also called with fromUser true, as
        // the bar calls it on a touch. Three quarters of the maximum on the 4 s stream is the 3 s
        // mark, which is why the preview shows 00:03 and the seek waits for 3,000,000 µs.
        seekBar.setProgress(seekBar.getMax() * 3 / 4);
        drag.onProgressChanged(seekBar, seekBar.getMax() * 3 / 4, true);
        File sprites = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumbnail-cache");
        // list() returns null until the cache directory exists, so both checks are needed.
        Looping.runUntil("the preview's sprite", () -> sprites.list() != null && sprites.list().length > 0);
        // Drawn, the preview places its frame and, on the player, the time of the dragged position.
        View preview = controller.getView(ThumbnailPlugin.defaultThumbnailViewId);
        Looping.runUntil("the preview at 00:03", () -> {
            // The draw is repeated on every try, because the sprite can arrive after an earlier
            // draw has already happened.
            preview.draw(new Canvas(Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888)));
            return Host.shownTexts(player.getPlayerController()).contains("00:03");
        });
        drag.onStopTrackingTouch(seekBar);
        // The seek is applied when tracking stops; the player reaches the new position
        // asynchronously, so the test waits for it instead of comparing once.
        Looping.runUntil("the seek", () -> controller.getPositionUs() >= 3_000_000L);

        // The dialogs' choices take effect at once: the stream's last second is kept for the subtitles.
        // Quality: "Auto" and the two qualities; picking one pins it.
        AlertDialog dialog = openDialog(controls, IdRes.presto_select_video_button);
        assertEquals(3, dialog.getListView().getCount());
        // Row 0 of the dialog is Auto, so row 2 is the quality at index 1 in getVideoQualities.
        // The check compares format ids, because the ABR config's manual selection holds a format.
        VideoQuality chosen = controller.getVideoQualities().get(1);
        shadowOf(dialog.getListView()).performItemClick(2);
        // While manualSelection is still null the check fails, so the wait lasts until the pick
        // has been applied.
        Looping.idleUntil("the quality", () -> controller.getAbrConfig().manualSelection != null
                && chosen.toFormat().id.equals(controller.getAbrConfig().manualSelection.id));

        // Audio: "Disable", English, German.
        dialog = openDialog(controls, IdRes.presto_select_audio_button);
        // German is already selected by the asset's language, so this step checks that picking it
        // again keeps it selected.
        shadowOf(dialog.getListView()).performItemClick(2);
        Looping.idleUntil("German audio", () -> controller.getSelectedAudioTrack() != null
                && "de".equals(controller.getSelectedAudioTrack().getLanguage()));

        // Scaling.
        PlayerView view = player.getPlayerController();
        int scaling = view.getScalingMode();
        dialog = openDialog(controls, IdRes.presto_select_scale_button);
        // Whatever the current mode is, the other of rows 0 and 1 is picked so that the mode is
        // sure to change; for example, mode 0 picks row 1.
        shadowOf(dialog.getListView()).performItemClick(scaling == 0 ? 1 : 0);
        Looping.idleUntil("the scaling", () -> view.getScalingMode() != scaling);

        // Subtitles: "Disable" and the side-loaded English track. The SDK's subtitle parser then
        // starts, and its first call is native: without the library the player's thread ends there.
        AtomicReference<Throwable> playerThreadError = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> playerThreadError.set(e));
        dialog = openDialog(controls, IdRes.presto_select_subtitle_button);
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(1);
        Looping.idleUntil("English subtitles", () -> controller.getSelectedSubtitle() != null
                && "en".equals(controller.getSelectedSubtitle().getLanguage()));
        // The LinkageError from the missing native library is the expected end point; waiting for
        // it shows the parser really started.
        Looping.runUntil("the native parser", () -> playerThreadError.get() instanceof LinkageError);
    }

    /**
     * Clicks a control button, then runs the posted work so the dialog exists before
     * getLatestDialog is read. The cast fails the test if the latest dialog is not an AlertDialog.
     */
    private static AlertDialog openDialog(View controls, int button) {
        controls.findViewById(button).performClick();
        Looping.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
