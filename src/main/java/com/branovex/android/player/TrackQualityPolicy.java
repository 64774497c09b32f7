/*
 * Sorts video formats into three resolution flags and ties each flag to a weight, so bit masks can
 * be used to test support.
 */
package com.branovex.android.player;

import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Classifies video formats by resolution into bit flags and weights.
 */
public class TrackQualityPolicy extends TrackSelectionPolicy {

	private static final Pair<Integer, Float> smallPair = new Pair<>(1, (1 / 5F));
	private static final Pair<Integer, Float> mediumPair = new Pair<>(2, (1 / 2F));
	private static final Pair<Integer, Float> largePair = new Pair<>(4, (1 / 1F));

	/**
	 * Takes a flag value rather than a position: 1 gives 0.2, 2 gives 0.5, and 4 or any other
	 * value gives 1.0.
	 */
	@Override
	public float getTrackWeight(int trackGroupIndex) {
		if (trackGroupIndex == smallPair.first) {
			return smallPair.second;
		} else if (trackGroupIndex == mediumPair.first) {
			return mediumPair.second;
		} else if (trackGroupIndex == largePair.first) {
			return largePair.second;
		}

		return 1.0f;
	}

	@Override
	public int getAdaptiveSupport(int trackGroupIndex, int trackIndex) {
		// Combines the two values bitwise, so 1 and 4 give 5.
		return trackGroupIndex | trackIndex;
	}

	@Override
	public int getFormatSupport(Format format) {
		// Non-video formats give 0. Either side above 1920x1080 gives 4, both sides below 1280x720
		// give 1, and the rest give 2, such as 1280x720 or 1000x900.
		int result = 0;
		if (MimeTypes.getTrackType(format.sampleMimeType)
				== C.TRACK_TYPE_VIDEO) {
			Pair<Integer, Float> selectedConfig;
			// Tracks above 1080p
			if (format.width > 1920
					|| format.height > 1080) {
				selectedConfig = largePair;
			} else if (format.width < 1280
					&& format.height < 720) {
				selectedConfig = smallPair;
			} else {
				selectedConfig = mediumPair;
			}

			result = selectedConfig.first;
		}

		return result;
	}

	@Override
	public boolean isTrackSupported(int track, int bit) {
		// True when the two values share a bit: 3 and 2 give true, 5 and 2 false.
		return (track & bit) != 0;
	}
}
