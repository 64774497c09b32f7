/*
 * Callback contract with one method each for subtitle, audio and video tracks, each receiving a
 * collection of that track kind.
 */
package com.branovex.android.player.selection;

import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.SubtitleTrack;
import com.branovex.android.player.track.VideoTrack;

import java.util.Collection;

public interface TrackListener {
    void onSubtitleTracksChanged(Collection<SubtitleTrack> trackGroup);
    void onAudioTracksChanged(Collection<AudioTrack> trackGroup);
    void onVideoTracksChanged(Collection<VideoTrack> trackGroup);
}
