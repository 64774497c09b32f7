// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.util;

import android.os.Trace;

/** Marks sections in systrace. */
public final class TraceUtil {

    private TraceUtil() {
    }

    public static void beginSection(String sectionName) {
        // Always traces here; ExoPlayer traces only when its trace flag is set.
        Trace.beginSection(sectionName);
    }

    public static void endSection() {
        Trace.endSection();
    }
}
