// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source;

import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

/**
 * Provides a timeline and the media periods of a piece of media.
 */
public interface MediaSource {

    /** Receives the timeline of a prepared source and its updates. */
    interface MediaSourceCaller {
        void onSourceInfoRefreshed(MediaSource source, Timeline timeline);
    }

    /**
     * Told of a source load that failed; may name another source to continue with.
     */
    interface SourceErrorListener {

        /** The source to continue with after an error. */
        final class SourceData {
            /** URL of the source to load instead of the failed one. */
            public final String url;

            public SourceData(String url) {
                this.url = url;
            }
        }

        /**
         * Called when loading {@code sourceUrl} failed. Returns the source to continue with, or
         * null to let the error stand.
         */
        @Nullable
        SourceData onError(String sourceUrl, Exception exception, RetryCounter retryCounter);
    }

    /** Identifies a media period: a period uid and, for ads, the ad's position. */
    final class MediaPeriodId {

        public final Object periodUid;
        public final int adGroupIndex;
        public final int adIndexInAdGroup;
        public final long windowSequenceNumber;

        public MediaPeriodId(Object periodUid) {
            this(periodUid, -1);
        }

        public MediaPeriodId(Object periodUid, long windowSequenceNumber) {
            this(periodUid, -1, -1, windowSequenceNumber);
        }

        public MediaPeriodId(Object periodUid, int adGroupIndex, int adIndexInAdGroup,
                long windowSequenceNumber) {
            this.periodUid = periodUid;
            this.adGroupIndex = adGroupIndex;
            this.adIndexInAdGroup = adIndexInAdGroup;
            this.windowSequenceNumber = windowSequenceNumber;
        }

        /** Returns a copy of this id for another period uid. */
        public MediaPeriodId copyWithPeriodUid(Object newPeriodUid) {
            return periodUid.equals(newPeriodUid) ? this
                    : new MediaPeriodId(newPeriodUid, adGroupIndex, adIndexInAdGroup, windowSequenceNumber);
        }

        /** Whether the period is an ad. */
        public boolean isAd() {
            return adGroupIndex != -1;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            MediaPeriodId other = (MediaPeriodId) obj;
            return periodUid.equals(other.periodUid) && adGroupIndex == other.adGroupIndex
                    && adIndexInAdGroup == other.adIndexInAdGroup
                    && windowSequenceNumber == other.windowSequenceNumber;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + periodUid.hashCode();
            result = 31 * result + adGroupIndex;
            result = 31 * result + adIndexInAdGroup;
            result = 31 * result + (int) windowSequenceNumber;
            return result;
        }
    }

    /** Adds a listener of source events, called on the given handler's thread. */
    void addEventListener(Handler handler, MediaSourceEventListener eventListener);

    void removeEventListener(MediaSourceEventListener eventListener);

    /**
     * Starts preparing the source. The caller gets the timeline once it is known and again on
     * every update.
     */
    void prepareSource(MediaSourceCaller caller, @Nullable TransferListener mediaTransferListener);

    /** Throws the error that stopped the timeline from being refreshed, if any. */
    void maybeThrowSourceInfoRefreshError() throws IOException;

    /** Creates the period with the given id. */
    MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs);

    void releasePeriod(MediaPeriod mediaPeriod);

    /** Removes a caller; the source is released when no caller is left. */
    void releaseSource(MediaSourceCaller caller);

    /**
     * Returns the live edge of a live source in milliseconds, updating it first when asked to and
     * when it is stale, or {@link com.google.android.exoplayer2.C#TIME_UNSET}.
     */
    long getLiveEdge(boolean updateIfNecessary);
}
