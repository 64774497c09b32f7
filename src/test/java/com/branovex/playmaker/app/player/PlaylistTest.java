/*
 * Saves three assets out of order, with playlist positions 2, 0 and 1, launches the playlist from
 * the asset at position 0, and records the shown title each time the player is Playing with a
 * title it has not just recorded. recordPlaying does two jobs: it records, and it reports whether
 * the current item has finished. For that reason it serves as the condition of each
 * Looping.playUntil. An 8 s pause of device time inside the first item checks that the preloaded
 * second item does not start early. The recorded order must come out as First, Second, Third.
 */
package com.branovex.playmaker.app.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.branovex.android.player.PlayerController;
import com.branovex.playmaker.app.PlayerLauncher;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.sdk.playerui.IdRes;
import com.branovex.testing.Looping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The playlist screen plays the list's assets in the order of their playlist positions, from the
 * one picked in the list on, each to its end; the next item, loaded ahead, waits for its turn.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Rule
    public final PlayerHost host = new PlayerHost();

    @Test
    public void playsTheItemsInOrder() throws Exception {
        // The list is ordered Third, First, Second, so playing in list order would fail.
        // list.get(1) is the asset named First.
        List<Asset> list = Arrays.asList(item(21, "Third", 2), item(22, "First", 0), item(23, "Second", 1));
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerLauncher.launchPlaylist(app, PlayerLauncher.buildPlaylistIds(list.get(1), list));
        PlayerPlaylistActivity screen = PlayerHost.startNext(app, PlayerPlaylistActivity.class);

        TextView title = screen.findViewById(R.id.title);
        List<String> played = new ArrayList<>();
        BooleanSupplier recordPlaying = () -> {
            // A null controller counts as neither playing nor finished.
            PlayerController controller = screen.getPlayerController().getPlayerControllerOrNull();
            String shown = title.getText().toString();
            if (controller != null && controller.getPlaybackState() == PlayerController.PlaybackState.Playing
                    && (played.isEmpty() || !played.get(played.size() - 1).equals(shown))) {
                played.add(shown);
            }
            return controller != null && controller.getPlaybackState() == PlayerController.PlaybackState.Finished;
        };

        // A pause in the first item: the next item, loaded meanwhile, waits for its turn.
        Looping.playUntil("the first item", () -> !recordPlaying.getAsBoolean() && !played.isEmpty());
        View playPause = screen.findViewById(IdRes.presto_play_pause_button);
        playPause.performClick();
        // The resume time comes from SystemClock, which playUntil advances. The pause therefore
        // lasts 8 s of device time, twice the 4 s stream, which gives the next item time to load.
        long resumeAt = SystemClock.elapsedRealtime() + 8000;
        Looping.playUntil("a pause", () -> SystemClock.elapsedRealtime() >= resumeAt);
        playPause.performClick();

        // Needs both the finished report and three recorded titles, so the wait does not stop at
        // the end of First or of Second.
        Looping.playUntil("the end of the playlist", () -> recordPlaying.getAsBoolean() && played.size() == 3);
        assertEquals(Arrays.asList("First", "Second", "Third"), played);
    }

    private Asset item(long id, String name, int position) {
        Asset asset = host.saveAsset(id, name);
        // The position is written as a JSON string rather than a number. showTitle is set so that
        // the title view carries the name that recordPlaying reads.
        asset.metaData = "{\"playlistPosition\":\"" + position + "\",\"showTitle\":\"true\"}";
        asset.save();
        return asset;
    }
}
