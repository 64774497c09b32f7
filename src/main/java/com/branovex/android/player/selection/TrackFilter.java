/*
 * Contract for filters that inspect one TrackCandidate per call.
 */
package com.branovex.android.player.selection;

public interface TrackFilter {
    void applyFilter(TrackCandidate candidate);
}
