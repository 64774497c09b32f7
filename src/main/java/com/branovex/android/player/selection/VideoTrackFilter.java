/*
 * Flags group-0 video candidates that break frame-rate, bitrate, width, height or pixel-count
 * limits. Adaptive candidates use the preferred limits and all others use the default ones. The
 * limits can be swapped through the setters between calls, and filtering only adds rejection flags
 * to the candidate.
 */
package com.branovex.android.player.selection;

import com.branovex.android.player.TrackSelectionParams;
import com.google.android.exoplayer2.Format;

public class VideoTrackFilter implements TrackFilter {
    private TrackSelectionParams defaultConstraints;
    private TrackSelectionParams preferredConstraints;

    public VideoTrackFilter(TrackSelectionParams defaultConstraints, TrackSelectionParams preferredConstraints) {
        this.defaultConstraints = defaultConstraints;
        this.preferredConstraints = preferredConstraints;
    }

    public TrackSelectionParams getPreferredConstraints() {
        return preferredConstraints;
    }

    public TrackSelectionParams getConstraints(boolean adaptive) {
        if (adaptive && preferredConstraints != null) {
            return preferredConstraints;
        }
        return defaultConstraints;
    }

    /**
     * Filters out (flags) video tracks depending on corresponding {@link TrackSelectionParams}
     * @param candidate candidate to filter
     */
    @Override
    public void applyFilter(TrackCandidate candidate) {
        if (candidate.getGroupIndex() != 0) {
            // Only candidates of group 0 are filtered
            return;
        }
        // Unlike getConstraints, this picks the preferred constraints without falling back to the
        // default ones. An adaptive candidate with no preferred constraints is therefore left
        // unflagged.
        TrackSelectionParams constraints = candidate.isAdaptive() ? preferredConstraints : defaultConstraints;

        if (constraints  == null) {
            return;
        }

        final Format track = candidate.getFormat();

        // Check the constraints; only the first violated one is flagged
        int rejectionFlag;
        // A field equal to Format.NO_VALUE skips its check. Example: frame rate 60 with limits
        // 24–30 sets flag 32 and stops, even if the bitrate is also out of range.
        if (track.frameRate != Format.NO_VALUE
                && (track.frameRate < constraints.minFrameRate || track.frameRate > constraints.maxFrameRate)) {
            rejectionFlag = 32;
        } else if (track.bitrate != Format.NO_VALUE
                && (track.bitrate < constraints.minBitrate || track.bitrate > constraints.maxBitrate)) {
            rejectionFlag = 64;
        } else if (track.width != Format.NO_VALUE
                && (track.width < constraints.minWidth || !constraints.forced && track.width > constraints.width)) {
            rejectionFlag = 128;
        } else if (track.height != Format.NO_VALUE
                && (track.height < constraints.minHeight || !constraints.forced && track.height > constraints.height)) {
            rejectionFlag = 256;
        } else {
            // Reached only when every earlier check passed. The pixel count must lie within
            // minDuration and maxDuration inclusive, and an unknown count leaves the candidate
            // unflagged.
            final int pixelCount = track.getPixelCount();
            if (pixelCount == Format.NO_VALUE) {
                return;
            }
            if (pixelCount >= constraints.minDuration && pixelCount <= constraints.maxDuration) {
                return;
            }
            rejectionFlag = 512;
        }

        // Adds to the candidate's flags instead of replacing them, keeping flags set by other
        // filters.
        candidate.addRejectionFlags(rejectionFlag);
    }

    public void setPreferredConstraints(TrackSelectionParams preferredConstraints) {
        this.preferredConstraints = preferredConstraints;
    }

    public TrackSelectionParams getDefaultConstraints() {
        return defaultConstraints;
    }

    public void setDefaultConstraints(TrackSelectionParams defaultConstraints) {
        this.defaultConstraints = defaultConstraints;
    }
}
