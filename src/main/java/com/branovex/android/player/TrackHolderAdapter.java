package com.branovex.android.player;

import com.branovex.android.player.track.AudioTrack2;

/**
 * Matches audio tracks by language; the key is required.
 */
final class TrackHolderAdapter implements TrackMatcher.KeyExtractor<AudioTrack2> {
	@Override
	public Object extractKey(AudioTrack2 track) {
		return track.getLanguage();
	}

	@Override
	public boolean isRequired() {
		return true;
	}
}
