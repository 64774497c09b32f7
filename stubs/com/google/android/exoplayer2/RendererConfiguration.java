// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

/** How an enabled renderer is configured. */
public final class RendererConfiguration {

    /** No tunneling. */
    public static final RendererConfiguration DEFAULT = new RendererConfiguration(C.AUDIO_SESSION_ID_UNSET);

    /** Audio session id for tunneled playback, or {@link C#AUDIO_SESSION_ID_UNSET}. */
    public final int tunnelingAudioSessionId;

    public RendererConfiguration(int tunnelingAudioSessionId) {
        this.tunnelingAudioSessionId = tunnelingAudioSessionId;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return tunnelingAudioSessionId == ((RendererConfiguration) obj).tunnelingAudioSessionId;
    }

    @Override
    public int hashCode() {
        return tunnelingAudioSessionId;
    }
}
