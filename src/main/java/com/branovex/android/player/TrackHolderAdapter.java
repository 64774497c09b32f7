/*
 * Keys subtitle tracks by their language for TrackMatcher and marks that key as required.
 */
package com.branovex.android.player;

import com.branovex.android.player.track.SubtitleTrack;

final class TrackHolderAdapter implements TrackMatcher.KeyExtractor<SubtitleTrack> {
	@Override
	public Object extractKey(SubtitleTrack track) {
		return track.getLanguage();
	}

	@Override
	public boolean isRequired() {
		return true;
	}
}
