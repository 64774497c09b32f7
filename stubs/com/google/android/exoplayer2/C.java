// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;

import java.util.UUID;

/** Constants shared by the player and its components. */
public final class C {

    private C() {
    }

    /** A time or duration that is not set or not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** A time at the end of the source. */
    public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;
    /** An index that is not set. */
    public static final int INDEX_UNSET = -1;
    /** A length that is not set or not known. */
    public static final int LENGTH_UNSET = -1;
    /** An audio session id that is not set. */
    public static final int AUDIO_SESSION_ID_UNSET = AudioManager.AUDIO_SESSION_ID_GENERATE;

    /** Microseconds in a second. */
    public static final long MICROS_PER_SECOND = 1000000L;

    /** Buffer flags of samples. */
    public static final int BUFFER_FLAG_KEY_FRAME = 1;
    public static final int BUFFER_FLAG_END_OF_STREAM = 4;
    public static final int BUFFER_FLAG_ENCRYPTED = 1 << 30;
    public static final int BUFFER_FLAG_DECODE_ONLY = 1 << 31;

    /** Results of reading from a sample source. */
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int RESULT_NOTHING_READ = -3;
    public static final int RESULT_BUFFER_READ = -4;
    public static final int RESULT_FORMAT_READ = -5;

    /** UUID of DRM data that applies to every scheme. */
    public static final UUID UUID_NIL = new UUID(0L, 0L);

    /** Common encryption scheme types. */
    public static final String CENC_TYPE_cenc = "cenc";
    public static final String CENC_TYPE_cbc1 = "cbc1";
    public static final String CENC_TYPE_cens = "cens";
    public static final String CENC_TYPE_cbcs = "cbcs";

    /** Data types of loads. */
    public static final int DATA_TYPE_UNKNOWN = 0;
    public static final int DATA_TYPE_MEDIA = 1;
    public static final int DATA_TYPE_MEDIA_INITIALIZATION = 2;
    public static final int DATA_TYPE_DRM = 3;
    public static final int DATA_TYPE_MANIFEST = 4;
    public static final int DATA_TYPE_TIME_SYNCHRONIZATION = 5;

    /** Track types. */
    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_DEFAULT = 0;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int TRACK_TYPE_METADATA = 4;

    /** Reasons for a track selection. */
    public static final int SELECTION_REASON_UNKNOWN = 0;
    public static final int SELECTION_REASON_INITIAL = 1;
    public static final int SELECTION_REASON_MANUAL = 2;
    public static final int SELECTION_REASON_ADAPTIVE = 3;
    /** A selection made for trick play (fast forward / rewind). */
    public static final int SELECTION_REASON_TRICK_PLAY = 4;

    /** Selection flag of the default track. */
    public static final int SELECTION_FLAG_DEFAULT = 1;

    /** Size of one buffer segment of the default allocator. */
    public static final int DEFAULT_BUFFER_SEGMENT_SIZE = 64 * 1024;

    /** Message types sent to renderers. */
    public static final int MSG_SET_SURFACE = 1;
    public static final int MSG_SET_VOLUME = 2;

    /** Microseconds to milliseconds; unset and end-of-source markers are kept. */
    public static long usToMs(long timeUs) {
        return (timeUs == TIME_UNSET || timeUs == TIME_END_OF_SOURCE) ? timeUs : (timeUs / 1000);
    }

    /** Milliseconds to microseconds; unset and end-of-source markers are kept. */
    public static long msToUs(long timeMs) {
        return (timeMs == TIME_UNSET || timeMs == TIME_END_OF_SOURCE) ? timeMs : (timeMs * 1000);
    }

    /** Asks the audio manager for a new audio session id. */
    @TargetApi(21)
    public static int generateAudioSessionIdV21(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.generateAudioSessionId();
    }
}
