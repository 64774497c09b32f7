/*
 * Tracks playback states for the renditions list. Finished stops polling and resets paused; any
 * other state starts polling. Once paused is true, the first Buffering adds a copy of the first
 * entry marked as buffering. The next non-Buffering state adds a copy with buffering cleared, but
 * only if the first entry is still marked. hasStarted alternates so that each of these two cases
 * fires once per cycle.
 */
package com.branovex.sdk.debug.view;

import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;

class RenditionsStateListener extends PlaybackEventAdapter {

    final RenditionsFragment fragment;

    RenditionsStateListener(RenditionsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onPlaybackStateChanged(PlayerController.PlaybackState state) {
        if (state == PlayerController.PlaybackState.Finished) {
            fragment.stopPolling();
            fragment.paused = false;
            return;
        }

        fragment.startPolling();

        if (!fragment.paused) {
            // paused latches: once Pausing or Playing sets it, it stays true until Finished,
            // whatever states arrive in between.
            fragment.paused = state == PlayerController.PlaybackState.Pausing || state == PlayerController.PlaybackState.Playing;
        }

        if (fragment.paused) {
            RenditionsFragment.RenditionEntry item;
            if (state == PlayerController.PlaybackState.Buffering) {
                if (fragment.hasStarted) {
                    return;
                }

                fragment.hasStarted = true;

                if (fragment.items.size() <= 0) {
                    return;
                }

                RenditionsFragment.RenditionEntry firstItem = fragment.items.get(0);
                // A copy is made so the existing first entry keeps its own buffering value.
                item = new RenditionsFragment.RenditionEntry(firstItem);
                item.buffering = true;
            } else {
                // Avoid multiple fires if resumed from buffering with Playing state
                if (!fragment.hasStarted) {
                    return;
                }

                fragment.hasStarted = false;

                if (fragment.items.size() <= 0) {
                    return;
                }

                RenditionsFragment.RenditionEntry firstItem = fragment.items.get(0);
                if (!firstItem.buffering) {
                    return;
                }

                item = new RenditionsFragment.RenditionEntry(firstItem);
                item.buffering = false;
            }

            fragment.addEntry(item);
        }
    }

}
