package com.branovex.playmaker.app.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.playmaker.app.AppPreferences;
import com.branovex.playmaker.app.MainActivity;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.sdk.playerui.IdRes;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The default player screen: a stream tapped in the app's stream list opens in PlayerActivity and
 * plays; the control bar pauses, plays and seeks, and its dialogs change the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private PlayerHost host;

    @Before
    public void setUp() throws Exception {
        host = new PlayerHost();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        host.stop();
    }

    @Test
    public void streamFromTheListPlaysAndTheControlsDriveIt() throws Exception {
        Asset asset = host.saveAsset(7, "Local DASH");
        asset.extra = "{\"tracks\":{\"subtitles\":[{\"name\":\"English\",\"mime\":\"text/vtt\","
                + "\"language\":\"en\",\"url\":\"" + host.server.url("/subs/en.vtt") + "\"}]}}";
        asset.save();
        new AppPreferences(RuntimeEnvironment.getApplication()).setViewFragment(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerHost.waitFor("the stream list", () -> find(main.getWindow().getDecorView(), "7 Local DASH") != null);
        View row = find(main.getWindow().getDecorView(), "7 Local DASH");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();

        PlayerActivity player = PlayerHost.startNext(main, PlayerActivity.class);
        PlayerController controller = player.getPlayerController().getPlayerController();
        PlayerHost.waitFor("playing", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
        assertEquals(host.server.url("/dash/manifest.mpd"), controller.getContentUrl());

        // Play/pause.
        View controls = player.findViewById(R.id.player_controls);
        controls.findViewById(IdRes.presto_play_pause_button).performClick();
        PlayerHost.waitFor("pausing", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);
        controls.findViewById(IdRes.presto_play_pause_button).performClick();
        PlayerHost.waitFor("playing again", () -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);

        // Seek: a drag of the seek bar to three quarters.
        SeekBar seekBar = controls.findViewById(IdRes.presto_seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(seekBar.getMax() * 3 / 4);
        drag.onProgressChanged(seekBar, seekBar.getMax() * 3 / 4, true);
        drag.onStopTrackingTouch(seekBar);
        PlayerHost.waitFor("the seek", () -> controller.getPositionUs() >= 3_000_000L);

        // Quality: "Auto" and the two qualities; picking one pins it.
        AlertDialog dialog = openDialog(controls, IdRes.presto_select_video_button);
        assertEquals(3, dialog.getListView().getCount());
        VideoQuality chosen = controller.getVideoQualities().get(1);
        shadowOf(dialog.getListView()).performItemClick(2);
        PlayerHost.waitFor("the quality", () -> controller.getAbrConfig().manualSelection != null
                && chosen.toFormat().id.equals(controller.getAbrConfig().manualSelection.id));

        // Audio: "Disable", English, German.
        dialog = openDialog(controls, IdRes.presto_select_audio_button);
        shadowOf(dialog.getListView()).performItemClick(2);
        PlayerHost.waitFor("German audio", () -> controller.getSelectedAudioTrack() != null
                && "de".equals(controller.getSelectedAudioTrack().getLanguage()));

        // Scaling.
        PlayerView view = player.getPlayerController();
        int scaling = view.getScalingMode();
        dialog = openDialog(controls, IdRes.presto_select_scale_button);
        shadowOf(dialog.getListView()).performItemClick(scaling == 0 ? 1 : 0);
        PlayerHost.waitFor("the scaling", () -> view.getScalingMode() != scaling);

        // Subtitles: "Disable" and the side-loaded English track. The SDK's subtitle parser then
        // starts, and its first call is native: without the library the player's thread ends there.
        AtomicReference<Throwable> playerThreadError = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> playerThreadError.set(e));
        dialog = openDialog(controls, IdRes.presto_select_subtitle_button);
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog.getListView()).performItemClick(1);
        PlayerHost.waitFor("English subtitles", () -> controller.getSelectedSubtitle() != null
                && "en".equals(controller.getSelectedSubtitle().getLanguage()));
        PlayerHost.waitFor("the native parser", () -> playerThreadError.get() instanceof LinkageError);
    }

    private static AlertDialog openDialog(View controls, int button) {
        controls.findViewById(button).performClick();
        PlayerHost.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText())) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
