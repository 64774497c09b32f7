/*
 * Passes metadata from the playback pipeline to the player's event dispatcher as a list of
 * entries, holding the player only weakly so this output does not keep it alive. Once the player
 * has been collected, or when the metadata is null or empty, nothing is dispatched.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A metadata output that holds the player only through a weak reference.
 */
class WeakMetadataOutput implements MetadataOutput{

    private WeakReference<PlayerController> playerRef;

    WeakMetadataOutput(PlayerController playerController) {
        this.playerRef = new WeakReference<PlayerController>(playerController);
    }

    @Override
    public void onMetadata(Metadata metadata) {
        PlayerController player = playerRef.get();
        if (player != null && metadata != null) {
            // Copies the entries in their original order into a plain list.
            List<Metadata.Entry> parsed = new ArrayList<>();
            for (int i = 0; i < metadata.length(); i++) {
                parsed.add(metadata.get(i));
            }
            if (!parsed.isEmpty()) {
                player.getEventDispatcher().notifyMetadata(parsed);
            }
        }
    }
}
