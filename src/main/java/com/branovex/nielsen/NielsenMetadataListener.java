/*
 * Receives timed metadata from the player for the Nielsen component but ignores every entry;
 * NielsenComponent still attaches and detaches it.
 */
package com.branovex.nielsen;

import com.branovex.android.player.MetadataListener;
import com.google.android.exoplayer2.metadata.Metadata;

import java.util.List;

class NielsenMetadataListener implements MetadataListener {

    final NielsenComponent component;

    NielsenMetadataListener(NielsenComponent component) {
        this.component = component;
    }

    @Override
    public void onMetadata(List<Metadata.Entry> metadata) {

    }

}
