// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.audio;

/** Where decoded audio is written (an AudioTrack); here only its errors are used. */
public interface AudioSink {

    /** Thrown when the sink cannot be configured for the input. */
    final class ConfigurationException extends Exception {
    }

    /** Thrown when the audio track cannot be initialized. */
    final class InitializationException extends Exception {
        /** The AudioTrack state that failed. */
        public final int audioTrackState;

        public InitializationException(int audioTrackState, int sampleRate, int channelConfig, int bufferSize) {
            super("AudioTrack init failed: " + audioTrackState + ", Config(" + sampleRate + ", " + channelConfig
                    + ", " + bufferSize + ")");
            this.audioTrackState = audioTrackState;
        }
    }

    /** Thrown when writing to the audio track fails. */
    final class WriteException extends Exception {
        /** The error code AudioTrack.write returned. */
        public final int errorCode;

        public WriteException(int errorCode) {
            super("AudioTrack write failed: " + errorCode);
            this.errorCode = errorCode;
        }
    }
}
