/*
 * Static lookup that scans a track list for the first element equal to the wanted track; the
 * private constructor keeps the class from being instantiated.
 */
package com.branovex.android.player;

import java.util.List;

/**
 * Finds the track of a freshly built catalog that corresponds to a track picked from an earlier
 * one.
 */
final class TrackMatcher {

    /**
     * Gives the key a track is matched by, and whether that key must match.
     */
    interface KeyExtractor<T> {
        Object extractKey(T track);

        boolean isRequired();
    }

    private TrackMatcher() {
    }

    /**
     * Returns the first track equal to the wanted one, or null when none is.
     */
    static <T> T findMatchingTrack(List<? extends T> tracks, T wanted) {
        // A null wanted track returns before the list is touched, so tracks may then be null as
        // well.
        if (wanted == null) {
            return null;
        }
        for (T track : tracks) {
            // equals is called on the wanted track, so null list elements are only passed as the
            // argument; with duplicates the earliest in list order wins, and an empty list gives
            // null.
            if (wanted.equals(track)) {
                return track;
            }
        }
        return null;
    }
}
