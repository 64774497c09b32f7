/*
 * Media event listener that records each event as a TrackSelectionEntry at index 0 of the
 * fragment's list and reports the insertion to the adapter, so the newest event becomes the first
 * row.
 */
package com.branovex.sdk.debug.view;

import com.branovex.android.player.MediaEventListener;
import com.branovex.android.player.track.VideoQuality;

class TrackSelectionsEventListener implements MediaEventListener {

    final TrackSelectionsFragment fragment;

    TrackSelectionsEventListener(TrackSelectionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMediaEvent(final VideoQuality videoQuality, final int bitrateKbps, String message, long loadDurationMs, long elapsedStartIntoVideoMs) {
        TrackSelectionsFragment.TrackSelectionEntry entry = new TrackSelectionsFragment.TrackSelectionEntry(videoQuality, bitrateKbps, message, loadDurationMs, elapsedStartIntoVideoMs);
        fragment.items.add(0, entry);
        // Notifying right after the add keeps the adapter's count in step with items; the insert
        // at 0 moves every existing row down by one.
        fragment.adapter.notifyItemInserted(0);

        // Scrolls to the new top row only when findFirstVisibleItemPosition() returns 0; otherwise the list stays where it
        // is.
        if (fragment.layoutManager.findFirstVisibleItemPosition() == 0) {
            fragment.recyclerView.scrollToPosition(0);
        }
    }
}
