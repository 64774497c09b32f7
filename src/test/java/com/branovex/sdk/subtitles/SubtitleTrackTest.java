/*
 * Drives a player from bundle extras to a subtitle choice and checks where the subtitles plug-in's
 * work stops. The test registers the plug-in when it is absent and starts the SDK with a player
 * view. It opens a short DASH stream that carries one sideloaded WebVTT track from the local
 * server and waits for Playing. It then opens the track dialog, clicks the English row, and waits
 * for an error caught by the default uncaught-exception handler. setUp saves that handler and
 * tearDown restores it.
 */
package com.branovex.sdk.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.sdk.playerui.dialog.VideoTrackDialog;
import com.branovex.testing.Looping;
import com.branovex.testing.SdkHost;
import com.branovex.testing.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A sideloaded WebVTT track with the subtitles plug-in: the player lists it, the subtitle dialog
 * selects it, and the plug-in's renderer then starts its parser, whose first call is native. Without
 * the native library (licence gate) the job ends there: the link error is thrown on the player's
 * thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleTrackTest {

    @Rule
    public final StreamServer server = new StreamServer();
    /**
     * The process-wide handler in place before the test; the test swaps in its own so that an
     * error thrown on a player thread is captured rather than left to that handler.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() throws Exception {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Test
    public void sideloadedTrackIsListedSelectedAndReachesTheNativeParser() throws Exception {
        // The plug-in registry is static and shared by every test in the run, so an earlier test
        // may already hold the plug-in; only a missing one is added.
        if (PlayerSDK.getPlugin(SubtitlesPlugin.class) == null) {
            PlayerSDK.registerPlugin(new SubtitlesPlugin());
        }
        PlayerView playerView = SdkHost.startWithPlayerView();
        Activity activity = (Activity) playerView.getContext();
        PlayerController controller = playerView.getPlayerController();

        Bundle subtitle = new Bundle();
        // The subtitle is described by its own bundle, which goes into a list under its own key
        // next to the stream URL, as the player's intent extras carry it.
        subtitle.putString("INTENT_SUBTITLE_URL", server.url("/subs/en.vtt"));
        subtitle.putString("INTENT_SUBTITLE_MIME_TYPE", "text/vtt");
        subtitle.putString("INTENT_SUBTITLE_LANGUAGE", "en");
        subtitle.putString("INTENT_SUBTITLE_NAME", "English");
        ArrayList<Bundle> subtitles = new ArrayList<>();
        subtitles.add(subtitle);
        Bundle extras = new Bundle();
        extras.putString("INTENT_URL", server.url("/dash/manifest.mpd"));
        extras.putParcelableArrayList("INTENT_SUBTITLE_BUNDLE_ARRAYLIST", subtitles);
        controller.openBundle(extras);
        // Looping moves the main looper's clock 10 ms a step, so playback reaches Playing without
        // waiting for real media time, within Looping's timeout.
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);

        // Only the sideloaded track is a subtitle track, so the list has one entry, labelled with
        // the name given in the bundle.
        assertEquals(1, controller.getSubtitleTracks().size());
        SubtitleTrack track = controller.getSubtitleTracks().get(0);
        assertEquals("English", track.getLabel());

        AtomicReference<Throwable> playerThreadError = new AtomicReference<>();
        // Set only once playback runs, so only errors thrown from now on, on threads without a
        // handler of their own, are captured; set keeps the last one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> playerThreadError.set(e));
        // The label function maps null to "Off", so the dialog's first row is the off choice and
        // the English track sits at position 1.
        VideoTrackDialog.newInstance(playerView, "Subtitles", true, t -> t == null ? "Off" : t.getLabel())
                .show(activity.getFragmentManager(), "subtitles");
        // Showing the dialog fragment is posted to the main looper; idling runs it, so
        // getLatestDialog returns this dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("English", dialog.getListView().getItemAtPosition(1));
        shadowOf(dialog.getListView()).performItemClick(1);

        // The click only starts the selection; the looper keeps running until the renderer's
        // thread has thrown.
        Looping.runUntil(() -> playerThreadError.get() != null);
        // The selection is recorded before the renderer fails, so the controller still reports the
        // very track object listed above.
        assertSame(track, controller.getSelectedSubtitle());
        Throwable error = playerThreadError.get();
        // UnsatisfiedLinkError the first time the parser class is loaded, NoClassDefFoundError after.
        assertTrue(String.valueOf(error), error instanceof LinkageError
                && String.valueOf(error).contains("SubtitleParserHelper"));
    }
}
