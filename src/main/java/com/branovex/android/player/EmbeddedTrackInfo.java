/*
 * Carries the URL and optional display name of a side-loaded subtitle as a metadata entry. The
 * constructor's second argument is stored as the label field, and neither value is checked or
 * copied.
 */
package com.branovex.android.player;

import com.google.android.exoplayer2.metadata.Metadata;

/**
 * Metadata entry that tags the format of a side-loaded subtitle. The track selection reads the
 * subtitle URL back as {@link #url} and its name as {@link #label}.
 */
final class EmbeddedTrackInfo implements Metadata.Entry {
    /**
     * The URL of the side-loaded subtitle.
     */
    final String url;
    /**
     * The display name of the subtitle, may be null.
     */
    final String label;

    EmbeddedTrackInfo(String url, String name) {
        this.url = url;
        this.label = name;
    }
}
