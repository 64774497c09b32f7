/*
 * Callback that receives metadata as a list of Metadata entries.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.metadata.Metadata;

import java.util.List;

public interface MetadataListener {

    void onMetadata(List<Metadata.Entry> metadata);

}
