package com.branovex.android.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

/**
 * The format changes a chunk source reports as it loads media, handed to the controller's own
 * entry for them (the one MediaSourceEventForwarder calls on a downstream format change), which
 * fans them out to the bitrate listeners. The playback stand-in loads no chunks, so the plug-in
 * tests report them through this.
 */
public final class ChunkFormats {

    private ChunkFormats() {
    }

    public static void video(PlayerController controller, Format format) {
        controller.onVideoFormatChanged(format, C.SELECTION_REASON_INITIAL, controller.getPositionUs() / 1000L);
    }

    public static void audio(PlayerController controller, Format format) {
        controller.onAudioFormatChanged(format, C.SELECTION_REASON_INITIAL, controller.getPositionUs() / 1000L);
    }
}
