/*
 * Wraps a PlayerController built on the Robolectric application and records every playback state
 * and error it reports, in arrival order, through one listener added in the constructor. Static
 * helpers open a URL and run the looper until Playing, destroy a controller and run the looper
 * work that leaves, and search a cause chain. The lists are copy-on-write, so a test can iterate
 * them while callbacks still add entries.
 */
package com.branovex.testing;

import android.os.Bundle;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A player as the app creates one, with the states and errors it reports. */
public final class RecordingPlayer {

    public final PlayerController controller;
    /**
     * Every state change, repeats included, in the order reported.
     */
    public final List<PlayerController.PlaybackState> states = new CopyOnWriteArrayList<>();
    public final List<BranovexPlayerException> errors = new CopyOnWriteArrayList<>();

    public RecordingPlayer() {
        controller = new PlayerController(RuntimeEnvironment.getApplication());
        controller.addListener(new PlaybackEventAdapter() {
            @Override
            public void onPlaybackStateChanged(PlayerController.PlaybackState state) {
                states.add(state);
            }

            @Override
            public void onError(BranovexPlayerException error) {
                errors.add(error);
            }

            // Fatal errors go into the same list as other errors, so fatalError tells them apart
            // by severity, not by the callback that delivered them.
            @Override
            public void onFatalError(BranovexPlayerException exception) {
                errors.add(exception);
            }
        });
    }

    /** The first error that ends playback (severity 2); warnings may come before it. */
    public BranovexPlayerException fatalError() {
        for (BranovexPlayerException error : errors) {
            if (error.getSeverity() == 2) {
                return error;
            }
        }
        // Null when only warnings, or nothing, were reported.
        return null;
    }

    public void destroy() {
        destroy(controller);
    }

    /** Destroys the controller, if there is one, and runs what that leaves on the main looper. */
    public static void destroy(PlayerController controller) {
        if (controller != null) {
            controller.destroy();
            Looping.idle();
        }
    }

    /** Opens the URL on the controller, as the extras of a player intent carry it, and runs until it plays. */
    public static void play(PlayerController controller, String url) {
        Bundle extras = new Bundle();
        extras.putString("INTENT_URL", url);
        controller.openBundle(extras);
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
    }

    /** The first throwable of the type in the cause chain, or null. */
    public static <T> T findCause(Throwable error, Class<T> type) {
        // The walk starts at the error itself, so a matching error is returned as is; for example,
        // an IOException whose cause is a RuntimeException gives the inner RuntimeException when
        // asked for RuntimeException.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (type.isInstance(cause)) {
                return type.cast(cause);
            }
        }
        return null;
    }
}
